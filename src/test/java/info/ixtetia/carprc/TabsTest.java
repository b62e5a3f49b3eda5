/*
 * Signs in, then starts a fresh MainActivity and drives its three tabs through the TabHost. On the
 * Settings tab it logs in with a wrong and then a right password and presses refresh, then it
 * reads the orders of tab 1 and the schedule of tab 2, and finally it logs out back on tab 0.
 * After each step it checks MainActivity's title and MyApplication's static fl_loggedin, login and
 * token.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import info.ixtetia.toris.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's tabs. Once the firm list is open the app gives no way back to them (Combobox1's
 * back returns 0 and MainActivity finishes; 1 and 2 sync again and reopen Combobox1): they are on
 * screen only while MainActivity starts. So after signing in the test starts MainActivity again and
 * switches tabs through its TabHost while it is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Test
	public void tabsLogInListOrdersAndOpenSchedule() {
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		// setup() runs the activity through create, start and resume, so the tabs and their first
		// activity exist before getCurrentActivity is called.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());

		Settings settings = (Settings) main.getCurrentActivity();
		assertEquals("Настройки", settings.getTitle());
		EditText password = settings.findViewById(R.id.face_text_password);
		password.setText("0000");
		settings.findViewById(R.id.face_button_auth).performClick();
		// settle() runs the work the click queued before its results are read.
		host.settle();
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals("Вы не авторизованы", main.getTitle());
		assertFalse(MyApplication.fl_loggedin);
		assertEquals("", password.getText().toString());
		assertFalse(settings.findViewById(R.id.face_button_exit).isEnabled());
		password.setText("1234");
		settings.findViewById(R.id.face_button_auth).performClick();
		host.settle();
		assertEquals("zzz", main.getTitle());
		assertTrue(MyApplication.fl_loggedin);
		assertEquals("z", MyApplication.login);
		// The token doubles as the failure message, so a mismatch prints it; it must be 32
		// lowercase hex digits.
		assertTrue(MyApplication.token, MyApplication.token.matches("[0-9a-f]{32}"));
		assertTrue(settings.findViewById(R.id.face_button_exit).isEnabled());
		settings.findViewById(R.id.settings_b_refresh).performClick();
		assertEquals("Возможность обновления появится в следующей версии", ShadowToast.getTextOfLatestToast());

		tabs.setCurrentTab(1);
		// The cast is unchecked, so a change in tab order fails here with ClassCastException.
		OrdersActivity orders = (OrdersActivity) main.getCurrentActivity();
		ExpandableListView list = orders.getExpandableListView();
		// Both groups are expanded so that rows() lists each order's items right after its header,
		// as the expected list reads.
		list.expandGroup(0);
		list.expandGroup(1);
		assertEquals(Arrays.asList("Заказ №1", "Бочкарев | 2 | 300", "Картофель фри | 2 | 200",
				"Заказ №2", "Наша водка | 3 | 390", "Салат Цезарь | 1 | 250"), AppHost.rows(orders));

		tabs.setCurrentTab(2);
		assertTrue(main.getCurrentActivity() instanceof SheduleActivity);
		assertEquals("Расписание", main.getTitle());

		tabs.setCurrentTab(0);
		// assertSame: tab 0 shows the Settings instance created at start, not a new one, so its
		// logged-in state is still there.
		assertSame(settings, main.getCurrentActivity());
		settings.findViewById(R.id.face_button_exit).performClick();
		assertEquals("Вы не авторизованы", main.getTitle());
		assertFalse(MyApplication.fl_loggedin);
		// Log-out leaves an empty token, not null.
		assertEquals("", MyApplication.token);
		assertFalse(settings.findViewById(R.id.face_button_exit).isEnabled());
	}
}
