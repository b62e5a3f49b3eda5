/*
 * Shows one catalog picture full screen and lets the user page through the items of the current
 * list level, or step between levels, by swiping. onCreate takes the level's item ids, preview
 * image names and forward targets from the launching intent. Vertical flings move within ids2
 * through showNextImage2 and showPreviousImage2, a left fling enters the current item's target
 * level through goForward and setScreen, and a right fling climbs back through goBack and
 * returnImage2. Pictures come from DatabaseHelper or, when MyApplication.downloadImage is set,
 * from the server through UpdateDetailImageFromServer, which keeps paging in the same direction
 * when a download comes back empty. Each loaded picture goes through showImage, which rebuilds the
 * arrows, title, price, basket, call button and corner image for currentIndex2. Four parallel
 * history lists record each level entered, and onBackPressed turns that state into the result for
 * the caller and into MyApplication's jumping lists.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class FullScreenImage extends Activity {

	/**
	 * Search text the caller filtered by; setScreen applies it only to a first-level item list.
	 */
	String selfSearchText = "";
	/**
	 * Set by the first showImage call; from then on each detail download blanks the old picture in
	 * onPreExecute before the spinner appears.
	 */
	boolean imgShown;
	/**
	 * True only until the first showImage call, which takes the forward and back arrows from the
	 * intent flags instead of recomputing them.
	 */
	boolean fl_firstOpened;
	ImageView iv_fwdarrow, iv_bckarrow, iv_uparrow, iv_downarrow;
	/**
	 * Gate the matching flings in onFling; showImage and returnImage keep them in step with the
	 * visibility of the arrow icons.
	 */
	boolean isUpArrow, isDownArrow, isFwdArrow;
	
	/**
	 * Parallel stacks with one entry per level entered: screen number, list parent id, title, and
	 * the index of the item the level was left from. onCreate seeds them with the caller's level,
	 * goForward pushes and returnImage2 pops.
	 */
	ArrayList<Integer> screensHistory, indexesHistory;
	ArrayList<String> idsHistory, namesHistory;
	
	/**
	 * Spinner shown while UpdateDetailImageFromServer downloads; it is looked up in onPreExecute,
	 * so it stays null until the first download starts.
	 */
	ProgressBar pb_item;

	// All static variables
	static final String KEY_ANYID = "id";
	/**
	 * onCreate reads its input under these keys; onBackPressed and goBack also write KEY_INDEX
	 * into the result.
	 */
	static final String KEY_ANYPARENTID = "parentid";
	static final String KEY_SCREEN = "screen";
	static final String KEY_IDS = "ids";
	static final String KEY_INDEX = "index";
	static final String KEY_CTLGS = "ctlgs";
	static final String KEY_CTLG = "ctlg_id";
	static final String KEY_SCREENSTO = "screensTo";
	static final String KEY_IDSTO = "idsTo";
	static final String KEY_ARROWS = "arrows";
	static final String KEY_NAMESTO = "namesTo";
	static final String KEY_TITLE = "title";
	static final String KEY_IMGPREV = "imgprev";
	static final String KEY_IMGPREVNAMES = "imgprevnames";
	static final String KEY_IMGPREVNAME = "imgprevname";
	static final String KEY_ISFRWARROW = "isForwardArrow";
	static final String KEY_ISBCKARROW = "isBackArrow";
	static final String KEY_SEARCHTEXT = "searchText";
	static final String KEY_SELFIDTO = "selfIdTo";

	/**
	 * The 2-suffixed lists describe the level on screen and run parallel by position: ids2[i],
	 * imgprevnames2[i], screensTo2[i], idsTo2[i], namesTo2[i] and, on screen 3, ctlgs[i] belong to
	 * the same item. setScreen replaces them all when the level changes.
	 */
	ArrayList<String> ctlgs, ids, ids2, idsTo2;
	/**
	 * The unsuffixed lists and currentIndex are read by showNextImage, showPreviousImage and the
	 * fallback path of returnImage.
	 */
	ArrayList<Integer> screensTo, screensTo2;
	ArrayList<String> idsTo, namesTo, namesTo2;
	ArrayList<String> imgprevnames, imgprevnames2;
	/**
	 * hasChanged marks paging within the starting level; screenHasChanged marks a level change
	 * made by goForward and is cleared when returnImage2 is back to a single history entry.
	 */
	boolean hasChanged, screenHasChanged, isBckArrow;
	/**
	 * currentId2 and currentIndex2 identify the item on screen; currentCtlg is its catalog code,
	 * filled only on screen 3 and empty elsewhere.
	 */
	String currentId, currentId2, currentCtlg, currentParentId;
	String titleStr;
	/**
	 * currentScreen is the level number: 1 the face screen, 2 and 3 list levels, 4 the details
	 * level, which setScreen hands back to the caller instead of showing.
	 */
	int currentIndex, currentIndex2, currentScreen;

	TextView tv_title;
	DatabaseHelper db;

	ImageButton ib_call, toBasket;

	/**
	 * Scratch names for the icon lookup in onCreate, reused for both buttons.
	 */
	String buttonImgName, buttonImgNameLocal;
	
	/**
	 * Record whether a title-bar background image and its landscape variant are configured.
	 */
	boolean fl_titleBkgndImg = false;
	boolean fl_titleBkgndImgH = false;
	
	/**
	 * fl_faceScreen tracks whether the current level is the face screen; fl_fromFaceScreen stays
	 * true when the activity was opened from it, so returnImage can restore that banner.
	 */
	boolean fl_faceScreen = false;
	boolean fl_fromFaceScreen = false;
	/**
	 * Set just before closing on a jump to details or a plain back swipe, so onBackPressed leaves
	 * MyApplication.fl_openCurImg as it is; onBackPressed then clears it again.
	 */
	boolean fl_noCancelFullImage = false;

	/**
	 * Number used by the call button; showImage clears it and refills it only on screen 3.
	 */
	String currentPhone = "";

	// Swipes
	GestureDetector.SimpleOnGestureListener mySimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean result = false;
    		TouchImageView imageView = (TouchImageView) findViewById(R.id.fullscreenimage_iv);
    		    		
            // A fling counts only above 1000 pixels per second along its dominant axis and only at
            // zoom 1, so panning a zoomed picture never pages. Each direction also needs its arrow
            // flag, and a downward fling (positive velocityY) shows the previous item. Example:
            // velocityX -1500 and velocityY 300 at zoom 1 with isFwdArrow set go forward.
            if (velocityY > 1000 && Math.abs(velocityY) > Math.abs(velocityX)  && imageView.getCurrentZoom() == 1.0f && isUpArrow)  {  
	            // up
            	showPreviousImage2();
	        } else  if (velocityY < -1000 && Math.abs(velocityY) > Math.abs(velocityX) && imageView.getCurrentZoom() == 1.0f && isDownArrow) {
	            // down
	            showNextImage2();
	        } else if (velocityX > 1000 && Math.abs(velocityX) > Math.abs(velocityY) && imageView.getCurrentZoom() == 1.0f && (isBckArrow || screenHasChanged)) {
	            // right
	            goBack();
	        } else if (velocityX < -1000 && Math.abs(velocityX) > Math.abs(velocityY) && imageView.getCurrentZoom() == 1.0f && isFwdArrow) {
	            // left
	            goForward();
	        }
            
            else {
            	// Flings that match no case fall through to the default handler's result.
            	result = super.onFling(e1, e2, velocityX, velocityY);
            }
            
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	
        	// A confirmed single tap closes the viewer like the back key, including its result
        	// handling.
        	onBackPressed();
        	
        	return super.onSingleTapConfirmed(e);
        }

        private boolean permissibleYVelocity(float velocityY) {
            // True when the speed is within 1000 pixels per second either way: -800 passes, 1200
            // does not.
            return !(velocityY < -1000 || velocityY > 1000);
        }
    };
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreenimage);
		// Set the title background color
		setTitleColor(MyApplication.titleFontColor);
		 
		// Set the title text to be in the center
		TextView title = (TextView)findViewById(android.R.id.title);
		title.setTypeface(MyApplication.titleFontType);
		title.setTextSize(MyApplication.titleFontSize);
		// The parent of android.R.id.title is treated as the whole bar, and its background and
		// height are set there.
		View titleBar = (View)title.getParent();
		titleBar.setBackgroundColor(MyApplication.titleBGColor);
		titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		boolean fl_landscape = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fl_landscape = true;
		}
		
		// This helper serves the image, name, price and basket lookups for the life of the
		// activity.
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();
		
		// getCallingActivity is non-null only when the activity was started for a result, and both
		// this check and the history seeding below rely on it. Coming from Combobox1 means the
		// face screen, which uses its own banner image and banner heights.
		if (getCallingActivity().getClassName().equals("info.ixtetia.carprc.Combobox1")) {
			fl_faceScreen = true;
			fl_fromFaceScreen = true;
			// Лицевой экран
			if (MyApplication.titleImgName.length() > 0) {
				fl_titleBkgndImg = true;
				if (MyApplication.titleImgHName.length() > 0) {
					fl_titleBkgndImgH = true;
				}
				ByteArrayInputStream inputStream;
				// The landscape image is used only when it is named; otherwise the portrait image
				// is decoded.
				if (fl_landscape && fl_titleBkgndImgH) {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleImgHName));
					titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
				} else {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleImgName));
				}

				// Banner heights replace the bar height only when positive; zero keeps the height
				// set above.
				if (fl_landscape) {
					if (MyApplication.titleBannerHeightH > 0) {
						titleBar.getLayoutParams().height = MyApplication.titleBannerHeightH;
					}
				} else {
					if (MyApplication.titleBannerHeight > 0) {
						titleBar.getLayoutParams().height = MyApplication.titleBannerHeight;
					}
				}
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				titleBar.setBackgroundDrawable(d);
			}
		}
		else {
			// Other callers get the group title background, with the same landscape choice but no
			// banner height.
			if (MyApplication.titleBkgndImgName.length() > 0) {
				fl_titleBkgndImg = true;
				if (MyApplication.titleBkgndImgHName.length() > 0) {
					fl_titleBkgndImgH = true;
				}
				ByteArrayInputStream inputStream;
				if (fl_landscape && fl_titleBkgndImgH) {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleBkgndImgHName));
					titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
				} else {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleBkgndImgName));
				}
	
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				titleBar.setBackgroundDrawable(d);
			}
		}

		
		

		iv_fwdarrow = (ImageView) findViewById(R.id.fsi_iv_fwdarrow);
		iv_bckarrow = (ImageView) findViewById(R.id.fsi_iv_bckarrow);
		iv_uparrow = (ImageView) findViewById(R.id.fsi_iv_uparrow);
		iv_downarrow = (ImageView) findViewById(R.id.fsi_iv_downarrow);
		tv_title = (TextView) findViewById(R.id.fsi_tv_title);

		// get intent data
		final Intent intent = getIntent();

		// Selected image id
		currentId2 = intent.getStringExtra(KEY_ANYID);
		currentParentId = intent.getStringExtra(KEY_ANYPARENTID);
		currentScreen = intent.getIntExtra(KEY_SCREEN, 0);
		// The arraylist containing the detail images ids and name
		ids2 = intent.getStringArrayListExtra(KEY_IDS);
		imgprevnames2 = intent.getStringArrayListExtra(KEY_IMGPREVNAMES);
		
		// The data to load the next activity when swiped all the way to the right
		screensTo2 = intent.getIntegerArrayListExtra(KEY_SCREENSTO);
		idsTo2 = intent.getStringArrayListExtra(KEY_IDSTO);
		namesTo2 = intent.getStringArrayListExtra(KEY_NAMESTO);
		// indexOf gives -1 when the selected id is not in ids2.
		currentIndex2 = ids2.indexOf(currentId2);
		isFwdArrow = intent.getBooleanExtra(KEY_ISFRWARROW, false);
		isBckArrow = intent.getBooleanExtra(KEY_ISBCKARROW, false);
		titleStr = intent.getStringExtra(KEY_TITLE);

		// selfIdTo and index become the first entries of idsHistory and indexesHistory.
		String selfIdTo = intent.getStringExtra(KEY_SELFIDTO);
		int index = intent.getIntExtra(KEY_INDEX, 0);
		
		selfSearchText = intent.getStringExtra(KEY_SEARCHTEXT);

		// Catalog codes exist only for item lists (screen 3); other levels get an empty list and
		// an empty code.
		if (currentScreen == 3) {
			ctlgs = intent.getStringArrayListExtra(KEY_CTLGS);
			currentCtlg = intent.getStringExtra(KEY_CTLG);
		}
		else {
			ctlgs = new ArrayList<String>();
			currentCtlg = "";
		}

		// The layout's title TextView stays hidden and the window title is used
		// instead.
		tv_title.setVisibility(View.GONE);

		// Кнопка звонка
		ib_call = (ImageButton) findViewById(R.id.fsi_ib_call);
		// ACTION_DIAL opens the dialler with currentPhone filled in rather than placing the call.
		ib_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = "tel:" + currentPhone;
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse(url));
				startActivity(i);

			}
		});
		
		// Set button icon
		buttonImgName = "b_call";
		// The icon lookup prefers a language-specific image stored in the database, such as
		// b_call_de.png for German, then the plain name, then the bundled drawable.
		buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName += ".png";
		buttonImgNameLocal += ".png";

		if (db.getImage(buttonImgNameLocal).length > 0) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			ib_call.setImageBitmap(bitmap);
		} else if (db.getImage(buttonImgName).length > 0) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			ib_call.setImageBitmap(bitmap);
		} else {
			ib_call.setImageResource(R.drawable.b_call); // Default image
		}

		toBasket = (ImageButton) findViewById(R.id.fsi_ib_tobasket);
		toBasket.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Adds the item on screen with the catalog code current at the moment of the tap.
				additem(currentId2, currentCtlg);

			}
		});
		// Set button icon
		buttonImgName = "b_basket";
		buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName += ".png";
		buttonImgNameLocal += ".png";

		if (db.getImage(buttonImgNameLocal).length > 0) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgNameLocal));
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			toBasket.setImageBitmap(bitmap);
		} else if (db.getImage(buttonImgName).length > 0) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(buttonImgName));
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			toBasket.setImageBitmap(bitmap);
		} else {
			toBasket.setImageResource(R.drawable.basket64); // Default image
		}

		// Preview bytes handed over by the caller; in download mode an empty array means the
		// picture must be fetched.
		final byte[] img = intent.getByteArrayExtra(KEY_IMGPREV);
		TouchImageView imageView = (TouchImageView) findViewById(R.id.fullscreenimage_iv);

		// Must be set before the first showImage call so that call uses the intent's arrow flags.
		fl_firstOpened = true;
		
		if (MyApplication.downloadImage && img.length == 0) {
			if (JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable) {
				// The item id fills the task's direction slot, so an empty download matches none
				// of the paging tags and normally closes the viewer.
				new UpdateDetailImageFromServer().execute(intent.getStringExtra(KEY_IMGPREVNAME), currentId2);
			}
			else {
				// Offline, an empty array still runs showImage, which leaves the picture blank but
				// sets the arrows and texts.
				showImage(new byte[0]);
			}
		} else {
			showImage(img);
		}
		
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Gesture detection
		final GestureDetector myGestureDetector = new GestureDetector(mySimpleGestureListener);

		// Every touch on the picture is passed to the gesture detector, whose return value decides
		// whether the event is consumed.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return myGestureDetector.onTouchEvent(motionEvent);
			}
		});
		
		// Init history
		screensHistory = new ArrayList<Integer>(); // Screens history
		idsHistory = new ArrayList<String>();
		namesHistory = new ArrayList<String>();
		indexesHistory = new ArrayList<Integer>();
		
		// History starts with the caller's level so that returnImage2 has an entry to land on.
		idsHistory.add(selfIdTo);
		namesHistory.add(titleStr);
		indexesHistory.add(index);
		
		// Set initial screen in history
		if (getCallingActivity().getClassName().equals("info.ixtetia.carprc.Combobox1")) {
			// The screen number follows the calling class; any other caller leaves screensHistory
			// empty while the other three lists hold one entry.
			screensHistory.add(1);
		}
		if (getCallingActivity().getClassName().equals("info.ixtetia.carprc.Combobox2")) {
			screensHistory.add(2);
		}
		if (getCallingActivity().getClassName().equals("info.ixtetia.carprc.Combobox3")) {
			screensHistory.add(3);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// The bar stays up while the activity finishes.
		LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
		pBar.setVisibility(View.VISIBLE);
		
		// Paging within the starting level reports the new position as result code
		// currentIndex2+1: index 4 gives 5 and index 0 gives 1, which differs from RESULT_CANCELED
		// (0) and RESULT_OK (-1).
		if (hasChanged && !screenHasChanged) {
			Intent returnIntent = new Intent();
			setResult(this.currentIndex2+1, returnIntent);
		}
		
		// After a level change the caller gets the deepest level reached in screenTo, idTo and
		// nameTo, plus the whole path in MyApplication's jumping lists.
		if (screenHasChanged) {
			Intent data = new Intent();
			if (screensHistory.size() > 0) {
				int screenTo = screensHistory.get(screensHistory.size() - 1);
				String idTo = idsHistory.get(idsHistory.size() - 1);
				String nameTo = namesHistory.get(namesHistory.size() - 1);
				data.putExtra("screenTo", screenTo);
				data.putExtra("idTo", idTo);
				data.putExtra("nameTo", nameTo);
				// Prepare jumping to second and more levels
				MyApplication.jumpingScreens = new ArrayList<Integer>();
				MyApplication.jumpingIds = new ArrayList<String>();
				MyApplication.jumpingNames = new ArrayList<String>();

				// The lists are copied newest first and stop before index 0, leaving out the
				// caller's own level: screens [2, 3, 3] become jumping screens [3, 3].
				for (int i = screensHistory.size() - 1; i > 0; i--) {
					MyApplication.jumpingScreens.add(screensHistory.get(i));
				}
				for (int i = idsHistory.size() - 1; i > 0; i--) {
					MyApplication.jumpingIds.add(idsHistory.get(i));
				}
				for (int i = namesHistory.size() - 1; i > 0; i--) {
					MyApplication.jumpingNames.add(namesHistory.get(i));
				}
				// destIndex carries the item position inside the deepest level.
				MyApplication.destIndex = currentIndex2;
			}
			else {
				// With no history, only the index goes back.
				data.putExtra(KEY_INDEX, currentIndex2);
			}
			
			// When the activity is hosted in a parent activity, the result is set on the parent.
			if (getParent() == null) {
		        setResult(RESULT_OK, data);
		    } else {
		        getParent().setResult(RESULT_OK, data);
		    }
		}
		
		// fl_openCurImg survives only a close that set fl_noCancelFullImage (a jump to details or
		// goBack's plain return), and that flag is used up here.
		if (MyApplication.fl_openCurImg && !fl_noCancelFullImage)
			MyApplication.fl_openCurImg = false;
		
		if (fl_noCancelFullImage) fl_noCancelFullImage = false;

		super.onBackPressed();
	}

	/**
	 * Forward scan like showNextImage2, but over the unsuffixed lists with downloads tagged down;
	 * it closes when already on the last item or when no later item has a picture name.
	 */
	void showNextImage() {
		if ((currentIndex + 1) != ids.size()) {

			for (int i = currentIndex; i < ids.size(); i++) {

				if (i != currentIndex) {
					String imgName = imgprevnames.get(i);

					// Items with an empty preview name are skipped without becoming current.
					if (imgName.length() > 0) {
						currentId = ids.get(i);
						if (currentScreen == 3) {
							currentCtlg = ctlgs.get(i);
						}
						else {
							currentCtlg = "";
						}
						currentIndex = i;

						if (MyApplication.downloadImage) {
							if (JSONHelper.isNetworkAvailable(getApplicationContext())
									&& MyApplication.hostReachable) {
								new UpdateDetailImageFromServer().execute(imgName, "down", currentId);
							}
							else {
								showImage(new byte[0]);
							}

						} else {
							// With local images, an item whose name is set but whose bytes are
							// missing is skipped by recursing from the new index; at the list end
							// the viewer closes instead.
							byte[] img = db.getImage(imgName);
							
							if (img.length == 0) {
								if (currentIndex < (ids.size() - 1)) {
									showNextImage();
								}
								else {
									onBackPressed();
									
									return;
								}
							}
							else
								showImage(img);
						}

						hasChanged = true;
						return;
					}

				}
			}
			onBackPressed();
		} else {
			onBackPressed();
		}
	}
	
	/**
	 * Moves to the next item in ids2 that has a preview image name, starting after currentIndex2;
	 * names [a, '', c] at index 0 skip the empty entry and land on index 2. If no later item
	 * qualifies, the viewer closes.
	 */
	void showNextImage2() {
		for (int i = currentIndex2; i < ids2.size(); i++) {
			if (i != currentIndex2) {
				String imgName = imgprevnames2.get(i);

				if (imgName.length() > 0) {
					currentId2 = ids2.get(i);
					if (currentScreen == 3) {
						currentCtlg = ctlgs.get(i);
					}
					else {
						currentCtlg = "";
					}
					// currentIndex2 is set before loading so that a recursive call, or the
					// download's empty-result handler, resumes scanning after this item.
					currentIndex2 = i;

					// In download mode the picture arrives later through
					// UpdateDetailImageFromServer tagged down2; offline, an empty picture is shown
					// at the new position.
					if (MyApplication.downloadImage) {
						if (JSONHelper.isNetworkAvailable(getApplicationContext())
								&& MyApplication.hostReachable) {
							new UpdateDetailImageFromServer().execute(imgName, "down2", currentId2);
						}
						else {
							showImage(new byte[0]);
						}

					} else {
						byte[] img = db.getImage(imgName);
						
						if (img.length == 0) {
							if (currentIndex2 < (ids2.size() - 1)) {
								showNextImage2();
							}
							else {
								onBackPressed();
								
								return;
							}
						}
						else
							showImage(img);
					}

					// hasChanged is set even while the download is still pending.
					hasChanged = true;
					return;
				}

			}
		}
		onBackPressed();
	}

	/**
	 * Mirror of showNextImage that scans toward index 0, with downloads tagged up.
	 */
	void showPreviousImage() {
		if (currentIndex != 0) {

			for (int i = currentIndex; i >= 0; i--) {
				if (i != currentIndex) {
					String imgName = imgprevnames.get(i);
					if (imgName.length() > 0) {
						currentId = ids.get(i);
						currentIndex = i;
						if (currentScreen == 3) {
							currentCtlg = ctlgs.get(i);
						}
						else {
							currentCtlg = "";
						}

						if (MyApplication.downloadImage) {
							if (JSONHelper.isNetworkAvailable(getApplicationContext())
									&& MyApplication.hostReachable) {
								new UpdateDetailImageFromServer().execute(imgName, "up", currentId);
							}
							else {
								showImage(new byte[0]);
							}

						} else {
							byte[] img = db.getImage(imgName);
							
							if (img.length == 0) {
								if (currentIndex > 0) {
									showPreviousImage();
								}
								else {
									onBackPressed();
									
									return;
								}
							}
							else
								showImage(img);
						}
						hasChanged = true;
						return;
					}
				}
			}
			onBackPressed();
		} else {
			onBackPressed();
		}
	}
	
	/**
	 * Mirror of showNextImage2 that scans backward from currentIndex2 - 1, with downloads tagged
	 * up2; at index 0 the loop finds nothing and the viewer closes.
	 */
	void showPreviousImage2() {
		for (int i = currentIndex2; i >= 0; i--) {
			if (i != currentIndex2) {
				String imgName = imgprevnames2.get(i);
				
				if (imgName.length() > 0) {
					currentId2 = ids2.get(i);
					currentIndex2 = i;
					if (currentScreen == 3) {
						currentCtlg = ctlgs.get(i);
					}
					else {
						currentCtlg = "";
					}

					if (MyApplication.downloadImage) {
						if (JSONHelper.isNetworkAvailable(getApplicationContext())
								&& MyApplication.hostReachable) {
							new UpdateDetailImageFromServer().execute(imgName, "up2", currentId2);
						}
						else {
							showImage(new byte[0]);
						}
					}
					else {
						byte[] img = db.getImage(imgName);
						
						if (img.length == 0) {
							if (currentIndex2 > 0) {
								showPreviousImage2();
							}
							else {
								onBackPressed();
								
								return;
							}
						}
						else
							showImage(img);
					}

					hasChanged = true;
					return;
				}
			}
		}
		onBackPressed();
	}

	/**
	 * Hides every per-item control and clears the phone, then reveals what
	 * applies to the current item. An empty array still runs the whole update and leaves the
	 * picture blank.
	 */
	void showImage(byte[] img) {

		TextView tv_price = (TextView) findViewById(R.id.fsi_tv_price);
		tv_price.setVisibility(View.GONE);
		toBasket.setVisibility(View.GONE);

		((TextView) findViewById(R.id.fsi_tv_supplier)).setVisibility(View.GONE);

		ImageView iv_details = (ImageView) findViewById(R.id.fsi_iv_item);
		iv_details.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(android.R.id.title);
		title.setTextSize(MyApplication.titleFontSize);

		setTitle("");

		ib_call.setVisibility(View.GONE);
		currentPhone = "";

		// On the first call the arrows follow the caller's flags. After that, the forward arrow
		// appears only when the item's target level has something to show (checkNextList), and the
		// back arrow appears everywhere except screen 1.
		if (fl_firstOpened) {

			if (isFwdArrow) {
				iv_fwdarrow.setVisibility(View.VISIBLE);
			} else {
				iv_fwdarrow.setVisibility(View.GONE);
			}
			
			if (isBckArrow) {
				iv_bckarrow.setVisibility(View.VISIBLE);
			} else {
				iv_bckarrow.setVisibility(View.GONE);
			}
		}
		else {
			
			if (idsTo2.get(currentIndex2).length() > 0) {
				if (checkNextList(screensTo2.get(currentIndex2), idsTo2.get(currentIndex2))) {
					isFwdArrow = true;
					iv_fwdarrow.setVisibility(View.VISIBLE);
				} else {
					isFwdArrow = false;
					iv_fwdarrow.setVisibility(View.GONE);
				}
			} else {
				isFwdArrow = false;
				iv_fwdarrow.setVisibility(View.GONE);
			}
			
			if (currentScreen == 1) {
				isBckArrow = false;
				iv_bckarrow.setVisibility(View.GONE);
			}
			else {
				isBckArrow = true;
				iv_bckarrow.setVisibility(View.VISIBLE);
			}
		}
		
		// Up and down arrows depend on position alone: with 5 items, index 4 shows only up and
		// index 0 only down.
		if (currentIndex2 < ids2.size()-1) {
			iv_downarrow.setVisibility(View.VISIBLE);
			isDownArrow = true;
		}
		else {
			iv_downarrow.setVisibility(View.GONE);
			isDownArrow = false;
		}
		
		if (currentIndex2 > 0) {
			iv_uparrow.setVisibility(View.VISIBLE);
			isUpArrow = true;
		}
		else {
			iv_uparrow.setVisibility(View.GONE);
			isUpArrow = false;
		}
		
		if (fl_firstOpened)
			fl_firstOpened = false;

		// On the face screen with a banner the title stays empty; elsewhere a name is set only
		// when there are picture bytes, falling back to titleStr when the database has no name.
		if ((currentScreen == 1) && (MyApplication.titleImgName.length() > 0)) {
			// Если лицевой экран и баннер лицевого экрана задан
			// Пропускаем
		}
		else {
			if (img.length != 0) {
				// Название изображения
				String name = db.getName(currentId2, currentCtlg,
						currentScreen);
				title.setTextSize(MyApplication.cellFontSize);
				title.setSingleLine(false);
				
				if (name.length() > 0) {
	
					setTitle(name);
	
				} else {
	
					setTitle(titleStr);
	
				}
			}
		}

		// Price, basket and call controls apply only to catalog items on screen 3.
		if (currentId2.length() > 0 && currentCtlg.length() > 0
				&& (currentScreen == 3)) {
			String price = db.getPrice(currentId2, currentCtlg);

			if (price.length() > 0) {
				Number number = null;
				// Commas become dots and the text is parsed with US rules, then DecimalFormat("0")
				// drops the fraction with half-even rounding: 1234,7 becomes 1235 and 12,5 becomes
				// 12.
				NumberFormat format = NumberFormat.getInstance(Locale.US);

				try {
					number = format.parse(price.replace(",", "."));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (number != null) {
					DecimalFormat df = new DecimalFormat("0");
					price = df.format(number);

					if (price.length() > 0) {
						String cur_name = db.getSetting("Currency");

						if (cur_name.length() > 0) {
							price += " " + cur_name;
						}

						tv_price.setText(price);
						tv_price.setTextSize(20f);
						tv_price.setTypeface(null, Typeface.BOLD);
						
						// Проверяем, нужен ли серый фон для светлого текста
						if (darkBkgndNeeded(tv_price.getCurrentTextColor())) {
							// Light text, with a red, green and blue sum above 638, gets the grey
							// rounded wrapper behind it.
							LinearLayout tv_price_wrapper = (LinearLayout) findViewById(R.id.fsi_tv_price_wrapper);
							tv_price_wrapper.setBackgroundResource(R.drawable.rounded_edges_grey);
						}

						tv_price.setVisibility(View.VISIBLE);
						toBasket.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (currentScreen == 3) {
			
			currentPhone = db.getPhone(currentId2, currentCtlg);
			
			if (currentPhone.length() > 0) {
				ib_call.setVisibility(View.VISIBLE);
			}
			
			// An empty parent id is looked up once from the database and then kept for later
			// items.
			if (currentParentId.length() == 0) {
				currentParentId = db.getParentId(currentId2, currentCtlg, currentScreen);
			}
			
			// Items with mark 1 get a corner image whose name is looked up with level 4; in
			// download mode it is fetched asynchronously, and only when online.
			if (db.getMark(currentId2, currentCtlg) == 1) {
				String detailsImgName = db.getImgName(currentId2, currentCtlg, 4);
				
				if (detailsImgName.length() > 0) {
					if (MyApplication.downloadImage) {
						if (JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable) {
							new UpdateCornerImageFromServer().execute(detailsImgName);
						}
					}
					else {
						byte[] detailsImg = db.getImage(detailsImgName);

						if (detailsImg.length > 0)
							showDetailsImage(detailsImg);
					}
				}
			}
		}

		// An empty array also reaches the decoder; BitmapFactory then returns null and the view is
		// cleared. Zoom is reset first so each picture starts unzoomed.
		if (img != null) {

			TouchImageView imageView = (TouchImageView) findViewById(R.id.fullscreenimage_iv);

			imageView.resetZoom();

			Bitmap bitmap = BitmapFactory
					.decodeStream(new ByteArrayInputStream(img));

			imageView.setImageBitmap(bitmap);

		}

		imgShown = true;
			
		
	}

	
	
	/**
	 * Downloads the corner image named by args[0] off the UI thread and shows it if any bytes
	 * arrived.
	 */
	public class UpdateCornerImageFromServer extends
	AsyncTask<String, Integer, Object[]> {

@Override
protected Object[] doInBackground(String... args) {
	
	Object[] result;
	result = new Object[3];

	byte[] img = new byte[0];
	String url;
	InputStream stream = null;

	// The image name is appended to the service path after the app code.
	url = "http://test.example/ws/carprc.svc/"
			+ "GetImageMobile/" + MyApplication.appcode
			+ "/" + args[0];

	// Connection and URI errors are only logged; the stream stays null and the result is an empty
	// array.
	try {					
		stream = JSONHelper.getHttpConnection(url);
	} catch (IOException e1) {
		e1.printStackTrace();
	} catch (URISyntaxException e) {
		e.printStackTrace();
	}					

	if (stream != null) {
		try {
			img = JSONHelper.streamToBytes(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Only slot 0 of the three-slot result is filled.
	result[0] = img;

	return result;
}

/* (non-Javadoc)
 * @see android.os.AsyncTask#onPreExecute()
 */
@Override
protected void onPreExecute() {
	
}
	/* (non-Javadoc)
 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
 */
@Override
protected void onProgressUpdate(Integer... progress) {


}

/* (non-Javadoc)
 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
 */
@Override
protected void onPostExecute(Object[] results) {
	
	// An empty download leaves the corner image hidden, as showImage left it.
	byte[] img = (byte[]) results[0];
	
	if (img.length > 0)
		showDetailsImage(img);

}
}


	/**
	 * Downloads a detail picture named by args[0]; args[1] is a direction tag that tells
	 * onPostExecute how to go on when nothing arrives.
	 */
	public class UpdateDetailImageFromServer extends
	AsyncTask<String, Integer, Object[]> {

@Override
protected Object[] doInBackground(String... args) {
	
	Object[] result;
	result = new Object[3];

	byte[] img = new byte[0];
	String url;
	InputStream stream = null;

	url = "http://test.example/ws/carprc.svc/"
			+ "GetImageMobile/" + MyApplication.appcode
			+ "/" + args[0];

	try {					
		stream = JSONHelper.getHttpConnection(url);
	} catch (IOException e1) {
		e1.printStackTrace();
	} catch (URISyntaxException e) {
		e.printStackTrace();
	}					

	if (stream != null) {
		try {
			img = JSONHelper.streamToBytes(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	result[0] = img;
	// The tag travels with the bytes so onPostExecute knows which scan to resume.
	result[1] = args[1];

	return result;
}

/* (non-Javadoc)
 * @see android.os.AsyncTask#onPreExecute()
 */
@Override
protected void onPreExecute() {
	
	// Runs on the UI thread before the download. The old picture is blanked and the arrows and
	// texts recomputed for the new position, then the spinner is shown; the first load from
	// onCreate skips the blanking because nothing is shown yet.
	if (imgShown) {
		showImage(new byte[0]);
	}

	pb_item = (ProgressBar) FullScreenImage.this.findViewById(R.id.itemdetails_pb_item);
	pb_item.setVisibility(View.VISIBLE);
	
	
}
	/* (non-Javadoc)
 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
 */
@Override
protected void onProgressUpdate(Integer... progress) {


}

/* (non-Javadoc)
 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
 */
@Override
protected void onPostExecute(Object[] results) {
	
	
	byte[] img = (byte[]) results[0];
	String dirStr = (String) results[1];
	
	pb_item.setVisibility(View.GONE);
	
	// Empty bytes mean the item has no downloadable picture: the scan moves one step further in
	// the tag's direction, or the viewer closes at the list end. Any other tag, including the
	// empty one from setScreen and returnImage, closes the viewer.
	if (img.length > 0)
		showImage(img);
	else {
		if (dirStr.equals("down")) {
		
			// down and up work on the unsuffixed lists and currentIndex; down2 and up2 work on
			// ids2 and currentIndex2.
			if (currentIndex < (ids.size() - 1)) {
				showNextImage();
			}
			else {
				onBackPressed();
				
				return;
			}
		}
		else if (dirStr.equals("down2")) {
			if (currentIndex2 < (ids2.size() - 1)) {
				showNextImage2();
			}
			else {
				onBackPressed();
				
				return;
			}
		}
		else if (dirStr.equals("up")) {
		
			if (currentIndex > 0) {
				showPreviousImage();
			}
			else {
				onBackPressed();
				
				return;
			}
		}
		else if (dirStr.equals("up2")) {
		
			if (currentIndex2 > 0) {
				showPreviousImage2();
			}
			else {
				onBackPressed();
				
				return;
			}
		}
		else {
			onBackPressed();
			
			return;
		}
	}
	
}
}



/**
 * Shows the corner image built by ImageHelper.fsiCornerBitmap and anchors it at the bottom, or
 * just above the down arrow when that arrow is visible. addRule with 0 removes the opposite rule
 * left over from an earlier item.
 */
public void showDetailsImage(byte[] img) {
	Bitmap newBitmap = ImageHelper.fsiCornerBitmap(img, getApplicationContext());
	ImageView iv_details = (ImageView) findViewById(R.id.fsi_iv_item);
	iv_details.setImageBitmap(newBitmap);
	
	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv_details.getLayoutParams();

	if (!isDownArrow) { // Если стрелка вниз отсутствует
		lp.addRule(RelativeLayout.ABOVE, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}
	else {
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lp.addRule(RelativeLayout.ABOVE, R.id.fsi_iv_downarrow);
	}
	
	iv_details.setVisibility(View.VISIBLE);
}

/**
 * Sums the red, green and blue bytes of an ARGB colour, ignoring alpha, and asks for a dark
 * background above 638 out of a possible 765. White (255, 255, 255) gives 765 and true; (220, 210,
 * 200) gives 630 and false.
 */
public boolean darkBkgndNeeded(int color) {
	boolean result = false;
	
	int r = (color >> 16) & 0xFF;
	int g = (color >> 8) & 0xFF;
	int b = color & 0xFF;
	
	if ((r+g+b) > 638) {
		result = true;
	}
	
	return result;
}

//Метод добавления товара в корзину
public void additem(String art, String ctlg) {

	// An item already in the basket has its quantity raised by one, so 2 becomes 3; otherwise a
	// new row is added. Either way the same toast appears.
	int qnt = db.getQnt(art, ctlg);

	if (db.getQnt(art, ctlg) > 0) {

		db.updQnt(art, ctlg, qnt + 1);

	} else {

		db.addItem(art, ctlg);

	}
	
	Toast.makeText(getApplicationContext(), getString(R.string.al_addedToBasket),
			Toast.LENGTH_LONG).show();
	
}

/**
 * Enters the target level of the item on screen. The current index is pushed so returnImage2 can
 * return to this exact item, and the target screen, id and name become the new top; the new level
 * starts at its first item with a picture.
 */
void goForward() {
	
	int screenTo = screensTo2.get(currentIndex2);
	
	// For screen 4, setScreen closes the activity, so the progress bar is shown first.
	if (screenTo == 4) {
		LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
		pBar.setVisibility(View.VISIBLE);
	}
	
	String idTo = idsTo2.get(currentIndex2);
	String nameTo = namesTo2.get(currentIndex2);
	indexesHistory.add(currentIndex2);
	
	if (!screenHasChanged) {
		screenHasChanged = true;
	}
	
	screensHistory.add(screenTo);
	idsHistory.add(idTo);
	namesHistory.add(nameTo);
	
	setScreen(screenTo, idTo, nameTo, 0);
}


/**
 * Makes screenTo with parent idTo the current level. It rebuilds every 2-suffixed list from the
 * database, then shows either the first item with a picture (index 0) or the item at index, and
 * swaps the title banner when the face screen is entered or left.
 */
void setScreen(int screenTo, String idTo, String nameTo, int index) {
	// 0 - баннер не меняется
	// 1 - уход с лицевого экрана
	// 2 - переход на лицевой экран
	int bannerChangeMode = 0;
	
	// bannerChangeMode is 1 when leaving the face screen, 2 when returning to it, and 0 otherwise,
	// including a move from 1 to 1.
	if ((currentScreen == 1) && (screenTo > 1)) { // Если уходим с лицевого экрана
		bannerChangeMode = 1;
		fl_faceScreen = false;
	}
	else if ((currentScreen > 1) && (screenTo == 1)) { // Если переходим на лицевой экран
		bannerChangeMode = 2;
		fl_faceScreen = true;
	}
	else
		bannerChangeMode = 0;
	
	currentScreen = screenTo;
	currentCtlg = "";
	currentParentId = idTo;
	titleStr = nameTo;
	
	ids2 = new ArrayList<String>();
	ctlgs = new ArrayList<String>();
	imgprevnames2 = new ArrayList<String>();
	screensTo2 = new ArrayList<Integer>();
	idsTo2 = new ArrayList<String>();
	namesTo2 = new ArrayList<String>();
	
	String searchText = "";
	
	// The caller's search text filters only the first level, and only an item list (screen 3): the
	// firm and group lists show all their rows whatever their search field holds. goForward pushes
	// before calling here, so deeper levels see two or more entries, and returnImage2 pops back to one.
	if (screensHistory.size() <= 1 && screenTo == 3) {
		searchText = selfSearchText;
	}

	// Face-screen rows lead to details (4) when they have a card id or an article, to an item list
	// (3) when they have a group id, and otherwise to a level 2 list under the row's own id. The
	// checks run in this order, so a row with both a card id and a group id goes to 4.
	if (screenTo == 1) {
		ArrayList<Cbx1Model> product_list = db.getCbx1(searchText);
		for (int i = 0; i < product_list.size(); i++) {
			ids2.add(product_list.get(i).getId());
			imgprevnames2.add(product_list.get(i).getImage());

			if (product_list.get(i).getKartId().length() > 0) {
				screensTo2.add(4);
				idsTo2.add(product_list.get(i).getId());
				namesTo2.add(product_list.get(i).getName());
			} else if (product_list.get(i).getArt().length() > 0) {
				screensTo2.add(4);
				idsTo2.add(product_list.get(i).getArt());
				namesTo2.add(product_list.get(i).getName());
			} else if (product_list.get(i).getGrId().length() > 0) {
				screensTo2.add(3);
				idsTo2.add(product_list.get(i).getGrId());
				namesTo2.add(product_list.get(i).getName());
			}
			else {
				screensTo2.add(2);
				idsTo2.add(product_list.get(i).getId());
				namesTo2.add(product_list.get(i).getName());
			}
		}
	}
		
	// Level 2 rows lead to details when they have an article. Rows with children (ChCnt not 0)
	// open another level 2 below themselves, and the rest open an item list.
	if (screenTo == 2) {
		ArrayList<Cbx2Model> product_list = db.getCbx2(idTo, searchText);
		for (int i = 0; i < product_list.size(); i++) {
			ids2.add(product_list.get(i).getId());

			imgprevnames2.add(product_list.get(i).getImage());

			if (product_list.get(i).getArt().length() > 0) {
				screensTo2.add(4);
				idsTo2.add(product_list.get(i).getArt());
				namesTo2.add(product_list.get(i).getName());
			} else if (product_list.get(i).getChCnt() != 0) {
				screensTo2.add(2);
				idsTo2.add(product_list.get(i).getId());
				namesTo2.add(product_list.get(i).getName());
			} else {
				screensTo2.add(3);
				idsTo2.add(product_list.get(i).getId());
				namesTo2.add(product_list.get(i).getName());
			}
		}
	}
		
	// Item rows are keyed by article and always lead to details; ctlgs gets each row's catalog
	// code so it stays parallel to ids2.
	if (screenTo == 3) {
		ArrayList<Cbx3Model> product_list = db.getCbx3(idTo, searchText);
		for (int i = 0; i < product_list.size(); i++) {
			ids2.add(product_list.get(i).getArt());

			imgprevnames2.add(product_list.get(i).getImagePrev());

			screensTo2.add(4);
			idsTo2.add(product_list.get(i).getArt());
			namesTo2.add(product_list.get(i).getName());
			
			ctlgs.add(product_list.get(i).getCtlg());
		}
	}
	// Details are not shown here: the flags ask the caller to open the current item and keep
	// fl_openCurImg, and then the viewer closes.
	if (screenTo == 4) { // Если переходим на экран детальной информации
		
		MyApplication.fl_openCurImg = true;
		fl_noCancelFullImage = true;
		
		onBackPressed();
	}
	else {
		// Index 0 searches the new level for its first item with a picture, and this also applies
		// when a restored parent index is 0. If the level has no picture, or the picture must be
		// downloaded while offline, the viewer closes.
		if (index == 0) {
			if (MyApplication.downloadImage) {
				String imgName = getFirstImageName(screenTo, idTo, searchText);
				
				if (imgName.length() > 0) {
					if (JSONHelper.isNetworkAvailable(getApplicationContext())
							&& MyApplication.hostReachable) {
						// Downloads are tagged down2, so an empty result keeps scanning forward
						// from the item getFirstImageName made current.
						new UpdateDetailImageFromServer().execute(imgName, "down2", idTo);
					}
					else {
						onBackPressed();
						return;
					}
				}
				else{
					onBackPressed();
					return;
				}

			}
			else {
				byte[] img = getFirstImage(screenTo, idTo, searchText);
				
				if (img.length > 0) {
					showImage(img);
				}
				else {
					onBackPressed();
					return;
				}
			}
		}
		else {
			// A nonzero index restores a saved position. Its picture name may be empty, and an
			// empty download then closes the viewer through the empty tag.
			currentIndex2 = index;
			currentId2 = ids2.get(index);
			
			if (screenTo == 3)
				currentCtlg = ctlgs.get(currentIndex2);
			
			String imgName = imgprevnames2.get(currentIndex2);
			
			if (MyApplication.downloadImage) {
				if (JSONHelper.isNetworkAvailable(getApplicationContext())
						&& MyApplication.hostReachable) {
					new UpdateDetailImageFromServer().execute(imgName, "");
				}
				else {
					showImage(new byte[0]);
				}
			}
			else {
				byte[] img = db.getImage(imgName);
				showImage(img);
			}
		}
		
		TextView title = (TextView) findViewById(android.R.id.title);
		
		View titleBar = (View)title.getParent();
		boolean fl_landscape = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fl_landscape = true;
		}
		
		// Leaving the face screen restores the group title background, or the plain colour when
		// none is set, together with the normal bar heights.
		if (bannerChangeMode == 1) {
			// Grouptitle
			if (MyApplication.titleBkgndImgName.length() > 0) {

				fl_titleBkgndImg = true;
				
				if (MyApplication.titleBkgndImgHName.length() > 0) {
					fl_titleBkgndImgH = true;
				}
				else {
					fl_titleBkgndImgH = false;
				}
				
				ByteArrayInputStream inputStream;
				if (fl_landscape && fl_titleBkgndImgH) {
					inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
				}
				else {
					inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
				}
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				titleBar.setBackgroundDrawable(d);
			}
			else {
				titleBar.setBackgroundResource(0);
				titleBar.setBackgroundColor(MyApplication.titleBGColor);
			}
			if (fl_landscape) {
				titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
			}
			else {
				titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
			}
		}
		else if (bannerChangeMode == 2) {
			// FaceScreen
			if (MyApplication.titleImgName.length() > 0) {
				fl_titleBkgndImg = true;
				if (MyApplication.titleImgHName.length() > 0) {
					fl_titleBkgndImgH = true;
				}
				else {
					fl_titleBkgndImgH = false;
				}
				ByteArrayInputStream inputStream;
				if (fl_landscape && fl_titleBkgndImgH) {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleImgHName));
				} else {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleImgName));
				}
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				titleBar.setBackgroundDrawable(d);
			}
			else {
				titleBar.setBackgroundResource(0);
				titleBar.setBackgroundColor(MyApplication.titleBGColor);
			}

			// Entering the face screen uses the banner heights, falling back to the bar heights
			// when the banner heights are zero.
			if (fl_landscape) {
				if (MyApplication.titleBannerHeightH > 0) {
					titleBar.getLayoutParams().height = MyApplication.titleBannerHeightH;
				}
				else {
					titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
				}
			} else {
				if (MyApplication.titleBannerHeight > 0) {
					titleBar.getLayoutParams().height = MyApplication.titleBannerHeight;
				}
				else {
					titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
				}
			}
		}
	}
}

/**
 * Tells whether the target of a forward swipe has anything to show. Levels 1 to 3 need at least
 * one row, and details need a first row with a description or an image. Level 1 passes idTo as
 * getCbx1's only argument, the one setScreen uses for search text, and unknown screen numbers give
 * false.
 */
boolean checkNextList(int screenTo, String idTo) {
	boolean result = false;
	
	switch (screenTo) {
	case 1:
		if (db.getCbx1(idTo).size() > 0) {
			result = true;
		}
		break;
	case 2:
		if (db.getCbx2(idTo, "").size() > 0) {
			result = true;
		}
		break;
	case 3:
		if (db.getCbx3(idTo, "").size() > 0) {
			result = true;
		}
		break;
	case 4:
		ArrayList<Cbx3Model> product_list = db.getCbx3ForCheckNext(idTo);
		if (product_list.size() > 0) {
			if ((product_list.get(0).getDescription().length() > 0)
					|| (product_list.get(0).getImage().length() > 0)) {
				result = true;
			}
		}
		break;
	default:
		break;
	}
	
	return result;
}

/**
 * With a level change on record it goes back one level. Otherwise it closes with RESULT_OK and
 * index 0, keeping fl_openCurImg through fl_noCancelFullImage.
 */
void goBack() {
	if (screenHasChanged) { // если экран был изменён
		// Возврат на предыдущий экран
		returnImage();
	}
	else {
		Intent data = new Intent();
		data.putExtra(KEY_INDEX, 0);
		if (getParent() == null) {
	        setResult(RESULT_OK, data);
	    } else {
	        getParent().setResult(RESULT_OK, data);
	    }
		// Clearing both flags keeps onBackPressed from replacing this result with its own.
		hasChanged = false;
		screenHasChanged = false;
		
		fl_noCancelFullImage = true;
		
		onBackPressed();
	}
}

/**
 * Hands over to returnImage2 whenever history has entries. The other path restores the caller's
 * level from the unsuffixed lists and intent extras: it redraws the item at currentIndex,
 * recomputes every arrow, and brings back the face banner when the viewer was opened from the face
 * screen.
 */
void returnImage() {
	if (screensHistory.size() > 0) {
		returnImage2();
	}
	else {
		if (screensHistory.size() > 0) {
			screensHistory.remove(screensHistory.size() - 1);
			idsHistory.remove(idsHistory.size() - 1);
			namesHistory.remove(namesHistory.size() - 1);
		}
		// Drop the latest parent index from indexesHistory
		if (indexesHistory.size() > 0) {
			indexesHistory.remove(indexesHistory.size() - 1);
		}
		
		screenHasChanged = false;
		
		String imgName = imgprevnames.get(currentIndex);
		currentId = ids.get(currentIndex);
		if (ctlgs.size() > currentIndex) {
			currentCtlg = ctlgs.get(currentIndex);
		}
		else {
			currentCtlg = "";
		}
		currentParentId = getIntent().getStringExtra(KEY_ANYPARENTID);
		if (MyApplication.downloadImage) {
			if (JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable) {
				new UpdateDetailImageFromServer().execute(imgName, "");
			}
			else {
				showImage(new byte[0]);
			}
		}
		else {
			byte[] img = db.getImage(imgName);
			showImage(img);
		}
		
		String idTo = idsTo.get(currentIndex);
		
		if (idTo.length() > 0) {
			if (checkNextList(screensTo.get(currentIndex), idsTo.get(currentIndex))) {
				iv_fwdarrow.setVisibility(View.VISIBLE);
				isFwdArrow = true;
			} else {
				iv_fwdarrow.setVisibility(View.GONE);
				isFwdArrow = false;
			}
		} else {
			iv_fwdarrow.setVisibility(View.GONE);
			isFwdArrow = false;
		}
		
		if (currentIndex < ids.size()-1) {
			iv_downarrow.setVisibility(View.VISIBLE);
			isDownArrow = true;
		}
		else {
			iv_downarrow.setVisibility(View.GONE);
			isDownArrow = false;
		}
		
		if (currentIndex > 0) {
			iv_uparrow.setVisibility(View.VISIBLE);
			isUpArrow = true;
		}
		else {
			iv_uparrow.setVisibility(View.GONE);
			isUpArrow = false;
		}
		
		// The back arrow returns to the caller's original flag.
		isBckArrow = getIntent().getBooleanExtra(KEY_ISBCKARROW, false);
		
		if (isBckArrow) {
			iv_bckarrow.setVisibility(View.VISIBLE);
		}
		else {
			iv_bckarrow.setVisibility(View.GONE);
		}
		
		setTitle(titleStr);
		
		if (fl_fromFaceScreen) {
			fl_faceScreen = true;
			
			TextView title = (TextView) findViewById(android.R.id.title);
			
			View titleBar = (View)title.getParent();
			boolean fl_landscape = false;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				fl_landscape = true;
			}
			// FaceScreen
			if (MyApplication.titleImgName.length() > 0) {
				fl_titleBkgndImg = true;
				if (MyApplication.titleImgHName.length() > 0) {
					fl_titleBkgndImgH = true;
				}
				ByteArrayInputStream inputStream;
				if (fl_landscape && fl_titleBkgndImgH) {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleImgHName));
					titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
				} else {
					inputStream = new ByteArrayInputStream(db
							.getImage(MyApplication.titleImgName));
				}
				if (currentScreen == 1 && MyApplication.titleImgName.length() > 0) {
					if (fl_landscape) {
						if (MyApplication.titleBannerHeightH > 0) {
							titleBar.getLayoutParams().height = MyApplication.titleBannerHeightH;
						}
					} else {
						if (MyApplication.titleBannerHeight > 0) {
							titleBar.getLayoutParams().height = MyApplication.titleBannerHeight;
						}
					}
				}
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				titleBar.setBackgroundDrawable(d);
			}
			else {
				titleBar.setBackgroundResource(0);
				titleBar.setBackgroundColor(MyApplication.titleBGColor);
			}
		}
		
	}
}

/**
 * Pops one level from all four stacks and shows the level now on top at the popped index. Example:
 * opened on screen 2 and moved forward from item 5, screens [2, 3] and indexes [i, 5] become [2]
 * and [i], and setScreen(2, ..., 5) shows item 5 again. screensHistory needs at least two entries,
 * since a single one would be emptied before the lookups below.
 */
void returnImage2() {
	// Get the latest history screen from screensHistory and remove it from screensHistory
	screensHistory.remove(screensHistory.size() - 1);
	idsHistory.remove(idsHistory.size() - 1);
	namesHistory.remove(namesHistory.size() - 1);
	// Get the latest parent index from indexesHistory
	int parentIndex = indexesHistory.get(indexesHistory.size() - 1);
	indexesHistory.remove(indexesHistory.size() - 1);

	// Back at the caller's level, screenHasChanged is cleared, so the next back swipe closes the
	// viewer instead of popping again and onBackPressed sends no jump data.
	if (screensHistory.size() <= 1)
		screenHasChanged = false;

	setScreen(screensHistory.get(screensHistory.size() - 1), 
			idsHistory.get(idsHistory.size() - 1),
			namesHistory.get(namesHistory.size() - 1), 
			parentIndex);
}
 
/**
 * Finds the first item of the level whose picture has bytes and makes it current. If none is
 * found, currentIndex2 stays 0 and an empty array is returned. ids2 must already hold the same
 * level, filtered by the same searchText, since currentIndex2 comes from indexOf on it. Level 1
 * ignores parentId.
 */
public byte[] getFirstImage(int screenTo, String parentId, String searchText) {
	byte[] img = new byte[0];
	currentCtlg = "";
	currentIndex2 = 0;
	
	// A new helper is opened here and shadows the db field inside this method.
	DatabaseHelper db = new DatabaseHelper(getApplicationContext());
	
	if (screenTo == 1) {
		ArrayList<Cbx1Model> product_list = db.getCbx1(searchText);
		
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				Cbx1Model item = product_list.get(i);
				String t_image = item.getImage();
				// Items whose image name is set but whose bytes are missing are skipped.
				if (t_image.length() > 0) {
					img = db.getImage(t_image);
					if (img.length > 0) {
						currentId2 = item.getId();
						currentIndex2 = ids2.indexOf(currentId2);
						break;
					}
				}
			}
		}
	}
		
	if (screenTo == 2) {
		ArrayList<Cbx2Model> product_list = db.getCbx2(parentId, searchText);
		
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				Cbx2Model item = product_list.get(i);
				String t_image = item.getImage();
				if (t_image.length() > 0) {
					img = db.getImage(t_image);
					if (img.length > 0) {
						currentId2 = item.getId();
						currentIndex2 = ids2.indexOf(currentId2);
						break;
					}
				}
			}
		}
	}
		
	if (screenTo == 3) {
		ArrayList<Cbx3Model> product_list = db.getCbx3(parentId, searchText);
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				Cbx3Model item = product_list.get(i);
				String t_image = item.getImagePrev();
				if (t_image.length() > 0) {
					img = db.getImage(t_image);
					if (img.length > 0) {
						currentId2 = item.getArt();
						currentIndex2 = ids2.indexOf(currentId2);
						currentCtlg = item.getCtlg();
						break;
					}
				}
			}
		}
	}
	
	// Level 4 reads the details rows of parentId; setScreen does not call this method with 4,
	// since it closes first.
	if (screenTo == 4) {
		ArrayList<DetailsModel> product_list = db.getDetails(parentId);
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				DetailsModel item = product_list.get(i);
				String t_image = item.getImage();
				if (t_image.length() > 0) {
					img = db.getImage(t_image);
					if (img.length > 0) {
						currentId2 = item.getArt();
						currentIndex2 = ids2.indexOf(currentId2);
						break;
					}
				}
			}
		}
	}
	
	return img;
}

/**
 * Works like getFirstImage but for download mode: it takes the first item with a non-empty image
 * name without checking for bytes and makes it current. It returns an empty string when no item
 * has a name.
 */
public String getFirstImageName(int screenTo, String parentId, String searchText) {
	String imgName = "";
	currentCtlg = "";
	currentIndex2 = 0;
	
	DatabaseHelper db = new DatabaseHelper(getApplicationContext());
	
	if (screenTo == 1) {
		ArrayList<Cbx1Model> product_list = db.getCbx1(searchText);
		
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				Cbx1Model item = product_list.get(i);
				// imgName is overwritten on each pass, so without a match it ends as the last
				// item's empty name.
				imgName = item.getImage();
				if (imgName.length() > 0) {
					currentId2 = item.getId();
					currentIndex2 = ids2.indexOf(currentId2);
					break;
				}
			}
		}
	}
		
	if (screenTo == 2) {
		ArrayList<Cbx2Model> product_list = db.getCbx2(parentId, searchText);
		
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				Cbx2Model item = product_list.get(i);
				imgName = item.getImage();
				if (imgName.length() > 0) {
					currentId2 = item.getId();
					currentIndex2 = ids2.indexOf(currentId2);
					break;
				}
			}
		}
	}
		
	if (screenTo == 3) {
		ArrayList<Cbx3Model> product_list = db.getCbx3(parentId, searchText);
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				Cbx3Model item = product_list.get(i);
				imgName = item.getImagePrev();
				if (imgName.length() > 0) {
					currentId2 = item.getArt();
					currentIndex2 = ids2.indexOf(currentId2);
					currentCtlg = item.getCtlg();
					break;
				}
			}
		}
	}
	
	if (screenTo == 4) {
		ArrayList<DetailsModel> product_list = db.getDetails(parentId);
		if (product_list.size() > 0) {
			for (int i = 0; i < product_list.size(); i++) {
				DetailsModel item = product_list.get(i);
				imgName = item.getImage();
				if (imgName.length() > 0) {
					currentId2 = item.getArt();
					currentIndex2 = ids2.indexOf(currentId2);
					break;
				}
			}
		}
	}
	
	return imgName;
}


/**
 * Android calls this only when the activity is declared to handle the change itself. Only the
 * face-screen banner with both variants is redrawn for the new orientation; other title bars keep
 * their image and height.
 */
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	
	boolean fl_landscape = false;

	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		fl_landscape = true;
	}
	
	TextView title = (TextView)findViewById(android.R.id.title);
	View titleBar = (View)title.getParent();
	
	// Banner heights are applied only when positive.
	if (currentScreen == 1 && MyApplication.titleImgName.length() > 0
			&& MyApplication.titleImgHName.length() > 0) {
		// FaceScreen
		
		
		if (fl_landscape) {
			if (MyApplication.titleBannerHeightH > 0) {
				titleBar.getLayoutParams().height = MyApplication.titleBannerHeightH;
			}
		} else {
			if (MyApplication.titleBannerHeight > 0) {
				titleBar.getLayoutParams().height = MyApplication.titleBannerHeight;
			}
		}
		
		Drawable d;
		
		if (fl_landscape) {
			byte[] titleImgH = db.getImage(MyApplication.titleImgHName);
			ByteArrayInputStream inputStreamH = new ByteArrayInputStream(titleImgH);
			Bitmap titleBitmapH = BitmapFactory.decodeStream(inputStreamH);
			d = new BitmapDrawable(getResources(), titleBitmapH);
		}
		else {
			byte[] titleImg = db.getImage(MyApplication.titleImgName);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(titleImg);
			Bitmap titleBitmap = BitmapFactory.decodeStream(inputStream);
			d = new BitmapDrawable(getResources(), titleBitmap);
		}
		
		titleBar.setBackgroundDrawable(d);
	}

}

}
