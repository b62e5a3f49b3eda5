/*
 * Signs in and opens the Distances map twice, once with network and once without. Online, the
 * Google map gets a marker and camera on the first address. After a GPS fix and a network
 * location, it draws a route from the user to that address and shows the distance. Offline, the
 * osmdroid view replaces it: it is centred on the destination, lists the destination and then
 * every point, shows the user's position, and serves only tiles cached at sign-in. assertOffline
 * holds the offline checks shared with the item card's map button.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import info.ixtetia.toris.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;

/** The map online (Google map stand-in, route, distance) and offline (osmdroid, all points). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Test
	public void onlineRouteThenOfflinePoints() {
		AppHost host = new AppHost();
		host.signIn("shop1", "shop1.example");
		// Distances opens the first address, which has coordinates, on the map at once
		Activity map = host.click(R.id.combobox2_b_distances);
		GoogleMap google = ((com.google.android.gms.maps.MapView) map.findViewById(R.id.map)).getMap();
		Marker marker = google.getMarkers().get(0);
		assertEquals("Tverskaya street 1 lat/lng: (55.7575,37.6136)", marker.getTitle() + " " + marker.getPosition());
		assertEquals("lat/lng: (55.7575,37.6136)", google.getLastCameraUpdate().getTarget().toString());
		// A fix at 55.70, 37.53 plus a network location at the same spot gives the route its
		// starting point.
		LocationService.fix(55.70, 37.53);
		Location network = new Location(LocationManager.NETWORK_PROVIDER); // close behind the GPS fix
		network.setLatitude(55.70);
		network.setLongitude(37.53);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
		host.settle();
		assertEquals(1, google.getPolylines().size());
		List<LatLng> route = google.getPolylines().get(0).getPoints();
		assertEquals("lat/lng: (55.7,37.53)", route.get(0).toString());
		assertEquals("lat/lng: (55.7575,37.6136)", route.get(route.size() - 1).toString());
		// The two points are about 8.3 km apart, shown as 8 км.
		assertEquals(map.getString(R.string.l_DistanceFromHere) + " - 8 км", ((TextView) map.findViewById(R.id.map_tv_distance)).getText().toString());
		host.back();

		// A null active network makes the next map open offline.
		shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		List<String> all = List.of("Tverskaya street 1", "Arbat street 10", "tyres@shop1.example", "Nikolskaya street 5");
		Activity offline = host.click(R.id.combobox2_b_distances);
		assertOffline(offline, 55.7575, 37.6136, "Tverskaya street 1", all);
		LocationService.fix(55.70, 37.53); // the user's position shows on the offline map too
		host.settle();
		List<Integer> positions = new ArrayList<>();
		for (Overlay overlay : ((org.osmdroid.views.MapView) offline.findViewById(R.id.osmv)).getOverlays()) {
			if (overlay instanceof MyLocationNewOverlay && ((MyLocationNewOverlay) overlay).getMyLocation() != null) {
				positions.add(((MyLocationNewOverlay) overlay).getMyLocation().getLatitudeE6());
			}
		}
		// The my-location overlay holds the fix at 55.70, which is 55700000 in E6 units.
		assertEquals(List.of(55700000), positions);
		// its tile provider reads a tile that the sign-in downloaded (OfflineTilesTest), and has none outside them
		MapTileProviderBase tiles = ((org.osmdroid.views.MapView) offline.findViewById(R.id.osmv)).getTileProvider();
		// At zoom 13, 55.7575, 37.6136 falls in column floor(217.6136 / 360 * 8192) = 4951 and row
		// 2560, the tile around the first address. 4000/2000 lies far outside it.
		MapTile cached = new MapTile(13, 4951, 2560), outside = new MapTile(13, 4000, 2000);
		// The outside tile is requested first, so it gets the same settling time as the cached one
		// before it is checked for null.
		tiles.getMapTile(outside);
		// Up to 50 settles let the provider's file reader deliver the cached tile.
		for (int i = 0; i < 50 && tiles.getMapTile(cached) == null; i++) {
			host.settle();
		}
		assertNotNull(tiles.getMapTile(cached));
		assertNull(tiles.getMapTile(outside));
		host.back();
		DistancesTest.tap(host, "Southwind Parts");
		DistancesTest.tap(host, "Brake pads");
		// The item card's map button opens the same offline view, centred on the item's own
		// address.
		assertOffline(host.click(R.id.itemdetails_b_sendsms), 55.757, 37.623, "Nikolskaya street 5", all);
	}

	/** The osmdroid map is shown, centred on the point, with the destination first and then all points. */
	private static void assertOffline(Activity map, double latitude, double longitude, String destination, List<String> all) {
		// Checks the map for one destination; called for both the Distances map and the item card
		// map.
		org.osmdroid.views.MapView osmv = map.findViewById(R.id.osmv);
		// The Google map view must be gone.
		assertEquals(View.GONE, map.findViewById(R.id.map).getVisibility());
		IGeoPoint centre = osmv.getMapCenter();
		assertEquals(latitude, centre.getLatitude(), 1e-3);
		assertEquals(longitude, centre.getLongitude(), 1e-3);
		List<String> titles = new ArrayList<>();
		for (Overlay overlay : osmv.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> points = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < points.size(); i++) {
					titles.add(points.getItem(i).getTitle());
				}
				// The first marker sits exactly at the centre, so it is the destination and not
				// just a title match.
				assertEquals(latitude, points.getItem(0).getPoint().getLatitude(), 1e-9);
			}
		}
		// The destination appears twice: alone first, then again inside the full list of points.
		List<String> expected = new ArrayList<>(List.of(destination));
		expected.addAll(all);
		assertEquals(expected, titles);
	}
}
