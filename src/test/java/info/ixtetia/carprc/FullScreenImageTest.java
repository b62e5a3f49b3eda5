/*
 * Signs in and opens a firm's image full screen, then steers the pager with synthetic swipes. Each
 * swipe is three touch events on the image view followed by AppHost.settle, which returns the
 * screen in front. Vertical swipes step to the next or previous entry, skipping entries without
 * images, and a left swipe goes down a level into groups or items. The test also checks that Back
 * returns to the list at the row last seen, and that the call and basket buttons work. The second
 * test shows the same descent still works after a search was typed into the group list.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import info.ixtetia.toris.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Full-screen images; the user swipes up/down for next/previous, left to go into a level. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageTest {

	/**
	 * Down at (300, 500), a move halfway, then up at the full offset 20 ms later. A dy of -600 is
	 * an upward swipe (next), 600 is downward (previous), and a dx of -600 is leftward (into a
	 * level).
	 */
	static Activity swipe(AppHost host, float dx, float dy) {
		View image = host.front().findViewById(R.id.fullscreenimage_iv);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 500, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 500 + dy / 2, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 500 + dy, 0));
		// Returns whatever activity is in front once pending work has run, which may be a new
		// screen.
		return host.settle();
	}

	@Test
	public void nextPreviousIntoALevelBackCallAndBasket() {
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		Activity a = BrowseTest.rowClick(host, "Northwind Motors", R.id.cbx3cell_iv_item);
		assertTrue(a instanceof FullScreenImage);
		assertEquals("Northwind Motors", a.getTitle());
		// The firm between these two has no image, so next lands two rows on.
		assertEquals("Southwind Parts", swipe(host, 0, -600).getTitle()); // next, past a firm without image
		assertEquals("Northwind Motors", swipe(host, 0, 600).getTitle()); // previous
		assertEquals("Oils", swipe(host, -600, 0).getTitle()); // into the firm's groups
		assertEquals("Tyres", swipe(host, 0, -600).getTitle());
		a = host.back(); // back lands on the group list at the row last seen
		assertTrue(a instanceof Combobox2);
		// The group list's index field points at the row the pager last showed, not the one first
		// entered.
		assertEquals("Tyres", AppHost.rows(a).get(((Combobox2) a).index));
		host.back();

		BrowseTest.rowClick(host, "Southwind Parts", R.id.cbx3cell_iv_item);
		a = swipe(host, -600, 0); // into the firm's items
		assertEquals("Brake pads | 2100 RUB", BrowseTest.screen(a));
		host.click(R.id.fsi_ib_call);
		assertEquals(Intent.ACTION_DIAL, host.external.get(0).getAction());
		// The call button hands an ACTION_DIAL intent with the firm's number out of the app;
		// AppHost records it in external instead of running it.
		assertEquals("tel:+70000000012", host.external.get(0).getDataString());
		host.click(R.id.fsi_ib_tobasket);
		assertEquals("Товар добавлен в корзину", ShadowToast.getTextOfLatestToast());
		// One tap stores quantity 1 for article A5 under firm code "2".
		assertEquals(1, new DatabaseHelper(a).getQnt("A5", "2"));
		a = host.back();
		assertTrue(a instanceof Combobox3);
		assertEquals(Arrays.asList("Brake pads | 2100 RUB", "Spark plug | 350 RUB"), AppHost.rows(a));
	}

	/** The group list keeps a search's text, which doesn't filter it; into a group and back lands on the group left. */
	@Test
	public void intoALevelAndBackAfterASearch() {
		AppHost host = new AppHost();
		host.signIn("shop2", "shop2.example");
		BrowseTest.row(host, "Plants");
		((EditText) host.front().findViewById(R.id.cbx2_tb_search)).setText("tul");
		assertTrue(host.settle() instanceof Combobox3);
		host.back();
		BrowseTest.rowClick(host, "Roses", R.id.cbx3cell_iv_item);
		assertEquals("Red rose", swipe(host, -600, 0).getTitle()); // into the group's items
		// A right swipe (dx 600) climbs back out to the group the user left, not the first group.
		assertEquals("Roses", swipe(host, 600, 0).getTitle());
	}
}
