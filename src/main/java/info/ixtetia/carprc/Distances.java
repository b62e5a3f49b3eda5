/*
 * Lists the addresses passed in the Intent and, once a location fix arrives, the distance in
 * kilometres from the device to each one. onCreate styles the title bar and background from
 * MyApplication settings and from images fetched through DatabaseHelper. onResume reads the
 * parallel address and coordinate lists, builds the list and asks for GPS and network updates. The
 * listener fills distances in address order, rebuilds the list and stops updates after its first
 * fix. Tapping a row with coordinates opens MapActivity, the first list build opens the first
 * address's map by itself, and coming back from the map closes this screen too.
 */
package info.ixtetia.carprc;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Distances extends Activity {
    ListView distances_listview;
    Button distances_b_back;
    LocationManager locationManager;
    LocationListener locationListener;
    
    /**
     * Set in onPause and restored in onResume through setSelectionFromTop, so the list keeps its
     * scroll position.
     */
    int index = 0; // for storing the top item index at rotation
    /**
     * Keeps the automatic opening of the first map to once per activity instance, since showitems
     * runs on every resume and every fix.
     */
    boolean firstMapShown = false; 
    
	static final String KEY_LATITUDES = "latitudes";
	static final String KEY_LONGITUDES = "longitudes";
	static final String KEY_ADDRESSES = "addresses"; 
	static final String KEY_DISTANCE = "distance";
	static final String KEY_ADDRESS = "address";
	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LONGITUDE = "longitude";
    
	/**
	 * addresses, latitudes and longitudes are parallel: index i of each describes the same place.
	 * The coordinate lists may hold nulls.
	 */
	ArrayList<String> addresses;
	ArrayList<Double> latitudes;
	ArrayList<Double> longitudes;
	
	/**
	 * Filled only by the location listener. Until a fix arrives it is empty, so showitems gives
	 * each row "".
	 */
	ArrayList<String> distances;
	DatabaseHelper db;
	
	/**
	 * These flags record which images were configured in onCreate, so onConfigurationChanged knows
	 * whether there is a landscape variant to swap in.
	 */
	boolean fl_titleBkgndImg = false;
	boolean fl_titleBkgndImgH = false;
	boolean fl_bkgndImg = false;
	boolean fl_bkgndImgH = false;
	/**
	 * Remembered so removeUpdates is called only when updates were actually requested.
	 */
	boolean locationProviderEnabled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.distances);
    	setTitleColor(MyApplication.titleFontColor);
 	    TextView title = (TextView) findViewById(android.R.id.title);
 		title.setTypeface(MyApplication.titleFontType);
 		title.setTextSize(MyApplication.titleFontSize);
        View titleBar = (View) title.getParent();
 		titleBar.setBackgroundColor(MyApplication.titleBGColor);
 		// This default height may be replaced in landscape by titleBarHeightH when a landscape
 		// title image exists.
 		titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
 		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
 		
   	   	ListView listView = (ListView) findViewById(R.id.distances_listview);
   		View root = listView.getRootView();
   		root.setBackgroundColor(MyApplication.cellBGColor);
   		
   		boolean fl_landscape = false;
   		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		fl_landscape = true;
       	} 
   		
   		db = new DatabaseHelper(getApplicationContext());
		// The database is opened before the image lookups below and closed in onDestroy.
		db.getWritableDatabase();
   		// A background image is used only when its name is set. The landscape variant is chosen
   		// only when the device is in landscape and that name is also set; otherwise the portrait
   		// image is used.
   		if (MyApplication.bkgndImgName.length() > 0) {
   			fl_bkgndImg = true;
   			if (MyApplication.bkgndImgHName.length() > 0) {
   				fl_bkgndImgH = true;
   	   		}
   			ByteArrayInputStream inputStream;
   			if (fl_landscape && fl_bkgndImgH) {
   				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
   			} else {
   				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
   			}
   			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		    Drawable d = new BitmapDrawable(getResources(), bitmap);
		    root.setBackgroundDrawable(d);
   	   	}     
   	  
   	 	if (MyApplication.titleBkgndImgName.length() > 0) {
   	 		fl_titleBkgndImg = true;
   	 		if (MyApplication.titleBkgndImgHName.length() > 0) {
   				fl_titleBkgndImgH = true;
   	   		}
   	 		ByteArrayInputStream inputStream;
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
   		distances_b_back = (Button) findViewById(R.id.distances_b_back);
    	distances_b_back.setOnClickListener(new View.OnClickListener() {
   		@Override
   			public void onClick(View v) {
   				onBackPressed();
   			}   
    	});

    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// Created empty here so the first showitems call in onResume finds no distances and shows
    	// blanks.
    	distances = new ArrayList<String>();
		
	}

	@Override
    public void onResume() {
	   	 super.onResume();
	   	Intent in = getIntent();
		// The extras are read again on every resume from the same Intent, so the lists stay the
		// same between resumes.
		addresses = in.getStringArrayListExtra(KEY_ADDRESSES);
		latitudes = (ArrayList<Double>) in.getSerializableExtra(KEY_LATITUDES);
		longitudes = (ArrayList<Double>) in.getSerializableExtra(KEY_LONGITUDES);
		
		showitems();
		// distances_listview is only assigned inside showitems, so this call must come after it.
		distances_listview.setSelectionFromTop(index, 0); 
		
		locationProviderEnabled = isLocationProviderEnabled();
		if (locationProviderEnabled) {
        	locationListener = new MyLocationListener();
        	// Both providers report to one listener, at most every 60000 ms or 100 m. Whichever
        	// fix comes first refills the distances.
        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
        } else {
     	   // With both providers off, the list still shows the addresses, but with empty
     	   // distances.
     	   Toast.makeText(getBaseContext(), getString(R.string.al_SwitchGeopositionOn), Toast.LENGTH_SHORT).show();
        } 
    }
	
	@Override
    public void onPause() {
	   	 super.onPause();
	   	index = distances_listview.getFirstVisiblePosition();
	   	if (locationProviderEnabled) {
	   		locationManager.removeUpdates(locationListener);
	   	}
	}
	
	 @Override
		public void onDestroy() {
	     	super.onDestroy();
		  	if (locationProviderEnabled) {
		  		locationManager.removeUpdates(locationListener);
		  	}
		  	db.close();
		}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 
		 	boolean fl_landscape = false;
		 	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 	fl_landscape = true;
			}
		 	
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
		 	
		 	if (fl_bkgndImg && fl_bkgndImgH) {
			   	ListView listView = (ListView) findViewById(R.id.distances_listview);
		  		View root = listView.getRootView();
		  		ByteArrayInputStream inputStream;
		 		if (fl_landscape) {
		 			inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
				} else {
					inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
				}
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			    Drawable d = new BitmapDrawable(getResources(), bitmap);
			    root.setBackgroundDrawable(d);
			}
	 }
	
    /**
     * Rebuilds the row maps and sets a new adapter on each call. Row i gets distances.get(i) if
     * the listener has filled it, else "". latitudes and longitudes must be at least as long as
     * addresses, because get(i) is called on each.
     */
    private void showitems() 
    {
    	ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
    	for (int i=0; i<addresses.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_ADDRESS, addresses.get(i));
			if (distances.size() > i) {
				map.put(KEY_DISTANCE, distances.get(i));
			} else {
				map.put(KEY_DISTANCE, "");
			}
			map.put(KEY_LATITUDE, latitudes.get(i));
			map.put(KEY_LONGITUDE, longitudes.get(i));
			menuItems.add(map);
    	}
    	
   	 	DistanceAdapter adapter = new DistanceAdapter(this, menuItems);
      	              
   	 	distances_listview = (ListView) findViewById(R.id.distances_listview);
   	 	distances_listview.setCacheColorHint(Color.TRANSPARENT); // to stop black flashing when scrolling the listview
    	distances_listview.setAdapter(adapter);
    	
    	//Press event handling for Cellview
    	distances_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
      	  // position indexes the parallel lists directly, because rows were built in the same
      	  // order.
      	  Double latitude = latitudes.get(position);
      	  Double longitude = longitudes.get(position);
      	  if (latitude == null || longitude == null) {
      		  return; 
		  }
		  String address = addresses.get(position);
		  Intent in = new Intent(getApplicationContext(), MapActivity.class);
		  Bundle b = new Bundle();
		  b.putString(KEY_ADDRESS, address);
		  b.putDouble(KEY_LATITUDE, latitude);
		  b.putDouble(KEY_LONGITUDE, longitude);
		  in.putExtras(b);
		  // Request code 1. onActivityResult ignores both the code and the result.
		  startActivityForResult(in,1);
        }
      });
    	
    	// On the first build, a click on row 0 is simulated so its map opens at once. This needs
    	// element 0 to exist in latitudes and longitudes.
    	if (!firstMapShown) {
        	firstMapShown = true;
        	if (latitudes.get(0) != null && longitudes.get(0) != null) {
        		distances_listview.performItemClick(
    					distances_listview.getAdapter().getView(0, null, null),
    					0,
    					distances_listview.getAdapter().getItemId(0));
    		}
    	}	
     }
    
    /**
     * Reports true if either the GPS or the network provider is enabled in the secure settings.
     */
    private boolean isLocationProviderEnabled() {
    	 
        ContentResolver contentResolver = getBaseContext().getContentResolver();
        boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
        boolean networkLocStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER); 
        
        return gpsStatus || networkLocStatus;
    }    
     
    /*----------Listener class to get coordinates ------------- */
    private class MyLocationListener implements LocationListener {
 
		@Override
		public void onLocationChanged(Location loc) {
	    	
			// Refills one entry per address, in address order, so index i of distances matches
			// address i. Entries without coordinates get "".
			distances.clear();
			for (int i=0; i<addresses.size(); i++) {
	    		if (latitudes.get(i) != null && longitudes.get(i) != null) {
		    		Location locationB = new Location("B");
		            locationB.setLatitude(latitudes.get(i));
		            locationB.setLongitude(longitudes.get(i));
		            // distanceTo gives metres, so dividing by 1000 gives kilometres. "%.0f" then
		            // rounds, for example 12345 m gives 12.345 and then "12", which is shown after
		            // a fixed Russian label.
		            double distance = loc.distanceTo(locationB) / 1000.0;
		            String distanceStr = String.format("%.0f", distance);
		            distances.add("Расстояние отсюда - " + distanceStr + " км");
	    		} else {
	    			distances.add("");
	    		}
	    	}
			// Rebuilds the list so the new distance texts appear.
			showitems();
			// Only the first fix is used. onResume requests updates again the next time the screen
			// returns.
			locationManager.removeUpdates(locationListener);
		}
 
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
    
	/**
	 * Any return from MapActivity, whatever the result, closes this screen as well.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onBackPressed();
	}
}
