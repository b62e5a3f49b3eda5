/*
 * Shows one level of a group tree for the parent id passed in the "p_id" extra, with search, a
 * basket shortcut and, when MyApplication.canEdit is set, adding, renaming, deleting and attaching
 * images to groups. onCreate styles the title bar, the backgrounds and the buttons from images
 * stored in DatabaseHelper. onResume calls showitems, which reloads the rows and rebuilds the
 * parallel lists handed to FullScreenImage. Row taps open ItemDetails, a nested Combobox2 or
 * Combobox3. onActivityResult routes results by request code: 1 for child screens, 3 and 4 for
 * gallery and camera images, 5 for the full-screen viewer.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * State here is shared between the lifecycle callbacks, the list listeners built in showitems and
 * the image result handlers, so most fields are read in one place and written in another.
 */
public class Combobox2 extends Activity {
	/**
	 * Assigned in showitems, so onPause, refreshRow and the other row helpers depend on onResume
	 * having run showitems first.
	 */
	ListView combobox2_listview;
	Button combobox2_b_back;
	ImageButton combobox2_b_basket, combobox2_b_new;
	ImageButton combobox2_b_search;
	EditText combobox2_tb_search;
	
	/**
	 * Replaced by a fresh helper in showitems and in the rename handler; showitems closes it once
	 * the rows have been read.
	 */
	DatabaseHelper db;
	/**
	 * Holds only the group built by the "new" dialog before it is passed to addCbx2.
	 */
	Cbx2Model pm;
	
	/**
	 * Position of the row to restore and to open in the viewer. onPause saves the first visible
	 * position here, a viewer result stores resultCode minus one, and showitems uses it to pick
	 * which row's image and arrow state to pass on.
	 */
	int index = 0;
	/**
	 * ids, imgprevnames, screensTo, idsTo and namesTo are rebuilt together in showitems with one
	 * entry per row in list order, so a position indexes all five.
	 */
	ArrayList<String> ids;
	ArrayList<String> imgprevnames;
	ArrayList<Integer> screensTo;
	ArrayList<String> idsTo;
	ArrayList<String> namesTo;
	/**
	 * Refreshed from the intent on every onResume and sent to the viewer as KEY_SELFIDTO.
	 */
	String p_id;
	
	boolean isEditingCell = false;
	/**
	 * Id of the row that the next gallery or camera result is written to; set by launchImgPicker
	 * and also read by onBackPressed.
	 */
	String editingCellId = "";
	String currentEditTextValue;
	
	/**
	 * When true, the next back press only clears this flag and does nothing else.
	 */
	boolean catchBackButton = false;
	
	/**
	 * Set in onCreate when MyApplication holds a non-empty image name. The "H" flags mark that a
	 * landscape variant exists, and onConfigurationChanged swaps images only when both flags of a
	 * pair are set.
	 */
	boolean fl_titleBkgndImg = false;
	boolean fl_titleBkgndImgH = false;
	boolean fl_bkgndImg = false;
	boolean fl_bkgndImgH = false;
	
	/**
	 * Limits the no-network toast to one per resume; onResume resets it.
	 */
	boolean alreadyShownNoNetwork = false;
	
	/**
	 * Set when a jump starts after a viewer result. showitems uses it to clear the global
	 * MyApplication.fl_openCurImg along with this flag.
	 */
	boolean fl_openCurImg = false;
	/**
	 * True only from a request-5 result until the end of the next showitems, which suppresses
	 * jumping and the automatic image opening for that one refresh.
	 */
	boolean fl_fromFullScreen = false;
	/**
	 * Tells onPause to keep index as set elsewhere instead of overwriting it with the scroll
	 * position; onPause consumes it.
	 */
	boolean fl_indexIsSet = false;
	/**
	 * Set by a long press so that the click event delivered after it is ignored once.
	 */
	boolean fl_longClicked = false;

	/**
	 * 3 when at least one row has a name and at least one has an image (not necessarily the same
	 * row), 2 when rows have images only, 1 otherwise.
	 */
	int rowType;

	/**
	 * Allows onResume to open the first image automatically only once; cleared before that viewer
	 * starts and whenever a jump runs.
	 */
	boolean fl_openImg = true;

	View currentItem;
	
	/**
	 * Whether the first row leads further (has an article, articles or children); passed as the
	 * forward-arrow flag when onResume opens row 0.
	 */
	boolean firstIsArrow = false;
	
	/**
	 * Extra keys shared with FullScreenImage and the other screens. KEY_ID and KEY_G_ID hold the
	 * same string, so either reads the same extra.
	 */
	static final String KEY_INDEX = "index";
	static final String KEY_IMGPREV = "imgprev";
	static final String KEY_IMGPREVNAME = "imgprevname";
	static final String KEY_ID = "g_id";
	static final String KEY_ANYID = "id";
	static final String KEY_ANYPARENTID = "parentid";
	static final String KEY_SCREEN = "screen";
	static final String KEY_SCREENSTO = "screensTo";
	static final String KEY_IDSTO = "idsTo";
	static final String KEY_NAMESTO = "namesTo";
	static final String KEY_IMGPREVNAMES = "imgprevnames";
	static final String KEY_ISFRWARROW = "isForwardArrow";
	static final String KEY_ISBCKARROW = "isBackArrow";
	static final String KEY_TITLE = "title";
	static final String KEY_SELFIDTO = "selfIdTo";
	static final String KEY_SEARCHTEXT = "searchText";
	
	/**
	 * Keys of the per-row maps handed to Cbx2Adapter, and extras for the screens opened from a
	 * row.
	 */
	static final String KEY_CTLG = "p_catalog";
	static final String KEY_G_ID = "g_id";
	static final String KEY_P_ID = "p_id";
	static final String KEY_G_NAME = "g_name";
	static final String KEY_NAME = "t_name";
	static final String KEY_ART = "t_article";
	static final String KEY_ART_CNT = "ta_cnt";
	static final String KEY_CH_CNT = "ch_cnt";
	static final String KEY_IMGNAME = "g_image";
	static final String KEY_P_NAME = "p_name";
	static final String KEY_IDS = "ids";
	static final String KEY_PRICE = "price";
	static final String KEY_IS_RCP = "is_rcp";
	//**********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Must precede every findViewById below, which would otherwise find no views.
		setContentView(R.layout.combobox2);
		
		setTitleColor(MyApplication.titleFontColor);
		// Styles the platform title view and its parent bar, so the window must be using the
		// standard title feature.
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setTypeface(MyApplication.titleFontType);
        title.setTextSize(MyApplication.titleFontSize);
	        
        View titleBar = (View) title.getParent();
        titleBar.setBackgroundColor(MyApplication.titleBGColor);
        titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        
        ListView listView = (ListView)findViewById(R.id.combobox2_listview);
    	View root = listView.getRootView();
    	root.setBackgroundColor(MyApplication.cellBGColor); 
        
        // Landscape selects the "H" image variants and, for the title bar, its own height.
        boolean fl_landscape = false;
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) fl_landscape = true;
		
        db = new DatabaseHelper(getApplicationContext());
        // Opening a writable database once here lets the getImage calls below read the stored
        // images.
        db.getWritableDatabase();

        // The background image is applied only when a name is configured. For example, with both
        // names set and the device in landscape, the "H" image is decoded. With only the base name
        // set, the base image is used in either orientation.
        if (MyApplication.bkgndImgName.length() > 0) {
			fl_bkgndImg = true;
			if (MyApplication.bkgndImgHName.length() > 0) fl_bkgndImgH = true;
			
			ByteArrayInputStream inputStream;
	    	if (fl_landscape && fl_bkgndImgH) inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
	    	else inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream); 
	        Drawable d = new BitmapDrawable(getResources(), bitmap);
	        root.setBackgroundDrawable(d);
		}
		
		if (MyApplication.titleBkgndImgName.length() > 0) {
			fl_titleBkgndImg = true;
			if (MyApplication.titleBkgndImgHName.length() > 0) fl_titleBkgndImgH = true;
			
			ByteArrayInputStream inputStream;
	    	// In landscape with a landscape title image, the bar also takes titleBarHeightH.
	    	// Otherwise it keeps the titleBarHeight set above.
	    	if (fl_landscape && fl_titleBkgndImgH) {
	    		inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
	    		titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
	    	}
	    	else inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream); 
	        Drawable d = new BitmapDrawable(getResources(), bitmap);
	        titleBar.setBackgroundDrawable(d);
		}
        
        setTitle(getIntent().getStringExtra("p_name"));

        combobox2_b_back = (Button) findViewById(R.id.combobox2_b_back);
        combobox2_b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            	Combobox2.this.onBackPressed();
            }
        });
        // The back button stays hidden here; the system back key reaches onBackPressed instead.
        combobox2_b_back.setVisibility(View.GONE);
        
        combobox2_b_search = (ImageButton) findViewById(R.id.cbx2_b_search);
		combobox2_b_search.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v){
				// Removing focus first hides the caret so the field stops taking keys while the
				// search screen opens.
				Combobox2.this.setEditTextFocus(false);
				combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
				String searchtext = combobox2_tb_search.getText().toString().trim();
				// Only a trimmed query of three or more characters searches. "  ab " trims to
				// "ab", length 2, so nothing happens.
				if (searchtext.length() >= 3) {
					Intent in = new Intent(getApplicationContext(), Combobox3.class);
					in.putExtra(Combobox2.KEY_ID, "");
					in.putExtra(Combobox2.KEY_SEARCHTEXT, searchtext);
		            in.putExtra(Combobox2.KEY_G_NAME, getTitle());
					// Request code 1 lets a result code of 1 from the search screen close this
					// screen as well in onActivityResult.
					startActivityForResult(in, 1);
				}
            }
		});
		// Button images are looked up by name: first a language-specific one, e.g.
		// "b_search_de.png" for German, then "b_search.png", and finally the bundled drawable.
		String buttonImgName = "b_search";
		String buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName + ".png";
		buttonImgNameLocal = buttonImgNameLocal + ".png";
		
		// getImage must return an array, empty when nothing is stored, since its length is read
		// directly.
		if (db.getImage(buttonImgNameLocal).length > 0) {
	    	ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	        combobox2_b_search.setImageBitmap(bitmap);
		}
		else if (db.getImage(buttonImgName).length > 0) {
	    	ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	        combobox2_b_search.setImageBitmap(bitmap);
		}
		else combobox2_b_search.setImageResource(R.drawable.b_search);

        combobox2_b_basket = (ImageButton) findViewById(R.id.combobox2_b_basket);
        combobox2_b_basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The basket opens with startActivity, so its result never reaches
                // onActivityResult.
                Intent in = new Intent(getApplicationContext(), Basket.class);
                startActivity(in);
            }
        });
		buttonImgName = "b_basket";
		buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName + ".png";
		buttonImgNameLocal = buttonImgNameLocal + ".png";
		
		if (db.getImage(buttonImgNameLocal).length > 0) {
	    	ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	        combobox2_b_basket.setImageBitmap(bitmap);
		}
		else if (db.getImage(buttonImgName).length > 0) {
	    	ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	        combobox2_b_basket.setImageBitmap(bitmap);
		}
        else combobox2_b_basket.setImageResource(R.drawable.basket64);
        
        // Uses the same lookup order as the search button, with "b_plus" as the base name.
        combobox2_b_new = (ImageButton) findViewById(R.id.combobox2_b_new);
        buttonImgName = "b_plus";
		buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName = buttonImgName + ".png";
		buttonImgNameLocal = buttonImgNameLocal + ".png";
		
		if (db.getImage(buttonImgNameLocal).length > 0) {
	    	ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	        combobox2_b_new.setImageBitmap(bitmap);
		}
		else if (db.getImage(buttonImgName).length > 0) {
	    	ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	        combobox2_b_new.setImageBitmap(bitmap);
		}
        else combobox2_b_new.setImageResource(R.drawable.b_plus);
        
        // Hidden until onResume shows it when editing is allowed.
        combobox2_b_new.setVisibility(View.GONE);
        combobox2_b_new.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v){
				LayoutInflater li = LayoutInflater.from(Combobox2.this);
				View promptsView = li.inflate(R.layout.stringedit, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox2.this);

				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

				// The dialog starts empty because it creates a new group rather than renaming one.
				userInput.setText("");

				// set dialog message
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String newText = userInput.getText().toString();
							// The new group's parent is the group this screen was opened for, read
							// again from the intent.
							String p_id = getIntent().getStringExtra("p_id");
							
							// The new id is the current time in milliseconds as a string, e.g.
							// "1700000000000".
							long time = System.currentTimeMillis();
							pm = new Cbx2Model();
							pm.g_id = String.valueOf(time);
							pm.p_id = p_id;
							pm.g_name = newText;
							
							db.addCbx2(pm);
							// Reloading the list shows the new row immediately with no search
							// filter.
							showitems(p_id, "");
						}
					})
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// Opens the keyboard together with the dialog so the name can be typed at once.
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				// show it
				alertDialog.show();
			}
        });
        
        combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
        combobox2_tb_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Showing and hiding the keyboard follows the field's focus, which
				// setEditTextFocus toggles.
				if (v == combobox2_tb_search) {
					if (hasFocus) {
						((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(combobox2_tb_search, InputMethodManager.SHOW_FORCED);
					}
					else {
						((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(combobox2_tb_search.getWindowToken(), 0);					
					}
				}
			}
        });
        combobox2_tb_search.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v){
				// A tap makes the field focusable again after setEditTextFocus(false) disabled it,
				// and requestFocus then triggers the listener that shows the keyboard.
				Combobox2.this.setEditTextFocus(true);                
            }
        });
        combobox2_tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String searchtext = v.getText().toString().trim();
				if (searchtext.length() >= 3) {
					Combobox2.this.setEditTextFocus(false);
					Intent in = new Intent(getApplicationContext(), Combobox3.class);
					in.putExtra(KEY_ID, "");
					in.putExtra(KEY_SEARCHTEXT, searchtext);
		            in.putExtra(KEY_G_NAME, getTitle());
					startActivityForResult(in, 1);
				}
				// Returning false lets the default editor action still run after a search is
				// started.
				return false;
			}
        });
        combobox2_tb_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String searchtext = combobox2_tb_search.getText().toString().trim();
				// This fires on every edit once the trimmed text reaches 3 characters. It hides
				// the keyboard, takes the focus off the field so further keys do not start the
				// search again, and starts the search.
				if (searchtext.length() >= 3) {
					((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(combobox2_tb_search.getWindowToken(), 0);
					Combobox2.this.setEditTextFocus(false);
					Intent in = new Intent(getApplicationContext(), Combobox3.class);
					in.putExtra(KEY_ID, "");
					in.putExtra(KEY_SEARCHTEXT, searchtext);
		            in.putExtra(KEY_G_NAME, getTitle());
					startActivityForResult(in, 1);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // The transparent colour is replaced by the rounded_corners resource set last, because
        // each call sets the whole background.
        combobox2_tb_search.setBackgroundColor(Color.TRANSPARENT);
        combobox2_tb_search.setTextColor(MyApplication.cellFontColor);
        combobox2_tb_search.setHintTextColor(MyApplication.cellFontColor);
        combobox2_tb_search.setBackgroundResource(R.drawable.rounded_corners);
	}

	//**********************************************************************
    @Override
    public void onResume() {
        super.onResume();
        // The basket button is shown only while the basket sum is above zero, checked again on
        // each resume so it reflects changes made on other screens.
        if (db.getBasketSum().intValue() > 0) combobox2_b_basket.setVisibility(View.VISIBLE);
		else combobox2_b_basket.setVisibility(View.GONE);
        
        if (MyApplication.canEdit) combobox2_b_new.setVisibility(View.VISIBLE);
		else combobox2_b_new.setVisibility(View.GONE);

        p_id = getIntent().getStringExtra("p_id");
        
		// getSetting must not return null here. A "Search" value of "1" keeps the field unfocused
		// so the keyboard does not appear on return.
		if (db.getSetting("Search").equals("1")) setEditTextFocus(false);
		showitems(p_id, "");
		// Restores the scroll position saved in onPause or set from a viewer result.
		combobox2_listview.setSelectionFromTop(index, 0);
        alreadyShownNoNetwork = false;
        LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
        // This hides the progress overlay shown when an item was opened.
        pBar.setVisibility(View.GONE);
        
        // An empty level opens the new-group dialog at once for editors.
        if (combobox2_listview.getCount() == 0 && MyApplication.canEdit) {
        	combobox2_b_new.performClick();
        }
        else if (combobox2_listview.getCount() > 0 && rowType == 2 && fl_openImg && imgprevnames.get(0).length() > 0) {
        	byte[] img = db.getImage(imgprevnames.get(0));
			if (MyApplication.downloadImage || img.length > 0) {
				Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
				fullScreenIntent.putExtra(KEY_IMGPREVNAME, imgprevnames.get(0));
				fullScreenIntent.putExtra(KEY_IMGPREV, img);
				fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);
				fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);
				fullScreenIntent.putExtra(KEY_ANYID, ids.get(0));
				fullScreenIntent.putExtra(KEY_ANYPARENTID, "");
	        	fullScreenIntent.putExtra(KEY_SCREEN, 2);
				fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);
				fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);
	            fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);
				// Marks the row 0 as the current one in the viewer, with forward navigation
				// allowed only when the first row leads further.
				fullScreenIntent.putExtra(KEY_ISFRWARROW, firstIsArrow);
				fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
	            fullScreenIntent.putExtra(KEY_TITLE, getTitle());
				fullScreenIntent.putExtra(KEY_SELFIDTO, p_id);
				combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
		        String searchtext = combobox2_tb_search.getText().toString().trim();
	            fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
	            fullScreenIntent.putExtra(KEY_INDEX, index);

	            // Cleared before starting so that returning from the viewer does not open the
	            // first image again.
	            fl_openImg = false;
	            startActivityForResult(fullScreenIntent, 5);
			}
        }
    }
	//**********************************************************************
    @Override
	public void onPause() {
		super.onPause();
		// Keeps an index set by a viewer result for the next restore; otherwise it remembers the
		// first visible row.
		if (!fl_indexIsSet) index = combobox2_listview.getFirstVisiblePosition();		
		else fl_indexIsSet = false;
		isEditingCell = false;
	}
	//**********************************************************************
	void showitems(String p_id, String searchstr) {
		// A new helper is opened on each call because the one used last time was closed at the end
		// of this method.
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();
		
		// An empty search string is passed on every call made here, so the rows are those of the
		// parent only.
		ArrayList<Cbx2Model> product_list = db.getCbx2(p_id, searchstr);
		
		ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
		boolean fl_name = false, fl_img = false, isArrow = false;
		ids = new ArrayList<String>();
		imgprevnames = new ArrayList<String>();
		screensTo = new ArrayList<Integer>();
        idsTo = new ArrayList<String>();
        namesTo = new ArrayList<String>();
        String t_image = "";
        firstIsArrow = false;

		// Builds one adapter map and one entry in each parallel list per row, in the order getCbx2
		// returned them.
		for (int i=0; i < product_list.size(); i++) {
			if (product_list.get(i).getName().length() > 0) fl_name = true;
			if (product_list.get(i).getImage().length() > 0) fl_img = true;
	    	
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	map.put(KEY_NAME, product_list.get(i).getName());
	    	map.put(KEY_G_ID, product_list.get(i).getId());
	    	map.put(KEY_ART, product_list.get(i).getArt());
	    	map.put(KEY_IMGNAME, product_list.get(i).getImage());
	    	map.put(KEY_ART_CNT, Integer.toString(product_list.get(i).getArtCnt()));
	    	map.put(KEY_CH_CNT, Integer.toString(product_list.get(i).getChCnt()));
	    	
	    	// The row at index provides the image name and arrow flag used for the automatic
	    	// viewer opening below. If index is past the end, t_image stays empty and nothing
	    	// opens.
	    	if (i == this.index) {
	    		t_image = product_list.get(i).getImage(); 
	    		// A row leads nowhere only when its article count is 0, its article is empty and
	    		// its child count is 0; any other combination shows an arrow.
	    		if (product_list.get(i).getArtCnt() == 0 && product_list.get(i).getArt().length() == 0 && product_list.get(i).getChCnt() == 0) isArrow = false;
	    		else isArrow = true;
	    	}
	    	if (i == 0) {
	    		if (product_list.get(i).getArtCnt() == 0 && product_list.get(i).getArt().length() == 0 && product_list.get(i).getChCnt() == 0) firstIsArrow = false;
	    		else firstIsArrow = true;
	    	}
	        
	        menuItems.add(map);
		    ids.add(product_list.get(i).getId());
		    imgprevnames.add(product_list.get(i).getImage());
	        // Target screen per row, checked in order: an article gives 4 with the article as
	        // target, children give 2, no articles gives 0, otherwise 3. For example, a row with
	        // no article and a child count of 2 gets 2 with its own id.
	        if (product_list.get(i).getArt().length() > 0) {
	        	screensTo.add(4);
	           	idsTo.add(product_list.get(i).getArt());
	           	namesTo.add(product_list.get(i).getName());
	        }
	        else if (product_list.get(i).getChCnt() > 0) {
	        	screensTo.add(2);
	           	idsTo.add(product_list.get(i).getId());
	            namesTo.add(product_list.get(i).getName());
	        }
	        else if (product_list.get(i).getArtCnt() == 0) {
	        	// The empty strings keep all five lists the same length when a row has no target.
	        	screensTo.add(0);
	        	idsTo.add("");
	        	namesTo.add("");
	        }
	        else {
	        	screensTo.add(3);
	        	idsTo.add(product_list.get(i).getId());
	            namesTo.add(product_list.get(i).getName());
	        }
		}
		
		// During a multi-screen jump, control passes to JumpHelper unless this refresh follows a
		// viewer result, and automatic image opening is turned off.
		if (MyApplication.fl_jumping && !fl_fromFullScreen) {
			fl_openImg = false;
			JumpHelper.jumpingNext(this);
        }

		if (fl_name && fl_img) rowType = 3;
		else if (fl_img) rowType = 2;
		else rowType = 1;
		
        // A toast is shown when the query returned no rows, including an empty level.
        if (menuItems.size() == 0) Toast.makeText(getApplicationContext(), getString(R.string.al_GroupsNotFound), Toast.LENGTH_LONG).show();
		db.close();
		// The adapter and both listeners are rebuilt on every call, so the list always reflects
		// the rows just loaded.
		Cbx2Adapter adapter = new Cbx2Adapter(this, menuItems);
		combobox2_listview = (ListView) findViewById(R.id.combobox2_listview);
		combobox2_listview.setCacheColorHint(Color.TRANSPARENT);
		combobox2_listview.setAdapter(adapter);

		combobox2_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Swallows the click that follows a long press.
				if (fl_longClicked) {
					fl_longClicked = false;
				}
				else {
					ImageView arrow = (ImageView) view.findViewById(R.id.cbx3cell_iv_expandbutton);
	 		    	// Rows without a visible arrow respond only when editing is allowed.
	 		    	if (arrow.getVisibility() == View.VISIBLE || MyApplication.canEdit) {
	 		    		currentItem = view;
	 		    		// The row layout carries the article, counts, name and id as text, so the
	 		    		// branch is chosen from what the adapter bound into the tapped view.
	 		    		String article = ((TextView) view.findViewById(R.id.text_shedulecell_article)).getText().toString();
	 		    		String artcnt = ((TextView) view.findViewById(R.id.text_shedulecell_artcnt)).getText().toString();
	 		    		String chcnt = ((TextView) view.findViewById(R.id.text_shedulecell_chcnt)).getText().toString();
	 		    		final String name = ((TextView) view.findViewById(R.id.text_shedulecell_name)).getText().toString();
	 		    		final String g_id = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
	 		    		
	 		    		if (article.length() > 0) {
	 		    			// The progress overlay stays up until onResume hides it on return.
	 		    			LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
	 		   				pBar.setVisibility(View.VISIBLE);
	 						Intent in = new Intent(getApplicationContext(), ItemDetails.class);
	 			            in.putExtra(KEY_ART, article);
	 			            in.putExtra(KEY_NAME, name);
	 				        startActivityForResult(in, 1);
	 		    		}
	 		    		else if (!chcnt.equals("0")) {
	 		    			Intent in = new Intent(getApplicationContext(), Combobox2.class);
	 			            in.putExtra(KEY_P_ID, g_id);
	 			            in.putExtra(KEY_P_NAME, name);
	 				        startActivityForResult(in, 1);
	 		    		}
	 		    		else {
	 		    			// An empty group lets an editor choose its type: 0 opens it as a
	 		    			// subgroup list, 1 as an item list, 2 turns it into a single item.
	 		    			if (artcnt.equals("0") && MyApplication.canEdit) {
	 		    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox2.this);
	 		    				alertDialogBuilder.setTitle(R.string.al_newCbx1ItemType);
	 		    				String[] items = getResources().getStringArray(R.array.s_newCbx1ItemType);
	 		    				alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
	 		    				    @Override
	 		    				    public void onClick(DialogInterface dialog, int which) {
	 		    				    	switch (which) {
		 		    				    	case 0:
			 		    				    	Intent subgroupIntent = new Intent(getApplicationContext(), Combobox2.class);
			 		    				    	subgroupIntent.putExtra(KEY_P_ID, g_id);
			 		    				    	subgroupIntent.putExtra(KEY_P_NAME, name);
			 		    				        startActivityForResult(subgroupIntent, 1);
				 		    				    break;
		 		    				    	case 1:
			 		    				    	Intent itemListIntent = new Intent(getApplicationContext(), Combobox3.class);
			 		    				    	itemListIntent.putExtra(KEY_G_ID, g_id);
			 		    				    	itemListIntent.putExtra(KEY_G_NAME, name);
			 		    				        startActivityForResult(itemListIntent, 1);
				 		    				    break;
		 		    				    	case 2:
		 		    				    		LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
			 		    		    			pBar.setVisibility(View.VISIBLE);
			   		  		   			    	
			 		    		    			// Option 2 registers the group as an item and
			 		    		    			// creates an item whose article equals the group id,
			 		    		    			// then opens its details under that article.
			 		    		    			db.addCbx2Cbx3(g_id);
			
			 		    		    			final Cbx3Model newItem = new Cbx3Model();			 		    		    					
			 		    		    			newItem.t_article = g_id;
			
			 		    		    			db.addCbx3(newItem);
			
			 		    		    			Intent in = new Intent(getApplicationContext(), ItemDetails.class);
			 		    		    			in.putExtra(KEY_ART, g_id);
			 		    			            in.putExtra(KEY_NAME, name);
			 		    			            startActivityForResult(in, 1);
			 		    		    			break;
		 		    				    	default:
		 		    				    		break;
	 		    				    	}
	 		    				    }
	 		    				});
		
	 		    				AlertDialog alertDialog = alertDialogBuilder.create();
	 		    				alertDialog.show();							
	 		    			}
	 		    			else {
	 		    				// Groups with articles and no children open their item list in
	 		    				// Combobox3.
	 		    				Intent in = new Intent(getApplicationContext(), Combobox3.class);
	 			    			in.putExtra(KEY_G_ID, g_id);
	 			    			in.putExtra(KEY_G_NAME, name);
	 			    			startActivityForResult(in, 1);			    				
	 		    			}
	 		    		}
	 		    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	 		    		// Hides the keyboard left open by the search field before the next screen
	 		    		// covers this one.
	 		    		imm.hideSoftInputFromWindow(combobox2_tb_search.getWindowToken(), 0);
	 		    	}
				}
			}
		});
		
		if (MyApplication.canEdit) {
			// Long press is attached only for editors. It opens a dialog to rename or delete the
			// row.
			combobox2_listview.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
					fl_longClicked = true;
			    	final TextView tv_name = (TextView) view.findViewById(R.id.text_shedulecell_name);
			    	final TextView tv_id = (TextView) view.findViewById(R.id.text_shedulecell_id);
			    	final String v_id = tv_id.getText().toString();
					
					LayoutInflater li = LayoutInflater.from(Combobox2.this);
					View promptsView = li.inflate(R.layout.stringedit, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox2.this);

					alertDialogBuilder.setView(promptsView);

					final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

					// The dialog starts with the current name so it can be edited rather than
					// retyped.
					userInput.setText(tv_name.getText());
					
					// set dialog message
					alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								fl_longClicked = false;
								
								String newText = userInput.getText().toString();
								// The visible cell is updated first; the reload below then
								// replaces the adapter with data read back from the database.
								tv_name.setText(newText);
								
								// update db
								db = new DatabaseHelper(getApplicationContext());
								db.getWritableDatabase();
								// Writes the new name into column g_name of table tov_gr for the
								// row whose g_id is v_id.
								db.stringUpdate("tov_gr", "g_id", "g_name", v_id, newText);

								String p_id = getIntent().getStringExtra("p_id");
								showitems(p_id, "");
							}
						})
						.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								fl_longClicked = false;
								
								// delete from db
								String p_id = getIntent().getStringExtra("p_id");
								// Deletes the group by id, then reloads the level so the row
								// disappears.
								db.delCbx2(v_id);
								showitems(p_id, "");
							}
						})
						.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								fl_longClicked = false;
								
								dialog.cancel();
							}
						});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					// show it
					alertDialog.show();
					// Returning false lets the click event still be delivered, which is why
					// fl_longClicked is set above.
					return false;
				}
				
			});
		}
		
		// Opens the current row's image when a jump requested it, except on the refresh that
		// directly follows a viewer result.
		if (MyApplication.fl_openCurImg && !fl_fromFullScreen) {
			
    		// Both flags are cleared only when this screen started the jump, so a request coming
    		// from elsewhere stays pending in MyApplication.
    		if (fl_openCurImg) {
        		MyApplication.fl_openCurImg = false;
        		fl_openCurImg = false;
        	}
    		
			if (t_image.length() > 0) {
				byte[] img = db.getImage(t_image);
				// && binds tighter than ||, so this opens when download is enabled with network
				// and a reachable host, or when the bytes are already cached.
				if (MyApplication.downloadImage && JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable || img.length > 0) {
					// Keeps onPause from replacing index with the scroll position while the viewer
					// is open.
					fl_indexIsSet = true;
					Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
					fullScreenIntent.putExtra(KEY_IMGPREV, img);
					fullScreenIntent.putExtra(KEY_IMGPREVNAME, t_image);
					// A non-empty t_image was taken from the row at index, so index is within the
					// bounds of ids here.
					fullScreenIntent.putExtra(KEY_ANYID, ids.get(index));
					fullScreenIntent.putExtra(KEY_ANYPARENTID, "");
					fullScreenIntent.putExtra(KEY_SCREEN, 2);
					fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);
					fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);
					fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);
					fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);
		            fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);
	    			fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
	    			fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
		            fullScreenIntent.putExtra(KEY_TITLE, getTitle());
					fullScreenIntent.putExtra(KEY_SELFIDTO, this.p_id);
					
					combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
			        String searchtext = combobox2_tb_search.getText().toString().trim();
		            fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
		            fullScreenIntent.putExtra(KEY_INDEX, index);
		            startActivityForResult(fullScreenIntent, 5);
				}
			}
		}
		else if (fl_openCurImg && !fl_fromFullScreen) {
    		MyApplication.fl_openCurImg = false;
    		fl_openCurImg = false;
    	}
		
		// The suppression lasts for exactly one refresh.
		if (fl_fromFullScreen) fl_fromFullScreen = false;
	}
	//**********************************************************************
	//**********************************************************************
	public void openFullScreenImage_xxxxx_no_used_anymore(String parent_id) {
		// Walks the rows under parent_id and acts on the first one with an image. It returns after
		// a download request, a click, or a missing network; it continues only when offline
		// viewing finds no drawable.
		ArrayList<Cbx2Model> product_list = db.getCbx2(parent_id, "");
		if (product_list.size() > 0) {
			for (int i=0; i < product_list.size(); i++) {
				Cbx2Model map = product_list.get(i);
		        String t_image = map.getImage();
		        String v_id = map.getId();
		        if (t_image.length() > 0) {
		        	combobox2_listview.setSelectionFromTop(i, 0);
		        	// The view comes from a fresh adapter getView call, not from the list's
		        	// attached children.
		        	View view = combobox2_listview.getAdapter().getView(i, null, null);
		        	if (MyApplication.downloadImage) {
		        		if (JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable) {
		        			// The adapter receives the image name and row id; the method name
		        			// indicates a click follows the download.
		        			String[] params = new String[]{t_image, v_id};
			   		    	Cbx2Adapter cbx2adapter = (Cbx2Adapter) combobox2_listview.getAdapter();
			        		cbx2adapter.ExecuteUpdateImageFromServerThenClick(params);
			        		return;
		        		}
		        		else {
		        			if (!alreadyShownNoNetwork) {  			    
		        				Toast.makeText(getApplicationContext(), getString(R.string.al_NoInternetConnection), Toast.LENGTH_LONG).show();
		        				alreadyShownNoNetwork = true;
		        			}
		        			// Without network, the list scrolls back to the top and the toast is
		        			// shown once per resume.
		        			combobox2_listview.setSelectionFromTop(0, 0);
		        			return;
		        		}
		        	}
		        	else {
			        	ImageView iv_item = (ImageView) view.findViewById(R.id.cbx3cell_iv_item);
			        	// Offline, the image is clicked only if the fresh row view already holds a
			        	// drawable; otherwise the next image row is tried.
			        	if (iv_item.getDrawable() != null) {
			        		iv_item.performClick();
			        		return;
			        	}
			        	else combobox2_listview.setSelectionFromTop(0, 0);
		        	}
		        }
			}
		}
	}
	//**********************************************************************
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only pairs with both a portrait and a landscape image are swapped here; a single image
	    // stays as set in onCreate.
	    super.onConfigurationChanged(newConfig);
	    
	    boolean fl_landscape = false;
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) fl_landscape = true;
	    
	    if (fl_titleBkgndImg && fl_titleBkgndImgH) {
	    	TextView title = (TextView) findViewById(android.R.id.title);
	    	View titleBar = (View) title.getParent();

	    	ByteArrayInputStream inputStream;
	    	if (fl_landscape) {
	    		inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
	    		// The title bar height also follows the orientation, matching the image being
	    		// shown.
	    		titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
	    	}
	    	else {
	    		inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
	    		titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
	    	}
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream); 
	        Drawable d = new BitmapDrawable(getResources(), bitmap);
	        titleBar.setBackgroundDrawable(d);
		}
	    
		if (fl_bkgndImg && fl_bkgndImgH) {
			ListView listView = (ListView)findViewById(R.id.combobox2_listview);
	    	View root = listView.getRootView();
	    	
	    	ByteArrayInputStream inputStream;
	    	if (fl_landscape) inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
	    	else inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
	        Bitmap bitmap = BitmapFactory.decodeStream(inputStream); 
	        Drawable d = new BitmapDrawable(getResources(), bitmap);
	        root.setBackgroundDrawable(d);
		}
	}
	//**********************************************************************
	public void setEditTextFocus(boolean isFocused) {
        // Turning focus off also makes the field unfocusable, so a tap (see onCreate) is needed to
        // make it focusable again.
        combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
	    combobox2_tb_search.setCursorVisible(isFocused);
	    combobox2_tb_search.setFocusable(isFocused);
	    combobox2_tb_search.setFocusableInTouchMode(isFocused);
	 
	    // requestFocus triggers the focus listener, which shows the keyboard.
	    if (isFocused) combobox2_tb_search.requestFocus();
	}
	//**********************************************************************
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the viewer (request 5) is handled without result data, since its back navigation
		// can return none.
		if (data != null || requestCode == 5) {
			// A result code of 1 from a child screen is passed up the same way, so a whole chain
			// of these screens closes.
			if (requestCode == 1 && resultCode == 1) {
				Intent resultIntent = new Intent();
	            setResult(1, resultIntent);
	            onBackPressed();
	        }
			else if (requestCode == 3) {
				// Gallery pick: the chosen image is read from the returned Uri, with no
				// orientation to apply.
				if (resultCode == RESULT_OK) {  
		            Uri selectedImageUri = data.getData();
		            addImgFromUri(selectedImageUri, "");
		        }
			}
			else if (requestCode == 4) {
				if (resultCode == RESULT_OK) {
		    		if (data.hasExtra("data")) {
		    			// The camera's "data" extra is compressed to PNG. An empty or null result
		    			// falls back to the newest image in the media store.
		    			Bitmap photo = (Bitmap) data.getExtras().get("data"); 
		    			if (photo != null) {
			    			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    			photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
			    			byte[] byteArray = stream.toByteArray();
			    			// "0" marks the camera thumbnail as needing no rotation.
			    			if (byteArray.length > 0) addImgFromBytes(byteArray, "0");
			    			else addLastSavedImg();
		    			}
		    			else addLastSavedImg();
		    		}
		    		else if (data.getExtras() == null) {
		    			// With no extras, the image is read from the result Uri, as a gallery pick is.
		    			addImgFromUri(data.getData(), "");
		    		}
	    		}
			}
			else if (requestCode == 5) {
				// Marks the next showitems as following a viewer return, so it neither jumps nor
				// reopens an image.
				fl_fromFullScreen = true;
				// RESULT_OK is -1, so positive codes never meet the branch below. A result of 3,
				// for example, selects row 2.
				if (resultCode >= 1) {
					index = resultCode - 1;
					fl_indexIsSet = true;
				}
	        	else if (resultCode == RESULT_OK) {
        			// A positive screenTo starts a jump, but only when jump screens are queued; a
        			// zero screenTo closes this screen.
        			int screenTo = data.getIntExtra("screenTo", 0);
	            	if (screenTo > 0) {
	            		if (MyApplication.jumpingScreens.size() > 0) {
	            			MyApplication.fl_jumping = true;
	            			fl_openCurImg = true;
                			JumpHelper.jumpingNext(this);
                		}
	            	}
	            	else onBackPressed();
	        	} 
			}
			else {
				// Any other request code, or request 1 with a result other than 1 but with data,
				// opens the basket.
				Intent in = new Intent(getApplicationContext(), Basket.class);
        		startActivity(in);
			}
		}
	}
	//**********************************************************************
	void addLastSavedImg() {
		// Rows are sorted by date added ascending, and the loop runs to the last row, so uri and
		// orientation end up from the newest image.
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Images.ImageColumns.DATA, 
						MediaStore.Images.ImageColumns.DATE_ADDED,
						MediaStore.Images.ImageColumns.ORIENTATION}, 
						MediaStore.Images.ImageColumns.DATE_ADDED, null, MediaStore.Images.ImageColumns.DATE_ADDED + " ASC");
						if (cursor != null && cursor.moveToFirst()) {
							String orientStr;
							Uri uri;
							do {
								uri = Uri.parse(cursor.getString(cursor
										.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
								orientStr = cursor.getString(cursor
										.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
							} while (cursor.moveToNext());
							cursor.close();
			
							String uriString = uri.toString();
							
							if (uriString.length() >= 7 && !uriString.substring(0, 7).equals("file://")) uri = Uri.parse("file://" + uriString);
							
							addImgFromUri(uri, orientStr);
						}
						else if (cursor != null) cursor.close();
	}
	//**********************************************************************
	public void addImgFromUri(Uri uri, String orientStr) {
        InputStream iStream = null;
		try {
			// When the Uri cannot be opened, the method returns and no image is stored.
			iStream = getContentResolver().openInputStream(uri);
		} 
		catch (FileNotFoundException e) { e.printStackTrace(); return; }
    	byte[] img = new byte[0];
		try {
			img = getBytes(iStream);
		} 
		catch (IOException e) { e.printStackTrace(); return; }
		finally {
			// The finally block closes the stream on both the success path and the read-failure
			// path.
			try { iStream.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}
		addImgFromBytes(img, orientStr);
	}
	//**********************************************************************
	public void addImgFromBytes(byte[] img, String orientStr) {
		// Reuses the image name already stored for the target row, so a replacement overwrites the
		// earlier bytes under the same name.
		String t_imageprev = db.stringGet("tov_gr", "g_id", "g_image", editingCellId); 
		if (t_imageprev.length() == 0) {	
			long time = System.currentTimeMillis();
			// A row without an image gets a new name from the current time, e.g.
			// "1700000000000.jpg", written into g_image before the bytes are stored.
			t_imageprev = String.valueOf(time) + ".jpg";		
			db.stringUpdate("tov_gr", "g_id", "g_image", editingCellId, t_imageprev);
		}
		img = checkImgSize(img, orientStr);
		db.setImage(img, t_imageprev);

		// Only the row on screen is rebound; the list is not reloaded.
		refreshRow(editingCellId);
	}
	//**********************************************************************
	public void refreshRow(String cell_id) {
		// Only visible rows are checked; child views are indexed from the first visible position,
		// so row i is child i-start.
		int start = combobox2_listview.getFirstVisiblePosition();   
	    int j = combobox2_listview.getLastVisiblePosition();
	    for(int i = start; i <= j; i++) {
            View view = combobox2_listview.getChildAt(i-start);
			String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
			if (rowId.equals(cell_id)) {
				// Passing the existing view as convertView makes the adapter rebind that same view
				// in place.
				combobox2_listview.getAdapter().getView(i, view, combobox2_listview);
				break;
			}
	    }
	}
	//**********************************************************************
	public byte[] getBytes(InputStream inputStream) throws IOException {
	  // Reads in 1024-byte chunks until read returns -1, accumulating the whole stream in memory.
	  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	  int bufferSize = 1024;
	  byte[] buffer = new byte[bufferSize];

	  int len = 0;
	  while ((len = inputStream.read(buffer)) != -1) {
	    byteBuffer.write(buffer, 0, len);
	  }
	  return byteBuffer.toByteArray();
	}
	//**********************************************************************
	public byte[] checkImgSize(byte[] img, String orientStr) {
    	// A bounds-only decode reads the dimensions without allocating pixels.
    	ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
		BitmapFactory.Options bmpFactoryOptions=new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
		
		int imgWidth = bmpFactoryOptions.outWidth;
		int imgHeight = bmpFactoryOptions.outHeight;

		// Sides are swapped so the longer one is always compared with the 1280 limit, whatever the
		// orientation.
		if (imgWidth > imgHeight) {
			imgWidth = bmpFactoryOptions.outHeight;
			imgHeight = bmpFactoryOptions.outWidth;
		}
		
		int maxWidth = 720;
		int maxHeight = 1280;
		
		if (imgHeight > maxHeight || imgWidth > maxWidth) {
			// The sample ratios use the swapped sides. For a photo 4000 wide and 3000 high,
			// imgWidth is 3000 and imgHeight is 4000. heightRatio = ceil(4000/1280) = 4 and
			// widthRatio = ceil(3000/720) = 5. Since 4000-1280 = 2720 exceeds 3000-720 = 2280,
			// inSampleSize is 4.
			int heightRatio=(int)Math.ceil(imgHeight/(float)maxHeight);
			int widthRatio=(int)Math.ceil(imgWidth/(float)maxWidth);

			if ((imgHeight - maxHeight) > (imgWidth - maxWidth))
				bmpFactoryOptions.inSampleSize = heightRatio;
			else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}

			// The second decode uses a new stream because the first one was consumed by the bounds
			// pass.
			bmpFactoryOptions.inJustDecodeBounds=false;
			Bitmap bmpFactoryBitmap=BitmapFactory.decodeStream(new ByteArrayInputStream(img), null, bmpFactoryOptions);
			
	    	// Rotation happens only inside this downscaling branch; images within 720 by 1280 are
	    	// returned as given. A value such as "90" rotates by that many degrees.
	    	if (orientStr.length() > 0 && !orientStr.equals("0")) {
		    	int dgr = Integer.parseInt(orientStr);
		    	
		    	Matrix matrix=new Matrix();
		    	matrix.postRotate(dgr);
		    	bmpFactoryBitmap = Bitmap.createBitmap(bmpFactoryBitmap, 0, 0, bmpFactoryBitmap.getWidth(), bmpFactoryBitmap.getHeight(), matrix, true);
	    	}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Downscaled images are re-encoded as JPEG at quality 90.
			bmpFactoryBitmap.compress(CompressFormat.JPEG, 90, stream);
	    	return stream.toByteArray();
		}
		else return img;
	}
	//**********************************************************************    
    @Override
	public void onBackPressed() {
    	// A pending catchBackButton consumes this press. Otherwise, an open inline edit is closed
    	// instead of leaving the screen.
    	if (!catchBackButton) {
	    	if (isEditingCell) {
				isEditingCell = false;
				 
				for (int i = 0; i < combobox2_listview.getChildCount(); i++) {
					View v = combobox2_listview.getChildAt(i);
					TextView tv_id = (TextView) v.findViewById(R.id.text_shedulecell_id);
					// The edited row is found among the attached children by its id text; if it is
					// scrolled away, no switcher is flipped.
					if (tv_id.getText().toString().equals(editingCellId)) {
				        ViewSwitcher switcher = (ViewSwitcher) v.findViewById(R.id.switcher_shedulecell_name);
				        ViewSwitcher switcherButton = (ViewSwitcher) v.findViewById(R.id.switcher_shedulecell_button);
				        MyEditText et_name = (MyEditText) v.findViewById(R.id.et_shedulecell_name);
				        
				        // Flipping both switchers returns the row from its edit views to its
				        // display views.
				        switcher.showNext();
				        switcherButton.showNext();
				        
				        // In landscape, when the field's hasStroked is false, the next back press
				        // is swallowed as well.
				        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !et_name.hasStroked) catchBackButton = true;
				        break;
					}
				}
			}
	    	else super.onBackPressed();
    	}
    	else catchBackButton = false;
    }
    //**********************************************************************
 	public void launchImgPicker(String v_id) {
        // The target row is stored before either picker starts so that onActivityResult can write
        // the image to it.
        editingCellId = v_id;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.al_addImg));
        alertDialogBuilder.setMessage(getString(R.string.al_addImgSelectSource));

        alertDialogBuilder.setPositiveButton(getString(R.string.al_addImgGallery), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);   
				// Gallery results arrive with request code 3 and camera results with 4;
				// onActivityResult tells them apart by these codes.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.al_selectImage)), 3);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.al_addImgCamera), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);        		        		
				startActivityForResult(pictureActionIntent, 4);
            }
        });
        alertDialogBuilder.show();
     }   
    //**********************************************************************
 	public void setImgToCell(final byte[] img, final String cell_id, final Bitmap newBitmap, final boolean isArrow) {
		// Applies a loaded bitmap to the matching visible row, if any, and makes its image open
		// the viewer on tap.
		int start = combobox2_listview.getFirstVisiblePosition();   
	    int j = combobox2_listview.getLastVisiblePosition();
	    for(int i = start; i <= j; i++) {
            View view = combobox2_listview.getChildAt(i-start);
			String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
			if (rowId.equals(cell_id)) {
	        	ImageView iv_item = (ImageView) view.findViewById(R.id.cbx3cell_iv_item);
	        	iv_item.setImageBitmap(newBitmap);
	        	
				iv_item.setOnClickListener(new View.OnClickListener() {
					
		        	@Override
					public void onClick(View v) {
						Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
	                	// The viewer gets this row's bytes and id together with the shared lists,
	                	// so it can page to neighbouring rows.
	                	fullScreenIntent.putExtra(KEY_IMGPREV, img);
						fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);
						fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);
	                	fullScreenIntent.putExtra(KEY_ANYID, cell_id);
						fullScreenIntent.putExtra(KEY_ANYPARENTID, "");
	                	fullScreenIntent.putExtra(KEY_SCREEN, 2);
	                	fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);
	                	fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);
	                    fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);
		    			fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
		    			fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
	                    fullScreenIntent.putExtra(KEY_TITLE, getTitle());
	                	fullScreenIntent.putExtra(KEY_SELFIDTO, p_id);
	                	
	                	combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
				        String searchtext = combobox2_tb_search.getText().toString().trim();
			            fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
	                	fullScreenIntent.putExtra(KEY_INDEX, index);
	                	// Request code 5 routes the viewer's result to the index and jump handling
	                	// in onActivityResult.
	                	startActivityForResult(fullScreenIntent, 5);
					}
				});
	        	break;
			}
	    }
	}
    //**********************************************************************
 	public void hideProgressBar(final String cell_id) {
 		// Hides the loading spinner of the matching visible row; rows off screen are left alone.
 		int start = combobox2_listview.getFirstVisiblePosition();   
	    int j = combobox2_listview.getLastVisiblePosition();
	    for(int i = start; i <= j; i++) {
            View view = combobox2_listview.getChildAt(i-start);
			String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
			if (rowId.equals(cell_id)) {
				ProgressBar pb = (ProgressBar) view.findViewById(R.id.cbx3cell_pb_item);
	    		pb.setVisibility(View.GONE);
	        	break;
			}
	    }
	}
    //**********************************************************************
 	void clickImg(final String cell_id) {
 		// Clicks the matching visible row's image only when it already holds a drawable, which
 		// opens the viewer through the listener set in setImgToCell.
 		int start = combobox2_listview.getFirstVisiblePosition();   
	    int j = combobox2_listview.getLastVisiblePosition();
	    for(int i = start; i <= j; i++) {
            View view = combobox2_listview.getChildAt(i-start);
			String rowId = ((TextView) view.findViewById(R.id.text_shedulecell_id)).getText().toString();
			if (rowId.equals(cell_id)) {
	        	ImageView iv_item = (ImageView) view.findViewById(R.id.cbx3cell_iv_item);
	        	if (iv_item.getDrawable() != null) iv_item.performClick();
	        	break;
			}
	    }
	}
	//**********************************************************************
}
