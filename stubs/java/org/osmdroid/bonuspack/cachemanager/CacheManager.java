// Stand-in for osmbonuspack's org.osmdroid.bonuspack.cachemanager.CacheManager: downloads the tiles of
// an area, zoom level by zoom level, from the map's online tile source into osmdroid 4.3's file
// cache (TileWriter, under OpenStreetMapTileProviderConstants.TILE_PATH_BASE).
package org.osmdroid.bonuspack.cachemanager;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.MyMath;
import org.osmdroid.views.MapView;

public class CacheManager {
	protected final MapTileProviderBase mTileProvider;
	protected final MapView mMapView;
	private final TileWriter mTileWriter = new TileWriter();

	public CacheManager(MapView mapView) {
		mMapView = mapView;
		mTileProvider = mapView.getTileProvider();
	}

	/** Slippy-map tile (x, y) holding the point at this zoom. */
	public static Point getMapTileFromCoordinates(double lat, double lon, int zoom) {
		double n = 1 << zoom;
		double latRad = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
		int x = (int) Math.floor((lon + 180.0) / 360.0 * n);
		int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
		return new Point(x, y);
	}

	/** Downloads one tile into the file cache; true when it was fetched and saved. */
	public boolean loadTile(OnlineTileSourceBase tileSource, MapTile tile) {
		HttpURLConnection c = null;
		try {
			// Every tile is fetched again even when its file is already in the cache, where
			// osmbonuspack's loadTile returns true at once for a file that exists.
			c = (HttpURLConnection) new URL(tileSource.getTileURLString(tile)).openConnection();
			c.setConnectTimeout(20000);
			c.setReadTimeout(20000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			try (InputStream in = c.getInputStream()) {
				return mTileWriter.saveFile(tileSource, tile, in);
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	public String zoomMessage(int zoomLevel, int zoomMin, int zoomMax) {
		return "Zoom level " + zoomLevel + " (" + zoomMin + "-" + zoomMax + ")";
	}

	/** Starts an AsyncTask that loads every tile of the box for each zoom in [zoomMin, zoomMax]. */
	public void downloadAreaAsync(Context ctx, final BoundingBoxE6 bb, int zoomMin, int zoomMax) {
		// ctx is never used: no progress dialog or completion message is shown, unlike
		// osmbonuspack's version, and the error count only reaches the log.
		final int from = Math.max(zoomMin, mMapView.getMinZoomLevel());
		final int to = Math.min(zoomMax, mMapView.getMaxZoomLevel());
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				if (!(mTileProvider.getTileSource() instanceof OnlineTileSourceBase)) {
					Log.e("BONUSPACK", "TileSource is not an online tile source");
					return 0;
				}
				OnlineTileSourceBase source = (OnlineTileSourceBase) mTileProvider.getTileSource();
				int errors = 0;
				for (int z = from; z <= to && !isCancelled(); z++) {
					Point ul = getMapTileFromCoordinates(bb.getLatNorthE6() * 1E-6, bb.getLonWestE6() * 1E-6, z);
					Point lr = getMapTileFromCoordinates(bb.getLatSouthE6() * 1E-6, bb.getLonEastE6() * 1E-6, z);
					int size = 1 << z;
					for (int y = ul.y; y <= lr.y; y++) {
						for (int x = ul.x; x <= lr.x; x++) {
							if (!loadTile(source, new MapTile(z, MyMath.mod(x, size), MyMath.mod(y, size)))) {
								errors++;
							}
						}
					}
				}
				Log.d("BONUSPACK", "area download done, errors: " + errors);
				return errors;
			}
		}.execute();
	}
}
