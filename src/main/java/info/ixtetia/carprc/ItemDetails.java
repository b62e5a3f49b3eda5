/*
 * Shows the details screen for one catalog item, order record or recipe, chosen by intent extras,
 * loading its description, price, contacts and media from DatabaseHelper into styled views.
 * onCreate picks the record and dispatches on its media name to an MP3 player, a server-side video
 * copy, an embedded YouTube player or a picture. It also wires buttons for the basket, mail or
 * map, dialing and switching app code, and onResume then fills in the text and decides which
 * buttons show. Async tasks fetch images, video copies and geocoded coordinates, writing results
 * into fields that the click handlers read later. Flags shared by the YouTube listeners and
 * onConfigurationChanged lock scrolling during playback and resume play after rotation; gallery or
 * camera images are downscaled, stored under the item's image name and shown again.
 */
package info.ixtetia.carprc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending YouTubeBaseActivity lets youtube_view be initialized in this activity, and the
 * activity itself is the OnInitializedListener passed to initialize, so onInitializationSuccess
 * receives the player.
 */
public class ItemDetails extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	ImageView iv_item;
	TextView t_descr;
	TextView t_prc;
	Button itemdetails_b_back;
	Button itemdetails_b_back2;
	ImageButton itemdetails_b_tobasket;
	ImageButton itemdetails_b_sendsms;
	ImageButton itemdetails_b_call;
	ImageButton itemdetails_b_appchange;
	ImageButton itemdetails_b_audio;
	ImageButton addImg;
	ImageButton ib_video;

	/**
	 * Order record id from the KEY_P_ID extra, set to "" when absent; a non-empty value selects
	 * getPredprDetails and hides the basket button.
	 */
	String p_id_kart;
	/**
	 * Recipe marker from KEY_IS_RCP, "" when absent; the basket is hidden only for the exact text
	 * "true", but any non-empty value makes the lookup use getRcpDetails.
	 */
	String is_rcp;
	String phone = "";
	/**
	 * Holds either a mail address or, when it has no '@', a place text that the send button turns
	 * into a map view and that GeoCoderAnswer geocodes.
	 */
	String email = "";
	/**
	 * Reused for three server URLs in turn: the save request built in onCreate, then the playable
	 * file URL returned by it (opened by ib_video), then the delete request built in
	 * deleteTempFile.
	 */
	String tempPath;
	/**
	 * True once the server reports a saved video copy; onPause uses it to request deletion, and a
	 * successful delete resets it.
	 */
	boolean fl_videoFileSaved = false;
	String fileName = "";
	ProgressBar pb_item;
	String ctlg;
	DatabaseHelper db;
	DetailsModel pm;
	ProgressDialog progressDialog;
	LockableScrollView itemdetails_sv_main;
	boolean fl_titleBkgndImg = false;
	boolean fl_titleBkgndImgH = false;
	boolean fl_bkgndImg = false;
	boolean fl_bkgndImgH = false;
	boolean fl_audio = false;
	boolean buttons_shown = false;

	String descr = "";
	String prc = "";
	String art = "";
	String newAppCode;

	ArrayList<DetailsModel> product_list = null;
	static final String KEY_P_ID = "p_id";
	static final String KEY_NAME = "t_name";
	static final String KEY_CTLG = "ctlg_id";
	static final String KEY_ART = "t_article";
	static final String KEY_PRICE = "t_cost";
	static final String KEY_IMG = "t_image";
	static final String KEY_DESCR = "t_description";
	static final String KEY_G_ID = "g_id";
	static final String KEY_IS_RCP= "is_rcp";
	/**
	 * Set when ib_video hands tempPath to an external player, so the onPause that follows does not
	 * delete the server copy that player is about to stream.
	 */
	boolean fl_notdeletenow;
	
	YouTubePlayerView youTubeView;
	YouTubePlayer youTubePlayer;

	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LONGITUDE = "longitude";
	static final String KEY_DISTANCE = "distance";
	static final String KEY_ADDRESS = "address";	
	static final String KEY_ZOOMMAX = "zoomMax";
	String latStr = "";
	String longStr = "";
	/**
	 * Stay null until parsed from latStr and longStr or filled by GeoCoderAnswer; the send button
	 * opens MapActivity only when both are non-null.
	 */
	Double latitude;
	Double longitude;
	MyPlaybackEventListener myPlaybackEventListener;
	MyPlayerStateChangeListener myPlayerStateChangeListener;
	MyOnFullscreenListener myOnFullscreenListener;
	/**
	 * fl_fullscreen mirrors the YouTube player's fullscreen state, fl_mustplay is set by
	 * onConfigurationChanged when a rotation happens during playback, and fl_mustplay2 tracks
	 * whether the video is currently playing; MyOnFullscreenListener reads them to decide whether
	 * to resume.
	 */
	boolean fl_fullscreen;
	boolean fl_mustplay;
	boolean fl_mustplay2;
	boolean fl_landscape;
	String youtubeId;
	/**
	 * Image bytes kept for rescaling on rotation; only the local-database branch of getAndSetImg
	 * assigns this field, so images shown by other paths are not rescaled in
	 * onConfigurationChanged.
	 */
	byte[] img;
	VideoView vv_item;
	MediaController mediaController;
	
	MediaPlayer mediaPlayer;
	String mapOfflineRadius = "";
	/**
	 * Zoom limits for the offline map; the maximum defaults to 20 and a record value of 0 is
	 * replaced by 20 in onCreate before it is passed to MapActivity.
	 */
	int mapOfflineZoomMax = 20;
	int mapOfflineZoomMin = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemdetails);
		// The helper is created before any image lookup below, because every background and button
		// image is read from the database by name.
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();

		// Styles the window's built-in title bar from global MyApplication settings; the bar is
		// reached as the parent view of android.R.id.title.
		setTitleColor(MyApplication.titleFontColor);
		TextView title = (TextView) findViewById(android.R.id.title);		
		title.setTypeface(MyApplication.titleFontType);
		title.setTextSize(MyApplication.titleFontSize);
		View titleBar = (View) title.getParent();
		titleBar.setBackgroundColor(MyApplication.titleBGColor);
		LayoutParams params = titleBar.getLayoutParams();
		params.height = MyApplication.titleBarHeight; 
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		
		final TextView descrView = (TextView) findViewById(R.id.itemdetails_t_descr);
		descrView.setTypeface(MyApplication.textFontType);
		descrView.setTextSize(MyApplication.textFontSize);
		descrView.setTextColor(MyApplication.cellFontColor);

		TextView priceView = (TextView) findViewById(R.id.itemdetails_t_prc);
		priceView.setTypeface(MyApplication.priceFontType);
		priceView.setTextSize(MyApplication.priceFontSize);
		priceView.setTextColor(MyApplication.cellFontColor);
		// The price stays hidden until onResume finds a non-empty price.
		priceView.setVisibility(View.GONE);
		View root = descrView.getRootView();
		root.setBackgroundColor(MyApplication.cellBGColor);
		// Local orientation flag used only for picking images here, separate from the field that
		// the playback listeners update.
		boolean fl_landscape = false;
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) fl_landscape = true;

	    // An empty image name means no custom background; the landscape variant is used only when
	    // the device is in landscape and a landscape name is also configured, otherwise the normal
	    // image is used in both orientations.
	    if(MyApplication.bkgndImgName.length()>0){
			fl_bkgndImg = true;
			if(MyApplication.bkgndImgHName.length()>0){
				fl_bkgndImgH = true;
			}
			ByteArrayInputStream inputStream;
			if(fl_landscape && fl_bkgndImgH){
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));	    		
			}else{
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
			}  			
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			root.setBackgroundDrawable(d);
		}
	    // Same choice for the title bar, which also takes the landscape height titleBarHeightH
	    // when the landscape image is used.
	    if(MyApplication.titleBkgndImgName.length()>0){
			fl_titleBkgndImg = true;
			if(MyApplication.titleBkgndImgHName.length()>0){
				fl_titleBkgndImgH = true;
			}
			ByteArrayInputStream inputStream;
			if(fl_landscape && fl_titleBkgndImgH){
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
				params = titleBar.getLayoutParams();
				params.height = MyApplication.titleBarHeightH; 				
			}else{
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
			}  			
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
		}
		Intent in = getIntent();
		p_id_kart = in.getStringExtra(KEY_P_ID);
		if (p_id_kart == null) {
			p_id_kart = "";
		}
		is_rcp = in.getStringExtra(KEY_IS_RCP);
		if (is_rcp == null) {
			is_rcp = "";
		}
		art = in.getStringExtra(KEY_ART);
		setTitle(in.getStringExtra(KEY_NAME));

		itemdetails_b_back = (Button) findViewById(R.id.itemdetails_b_back);
		// Both back buttons start hidden; they only forward to onBackPressed.
		itemdetails_b_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		itemdetails_b_back.setVisibility(Button.GONE);

		itemdetails_b_back2 = (Button) findViewById(R.id.itemdetails_b_back2);
		itemdetails_b_back2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		itemdetails_b_back2.setVisibility(Button.GONE);

		itemdetails_b_tobasket = (ImageButton) findViewById(R.id.itemdetails_b_tobasket);
		// Re-reads the article from the intent, adds it to the basket under the current catalog
		// id, and returns RESULT_OK so the caller can react before the screen closes.
		itemdetails_b_tobasket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = getIntent();
				String art = in.getStringExtra(KEY_ART);
				additem(art, ctlg);
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				onBackPressed();

			}
		});
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();
		// Button images are looked up by name in three steps: a locale-specific file such as
		// b_basket_en.png for English, then b_basket.png, then the bundled drawable. A zero-length
		// array from getImage counts as not found. The same pattern repeats for every button
		// below.
		String buttonImgName = "b_basket";
		String buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName+".png";
		buttonImgNameLocal = buttonImgNameLocal+".png";
		
		if(db.getImage(buttonImgNameLocal).length>0){
			ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
    		itemdetails_b_tobasket.setImageBitmap(bitmap);
		}else{
			if(db.getImage(buttonImgName).length>0){
				ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
	    		itemdetails_b_tobasket.setImageBitmap(bitmap);
			}else{			
				itemdetails_b_tobasket.setImageResource(R.drawable.basket64);
			}
		}		
		
		ib_video = (ImageButton)findViewById(R.id.ib_video);
		ib_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isIntentSafe = false;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(tempPath), "video/*");				

				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				isIntentSafe = activities.size() > 0;
				
				if(isIntentSafe){
					fl_notdeletenow = true;
					startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.al_NoVideoPlayersFound), Toast.LENGTH_LONG).show();	
				}				

				
			}
		});
		
		// Order records and recipes cannot be added to the basket.
		if (p_id_kart.length() > 0 || is_rcp.equals("true")) {
			itemdetails_b_tobasket.setVisibility(ImageButton.GONE);
		}
		itemdetails_b_sendsms = (ImageButton) findViewById(R.id.itemdetails_b_sendsms);
		itemdetails_b_sendsms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button serves two roles: with an '@' the email field is treated as a
				// mail address and a chooser is opened; otherwise it is a place that opens
				// MapActivity once coordinates exist, or is shown as plain text in a dialog when
				// they do not.
				if (email.contains("@")) {
					String mailbody = "";
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { email });
					i.putExtra(Intent.EXTRA_SUBJECT,
							"Android-приложение " + getString(R.string.app_name));
					i.putExtra(Intent.EXTRA_TEXT, mailbody);
					try {
						startActivity(Intent.createChooser(i,
								getString(R.string.t_MessageSending)));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.al_NoMailAppsFound),
								Toast.LENGTH_LONG).show();
					}
				} else {
					if (latitude != null && longitude != null) {
						Intent in = new Intent(getApplicationContext(),
								MapActivity.class);
						Bundle b = new Bundle();
						b.putString(KEY_ADDRESS, email);
						b.putDouble(KEY_LATITUDE, latitude);
						b.putDouble(KEY_LONGITUDE, longitude);
						b.putInt(KEY_ZOOMMAX, mapOfflineZoomMax);
						in.putExtras(b);
						// Request code 1 marks the map screen; onActivityResult handles only codes
						// 3 and 4, so its result is ignored.
						startActivityForResult(in, 1);
					}else{
			    		AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetails.this);
			    	    builder.setMessage(email)
			    	           .setCancelable(false)
			    	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	               public void onClick(DialogInterface dialog, int id) {}
			    	           });
			    	    AlertDialog alert = builder.create();
			    	    alert.show();
					}
				}
			}
		});
		buttonImgName = "b_sendmail";
		buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName+".png";
		buttonImgNameLocal = buttonImgNameLocal+".png";
		
		if(db.getImage(buttonImgNameLocal).length>0){
			ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
    		itemdetails_b_sendsms.setImageBitmap(bitmap);
		}else{
			if(db.getImage(buttonImgName).length>0){
				ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
	    		itemdetails_b_sendsms.setImageBitmap(bitmap);
			}else{			
				itemdetails_b_sendsms.setImageResource(R.drawable.b_sendmail);
			}
		}	

		itemdetails_b_call = (ImageButton) findViewById(R.id.itemdetails_b_call);
		itemdetails_b_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only pre-fills the dialer, so no call permission is needed; the
				// button is shown by onResume only when phone is non-empty.
				String url = "tel:" + phone;
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		buttonImgName = "b_call";
		buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName+".png";
		buttonImgNameLocal = buttonImgNameLocal+".png";
		
		if(db.getImage(buttonImgNameLocal).length>0){
			ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
    		itemdetails_b_call.setImageBitmap(bitmap);
		}else{			
			if(db.getImage(buttonImgName).length>0){
				ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
	    		itemdetails_b_call.setImageBitmap(bitmap);
			}else{			
				itemdetails_b_call.setImageResource(R.drawable.b_call);
			}
		}	

		itemdetails_b_appchange = (ImageButton) findViewById(R.id.itemdetails_b_appchange);
		itemdetails_b_appchange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the record's new app code as the AppCode setting, sets global flags so
				// the app reloads its data, and returns RESULT_FIRST_USER so the caller knows an
				// app switch was requested.
				db.addSetting("AppCode", newAppCode);
				MyApplication.updateAllAnyway = true;
				MyApplication.appChangePressed = true;
				Intent resultIntent = new Intent();
				setResult(RESULT_FIRST_USER, resultIntent);
				ItemDetails.this.onBackPressed();
			}
		});
		buttonImgName = "b_appchange";
		buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName+".png";
		buttonImgNameLocal = buttonImgNameLocal+".png";
		
		if(db.getImage(buttonImgNameLocal).length>0){
			ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
    		itemdetails_b_appchange.setImageBitmap(bitmap);
		}else{
			if(db.getImage(buttonImgName).length>0){
				ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
	    		itemdetails_b_appchange.setImageBitmap(bitmap);
			}else{			
				itemdetails_b_appchange.setImageResource(R.drawable.uground_pass_up64);
			}
		}

		itemdetails_b_audio = (ImageButton) findViewById(R.id.itemdetails_b_audio);
		itemdetails_b_audio.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick (View v) {
		    	// Toggles play and pause; fl_audio guards against a null mediaPlayer, since the
		    	// player exists only after an MP3 was prepared in onCreate.
		    	if(fl_audio){
		    		if(mediaPlayer.isPlaying()){
		    			mediaPlayer.pause();
		    		}else{
			    		mediaPlayer.start();
		    		}
		    	}
		    }
		});
		buttonImgName = "b_audio1";
		buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName+".png";
		buttonImgNameLocal = buttonImgNameLocal+".png";
		
		if(db.getImage(buttonImgNameLocal).length>0){
			ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
    		itemdetails_b_audio.setImageBitmap(bitmap);
		}else{
			if(db.getImage(buttonImgName).length>0){
				ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
	    		itemdetails_b_audio.setImageBitmap(bitmap);
			}else{			
				itemdetails_b_audio.setImageResource(R.drawable.b_audio1);
			}
		}
		// Hidden until an MP3 is successfully prepared.
		itemdetails_b_audio.setVisibility(ImageButton.GONE);
		
		addImg = (ImageButton) findViewById(R.id.cbx3cell_ib_addimg);
		addImg.setVisibility(View.VISIBLE);
		addImg.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick (View v) {
		    		launchImgPicker();
		    }
		});
		buttonImgName = "b_fotik";
		buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName+".png";
		buttonImgNameLocal = buttonImgNameLocal+".png";
		
		if(db.getImage(buttonImgNameLocal).length>0){
			ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
    		addImg.setImageBitmap(bitmap);
		}else{
			if(db.getImage(buttonImgName).length>0){
				ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
	    		addImg.setImageBitmap(bitmap);
			}else{			
				addImg.setImageResource(R.drawable.b_fotik);
			}
		}
		
		itemdetails_sv_main = (LockableScrollView) findViewById(R.id.itemdetails_sv_main);
		
					
		youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		myPlayerStateChangeListener = new MyPlayerStateChangeListener();
		myPlaybackEventListener = new MyPlaybackEventListener();
		myOnFullscreenListener = new MyOnFullscreenListener();
		fl_mustplay = false;
		fl_mustplay2 = false;
		fl_fullscreen = false;
		// Chooses the data source: an order id wins, then the recipe marker, then the plain
		// article lookup. addImgFromBytes repeats this choice to reload the record after storing a
		// new image.
		if (p_id_kart.length() > 0) {
			product_list = db.getPredprDetails(p_id_kart);
		} else {
			if (is_rcp.length()>0) {
				product_list = db.getRcpDetails(art);
			} else {
				product_list = db.getDetails(art);
			}			
		}
		ib_video.setVisibility(ImageButton.GONE);
		youTubeView.setVisibility(YouTubePlayerView.GONE);
		fl_notdeletenow = false;
		// Only the first record is used; an empty result leaves descr, prc and the contact fields
		// at their empty defaults and shows a toast.
		if (product_list.size() > 0) {
			descr = product_list.get(0).getDescr();
			prc = product_list.get(0).getPrc();
			newAppCode = product_list.get(0).getNewAppCode();

			if (prc == null) {
				prc = "";
			}

			fileName = product_list.get(0).getImage();
			// Dispatches on the last four characters of the media name, so it needs more than four
			// characters: for example "clip.mp4" yields ".mp4" and takes the server video path,
			// while "song.mp3" takes the audio path.
			if(fileName.length()>4){
				String fileExt = fileName.substring(fileName.length()-4);				
				if(fileExt.equals(".mp3")){
					byte[] audioBytes = db.getImage(fileName);
					if(audioBytes.length>0){
						try {					
							// The player reads the audio from a temporary file via its descriptor
							File tempMp3 = File.createTempFile("temp", "mp3", this.getCacheDir());
							// The temp file is written in full and closed before the player opens
							// it; prepare() is synchronous, so the audio button can be shown right
							// after it. Any IOException leaves fl_audio false and the button
							// hidden.
							tempMp3.deleteOnExit();
							FileOutputStream fos = new FileOutputStream(tempMp3);
							fos.write(audioBytes);
							fos.close();
							mediaPlayer = new MediaPlayer();
							FileInputStream fis = new FileInputStream(tempMp3);
							mediaPlayer.setDataSource(fis.getFD());
							fis.close();
					        mediaPlayer.prepare();
					        fl_audio = true;
					        itemdetails_b_audio.setVisibility(ImageButton.VISIBLE);
					    } catch (IOException ex) {
					        ex.printStackTrace();
					    }
					}
				}else if(fileExt.equals(".mp4") || fileExt.equals(".3gp") || fileExt.equals(".mov")){
					// Video needs both a network and a reachable host; each missing condition has
					// its own toast.
					if(JSONHelper.isNetworkAvailable(getApplicationContext())){
						if(MyApplication.hostReachable){
							tempPath = "http://server.example/ws/carprc.svc/VideoFileSave/"+MyApplication.appcode+"/"+MyApplication.usercode+"/"+fileName;
	
							// Asks the server to save a playable copy of the file; the JSON reply
							// has Result, then FileName on success or ErrorText on failure. On
							// success tempPath is rewritten to the file URL, the video button
							// appears, and fl_videoFileSaved arranges deletion in onPause.
							new AsyncTask<String, Integer, String>() {
								@Override
								protected String doInBackground(String... url) {
									return JSONHelper.JSONStringGet(url[0]);
								}

								@Override
								protected void onPostExecute(String json) {
									try {
										JSONObject jObject = new JSONObject(json);
										boolean result = jObject.getBoolean("Result");
										if (result) {
											fl_videoFileSaved = true;
											String tempFileName = jObject.getString("FileName");
											tempPath = "http://server.example/video/"+tempFileName;
											ib_video.setVisibility(ImageButton.VISIBLE);
										} else {
											String errorText = jObject.getString("ErrorText");
											Toast.makeText(getApplicationContext(),
													getString(R.string.al_VideoReceivingError_)+" "+errorText,
													Toast.LENGTH_LONG).show();
										}	
						
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(getApplicationContext(),
												getString(R.string.al_ServerConnectionError_)+" "+e.getLocalizedMessage(),
												Toast.LENGTH_LONG).show();			
									}					
								}
							}.execute(tempPath);
						}else{
							Toast.makeText(getApplicationContext(),
									getString(R.string.al_NoHostConnection),
									Toast.LENGTH_LONG).show();						
						}
					}else{
						Toast.makeText(getApplicationContext(),
								getString(R.string.al_InternetRequiredForVideo),
								Toast.LENGTH_LONG).show();								
					}
					
				}else{
					if(fileName.length()>=41){
						if(fileName.substring(0, 7).equals("http://") || fileName.substring(0, 8).equals("https://")){
							if(JSONHelper.isNetworkAvailable(getApplicationContext())){
								// The lookbehind requires the id to follow watch?v=, /videos/ or
								// embed/ and stops at #, & or ?, so watch?v=abc123&t=10s yields
								// abc123.
								Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
							    Matcher matcher = compiledPattern.matcher(fileName);
							    if(matcher.find()){
							    	youtubeId = matcher.group();
									youTubeView.setVisibility(YouTubePlayerView.VISIBLE);
									String developer_key = getResources()
											.getString(R.string.developer_key);
									// Initialization is asynchronous; onInitializationSuccess
									// later receives the player and cues youtubeId.
									youTubeView.initialize(developer_key, this);
									youTubeView.setBackgroundResource(android.R.color.transparent);
							    }else{
									Toast.makeText(getApplicationContext(),
											getString(R.string.al_WrongYoutubeAddress),
											Toast.LENGTH_LONG).show();				    	
							    }
							}else{
								Toast.makeText(getApplicationContext(),
										getString(R.string.al_InternetRequiredForVideo),
										Toast.LENGTH_LONG).show();
							}						
						}else{
							getAndSetImg();
						}	
					}else{
						getAndSetImg();
					}
				}
			}

			phone = product_list.get(0).getPhone();
			email = product_list.get(0).getEmail();
			latStr = product_list.get(0).getLat();
			longStr = product_list.get(0).getLong();
			ctlg = product_list.get(0).getCtlg();
			mapOfflineRadius = product_list.get(0).mapOfflineRadius;
			mapOfflineZoomMin = product_list.get(0).mapOfflineZoomMin;
			mapOfflineZoomMax = product_list.get(0).mapOfflineZoomMax;
			// A stored maximum zoom of 0 means unset and falls back to 20.
			if(mapOfflineZoomMax==0) mapOfflineZoomMax = 20;
			
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.al_ItemDescrNotFound), Toast.LENGTH_LONG).show();
		}		
		
		// A non-empty email without '@' switches the send button to map mode with a maps icon.
		// Stored coordinates enable it at once; otherwise the button is disabled while
		// GeoCoderAnswer resolves the SellerRegion setting plus the place text. With no network or
		// host, it stays disabled.
		if(email.length()>0){
			if(!email.contains("@")){
				latitude = null;
				longitude = null;
				buttonImgName = "b_maps";
				buttonImgNameLocal = buttonImgName+"_"+Locale.getDefault().getLanguage();
				buttonImgName = buttonImgName+".png";
				buttonImgNameLocal = buttonImgNameLocal+".png";
				
				if(db.getImage(buttonImgNameLocal).length>0){
					ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
		    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
		    		itemdetails_b_sendsms.setImageBitmap(bitmap);
				}else{
					if(db.getImage(buttonImgName).length>0){
						ByteArrayInputStream buttonImageInputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
			    		Bitmap bitmap = BitmapFactory.decodeStream(buttonImageInputStream);
			    		itemdetails_b_sendsms.setImageBitmap(bitmap);
					}else{			
						itemdetails_b_sendsms.setImageResource(R.drawable.google_maps_icon64);
					}
				}

			
				if(latStr.length()>0 && longStr.length()>0){
					latitude = Double.parseDouble(latStr);
					longitude = Double.parseDouble(longStr);
					itemdetails_b_sendsms.setEnabled(true);
				}else{
					if(JSONHelper.isNetworkAvailable(getApplicationContext())){
						if(MyApplication.hostReachable){
							itemdetails_b_sendsms.setEnabled(false);
							String region = db.getSetting("SellerRegion");
							new GeoCoderAnswer().execute(region + " " + email);
									
						}
					}
				}
			}		
			// Any non-empty email or place makes the button visible and marks the button bar for
			// padding in onResume.
			itemdetails_b_sendsms.setVisibility(ImageButton.VISIBLE);
			buttons_shown = true;
		}
		
		if (MyApplication.fl_jumping) {
			JumpHelper.stopJumping(this);
		}

	}
	 /**
	  * Loads the item picture either from the server asynchronously or straight from the database,
	  * depending on the global downloadImage flag; only the database path stores the bytes in the
	  * img field.
	  */
	 public void getAndSetImg(){
		 if(MyApplication.downloadImage){
			if(JSONHelper.isNetworkAvailable(getApplicationContext())){
				if(MyApplication.hostReachable){
		 			new UpdateDetailImageFromServer().execute(fileName);
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.al_NoInternetConnection), Toast.LENGTH_LONG).show();							
				}
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.al_NoInternetConnection), Toast.LENGTH_LONG).show();		
			}
		 }else{
			 img = db.getImage(fileName);
			 setImg(img);
		 }
	 }
	 
	 /**
	  * Scales the picture to fit the screen width and at most a third of the screen height,
	  * keeping its aspect ratio. For a 1600x1200 image on a 1080x1920 screen, width becomes 1080
	  * and height 810, then height is capped to 1920/3 = 640 with width 853. Zero-length bytes
	  * show nothing.
	  */
	 public void setImg(byte[] img){
			if(img.length!=0){
				ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);				
				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;
	
				int newWidth = bitmap.getWidth();
				int newHeight = bitmap.getHeight();

				float rate = (float)newWidth / newHeight;
				if(newWidth > screenWidth){
					newWidth = screenWidth;
					newHeight = Math.round(newWidth / rate);
				}
				// screenHeight / 3 is integer division, so Math.round only receives an already
				// truncated value.
				if(newHeight > Math.round(screenHeight / 3)){
					newHeight = Math.round(screenHeight / 3);
					newWidth = Math.round(newHeight * rate);
				}
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
				iv_item = (ImageView) findViewById(R.id.itemdetails_iv_item);
				iv_item.setImageBitmap(newBitmap);				
			}
	 }
	 
	 /**
	  * Fetches image bytes by file name for the current app code. Every failure, from connection
	  * or URI errors to stream read errors, produces an empty array, which onPostExecute reports
	  * with a toast instead of a picture.
	  */
	 public class UpdateDetailImageFromServer extends
		AsyncTask<String, Integer, byte[]> {


		@Override
		protected byte[] doInBackground(String... fileNames) {
			byte[] img = new byte[0];
			InputStream stream = null;
			String url = "http://test21.server.example/ws/carprc.svc/GetImageMobile/"+MyApplication.appcode+"/"+fileNames[0];
			try {
				stream = JSONHelper.getHttpConnection(url);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			if (stream != null) {
				try {
					img = JSONHelper.streamToBytes(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return img;
		}

		@Override
		protected void onPreExecute() {
			// The progress bar is found here rather than in onCreate, so pb_item is only set once
			// a download has started.
			pb_item = (ProgressBar) findViewById(R.id.itemdetails_pb_item);
			pb_item.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(byte[] img) {
			pb_item.setVisibility(ProgressBar.GONE);
			if(img.length>0){
				setImg(img);
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.al_imageLoadFailed), Toast.LENGTH_LONG).show();
			}
		}
	 }

	/**
	 * Asks the server to remove its temporary video copy; tempPath is overwritten with the delete
	 * request, so the playable URL is no longer available after this. fl_videoFileSaved is cleared
	 * only on a confirmed success, so a failed delete is retried on the next onPause.
	 */
	public void deleteTempFile(){
		tempPath = "http://server.example/ws/carprc.svc/VideoFileDelete/"+MyApplication.appcode+"/"+MyApplication.usercode+"/"+fileName;
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... url) {
				return JSONHelper.JSONStringGet(url[0]);
			}

			@Override
			protected void onPostExecute(String json) {
				try {										
					JSONObject jObject = new JSONObject(json);
					boolean result = jObject.getBoolean("Result");
					if (result) {
						fl_videoFileSaved = false;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.al_TempFileDelFailed),
								Toast.LENGTH_LONG).show();
					}			 
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							getString(R.string.al_ServerConnectionError_)+" "+e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute(tempPath);
	}	
	
	/**
	 * Runs on every return to the screen: fills description and price, sets up editing, and
	 * decides which buttons are visible. Calling unescape again is harmless, since its output no
	 * longer contains the literal backslash-n sequence.
	 */
	@Override
	public void onResume() {
		super.onResume();
		descr = unescape(descr);
		t_descr = (TextView) findViewById(R.id.itemdetails_t_descr);
		t_prc = (TextView) findViewById(R.id.itemdetails_t_prc);

		t_descr.setText(descr);
		// The Currency setting is appended only when non-empty, for example "150" with "USD" gives
		// "150 USD".
		if (prc.length()>0) {
			String cur_name = db.getSetting("Currency");
			if(cur_name.length()>0)
				t_prc.setText(prc+" "+cur_name);
			else
				t_prc.setText(prc);
			t_prc.setVisibility(TextView.VISIBLE);
			buttons_shown = true;
		}		
		// Links are added after the text is set, so phone numbers, mail addresses and web
		// addresses in the description become clickable.
		Linkify.addLinks(t_descr, Linkify.ALL);
		if (MyApplication.canEdit) {
			t_descr.setBackgroundColor(Color.LTGRAY);
			// In edit mode a long press opens a text dialog prefilled with the shown description;
			// OK updates the view and writes the text into tov_art.t_description for the current
			// article, using a fresh DatabaseHelper. Returning false lets the long click continue
			// to other handling.
			t_descr.setOnLongClickListener( new OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View view) {

    				LayoutInflater li = LayoutInflater.from(ItemDetails.this);
    				View promptsView = li.inflate(R.layout.stringedit, null);
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemDetails.this);
    				alertDialogBuilder.setView(promptsView);
    				final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
    				final TextView tv = (TextView) view;
    				String descr = tv.getText().toString();
    				userInput.setText(descr);    				
    				alertDialogBuilder.setCancelable(false);
    				alertDialogBuilder.setPositiveButton("OK",
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,
    									int id) {
    								String newText = userInput.getText().toString();
    								tv.setText(newText);
    								db = new DatabaseHelper(getApplicationContext());
    								db.getWritableDatabase();
    								db.stringUpdate("tov_art", "t_article", "t_description", art, newText);
    							}
    						});
    				alertDialogBuilder.setNegativeButton("Cancel",
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,
    									int id) {
    								dialog.cancel();
    							}
    						});
    				AlertDialog alertDialog = alertDialogBuilder.create();
    			    // Asks for the soft keyboard to open with the dialog so editing can start at
    			    // once.
    			    alertDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);    
    				alertDialog.show();                

			        return false;
			    }
			});
		}
		db.close();
		// Without a price the basket button is hidden even for plain catalog items.
		if (prc.length() == 0) {
			itemdetails_b_tobasket.setVisibility(ImageButton.GONE);
		} else {
			buttons_shown = true;
		}
		if(MyApplication.canEdit){
			addImg.setVisibility(View.VISIBLE);
		}else{
			addImg.setVisibility(View.GONE);			
		}
		if (phone.length() > 0) {
			itemdetails_b_call.setVisibility(ImageButton.VISIBLE);
			buttons_shown = true;
		}
		// The app-change button appears only when a new app code exists and the host is reachable,
		// because switching reloads data from the server.
		if (newAppCode != null && newAppCode.length() > 0) {
			if(JSONHelper.isNetworkAvailable(getApplicationContext())){
				if(MyApplication.hostReachable){
					itemdetails_b_appchange.setVisibility(ImageButton.VISIBLE);
				}
			}
		}
		// Adds 5 dp of bottom padding to the button bar when any button or the price is shown; at
		// density 2.0 this is (int)(5*2.0+0.5) = 10 pixels.
		if(buttons_shown){
	    	RelativeLayout buttonsBar=(RelativeLayout) findViewById(R.id.itemdetails_rl_buttons);
    		int sizeInDp = 5;
    		float scale = getResources().getDisplayMetrics().density;
    		int dpAsPixels = (int) (sizeInDp*scale + 0.5f);
    		buttonsBar.setPadding(0,0,0,dpAsPixels);
		}
	    // Scrolls back to the top whenever the screen resumes.
	    itemdetails_sv_main.smoothScrollTo(0, 0);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
		// Deletes the server video copy when leaving the screen, unless the copy was just handed
		// to an external player.
		if(vv_item!=null){
			vv_item.stopPlayback();
		}
		if(fl_videoFileSaved && !fl_notdeletenow) deleteTempFile();
	}

	@Override
	public void onDestroy() {
		// Frees the native player created for MP3 items before the activity is destroyed.
		if(mediaPlayer!=null){
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Increments the basket quantity for the article in the given catalog when it is already
	 * present, otherwise adds it as a new entry.
	 */
	public void additem(String art, String ctlg) {
		int qnt;
		db = new DatabaseHelper(getApplicationContext());
		qnt = db.getQnt(art, ctlg);
		if (db.getQnt(art, ctlg) > 0) {
			db.updQnt(art, ctlg, qnt + 1);
		} else {
			db.addItem(art, ctlg);
		}

	}

	/**
	 * Turns each literal backslash followed by n into a real line break; in the replacement the
	 * backslash escapes the newline, so "a\nb" as typed text becomes two lines.
	 */
	private String unescape(String description) {
		return description.replaceAll("\\\\n", "\\\n");

	}
	
    /**
     * Only the three listed reasons produce a toast; other failures leave the player area visible
     * but empty.
     */
    @Override
    public void onInitializationFailure(Provider provider,
                                        YouTubeInitializationResult errorReason) {
        if (errorReason == YouTubeInitializationResult.DEVELOPER_KEY_INVALID) {
        	Toast.makeText(this, "Initialization Fail- key invalid", Toast.LENGTH_LONG).show();             
        } else if (errorReason == YouTubeInitializationResult.SERVICE_INVALID) {
        	Toast.makeText(this, "Initialization Fail- Service invalid", Toast.LENGTH_LONG).show();             
        } else if (errorReason == YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE) {
            Toast.makeText(this, "Initialization Fail- invalid application", Toast.LENGTH_LONG).show();             
        }
    }


    @Override
    public void onInitializationSuccess(Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        // A restored player keeps its earlier listeners and video, so setup runs only on a fresh
        // initialization.
        if (!wasRestored) {
            youTubePlayer = player;
            youTubePlayer.setPlayerStateChangeListener(myPlayerStateChangeListener);
            youTubePlayer.setPlaybackEventListener(myPlaybackEventListener);
            youTubePlayer.setOnFullscreenListener(myOnFullscreenListener);
            int controlFlags = youTubePlayer.getFullscreenControlFlags();
            // Adds the always-fullscreen-in-landscape flag to the player's existing flags instead
            // of replacing them; cueVideo loads the video without starting playback.
            controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
            youTubePlayer.setFullscreenControlFlags(controlFlags);
            youTubePlayer.cueVideo(youtubeId);
        }
    }
    
    /**
     * Keeps fl_mustplay2 equal to the playing state and locks the scroll view while a
     * non-fullscreen video plays, unlocking it on pause or stop.
     */
    private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
        private void updateLog(String prompt) {
        }

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onPaused() {
        	fl_mustplay2 = false;
            if(!itemdetails_sv_main.isScrollable())
                itemdetails_sv_main.setScrollingEnabled(true);
        }

        @Override
        public void onPlaying() {
        	fl_mustplay2 = true;
            // In landscape the view scrolls so the player's top edge is at the top, in portrait
            // back to the start; scrolling is then disabled so the player cannot be scrolled away
            // while playing.
            if(!fl_fullscreen){
                Configuration config = getResources().getConfiguration();
        	    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) fl_landscape = true;
        	    else fl_landscape = false;
                if(fl_landscape)
                    itemdetails_sv_main.scrollTo(0, youTubeView.getTop());
                else
                    itemdetails_sv_main.scrollTo(0, 0);                
            	itemdetails_sv_main.setScrollingEnabled(false);
            }
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }

        @Override
        public void onStopped() {
        	fl_mustplay2 = false;
            if(!itemdetails_sv_main.isScrollable())
                itemdetails_sv_main.setScrollingEnabled(true);
        }
    }

    /**
     * Mirrors the playback listener for start and end events; an ad start also counts as playing,
     * so a fullscreen switch during an ad resumes playback.
     */
    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener{
        private void updateLog(String prompt) {
        }

        @Override
        public void onAdStarted() {
        	fl_mustplay2 = true;
        }

        @Override
        public void onError(ErrorReason reason) {
        }

        @Override
        public void onLoaded(String videoId) {
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onVideoEnded() {
        	fl_mustplay2 = false;
            if(!itemdetails_sv_main.isScrollable())
                itemdetails_sv_main.setScrollingEnabled(true);
        }

        @Override
        public void onVideoStarted() {
        	fl_mustplay2 = true;
            if(!fl_fullscreen){
                Configuration config = getResources().getConfiguration();
        	    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) fl_landscape = true;
        	    else fl_landscape = false;
                if(fl_landscape)
                    itemdetails_sv_main.scrollTo(0, youTubeView.getTop());
                else
                    itemdetails_sv_main.scrollTo(0, 0);                
            	itemdetails_sv_main.setScrollingEnabled(false);
            }
        }
    }

    /**
     * Records the fullscreen state and, when a rotation during playback or the current playback
     * state asks for it, clears that flag and resumes play after a delay. fl_mustplay is checked
     * first, so at most one DelayAndPlay starts per switch.
     */
    private final class MyOnFullscreenListener implements YouTubePlayer.OnFullscreenListener{
        @Override
        public void onFullscreen(boolean _isFullscreen) {
        	fl_fullscreen = _isFullscreen;
        	if(fl_mustplay){
        		// Если воспроизведение указано как необходимое --> запускает поток выжидания 1 секунды и потом стартует видео
        		fl_mustplay = false;
        		new DelayAndPlay().execute();
        	}else{
        		if(fl_mustplay2){
        			fl_mustplay2 = false;
            		new DelayAndPlay().execute();
        		}
        	}
        }
    }

	/**
	 * Waits one second on a background thread and then calls play on the UI thread; an interrupt
	 * only restores the interrupt flag, and play still follows.
	 */
	private class DelayAndPlay extends AsyncTask< Void, Void, Boolean>{

	    @Override
	    protected void onPreExecute(){}

	    
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	        return true;
		}

	    protected void onProgressUpdate() {}

	    @Override
	    protected void onPostExecute(Boolean result) {
			youTubePlayer.play();			
	    }

	}

    
    /**
     * On rotation, a visible playing YouTube video is marked to resume; otherwise the stored image
     * is rescaled to the new screen size with the same rule as setImg. Both orientation branches
     * do the same work and differ only in the orientation they match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        	Bitmap bitmap;
        	if(youTubeView.getVisibility()==YouTubePlayerView.VISIBLE){
	        	if(youTubePlayer!=null){
	        		if(youTubePlayer.isPlaying()){	        		
	        		// Запись необходимости авто-повторения воспроизведения Youtube при определении ориентации
	        			fl_mustplay = true;
	        		}
	        	}
        	}else{
        		// img is null until the database path of getAndSetImg runs, so downloaded or
        		// YouTube items skip rescaling.
        		if(img!=null){
        			ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
        			bitmap = BitmapFactory.decodeStream(inputStream);
        			
        			DisplayMetrics dm = new DisplayMetrics();
        			getWindowManager().getDefaultDisplay().getMetrics(dm);				
        			int screenWidth = dm.widthPixels;
        			int screenHeight = dm.heightPixels;

        			int newWidth = bitmap.getWidth();
        			int newHeight = bitmap.getHeight();

        			float rate = (float)newWidth / newHeight;
        			if(newWidth > screenWidth){
        				newWidth = screenWidth;
        				newHeight = Math.round(newWidth / rate);
        			}
        			if(newHeight > Math.round(screenHeight / 3)){
        				newHeight = Math.round(screenHeight / 3);
        				newWidth = Math.round(newHeight * rate);
        			}        			
        			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        			iv_item = (ImageView) findViewById(R.id.itemdetails_iv_item);
        			iv_item.setImageBitmap(newBitmap);
			
    			}
        	}
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	Bitmap bitmap;
        	if(youTubeView.getVisibility()==YouTubePlayerView.VISIBLE){
	        	if(youTubePlayer!=null){
	        		if(youTubePlayer.isPlaying()){	        		
	        			fl_mustplay = true;
	        		}
	        	}
        	}else{
        		if(img!=null){
        			ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
        			bitmap = BitmapFactory.decodeStream(inputStream);
        			
        			DisplayMetrics dm = new DisplayMetrics();
        			getWindowManager().getDefaultDisplay().getMetrics(dm);				
        			int screenWidth = dm.widthPixels;
        			int screenHeight = dm.heightPixels;

        			int newWidth = bitmap.getWidth();
        			int newHeight = bitmap.getHeight();

        			float rate = (float)newWidth / newHeight;
        			if(newWidth > screenWidth){
        				newWidth = screenWidth;
        				newHeight = Math.round(newWidth / rate);
        			}
        			if(newHeight > Math.round(screenHeight / 3)){
        				newHeight = Math.round(screenHeight / 3);
        				newWidth = Math.round(newHeight * rate);
        			}        			
        			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        			iv_item = (ImageView) findViewById(R.id.itemdetails_iv_item);
        			iv_item.setImageBitmap(newBitmap);			
    			}
        	}
    	}
	    // Orientation is read again from the current configuration before swapping the title and
	    // background images.
	    boolean fl_landscape = false;
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) fl_landscape = true;
	     
    	// Images are swapped only when both a normal and a landscape variant exist; the title
    	// height is also switched between titleBarHeightH and titleBarHeight.
    	if(fl_titleBkgndImg && fl_titleBkgndImgH){
	    	TextView title = (TextView) findViewById(android.R.id.title);
	    	View titleBar = (View) title.getParent();
			LayoutParams params;
			ByteArrayInputStream inputStream;
			if(fl_landscape){
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
				params = titleBar.getLayoutParams();
				params.height = MyApplication.titleBarHeightH;
			}else{
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
				params = titleBar.getLayoutParams();
				params.height = MyApplication.titleBarHeight;
			}  			
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
	    }
    	
    	if(fl_bkgndImg && fl_bkgndImgH){
	    	final TextView descrView = (TextView) findViewById(R.id.itemdetails_t_descr);
    		View root = descrView.getRootView();
			ByteArrayInputStream inputStream;
			if(fl_landscape){
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
			}else{
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
			}  
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			root.setBackgroundDrawable(d);
    	}
    }
    
	/**
	 * Offers two sources; the request codes 3 for gallery and 4 for camera tell onActivityResult
	 * how to read the result.
	 */
	public void launchImgPicker(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.al_addImg));
		alertDialogBuilder.setMessage(getString(R.string.al_addImgSelectSource));
		alertDialogBuilder.setPositiveButton(getString(R.string.al_addImgGallery), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
               Intent intent = new Intent();
               intent.setType("image/*");
               intent.setAction(Intent.ACTION_GET_CONTENT);
               startActivityForResult(Intent.createChooser(intent, getString(R.string.al_selectImage)),3);
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.al_addImgCamera), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(pictureActionIntent,4);
			}  		
		});
		alertDialogBuilder.show();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled picker usually returns null data, so nothing is done then.
		if(data!=null){
			Bitmap photo;
			if(requestCode==3){
				if (resultCode==RESULT_OK){                    
					Uri selectedImageUri = data.getData();
					addImgFromUri(selectedImageUri, "");
				}
			}else if(requestCode==4){
				if(resultCode==RESULT_OK){
					// The camera may return a small bitmap under the "data" extra; it is
					// re-encoded as PNG and stored with orientation "0", meaning no rotation. A
					// result with neither that extra nor any extras is read from its data Uri
					// instead.
					if(data.hasExtra("data")){
						photo = (Bitmap) data.getExtras().get("data");
						if(photo!=null){
	    					ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    					photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    					byte[] byteArray = stream.toByteArray();
	    					if (byteArray.length>0) {
	    						addImgFromBytes(byteArray, "0");
	    					}else{
	    						// No usable thumbnail: fall back to the latest image in the gallery
	    						addLastSavedImg();
	    					}
						}else{
							// No usable thumbnail: fall back to the latest image in the gallery
							addLastSavedImg();
						}
					}else{
						if(data.getExtras()==null){
    						addImgFromUri(data.getData(), "");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finds the most recently added image in shared storage: rows are sorted by date_added
	 * ascending and the loop keeps the last row's path and orientation. The orientation is passed
	 * on so checkImgSize can rotate the picture.
	 */
	void addLastSavedImg(){
		final String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cursor = ItemDetails.this.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				"date_added",
				null,
				"date_added ASC");
		if(cursor!=null){
			if(cursor.moveToFirst()){
				Uri uri;
				String orientStr;
				do{
					uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					orientStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
						
			    }while(cursor.moveToNext());
				cursor.close();
				// Plain file paths get the file:// scheme
				String uriString = uri.toString();
				if(uriString.length()>=7){
					if(!uriString.substring(0, 7).equals("file://")){
						uri = Uri.parse("file://"+uriString);
					}
				}
				addImgFromUri(uri,orientStr);
			}else{
				cursor.close();
			}
		}
	}
	/**
	 * Reads the whole content behind the Uri and passes it on with its orientation; an unopenable
	 * Uri or a read error stops here without changing anything.
	 */
	public void addImgFromUri(Uri uri, String orientStr){
		InputStream iStream = null;
	    try {
			iStream =  getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
	    byte[] img = new byte[0];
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
	 * Stores the new picture under the item's image name in tov_art. A new name of the current
	 * milliseconds plus ".jpg" is created when the item has no image yet or when its image name
	 * equals t_imageprev. The record is then reloaded and the stored image displayed.
	 */
	public void addImgFromBytes(byte[] img, String orientStr){
		String t_article = getIntent().getStringExtra(KEY_ART);
		String t_image = db.stringGet("tov_art", "t_article", "t_image", t_article);
		String t_imageprev = db.stringGet("tov_art", "t_article", "t_imageprev", t_article);
		if(t_image.length()==0){
			long time = System.currentTimeMillis();
			t_image = String.valueOf(time) + ".jpg";
			db.stringUpdate("tov_art", "t_article", "t_image", t_article, t_image);			
		}else{
			if(t_image.equals(t_imageprev)){
				long time = System.currentTimeMillis();
				t_image = String.valueOf(time) + ".jpg";				
				db.stringUpdate("tov_art", "t_article", "t_image", t_article, t_image);							
			}
		}
		byte[] resizedImg = checkImgSize(img, orientStr);
		db.setImage(resizedImg, t_image);
		if (p_id_kart.length() > 0) {
			product_list = db.getPredprDetails(p_id_kart);
		} else {
			if (is_rcp.length()>0) {
				product_list = db.getRcpDetails(art);
			} else {
				product_list = db.getDetails(art);
			}			
		}
		if (product_list.size() > 0) {
			fileName = product_list.get(0).getImage();
			descr = product_list.get(0).getDescr();
		}
		img = db.getImage(fileName);
		setImg(img);
	}
	
	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1; the caller closes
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
	 * Measures the image without decoding pixels, swaps the sides so the longer one counts as
	 * height, and only when it exceeds 1280x720 decodes it downsampled, rotates by orientStr
	 * degrees and re-encodes it as JPEG at quality 90. Images already within bounds are returned
	 * unchanged, without rotation.
	 */
	public byte[] checkImgSize(byte[] img, String orientStr){
		ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);

		int imgWidth = bmpFactoryOptions.outWidth;
		int imgHeight = bmpFactoryOptions.outHeight;

		if(imgWidth>imgHeight){
			imgWidth = bmpFactoryOptions.outHeight;
			imgHeight = bmpFactoryOptions.outWidth;
		}
		
	    int maxHeight = 1280;
	    int maxWidth = 720;
	    if(imgHeight>maxHeight || imgWidth>maxWidth){
	    	float rate = (float)imgHeight / imgWidth;
	    	// For a 4000x3000 photo, height 4000 and width 3000 give ratios ceil(3.125) = 4 and
	    	// ceil(4.17) = 5; the height excess 2720 is larger than the width excess 2280, so
	    	// inSampleSize 4 decodes it at 1000x750.
	    	int heightRatio = (int)Math.ceil(imgHeight/(float)maxHeight);
	    	int widthRatio = (int)Math.ceil(imgWidth/(float)maxWidth);
	    	if(imgHeight - maxHeight > imgWidth - maxWidth){
	    		imgHeight = maxHeight;
	    		imgWidth = Math.round(imgHeight/rate);
	    		bmpFactoryOptions.inSampleSize = heightRatio;
	    	}else{
	    		imgWidth = maxWidth;
	    		imgHeight = Math.round(imgWidth*rate);
	    		bmpFactoryOptions.inSampleSize = widthRatio;
	    	}	    		    	
	    	bmpFactoryOptions.inJustDecodeBounds = false;
	    	bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img), null, bmpFactoryOptions);
			// An empty orientation or "0" means no rotation; otherwise the value is parsed as
			// degrees and the bitmap is redrawn through a rotation matrix.
			if(orientStr.length()>0 && !orientStr.equals("0")){
				int dgr = Integer.parseInt( orientStr );
				Matrix matrix = new Matrix();
				matrix.postRotate(dgr);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}    		
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			img = stream.toByteArray();
	    }		
	    return img;
	}

	/**
	 * Resolves a place text to coordinates with the platform Geocoder, asking for one result.
	 * onPreExecute clears the coordinates so the map cannot open with stale values, and
	 * onPostExecute sets them and re-enables the send button only when an address was found. A
	 * failed or empty lookup leaves the button disabled.
	 */
	public class GeoCoderAnswer extends
			AsyncTask<String, Integer, List<Address> > {
		@Override
		protected List<Address> doInBackground(String... addresses) {
			List<Address> addresslist = null;			
			if(JSONHelper.isNetworkAvailable(getApplicationContext()))
				if(MyApplication.hostReachable){
					Geocoder geocoder = new Geocoder(getApplicationContext());
					try {
						addresslist = geocoder.getFromLocationName(addresses[0], 1);
					} catch (IOException e) {						
						e.printStackTrace();
					}
				}
			return addresslist;
		}
  
		@Override
		protected void onPreExecute() {
			latitude = null;
			longitude = null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(List<Address> addresslist) {
			if (addresslist != null && addresslist.size() > 0) {
				latitude = addresslist.get(0).getLatitude();
				longitude = addresslist.get(0).getLongitude();
				itemdetails_b_sendsms.setEnabled(true);
			}

		}
	}
    
    
}
