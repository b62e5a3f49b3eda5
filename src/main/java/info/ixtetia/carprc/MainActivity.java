/*
 * Runs the startup sequence of a tabbed activity. It checks network and server reachability, asks
 * for an app code when none is usable, syncs local database tables from a web service, loads
 * header, cell, text and price styles into static MyApplication fields, and then opens Combobox1.
 * The stages are chained through callbacks rather than called in one go: beginOnCreate,
 * CheckHostReachability, preContinueOnCreate, optionally AskAppCode, continueOnCreate,
 * UpdateDBCheck, updateDBOnCreate, UpdateDB and completeOnCreate. Each background task resumes the
 * chain from its onPostExecute on the UI thread. State passes between stages through MyApplication
 * static flags and through settings read from DatabaseHelper.
 */
package info.ixtetia.carprc;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.cachemanager.CacheManager;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class MainActivity extends TabActivity
{
	/**
	 * Tab tags are this prefix plus the tab index, giving tab0, tab1 and tab2.
	 */
	static final String KEY_TAB="tab";
	static final String KEY_LOADMENU="";
	private SQLiteDatabase database;
	/**
	 * Settings and style store; each stage rebuilds it with the application context before
	 * reading, and UpdateDB reads DownloadImage through this outer field rather than its own local
	 * one.
	 */
	DatabaseHelper db;
	ProgressBar pb_updating;
	TextView tv_updating;
	/**
	 * Set only when the update check is launched; completeOnCreate then skips the two-second
	 * Delay, since the start logo has already been on screen during the network work.
	 */
	boolean fl_waited=false;
	ImageView iv_startlogo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Three tabs, each hosting its own activity; only the first gets an extra, keyed and
		// valued by its label.
		getTabHost().addTab(getTabHost().newTabSpec(KEY_TAB+0).setIndicator("Настройки").setContent(new Intent(this, Settings.class).putExtra("Настройки", "Настройки")));
		getTabHost().addTab(getTabHost().newTabSpec(KEY_TAB+1).setIndicator("Заказы").setContent(new Intent(this, OrdersActivity.class)));
		getTabHost().addTab(getTabHost().newTabSpec(KEY_TAB+2).setIndicator("Расписание").setContent(new Intent(this, SheduleActivity.class)));
    	if (!MyApplication.fl_loggedin)
    		setTitle("Вы не авторизованы");
    	// With this flag true, the ShowLogin clause in preContinueOnCreate cannot trigger
    	// AskAppCode on its own; only a missing or placeholder app code can.
    	MyApplication.noAskPassword=true;
    	beginOnCreate();
	}
	
	/**
	 * First stage, also rerun when Combobox1 returns result 1. It hides the progress widgets,
	 * opens the external database, resets the reachability and image-update flags and starts
	 * CheckHostReachability when a network is up. It then shows the StartLogo image from the
	 * database, or nothing if the setting is empty or no bytes are stored.
	 */
	public void beginOnCreate()
	{
		tv_updating=(TextView)findViewById(R.id.tv_updating);
		pb_updating=(ProgressBar)findViewById(R.id.pb_updating);
    	pb_updating.setVisibility(ProgressBar.INVISIBLE);
    	tv_updating.setVisibility(TextView.INVISIBLE);
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, getString(R.string.db_name));
		database = dbOpenHelper.openDataBase();
		dbOpenHelper.close();
		// Reset here so a rerun does not carry over the previous outcome.
		MyApplication.networkReachable=false;
		MyApplication.hostReachable=false;
		MyApplication.waitForReachability=false;
		MyApplication.fl_updateImages=false;
		MyApplication.updImgJSONArray=null;
		db=new DatabaseHelper(getApplicationContext());
		if (JSONHelper.isNetworkAvailable(getApplicationContext())) 
		{
			MyApplication.networkReachable=true;
			// execute runs onPreExecute on this thread before returning, so waitForReachability is
			// already true when the check at the end of this method runs, and the chain continues
			// from the task's onPostExecute instead.
			new CheckHostReachability().execute();
		}
		String startlogo=db.getSetting("StartLogo");
		iv_startlogo = (ImageView)findViewById(R.id.main_iv_startlogo);
        iv_startlogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (startlogo.length()>0)
        {
	    	byte[] img=db.getImage(startlogo);
			if (img!=null)
	        {
	        	ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
	            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	            iv_startlogo.setImageBitmap(bitmap);
	        }
	        else iv_startlogo.setImageBitmap(null);
        }
		else iv_startlogo.setImageBitmap(null);
		// Continues directly only when no network was found; with a network, CheckHostReachability
		// owns the next step, so preContinueOnCreate runs once either way.
		if (!MyApplication.waitForReachability && !MyApplication.networkReachable) 
			preContinueOnCreate();
	}
	
    /**
     * Decides whether the app code must be entered. AskAppCode opens with request 1 for a missing
     * code, a code equal to app_code_to_change, or ShowLogin=1 with neither the app-change press
     * nor noAskPassword set; its result resumes at continueOnCreate. Otherwise the chain goes
     * straight on.
     */
    public void preContinueOnCreate()
    {
    	db=new DatabaseHelper(getApplicationContext());
		String appcode=db.getSetting("AppCode");
		String showlogin=db.getSetting("ShowLogin");
		String canedit=db.getSetting("CanEdit");
    	// CanEdit only ever switches canEdit on here; a value other than 1 leaves it unchanged.
    	if (canedit.equals("1")) MyApplication.canEdit=true;
		// appChangePressed is a one-shot flag: it is copied, then cleared, so only this pass sees
		// it set.
		boolean appChangePressed=MyApplication.appChangePressed;
		if (MyApplication.appChangePressed) MyApplication.appChangePressed=false;
		if (appcode.length()==0 || appcode.equals(getString(R.string.app_code_to_change)) ||
				(showlogin.equals("1") && !appChangePressed && !MyApplication.noAskPassword)) 
		{
			Intent in = new Intent(getApplicationContext(), AskAppCode.class);
			startActivityForResult(in, 1);
		}
		else continueOnCreate();
    }
    
	/**
	 * Publishes the app, order and user codes to MyApplication. It then starts UpdateDBCheck when
	 * network and host are both reachable and an app code is stored, or else jumps to
	 * completeOnCreate.
	 */
	public void continueOnCreate()
	{
		db=new DatabaseHelper(getApplicationContext());
		String appcode=db.getSetting("AppCode");
			// UpdateDB builds its request paths from MyApplication.appcode and usercode set here,
			// so this must run before any sync starts.
			MyApplication.appcode=appcode;
			MyApplication.orderphone=getString(R.string.order_phone);
			String usercode=db.getSetting("UserCode");
			// A user code is created once, only after an app code exists, and stored so later runs
			// reuse it.
			if (usercode.length()==0 && appcode.length()>0) 
			{	
				usercode=generateUserCode();
				db.addSetting("UserCode", usercode);
			}
			MyApplication.usercode=usercode;
	    	// проверяем, есть ли соединение с Internet
	    	if (MyApplication.networkReachable && appcode.length() > 0) 
	    	{
        		if (MyApplication.hostReachable) 
        		{
					fl_waited=true;
			        // обновляем данные если есть соединение
					new UpdateDBCheck().execute(appcode, usercode);
        		}
        		else completeOnCreate();
	    	}
	    	else completeOnCreate();
	}
	
	/**
	 * Receives the list of tables the server says to refresh. A non-empty list starts UpdateDB,
	 * whose onPostExecute calls completeOnCreate. An empty list shows the data-is-current text for
	 * one second and continues from here.
	 */
	public void updateDBOnCreate(JSONArray jArray) throws JSONException, InterruptedException
	{
		if (jArray.length()>0) 
		{
			new UpdateDB().execute(jArray);
		}
        else
        {
        	tv_updating.setVisibility(TextView.VISIBLE);
    		tv_updating.setText(getString(R.string.al_DataIsActual));
    		Thread.sleep(1 * 1000);
    		completeOnCreate();
        }
	}
	
	/**
	 * Last stage. Copies contact settings, then for the header, cell, text and price roles loads
	 * font colour, size, style, typeface and (header and cell only) background colour from
	 * db.getStyle into MyApplication. Finally it opens Combobox1, after Delay if no update check
	 * ran. An empty style value leaves the matching field as it was, except typefaces, which
	 * always get a value.
	 */
	public void completeOnCreate()
	{
		db=new DatabaseHelper(getApplicationContext());
		MyApplication.developerphone=db.getSetting("DeveloperPhone");
		MyApplication.sellerphone=db.getSetting("SellerPhone");
		MyApplication.developeremail=db.getSetting("DeveloperEmail");
		MyApplication.selleremail=db.getSetting("SellerEmail");
		String titleTextColor=db.getStyle("header", "fontcolor");
		if (titleTextColor.length()>0)
		{
			// A leading # goes to Color.parseColor; anything else is read as comma-separated
			// r,g,b,a fractions, e.g. 1,0.5,0,1 gives argb(255, 255, 128, 0).
			if (titleTextColor.charAt(0)=='#') 
				MyApplication.titleFontColor=Color.parseColor(titleTextColor);
			else
			{
				int r,g,b,a;
	    		r=colorComponent(titleTextColor, 0);
	    		g=colorComponent(titleTextColor, 1);
	    		b=colorComponent(titleTextColor, 2);
	    		a=colorComponent(titleTextColor, 3);
	    		MyApplication.titleFontColor=Color.argb(a, r, g, b);
			}
		}
		String titleTextSize=db.getStyle("header", "fontsize");
		if (titleTextSize.length()>0) MyApplication.titleFontSize=Float.parseFloat(titleTextSize);
		String titleTextStyle=db.getStyle("header", "fontstyle");
		// fontstyle maps bold, italic and bolditalic to Typeface styles; any other value, empty
		// included, stays NORMAL.
		int titleFontStyle=Typeface.NORMAL;
		if (titleTextStyle.equals("bold")) titleFontStyle=Typeface.BOLD;
		else if (titleTextStyle.equals("italic")) titleFontStyle=Typeface.ITALIC;
		else if (titleTextStyle.equals("bolditalic")) titleFontStyle=Typeface.BOLD_ITALIC;
		String titleTextName=db.getStyle("header", "fontname");
		if (titleTextName.length()>0)
		{
			String titleTextFile="fonts/"+titleTextName+".ttf", titleTextFile2="fonts/"+titleTextName+".ttc";
			// Bundled assets win: fonts/<name>.ttf is tried, then .ttc, before falling back to a
			// system family by name.
			if (assetExists(getAssets(), titleTextFile))
				MyApplication.titleFontType=Typeface.createFromAsset(getAssets(), titleTextFile);
			else if (assetExists(getAssets(), titleTextFile2))
			{
				MyApplication.titleFontType=Typeface.createFromAsset(getAssets(), titleTextFile2);
			}
			else
			{
				// For header and cell, a style suffix after the first hyphen overrides fontstyle,
				// and the family name is cleaned up. For example, TimesNewRomanPS-BoldItalicMT
				// gives BOLD_ITALIC and, after PS is removed and spaces inserted, the family Times
				// New Roman.
				if (titleTextName.indexOf("-")>-1)
				{
					String titleTextNameStyle=titleTextName.substring(titleTextName.indexOf("-"));
					// BoldItalic is tested first because Italic and Bold both match inside it.
					if (titleTextNameStyle.indexOf("BoldItalic")>-1) titleFontStyle=Typeface.BOLD_ITALIC;
					else if (titleTextNameStyle.indexOf("Italic")>-1) titleFontStyle=Typeface.ITALIC;
					else if (titleTextNameStyle.indexOf("Bold")>-1) titleFontStyle=Typeface.BOLD;
					else titleFontStyle=Typeface.NORMAL;
					titleTextName=titleTextName.substring(0, titleTextName.indexOf("-"));
				}
				titleTextName=titleTextName.replace("MT", "");
				titleTextName=titleTextName.replace("PS", "");
				titleTextName=titleTextName.replace("TimesNewRoman", "Times New Roman");
				titleTextName=titleTextName.replace("CourierNew", "Courier New");
				MyApplication.titleFontType=Typeface.create(titleTextName, titleFontStyle);
			}
		}
		else MyApplication.titleFontType=Typeface.defaultFromStyle(titleFontStyle);
		String titleBGColorStr=db.getStyle("header", "bgcolor");
		if (titleBGColorStr.length()>0)
		{
			if (titleBGColorStr.charAt(0)=='#') 
				MyApplication.titleBGColor=Color.parseColor(titleBGColorStr);
			else
			{
				int r,g,b,a;
	    		r=colorComponent(titleBGColorStr, 0);
	    		g=colorComponent(titleBGColorStr, 1);
	    		b=colorComponent(titleBGColorStr, 2);
	    		a=colorComponent(titleBGColorStr, 3);
	    		MyApplication.titleBGColor=Color.argb(a, r, g, b);
			}
		}
		String cellTextColor=db.getStyle("cell", "fontcolor");
		if (cellTextColor.length()>0)
		{
			if (cellTextColor.charAt(0)=='#') 
				MyApplication.cellFontColor=Color.parseColor(cellTextColor);
			else
			{
				int r,g,b,a;
	    		r=colorComponent(cellTextColor, 0);
	    		g=colorComponent(cellTextColor, 1);
	    		b=colorComponent(cellTextColor, 2);
	    		a=colorComponent(cellTextColor, 3);
	    		MyApplication.cellFontColor=Color.argb(a, r, g, b);
			}
		}
		String cellTextSize=db.getStyle("cell", "fontsize");
		if (cellTextSize.length()>0) MyApplication.cellFontSize=Float.parseFloat(cellTextSize);
		String cellTextStyle=db.getStyle("cell", "fontstyle");
		int cellFontStyle=Typeface.NORMAL;
		if (cellTextStyle.equals("bold")) cellFontStyle=Typeface.BOLD;
		else if (cellTextStyle.equals("italic")) cellFontStyle=Typeface.ITALIC;
		else if (cellTextStyle.equals("bolditalic")) cellFontStyle=Typeface.BOLD_ITALIC;
		String cellTextName=db.getStyle("cell", "fontname");
		if (cellTextName.length()>0)
		{
			String cellTextFile="fonts/"+cellTextName+".ttf", cellTextFile2="fonts/"+cellTextName+".ttc";
			if (assetExists(getAssets(), cellTextFile))
				MyApplication.cellFontType=Typeface.createFromAsset(getAssets(), cellTextFile);
			else if (assetExists(getAssets(), cellTextFile2))
			{
				MyApplication.cellFontType=Typeface.createFromAsset(getAssets(), cellTextFile2);
			}
			else
			{
				if (cellTextName.indexOf("-")>-1)
				{
					String cellTextNameStyle=cellTextName.substring(cellTextName.indexOf("-"));
					if (cellTextNameStyle.indexOf("BoldItalic")>-1) cellFontStyle=Typeface.BOLD_ITALIC;
					else if (cellTextNameStyle.indexOf("Italic")>-1) cellFontStyle=Typeface.ITALIC;
					else if (cellTextNameStyle.indexOf("Bold")>-1) cellFontStyle=Typeface.BOLD;
					else cellFontStyle=Typeface.NORMAL;
					cellTextName=cellTextName.substring(0, cellTextName.indexOf("-"));
				}
				cellTextName=cellTextName.replace("MT", "");
				cellTextName=cellTextName.replace("PS", "");
				cellTextName=cellTextName.replace("TimesNewRoman", "Times New Roman");
				cellTextName=cellTextName.replace("CourierNew", "Courier New");
				MyApplication.cellFontType=Typeface.create(cellTextName, cellFontStyle);
			}
		}
		else MyApplication.cellFontType=Typeface.defaultFromStyle(cellFontStyle);
		String cellBGColorStr=db.getStyle("cell", "bgcolor");
		if (cellBGColorStr.length()>0)
		{
			if (cellBGColorStr.charAt(0)=='#') 
				MyApplication.cellBGColor=Color.parseColor(cellBGColorStr);
			else
			{
				int r,g,b,a;
	    		r=colorComponent(cellBGColorStr, 0);
	    		g=colorComponent(cellBGColorStr, 1);
	    		b=colorComponent(cellBGColorStr, 2);
	    		a=colorComponent(cellBGColorStr, 3);
	    		MyApplication.cellBGColor=Color.argb(a, r, g, b);
			}
		}
		String descrTextSize=db.getStyle("text", "fontsize");
		if (descrTextSize.length()>0) MyApplication.textFontSize=Float.parseFloat(descrTextSize);
		String descrTextStyle=db.getStyle("text", "fontstyle");
		int descrFontStyle=Typeface.NORMAL;
		if (descrTextStyle.equals("bold")) descrFontStyle=Typeface.BOLD;
		else if (descrTextStyle.equals("italic")) descrFontStyle=Typeface.ITALIC;
		else if (descrTextStyle.equals("bolditalic")) descrFontStyle=Typeface.BOLD_ITALIC;
		String descrTextName=db.getStyle("text", "fontname");
		if (descrTextName.length()>0)
		{
			String descrTextFile="fonts/"+descrTextName+".ttf", descrTextFile2="fonts/"+descrTextName+".ttc";
			if (assetExists(getAssets(), descrTextFile))
				MyApplication.textFontType=Typeface.createFromAsset(getAssets(), descrTextFile);
			else if (assetExists(getAssets(), descrTextFile2))
			{
				MyApplication.textFontType=Typeface.createFromAsset(getAssets(), descrTextFile2);
			}
			else
			{
				// Unlike header and cell, the text role drops the hyphen suffix without reading a
				// style from it, so fontstyle alone sets the style.
				if (descrTextName.indexOf("-")>-1)
				{
					descrTextName=descrTextName.substring(0, descrTextName.indexOf("-"));
				}
				descrTextName=descrTextName.replace("MT", "");
				descrTextName=descrTextName.replace("PS", "");
				descrTextName=descrTextName.replace("TimesNewRoman", "Times New Roman");
				descrTextName=descrTextName.replace("CourierNew", "Courier New");
				MyApplication.textFontType=Typeface.create(descrTextName, descrFontStyle);
			}
		}
		else MyApplication.textFontType=Typeface.defaultFromStyle(descrFontStyle);
		String priceTextSize=db.getStyle("price", "fontsize");
		if (priceTextSize.length()>0) MyApplication.priceFontSize=Float.parseFloat(priceTextSize);
		String priceTextStyle=db.getStyle("price", "fontstyle");
		// Price is the one role whose style defaults to BOLD when fontstyle is empty or
		// unrecognised.
		int priceFontStyle=Typeface.BOLD; // default
		if (priceTextStyle.equals("bold")) priceFontStyle=Typeface.BOLD;
		else if (priceTextStyle.equals("italic")) priceFontStyle=Typeface.ITALIC;
		else if (priceTextStyle.equals("bolditalic")) priceFontStyle=Typeface.BOLD_ITALIC;
		String priceTextName=db.getStyle("price", "fontname");
		if (priceTextName.length()>0)
		{
			String priceTextFile="fonts/"+priceTextName+".ttf", priceTextFile2="fonts/"+priceTextName+".ttc";
			if (assetExists(getAssets(), priceTextFile))
				MyApplication.priceFontType=Typeface.createFromAsset(getAssets(), priceTextFile);
			else if (assetExists(getAssets(), priceTextFile2))
			{
				MyApplication.priceFontType=Typeface.createFromAsset(getAssets(), priceTextFile2);
			}
			else
			{
				// As for text, the suffix is cut off and the style comes only from fontstyle.
				if (priceTextName.indexOf("-")>-1)
				{
					priceTextName=priceTextName.substring(0, priceTextName.indexOf("-"));
				}
				priceTextName=priceTextName.replace("MT", "");
				priceTextName=priceTextName.replace("PS", "");
				priceTextName=priceTextName.replace("TimesNewRoman", "Times New Roman");
				priceTextName=priceTextName.replace("CourierNew", "Courier New");
				MyApplication.priceFontType=Typeface.create(priceTextName, priceFontStyle);
			}
		}
		else MyApplication.priceFontType=Typeface.defaultFromStyle(priceFontStyle);
		// Combobox1 is started with request 3 on both paths; onActivityResult reads its result
		// code to restart, resume or finish.
		if (iv_startlogo!=null && !fl_waited) 
    	{
    		new Delay().execute();
    	}
    	else
    	{	
        	// запускаем активити
    		Intent in = new Intent(getApplicationContext(), Combobox1.class);
    		startActivityForResult(in, 3);
    	}
	}
    
    /**
     * Returns the index-th comma-separated value scaled from 0..1 to 0..255 and rounded, e.g. 0.5
     * gives round(127.5) = 128. A missing index throws IndexOutOfBoundsException and a non-numeric
     * part throws NumberFormatException, neither caught by the callers here.
     */
    int colorComponent(String colorsString, int index)
    {
    	List<String> items=Arrays.asList(colorsString.split(","));
    	String colorString=items.get(index);
    	float colorFloat=Float.parseFloat(colorString);
    	colorFloat=255*colorFloat;
    	return Math.round(colorFloat);
    }
    
    /**
     * Builds a 10-digit decimal string from SecureRandom, one digit 0..9 per step; leading zeros
     * are kept because the digits are appended as text.
     */
    String generateUserCode()
    {
    	String result="";
    	SecureRandom random=new SecureRandom();
    	for (int i=0; i<10; i++)
    	{
    		result+=random.nextInt(10);
    	}
    	return result;
    }
    
	/**
	 * Request 1 (AskAppCode) always resumes at continueOnCreate, whatever its result. Request 3
	 * (Combobox1) restarts from beginOnCreate on 1, resumes at continueOnCreate on 2, and finishes
	 * this activity on any other code, cancellation included.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode==1)
	    {
	    	continueOnCreate();
	    }
	    if (requestCode==3)
	    {
	    	if (resultCode==1)
	    		beginOnCreate();
	    	else if (resultCode==2)
	    		continueOnCreate();
	    	else finish();
	    }
	}

    /**
     * Constant names are spelled exactly as table names such as tov_img, so name() yields the same
     * strings UpdateDB compares against.
     */
    public enum TableName
    {   
        predpr,
        tov_gr,
        tov_art,
        basket,
        tov_img,
        tov_contacts,
        ctlg,
        settings,
        predpr_kart,
        predpr_tov_art,
        predpr_tov_gr,
        tov_gr_tov_art
    }
    
    /**
     * Splits the asset path into directory and file name, lists that directory and looks for an
     * exact match, e.g. fonts/Arial.ttf checks for Arial.ttf in fonts. A path without a slash
     * lists the asset root, and an IOException or an empty listing counts as absent.
     */
    private static boolean assetExists(AssetManager assets, String name) {
        try {
          File assetFile = new File(name);
          String parent = assetFile.getParent();
          if(parent == null) parent = "";              
          String fileName = assetFile.getName();
          String[] files = assets.list(parent);
          if(files != null && files.length > 0) {
            for(String file : files) {
              if(fileName.equals(file)) return true;
            }
          }         
        } catch (IOException ignored) {}
        return false;           
      }
    
    /**
     * Queues an asynchronous tile download into the osmdroid cache for 0.01 degrees on each side
     * of the point, at zoom levels 10 to 19 on a 256-pixel-tile MapView. For example, latitude
     * 55.75 covers 55.74 to 55.76.
     */
    private void loadTiles(double latitude, double longitude)
    {
    	MapView map=new MapView(this, 256);
    	double latIncr=0.01, lonIncr=0.01;
    	BoundingBoxE6 boundingBox=new BoundingBoxE6(latitude+latIncr,longitude+lonIncr,latitude-latIncr,longitude-lonIncr);
    	CacheManager cacheManager = new CacheManager(map);
    	int zoomMin=10, zoomMax=19;
    	cacheManager.downloadAreaAsync(this,boundingBox,zoomMin,zoomMax);
    }
	
	// обновление данных
	public class UpdateDB extends AsyncTask<JSONArray, Integer, Boolean>
	{
	    /**
	     * Downloads each listed table in turn and hands it to updateTable; every table except
	     * tov_img is then acknowledged with UpdateMarkMobileDB. A false Result, a false
	     * updateTable or any caught exception marks that table failed without stopping the loop,
	     * and the returned Boolean is false if any table failed.
	     */
	    @Override
	    protected Boolean doInBackground(JSONArray... jArrays) 
	    {
	    	boolean result=true;
	    	boolean fl_failed=false;
	         DatabaseHelper db=new DatabaseHelper(getApplicationContext());
	         for (int i=0; i<jArrays[0].length(); i++)
	         {
	        	 // A failure from the previous table is folded into result before fl_failed is
	        	 // reset; the check after the loop covers the last table.
	        	 if (fl_failed) result=false; // fl_failed is the failure of the current table
	        	 fl_failed=false;
	        	 // Progress is the share of tables started, e.g. with 4 tables it reports 0, 25,
	        	 // 50 and 75; integer division keeps it below 100.
	        	 publishProgress(i*100/jArrays[0].length());
	        	JSONObject tableEntry;
	        	String tablename="";
				try 
				{
					tableEntry = jArrays[0].getJSONObject(i);
		           	tablename=tableEntry.getString("t");
		           	String url;
		           	// tov_img uses its own sync endpoint; other tables build the endpoint from the
		           	// table name.
		           	if (tablename.equals("tov_img"))
		           		url="http://test21.service.example/ws/carprc.svc/GetMobileDBtov_img_sync/"+MyApplication.appcode+"/"+MyApplication.usercode;
		           	else
		           		url="http://test21.service.example/ws/carprc.svc/GetMobileDB"+tablename+"/"+MyApplication.appcode+"/"+MyApplication.usercode;
					try 
					{
						JSONArray jArray = new JSONArray(JSONHelper.JSONString(url));
						if (db.updateTable(jArray, tablename)) 
			        	{
			        		if (!tablename.equals("tov_img")) //tov_img - will update images asynchronously
			        		{
			        			url="http://test21.service.example/ws/carprc.svc/UpdateMarkMobileDB/"+MyApplication.appcode+"/"+MyApplication.usercode+"/"+tablename;
			        			JSONObject json_result = new JSONObject(JSONHelper.JSONString(url));
			        			boolean mark_updated=json_result.getBoolean("Result");
			        			if (!mark_updated) fl_failed = true;
			        		}
			        	}
			        	else fl_failed = true;
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						fl_failed = true;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						fl_failed = true;
					} 
					catch (URISyntaxException e) 
					{
						e.printStackTrace();
						fl_failed = true;
					}
					// Only for a successfully synced tov_img. Unless DownloadImage is 1, the
					// server is asked which images still need downloading, and a non-empty list is
					// handed to MyApplication for a later image update; a list already pending is
					// kept. Only an empty list lets tov_img be acknowledged right away.
					if (tablename.equals("tov_img") && !fl_failed)
					{
						String downloadimage=MainActivity.this.db.getSetting("DownloadImage");
						if (!downloadimage.equals("1")) //async update:
						{
							url="http://test21.service.example/ws/carprc.svc/GetMobileDBtov_img_async/"+MyApplication.appcode+"/"+MyApplication.usercode;
							JSONArray jArray=new JSONArray(JSONHelper.JSONString(url));
							if (jArray!=null && jArray.length()>0) //will download images yet:
							{
								if (!MyApplication.fl_updateImages) 
								{
									MyApplication.fl_updateImages=true;
									MyApplication.updImgJSONArray=jArray;
									MyApplication.fl_updateImagesAlreadyOn=false;
								}
							}
							else //download of images is not necessary
							{
								url="http://test21.service.example/ws/carprc.svc/UpdateMarkMobileDB/"+MyApplication.appcode+"/"+MyApplication.usercode+"/"+tablename;
				           		JSONObject json_result = new JSONObject(JSONHelper.JSONString(url));
				           		boolean mark_updated = json_result.getBoolean("Result");
				           		if (!mark_updated) fl_failed = true;
							}
						}
					}
				} 
				catch (JSONException e1) 
				{
					// A malformed entry, or a bad reply in the image branch, lands here and fails
					// only this table.
					e1.printStackTrace();
					fl_failed = true;
				}
			}
	         if (fl_failed) result=false;
	         return result;
	    }
	 
	    @Override
	    protected void onPreExecute() 
	    {
	    	tv_updating.setText(getString(R.string.al_DataUpdate));
	    	pb_updating.setVisibility(ProgressBar.VISIBLE);
        	tv_updating.setVisibility(TextView.VISIBLE);
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	    	tv_updating.setText(getString(R.string.al_DataUpdate)+": "+progress[0].toString()+"%");
	    }
	 
	    /**
	     * Runs on the UI thread once the loop ends; the chain continues to completeOnCreate
	     * whether or not every table synced.
	     */
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	pb_updating.setVisibility(ProgressBar.INVISIBLE);
        	tv_updating.setVisibility(TextView.INVISIBLE);
	    	if (result)
	    		Toast.makeText(getApplicationContext(), getString(R.string.al_DataUpdatedSuccessfully), Toast.LENGTH_LONG).show();
	    	else
	    		Toast.makeText(getApplicationContext(), getString(R.string.al_DataUpdateFailed), Toast.LENGTH_LONG).show();
    		completeOnCreate();
	    }
	}
	
	//проверка обновлений БД
	public class UpdateDBCheck extends AsyncTask<String, Integer, JSONArray> 
	{
	    @Override
	    protected JSONArray doInBackground(String... args) 
	    {
	         String appcode=args[0], usercode=args[1];
	         String url;
	         if (MyApplication.updateAllAnyway)
        	 {
	        		url="http://test21.service.example/ws/carprc.svc/GetAllTablesMobileDB/"+appcode+"/"+usercode;
	        		MyApplication.updateAllAnyway=false;
	        	 }
	         else
	        	 {
	        		url="http://test21.service.example/ws/carprc.svc/GetNewTablesMobileDB/"+appcode+"/"+usercode;
	        	 }
	         
	        	// запрос на получение обновлений с сервера
	        	JSONArray jArray=null;
				try 
				{
					jArray = new JSONArray(JSONHelper.JSONString(url));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				return jArray;
	     }
	 
	    @Override
	    protected void onPreExecute() 
	    {
	    	tv_updating.setText(getString(R.string.al_UpdateChecking));
	    	pb_updating.setVisibility(ProgressBar.VISIBLE);
        	tv_updating.setVisibility(TextView.VISIBLE);
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... progress) 
	    {}
	 
	    @Override
	    protected void onPostExecute(JSONArray jArray) 
	    {
	    	pb_updating.setVisibility(ProgressBar.INVISIBLE);
        	tv_updating.setVisibility(TextView.INVISIBLE);
	    	if (jArray==null)
	    	{
	    		Toast.makeText(getApplicationContext(), getString(R.string.al_DataUpdateFailed), Toast.LENGTH_LONG).show();
	    		completeOnCreate();
	    		return;
	    	}
	    	try 
	    	{
				updateDBOnCreate(jArray);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
	    }
	}

	// проверка доступности хоста
	private class CheckHostReachability extends AsyncTask<Void, Void, Boolean>
	{
		
	    /**
	     * Server test with a timeout: only a body of exactly 1, after newlines are removed, counts
	     * as reachable.
	     */
	    @Override
	    protected Boolean doInBackground(Void... params) 
	    {
	    	boolean result=false;
			String str_result=JSONHelper.JSONStringGetWithTimeOut("http://service.example/ws/carprc.svc/ServerTest");
			str_result=str_result.replace("\n", "");
			if (str_result.equals("1")) result=true;
			return result;
	    }
	 
	    @Override
	    protected void onPreExecute() 
	    {
	    	MyApplication.waitForReachability=true;
	    	tv_updating.setText(getString(R.string.al_ServerConnCheck));
	    	pb_updating.setVisibility(ProgressBar.VISIBLE);
        	tv_updating.setVisibility(TextView.VISIBLE);
	    }
	 
	    protected void onProgressUpdate() 
	    {}
	 
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	pb_updating.setVisibility(ProgressBar.INVISIBLE);
        	tv_updating.setVisibility(TextView.INVISIBLE);
        	if (MyApplication.waitForReachability)
        	{
        		MyApplication.waitForReachability=false;
	    		MyApplication.hostReachable=result;
	    		preContinueOnCreate();
        	}
	    }
	}
	
	// ожидание проверки доступности хоста
	private class WaitForHostReachability extends AsyncTask<Void, Void, Boolean>
	{
		
	    /**
	     * Waits two seconds off the UI thread; on interruption it restores the interrupt status
	     * and still returns true.
	     */
	    @Override
	    protected Boolean doInBackground(Void... params) 
	    {
	         try 
	         {
	             Thread.sleep(2*1000);
	         } 
	         catch (InterruptedException e) 
	         {
	             // начинаем завершение задачи
	             Thread.currentThread().interrupt();
	         }
	         return true;
	    }
	 
	    @Override
	    protected void onPreExecute() 
	    {
	    }
	 
	    protected void onProgressUpdate() 
	    {}
	 
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
        	if (MyApplication.waitForReachability)
        	{
	        	MyApplication.waitForReachability=false;
    		    preContinueOnCreate();
        	}
	    }
	}
	
	private class Delay extends AsyncTask<Void, Void, Boolean>
	{
		
	    /**
	     * Keeps the start logo visible for two seconds before Combobox1 opens; an interruption
	     * ends the wait early but still returns true.
	     */
	    @Override
	    protected Boolean doInBackground(Void... params) 
	    {
	         try 
	         {
	             Thread.sleep(2*1000);
	         } 
	         catch (InterruptedException e) 
	         {
	             // начинаем завершение задачи
	             Thread.currentThread().interrupt();
	         }
	         return true;
	    }
	 
	    @Override
	    protected void onPreExecute() 
	    {
	    	// GONE rather than INVISIBLE, so the status text and bar give up their layout space
	    	// while the logo shows.
	    	pb_updating.setVisibility(ProgressBar.GONE);
        	tv_updating.setVisibility(TextView.GONE);
	    }
	 
	    protected void onProgressUpdate() 
	    {}
	 
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	// запускаем активити
			Intent in = new Intent(getApplicationContext(), Combobox1.class);
			// Same request code 3 as the direct path in completeOnCreate, so onActivityResult
			// handles both alike.
			startActivityForResult(in, 3);
	    }
	}
}
