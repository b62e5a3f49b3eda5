/*
 * Drives the basket the way a user would, on a host that has already synced the sample catalogue.
 * It adds lines from the item list and from an item's card, changes quantities with plus and
 * minus, and sends the order by SMS. It then clears the basket and checks the rows, the total and
 * the toasts after each step. The first test starts the basket while signed out.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import info.ixtetia.toris.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Add from the list and the card, plus, minus, sum, send the order by SMS, clear. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

	@Test
	public void openingTheBasketLoggedOutAsksForLogin() {
		MyApplication.fl_loggedin = false; // as after the exit button on the Settings tab
		try {
			new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), Basket.class));
			assertEquals("Необходима авторизация!", ShadowToast.getTextOfLatestToast());
		} finally {
			// fl_loggedin is static, so the finally block restores it even when an assertion
			// fails, and later tests in the same process still start signed in.
			MyApplication.fl_loggedin = true;
		}
	}

	@Test
	public void fillChangeSendAndClear() {
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		BrowseTest.row(host, "Northwind Motors");
		BrowseTest.row(host, "Oils");
		Activity a = BrowseTest.rowClick(host, "Engine oil", R.id.cbx3cell_ib_tobasket);
		assertTrue(a instanceof Basket);
		// A row reads name, price with two decimals, quantity and line total, then the minus and
		// plus buttons.
		assertEquals(Arrays.asList("Engine oil 5W-30 | 1200.50 |  ×  | 1 |  =  | 1200.50 | − | +"), AppHost.rows(a));
		host.back();
		a = BrowseTest.rowClick(host, "Engine oil", R.id.cbx3cell_ib_tobasket); // a second add raises the quantity
		assertEquals(Arrays.asList("Engine oil 5W-30 | 1200.50 |  ×  | 2 |  =  | 2401.00 | − | +"), AppHost.rows(a));
		host.back();
		BrowseTest.row(host, "Gear oil");
		a = host.click(R.id.itemdetails_b_tobasket); // from the card; the list then shows the basket
		assertTrue(a instanceof Basket);
		assertEquals(Arrays.asList("Engine oil 5W-30 | 1200.50 |  ×  | 2 |  =  | 2401.00 | − | +",
				"Gear oil 75W-90 | 800.00 |  ×  | 1 |  =  | 800.00 | − | +"), AppHost.rows(a));
		// The total adds the line sums: 1200.50 × 2 = 2401.00, plus 800.00 × 1, gives 3201.00.
		assertEquals("3201.00", AppHost.texts(a.findViewById(R.id.neworder_tv_sum)).trim());
		BrowseTest.rowClick(host, "Gear oil", R.id.b_neworderitem_plus);
		// One plus on Gear oil makes its quantity 2, so its line becomes 2 × 800.00 = 1600.00.
		assertTrue(AppHost.rows(a).get(1).contains("| 2 |  =  | 1600.00"));
		BrowseTest.rowClick(host, "Gear oil", R.id.b_neworderitem_minus);
		BrowseTest.rowClick(host, "Gear oil", R.id.b_neworderitem_minus); // minus at 1 removes the line
		assertEquals(1, AppHost.rows(a).size());
		// With the Gear oil line gone, only 2401.00 is left in the total.
		assertEquals("2401.00", AppHost.texts(a.findViewById(R.id.neworder_tv_sum)).trim());

		host.click(R.id.neworder_button_sendorder);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+70000000000", sms.getDestinationAddress());
		// The body holds the login, the user code, then one group of fields for the remaining
		// line, with the article A3 and its quantity 2.
		assertEquals("shop1;" + MyApplication.usercode + "; 1,A3,2;", sms.getText());
		assertTrue(AppHost.rows(a).isEmpty());
		assertEquals("Корзина пуста", ShadowToast.getTextOfLatestToast());
		// Once the basket is empty the send button stays disabled.
		assertFalse(a.findViewById(R.id.neworder_button_sendorder).isEnabled());
		host.back();

		a = BrowseTest.rowClick(host, "Gear oil", R.id.cbx3cell_ib_tobasket);
		assertEquals(1, AppHost.rows(a).size());
		host.click(R.id.neworder_button_cancelorder);
		assertTrue(AppHost.rows(a).isEmpty());
		// Cancel empties the stored basket as well as the list on screen.
		assertEquals(0, new DatabaseHelper(a).getBasket().size());
	}
}
