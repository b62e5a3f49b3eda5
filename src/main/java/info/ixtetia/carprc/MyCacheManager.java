/*
 * Downloads the map tiles covering a bounding box into the tile cache on a background task, with
 * progress shown in a cancelable dialog. downloadAreaAsync starts a DownloadingTask. Its
 * constructor clamps the zoom range to the map view's limits. doInBackground then walks each zoom
 * level and loads every tile of the rows and columns covering the box through loadTile. Every 20
 * tiles the task checks for cancellation and publishes its count. Failed loads are counted and, if
 * there are any, reported in a toast at the end.
 */
package info.ixtetia.carprc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.osmdroid.bonuspack.cachemanager.CacheManager;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.MyMath;
import org.osmdroid.views.MapView;

public class MyCacheManager extends CacheManager {
  public MyCacheManager(MapView mapView) {
    super(mapView);
  }

  @Override
  public void downloadAreaAsync(Context ctx, BoundingBoxE6 bb, int zoomMin, int zoomMax) {
    // A new task is built per call, since an AsyncTask instance can be executed only once.
    new MyCacheManager.DownloadingTask(ctx, bb, zoomMin, zoomMax).execute();
  }

  /**
   * Enhance CacheManagerTask
   */
  protected abstract class CacheManagerTask extends AsyncTask<Object, Integer, Integer> {
    Context mCtx;
    ProgressDialog mProgressDialog;
    BoundingBoxE6 mBB;
    int mZoomMin, mZoomMax;

    public CacheManagerTask(Context pCtx, BoundingBoxE6 pBB, int pZoomMin, int pZoomMax) {
      super();
      mCtx = pCtx;
      mProgressDialog = createProgressDialog(pCtx);
      mBB = pBB;
      // Example: zooms 0 to 20 on a view limited to 3 to 18 give 3 and 18. A request wholly
      // outside the limits leaves min above max, so the download loop runs zero times.
      mZoomMin = Math.max(pZoomMin, mMapView.getMinZoomLevel());
      mZoomMax = Math.min(pZoomMax, mMapView.getMaxZoomLevel());
    }

    /**
     * Cancelable progress-bar style dialog; cancelling it cancels the task
     */
    protected ProgressDialog createProgressDialog(Context pCtx) {
      ProgressDialog pd = new ProgressDialog(pCtx);
      pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pd.setCancelable(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          // cancel(true) only sets the cancelled flag and interrupts the worker; downloadArea sees
          // the flag at its next 20-tile checkpoint.
          cancel(true);
        }
      });
      return pd;
    }

    /**
     * count[0]: tiles processed so far, count[1]: current zoom level
     */
    @Override
    protected void onProgressUpdate(Integer... count) {
      // The tile count keeps growing across zoom levels rather than restarting at each level.
      mProgressDialog.setProgress(count[0]);
      mProgressDialog.setMessage(zoomMessage(count[1], mZoomMin, mZoomMax));
    }
    
	}

  /**
   * DownloadingTask: handles downloading of an area
   */
  protected class DownloadingTask extends CacheManagerTask {
    public DownloadingTask(Context pCtx, BoundingBoxE6 pBB, int pZoomMin, int pZoomMax) {
      super(pCtx, pBB, pZoomMin, pZoomMax);
    }

    @Override protected void onPreExecute() {
    }

    @Override protected void onPostExecute(Integer errors) {
      if (errors != 0)
        Toast.makeText(mCtx, "Loading completed with " + errors + " errors.", Toast.LENGTH_SHORT).show();
    }

    @Override protected Integer doInBackground(Object... params) {
      return downloadArea();
    }

    protected int downloadArea() {
      // Only an online source can fetch tiles. Any other source logs an error and returns 0, so no
      // error toast follows.
      if (mTileProvider.getTileSource() instanceof OnlineTileSourceBase) {
        OnlineTileSourceBase tileSource = (OnlineTileSourceBase) mTileProvider.getTileSource();
        int tileCounter = 0;
        int errors = 0;
        for (int zoomLevel = mZoomMin; zoomLevel <= mZoomMax; zoomLevel++) {
          // Tile y grows southward, so the south-east corner gives the lower-right tile and the
          // north-west corner gives the upper-left one. E6 coordinates are scaled by 1E-6 to
          // degrees.
          final Point mLowerRight = getMapTileFromCoordinates(mBB.getLatSouthE6()*1E-6, mBB.getLonEastE6()*1E-6, zoomLevel);
          final Point mUpperLeft = getMapTileFromCoordinates(mBB.getLatNorthE6()*1E-6, mBB.getLonWestE6()*1E-6, zoomLevel);
          // Tiles per axis at this zoom, e.g. 1 << 3 = 8 at zoom 3.
          int mapTileUpperBound = 1 << zoomLevel;
          for (int y = mUpperLeft.y; y <= mLowerRight.y; y++) {
            for (int x = mUpperLeft.x; x <= mLowerRight.x; x++) {
              // Reducing modulo the tile count keeps the indices within the tile grid, e.g. x = 9
              // at zoom 3 becomes 1.
              int tileY = MyMath.mod(y, mapTileUpperBound);
              int tileX = MyMath.mod(x, mapTileUpperBound);
              MapTile tile = new MapTile(zoomLevel, tileX, tileY);
              boolean ok = loadTile(tileSource, tile); //load tile into cache
              if (!ok)
                errors ++;
              tileCounter++;
              // Cancellation is checked and progress published only on every 20th tile, so the
              // dialog shows 20, 40, and so on. After a cancel, up to 20 more tiles may load, and
              // the errors counted so far are returned.
              if (tileCounter % 20 == 0){
                if (isCancelled())
                  return errors;
                publishProgress(tileCounter, zoomLevel);
              }
            }
          }
        }
        return errors;
      } else {
        Log.e("BONUSPACK", "TileSource is not an online tile source");
        return 0;
      }
    }
  }
}
