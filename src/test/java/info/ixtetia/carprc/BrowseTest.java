/*
 * Walks the synced sample catalogue from firms to groups, sub-groups, items and an item's card. It
 * also checks what the card's call and mail buttons send out, and where each kind of firm row
 * leads. The static helpers find a row of the list in front by its text and tap it or a view
 * inside it. Each helper then returns the activity that settles in front, and the other tests
 * reuse them to move through the screens.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import info.ixtetia.toris.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Firms, groups, items and an item's card, after the sample catalogue is synced. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/** The row of the list in front whose texts contain text (laid out as on a screen). */
	static View rowView(AppHost host, String text) {
		// Per the doc comment, the list is laid out first by the AppHost.rows call, whose result
		// is thrown away. Only rows that exist as child views can be found by the loop below.
		Activity a = host.front();
		AppHost.rows(a);
		ListView list = AppHost.find(a.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists every row's text, so a wrong screen or a missing row shows at
		// once.
		throw new AssertionError(text + " not in " + AppHost.rows(a));
	}

	/** Taps the row whose texts contain text. */
	static Activity row(AppHost host, String text) {
		View v = rowView(host, text);
		ListView list = (ListView) v.getParent();
		int i = list.indexOfChild(v);
		// performItemClick gets the child, its position and its adapter id, so the screen's item
		// listener receives the same arguments as on a real tap.
		list.performItemClick(v, i, list.getItemIdAtPosition(i));
		return host.settle();
	}

	/** Clicks a view inside the row whose texts contain text. */
	static Activity rowClick(AppHost host, String text, int id) {
		// This clicks a button inside the row, such as the basket button, rather than the row
		// itself.
		rowView(host, text).findViewById(id).performClick();
		return host.settle();
	}

	/** As a scrolling list does: binds row to in the view that showed row from, and returns the image. */
	static View reboundImage(Activity a, int from, int to) {
		ListView list = AppHost.find(a.getWindow().getDecorView(), ListView.class);
		// A null convertView makes the adapter build a fresh view for row from.
		View view = list.getAdapter().getView(from, null, list);
		// The source row must have an image listener. Otherwise the check on the rebound view
		// could not show that rebinding removed it.
		assertTrue(view.findViewById(R.id.cbx3cell_iv_item).hasOnClickListeners());
		// Passing the old view as convertView copies how a scrolling list recycles rows.
		return list.getAdapter().getView(to, view, list).findViewById(R.id.cbx3cell_iv_item);
	}

	static String screen(Activity a) {
		// All texts on the screen, joined as AppHost.texts lays them out with " | ".
		return AppHost.texts(a.getWindow().getDecorView());
	}

	@Test
	public void browsesFirmsGroupsItemsAndCards() {
		AppHost host = new AppHost();
		Activity a = host.signIn("shop1", "shop1.example");
		// Firms come sorted by name, and each row shows only the name.
		assertEquals(Arrays.asList("About the shop", "Closed shop", "Northwind Motors", "Partner shop", "Southwind Parts"), AppHost.rows(a));
		assertNotNull(((ImageView) rowView(host, "Northwind Motors").findViewById(R.id.cbx3cell_iv_item)).getDrawable());

		a = row(host, "Northwind Motors");
		assertTrue(a instanceof Combobox2);
		assertEquals(Arrays.asList("Media", "Oils", "Tyres"), AppHost.rows(a));
		// Row 1 (Oils) has a clickable image. Reusing its view for row 0 (Media), which has no
		// image, must clear the listener.
		assertFalse(reboundImage(a, 1, 0).hasOnClickListeners()); // a row without an image opens no viewer
		a = row(host, "Oils");
		// In the Oils item list, row 0 has an image and row 1 does not.
		assertFalse(reboundImage(a, 0, 1).hasOnClickListeners());
		host.back();
		a = row(host, "Tyres");
		assertEquals(Arrays.asList("Summer tyres", "Winter tyres"), AppHost.rows(a));
		a = row(host, "Winter tyres");
		assertTrue(a instanceof Combobox3);
		assertEquals(Arrays.asList("Winter tyre R16 | 4500 RUB"), AppHost.rows(a));
		a = row(host, "Winter tyre R16");
		assertTrue(a instanceof ItemDetails);
		assertEquals("Winter tyre R16 | 4500 RUB | Studded winter tyre 205/55 R16.", screen(a));
		assertNotNull(((ImageView) a.findViewById(R.id.itemdetails_iv_item)).getDrawable());
		host.click(R.id.itemdetails_b_call);
		// host.external records the intents the app sends outside itself, in order.
		assertEquals(Intent.ACTION_DIAL, host.external.get(0).getAction());
		assertEquals("tel:+70000000011", host.external.get(0).getDataString());
		host.click(R.id.itemdetails_b_sendsms);
		// The mail intent comes wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent mail = host.external.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, host.external.get(1).getAction());
		assertEquals("tyres@shop1.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Four backs leave the card, then Winter tyres, then Tyres, then Northwind Motors' groups,
		// ending on the firm list.
		for (int i = 0; i < 4; i++) {
			a = host.back();
		}
		assertTrue(a instanceof Combobox1);

		a = row(host, "Southwind Parts"); // a firm linked to a group opens its items
		assertEquals(Arrays.asList("Brake pads | 2100 RUB", "Spark plug | 350 RUB"), AppHost.rows(a));
		host.back();
		a = row(host, "Partner shop"); // a firm linked to an item opens the item's card
		assertEquals("Partner shop | Our partner: the Green Garden catalogue.", screen(a));
		host.back();
		a = row(host, "About the shop"); // a firm with a card opens the card
		assertTrue(a instanceof ItemDetails);
		assertEquals("About the shop | Northwind Auto: tyres, oils and parts since 1998. Open daily 9:00-21:00.", screen(a));
		host.back();
		a = row(host, "Closed shop"); // its group has nothing
		assertTrue(AppHost.rows(a).isEmpty());
		// An empty item list shows a toast rather than leaving the screen blank.
		assertEquals("Товары не найдены", ShadowToast.getTextOfLatestToast());
	}
}
