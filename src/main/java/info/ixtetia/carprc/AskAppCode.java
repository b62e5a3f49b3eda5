/*
 * Asks the user for an app code and a shop URL, checks the pair against a remote web service, and
 * on success resets the local database to that code before closing. onCreate styles the title bar
 * and root view from MyApplication's static theme values. It loads background images by name from
 * DatabaseHelper and prefers the landscape variant when the device is landscape and one is
 * configured. The four fl_ flags record which images were configured at creation, so
 * onConfigurationChanged can swap portrait and landscape backgrounds. Button images are looked up
 * first by a locale-specific name, then a generic name, then a bundled drawable.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AskAppCode extends Activity {

	/**
	 * Assigned inside the OK click handler on every click, not in onCreate.
	 */
	EditText et_appcode;
	EditText et_shopurl;

	ImageButton b_ok;
	ImageButton b_cancel;

	DatabaseHelper db;

	/**
	 * Set in onCreate only when the matching image name is non-empty; an H flag also means a
	 * landscape variant is named. onConfigurationChanged reloads a background only when both of
	 * its flags are true.
	 */
	boolean fl_titleBkgndImg = false;
	boolean fl_titleBkgndImgH = false;
	boolean fl_bkgndImg = false;
	boolean fl_bkgndImgH = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper is opened before the layout is built because background, title and button
		// images are read from it during onCreate.
		this.db = new DatabaseHelper(getApplicationContext());
		this.db.getWritableDatabase();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askappcode);

		setTitleColor(MyApplication.titleFontColor);
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setTypeface(MyApplication.titleFontType);
		title.setTextSize(MyApplication.titleFontSize);
		// The title bar is taken as the parent of the system title TextView, so its height and
		// background can be set directly.
		View titleBar = (View) title.getParent();
		titleBar.setBackgroundColor(MyApplication.titleBGColor);
		titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
		title.setGravity(Gravity.CENTER);
		setTitle(MyApplication.appTitle);

		EditText appCodeField = (EditText) findViewById(R.id.et_appcode);
		// The content root is reached through the app-code field; it gets the plain colour, which
		// a configured background image then replaces.
		View root = appCodeField.getRootView();
		root.setBackgroundColor(MyApplication.cellBGColor);

		boolean fl_landscape = false;

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fl_landscape = true;
		}

		// The landscape name is only considered when a portrait name is set, e.g. a landscape-only
		// name leaves both fl_bkgndImg and fl_bkgndImgH false.
		if (MyApplication.bkgndImgName.length() > 0) {
			fl_bkgndImg = true;
			if (MyApplication.bkgndImgHName.length() > 0) {
				fl_bkgndImgH = true;
			}

			ByteArrayInputStream inputStream;
			// Landscape uses the H image only if one is named; otherwise the portrait image is
			// used in both orientations.
			if (fl_landscape && fl_bkgndImgH) {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.bkgndImgHName));
			} else {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.bkgndImgName));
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
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.titleBkgndImgHName));
				// titleBarHeightH replaces the default height only when the landscape title image
				// is actually used.
				titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
			} else {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.titleBkgndImgName));
			}
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
		}

		ImageButton b_ok = (ImageButton) findViewById(R.id.b_ok);
		ImageButton b_cancel = (ImageButton) findViewById(R.id.b_cancel);

		b_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_appcode = (EditText) findViewById(R.id.et_appcode);
				et_shopurl = (EditText) findViewById(R.id.et_shopurl);
				String appcode = et_appcode.getText().toString().trim();
				String shopurl = et_shopurl.getText().toString().trim();
				// Checks run on trimmed text, so whitespace-only input counts as empty. The app
				// code is reported with the login message and the shop URL with the password
				// message.
				if (appcode.length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.al_EmptyLogin), Toast.LENGTH_LONG).show();
				} else if (shopurl.length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.al_EmptyPassword), Toast.LENGTH_LONG).show();
				} else {
					// Both reachability flags are read as already stored in MyApplication; no
					// network probe is made here.
					if (MyApplication.networkReachable) {
						if (MyApplication.hostReachable) {
							// Both values are URL-encoded as path segments, so a slash in the shop
							// URL becomes %2F and does not split the path.
							String url = "http://api.example/ws/carprc.svc/CheckMobileAppCodeUrl/" + Uri.encode(appcode) + "/" + Uri.encode(shopurl);
							new AsyncTask<String, Void, String>() {
								@Override
								protected String doInBackground(String... urls) {
									// Runs off the UI thread; the response string is handed to
									// onPostExecute on the UI thread.
									return JSONHelper.JSONString(urls[0]);
								}

								@Override
								protected void onPostExecute(String json) {
									// If parsing throws a JSONException, whatever was read before
									// it is kept: a missing Result leaves 0 (failure), and a
									// missing CanEdit after a valid Result leaves canEdit false.
									int result = 0;
									boolean canEdit = false;
									try {
										JSONObject jObject = new JSONObject(json);
										result = (Integer) jObject.get("Result");
										canEdit = (Boolean) jObject.get("CanEdit");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Result 0 means the pair was rejected; any other value is
									// stored as AppCodeMain.
									if (result == 0) {
										Toast.makeText(getApplicationContext(), getString(R.string.al_UpdateFailed), Toast.LENGTH_LONG).show();
									} else {
										MyApplication.canEdit = canEdit;
										// The helper is reopened before the writes; images and
										// basket are emptied and UserCode is cleared, so nothing
										// stored under a previous code remains.
										db.close();
										db = new DatabaseHelper(getApplicationContext());
										db.emptyImages();
										db.clearBasket();
										db.addSetting("AppCode", appcode);
										db.addSetting("AppCodeMain", Integer.toString(result));
										db.addSetting("UserCode", "");
										// CanEdit is persisted as "1" or "0" and is also kept in
										// MyApplication.canEdit for the running process.
										if (canEdit) {
											db.addSetting("CanEdit", "1");
										} else {
											db.addSetting("CanEdit", "0");
										}
										// Only a successful check closes the screen; on failure
										// the entered values stay for another try.
										finish();
									}
								}
							}.execute(url);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.al_NoHostConnection), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.al_NoInternetConnection), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		b_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.db.close();
		this.db = new DatabaseHelper(getApplicationContext());
		this.db.getWritableDatabase();

		// Names are built as base_language.png and base.png, e.g. with a German locale the OK
		// button tries b_ok_de.png, then b_ok.png, then R.drawable.ok.
		String buttonImgName = "b_ok";
		String buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName += ".png";
		buttonImgNameLocal += ".png";

		// An empty byte array from getImage means the name is absent; the bytes are fetched again
		// for decoding.
		if (this.db.getImage(buttonImgNameLocal).length > 0) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(this.db.getImage(buttonImgNameLocal));
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			b_ok.setImageBitmap(bitmap);
		} else {
			if (this.db.getImage(buttonImgName).length > 0) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(this.db.getImage(buttonImgName));
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				b_ok.setImageBitmap(bitmap);
			} else {
				b_ok.setImageResource(R.drawable.ok);
			}
		}

		// Same lookup order for the cancel button, with R.drawable.exit as the last fallback.
		buttonImgName = "b_cancel";
		buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();
		buttonImgName += ".png";
		buttonImgNameLocal += ".png";

		if (this.db.getImage(buttonImgNameLocal).length > 0) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(this.db.getImage(buttonImgNameLocal));
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			b_cancel.setImageBitmap(bitmap);
		} else {
			if (this.db.getImage(buttonImgName).length > 0) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(this.db.getImage(buttonImgName));
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				b_cancel.setImageBitmap(bitmap);
			} else {
				b_cancel.setImageResource(R.drawable.exit);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		boolean fl_landscape = false;

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fl_landscape = true;
		}

		if (fl_titleBkgndImg && fl_titleBkgndImgH) {
			TextView title = (TextView) findViewById(android.R.id.title);
			View titleBar = (View) title.getParent();
			ByteArrayInputStream inputStream;
			if (fl_landscape) {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.titleBkgndImgHName));
				titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
			} else {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.titleBkgndImgName));
				titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
		}

		if (fl_bkgndImg && fl_bkgndImgH) {
			EditText appCodeField = (EditText) findViewById(R.id.et_appcode);
			View root = appCodeField.getRootView();
			ByteArrayInputStream inputStream;
			if (fl_landscape) {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.bkgndImgHName));
			} else {
				inputStream = new ByteArrayInputStream(this.db.getImage(MyApplication.bkgndImgName));
			}
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			root.setBackgroundDrawable(d);
		}

	}

}
