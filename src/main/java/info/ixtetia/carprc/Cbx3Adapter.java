/*
 * Binds catalogue item maps to list rows for the Combobox3 screen. The context is cast to
 * Combobox3 and called back for the basket, the image picker, the full-screen viewer and list
 * reloads. getView picks a row layout and fills in name, article, price with currency, catalogue
 * id and a localized basket icon. It then loads the preview image either from the local database
 * or, when image download is on and the host is reachable, from the server through
 * UpdateImageFromServer. In edit mode, long presses open dialogs that write the price or name to
 * the database, or delete the item, and then make Combobox3 reload the group.
 */
package info.ixtetia.carprc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Cbx3Adapter extends ArrayAdapter<String> {
	
	/**
	 * Hands the value maps straight to the base adapter as its item list, so the adapter's count
	 * follows the size of values.
	 */
	static ArrayList getNamesFromValues(ArrayList<HashMap<String, String>> values) {		
		return values;
	}
	
	/**
	 * Keys into each item map; getView calls length() on the price, image, preview and description
	 * values, so those entries must be present and non-null.
	 */
	static final String KEY_NAME = "t_name"; 
	static final String KEY_PRICE = "t_cost";
	static final String KEY_CTLG = "ctlg_id";
	static final String KEY_DESCR = "t_description";
	static final String KEY_G_ID = "g_id";
	static final String KEY_IMGNAME = "t_image";
	static final String KEY_IMGPRV = "t_imageprev";
	static final String KEY_ID = "t_article";

	/**
	 * Extra keys for the intent that opens FullScreenImage when a row picture is tapped.
	 */
	static final String KEY_ANYID = "id";
	static final String KEY_INDEX = "index";
	static final String KEY_SCREEN = "screen";
	static final String KEY_SCREENSTO = "screensTo";
	static final String KEY_IDSTO = "idsTo";
	static final String KEY_NAMESTO = "namesTo";
	static final String KEY_ANYPARENTID = "parentid";
	static final String KEY_ISBCKARROW = "isBackArrow";
	static final String KEY_ISFRWARROW = "isForwardArrow";
	static final String KEY_TITLE = "title";
	static final String KEY_SELFIDTO = "selfIdTo";
	static final String KEY_SEARCHTEXT = "searchText";
	
    /**
     * Extra keys for the screen's lists of article ids, catalogue ids and preview names, plus the
     * tapped picture's bytes.
     */
    static final String KEY_IDS = "ids";
    static final String KEY_CTLGS = "ctlgs";
    static final String KEY_IMGPREV = "imgprev";
    static final String KEY_IMGPREVNAMES = "imgprevnames";
	
	private final Context context;
	private final ArrayList<HashMap<String, String>> values;
	private final ArrayList<byte[]> imgList;
	/**
	 * Views of the row bound by the latest getView call; setImg with fromAsyncTask false and
	 * onPreExecute act on these fields.
	 */
	ImageView iv_item;
	ProgressBar pb_item;
	/**
	 * Reassigned on every getView call and inside the edit dialogs; additem and the Delete button
	 * use whichever instance was assigned last.
	 */
	DatabaseHelper db;
	ViewSwitcher switcher;
	MyEditText et_name;
	String v_ctlg;
	ViewSwitcher switcherButton;
	Button b_apply;
	private static final int SELECT_PICTURE = 1;
	/**
	 * Article of the row being bound, overwritten by each getView call.
	 */
	String v_id = "";
	byte[] img;

	/**
	 * The resource argument is only passed to the base adapter. getView picks its own row layout.
	 */
	public Cbx3Adapter(Context context, ArrayList<HashMap<String, String>> values,
			ArrayList<byte[]> imgList, int resource) {
		super(context, resource, getNamesFromValues(values));
		this.context = context;
		this.values = values;
		this.imgList = imgList;
		
	}

	/**
	 * The row type comes from Combobox3 and is forced to 3 in edit mode. It is stored as the
	 * view's tag, so a recycled view is reused only when its tag matches; otherwise a new layout
	 * is inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> map = values.get(position);
		String v_name = map.get(KEY_NAME);
		boolean isText = true;
		String t_image = map.get(KEY_IMGPRV);
		
		int rowType = ((Combobox3) context).rowType;
		if(MyApplication.canEdit) rowType = 3;
		
		View rowView = convertView;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (rowView == null) {
			if (rowType == 3)
				rowView = inflater.inflate(R.layout.cbx3cell3, parent, false);
			else if (rowType == 2)
				rowView = inflater.inflate(R.layout.cbx3cell2, parent, false);
			else
				rowView = inflater.inflate(R.layout.cbx3cell, parent, false);
			rowView.setTag(rowType);
		} else{
			// A recycled view built for another row type holds a different layout, so it is
			// replaced instead of rebound.
			int rowTag = (Integer) rowView.getTag();
			if (rowType != rowTag) {
				if (rowType == 3)
					rowView = inflater.inflate(R.layout.cbx3cell3, parent, false);
				else if (rowType == 2)
					rowView = inflater.inflate(R.layout.cbx3cell2, parent, false);
				else
					rowView = inflater.inflate(R.layout.cbx3cell, parent, false);
				rowView.setTag(rowType);
			}
		}
		final TextView name = (TextView) rowView
				.findViewById(R.id.text_shedulecell_name);
		if (isText) {
			et_name = (MyEditText) rowView.findViewById(R.id.et_shedulecell_name);
			switcher = (ViewSwitcher) rowView.findViewById(R.id.switcher_shedulecell_name);
			switcherButton = (ViewSwitcher) rowView.findViewById(R.id.switcher_shedulecell_button);
			b_apply = (Button) rowView
					.findViewById(R.id.b_shedulecell_apply);
		}
		final TextView id = (TextView) rowView
				.findViewById(R.id.text_shedulecell_id);
		final TextView price = (TextView) rowView.findViewById(R.id.cbx3cell_t_price);
		final TextView ctlg = (TextView) rowView.findViewById(R.id.cbx3cell_t_ctlg);
		ImageView arrow = (ImageView) 
    			rowView.findViewById(R.id.cbx3cell_iv_expandbutton);
		
		db = new DatabaseHelper(context.getApplicationContext());
		db.getWritableDatabase();

		final ImageButton toBasket = (ImageButton) rowView.findViewById(R.id.cbx3cell_ib_tobasket);
		// Prefers a language-specific icon, e.g. b_basket_de.png under a German locale, then plain
		// b_basket.png, and falls back to the bundled drawable when getImage returns an empty
		// array for both.
		String buttonImgName = "b_basket";
		String buttonImgNameLocal = buttonImgName
				+ "_" + Locale.getDefault().getLanguage();
		
		buttonImgName += ".png";
		buttonImgNameLocal += ".png";
		if(db.getImage(buttonImgNameLocal).length>0){
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
					db.getImage(buttonImgNameLocal)));
			toBasket.setImageBitmap(bitmap);
		}
		else if(db.getImage(buttonImgName).length>0){
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
					db.getImage(buttonImgName)));
			toBasket.setImageBitmap(bitmap);
		} else
			toBasket.setImageResource(R.drawable.basket64);
		
		name.setTypeface(MyApplication.cellFontType);
		name.setTextSize(MyApplication.cellFontSize);
		name.setTextColor(MyApplication.cellFontColor);
		
		price.setTextColor(MyApplication.cellFontColor);
		
		v_id = map.get(KEY_ID);
		
		id.setText(v_id);
		
		// Group id of the current screen, read from the launching intent; the edit dialogs pass it
		// to showitems so the same group is reloaded.
		final String g_id = ((Combobox3) context).getIntent().getStringExtra(KEY_G_ID); 		
		
		final String v_price = map.get(KEY_PRICE);
    	// The currency is appended only when both values are non-empty, e.g. price 250 with
    	// currency EUR shows "250 EUR". An empty price also hides the basket button below.
    	String cur_name = db.getSetting("Currency");
    	if( v_price.length() > 0 
    			&& cur_name.length() > 0 ){
    		price.setText(v_price + " " + cur_name);
    	} else {
    		price.setText(v_price);
    	}
    	
    	if(v_price.length() > 0){
    		 toBasket.setVisibility(View.VISIBLE);
    	} else{
    		 toBasket.setVisibility(View.GONE);
    	}
    	
 		v_ctlg = map.get(KEY_CTLG);
 		ctlg.setText(v_ctlg);
		
		String imageDetails = map.get(KEY_IMGNAME);
		
		String descr = map.get(KEY_DESCR);

		// The expand arrow shows when the item has a full image or a description; isArrow is also
		// forwarded to the image viewer as its forward-arrow flag.
		final boolean isArrow;
		if(imageDetails.length() == 0 && descr.length() == 0){
			isArrow = false;
			arrow.setVisibility(View.GONE);
		} else{
			isArrow = true;
    		arrow.setVisibility(View.VISIBLE);
    	}

		name.setText(v_name);
		
		iv_item = (ImageView) rowView
				.findViewById(R.id.cbx3cell_iv_item);
		// A recycled row would otherwise keep the previous item's picture, its tap and spinner.
		iv_item.setImageBitmap(null);
		iv_item.setOnClickListener(null);
		
		pb_item = (ProgressBar) rowView
				.findViewById(R.id.cbx3cell_pb_item);
		pb_item.setVisibility(View.GONE);
		
		// Final copies of this row's article and catalogue, so the listeners keep them after the
		// shared fields move on to the next row.
		final String current_v_id = v_id;
		final String current_v_ctlg = v_ctlg;
		toBasket.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Adds one unit of this article to the basket, then switches Combobox3 to the
				// basket.
				additem(current_v_id, current_v_ctlg);
				((Combobox3)context).goToBasket();
			}
    	});
		
		img = new byte[0];

		// With download on, the preview is always fetched from the server. Otherwise the local
		// copy is used, and the spinner is shown only when the image is missing locally but listed
		// among pending updates.
		if (t_image.length() > 0) {

			if (MyApplication.downloadImage) {
				
				if(JSONHelper.isNetworkAvailable(context.getApplicationContext())
						&& MyApplication.hostReachable){
					
	    			// The arguments are the image name, article, arrow flag and catalogue;
	    			// doInBackground returns them with the bytes so onPostExecute can target the
	    			// right cell.
	    			new UpdateImageFromServer().execute(
	    					t_image, v_id, String.valueOf(isArrow), v_ctlg);					
				} else{
					// The no-connection toast appears at most once per Combobox3 instance, guarded
					// by its alreadyShownNoNetwork flag.
					if(!((Combobox3)context).alreadyShownNoNetwork){
						Toast.makeText(context.getApplicationContext(), 
								context.getString(R.string.al_NoInternetConnection), 
								Toast.LENGTH_LONG).show();
						((Combobox3)context).alreadyShownNoNetwork = true;
					}
				}
			} else {

				// Scans the pending image update list for this preview name; the scan is skipped
				// when updates are off, the list is null or the row type is 1.
				boolean fl_imgInUpdArray = false;
				if(MyApplication.fl_updateImages
						&& MyApplication.updImgJSONArray != null
						&& rowType != 1){
					for (int i = 0; i < MyApplication.updImgJSONArray.length(); i++) {
						JSONObject row = null;
						try {
							row = MyApplication.updImgJSONArray.getJSONObject(i);
						} catch (JSONException e1) {e1.printStackTrace();}
						
						String filename = null;
						try {
							filename = row.getString("filename");
						} catch (JSONException e1) {e1.printStackTrace();}
						
						if(t_image.equals(filename)){
							fl_imgInUpdArray = true;
							break;
						}
					}
				}
				
				
				// A stored preview is drawn at once; if none is stored but an update for it is
				// pending, the row's spinner is left visible.
				img = db.getImage(t_image);
				if(img.length > 0){
					setImg(img, v_id, v_ctlg, false, isArrow);
				} else if(fl_imgInUpdArray){
					pb_item.setVisibility(View.VISIBLE);
				}
			}
		}

		// In edit mode, a long press on the price opens a dialog with a phone-style keypad. OK
		// writes the new price for this article into tov_art and reloads the group.
		if (MyApplication.canEdit) {
			price.setBackgroundColor(Color.LTGRAY);
			price.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					((Combobox3)context).fl_longClicked = true;
					final TextView price = (TextView) v.findViewById(R.id.cbx3cell_t_price);
					LayoutInflater li = LayoutInflater.from(context.getApplicationContext());
					View promptsView = li.inflate(R.layout.stringedit, null);
					 
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					 
					alertDialogBuilder.setView(promptsView);
				 
					final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
				 
					userInput.setText(v_price);
					
					alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("OK",
						  new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
						    	((Combobox3)context).fl_longClicked = false;
				    	    	String newText = userInput.getText().toString();
			    	    		price.setText(newText);
			    	    		 
								db = new DatabaseHelper(context.getApplicationContext());
								db.getWritableDatabase();
								db.stringUpdate("tov_art", KEY_ID, KEY_PRICE, current_v_id, newText);
								
								
			    	    		((Combobox3) context).showitems(g_id,"");				    	    		
				    	    }
				    	  })
						.setNegativeButton("Cancel",
						  new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
						    	((Combobox3)context).fl_longClicked = false;
						    	dialog.cancel();
						    }
						  });
					 
					AlertDialog alertDialog = alertDialogBuilder.create();
					
					userInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					
					alertDialog.show();
					
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		
		// The same dialog for the name, prefilled from the shown text, adds a Delete button that
		// removes the item through delCbx3 and reloads the group.
		if (MyApplication.canEdit) {
			name.setBackgroundColor(Color.LTGRAY);
			name.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					((Combobox3)context).fl_longClicked = true;
					final TextView name = (TextView) v.findViewById(R.id.text_shedulecell_name);
					LayoutInflater li = LayoutInflater.from(context.getApplicationContext());
					View promptsView = li.inflate(R.layout.stringedit, null);
					 
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					 
					alertDialogBuilder.setView(promptsView);
						 
					final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
				 
					userInput.setText(name.getText());
					
					alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("OK",
						  new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
						    	((Combobox3)context).fl_longClicked = false;
				    	    	String newText = userInput.getText().toString();
			    	    		name.setText(newText);
			    	    		 
								db = new DatabaseHelper(context.getApplicationContext());
								db.getWritableDatabase();
								db.stringUpdate("tov_art", KEY_ID, KEY_NAME, current_v_id, newText);
								
								
			    	    		((Combobox3) context).showitems(g_id,"");				    	    		
						    }
						  })
						  .setNeutralButton("Delete",
								  new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog,int id) {
								    	((Combobox3)context).fl_longClicked = false;
										db.delCbx3(current_v_id);
								    	
										((Combobox3)context).showitems(g_id,"");
								    }
								  })
						.setNegativeButton("Cancel",
						  new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
						    	((Combobox3)context).fl_longClicked = false;
						    	dialog.cancel();
						    }
						  });
					 
					AlertDialog alertDialog = alertDialogBuilder.create();
					
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					
					alertDialog.show();
					
					return false;
				}
			});
		}
		
		// The image picker button asks Combobox3 to pick a picture for this article, and its icon
		// uses the same localized lookup as the basket button.
		if (MyApplication.canEdit) {
			final ImageButton addImg = (ImageButton) rowView
					.findViewById(R.id.cbx3cell_ib_addimg);
			addImg.setVisibility(View.VISIBLE);
			addImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
		    		((Combobox3)context).launchImgPicker(current_v_id);
				}
	    	});
			
			buttonImgName = "b_fotik";
			buttonImgNameLocal = buttonImgName
					+ "_" + Locale.getDefault().getLanguage();
			
			buttonImgName += ".png";
			buttonImgNameLocal += ".png";
			if(db.getImage(buttonImgNameLocal).length>0){
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
						db.getImage(buttonImgNameLocal)));
				addImg.setImageBitmap(bitmap);
			}
			else if(db.getImage(buttonImgName).length>0){
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
						db.getImage(buttonImgName)));
				addImg.setImageBitmap(bitmap);
			} else
				addImg.setImageResource(R.drawable.b_fotik);
		}
		
		return rowView;
	}
	
	/**
	 * Raises the stored quantity for this article and catalogue by one when it is above zero, e.g.
	 * 2 becomes 3; otherwise the item is inserted through addItem.
	 */
	public void additem(String art,String ctlg){
		int qnt = db.getQnt(art, ctlg);
    	if (db.getQnt(art, ctlg) > 0){    		
    		db.updQnt(art, ctlg, qnt + 1);
    	} else{
    		db.addItem(art, ctlg);
    	}  
	}
	
	/**
	 * Scales the bytes into a cell bitmap, and a null result leaves the row unchanged. Download
	 * results go to Combobox3.setImgToCell with the article and catalogue to find the cell, while
	 * direct calls set iv_item and make it tappable.
	 */
	public void setImg(byte[] img, final String cell_id, final String ctlg, 
			boolean fromAsyncTask, final boolean isArrow){

		Bitmap newBitmap = ImageHelper.cellBitmap(img, context);
		
		if(newBitmap != null){
			if(fromAsyncTask){
				((Combobox3) context).setImgToCell(img, cell_id, ctlg, newBitmap, isArrow);
			} else{		
				iv_item.setImageBitmap(newBitmap);
				
				final byte[] thisImg = img;
				// Tapping passes the picture, the screen's id and name lists, navigation history,
				// title, search text and current index to FullScreenImage; its result returns to
				// Combobox3 under request code 5.
				iv_item.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
		    			Intent fullScreenIntent = 
		    					new Intent(context.getApplicationContext(), 
		    							FullScreenImage.class);
		    			fullScreenIntent.putExtra(KEY_IMGPREV, thisImg);
		    			
		    	        fullScreenIntent.putStringArrayListExtra(KEY_IDS, ((Combobox3)context).ids); 
		    			fullScreenIntent.putStringArrayListExtra(KEY_CTLGS, ((Combobox3)context).ctlgs); 
		    			fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, ((Combobox3)context).imgprevnames); 
	        			fullScreenIntent.putExtra(KEY_ANYID, cell_id);
	        			String g_id = ((Combobox3)context).getIntent().getStringExtra(KEY_G_ID);
	        			fullScreenIntent.putExtra(KEY_ANYPARENTID, g_id);
	        			fullScreenIntent.putExtra(KEY_CTLG, ctlg);
	        			
	        			fullScreenIntent.putExtra(KEY_SCREEN, 3);
	        			
	        			fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, ((Combobox3)context).screensTo);
	        			fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, ((Combobox3)context).idsTo);
	        			fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, ((Combobox3)context).namesTo);
	        			
	        			fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
	        			fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
	        			
	        			fullScreenIntent.putExtra(KEY_TITLE, ((Combobox3)context).getTitle());
	        			
        			    fullScreenIntent.putExtra(KEY_SELFIDTO, ((Combobox3)context).g_id);
        			    
        			    EditText combobox2_tb_search = (EditText) ((Combobox3)context)
								.findViewById(R.id.cbx2_tb_search);
        			    String searchtext = combobox2_tb_search.getText().toString().trim();
        			    fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
        			    fullScreenIntent.putExtra(KEY_INDEX, ((Combobox3)context).currentIndex);
        			    
        			    ((Combobox3)context).startActivityForResult(fullScreenIntent, 5);
					}
		    	});
			}
		}
	}

	/**
	 * Downloads one preview image off the main thread. A connection or read failure leaves an
	 * empty byte array, which onPostExecute treats as no image.
	 */
	public class UpdateImageFromServer extends AsyncTask<String, Integer, Object[]> {
		@Override
		protected Object[] doInBackground(String... args) {
			
			Object[] result = new Object[4];
			
			byte[] img = new byte[0];
			
			// The request path is the service base, the app code and the image name.
			String url = "http://test.example/ws/carprc.svc/GetImageMobile/" 
					+ MyApplication.appcode+ "/" + args[0];
			InputStream stream = null;
			
			try {
				stream = JSONHelper.getHttpConnection(url);
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			if (stream != null) {
				try {
					img = JSONHelper.streamToBytes(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
			
			result[0] = img;
			result[1] = args[1];
			// Boolean.valueOf yields true only for the text "true", ignoring case.
			result[2] = Boolean.valueOf(args[2]);
			result[3] = args[3];
			
			return result;
		}
		
        @Override
        protected void onPreExecute() {
        	// Shows the spinner held in pb_item, which belongs to the row bound last.
        	pb_item.setVisibility(View.VISIBLE);
        }
		
        @Override
        protected void onProgressUpdate(Integer... progress) {}
        
        @Override
		protected void onPostExecute(Object[] result) {
        	byte[] img = (byte[]) result[0];
        	String cell_id = (String) result[1];
        	boolean isArrow = (Boolean) result[2];
        	String ctlg = (String) result[3];
        	((Combobox3)context).hideProgressBar(cell_id);
        	
    	        	
        	// The spinner is hidden before this check, so a failed download still clears it; only
        	// non-empty bytes reach setImg.
        	if(img.length > 0){
    			setImg(img, cell_id, ctlg, true, isArrow);        		
        	}
		}

	}

}
