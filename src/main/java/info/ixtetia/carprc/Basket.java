/*
 * Shows the order basket stored in DatabaseHelper as a list with its total, and sends the basket
 * as an SMS order. If the user isn't logged in, onCreate doesn't build the screen and switches the
 * parent MainActivity's tab host to its first tab. db then stays null, which onResume uses to skip
 * refresh. Otherwise onCreate themes the title bar and background and wires the back, cancel and
 * send buttons. refresh rebuilds the list adapter from db.getBasket on every resume and after
 * every change, enabling send and cancel only for a non-empty basket. hideProgressBar and
 * setImgToCell update a visible row found by article code and catalogue.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Basket extends Activity {

	DatabaseHelper db;

	Cbx2Model pm;

	private ListView lv_basket;

	/**
	 * Keys of the per-row maps that refresh builds and hands to MySimpleArrayAdapter.
	 */
	static final String KEY_NAME = "name";
	static final String KEY_ART = "art";
	static final String KEY_IMG = "img";
	static final String KEY_PRC = "prc";
	static final String KEY_QNT = "qnt";
	static final String KEY_SUM = "sum";
	static final String KEY_CTLG = "ctlg";
	static final String KEY_G_ID = "g_id";

	TextView t_sum;

	TextView t_sumlabel;

	Button b_sendorder;
	Button b_cancelorder;
	Button b_back;

	boolean fl_titleBkgndImg = false;
	boolean fl_titleBkgndImgH = false;
	boolean fl_bkgndImg = false;
	boolean fl_bkgndImgH = false;

	boolean alreadyShownNoNetwork = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without login the layout is never set and db stays null. getParent is non-null only when
		// this activity is embedded in a parent, and the cast expects that parent to be
		// MainActivity.
		if (!MyApplication.fl_loggedin) {
			Toast.makeText(getApplicationContext(), "Необходима авторизация!", Toast.LENGTH_LONG).show();

			MainActivity parentActivity = (MainActivity) this.getParent();
			if (parentActivity != null) {
				parentActivity.getTabHost().setCurrentTab(0);
			}
		} else {

			setContentView(R.layout.neworder);

			setTitleColor(MyApplication.titleFontColor);

			TextView title = (TextView) findViewById(android.R.id.title);
			title.setTypeface(MyApplication.titleFontType);
			title.setTextSize(MyApplication.titleFontSize);

			View titleBar = (View) title.getParent();
			titleBar.setBackgroundColor(MyApplication.titleBGColor);

			titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
			title.setGravity(Gravity.CENTER);

			setTitle(MyApplication.appTitle);

			ListView listView = (ListView) findViewById(R.id.neworder_lv_basket);
			View root = listView.getRootView();
			root.setBackgroundColor(MyApplication.cellBGColor);

			boolean fl_landscape = false;

			int orientation = this.getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				fl_landscape = true;
			}

			// Opened only after the login check, so a null db marks a screen that was never built.
			db = new DatabaseHelper(getApplicationContext());
			db.getWritableDatabase();

			// Empty bkgndImgName means no image; the landscape variant is used only when named,
			// and both flags are kept for onConfigurationChanged.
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
				Drawable d = new BitmapDrawable(this.getResources(), bitmap);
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
				Drawable d = new BitmapDrawable(this.getResources(), bitmap);
				titleBar.setBackgroundDrawable(d);
			}

			lv_basket = (ListView) findViewById(R.id.neworder_lv_basket);
			Button b_cancelorder = (Button) findViewById(R.id.neworder_button_cancelorder);
			Button b_sendorder = (Button) findViewById(R.id.neworder_button_sendorder);
			Button b_back = (Button) findViewById(R.id.neworder_button_back);

			t_sum = (TextView) findViewById(R.id.neworder_tv_sum);
			t_sum.setText("");
			t_sum.setTextColor(MyApplication.cellFontColor);

			t_sumlabel = (TextView) findViewById(R.id.neworder_tv_sum_label);
			t_sumlabel.setTextColor(MyApplication.cellFontColor);

			b_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			b_cancelorder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clear();
				}
			});

			b_sendorder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty app code blocks sending, because the message is prefixed with it.
					if (MyApplication.appcode.length() != 0) {

						String smsText = "";

						// Message format is appcode;usercode; followed by ctlg,art,qnt; for each
						// item, e.g. A1;U7; 5,X100,2;5,X200,1;
						smsText += MyApplication.appcode + ";" + MyApplication.usercode + "; ";

						ArrayList<BasketModel> product_list;
						product_list = db.getBasket();

						for (int i = 0; i < product_list.size(); i++) {
							smsText += product_list.get(i).getCtlg();
							smsText += ",";
							smsText += product_list.get(i).getArt();
							smsText += ",";
							smsText += product_list.get(i).getQnt();
							smsText += ";";
						}

						try {
							SmsManager smsManager = SmsManager.getDefault();
							// Texts longer than MAX_USER_DATA_SEPTETS go through divideMessage and
							// a multipart send. No sent or delivery intents are passed, so the
							// success toast means only that the send call didn't throw.
							if (smsText.length() > SmsMessage.MAX_USER_DATA_SEPTETS) {
								ArrayList<String> parts = smsManager.divideMessage(smsText);
								smsManager.sendMultipartTextMessage(MyApplication.orderphone, null, parts, null, null);
							} else {
								smsManager.sendTextMessage(MyApplication.orderphone, null, smsText, null, null);
							}

							Toast.makeText(getApplicationContext(), getString(R.string.al_OrderSentSuccessfully), Toast.LENGTH_LONG).show();
							// The basket is emptied only when the send call returns without an
							// exception.
							clear();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.al_OrderSendFailed), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.al_CantSendOrder), Toast.LENGTH_LONG).show();
					}
				}
			});

			// Both start disabled; the refresh run from onResume enables them when the basket has
			// items.
			b_sendorder.setEnabled(false);
			b_cancelorder.setEnabled(false);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// db is created only on the logged-in path of onCreate, so a null db means there is no
		// list to refresh.
		if (db != null) {
			refresh();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Same orientation swap as on the app-code screen: only backgrounds with both portrait and
		// landscape images are reloaded, and the title height is reset to match.
		super.onConfigurationChanged(newConfig);

		boolean fl_landscape = false;

		int orientation = this.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
			Drawable d = new BitmapDrawable(this.getResources(), bitmap);
			titleBar.setBackgroundDrawable(d);
		}

		if (fl_bkgndImg && fl_bkgndImgH) {
			ListView listView = (ListView) findViewById(R.id.neworder_lv_basket);
			View root = listView.getRootView();

			ByteArrayInputStream inputStream;
			if (fl_landscape) {
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
			} else {
				inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
			}
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			Drawable d = new BitmapDrawable(this.getResources(), bitmap);
			root.setBackgroundDrawable(d);
		}

	}

	/**
	 * Applies one Plus or Minus step to the item keyed by article and catalogue, then redraws.
	 * Minus at a quantity of 1 or less deletes the row, e.g. 3 becomes 2, but 1 removes the item.
	 */
	public void modifyitem(String action, String art, String ctlg) {
		int qnt = db.getQnt(art, ctlg);
		if (action == "Plus") {
			db.updQnt(art, ctlg, qnt + 1);
		}
		if (action == "Minus") {
			if (db.getQnt(art, ctlg) <= 1) {
				db.delItem(art, ctlg);
			} else {
				db.updQnt(art, ctlg, qnt - 1);
			}
		}
		refresh();
	}

	/**
	 * Increments an existing item, or inserts one when getQnt reports 0 or less. Unlike modifyitem
	 * it doesn't call refresh, so the caller has to redraw.
	 */
	public void additem(String art, String ctlg) {
		int qnt = db.getQnt(art, ctlg);
		if (db.getQnt(art, ctlg) > 0) {
			db.updQnt(art, ctlg, qnt + 1);
		} else {
			db.addItem(art, ctlg);
		}
	}

	/**
	 * Rebuilds every row map from db.getBasket and sets a fresh adapter each call instead of
	 * updating the old one; the buttons are looked up by id each time.
	 */
	public void refresh() {

		Button b_cancelorder = (Button) findViewById(R.id.neworder_button_cancelorder);
		Button b_sendorder = (Button) findViewById(R.id.neworder_button_sendorder);

		ArrayList<BasketModel> product_list;
		product_list = db.getBasket();

		ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < product_list.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_NAME, product_list.get(i).getName());
			map.put(KEY_ART, product_list.get(i).getArt());
			map.put(KEY_QNT, product_list.get(i).getQnt());
			map.put(KEY_PRC, product_list.get(i).getPrc());
			map.put(KEY_SUM, product_list.get(i).getSum());
			map.put(KEY_CTLG, product_list.get(i).getCtlg());
			map.put(KEY_IMG, product_list.get(i).getImagePrev());
			menuItems.add(map);
		}

		// An empty basket shows this toast on every refresh, including each resume and each clear.
		if (menuItems.size() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.al_BasketEmpty), Toast.LENGTH_LONG).show();
		}

		MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, menuItems);

		lv_basket = (ListView) findViewById(R.id.neworder_lv_basket);

		lv_basket.setCacheColorHint(Color.TRANSPARENT);

		lv_basket.setAdapter(adapter);

		if (menuItems.size() == 0) {

			t_sum.setText("");
			b_sendorder.setEnabled(false);
			b_cancelorder.setEnabled(false);

		} else {

			// Two decimals, right-aligned in ten characters with a trailing newline, e.g. 1234.5
			// gives "   1234.50\n". The default locale is used, so the decimal separator may be a
			// comma.
			String format = "%10.2f\n";

			String sumstring = String.format(format, db.getBasketSum());
			t_sum.setText(sumstring);
			b_sendorder.setEnabled(true);
			b_cancelorder.setEnabled(true);
		}

	}

	/**
	 * refresh then shows the empty list and disables send and cancel.
	 */
	public void clear() {
		t_sum.setText("");
		db.clearBasket();
		refresh();
	}

	/**
	 * Scans only rows on screen: the child index is the position minus the first visible position,
	 * because the ListView holds child views only for visible rows. Rows are matched on the code
	 * and measure TextViews holding article and catalogue. The first match is hidden and the
	 * search stops; if the row is scrolled off, nothing changes.
	 */
	public void hideProgressBar(String cell_id, String ctlg) {
		int start = lv_basket.getFirstVisiblePosition();
		for (int i = start, j = lv_basket.getLastVisiblePosition(); i <= j; i++) {
			View view = lv_basket.getChildAt(i - start);
			String t_article = ((TextView) view.findViewById(R.id.text_neworderitem_code)).getText().toString();
			String ctlg_id = ((TextView) view.findViewById(R.id.text_neworderitem_measure)).getText().toString();
			if ((t_article.equals(cell_id)) && (ctlg_id.equals(ctlg))) {
				ProgressBar pb_item = (ProgressBar) view.findViewById(R.id.pb_neworderitem);
				pb_item.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Uses the same visible-row match as hideProgressBar and sets the bitmap on the first matching
	 * row's ImageView; a row that is off screen is left unchanged.
	 */
	public void setImgToCell(String cell_id, String ctlg, Bitmap newBitmap) {
		int start = lv_basket.getFirstVisiblePosition();
		for (int i = start, j = lv_basket.getLastVisiblePosition(); i <= j; i++) {
			View view = lv_basket.getChildAt(i - start);
			String t_article = ((TextView) view.findViewById(R.id.text_neworderitem_code)).getText().toString();
			String ctlg_id = ((TextView) view.findViewById(R.id.text_neworderitem_measure)).getText().toString();
			if ((t_article.equals(cell_id)) && (ctlg_id.equals(ctlg))) {
				ImageView iv_item = (ImageView) view.findViewById(R.id.iv_neworderitem);
				iv_item.setImageBitmap(newBitmap);
				break;
			}
		}
	}

}
