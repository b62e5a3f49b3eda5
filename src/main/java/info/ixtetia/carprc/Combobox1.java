/*
 * Shows a top-level list of rows read from the local database through db.getCbx1, under a header
 * whose banner, background and button pictures come from images stored in that database and are
 * chosen by screen density, orientation and locale. onCreate reads settings before inflating the
 * layout, builds the title bar, wires the header buttons and starts geocoding of seller addresses;
 * onResume rebuilds the list through showitems and may open the first or current image full
 * screen. Row clicks route to other screens depending on which of card id, article, group id or
 * group count a row carries, and edits made here are sent to the server by UpdateBase in a fixed
 * order: row data, then each changed image through updImg, then deleteFromBase, then
 * setUpdateAllFlag. Static fields in MyApplication link the background tasks, so deferred settings
 * and offline map tile downloads wait for a running image update and are flushed by
 * UpdateImagesFromServer when it ends.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import info.ixtetia.toris.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osmdroid.bonuspack.cachemanager.CacheManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Combobox1 extends Activity {
	
    /**
     * Keys for Intent extras and for the per-row HashMaps given to Cbx1Adapter; the child screens
     * read their extras under the same strings. KEY_ID and KEY_P_ID hold the identical string, so
     * a value put under one is read under the other.
     */
    static final String KEY_P_ID = "p_id";
    static final String KEY_ID = "p_id";
    static final String KEY_NAME = "p_name";
    static final String KEY_CTLG = "p_catalog";
    static final String KEY_IDKART = "p_id_cart";
    
    static final String KEY_G_ID = "g_id";
    static final String KEY_G_NAME = "g_name";
    static final String KEY_G_CNT = "g_cnt";
    static final String KEY_ART = "t_article";
    static final String KEY_T_NAME = "t_name";
    static final String KEY_IMGNAME = "p_image";
    static final String KEY_IMGPREV = "imgprev";
    static final String KEY_IMGPREVNAME = "imgprevname";
    static final String KEY_IMGPREVNAMES = "imgprevnames";
    static final String KEY_IDS = "ids";
    static final String KEY_ANYID = "id";
    static final String KEY_ANYPARENTID = "parentid";
    static final String KEY_SCREEN = "screen";
    static final String KEY_SCREENSTO = "screensTo";
    static final String KEY_IDSTO = "idsTo";
    static final String KEY_NAMESTO = "namesTo";
    static final String KEY_SELFIDTO = "selfIdTo";
    static final String KEY_ISFRWARROW = "isForwardArrow";
    static final String KEY_ISBCKARROW = "isBackArrow";
    static final String KEY_ARROWS = "arrows";
    static final String KEY_TITLE = "title";
    static final String KEY_SEARCHTEXT = "searchText";
    static final String KEY_INDEX = "index";
    static final String KEY_ADDRESSES = "addresses";
    static final String KEY_LATITUDES = "latitudes";
    static final String KEY_LONGITUDES = "longitudes";
    static final String KEY_ZOOMMAX = "zoomMax";
    int currentEditPosition;
    String currentEditTextValue;
    MyEditText currentEditText;
    /**
     * When isEditingCell is true, onBackPressed closes the inline editor of the row whose id
     * equals editingCellId instead of leaving the screen. editingCellId is also the row whose
     * picture addImgFromBytes replaces; launchImgPicker sets it before the gallery or camera
     * opens.
     */
    boolean isEditingCell = false;
    String editingCellId = "";
    DatabaseHelper db;
    ListView combobox1_listview;
    ListView lvSimple;
    Cbx1Model pm;

    ImageButton combobox1_b_new;
    ImageButton combobox1_b_update;
    ImageButton combobox1_b_basket;
    ImageButton combobox1_b_options;
    ImageButton combobox1_b_clearbase;
    ImageButton combobox1_b_distances;
    ImageButton combobox1_b_search;
    Button combobox1_b_back;
    EditText combobox1_tb_search;

    /**
     * Visibilities of the header controls saved when the scroll listener in showitems hides the
     * header, so that the same mix of visible and gone buttons can be put back when the list
     * returns to its top row.
     */
    int combobox1_b_new_visibility;
    int combobox1_b_update_visibility;
    int combobox1_b_basket_visibility;
    int combobox1_b_options_visibility;
    int combobox1_b_clearbase_visibility;
    int combobox1_b_distances_visibility;
    int combobox1_b_search_visibility;
    int combobox1_b_back_visibility;
    int combobox1_tb_search_visibility;

	ProgressDialog progress;
	/**
	 * When true, the next back press only clears this flag and is otherwise swallowed;
	 * onBackPressed sets it after closing an inline editor in landscape.
	 */
	boolean catchBackButton=false;
	AlertDialog searchDialog;
	private Handler handler = new Handler();
	
	boolean fl_titleImg=false;
	boolean fl_titleImgH=false;
	Bitmap titleBitmap;
	Bitmap titleBitmapH;
	float titleBitmapRate;
	float titleBitmapRateH;
	boolean fl_bkgndImg=false;
	boolean fl_bkgndImgH=false;

	boolean alreadyShownNoNetwork=false;
	
	/**
	 * fl_openCurImg lets the jump flow from onActivityResult reopen the current image on the next
	 * showitems; fl_fromFullScreen marks that showitems runs right after a return from
	 * FullScreenImage, so that reopen is skipped once.
	 */
	boolean fl_openCurImg=false;
	boolean fl_fromFullScreen = false;
	/**
	 * index is the list position restored in onResume. fl_indexIsSet stops the next onPause from
	 * overwriting an index that a full-screen result has just set with the first visible position;
	 * onPause clears the flag after using it.
	 */
	boolean fl_indexIsSet = false;
	boolean flOrientationChanged = false;
	int index = 0;

	ArrayList<Double> latitudes;
	ArrayList<Double> longitudes;
	ArrayList<String> addresses;

	/**
	 * Parallel lists rebuilt by showitems with one entry per row in list order; they go to
	 * FullScreenImage so it can page through the rows' images and know where each row leads.
	 */
	ArrayList<String> ids;
	ArrayList<String> imgprevnames;

	/**
	 * screensTo holds a code per row (4, 3, 2 or 0, chosen in showitems), idsTo the id that target
	 * screen needs and namesTo its title; rows leading nowhere get code 0 and empty strings so
	 * positions stay aligned with ids.
	 */
	ArrayList<String> idsTo;
	ArrayList<Integer> screensTo;
	ArrayList<String> namesTo;
	
	int firstDisplayWidth;
	int firstDisplayHeight;
	float inchDisplayWidth;
	float inchDisplayHeight;
	
	/**
	 * Coordinates of the seller addresses stored by address index as GeoCoderAnswer tasks finish;
	 * 100 slots cover the at most 99 addresses read in onCreate. latLongCount counts finished
	 * tasks, and the lists are only built once it reaches the number of addresses.
	 */
	Double [] latitudesArray;
	Double [] longitudesArray;
	int latLongCount;
	Bitmap bkgndBitmap;
	Bitmap bkgndBitmapH;
	boolean fl_longClicked = false;
	/**
	 * True when the first row leads to another screen; passed to FullScreenImage as the forward
	 * arrow flag when onResume opens the first image.
	 */
	boolean firstIsArrow = false;
	Dialog clearBaseYesNoDialog;
	/**
	 * App code read from the AppCodeMain setting; confirming the reload dialog writes it back as
	 * the AppCode setting, either directly offline or through GetShowLogin.
	 */
	String appCodeMain;
	/**
	 * Lets onResume open the first row's image automatically only once; it is cleared when that
	 * happens and by the jump flow in onActivityResult.
	 */
	boolean fl_openImg = true;

	TextView tv_updating;
	ProgressBar pb_updating;
	LinearLayout ll_updating;
	/**
	 * Row layout chosen by showitems from the data: 1 when no row has an image, 2 when some rows
	 * have images but none has a name, 3 when names and images both occur.
	 */
	int rowType;
	/**
	 * Network state captured once in onCreate; GeoCoderAnswer reads this stored value from its
	 * background thread instead of asking again.
	 */
	boolean isNetworkAvailable;
	
	/**
	 * Builds the whole screen. Settings and images are read before super.onCreate and
	 * setContentView because they decide sizes stored in MyApplication; the order of the later
	 * blocks matters because buttons are looked up, given images and listeners, and only then made
	 * visible or hidden. It ends by starting seller address geocoding, whose tasks enable the map
	 * button when they all finish.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper must exist before anything else, since every banner and background choice
		// below is a settings lookup.
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();

		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		firstDisplayWidth = metrics.widthPixels;
		firstDisplayHeight = metrics.heightPixels;
		inchDisplayWidth = firstDisplayWidth/metrics.xdpi;
		inchDisplayHeight = firstDisplayHeight/metrics.ydpi;

		// Default title bar height from resources, copied into both the portrait and landscape
		// globals; the page banner code below may replace these.
		int t_bHeight = (int) getResources().getDimension(R.dimen.title_bar_height);
		MyApplication.titleBarHeight=t_bHeight;		
		MyApplication.titleBarHeightH=t_bHeight;	
		
		String t_titleImgName = "";
		String t_titleImgNameH = "";
		String t_bkgndImgName = "";
		String t_bkgndImgNameH = "";
		String t_titleBkgndImgName = "";
		String t_titleBkgndImgNameH = "";
		
		// Screen density picks which group of settings names the title banner, background and page
		// banner images, each with an H variant used in landscape. For example 240 dpi reads the
		// High names and records SIZE_LARGE; densities not listed use the Medium names like 160
		// dpi.
		switch (metrics.densityDpi) {
		    case DisplayMetrics.DENSITY_LOW: // 120
		    	t_titleImgName = db.getSetting("FaceBannerLow");		
		    	t_titleImgNameH = db.getSetting("FaceBannerLowH");	
		    	t_bkgndImgName = db.getSetting("BkgndImageLow");		
		    	t_bkgndImgNameH = db.getSetting("BkgndImageLowH");	
		    	t_titleBkgndImgName = db.getSetting("PageBannerLow");		
		    	t_titleBkgndImgNameH = db.getSetting("PageBannerLowH");	
		    	MyApplication.displaySize = Configuration.SCREENLAYOUT_SIZE_SMALL;
		        break;
		    case DisplayMetrics.DENSITY_MEDIUM: // 160
		    	t_titleImgName = db.getSetting("FaceBannerMedium");		
		    	t_titleImgNameH = db.getSetting("FaceBannerMediumH");	
		    	t_bkgndImgName = db.getSetting("BkgndImageMedium");		
		    	t_bkgndImgNameH = db.getSetting("BkgndImageMediumH");	
		    	t_titleBkgndImgName = db.getSetting("PageBannerMedium");		
		    	t_titleBkgndImgNameH = db.getSetting("PageBannerMediumH");	
		    	MyApplication.displaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		        break;
		    case DisplayMetrics.DENSITY_HIGH: // 240
		    	t_titleImgName = db.getSetting("FaceBannerHigh");		
		    	t_titleImgNameH = db.getSetting("FaceBannerHighH");	
		    	t_bkgndImgName = db.getSetting("BkgndImageHigh");		
		    	t_bkgndImgNameH = db.getSetting("BkgndImageHighH");	
		    	t_titleBkgndImgName = db.getSetting("PageBannerHigh");		
		    	t_titleBkgndImgNameH = db.getSetting("PageBannerHighH");	
		    	MyApplication.displaySize = Configuration.SCREENLAYOUT_SIZE_LARGE;
		        break;
		    case DisplayMetrics.DENSITY_XHIGH: // 320
		    	t_titleImgName = db.getSetting("FaceBannerXHigh");		
		    	t_titleImgNameH = db.getSetting("FaceBannerXHighH");	
		    	t_bkgndImgName = db.getSetting("BkgndImageXHigh");		
		    	t_bkgndImgNameH = db.getSetting("BkgndImageXHighH");	
		    	t_titleBkgndImgName = db.getSetting("PageBannerXHigh");		
		    	t_titleBkgndImgNameH = db.getSetting("PageBannerXHighH");	
		    	MyApplication.displaySize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
		        break;
		    default:
		    	t_titleImgName = db.getSetting("FaceBannerMedium");		
		    	t_titleImgNameH = db.getSetting("FaceBannerMediumH");	
		    	t_bkgndImgName = db.getSetting("BkgndImageMedium");		
		    	t_bkgndImgNameH = db.getSetting("BkgndImageMediumH");	
		    	t_titleBkgndImgName = db.getSetting("PageBannerMedium");		
		    	t_titleBkgndImgNameH = db.getSetting("PageBannerMediumH");	
		    	MyApplication.displaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}

		// Smallest physical side in inches decides the tablet layout. For example 1200 x 1920
		// pixels at 213 dpi gives about 5.63 x 9.01 inches, and 5.63 is at least 3.5, so the XHigh
		// names replace whatever the density chose and isPad is set.
		float smallestWidthInch = Math.min(inchDisplayWidth, inchDisplayHeight);
		
		if (smallestWidthInch>=3.5) {
			t_titleImgName = db.getSetting("FaceBannerXHigh");		
			t_titleImgNameH = db.getSetting("FaceBannerXHighH");	
			t_bkgndImgName = db.getSetting("BkgndImageXHigh");		
			t_bkgndImgNameH = db.getSetting("BkgndImageXHighH");	
			t_titleBkgndImgName = db.getSetting("PageBannerXHigh");		
			t_titleBkgndImgNameH = db.getSetting("PageBannerXHighH");	
			MyApplication.displaySize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
			MyApplication.isPad = true;
			
			// An empty padFontCoef keeps the font sizes; a positive value scales all four, e.g.
			// 1.5 turns a cell font of 20 into 30. Zero or a negative number leaves them
			// unchanged.
			String padFontCoefStr = db.getSetting("padFontCoef");		
			if (padFontCoefStr.length()>0) {
				float padFontCoef = Float.parseFloat(padFontCoefStr);
				if (padFontCoef > 0) {
					MyApplication.titleFontSize*=padFontCoef;
					MyApplication.cellFontSize*=padFontCoef;
					MyApplication.textFontSize*=padFontCoef;
					MyApplication.priceFontSize*=padFontCoef;
				}
			}
			
		}
						
		MyApplication.titleBarHeight=t_bHeight;		
		
		// An empty density-specific name falls back to the Medium names; the H name is replaced
		// together with the main one even if the H setting alone was filled.
		if (t_titleImgName.length()==0) {
			t_titleImgName = db.getSetting("FaceBannerMedium");	
			t_titleImgNameH = db.getSetting("FaceBannerMediumH");	
		}		
		
		if (t_bkgndImgName.length()==0) {
			t_bkgndImgName = db.getSetting("BkgndImageMedium");		
			t_bkgndImgNameH = db.getSetting("BkgndImageMediumH");	
		}		

		if (t_titleBkgndImgName.length()==0) {
			t_titleBkgndImgName = db.getSetting("PageBannerMedium");		
			t_titleBkgndImgNameH = db.getSetting("PageBannerMediumH");	
		}		

		// Only records that a title image is named; whether its bytes exist is checked after the
		// layout is set, and the flag is cleared there when they do not.
		if (t_titleImgName.length()>0) {
			fl_titleImg=true;
		}			
		

		// super.onCreate is called only after the setting reads above because their results are
		// needed to size the title bar that the window creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.combobox2);

		// Clears the banner globals so other screens do not see values left from a previous run;
		// they are filled again below only when images are found.
		MyApplication.titleBannerHeight=0;
		MyApplication.titleBannerHeightH=0;
		MyApplication.titleImgName="";
		MyApplication.titleImgHName="";

		setTitleColor(MyApplication.titleFontColor);

		// android.R.id.title is the window's title text; its parent is the title bar whose height
		// and background are changed below and which the scroll listener hides.
		TextView title = (TextView)findViewById(android.R.id.title);
		title.setTypeface(MyApplication.titleFontType);
		title.setTextSize(MyApplication.titleFontSize);
		title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);		 		

		View titleBar = (View)title.getParent();
		titleBar.setBackgroundColor(MyApplication.titleBGColor);

		boolean fl_landscape = false;
		
	    if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			fl_landscape = true;
		} 

		if (fl_titleImg) {
			// getImage returns a byte array that the code treats as absent when its length is 0;
			// the H image is only used when its bytes exist.
			byte [] titleImg = db.getImage(t_titleImgName); 
			byte [] titleImgH = null;

			if (t_titleImgNameH.length()>0) {
				titleImgH = db.getImage(t_titleImgNameH); 
				if (titleImgH.length>0) {
					MyApplication.titleImgHName = t_titleImgNameH;  
					fl_titleImgH = true;
				}	  
			}

			if (titleImg.length>0) {
				MyApplication.titleImgName=t_titleImgName; 		
				titleBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(titleImg));			
														
				// Banner aspect rate is (width + 20) / height. For a 700 x 100 image the rate is
				// 7.2, so on a 1080 pixel wide portrait screen the banner height is 1080 / 7.2 =
				// 150 pixels.
				titleBitmapRate = (float)(titleBitmap.getWidth()+20)/titleBitmap.getHeight();
				if (fl_titleImgH) {
					titleBitmapH = BitmapFactory.decodeStream(new ByteArrayInputStream(titleImgH));			
					titleBitmapRateH = (float)(titleBitmapH.getWidth()+20)/titleBitmapH.getHeight();
				}

				// titleBannerHeight is always taken from the short side and titleBannerHeightH
				// from the long side: in landscape the display height is the short side, in
				// portrait the width is. Without an H image the main rate serves both.
				if (fl_landscape) {
					MyApplication.titleBannerHeight = (int)((float)firstDisplayHeight/titleBitmapRate);
					if (fl_titleImgH) {
						MyApplication.titleBannerHeightH = (int)((float)firstDisplayWidth/titleBitmapRateH);
					} else {
						MyApplication.titleBannerHeightH = (int)((float)firstDisplayWidth/titleBitmapRate);
					}					
				} else {
					MyApplication.titleBannerHeight = (int)((float)firstDisplayWidth/titleBitmapRate);
					if (fl_titleImgH) {
						MyApplication.titleBannerHeightH = (int)((float)firstDisplayHeight/titleBitmapRateH);
					} else {
						MyApplication.titleBannerHeightH = (int)((float)firstDisplayHeight/titleBitmapRate);
					}					
				}

				Drawable d;
				LayoutParams layoutParams; 

				// The bar's actual height uses the current width; in landscape the H image and its
				// rate are used only when the H image exists, otherwise the main image is
				// stretched across.
				if (fl_landscape && fl_titleImgH) {
					t_bHeight = (int) ((float)firstDisplayWidth/titleBitmapRateH);
					d = new BitmapDrawable(getResources(), titleBitmapH);
				} else {
					t_bHeight = (int) ((float)firstDisplayWidth/titleBitmapRate);
					d = new BitmapDrawable(getResources(), titleBitmap);
				}

				layoutParams = titleBar.getLayoutParams();
				layoutParams.height = t_bHeight;

				titleBar.setBackgroundDrawable(d);				    
			} else {
				// A named title image with no stored bytes clears fl_titleImg, so the text title
				// is shown and onConfigurationChanged leaves the bar alone.
				fl_titleImg=false;

				LayoutParams layoutParams = titleBar.getLayoutParams();
				layoutParams.height = t_bHeight;
			}								
		} else {
			LayoutParams layoutParams = titleBar.getLayoutParams();
			layoutParams.height = t_bHeight;
		}

		ListView listView = (ListView) findViewById(R.id.combobox2_listview);
		// The root view gets the cell colour first; a stored background image, when found,
		// replaces it as the root's background drawable.
		View root = listView.getRootView();
		root.setBackgroundColor(MyApplication.cellBGColor);
		MyApplication.bkgndImg=null;
		MyApplication.bkgndImgName="";
		MyApplication.bkgndImgH=null;
		MyApplication.bkgndImgHName="";

		// The background image counts only when its bytes exist; the landscape image is used at
		// start only when the screen is already landscape and the H image is stored.
		if (t_bkgndImgName.length()>0) {	
			if (db.getImage(t_bkgndImgName).length>0) {
				fl_bkgndImg=true;
				MyApplication.bkgndImgName = t_bkgndImgName;		

				if (t_bkgndImgNameH.length()>0) {
					if (db.getImage(t_bkgndImgNameH).length>0) {
						fl_bkgndImgH=true;
						MyApplication.bkgndImgHName = t_bkgndImgNameH;		
					} else {
						MyApplication.bkgndImgH=null;
					}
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
			} else {
				MyApplication.bkgndImg=null;
			}	
		}		

		// Page banner images set the title bar heights used by other screens: the short side
		// divided by the rate for portrait and the long side for landscape. For a 540 x 90 image
		// on a 1080 x 1920 screen the rate is 560 / 90 = 6.22, so titleBarHeight becomes 1080 /
		// 6.22 = 173.
		MyApplication.titleBkgndImg=null;
		MyApplication.titleBkgndImgName="";
		MyApplication.titleBkgndImgH=null;
		MyApplication.titleBkgndImgHName="";
		if (t_titleBkgndImgName.length()>0) {	
			byte [] img = db.getImage(t_titleBkgndImgName); 
			if (img.length>0) {
				MyApplication.titleBkgndImgName=t_titleBkgndImgName; 
				Bitmap pageTitleBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img));			
	
				int t_shortSide = firstDisplayWidth;
				if (firstDisplayHeight<firstDisplayWidth) {
					t_shortSide=firstDisplayHeight;
				}
				
				float pageTitleBitmapRate = (float)(pageTitleBitmap.getWidth()+20)/pageTitleBitmap.getHeight();
				MyApplication.titleBarHeight = (int)((float)t_shortSide/pageTitleBitmapRate);

				if (t_titleBkgndImgNameH.length()>0) {
					if (db.getImage(t_titleBkgndImgNameH).length>0) {
						MyApplication.titleBkgndImgHName = t_titleBkgndImgNameH;  
						Bitmap pageTitleBitmapH = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName)));						
	
						int t_longSide = firstDisplayHeight;
						if (firstDisplayHeight<firstDisplayWidth) {
							t_longSide=firstDisplayWidth;
						}
												
						float pageTitleBitmapRateH = (float)(pageTitleBitmapH.getWidth()+20)/pageTitleBitmapH.getHeight();
						MyApplication.titleBarHeightH = (int)((float)t_longSide/pageTitleBitmapRateH);
					} else {						
						MyApplication.titleBkgndImgH=null;
					}
				}					
			} else {
				MyApplication.titleBkgndImg=null;
			}			
		}

		// A non-empty ProgramName setting replaces the app name; when a banner image fills the
		// title bar the title text is left empty so it does not cover the picture.
		if (db.getSetting("ProgramName").length()>0) {
			MyApplication.appTitle = db.getSetting("ProgramName");
		} else {
			MyApplication.appTitle=getString(R.string.app_name);
		}
		
		if (fl_titleImg) {
			setTitle("");
		} else {
			setTitle(MyApplication.appTitle);
		}

		isNetworkAvailable=false;
		if (JSONHelper.isNetworkAvailable(getApplicationContext())) { 
			isNetworkAvailable=true;
		}
		
		appCodeMain = db.getSetting("AppCodeMain");
		// Only the exact value "1" turns image downloading on; any other value or an empty setting
		// turns it off.
		if (db.getSetting("DownloadImage").equals("1")) {
			MyApplication.downloadImage=true;
		} else {
			MyApplication.downloadImage=false;		
		}

		// The back button is never used on this top-level screen, so it starts gone and the scroll
		// listener only saves and restores that state.
		combobox1_b_back=(Button) findViewById(R.id.combobox2_b_back);
		combobox1_b_back.setVisibility(View.GONE);
		
		combobox1_b_search=(ImageButton) findViewById(R.id.cbx2_b_search);
		
		// The search button opens a dialog instead of using the inline field; typing at least 3
		// non-blank characters there starts Combobox3 with an empty group id and the text.
		combobox1_b_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater li = LayoutInflater.from(Combobox1.this);
				View promptsView = li.inflate(R.layout.stringsearch, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox1.this);
				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
				userInput.setText("");
				// The keyboard is forced open when the dialog field gains focus and hidden when it
				// loses it, using the field's window token.
				userInput.setOnFocusChangeListener(new OnFocusChangeListener() {
				    public void onFocusChange(View v, boolean hasFocus) {
				        if (v == userInput) {					    	
				            if (hasFocus) {
					        	((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
					    			showSoftInput(userInput, InputMethodManager.SHOW_FORCED);
				            } else {
					        	((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
				            	hideSoftInputFromWindow(userInput.getWindowToken(), 0);
				            }
				        }
				    }
				});
				userInput.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setEditTextFocus(true);
					}				
				});				
				// Pressing the keyboard action key starts the search only when the trimmed text
				// has at least 3 characters; shorter text leaves the dialog open. Returning false
				// lets the field handle the action as usual.
				userInput.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
						String searchtext = v.getText().toString().trim();
						if (searchtext.length()>=3) {
							setEditTextFocus(false);
							
							Intent in = new Intent(getApplicationContext(), Combobox3.class);		 
							in.putExtra(KEY_G_ID, "");		
							in.putExtra(KEY_SEARCHTEXT, searchtext);		
							// The current screen title is passed as the group name so Combobox3
							// can show it as its heading.
							in.putExtra(KEY_G_NAME, getTitle());		

							searchDialog.cancel();		

							LinearLayout pBar;		        

							pBar = (LinearLayout) findViewById(R.id.pBar);
							// The progress bar stays visible until onResume hides it after the
							// started screen returns.
							pBar.setVisibility(View.VISIBLE);
							
							startActivityForResult(in, 1);						
						}
						return false;
					}
				});

				// The same search also starts as soon as the typed text reaches 3 trimmed
				// characters, so the action key is not needed; e.g. typing "ab" does nothing and
				// typing "c" next starts it.
				userInput.addTextChangedListener(new TextWatcher() { 
				    public void afterTextChanged(Editable s) {
						String searchtext = userInput.getText().toString().trim();
						if (searchtext.length()>=3) {
				        	((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
			        		hideSoftInputFromWindow(userInput.getWindowToken(), 0);
							
				        	Intent in = new Intent(getApplicationContext(), Combobox3.class);		 
							in.putExtra(KEY_G_ID, "");		
							in.putExtra(KEY_SEARCHTEXT, searchtext);		
							in.putExtra(KEY_G_NAME, getTitle());		

							searchDialog.cancel();					

							LinearLayout pBar;		        
							pBar = (LinearLayout) findViewById(R.id.pBar);
							pBar.setVisibility(View.VISIBLE);
											
							startActivityForResult(in, 1);													
						}
				    }
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				    public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});				
				
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setNegativeButton(getString(R.string.b_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
						}
					  }); 
 
				// create alert dialog
				searchDialog = alertDialogBuilder.create();
				// SOFT_INPUT_STATE_VISIBLE makes the keyboard open together with the dialog.
				searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				// show it
				searchDialog.show();				
			}
		});	
		
		// Button images are looked up first under a locale name, then a plain name, then a
		// built-in drawable. With a German locale the search button tries "b_search_de.png", then
		// "b_search.png", then R.drawable.b_search; every header and dialog button below repeats
		// this pattern.
		String t_imgName = "b_search";
		String tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_search.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_search.setImageBitmap(bitmap);			
		} else {
			combobox1_b_search.setImageResource(R.drawable.b_search);
		}		
		
		
		// The search button shows only when the Search setting is exactly "1".
		if (db.getSetting("Search").equals("1")) {
			combobox1_b_search.setVisibility(View.VISIBLE);
		} else {
			combobox1_b_search.setVisibility(View.GONE);		
		}
		
		// The basket button opens Basket; onResume decides its visibility from the stored basket
		// sum, so the value set here is not final.
		combobox1_b_basket=(ImageButton) findViewById(R.id.combobox2_b_basket);

		combobox1_b_basket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), Basket.class);					
				startActivity(in);				  
			}
		});

		t_imgName = "b_basket";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_basket.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_basket.setImageBitmap(bitmap);			
		} else {
			combobox1_b_basket.setImageResource(R.drawable.basket64);
		}
		
	    // A vertical popup with three items shown on long press of the phone button; the listener
	    // below reacts by position 0, 1 or 2, so the order of addActionItem calls decides what
	    // each item opens.
	    ActionItem aboutSellerAction = new ActionItem();
        aboutSellerAction.setTitle("О ПРОДАВЦЕ");        
        ActionItem aboutDeveloperAction = new ActionItem();
        aboutDeveloperAction.setTitle("О РАЗРАБОТЧИКЕ");        
        ActionItem aboutProgramAction = new ActionItem();
        aboutProgramAction.setTitle("О ПРОГРАММЕ");        
        
        final QuickAction mQuickAction 	= new QuickAction(this, LinearLayout.VERTICAL);
        
        //add action items into QuickAction
        mQuickAction.addActionItem(aboutSellerAction);
        mQuickAction.addActionItem(aboutDeveloperAction);
        mQuickAction.addActionItem(aboutProgramAction);

        //Set listener for action item clicked
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				// Position 0 opens ItemDetails for the fixed id "22" with a fixed name; position 1
				// opens AboutDeveloper and position 2 AboutProgram.
				if (pos==0) {
					Intent in = new Intent(getApplicationContext(), ItemDetails.class);
					in.putExtra(KEY_P_ID, "22");
					in.putExtra(KEY_T_NAME, "Образец");
					startActivityForResult(in, 1);					
				} else if (pos==1) {
					Intent in = new Intent(getApplicationContext(), AboutDeveloper.class);
					startActivityForResult(in, 1);
				} else if (pos==2) {
					Intent in = new Intent(getApplicationContext(), AboutProgram.class);
					startActivity(in);
				}
			}
		});        
        
		
		combobox1_b_options=(ImageButton) findViewById(R.id.combobox2_b_options);
		
		// A short press opens the dialer with the seller's phone number already filled in, since
		// ACTION_DIAL does not place the call. The long press returns true so the short-press
		// handler is not also run.
		combobox1_b_options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "tel:"+MyApplication.sellerphone;
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		combobox1_b_options.setOnLongClickListener(v -> { mQuickAction.show(v); return true; });

		t_imgName = "b_aboutseller";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_options.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_options.setImageBitmap(bitmap);			
		} else {
			combobox1_b_options.setImageResource(R.drawable.phone1);
		}
		
		combobox1_b_options.setVisibility(View.VISIBLE);
		
		// The reload confirmation dialog is built once here and reused each time the reload button
		// is pressed.
		clearBaseYesNoDialog = new Dialog(this);				
		clearBaseYesNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		clearBaseYesNoDialog.setContentView(R.layout.custom_dialog);

		TextView tv_title = (TextView) clearBaseYesNoDialog.findViewById(R.id.cd_tv_title);
		tv_title.setText(getString(R.string.al_DoYouWantChangeApp)); 

		ImageButton ib_no = (ImageButton) clearBaseYesNoDialog.findViewById(R.id.cd_ib_no); 
		ib_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearBaseYesNoDialog.dismiss();
			}
		});
		
		ImageButton ib_ok = (ImageButton) clearBaseYesNoDialog.findViewById(R.id.cd_ib_ok); 
		// Confirming online runs GetShowLogin for appCodeMain, which stores the result and leaves.
		// Offline, ShowLogin is stored as "0" with the same app code, updateAllAnyway is set,
		// result 1 is returned and the screen closes.
		ib_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(JSONHelper.isNetworkAvailable(getApplicationContext())) {
					(new GetShowLogin()).execute(appCodeMain);
				} else {
					db.addSetting("ShowLogin", "0");
					db.addSetting("AppCode", appCodeMain);

					MyApplication.updateAllAnyway = true;
		    		Intent resultIntent = new Intent();
		    		// Result code 1 is what onActivityResult here reacts to from request 1 by
		    		// returning 1 itself and closing, so the chain of screens above this one
		    		// unwinds too.
		    		setResult(1, resultIntent);
					
					MyApplication.noAskPassword=false;
					onBackPressed();
				}
				
			}
		});
		t_imgName = "b_ok";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			ib_ok.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			ib_ok.setImageBitmap(bitmap);			
		} else {
			ib_ok.setImageResource(R.drawable.ok);
		}		
		
		t_imgName = "b_no";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			ib_no.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			ib_no.setImageBitmap(bitmap);			
		} else {
			ib_no.setImageResource(R.drawable.no);
		}				
		

		combobox1_b_clearbase=(ImageButton) findViewById(R.id.combobox2_b_clearbase);
		
		combobox1_b_clearbase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {																		
				clearBaseYesNoDialog.show();		 
				// The transparent window background is set after show, once the dialog window has
				// been created.
				clearBaseYesNoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));				
			}
		});

		t_imgName = "b_reloadapp";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_clearbase.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_clearbase.setImageBitmap(bitmap);			
		} else {
			combobox1_b_clearbase.setImageResource(R.drawable.login_password);
		}		
		
		// The reload button shows only when ShowLogin is "1", the network is up and
		// MyApplication.hostReachable is true.
		String showlogin=db.getSetting("ShowLogin");
		if (showlogin.equals("1") && JSONHelper.isNetworkAvailable(getApplicationContext()) &&
				MyApplication.hostReachable) {
			combobox1_b_clearbase.setVisibility(View.VISIBLE);
		} else {
			combobox1_b_clearbase.setVisibility(View.GONE);
		}
		
		addresses = new ArrayList<String>();		
		String region = db.getSetting("SellerRegion");
		combobox1_b_distances=(ImageButton) findViewById(R.id.combobox2_b_distances);
		
		t_imgName = "b_maps";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_distances.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_distances.setImageBitmap(bitmap);			
		} else {
			combobox1_b_distances.setImageResource(R.drawable.google_maps_icon64);
		}		
		
		// Seller addresses are read from SellerAddress1 onward until the first empty setting, at
		// most 99; for example settings 1 and 2 filled and 3 empty give two addresses.
		latitudesArray = new Double [100];
		longitudesArray = new Double [100];		
		latLongCount = 0;
		
		for (int i=1; i<100; i++) {
			String address = db.getSetting("SellerAddress"+Integer.toString(i));
			if (address.length()>0) {
				addresses.add(address);
			} else break;
		}

		// One GeoCoderAnswer is started per address with the region prefixed and the address
		// index; with no addresses at all, the contact geocoding that would otherwise follow the
		// last seller result starts right away.
		if (addresses.size()>0) {
			for (int i=0; i<addresses.size(); i++) {
				Object [] params = new Object [2];
				params [0] = region+" "+addresses.get(i);
				params [1] = i;
				new GeoCoderAnswer().execute(params);
			}
		} else {
			getTovContactsLatLong();
		}

		combobox1_b_update=(ImageButton) findViewById(R.id.combobox2_b_update);

		t_imgName = "b_save";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_update.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_update.setImageBitmap(bitmap);			
		} else {
			combobox1_b_update.setImageResource(R.drawable.b_save);
		}		

		// The save button starts hidden; onResume shows it when there are unsent changes and
		// editing is allowed, and every edit action shows it again.
		combobox1_b_update.setVisibility(View.GONE);
		combobox1_b_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new UpdateBase()).execute();				
			}
		});

		combobox1_b_new=(ImageButton) findViewById(R.id.combobox2_b_new);

		t_imgName = "b_plus";
		tl_imgName = t_imgName+"_"+Locale.getDefault().getLanguage();
		t_imgName = t_imgName+".png";
		tl_imgName = tl_imgName+".png";
		
		if (db.getImage(tl_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(tl_imgName)));
			combobox1_b_new.setImageBitmap(bitmap);			
		} else if(db.getImage(t_imgName).length>0) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(t_imgName)));
			combobox1_b_new.setImageBitmap(bitmap);			
		} else {
			combobox1_b_new.setImageResource(R.drawable.b_plus);
		}		
		
		combobox1_b_new.setVisibility(View.GONE);
		// Adds a new row whose id is the current time in milliseconds as a string, with empty
		// catalog and card id, then rebuilds the list and shows the save button because the
		// database now holds an unsent change.
		combobox1_b_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater li = LayoutInflater.from(Combobox1.this);
				View promptsView = li.inflate(R.layout.stringedit, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox1.this);
				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
				userInput.setText("");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						String newText = userInput.getText().toString();											
						long time=System.currentTimeMillis();
						pm = new Cbx1Model();
						pm.p_id=String.valueOf(time);
						pm.p_id_kart="";
						pm.p_catalog = "";
						pm.p_name = newText;
						db.addCbx1(pm);
						showitems("");
						combobox1_b_update.setVisibility(View.VISIBLE);
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				// show it
				alertDialog.show();				
				
			}
		});

		tv_updating = (TextView) findViewById(R.id.tv_updating);
    	pb_updating = (ProgressBar) findViewById(R.id.pb_updating);
    	ll_updating = (LinearLayout) findViewById(R.id.ll_updating);

    	combobox1_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
		
		// The inline search field uses the same focus rule as the dialog field: keyboard on focus
		// gain, hidden on focus loss.
		combobox1_tb_search.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		    	if (v == combobox1_tb_search) {
		            if (hasFocus) {
			        	((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
		    			showSoftInput(combobox1_tb_search, InputMethodManager.SHOW_FORCED);
		            } else {
			        	((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
		            	hideSoftInputFromWindow(combobox1_tb_search.getWindowToken(), 0);
		            }
		        }
		    }			
		});
		
		combobox1_tb_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				if (v == combobox1_tb_search) {
					setEditTextFocus(true);
				}
			}
		});
		// The field starts without focus so the keyboard does not open on entry; tapping it calls
		// setEditTextFocus(true).
		setEditTextFocus(false);

	}
	
	/**
	 * Uploads one image as a multipart part named "image", with the file name in the request path
	 * after the app code. Returns true only when the JSON answer has type "success"; type "error"
	 * also shows a toast through runOnUiThread, because UpdateBase calls this from its background
	 * thread. An answer that is not JSON returns false.
	 */
	public boolean updImg(String fileName, byte [] img) {
		boolean bresult = false;
		HttpPost request = new HttpPost("http://service.example/ws/carprc.svc/UploadPhoto/"+MyApplication.appcode+"/"+fileName);
		request.setHeader("Content-type", "image/jpeg");
		
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	
		ByteArrayBody imgBody =new ByteArrayBody(img, fileName);
		entity.addPart("image", imgBody);
		
		request.setEntity(entity.build());
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpResponse response = null;

		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}   		
		
		StringBuilder sb = new StringBuilder();
		try {
			// Lines of the response are joined without separators, which keeps a JSON body intact;
			// 65728 is the reader's buffer size in characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String json = sb.toString();
		
		JSONTokener tokener = new JSONTokener(json);
		JSONObject finalResult = null;
		try {
			finalResult = new JSONObject(tokener);
		} catch (JSONException e) {
			e.printStackTrace();
			return bresult;
		}
				
		try {
			if (finalResult.getString("type").equals("success")) {
				bresult = true;
			}
			if (finalResult.getString("type").equals("error")) {
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.al_BaseUpdateFailed), Toast.LENGTH_LONG).show());					
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		

		return bresult;		
	}
	
	/**
	 * Sends pending deletions and then sets the update-all flag on the server. With no pending
	 * deletions only setUpdateAllFlag runs; otherwise it runs only after a "success" answer, and
	 * its result becomes this method's result, so true means both steps passed.
	 */
	public boolean deleteFromBase() {
		boolean bresult = false;
		String delFromBaseStr = db.getDelFromBaseStr();
		if (delFromBaseStr.length() == 0) {
			bresult = setUpdateAllFlag();
		} else {

	        String url = "http://service.example/ws/carprc.svc/DeleteFromBase/"+MyApplication.appcode;
	    	HttpPost request = new HttpPost(url);

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            StringEntity entity = null;
            
            try {
				// The deletion text is sent as the request body encoded as UTF-8.
				entity = new StringEntity(delFromBaseStr, null, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            request.setEntity(entity);
            
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpResponse response = null;
			try {
				response = httpClient.execute(request);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}   		
			
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
                String line = null;
                while ((line = reader.readLine()) != null) {
                        sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String json = sb.toString();
    		
    		JSONTokener tokener = new JSONTokener(json);
    		JSONObject finalResult = null;
			try {
				finalResult = new JSONObject(tokener);
			} catch (JSONException e) {
				e.printStackTrace();
				return bresult;
			}

			try {
				// This answer nests its status in a DeleteFromBaseResult object, unlike
				// setUpdateAllFlag, whose status is a top-level "type" field.
				JSONObject result = finalResult.getJSONObject("DeleteFromBaseResult");
				if (result.getString("type").equals("success")) {
					bresult = setUpdateAllFlag();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}		

		return bresult;		
	}

	/**
	 * Posts an empty request for the app code and returns true only when the top-level "type" of
	 * the JSON answer is "success"; a body that does not parse returns false.
	 */
	public boolean setUpdateAllFlag() {
		boolean bresult = false;

        String url = "http://service.example/ws/carprc.svc/SetUpdateAllFlag/"+MyApplication.appcode;
    	HttpPost request = new HttpPost(url);

        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;
		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}   		
		
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
            String line = null;
            while ((line = reader.readLine()) != null) {
                    sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = sb.toString();
        
		JSONTokener tokener = new JSONTokener(json);
		JSONObject finalResult = null;
		try {
			finalResult = new JSONObject(tokener);
		} catch (JSONException e) {
			e.printStackTrace();
			return bresult;
		}

		try {
			if (finalResult.getString("type").equals("success")) {
				bresult = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		

		return bresult;		
	}
	
	/**
	 * Refreshes everything that may have changed while another screen was shown: button
	 * visibility, the list, the scroll position, a pending image update and the automatic opening
	 * of the first image.
	 */
	public void onResume() {
		super.onResume();	

		// showitems closes the helper after loading, so a new one is opened on every resume before
		// the database is used again.
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();

		// The basket sum is compared as an int, and the basket button shows only when it is above
		// zero.
		if (db.getBasketSum().intValue()>0) {
			combobox1_b_basket.setVisibility(View.VISIBLE);
		} else {
			combobox1_b_basket.setVisibility(View.GONE);
		}
		
		if (db.flUpdBase() && MyApplication.canEdit) {
			combobox1_b_update.setVisibility(View.VISIBLE);
		} else {
			combobox1_b_update.setVisibility(View.GONE);			
		}
		
		if (MyApplication.canEdit) {
			combobox1_b_new.setVisibility(View.VISIBLE);
		} else {
			combobox1_b_new.setVisibility(View.GONE);			
		}

		showitems("");
		
		// Restores the position saved in onPause or set from a full-screen result, with the row's
		// top at the list's top.
		combobox1_listview.setSelectionFromTop(index, 0); 
		
		alreadyShownNoNetwork=false;
		// Starts the server image update once; fl_updateImagesAlreadyOn stays set, so a later
		// resume of this or any other screen does not start a second run.
		if (MyApplication.fl_updateImages && MyApplication.updImgJSONArray!=null && !MyApplication.fl_updateImagesAlreadyOn) {
			MyApplication.fl_updateImagesAlreadyOn = true;
			(new UpdateImagesFromServer()).execute();				
			
		}		

		LinearLayout pBar;		        
		
		pBar = (LinearLayout) findViewById(R.id.pBar);
		pBar.setVisibility(View.GONE);

		if (combobox1_listview.getCount() > 0) {									
			// When the list shows only images (rowType 2) and the first row has an image name,
			// that image opens full screen once; it opens without local bytes when downloading is
			// on, so the viewer can fetch it.
			if (rowType==2 && fl_openImg && imgprevnames.get(0).length()>0) {
				byte [] img = db.getImage(imgprevnames.get(0));																					

				if (MyApplication.downloadImage || img.length>0) {
									
					Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);

					fullScreenIntent.putExtra(KEY_IMGPREVNAME, imgprevnames.get(0));			
					fullScreenIntent.putExtra(KEY_IMGPREV, img);			
		
					fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);		
					fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);		

					fullScreenIntent.putExtra(KEY_ANYID, ids.get(0));			
					fullScreenIntent.putExtra(KEY_ANYPARENTID, "");		
					fullScreenIntent.putExtra(KEY_SCREEN, 1);			

					fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);		
					fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);		
					fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);		
					
					// The forward arrow depends on whether the first row leads somewhere; the back
					// arrow is always on here because this screen opened the viewer itself.
					fullScreenIntent.putExtra(KEY_ISFRWARROW, firstIsArrow);			
					fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
					
					fullScreenIntent.putExtra(KEY_TITLE, this.getTitle());							

					fullScreenIntent.putExtra(KEY_SELFIDTO, "");

					EditText combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
					String searchtext = combobox2_tb_search.getText().toString().trim();					
					
					fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
					
					fullScreenIntent.putExtra(KEY_INDEX, index);					
										
					fl_openImg=false;
					// Request code 5 makes onActivityResult read the position the viewer returns.
					startActivityForResult(fullScreenIntent, 5);																																						
				}							
			}
		}
	}
		
	/**
	 * Saves the first visible row as index unless a full-screen result already set index, in which
	 * case that value is kept once and the flag is cleared; any open inline edit is dropped.
	 */
	public void onPause() {
		super.onPause();

		if (!fl_indexIsSet) {
			index = combobox1_listview.getFirstVisiblePosition();
		} else {
			fl_indexIsSet = false;
		}
		isEditingCell = false;
	}

	@Override 
	public void onBackPressed() {
		// While a row is being edited, back closes that row's editor by flipping its name and
		// button switchers and never leaves the screen, even when no visible row matches. In
		// landscape, when the edit text reports no stroke, the following back press is swallowed
		// through catchBackButton.
		if (!catchBackButton) {		
			
			if (isEditingCell) {
				isEditingCell = false;				   
				for (int i=0; i<combobox1_listview.getChildCount(); i++) {
					View v = combobox1_listview.getChildAt(i);
					TextView tv_id = (TextView) v.findViewById(R.id.text_shedulecell_id);
					if (tv_id.getText().toString().equals(editingCellId)) {
			        ViewSwitcher switcher = (ViewSwitcher) v.findViewById(R.id.switcher_shedulecell_name); 
			        ViewSwitcher switcherButton = (ViewSwitcher) v.findViewById(R.id.switcher_shedulecell_button); 
			        MyEditText et_name = (MyEditText) v.findViewById(R.id.et_shedulecell_name);
			        switcher.showNext();
			        switcherButton.showNext();
			        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				        if (!et_name.hasStroked) {
				        	catchBackButton = true;
				        }
				    }
					return; 
					}
				}
				return; 
			}
			super.onBackPressed();		 
		} else {
			catchBackButton=false;
		}
	}	  
	
	/**
	 * On the positive button deletes the whole database named by db_name, returns result 1 and
	 * closes the screen; other buttons do nothing.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:		        
				getApplicationContext().deleteDatabase(getString(R.string.db_name));	    									 				
	    		Intent resultIntent = new Intent();
	    	    setResult(1, resultIntent);
				onBackPressed();
				
				break;
	        }
	    }
	};		  	

	/**
	 * Resizes and redraws the title banner for the new width and swaps the background between
	 * portrait and landscape images. For example, turning a 1080 x 1920 portrait screen with a 7.2
	 * rate banner and no H image gives a landscape bar 1920 / 7.2 = 266 pixels high.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);

			boolean fl_landscape = false;
			
		    if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				fl_landscape = true;
			} 

	        if (fl_titleImg) {
	        	TextView title = (TextView)findViewById(android.R.id.title);
				View titleBar = (View)title.getParent();
	        	   		 
	    	    DisplayMetrics metrics = new DisplayMetrics(); 
	    	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    	    int displayWidth = metrics.widthPixels;

				Drawable d;
				LayoutParams layoutParams; 

				int t_bH;
				if (fl_landscape && fl_titleImgH) {
					t_bH = (int) ((float)displayWidth/titleBitmapRateH);
					d = new BitmapDrawable(getResources(), titleBitmapH);
				} else {
					t_bH = (int) ((float)displayWidth/titleBitmapRate);
					d = new BitmapDrawable(getResources(), titleBitmap);
				}

				layoutParams = titleBar.getLayoutParams();
				layoutParams.height = t_bH;

				titleBar.setBackgroundDrawable(d);
			}
	        
			// The background is swapped only when both portrait and landscape images exist;
			// otherwise the drawable set in onCreate stays for both orientations.
			if (fl_bkgndImg && fl_bkgndImgH) {				
				ListView listView = (ListView) findViewById(R.id.combobox2_listview);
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
	 * Loads rows matching searchstr, builds one map per row for the adapter and fills the parallel
	 * lists used by the full-screen viewer, then attaches click and long-click handlers. It also
	 * picks rowType and may open the image of the row at index. It closes db after loading, which
	 * is why onResume opens a new helper.
	 */
	void showitems(String searchstr) {
		ArrayList<Cbx1Model> product_list = db.getCbx1(searchstr);

		ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
		boolean fl_name=false;
		boolean fl_img=false;

		ids = new ArrayList<String>();
		imgprevnames = new ArrayList<String>();

		screensTo = new ArrayList<Integer>();
		idsTo = new ArrayList<String>();
		namesTo = new ArrayList<String>();
		
		String t_image="";

		boolean isArrow=false;
		
		firstIsArrow=false;
		
		for (int i=0; i<product_list.size(); i++) {
						
			if (product_list.get(i).getName().length()>0) {
				fl_name=true;
			}
			
			if (product_list.get(i).getImage().length()>0) {
				fl_img=true;
			}

			HashMap<String, String> map = new HashMap<String, String>();

			map.put(KEY_P_ID, product_list.get(i).getId());
			map.put(KEY_NAME, product_list.get(i).getName());
			map.put(KEY_CTLG, product_list.get(i).getCtlg());
			map.put(KEY_IDKART, product_list.get(i).getKartId());

			map.put(KEY_G_ID, product_list.get(i).getGrId());
			map.put(KEY_ART, product_list.get(i).getArt());
			map.put(KEY_G_CNT, Integer.toString(product_list.get(i).getGrCnt()));
			map.put(KEY_IMGNAME, product_list.get(i).getImage());

			// For the row at the saved index the image name and whether the row leads anywhere are
			// kept for the automatic full-screen opening at the end of this method.
			if (i==index) {
				t_image = product_list.get(i).getImage();
				if (product_list.get(i).getGrCnt() == 0 && product_list.get(i).getArt().length()==0 &&
				   product_list.get(i).getGrId().length()==0) {					
						isArrow=false;
				} else {
					isArrow=true;					
				}
			}
			
			// A row leads nowhere only when its group count is 0 and both article and group id are
			// empty; any other row gets an arrow.
			if (i==0) {				
				if (product_list.get(i).getGrCnt() == 0 && product_list.get(i).getArt().length()==0 &&
				   product_list.get(i).getGrId().length()==0) {					
					firstIsArrow=false;
				} else {
					firstIsArrow=true;					
				}
			}
			
			menuItems.add(map);		

			ids.add(product_list.get(i).getId());
			imgprevnames.add(product_list.get(i).getImage());			

			// Target codes in order of precedence: a card id or an article gives 4 with that id or
			// article, a group id gives 3, a group count of 0 gives 0 with empty strings, anything
			// else gives 2 with the row id. For example a row with no card id and article "A1"
			// gets 4 and "A1".
			if (product_list.get(i).getKartId().length()>0) {
				screensTo.add(4);
				idsTo.add(product_list.get(i).getId());
				namesTo.add(product_list.get(i).getName());				
			} else if (product_list.get(i).getArt().length()>0) {
				screensTo.add(4);
				idsTo.add(product_list.get(i).getArt());
				namesTo.add(product_list.get(i).getName());				
			} else if (product_list.get(i).getGrId().length()>0) {
				screensTo.add(3);
				idsTo.add(product_list.get(i).getGrId());
				namesTo.add(product_list.get(i).getName());				
			} else if (product_list.get(i).getGrCnt()==0) {
				screensTo.add(0);
				idsTo.add("");
				namesTo.add("");				
			} else {
				screensTo.add(2);
				idsTo.add(product_list.get(i).getId());
				namesTo.add(product_list.get(i).getName());				
			}
		}

		// fl_name and fl_img are set when any row has a name or an image, so one picture among
		// many named rows already gives rowType 3.
		if (fl_name && fl_img) {
			rowType = 3;
		} else if (fl_img) {
			rowType = 2;
		} else {
			rowType = 1;
		}				

		if (menuItems.size() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.al_NoSuppliersFound), Toast.LENGTH_LONG).show();				
		}

		// A new adapter is created on every call, so rows always reflect the current database and
		// search text.
		Cbx1Adapter adapter = new Cbx1Adapter(this, menuItems);
		
		combobox1_listview = (ListView) findViewById(R.id.combobox2_listview);
		combobox1_listview.setLongClickable(true);
		combobox1_listview.setCacheColorHint(Color.TRANSPARENT); 
		
		combobox1_listview.setAdapter(adapter);						

		// With hideHeaderOnScroll set to "1", the title bar and all header controls hide when
		// scrolling stops away from the first row, and come back when it stops at the top.
		// Visibilities are saved only in the hide branch and restored only when the bar is hidden,
		// so the saved values are always from the latest hide.
		if (db.getSetting("hideHeaderOnScroll").equals("1")) {
			
			combobox1_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						TextView title = (TextView)findViewById(android.R.id.title);
						View titleBar = (View)title.getParent();
						 
						if (titleBar.getVisibility()==View.VISIBLE) {					
							if (combobox1_listview.getFirstVisiblePosition()>0) {
								titleBar.setVisibility(View.GONE);
								
								combobox1_b_update_visibility = combobox1_b_update.getVisibility();
								combobox1_b_basket_visibility = combobox1_b_basket.getVisibility();					
								combobox1_b_options_visibility = combobox1_b_options.getVisibility();
								combobox1_b_distances_visibility = combobox1_b_distances.getVisibility();
								combobox1_b_clearbase_visibility = combobox1_b_clearbase.getVisibility();
								combobox1_b_new_visibility = combobox1_b_new.getVisibility();
								combobox1_b_back_visibility = combobox1_b_back.getVisibility();
								combobox1_tb_search_visibility = combobox1_tb_search.getVisibility();
								combobox1_b_search_visibility = combobox1_b_search.getVisibility();	
								
								combobox1_b_update.setVisibility(View.GONE);
								combobox1_b_basket.setVisibility(View.GONE);
								combobox1_b_options.setVisibility(View.GONE);
								combobox1_b_distances.setVisibility(View.GONE);
								combobox1_b_clearbase.setVisibility(View.GONE);
								combobox1_b_new.setVisibility(View.GONE);
								combobox1_b_back.setVisibility(View.GONE);
								combobox1_tb_search.setVisibility(View.GONE);
								combobox1_b_search.setVisibility(View.GONE);							
							}
						} else {
							if (combobox1_listview.getFirstVisiblePosition()==0) {
								titleBar.setVisibility(View.VISIBLE);
								combobox1_b_update.setVisibility(combobox1_b_update_visibility);
								combobox1_b_basket.setVisibility(combobox1_b_basket_visibility);
								combobox1_b_options.setVisibility(combobox1_b_options_visibility);
								combobox1_b_distances.setVisibility(combobox1_b_distances_visibility);
								combobox1_b_clearbase.setVisibility(combobox1_b_clearbase_visibility);
								combobox1_b_new.setVisibility(combobox1_b_new_visibility);
								combobox1_b_back.setVisibility(combobox1_b_back_visibility);
								combobox1_tb_search.setVisibility(combobox1_tb_search_visibility);
								combobox1_b_search.setVisibility(combobox1_b_search_visibility);
							}
						}
					}
				} 
			);		
		}
		
		db.close();
		
		combobox1_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press also delivers a click, because the long-click handler returns
				// false; fl_longClicked absorbs that one click so the row does not open after the
				// edit dialog appears.
				if (fl_longClicked) {
					fl_longClicked=false;
				} else {				
					ImageView arrow = (ImageView) view.findViewById(R.id.cbx3cell_iv_expandbutton);			
					// A row reacts only when its arrow is showing or the user may edit; the hidden
					// text views in the row hold the ids and counts used to choose the target.
					if (arrow.getVisibility()==View.VISIBLE || MyApplication.canEdit) {				
						final String p_id = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
						final String p_id_kart = ((TextView) view.findViewById(R.id.text_shedulecell_idkart)).getText().toString();
						final String article = ((TextView) view.findViewById(R.id.text_shedulecell_article)).getText().toString();
						final String g_id = ((TextView) view.findViewById(R.id.text_shedulecell_gid)).getText().toString();
						final String name = ((TextView) view.findViewById(R.id.text_shedulecell_name)).getText().toString();
						final String g_cnt = ((TextView) view.findViewById(R.id.text_shedulecell_g_cnt)).getText().toString();
		
						// Routing order: a card id opens ItemDetails by id, an article opens
						// ItemDetails by article, a group id opens Combobox3, a group count of "0"
						// with editing allowed asks for a new item type, and anything else opens
						// Combobox2.
						if (p_id_kart.length() > 0) {						
							LinearLayout pBar;		        
							
							pBar = (LinearLayout) findViewById(R.id.pBar);
							pBar.setVisibility(View.VISIBLE);
							
							Intent in = new Intent(getApplicationContext(), ItemDetails.class);
							in.putExtra(KEY_P_ID, p_id);
							in.putExtra(KEY_T_NAME, name);
							startActivityForResult(in, 1);
						} else if (article.length()>0) {
							LinearLayout pBar;		        
							
							pBar = (LinearLayout) findViewById(R.id.pBar);
							pBar.setVisibility(View.VISIBLE);
							
							Intent in = new Intent(getApplicationContext(), ItemDetails.class);
							in.putExtra(KEY_ART, article);
							in.putExtra(KEY_T_NAME, name);
							startActivityForResult(in, 1);							
						} else if (g_id.length()>0) {
							Intent in = new Intent(getApplicationContext(), Combobox3.class);		 
							in.putExtra(KEY_G_ID, g_id);		
							in.putExtra(KEY_G_NAME, name);		
							startActivityForResult(in, 1);							
						 } else if (g_cnt.equals("0") && MyApplication.canEdit) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox1.this);
								alertDialogBuilder.setTitle(R.string.al_newCbx1ItemType);
											
								String [] items = getResources().getStringArray(R.array.s_newCbx1ItemType); 
															
								alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								        // Choice 0 opens Combobox2 for this row; choice 1 links
								        // the row with addCbx1Cbx2 and opens Combobox3 with the
								        // row id as group id; choice 2 links with addCbx1Cbx3,
								        // creates a Cbx3Model whose article is the row id and
								        // opens ItemDetails for that article.
								        switch(which){
								        case 0:			        	
								        	Intent in = new Intent(getApplicationContext(), Combobox2.class);
											in.putExtra(KEY_ID, p_id);
											in.putExtra(KEY_NAME, name);
											startActivityForResult(in, 1);								        				        				
								            break;
								        case 1:
								        	db.addCbx1Cbx2(p_id);
											in = new Intent(getApplicationContext(), Combobox3.class);
											in.putExtra(KEY_G_ID, p_id);
											in.putExtra(KEY_G_NAME, name);
											startActivityForResult(in, 1);								        				        				
								            break;        
								        case 2:
											LinearLayout pBar;		        
											
											pBar = (LinearLayout) findViewById(R.id.pBar);
											pBar.setVisibility(View.VISIBLE);
								        	db.addCbx1Cbx3(p_id);
								        	Cbx3Model tm = new Cbx3Model();
								        	tm.t_article = p_id;
								        	db.addCbx3(tm);
											in = new Intent(getApplicationContext(), ItemDetails.class);
											in.putExtra(KEY_ART, p_id);
											in.putExtra(KEY_T_NAME, name);
								    		startActivityForResult(in, 1);								        							            		        				        				
								            break;        
								        }
								    }
								});
			 
								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();
							
								// show it
								alertDialog.show();
						 } else {
							Intent in = new Intent(getApplicationContext(), Combobox2.class);		 
							in.putExtra(KEY_ID, p_id);		
							in.putExtra(KEY_NAME, name);		
							startActivityForResult(in, 1);							
						 }				
					}						
				}
			}
		});
		
		if (MyApplication.canEdit) {
			// Long press exists only when editing is allowed. Its dialog renames the row in table
			// "predpr" (column p_name keyed by p_id) or deletes it; both paths rebuild the list
			// and show the save button. Every button clears fl_longClicked so later clicks work
			// again.
			combobox1_listview.setOnItemLongClickListener(new OnItemLongClickListener() {
		
			   @Override
			   public boolean onItemLongClick(AdapterView<?> parent, View view,
			      int position, long id) {
				
				fl_longClicked = true;
				
		        final TextView name = (TextView) view.findViewById(R.id.text_shedulecell_name);
		        final TextView tv_id = (TextView) view.findViewById(R.id.text_shedulecell_id);
				final String v_id = tv_id.getText().toString();				   
				
				LayoutInflater li = LayoutInflater.from(Combobox1.this);
				View promptsView = li.inflate(R.layout.stringedit, null);
 
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox1.this);
				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
				userInput.setText(name.getText());

				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						fl_longClicked=false;
						String newText = userInput.getText().toString();
						name.setText(newText);					
						db.stringUpdate("predpr", "p_id", "p_name", v_id, newText);
						showitems("");
						combobox1_b_update.setVisibility(View.VISIBLE);
					}
				});
				alertDialogBuilder.setNeutralButton("Delete",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						fl_longClicked=false;
						db.delCbx1(v_id);
						showitems("");
						combobox1_b_update.setVisibility(View.VISIBLE);
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						fl_longClicked=false;
						dialog.cancel();
					}
				});
	 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				// show it
				alertDialog.show();	
			      return false;
			   }
			});
		}
		
		// Reopens the image of the row at index when the jump flow asked for it and this call does
		// not follow a return from the viewer. It opens when local bytes exist or a download is
		// possible, and sets fl_indexIsSet so the next onPause keeps the index.
		if (MyApplication.fl_openCurImg && !fl_fromFullScreen) {
			
			if (fl_openCurImg) {
				MyApplication.fl_openCurImg=false;
				fl_openCurImg = false;
			}							

			if (t_image.length()>0) {
				byte [] img = db.getImage(t_image);							
																

				if ((MyApplication.downloadImage && JSONHelper.isNetworkAvailable(getApplicationContext()) && 
					 MyApplication.hostReachable) || img.length>0) {

					fl_indexIsSet=true;
		
					Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);										

					fullScreenIntent.putExtra(KEY_IMGPREV, img);			
					fullScreenIntent.putExtra(KEY_IMGPREVNAME, t_image);			
		
					fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);		
					fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);		

					fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);		
					fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);		
					fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);		
					
					fullScreenIntent.putExtra(KEY_ANYID, ids.get(index));			
					fullScreenIntent.putExtra(KEY_ANYPARENTID, "");		
					fullScreenIntent.putExtra(KEY_SCREEN, 1);			
	
					fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
					
					fullScreenIntent.putExtra(KEY_ISBCKARROW, false);
										
					fullScreenIntent.putExtra(KEY_TITLE, this.getTitle());							

					fullScreenIntent.putExtra(KEY_SELFIDTO, "");

					EditText combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
					String searchtext = combobox2_tb_search.getText().toString().trim();					
					
					fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
					
					fullScreenIntent.putExtra(KEY_INDEX, index);					
					
					startActivityForResult(fullScreenIntent, 5);	
				}
			}
		} else {
			// Without the global request, the local reopen flag is cleared so it cannot fire on a
			// later rebuild.
			if (fl_openCurImg && !fl_fromFullScreen) {
				MyApplication.fl_openCurImg=false;
				fl_openCurImg = false;			
			}
		}
		
		// The return-from-viewer mark only suppresses the automatic opening for the one showitems
		// call that follows onActivityResult.
		if (fl_fromFullScreen) {
			fl_fromFullScreen=false;
		}

	}		

	/**
	 * Geocodes one contact in the background: args[0] is the text passed to Geocoder as a location
	 * name, args[1] the article under which the coordinates are stored, args[2] whether this is
	 * the last contact. Tasks run on the serial executor, so the task flagged last finishes after
	 * all the others and can start the tile download.
	 */
	public class GeoCoderAnswerTovContacts extends AsyncTask<Object, Integer, Object []> {	    
		@Override
	    protected Object[] doInBackground(Object... args) {
	    	List<Address> addresslist=null;
			// Without network or a reachable host, an empty result passes through, so the last
			// task still reaches the tile step in onPostExecute.
			if(JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable) {
				Geocoder geocoder = new Geocoder(getApplicationContext());
		        try {
		            addresslist = geocoder.getFromLocationName((String) args[0], 1);                
		        } catch (IOException e) {
		            e.printStackTrace();
		        }			
			}
			Object [] params = new Object [3];
			params[0] = addresslist;
			params[1] = args[1];
			params[2] = args[2];
			
		    return params;					
	    }
	    
	    protected void onPreExecute() {
	    }

	    protected void onProgressUpdate(Integer... progress) {   
	    }

	    @SuppressWarnings("unchecked")
	    protected void onPostExecute(Object[] result) {    	

	    	List<Address> addresslist = (List<Address>) result[0]; 
	    	if (addresslist != null && addresslist.size() > 0) {
				// A coordinate of exactly 0.0 on either axis is treated as not found and nothing
				// is stored.
				if (addresslist.get(0).getLatitude()!=0.0 && addresslist.get(0).getLongitude()!=0.0) {
			    	String latStr = Double.toString(addresslist.get(0).getLatitude());
					String longStr = Double.toString(addresslist.get(0).getLongitude());			    	
			    	if (latStr != null && longStr != null && latStr.length()>0 && longStr.length()>0  && 
			    	    !latStr.equals("null") && !longStr.equals("null")) {
						DatabaseHelper db = new DatabaseHelper(getApplicationContext());
				        db.getWritableDatabase();
						db.setItemLat((String) result[1], latStr);
						db.setItemLong((String) result[1], longStr);			    	
			    	}
				}
			}						
	    	
	    	// the last contact in the queue triggers the offline tile download
	    	if ((Boolean) result[2]) {	    		
	    		if (MyApplication.fl_updateImages && MyApplication.updImgJSONArray!=null && !MyApplication.fl_imagesUpdated) {
			    	MyApplication.fl_loadTilesTovContacts=true;
	    		} else {	    								
	    			MapHelper.loadTilesAllTovContacts(Combobox1.this);
	    		}
	    	}
	    }	
		
	}
	
	
	/**
	 * Resolves one seller address: coordinates cached in SellerLatitudeN and SellerLongitudeN
	 * settings (N is the index plus 1) are used first, and only when they are missing does it ask
	 * GeoPointHelper, if the network and host are up. Returns the address list, possibly null, and
	 * the index.
	 */
	public class GeoCoderAnswer extends AsyncTask<Object[], Integer, Object []> {	    
		@Override
	    protected Object[] doInBackground(Object[] ... args ) {
    		Object[] params = new Object [2];
    		int addressIndex = (Integer) args[0][1];
	    	
    		List<Address> addresslist=null;

    		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
    		
			String latStr = db.getSetting("SellerLatitude"+Integer.toString(addressIndex+1));
			String longStr = db.getSetting("SellerLongitude"+Integer.toString(addressIndex+1));
			// The text "null" is treated as missing, which matters because onPostExecute stores
			// String.valueOf of a null Double, giving "null", for an address that could not be
			// resolved, so it is tried again on the next start.
			if (latStr.length()>0 && longStr.length()>0 && !latStr.equals("null") && !longStr.equals("null")) {
				Address address = new Address(Locale.getDefault());
				address.setLatitude(Double.parseDouble(latStr));
				address.setLongitude(Double.parseDouble(longStr));
				addresslist = new ArrayList<Address>();
				addresslist.add(address);
			} else {
				if (isNetworkAvailable && MyApplication.hostReachable) {
		    		Double [] geoPoint = null;
					try {
						geoPoint = GeoPointHelper.getGeoPoint((String) args[0][0]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		if (geoPoint != null) {
			    		Address address = new Address(Locale.getDefault());
				    	address.setLatitude(geoPoint[0]);
				    	address.setLongitude(geoPoint[1]);
				    	addresslist = new ArrayList<Address>();
				    	addresslist.add(address);
		    		}

		    	}
			}																			    	
	    
			params [0] = addresslist;
			params [1] = addressIndex;
		    return params;		
	    }
	    
	    protected void onPreExecute() {
	    }

	    protected void onProgressUpdate(Integer... progress) {   
	    }

	    @SuppressWarnings("unchecked")
		protected void onPostExecute(Object [] result) {    	

	    	List<Address> addresslist = (List<Address>) result[0]; 
	    	int addressIndex = (Integer) result[1];

	    	Double latitude=null;
	    	Double longitude=null;
	    	
	    	if (addresslist != null && addresslist.size() > 0) {
	    		latitude = addresslist.get(0).getLatitude();
	    		longitude = addresslist.get(0).getLongitude();
	    	}
	    	
	    	// Results land in the slot of their address index, because tasks can finish in any
	    	// order; an unresolved address leaves null in both arrays.
	    	latitudesArray[addressIndex] = latitude;
	    	longitudesArray[addressIndex] = longitude;
	    	
	    	// Every finished task counts, resolved or not, so the final block runs once every
	    	// address has reported.
	    	latLongCount++;

	    	// all seller addresses are resolved
	    	if (latLongCount==addresses.size()) {
	    	    	
		    	latitudes = new ArrayList<Double>();
		    	longitudes = new ArrayList<Double>();
		    	
		    	for (int j=0; j<latLongCount; j++) {
		    		latitudes.add(latitudesArray[j]);
		    		longitudes.add(longitudesArray[j]);

					if (db.getSetting("SellerLatitude"+String.valueOf(j+1)).length()==0) {
						String latStr = String.valueOf(latitudesArray[j]);
						db.addSetting("SellerLatitude"+String.valueOf(j+1), latStr);
					}					

					if (db.getSetting("SellerLongitude"+String.valueOf(j+1)).length()==0) {
						String longStr = String.valueOf(longitudesArray[j]);
						db.addSetting("SellerLongitude"+String.valueOf(j+1), longStr);
					}					
		    	}
		    	
				// The map button gets its handler and becomes visible only here, so it never opens
				// Distances with incomplete lists.
				combobox1_b_distances.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(getApplicationContext(), Distances.class);		 
						in.putStringArrayListExtra(KEY_ADDRESSES, addresses);		
						in.putExtra(KEY_LATITUDES, latitudes);		
						in.putExtra(KEY_LONGITUDES, longitudes);		
						startActivityForResult(in, 1);				  
					}
				});
				
				combobox1_b_distances.setVisibility(View.VISIBLE);
				
				// Offline tiles are prepared only with network and OfflineMark "1". While an image
				// update is pending, the first seller location is stored for
				// UpdateImagesFromServer to load later; otherwise tiles load now with a radius of
				// 0.01 and zoom 0 to 20 unless the settings give other values. Contact geocoding
				// follows in both cases.
				if (isNetworkAvailable && db.getSetting("OfflineMark").equals("1")) {
			    	if (MyApplication.fl_updateImages && MyApplication.updImgJSONArray!=null && !MyApplication.fl_imagesUpdated) {
			    		if (latLongCount>0 && latitudes.get(0) != null) {
					    	MyApplication.fl_loadTiles=true;		
				    		MyApplication.loadTilesLat = latitudes.get(0);
				    		MyApplication.loadTilesLong = longitudes.get(0);
			    		}		    						    		
			    	} else {
			    		if (latLongCount>0 && latitudes.get(0) != null) {
				    		double mapOfflineRadius = 0.01;
				    		int zoomMin=0;
				    		int zoomMax=20;

				    		String mapOfflineRadiusStr = db.getSetting("MapOfflineRadius");
				    		if (mapOfflineRadiusStr.length()>0) {
				    			mapOfflineRadius = Double.parseDouble(mapOfflineRadiusStr);
				    		}
	
				    		String zoomMinStr = db.getSetting("MapOfflineZoomMin");
				    		if (zoomMinStr.length()>0) {
				    			zoomMin = Integer.parseInt(zoomMinStr);
				    		}

				    		String zoomMaxStr = db.getSetting("MapOfflineZoomMax");
				    		if (zoomMaxStr.length()>0) {
				    			zoomMax = Integer.parseInt(zoomMaxStr);
				    		}
				    		MapHelper.loadTiles(Combobox1.this, latitudes.get(0), longitudes.get(0), 
			    				mapOfflineRadius, zoomMin, zoomMax);
			    		}
			    	}										
			    	getTovContactsLatLong();
			    }				
	    	}
	    	
	    }	
	}		
	
    /**
     * Turns the inline search field's focusability and cursor on or off together and requests
     * focus when turning it on; the focus listener then shows or hides the keyboard.
     */
    public void setEditTextFocus(boolean isFocused) {   
        combobox1_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
        combobox1_tb_search.setCursorVisible(isFocused);                                                
        combobox1_tb_search.setFocusable(isFocused);                                            
        combobox1_tb_search.setFocusableInTouchMode(isFocused);                 			
        if (isFocused) {                                                                                
        	combobox1_tb_search.requestFocus();                                                    
        }                                                                               
    }	

    /**
     * Turns an EXIF orientation into the rotation passed to checkImgSize. Mirrored values map to
     * the nearest plain rotation and the mirroring is ignored; ROTATE_270 gives "-90", which
     * postRotate treats as a quarter turn counter-clockwise, and unknown values give "0".
     */
    public String rotAngleStr(int orientation) {
    	
    	String angle = "0";
    	
		switch(orientation) {   
		    
			case ExifInterface.ORIENTATION_NORMAL:   
			    angle="0";
			    break;   
			case ExifInterface.ORIENTATION_ROTATE_90:   
			    angle="90";
			    break;   
			case ExifInterface.ORIENTATION_ROTATE_180:   
				 angle="180";
			    break;   
			case ExifInterface.ORIENTATION_ROTATE_270:   
				 angle="-90";
			    break;   
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:   
				 angle="0";
			    break;   
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:   
				 angle="180";
			    break;   
			case ExifInterface.ORIENTATION_TRANSPOSE:   
				 angle="90";
		        break;  
			case ExifInterface.ORIENTATION_TRANSVERSE:   
				 angle="-90";
			    break;   
			default: 
				 angle="0";
		    break; 
		}
		
		return angle;
    }
    
    /**
     * Handles returns from child screens. Only the viewer (request 5) is handled without data;
     * request 1 with result 1 passes the result up and closes; requests 3 and 4 add a gallery or
     * camera picture to the row in editingCellId; request 5 restores a position or continues a
     * jump.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    	if (data != null || requestCode == 5) {					
		
			if (requestCode==1 && resultCode==1) {						
	    		Intent resultIntent = new Intent();
	    		setResult(1, resultIntent);
				onBackPressed();
			}
				
			if (requestCode==3) {
				if(resultCode==RESULT_OK){  
					
	                // The picked image is opened twice, once here for its EXIF orientation and
	                // once in addImgFromUri for its bytes; a failure reading EXIF leaves the
	                // orientation empty, so no rotation is applied.
	                Uri selectedImageUri = data.getData();
	                ExifInterface exif = null;
					try {
						InputStream exifStream = getContentResolver().openInputStream(selectedImageUri);
						exif = new ExifInterface(exifStream);
						exifStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}					
					
					String orientStr="";
					if (exif != null) {
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						    ExifInterface.ORIENTATION_UNDEFINED);
						orientStr = rotAngleStr(orientation);
					}
					addImgFromUri(selectedImageUri, orientStr);											
	             }	 							
				
			} else if (requestCode == 4) {									  
			        if(resultCode==RESULT_OK){  

			        	// The camera may return only a small bitmap in the "data" extra, which is
			        	// stored as PNG without rotation; when that bitmap is missing or encodes
			        	// to nothing, the newest picture in the media store is used instead.
			        	if (data.hasExtra("data")) {
					        Bitmap photo = (Bitmap) data.getExtras().get("data"); 
					        if (photo != null) {							        
						        ByteArrayOutputStream stream=new ByteArrayOutputStream();					         
					            photo.compress(Bitmap.CompressFormat.PNG,100,stream);
					            byte [] byteArray = stream.toByteArray(); 
	
						        if (byteArray.length>0) {							        	
						        	addImgFromBytes(byteArray, "0");
						        } else {							        
							        addLastSavedImg();
						        }													       							
					        } else {
						        addLastSavedImg();						        
					        }	
			        	} else if (data.getExtras() == null) {

					        addImgFromUri(data.getData(), "");
			        	} 
			    }								  
			} else if (requestCode == 5) {				
				fl_fromFullScreen=true;
				// The viewer returns position plus 1 as a result code of 1 or more, e.g. result 4
				// restores index 3; RESULT_OK is -1, so it cannot be taken for a position.
				if (resultCode>=1) {		
					index = resultCode-1;
					fl_indexIsSet=true;
				} else if (resultCode==RESULT_OK) {
					int screenTo = data.getIntExtra("screenTo", 0);
					// A positive target other than 1 with queued jumps continues the jump sequence
					// through JumpHelper and asks the next showitems to reopen the current image
					// instead of the first one.
					if (screenTo>0 && screenTo!=1 && MyApplication.jumpingScreens.size()>0) {
						MyApplication.fl_jumping=true;
						fl_openCurImg=true;
						fl_openImg=false;
						JumpHelper.jumpingNext(this);						
					}
				}
			}			
    	}				
    }

    void addLastSavedImg() {							    			
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { 
			    MediaStore.Images.Media.DATA,
			    MediaStore.Images.Media.DATE_ADDED,
			    MediaStore.Images.ImageColumns.ORIENTATION
			    }, MediaStore.Images.Media.DATE_ADDED, null, MediaStore.Images.Media.DATE_ADDED + " ASC");			     
			 
		String orientStr = "";
		
		if (cursor != null && cursor.moveToFirst()) {
			
			 Uri uri;
			 do {
				 uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
				 orientStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
			 } while(cursor.moveToNext());
			 
			 cursor.close();
			 String uriString = uri.toString();									 
			 if (uriString.length()>=7 && !uriString.substring(0,7).equals("file://")) {
				 uri = Uri.parse("file://"+uriString);
			 }									 
			 addImgFromUri(uri, orientStr);
		} else if (cursor != null) {
			 cursor.close();
		}
    }

    /**
     * Reads all bytes behind the URI and passes them on; a URI that cannot be opened or read
     * returns silently, and the stream is closed in both the read and failure cases.
     */
    public void addImgFromUri(Uri uri, String orientStr) {

		InputStream iStream = null;
		try {
			iStream = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}			                

		byte [] img = new byte []{};
		try {
			img = getBytes(iStream);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				iStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

         addImgFromBytes(img, orientStr);
    }
    
    /**
     * Stores a picture for the row in editingCellId. A row without an image name first gets one
     * made of the current milliseconds plus ".jpg", so later replacements overwrite the same
     * stored image. The bytes are resized before storing and the visible row is redrawn.
     */
    public void addImgFromBytes(byte[] img, String orientStr) {
    	
	     String t_imageprev = db.stringGet("predpr", "p_id", "p_image", editingCellId);
	      					         
	     if (t_imageprev.length()==0) {										
	    	 long time=System.currentTimeMillis();
	    	 t_imageprev = String.valueOf(time)+".jpg";
	    	 db.stringUpdate("predpr", "p_id", "p_image", editingCellId, t_imageprev);	
	     } 
	     
	     byte [] resizedImg = checkImgSize(img, orientStr);
	     
	     db.setImage(resizedImg, t_imageprev);	      					     
	     
		 refreshRow(editingCellId);      					     
   }
    
    /**
     * Redraws one row if it is on screen by passing its existing view back to the adapter's
     * getView, which rebinds it in place; rows off screen are left to the adapter when they scroll
     * in.
     */
    public void refreshRow(String cell_id) {
		int start = combobox1_listview.getFirstVisiblePosition();
		for(int i=start, j=combobox1_listview.getLastVisiblePosition();i<=j;i++) {
			 View view = combobox1_listview.getChildAt(i-start);
		     String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
		     if (rowId.equals(cell_id)) {  
		    	 combobox1_listview.getAdapter().getView(i, view, combobox1_listview);
		    	 break;
		     }
		}
    }
    
    /**
     * Copies the stream into memory 1024 bytes at a time until end of stream; the caller closes
     * the stream.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
       ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
       int bufferSize = 1024;
       byte[] buffer = new byte[bufferSize];

       int len = 0;
       while ((len = inputStream.read(buffer)) != -1) {
          byteBuffer.write(buffer, 0, len);
       }
       return byteBuffer.toByteArray();
    }
    
    /**
     * Shrinks a picture so it fits 720 x 1280 once turned to portrait, rotating by orientStr and
     * re-encoding as JPEG at quality 90; pictures already within the limits are returned unchanged
     * and unrotated. For a 3000 x 4000 photo, heightRatio is ceil(4000 / 1280) = 4 and widthRatio
     * is ceil(3000 / 720) = 5, and since 2720 exceeds 2280 the height branch uses a sample size of
     * 4, decoding about 750 x 1000.
     */
    public byte [] checkImgSize(byte [] img, String orientStr) {

    	ByteArrayInputStream  inputStream = new ByteArrayInputStream(img); 					    
		
    	int imgWidth; 
		int imgHeight;
			
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options(); 
		// The first decode reads only the dimensions, so no pixels are allocated before the sample
		// size is chosen.
		bmpFactoryOptions.inJustDecodeBounds = true;				
		
		BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);				
		imgWidth = bmpFactoryOptions.outWidth;
		imgHeight = bmpFactoryOptions.outHeight;
		
		// Dimensions are swapped for landscape pictures so the same portrait limits apply in both
		// orientations.
		if (imgWidth>imgHeight) {
			imgWidth = bmpFactoryOptions.outHeight;
			imgHeight = bmpFactoryOptions.outWidth;			
		}

		int maxWidth = 720; 
		int maxHeight = 1280;				

		if (imgHeight > maxHeight || imgWidth > maxWidth) {				
			float rate = (float)imgHeight/(float)imgWidth;	
			int newWidth = maxWidth;
			int newHeight = maxHeight;
			
			int heightRatio = (int)Math.ceil((float)imgHeight/(float)maxHeight); 
			int widthRatio = (int)Math.ceil((float)imgWidth/(float)maxWidth);
			
			if (imgHeight - newHeight > imgWidth - newWidth) {
				newHeight = maxHeight;
				newWidth = Math.round(newHeight / rate);	
				bmpFactoryOptions.inSampleSize = heightRatio; 	
			} else {
				newWidth = maxWidth;
				newHeight = Math.round(newWidth * rate); 
				bmpFactoryOptions.inSampleSize = widthRatio; 						
			}					
			
			bmpFactoryOptions.inJustDecodeBounds = false;			
			// The second decode reads the bytes again from a new stream, because the first stream
			// was consumed by the bounds pass.
			Bitmap scaledBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img), null, bmpFactoryOptions);			   							
			
			if (orientStr.length()>0 && !orientStr.equals("0")) {
				int degrees = Integer.parseInt(orientStr);					
				 Matrix matrix = new Matrix();matrix.postRotate(degrees); 
				 scaledBitmap = Bitmap.createBitmap(scaledBitmap , 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);					    
			}

			ByteArrayOutputStream stream=new ByteArrayOutputStream();					            
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90,stream);
		    
			img = stream.toByteArray();
		}		

		return img;
    }
    
    /**
     * Records which row will receive the picture, then offers the gallery (request 3) or the
     * camera (request 4); onActivityResult uses the request code to tell the sources apart.
     */
    public void launchImgPicker(String v_id) {

    	editingCellId = v_id;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(getString(R.string.al_addImg));
	        alertDialogBuilder.setMessage(getString(R.string.al_addImgSelectSource));

	        alertDialogBuilder.setPositiveButton(getString(R.string.al_addImgGallery), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.al_selectImage)),3);			
		  }});
		  
	        alertDialogBuilder.setNegativeButton(getString(R.string.al_addImgCamera), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			    Intent pictureActionIntent = new Intent(
			      MediaStore.ACTION_IMAGE_CAPTURE);
			    startActivityForResult(pictureActionIntent,4);		  
		  }});
		  
	        alertDialogBuilder.show();		    	
    }   
 
    /**
     * Geocodes contacts whose email field holds text without an "@" and lack a latitude or
     * longitude, passing that text as the address. Only the final task gets the last flag; with no
     * such contacts no task starts, so no contact tiles are loaded from here.
     */
    void getTovContactsLatLong() {
    	ArrayList<TovContactsModel> contact_list = db.getAllTovContacts();
    	ArrayList<TovContactsModel> contactsToGeocode = new ArrayList<TovContactsModel>();
    	for (TovContactsModel item : contact_list) {
    		if (item.email.length()>0 && !item.email.contains("@") && 
    		   (item.latitude.length()==0 || item.longitude.length()==0)) {
    			contactsToGeocode.add(item);  			
    		}
    	}

    	for (int i=0; i<contactsToGeocode.size(); i++) {
    		boolean fl_last = false;
    		if (i==contactsToGeocode.size()-1) {
    			fl_last=true;
    		}
    		TovContactsModel item = contactsToGeocode.get(i);
    		Object [] params = new Object [3];
    		params [0] = item.email;
    		params [1] = item.t_article;
    		params [2] = fl_last;
    		new GeoCoderAnswerTovContacts().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    	}
    	
    }

    /**
     * Puts a new bitmap into the visible row with that id and makes tapping it open the viewer
     * with the given bytes and arrow flag; if the row is not on screen nothing changes.
     */
    public void setImgToCell(final byte[] img, String cell_id, Bitmap newBitmap, final boolean isArrow) {
    	
		int start = combobox1_listview.getFirstVisiblePosition();
		
		for(int i=start, j=combobox1_listview.getLastVisiblePosition();i<=j;i++) {
			 View view = combobox1_listview.getChildAt(i-start);
		     String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
		     if (rowId.equals(cell_id)) {
			     
		    	 ImageView iv_item=(ImageView) view.findViewById(R.id.cbx3cell_iv_item);
		
		    	 iv_item.setImageBitmap(newBitmap);

			     iv_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						
						Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
						
						fullScreenIntent.putExtra(KEY_IMGPREV, img);			

						fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);		
						fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);		
						
						fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);		
						fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);		
						fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);		

						fullScreenIntent.putExtra(KEY_ANYID, cell_id);			
						fullScreenIntent.putExtra(KEY_ANYPARENTID, "");		
						fullScreenIntent.putExtra(KEY_SCREEN, 1);			

						fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
						
						fullScreenIntent.putExtra(KEY_ISBCKARROW, false);
												
						fullScreenIntent.putExtra(KEY_TITLE, getTitle());							

						fullScreenIntent.putExtra(KEY_SELFIDTO, "");

						EditText combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
						String searchtext = combobox2_tb_search.getText().toString().trim();					
						
						fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);						
						fullScreenIntent.putExtra(KEY_INDEX, index);					
						
						startActivityForResult(fullScreenIntent, 5);							
					}
				});					     			    
			     break;
		     }
		}

    }

    /**
     * Hides the per-row progress bar of the visible row with that id; a row off screen is left as
     * is.
     */
    public void hideProgressBar(String cell_id) {
    	
		int start = combobox1_listview.getFirstVisiblePosition();
		for(int i=start, j=combobox1_listview.getLastVisiblePosition(); i<=j; i++) {
			 View view = combobox1_listview.getChildAt(i-start);
		     String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
		     if (rowId.equals(cell_id)) {	
		    	ProgressBar pb=(ProgressBar) view.findViewById(R.id.cbx3cell_pb_item);
	    		pb.setVisibility(View.GONE);
	    		break;
		     }
		}    	
    }
    
    /**
     * Sends local edits to the server in the background and reports 1 for success, 2 for no
     * network and 0 for any other failure. With no row changes only deleteFromBase runs; otherwise
     * rows go first, then each changed image, then deleteFromBase.
     */
    public class UpdateBase extends AsyncTask <Void, Integer, Integer> {	    
		@Override
	    protected Integer doInBackground(Void ... params ) {
			Integer int_result=0;		
			
			if (!JSONHelper.isNetworkAvailable(getApplicationContext())) {
				int_result=2;				
			} else {
				// A separate helper is opened here because the task body runs on a background
				// thread.
				DatabaseHelper db = new DatabaseHelper(getApplicationContext());

				String updBaseStr = db.getUpdBaseStr();
				if (updBaseStr.length() == 0) {
					if (deleteFromBase()) {
						int_result=1;				
					} else {
						int_result=0;  
					}	
				} else {
		            String url = "http://service.example/ws/carprc.svc/UpdateBase/"+MyApplication.appcode;
		        	HttpPost request = new HttpPost(url);
	
		            request.setHeader("Accept", "application/json");
		            request.setHeader("Content-type", "application/json");
		            StringEntity entity = null;
		            try {
						entity = new StringEntity(updBaseStr, null, "utf-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
		            request.setEntity(entity);
		            HttpClient httpClient = new DefaultHttpClient();
		            HttpResponse response = null;
					try {
						response = httpClient.execute(request);
					} catch (ClientProtocolException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}   		
		    		
		            StringBuilder sb = new StringBuilder();
		            try {
		                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
		                String line = null;
		                while ((line = reader.readLine()) != null) {
		                        sb.append(line);
		                }
		            } catch (IOException e) {
		                e.printStackTrace();
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		            String json = sb.toString();
		    		
		    		JSONTokener tokener = new JSONTokener(json);
		    		JSONObject finalResult = null;
					try {
						finalResult = new JSONObject(tokener);
					} catch (JSONException e) {
						e.printStackTrace();
						return int_result;
					}
			
					try {
						JSONObject result = finalResult.getJSONObject("UpdateBaseResult");
						if (result.getString("type").equals("success")) {
							boolean fl_imgUpdFailed = false;
							// Every changed image is uploaded even after one fails; any failure
							// gives result 0 and skips deleteFromBase, so the update flag is not
							// set on the server.
							if (db.imgUpdNames.size()>0) {
								for (String imgUpdName : db.imgUpdNames) {
									byte [] img = db.getImage(imgUpdName);
									if (!updImg(imgUpdName, img)) {
										fl_imgUpdFailed = true;										
									} 
								}
							}
							if (!fl_imgUpdFailed) {
								if (deleteFromBase()) {
									int_result=1;				
								} else {
									int_result=0; 				
								}							
							} else {
								int_result=0; 
							}
		
						}
						if (result.getString("type").equals("error")) {
							int_result=0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
			}
			
		    return int_result;
	    }
	
	    /**
	     * Shows the in-layout progress row for the duration of the update.
	     */
	    protected void onPreExecute() {
	    	tv_updating = (TextView) findViewById(R.id.tv_updating);
	    	pb_updating = (ProgressBar) findViewById(R.id.pb_updating);
	    	ll_updating = (LinearLayout) findViewById(R.id.ll_updating);
	    	
	    	tv_updating.setText(getString(R.string.al_DataUpdate));	    	
	    	pb_updating.setVisibility(View.VISIBLE);
	    	tv_updating.setVisibility(View.VISIBLE);
	    	ll_updating.setVisibility(View.VISIBLE);	    		    		    	
	    }
	
	    protected void onProgressUpdate(Integer... progress) {   
	    }
	
	    /**
	     * On success the local update flags are reset, the save button hides and result 2 is
	     * returned before closing; no network and other failures only show different toasts and
	     * keep the screen open.
	     */
	    protected void onPostExecute(Integer result) {
	    	pb_updating.setVisibility(View.GONE);
	    	tv_updating.setVisibility(View.GONE);
	    	ll_updating.setVisibility(View.GONE);
	    		    		    				    	
	    	if (result==1) { 	    		
	    		Toast.makeText(getApplicationContext(), getString(R.string.al_UpdateSuccessfull), Toast.LENGTH_LONG).show();					
	    		db.resetUpdateFlags();
	    		combobox1_b_update.setVisibility(View.GONE);

	    		Intent resultIntent = new Intent();
	    	    setResult(2, resultIntent);

	    		onBackPressed();
	    		
	    	} else if (result==2) {        
				Toast.makeText(getApplicationContext(), getString(R.string.al_BaseUpdateFailedInetNeeded), Toast.LENGTH_LONG).show();	    		
	    	} else {				
				Toast.makeText(getApplicationContext(), getString(R.string.al_BaseUpdateFailed), Toast.LENGTH_LONG).show();	    		
	    	}
	    }	
	}    
 
    /**
     * Asks the server whether the login screen should show for the given app code, then stores the
     * answer with the app code and closes the screen with result 1 so the app reloads. A failed or
     * missing answer counts as "0".
     */
    public class GetShowLogin extends AsyncTask<String, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(String... appCodes) {
			JSONObject jObject = null;

				String url = "http://test.service.example/ws/carprc.svc/GetMobileShowLogin/"+appCodes[0];
				try {
					jObject = new JSONObject(JSONHelper.JSONString(url));	
				} catch (JSONException e) {
					e.printStackTrace();
				}								
			
			return jObject;
		}

		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog covers the screen while the request runs;
			// onPostExecute dismisses it.
			progress = ProgressDialog.show(Combobox1.this, "", getString(R.string.al_PreparingToUpdate), true);
		}

    	protected void onProgressUpdate(Integer... progress) {
    	}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();			

			String showLogin = "0";
			try {
				if (result != null) showLogin=result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// while images are being updated, the settings are stored after that update finishes
			if (MyApplication.fl_updateImages) {				
				MyApplication.toSettings_ShowLogin=showLogin;
				MyApplication.toSettings_AppCode=appCodeMain;

			} else {
				db.addSetting("ShowLogin", showLogin);
				db.addSetting("AppCode", appCodeMain);
			}			
			
			MyApplication.updateAllAnyway=true;

			Intent resultIntent = new Intent();
	    	setResult(1, resultIntent);
				
			MyApplication.noAskPassword=false;
			onBackPressed();
		}	
	}        
    
    /**
     * Applies the image list in MyApplication.updImgJSONArray to the database in the background.
     * When it ends it marks images as updated, writes settings and starts tile downloads that
     * other tasks deferred while it ran; GeoCoderAnswer and GeoCoderAnswerTovContacts read
     * fl_imagesUpdated to decide whether to defer.
     */
    public class UpdateImagesFromServer extends AsyncTask <Void, Integer, Boolean> {
    
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	boolean result = false;
	    	try {
	    		DatabaseHelper db2 = new DatabaseHelper(getApplicationContext());
	    		db2.getWritableDatabase();
	    		
				result = db2.updateImages(MyApplication.updImgJSONArray);								
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
	    	
	        return result;
	    }
	
	    protected void onPreExecute() {
	    	MyApplication.fl_imagesUpdated = false;
	    }
	
	    protected void onProgressUpdate(Integer... progress) {   
	    }
	
	    /**
	     * On success the pending list is dropped so later resumes do not start another run, and
	     * the server is told that images of this app and user are in place.
	     */
	    protected void onPostExecute(Boolean result) {
	    	MyApplication.fl_imagesUpdated = true;

	    	if (result) {	    		
	    		MyApplication.fl_updateImages = false;
	    		MyApplication.updImgJSONArray = null;

	    		String url = "http://test.service.example/ws/carprc.svc/UpdateMarkMobileDB/"+MyApplication.appcode
		    			+"/"+MyApplication.usercode
		    			+"/tov_img";	
	    		
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(JSONHelper.JSONString(url));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		
	    	}
	    	
			// Deferred settings are written whatever the update result, so a reload requested
			// during the update is never lost.
			if (MyApplication.toSettings_ShowLogin.length()>0) {
				db.addSetting("ShowLogin", MyApplication.toSettings_ShowLogin);
				MyApplication.toSettings_ShowLogin="";
			}
			if (MyApplication.toSettings_AppCode.length()>0) {
				db.addSetting("AppCode", MyApplication.toSettings_AppCode);
				MyApplication.toSettings_AppCode="";
			}
	    	
	        // Loads tiles around the first seller location saved by GeoCoderAnswer, with the same
	        // radius and zoom defaults and settings as the direct path, then clears the request.
	        if (MyApplication.fl_loadTiles) {
	    		double mapOfflineRadius = 0.01;
	    		int zoomMin=0;
	    		int zoomMax=20;

	    		String mapOfflineRadiusStr = db.getSetting("MapOfflineRadius");
	    		if (mapOfflineRadiusStr.length()>0) {
	    			mapOfflineRadius = Double.parseDouble(mapOfflineRadiusStr);
	    		}

	    		String zoomMinStr = db.getSetting("MapOfflineZoomMin");
	    		if (zoomMinStr.length()>0) {
	    			zoomMin = Integer.parseInt(zoomMinStr);
	    		}

	    		String zoomMaxStr = db.getSetting("MapOfflineZoomMax");
	    		if (zoomMaxStr.length()>0) {
	    			zoomMax = Integer.parseInt(zoomMaxStr);
	    		}

	        	MapHelper.loadTiles(Combobox1.this, MyApplication.loadTilesLat, MyApplication.loadTilesLong,
	        			mapOfflineRadius, zoomMin, zoomMax);
	        	
	        	MyApplication.fl_loadTiles=false;
	        	MyApplication.loadTilesLat=0;
	        	MyApplication.loadTilesLong=0;
	        }
	        
	    	// Loads tiles for all contacts when the last contact geocoding finished while this
	    	// update was running.
	    	if (MyApplication.fl_loadTilesTovContacts) {
	        	MapHelper.loadTilesAllTovContacts(Combobox1.this);
	        	MyApplication.fl_loadTilesTovContacts=false;
	    	}

	    }
	    
	}   
    
    /**
     * Downloads map tiles around one point: builds an off-screen MapView with 256 pixel tiles at
     * zoom 18 centred on params[0] as latitude and params[1] as longitude, then has CacheManager
     * fetch the view's bounding box for zoom levels 0 to 18. It returns true as soon as that
     * asynchronous download is started.
     */
    private class loadTilesAsync extends AsyncTask<Double, Void, Boolean> {
        private Context mContext = null;
     
        public loadTilesAsync(Context context) {
            mContext = context;
        }
       
        protected Boolean doInBackground(Double... params) {
        	MapView map=new MapView(mContext, 256);
        	map.getController().setZoom(18);
        	map.getController().setCenter(new GeoPoint(params[0],params[1]));
        	CacheManager cacheManager = new CacheManager(map);
        	int zoomMin=0;
        	int zoomMax=18;
			cacheManager.downloadAreaAsync(mContext, map.getBoundingBox(), zoomMin, zoomMax);
        	return true;
        }
             
        protected void onPreExecute() {
        }
     
        protected void onProgressUpdate() {
        }

        protected void onPostExecute(Boolean result) {
        }
    }
}
