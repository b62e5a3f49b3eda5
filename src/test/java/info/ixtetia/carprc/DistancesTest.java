/*
 * Checks the Distances screen for shop2's seller addresses. With location off it lists the
 * addresses and shows a toast. With location on, each address with coordinates gets a distance in
 * km after every fix, and a later fix replaces the old figures. Tapping an address with
 * coordinates opens MapActivity with that address. LocationService's test controls switch
 * providers and feed fixes, and the host runs the app until it waits.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.ListView;

import info.ixtetia.toris.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The seller's addresses, their distances after a location fix, and a tap that opens the map. */
@RunWith(RobolectricTestRunner.class)
public class DistancesTest {

	/**
	 * The first seller address, which has no coordinates, so it never shows a distance or opens a
	 * map.
	 */
	static final String PICKUP = "Pickup point at the flower market";

	/**
	 * shop2's first address is unknown to the geocoder, so Distances stays on its list (with a
	 * first address on the map, it opens that map at once and closes with it).
	 */
	@Test
	public void distancesAfterFixAndTapOpensMap() {
		AppHost host = new AppHost();
		// Providers off, so opening Distances only shows the switch-geoposition toast.
		LocationService.providers(false);
		Activity firms = host.signIn("shop2", "shop2.example");
		DatabaseHelper db = new DatabaseHelper(firms);
		// The geocoder found nothing for the first address, and the setting holds the text "null".
		assertEquals("null", db.getSetting("SellerLatitude1"));
		assertEquals("55.7494 37.5912", db.getSetting("SellerLatitude2") + " " + db.getSetting("SellerLongitude2"));
		assertEquals("55.7575 37.6136", db.getSetting("SellerLatitude3") + " " + db.getSetting("SellerLongitude3"));
		assertEquals(View.VISIBLE, firms.findViewById(R.id.combobox2_b_distances).getVisibility());

		Activity list = host.click(R.id.combobox2_b_distances);
		assertTrue(list instanceof Distances);
		assertEquals(list.getString(R.string.al_SwitchGeopositionOn), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(PICKUP, "Arbat street 10", "Tverskaya street 1"), AppHost.rows(list));
		host.back();

		LocationService.providers(true);
		list = host.click(R.id.combobox2_b_distances);
		// From 55.70, 37.53 the two known addresses come out at 7 and 8 km, as whole kilometres.
		LocationService.fix(55.70, 37.53);
		host.settle();
		assertEquals(List.of(PICKUP, "Arbat street 10 | Расстояние отсюда - 7 км", "Tverskaya street 1 | Расстояние отсюда - 8 км"),
				AppHost.rows(list));
		// paused and resumed, the next fix replaces the distances
		new Instrumentation().callActivityOnPause(list);
		new Instrumentation().callActivityOnResume(list);
		// A fix at Arbat street 10's own coordinates gives 0 km there and 2 km to Tverskaya street
		// 1.
		LocationService.fix(55.7494, 37.5912);
		host.settle();
		assertEquals(List.of(PICKUP, "Arbat street 10 | Расстояние отсюда - 0 км", "Tverskaya street 1 | Расстояние отсюда - 2 км"),
				AppHost.rows(list));
		// The pickup point has no coordinates, so tapping it leaves the list in front.
		assertSame(list, tap(host, PICKUP));
		Activity map = tap(host, "Arbat street 10");
		assertTrue(map instanceof MapActivity);
		assertEquals("Arbat street 10", map.getIntent().getStringExtra("address"));
		assertEquals(55.7494, map.getIntent().getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(37.5912, map.getIntent().getDoubleExtra("longitude", 0), 1e-9);
	}

	/** Taps the first row of the list in front that holds the text, and runs the app until it waits. */
	static Activity tap(AppHost host, String text) {
		List<String> rows = AppHost.rows(host.front());
		ListView list = AppHost.find(host.front().getWindow().getDecorView(), ListView.class);
		// The row index is used as the child index, which holds while every row is laid out as a
		// child view.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return host.settle();
			}
		}
		throw new AssertionError(text + " is not in " + rows);
	}
}
