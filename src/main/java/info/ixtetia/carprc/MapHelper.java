/*
 * Starts asynchronous tile-area requests for osmdroid around given points, so that the offline map
 * has tiles to draw. loadTiles builds a square box of the given radius in degrees around one point
 * and passes it, with a zoom range, to MyCacheManager. loadTilesAllTovContacts repeats this for
 * every stored contact that has a radius and coordinates.
 */
package info.ixtetia.carprc;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class MapHelper {
	static void loadTiles(Context context, double latitude, double longitude, double mapOfflineRadius, int zoomMin, int zoomMax) {
		// A detached 256-pixel-tile MapView, used only to construct the cache manager.
		MapView map = new MapView(context, 256);
		// North, east, south and west in degrees. For example, latitude 50, longitude 30 and
		// radius 0.1 give a box of 50.1, 30.1, 49.9 and 29.9.
		BoundingBoxE6 bb = new BoundingBoxE6(
				latitude + mapOfflineRadius, longitude + mapOfflineRadius, latitude - mapOfflineRadius, longitude - mapOfflineRadius);

		MyCacheManager cacheManager = new MyCacheManager(map);
		cacheManager.downloadAreaAsync(context, bb, zoomMin, zoomMax);
	}

	static void loadTilesAllTovContacts(Context context) {
		DatabaseHelper db = new DatabaseHelper(context);
		db.getWritableDatabase();
		ArrayList<TovContactsModel> contact_list = db.getAllTovContacts();
		for (TovContactsModel item : contact_list) {
			// Contacts missing a radius or a coordinate are skipped; a non-numeric value makes
			// parseDouble throw.
			if (item.mapOfflineRadius.length() > 0 && item.latitude.length() > 0 && item.longitude.length() > 0) {
				// A zero maximum zoom becomes 20, the same fallback MapActivity uses; the minimum
				// zoom is passed as stored.
				if (item.mapOfflineZoomMax == 0) item.mapOfflineZoomMax = 20;
				loadTiles(context, Double.parseDouble(item.latitude), Double.parseDouble(item.longitude),
						Double.parseDouble(item.mapOfflineRadius), item.mapOfflineZoomMin, item.mapOfflineZoomMax);
			}
		}
	}
}
