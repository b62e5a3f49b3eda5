/*
 * Follows the change-app path from the firm list. The clear-base button opens a confirm dialog.
 * Its OK button resets the app code to the main one, asks for a code again and forces a full sync.
 * Signing in to the new code then loads that catalogue. A second test cuts off the server and
 * checks the app carries on as if offline.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.ixtetia.toris.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The change-app dialog leads back to asking for a code and a full sync; an item's new app code switches the app. */
@RunWith(RobolectricTestRunner.class)
public class ChangeAppTest {

	@Test
	public void changeDialogAsksForACodeAgainAndAnItemsNewAppCodeSwitchesTheApp() {
		Context app = RuntimeEnvironment.getApplication();
		DatabaseHelper db = new DatabaseHelper(app);
		AppHost host = new AppHost();
		Activity firms = host.signIn("shop1", "shop1.example");
		assertEquals(View.VISIBLE, firms.findViewById(R.id.combobox2_b_clearbase).getVisibility()); // ShowLogin is 1
		host.click(R.id.combobox2_b_clearbase);
		// The latest dialog is the confirmation the clear-base button just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.al_DoYouWantChangeApp), ((TextView) dialog.findViewById(R.id.cd_tv_title)).getText().toString());
		dialog.findViewById(R.id.cd_ib_ok).performClick();
		assertTrue(host.settle() instanceof AskAppCode);
		// OK puts back the main app code, and updateAllAnyway makes the next sync fetch every
		// table.
		assertEquals("100", db.getSetting("AppCode"));    // the main app code, from GetMobileShowLogin's answer
		assertTrue(MyApplication.updateAllAnyway);
		firms = host.answer("shop1", "shop1.example");
		assertTrue(firms instanceof Combobox1);
		assertFalse(MyApplication.updateAllAnyway);       // the sync asked for all tables

		List<String> rows = AppHost.rows(firms);
		ListView list = (ListView) firms.findViewById(R.id.combobox2_listview);
		int partner = rows.indexOf("Partner shop");
		// The row is found by its index in the row texts, and the child view at the same index is
		// clicked.
		list.performItemClick(list.getChildAt(partner), partner, 0);
		Activity card = host.settle();
		assertTrue(card instanceof ItemDetails);
		assertEquals(View.VISIBLE, card.findViewById(R.id.itemdetails_b_appchange).getVisibility());
		// The card of a firm that carries another app code shows this button. Pressing it switches
		// AppCode to shop2 and loads that app's firms, title and colours.
		Activity shop2 = host.click(R.id.itemdetails_b_appchange);
		assertTrue(shop2 instanceof Combobox1);
		assertEquals("shop2", db.getSetting("AppCode"));
		assertTrue(AppHost.rows(shop2).containsAll(List.of("Plants", "Tools")));
		assertEquals("Green Garden", MyApplication.appTitle);
		assertEquals(Color.argb(255, 51, 128, 51), MyApplication.titleBGColor); // "r,g,b,a" style: 0.2,0.5,0.2,1
	}

	@Test
	public void changeDialogGoesOnAsOfflineWhenTheServerDoesNotAnswer() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		host.click(R.id.combobox2_b_clearbase);
		// The proxy port is pointed at 1 so every request fails, and it is set back right after
		// settle so later requests reach the server again.
		System.setProperty("http.proxyPort", "1"); // nothing answers
		ShadowDialog.getLatestDialog().findViewById(R.id.cd_ib_ok).performClick();
		Activity firms = host.settle();
		System.setProperty("http.proxyPort", "80");
		assertTrue(firms instanceof Combobox1);
		assertEquals("0", db.getSetting("ShowLogin")); // as without a network: no login asked, the main app code kept
		assertEquals("100", db.getSetting("AppCode"));
	}
}
