/*
 * Runs three starts of the app against the stub server and checks each. The first signs in, then
 * reads back through DatabaseHelper what the sync stored and checks the static style fields
 * MyApplication took from it. The second start, with every table synced, must report the data as
 * actual and show no toast. The third breaks only the update check through the java.net proxy
 * properties and expects the failure toast with Combobox1 still opened.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import info.ixtetia.toris.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sync fills the database from the server, its styles and images shape the screens, and a start with nothing new downloads nothing. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Test
	public void syncFillsTheDatabaseShapesTheScreensAndASecondStartFindsTheDataActual() {
		// The screen width set here is what the title bar height below is scaled across.
		RuntimeEnvironment.setQualifiers("w720dp-h1280dp");
		Context app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		List<MainActivity> mains = FirstStartTest.mains();
		Activity firms = host.signIn("shop1", "shop1.example");
		assertEquals(app.getString(R.string.al_DataUpdatedSuccessfully), ShadowToast.getTextOfLatestToast());

		DatabaseHelper db = new DatabaseHelper(app);
		// stringGet reads one cell: here the t_name of the tov_art row whose t_article is A3,
		// going by this call and the two below.
		assertEquals("Engine oil 5W-30", db.stringGet("tov_art", "t_article", "t_name", "A3"));
		assertEquals("G3", db.stringGet("predpr_tov_gr", "p_id", "g_id", "F2"));
		assertEquals("shop2", db.stringGet("tov_contacts", "t_article", "newappcode", "A9"));
		assertEquals("RUB", db.getSetting("Currency"));
		assertEquals("#2E5E8C", db.getStyle("header", "bgcolor"));
		assertTrue(db.getImage("logo.png").length > 0);      // fetched with the sync
		assertTrue(db.getImage("a1.png").length > 0);        // fetched in the background by Combobox1
		assertTrue(MyApplication.fl_imagesUpdated);
		assertFalse(MyApplication.fl_updateImages);

		assertEquals("Northwind Auto", firms.getTitle().toString());
		assertEquals(Color.WHITE, MyApplication.titleFontColor);
		assertEquals(Color.parseColor("#2E5E8C"), MyApplication.titleBGColor);
		assertEquals(Color.parseColor("#202020"), MyApplication.cellFontColor);
		assertEquals(Color.parseColor("#F4F4F4"), MyApplication.cellBGColor);
		assertEquals(20f, MyApplication.titleFontSize, 0);
		assertEquals(16f, MyApplication.cellFontSize, 0);
		assertEquals(15f, MyApplication.textFontSize, 0);
		assertEquals(17f, MyApplication.priceFontSize, 0);
		assertEquals("pagebanner.png", MyApplication.titleBkgndImgName);
		// 720 × 48 / 340 = 101.6, so the height is cut to 101, not rounded.
		assertEquals(101, MyApplication.titleBarHeight); // the 320x48 banner (340:48 with its margin) across 720 px
		assertEquals("bkgnd.png", MyApplication.bkgndImgName);
		assertTrue(firms.findViewById(R.id.combobox2_listview).getRootView().getBackground() instanceof BitmapDrawable);

		// every table is marked as synced now, so the next start downloads nothing
		ShadowToast.reset();
		// Toasts were reset just before, so the null check below proves this start showed none.
		assertTrue(host.launch() instanceof Combobox1);
		assertEquals(app.getString(R.string.al_DataIsActual), ((TextView) mains.get(1).findViewById(R.id.tv_updating)).getText().toString());
		assertNull(ShadowToast.getTextOfLatestToast());

		// the server answers its test but not the update check: the start says so and shows the data it has
		System.setProperty("http.nonProxyHosts", "service.example");
		// Hosts matching http.nonProxyHosts bypass the proxy, while every other request now goes
		// to port 1, so only the server test gets through.
		System.setProperty("http.proxyPort", "1");
		Activity again = host.launch();
		// Restored right after the launch, before any assertion can end the test.
		System.setProperty("http.proxyPort", "80");
		assertTrue(again instanceof Combobox1);
		// showedToast finds the message among all toasts shown since the reset, not only the
		// latest.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.al_DataUpdateFailed)));
	}
}
