/*
 * Drives the app through AppHost to check the popup opened by a long press on the options button
 * and each screen it leads to. menu does the long press, reads the latest popup window, checks
 * that its three labels are in order, clicks the chosen row by index and settles the app.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;

import info.ixtetia.toris.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The options button's popup (long press) opens about seller, developer and program. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	static Activity menu(AppHost host, int item) {
		host.front().findViewById(R.id.combobox2_b_options).performLongClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("О ПРОДАВЦЕ | О РАЗРАБОТЧИКЕ | О ПРОГРАММЕ", AppHost.texts(popup));
		popup.getChildAt(item).performClick();
		return host.settle();
	}

	@Test
	public void aboutSellerDeveloperAndProgram() {
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		host.click(R.id.combobox2_b_options); // a plain click still dials the seller
		// Each outside intent is appended to host.external, so indexes 0, 1 and 2 are the first
		// dial, the mail request and the second dial, in the order they are sent.
		assertEquals("tel:+70000000001", host.external.get(0).getDataString());

		Activity a = menu(host, 0);
		assertTrue(a instanceof ItemDetails);
		assertEquals("Образец | Northwind Auto: tyres, oils and parts since 1998. Open daily 9:00-21:00.", BrowseTest.screen(a));
		host.back();

		a = menu(host, 1);
		assertTrue(a instanceof AboutDeveloper);
		assertEquals("О разработчике", a.getTitle().toString());
		assertTrue(BrowseTest.screen(a).contains("Catalogue app by the developer team. Write to dev@developer.example."));
		host.click(R.id.itemdetails_b_sendsms);
		// The send button wraps the mail intent in a chooser, so the mail intent is read from its
		// EXTRA_INTENT.
		Intent mail = host.external.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("dev@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		host.click(R.id.itemdetails_b_call);
		assertEquals("tel:+70000000009", host.external.get(2).getDataString());
		assertTrue(host.click(R.id.aboutprogram_b_basket) instanceof Basket);
		// The first back leaves the basket and the second leaves the developer screen, which
		// brings back the screen with the options button.
		host.back();
		host.back();

		a = menu(host, 2);
		assertTrue(a instanceof AboutProgram);
		assertTrue(BrowseTest.screen(a).contains("Browse the catalogue, fill the basket and send the order by SMS."));
		((EditText) a.findViewById(R.id.itemdetails_et_sendsms)).setText("Hello");
		host.click(R.id.itemdetails_b_sendsms);
		// Robolectric's shadow of the default SmsManager records the sent text instead of sending
		// it.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("Hello", sms.getText());
		assertEquals("Сообщение успешно отправлено", ShadowToast.getTextOfLatestToast());
		host.back();

		// Deleting the developer's row from predpr_kart leaves the next menu choice with no
		// description, so it shows a toast and opens no screen.
		new DatabaseHelper(a).getWritableDatabase().delete("predpr_kart", "p_id=?", new String[] {"AboutDeveloper"});
		menu(host, 1); // a catalogue without the description warns
		assertEquals("Описание не найдено", ShadowToast.getTextOfLatestToast());
	}
}
