/*
 * Signs in against the stub server, then checks that contact A5 was geocoded to the expected point
 * and that the map tile cache holds exactly the listed zoom/x/y tiles. The sets are compared
 * whole, so a tile too many fails the test as much as one missing.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With OfflineMark 1 the sign-in fills osmdroid's tile cache for the seller's and the contacts' areas. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {

	@Test
	public void signInCachesTilesOfSellerAndGeocodedContact() throws IOException {
		new AppHost().signIn("shop1", "shop1.example");
		// get(1) takes the second contact in getAllTovContacts order, which must be A5.
		TovContactsModel a5 = new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllTovContacts().get(1);
		assertEquals("A5 55.757 37.623", a5.t_article + " " + a5.latitude + " " + a5.longitude);
		// the seller's first address ±0.01° at zoom 12-13 (the contact A1 lies within it), and
		// the geocoded contact A5 ±0.005° at zoom 13-14
		assertEquals(Set.of("12/2475/1280", "12/2476/1280", "13/4951/2560", "13/4951/2561", "13/4952/2560", "13/4952/2561",
				"14/9904/5121"), MapRulesTest.tiles());
	}
}
