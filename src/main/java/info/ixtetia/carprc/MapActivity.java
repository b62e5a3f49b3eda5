/*
 * Shows a destination address on a map. At creation it picks a Google MapView when the network is
 * reachable, or an osmdroid map limited to cached tiles when it is not; fl_offline records that
 * choice and every lifecycle method branches on it. onResume reads the address, coordinates and
 * zoom from the launching intent, builds the map once and starts location updates. Online, each
 * location fix requests driving directions and shows the straight-line distance, and
 * handleGetDirectionsResult swaps the drawn route for a new point list. Offline, the map also
 * shows seller points and contacts read from DatabaseHelper.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends Activity {
	/**
	 * Stays null in offline mode, and online until MapView.getMap returns a map; setUpMap and
	 * handleGetDirectionsResult both draw on it.
	 */
	private GoogleMap mMap;
	private MapView mMapView;
	DatabaseHelper db;
	
	static final String KEY_ADDRESS = "address";
	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LONGITUDE = "longitude";
	static final String KEY_ZOOMMAX = "zoomMax";
	static final String KEY_DISTANCE = "distance";
	Button map_b_back;
	String name;
	/**
	 * Boxed so that null can mean no destination. onCreate clears them and onResume fills them
	 * from the intent, where Bundle.getDouble yields 0.0 for a missing key.
	 */
	Double latitude, longitude;
	/**
	 * Only sets the osmdroid starting zoom; the Google map always opens at zoom 10.
	 */
	int zoomMax;
	/**
	 * Holds the route currently drawn, so a new fix or a new result removes it before another is
	 * added.
	 */
	Polyline line;
	TextView tvDistance;

	/**
	 * The title flags record whether the portrait and landscape title images are named;
	 * onConfigurationChanged swaps images only when both are.
	 */
	boolean fl_titleBkgndImg = false, fl_titleBkgndImgH = false, fl_bkgndImg = false, fl_bkgndImgH = false;
	boolean locationProviderEnabled = false;
	private org.osmdroid.views.MapView osmv;
	GpsMyLocationProvider locationProvider;
	ResourceProxyImpl resProxyImp;
	MyLocationNewOverlay mMyLocationOverlay;
	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * Kept in a field so that the listener can pass itself to removeGlobalOnLayoutListener.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mapCenterSetter;
	/**
	 * Starts true and is cleared in onCreate only when the network check passes, so it is fixed
	 * for the activity's lifetime and decides which map view and location source is used.
	 */
	boolean fl_offline = true;
	/**
	 * Makes setUpOSM run once, so that later onResume calls don't add the overlays and markers
	 * again.
	 */
	boolean fl_OSMSetted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

		setTitleColor(MyApplication.titleFontColor);
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setTypeface(MyApplication.titleFontType);
		title.setTextSize(MyApplication.titleFontSize);
		View titleBar = (View) title.getParent();
		titleBar.setBackgroundColor(MyApplication.titleBGColor);
		// Pixel height from MyApplication (default 50); in landscape it is replaced below if a
		// landscape title image exists.
		titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		boolean fl_landscape = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			fl_landscape = true;
		}
		db = new DatabaseHelper(getApplicationContext());
		// The database stays open until onDestroy, because onConfigurationChanged and setUpOSM
		// read images and settings from it later.
		db.getWritableDatabase();
		if (MyApplication.titleBkgndImgName.length() > 0) {
			fl_titleBkgndImg = true;
			if (MyApplication.titleBkgndImgHName.length() > 0) {
				fl_titleBkgndImgH = true;
			}
			ByteArrayInputStream inputStream;
			// The landscape image and height are used only when a landscape image name is set;
			// otherwise the portrait image is shown even in landscape.
			if (fl_landscape && fl_titleBkgndImgH) {
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
				titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
			} else {
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
			}
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
		}
		
		setTitle(getString(R.string.ti_HowToFindUs) + ":");

		if (JSONHelper.isNetworkAvailable(getApplicationContext())) {
            fl_offline = false;
        }

		osmv = (org.osmdroid.views.MapView) findViewById(R.id.osmv);

		// Gets the MapView from the XML layout
		mMapView = (MapView) findViewById(R.id.map);

        // Offline, the Google view is hidden and osmdroid gets zoom and multitouch controls with
        // setUseDataConnection(false), so it draws only tiles already cached. Online, osmdroid is
        // hidden and the MapView receives the onCreate it needs before its other lifecycle calls.
        if (fl_offline) {
            mMapView.setVisibility(View.GONE);
            osmv.setClickable(true);
            osmv.setBuiltInZoomControls(true);
            osmv.setMultiTouchControls(true);
            osmv.setUseDataConnection(false);
            mMyLocationOverlay = new MyLocationNewOverlay(this, osmv);
            osmv.getOverlays().add(mMyLocationOverlay);
            resProxyImp = new ResourceProxyImpl(this);
        } else {
            osmv.setVisibility(View.GONE);
            mMapView.onCreate(savedInstanceState);
        }

		map_b_back = (Button) findViewById(R.id.map_b_back);
		map_b_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
            }
		});

		tvDistance = (TextView) findViewById(R.id.map_tv_distance);
		
		name = "";
		latitude = null;
		longitude = null;
		// Offline fixes come from osmdroid's GPS provider, which setUpOSM hands to its location
		// overlay; online they come from the system LocationManager.
		if (fl_offline) {
			locationProvider = new GpsMyLocationProvider(getBaseContext());
		} else {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
    }

	@Override
    protected void onResume() {
        super.onResume();
		if (!fl_offline) {
			mMapView.onResume();
		}
		
        // Extras are read on every resume, so the destination follows the current intent;
        // getExtras must not be null here.
        Intent in = getIntent();
        Bundle b = in.getExtras();
        name = b.getString(KEY_ADDRESS);
        latitude = b.getDouble(KEY_LATITUDE);
        longitude = b.getDouble(KEY_LONGITUDE);

		// The caller's class decides the zoom source. From ItemDetails the zoom comes from the
		// intent, otherwise from the MapOfflineZoomMax setting. For example, a setting of "15"
		// gives 15 and an empty setting gives 20.
		if (getCallingActivity().getClassName().equals("info.ixtetia.carprc.ItemDetails")) {
			zoomMax = b.getInt(KEY_ZOOMMAX);
		} else {
			String zoomMaxStr = db.getSetting("MapOfflineZoomMax");
			if (zoomMaxStr.length() > 0) {
				zoomMax = Integer.parseInt(zoomMaxStr);
			} else
				zoomMax = 20;
		}
		// A zero zoom also falls back to 20. This happens, for example, when ItemDetails sends no
		// zoomMax extra and getInt returns 0.
		if (zoomMax == 0) zoomMax = 20;

		// Runs after the destination and zoom are set, because both setup paths read them.
		setUpMapIfNeeded();

		locationProviderEnabled = isLocationProviderEnabled();
		// Offline, the provider reports at most once a minute and after 1000 m of movement.
		// Online, the GPS and network providers both feed the same listener, each limited to 60 s
		// and 100 m, so a fix from either one redraws the route.
		if (locationProviderEnabled) {
			if (fl_offline) {
				locationProvider.setLocationUpdateMinDistance(1000);
				locationProvider.setLocationUpdateMinTime(60000);
				mMyLocationOverlay.enableMyLocation();
			} else {
				locationListener = new MyLocationListener();
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
			}
		} else {
			// With neither provider on, no updates are requested, so the distance label is not
			// updated until a later resume finds one enabled.
			Toast.makeText(getBaseContext(), getString(R.string.al_SwitchGeopositionOn), Toast.LENGTH_SHORT).show();
		}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean fl_landscape = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			fl_landscape = true;
		}
		// Reloads only when both portrait and landscape title images exist, switching the image
		// and the bar height to match the new orientation.
		if (fl_titleBkgndImg && fl_titleBkgndImgH) {
			TextView title = (TextView) findViewById(android.R.id.title);
			View titleBar = (View) title.getParent();
			ByteArrayInputStream inputStream;
			if (fl_landscape) {
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
				titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
			} else {
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
				titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
		}
	}

    /**
     * Offline, setUpOSM is guarded by fl_OSMSetted. Online, setUpMap runs only once getMap returns
     * a non-null map, so a failed attempt is retried on the next resume.
     */
    private void setUpMapIfNeeded() {
		if (fl_offline) {
			if (!fl_OSMSetted) setUpOSM();
		} else {
			if (mMap == null) {
				mMap = ((MapView) findViewById(R.id.map)).getMap();
				if (mMap != null) {
					setUpMap();
				}
			}
		}
    }

    private void setUpMap() {
		// Initialises the Maps library before CameraUpdateFactory and the marker factories are
		// used.
		MapsInitializer.initialize(this);
		mMap.setMyLocationEnabled(true);
		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newLatLngZoom(new LatLng(latitude, longitude), 10);
		mMap.moveCamera(cameraUpdate);
		LatLng destPos = new LatLng(latitude, longitude);
		Marker marker = mMap.addMarker(new MarkerOptions().position(
				destPos).title(name));
		// Opened at once so that the address shows without a tap.
		marker.showInfoWindow();
    }

    private void setUpOSM() {
		IMapController myMapController = osmv.getController();
		// The zoom is set before the centre, which waits for layout below.
		myMapController.setZoom(zoomMax);
		
		// Centring waits for the first global layout, when the view has its size. The listener
		// then removes itself, so later layout passes don't move the map back to the destination.
		final ViewTreeObserver vto = osmv.getViewTreeObserver();
		mapCenterSetter = new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				osmv.getController().setCenter(new GeoPoint(latitude, longitude));
				osmv.getViewTreeObserver().removeGlobalOnLayoutListener(mapCenterSetter);
			}
		};

        vto.addOnGlobalLayoutListener(mapCenterSetter);

		// Uses locationProvider, whose update limits onResume sets after this setup.
		mMyLocationOverlay = new MyLocationNewOverlay(locationProvider, osmv, resProxyImp);
		mMyLocationOverlay.setDrawAccuracyEnabled(true);
		osmv.getOverlays().add(mMyLocationOverlay);

		// The plain icon marks other points; the red icon marks the destination.
		Drawable pointMarker = this.getResources().getDrawable(R.drawable.icon);
		Drawable destinationMarker = this.getResources().getDrawable(R.drawable.iconred);
		ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
		MyOwnItemizedOverlay markersOverlay = new MyOwnItemizedOverlay(this, overlayItemArray);
    	osmv.getOverlays().add(markersOverlay); 

		// Added first, so the destination always exists as item 0 even when the extra points are
		// off.
		OverlayItem overlayItem = new OverlayItem(name, "", new GeoPoint(latitude, longitude));
		overlayItem.setMarker(destinationMarker);
		markersOverlay.addItem(overlayItem);
		// Extra points are shown when the caller is ItemDetails and ShowAllPoints4 is "1", or when
		// the caller is any other class and ShowAllPoints is "1".
		if ((!getCallingActivity().getClassName().equals("info.ixtetia.carprc.ItemDetails") && db.getSetting("ShowAllPoints").equals("1")) ||
			(getCallingActivity().getClassName().equals("info.ixtetia.carprc.ItemDetails") && db.getSetting("ShowAllPoints4").equals("1"))) {
			// Scans SellerAddress/Latitude/Longitude settings 1 to 100. An entry is added only
			// when both coordinates are non-empty and not the text "null"; a non-numeric value
			// makes parseDouble throw.
			for (int i = 1; i <= 100; i++) {
				String address = db.getSetting("SellerAddress" + i);
				String latStr = db.getSetting("SellerLatitude" + i);
				String longStr = db.getSetting("SellerLongitude" + i);
				if (latStr.length() > 0 && longStr.length() > 0 && !latStr.equals("null") && !longStr.equals("null")) {
					overlayItem = new OverlayItem(address, "", new GeoPoint(Double.parseDouble(latStr), Double.parseDouble(longStr)));
					overlayItem.setMarker(pointMarker);
					markersOverlay.addItem(overlayItem);
				}
				// The scan stops at the first index where both coordinates are empty. For example,
				// with sellers 1 to 3 set, it ends at i = 4. An index with only one coordinate
				// empty is skipped and the scan goes on.
				if (latStr.length() == 0 && longStr.length() == 0) break;
			}
			// Contacts pass the same coordinate filter but have no stop rule, and each is titled
			// with its email.
			ArrayList<TovContactsModel> contact_list = db.getAllTovContacts();
			for (TovContactsModel item : contact_list) {
				if (item.latitude.length() > 0 && item.longitude.length() > 0 && !item.latitude.equals("null") && !item.longitude.equals("null")) {
					overlayItem = new OverlayItem(item.email, "", new GeoPoint(Double.parseDouble(item.latitude), Double.parseDouble(item.longitude)));
					overlayItem.setMarker(pointMarker);
					markersOverlay.addItem(overlayItem);
				}
			}
		}

		fl_OSMSetted = true;
	}

	@Override
    protected void onPause() {
		// Offline, osmdroid location tracking stops. Online, the pause is forwarded to the MapView
		// and the listener is unregistered, so no updates arrive while the activity is paused.
		if (fl_offline) {
			mMyLocationOverlay.disableMyLocation();
		} else {
			mMapView.onPause();
		}
        super.onPause();
		// Updates were registered only online and only when a provider was enabled at the last
		// resume.
		if (locationProviderEnabled && !fl_offline) {
			locationManager.removeUpdates(locationListener);
		}
    }

	@Override
	protected void onDestroy() {
		if (!fl_offline) {
			mMapView.onDestroy();
		}
		super.onDestroy();
		if (locationProviderEnabled && !fl_offline) {
			locationManager.removeUpdates(locationListener);
		}
		// Closed last, after the map and listener teardown above.
		db.close();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The MapView receives lifecycle calls only online, since offline it never received
		// onCreate.
		if (!fl_offline) {
			mMapView.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the MapView store its own state in the bundle that onCreate later passes back to
		// it.
		if (!fl_offline) {
			mMapView.onSaveInstanceState(outState);
		}
	}

    /**
     * Returns true when the GPS or the network provider is switched on in the secure settings.
     */
    private boolean isLocationProviderEnabled() {
        ContentResolver contentResolver = getBaseContext().getContentResolver();
        boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
        boolean networkLocStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
        return gpsStatus || networkLocStatus;
    }
    /**
     * Receives fixes only in online mode.
     */
    private class MyLocationListener implements LocationListener 
    {
		@Override
		public void onLocationChanged(Location loc) {
			String distanceStr;
			double distance;
			// After onResume these are never null, because missing extras read as 0.0.
			if (latitude != null && longitude != null) {
				if (line != null) {
					line.remove();
				}
				// Requests a fresh route from this fix to the destination on each update.
				findDirections(loc.getLatitude(), loc.getLongitude(), latitude, longitude, "driving");
				Location locationB = new Location("B");
				locationB.setLatitude(latitude);
				locationB.setLongitude(longitude);
				// distanceTo gives metres in a straight line; dividing by 1000 and formatting with
				// no decimals turns 12345 m into "12", shown with a kilometre suffix.
				distance = loc.distanceTo(locationB) / 1000.0;
				distanceStr = String.format("%.0f", distance);
				tvDistance.setText(getString(R.string.l_DistanceFromHere) + " - " + distanceStr + " км");
			} else {
				tvDistance.setText("");
			}
		}

		/**
		 * Provider status callbacks do nothing; a disabled provider simply stops delivering fixes.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
    }
    
	/**
	 * Packs both points and the mode into a string map (for example, 55.75 becomes "55.75") and
	 * starts GetDirectionsAsyncTask with this activity.
	 */
	public void findDirections(double fromPositionDoubleLat, double fromPositionDoubleLong, double toPositionDoubleLat, double toPositionDoubleLong, String mode)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_current_lat", String.valueOf(fromPositionDoubleLat));
		map.put("user_current_long", String.valueOf(fromPositionDoubleLong));
		map.put("destination_lat", String.valueOf(toPositionDoubleLat));
		map.put("destination_long", String.valueOf(toPositionDoubleLong));
		map.put("directions_mode", mode);

		new GetDirectionsAsyncTask(this).execute(map);
	}

	/**
	 * Every element must be a LatLng. The polyline is kept in line so the next location fix or
	 * directions result can remove it.
	 */
	public void handleGetDirectionsResult(ArrayList directionPoints)
	{
		// Blue, 3 pixels wide; points are added in list order, so the route follows the list
		// sequence.
		PolylineOptions routeLine = new PolylineOptions().width(3).color(Color.BLUE);

		for(int i = 0 ; i < directionPoints.size() ; i++)
			routeLine.add((LatLng) directionPoints.get(i));
		if (line != null) {
			line.remove();
		}
		// Uses the Google map, so it works only in online mode, where mMap has been set.
		line = mMap.addPolyline(routeLine);
	}

	/**
	 * An osmdroid marker overlay that opens a dialog titled with the tapped item's title, which is
	 * the address or contact email.
	 */
	public class MyOwnItemizedOverlay extends ItemizedIconOverlay<OverlayItem>
	{
		protected Context mContext;

		public MyOwnItemizedOverlay(Context context, List<OverlayItem> aList)
		{
			super(context, aList, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
					// The dialog has a title only and no buttons; the builder's default leaves it
					// cancelable by back or an outside tap.
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(item.getTitle());
					dialog.show();
					// Returning false leaves the tap unconsumed, so osmdroid can pass it to other
					// overlays.
					return false;
				}

				@Override
				public boolean onItemLongPress(final int index, final OverlayItem item) {
					return false;
				}
			});

			mContext = context;
		}
	}
}
