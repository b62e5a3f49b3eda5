/*
 * Fills the rows of a Combobox1 list from maps of catalog fields and picks one of three row
 * layouts, either from the host activity's rowType or by forcing layout 3 in editing mode. Each
 * row gets hidden id texts, an expand arrow shown or hidden from its fields, and an item picture.
 * The picture is either downloaded by an AsyncTask or read from the local image table. The context
 * must be a Combobox1, since every path casts it. The shared fields iv_item, pb_item and v_id
 * always refer to the row bound last. Results that arrive later are therefore passed to the host
 * through setImgToCell and hideProgressBar, not to those fields.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class Cbx1Adapter extends ArrayAdapter<String>{
	
	/**
	 * A new helper is opened on each getView call and closed at its end.
	 */
	DatabaseHelper db;
	
	/**
	 * Keys for reading fields out of each row map.
	 */
	static final String KEY_ART = "t_article";
	static final String KEY_ID = "p_id";
	static final String KEY_NAME = "p_name";
	static final String KEY_CTLG = "p_catalog";
	static final String KEY_IMGNAME = "p_image";
	static final String KEY_IDKART = "p_id_cart";
	static final String KEY_G_ID = "g_id";
	static final String KEY_G_CNT = "g_cnt";
	
	/**
	 * Extra keys for the intent that opens FullScreenImage.
	 */
	static final String KEY_INDEX = "index";
	static final String KEY_IMGPREV = "imgprev";
	static final String KEY_IMGPREVNAMES = "imgprevnames";
	static final String KEY_IDS = "ids";
	static final String KEY_SCREENSTO = "screensTo";
	static final String KEY_IDSTO = "idsTo";
	static final String KEY_NAMESTO = "namesTo";
	static final String KEY_SCREEN = "screen";
	
	static final String KEY_ARROWS = "arrows";	
	static final String KEY_ANYID = "id";
	static final String KEY_ANYPARENTID = "parentid";	
	static final String KEY_ISFRWARROW = "isForwardArrow";
	static final String KEY_ISBCKARROW = "isBackArrow";
	static final String KEY_TITLE = "title";	
	static final String KEY_SEARCHTEXT = "searchText";
	static final String KEY_SELFIDTO = "selfIdTo";	
	
	    /**
	     * Reset to empty for every row, so bytes from an earlier row never carry over.
	     */
	    byte[] img;
	    private final Context context;
	    private final ArrayList<HashMap<String, String>> values;
	    /**
	     * Id of the row last bound. Listeners copy it into a final local because the field changes
	     * with the next row.
	     */
	    String v_id = "";
	    private int lastFocussedPosition = -1;
	    private Handler handler = new Handler();
	    	    
	    /**
	     * The same map list is handed to the superclass, so the adapter's count equals the number
	     * of maps, while values is kept for lookups by position.
	     */
	    public Cbx1Adapter(Context context, ArrayList<HashMap<String, String>> values) {
	      super(context, R.layout.cbx1cell, getNamesFromValues(values));
	      this.context = context;
	      this.values = values;	      
	    }
	    
	    /**
	     * Returns the list unchanged as a raw ArrayList so that it fits the ArrayAdapter<String>
	     * constructor; the items are really maps.
	     */
	    static ArrayList getNamesFromValues (ArrayList<HashMap<String, String>> values){
			return values;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	HashMap<String, String> map = values.get(position);
	    	String t_image = map.get(KEY_IMGNAME);    	 
	    	// Row types 1, 2 and 3 map to three layouts, and editing mode always uses type 3.
	    	int rowType = ((Combobox1)context).rowType;
	    	if (MyApplication.canEdit){
	    		rowType = 3;
	    	}	    	
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);						
			View rowView = convertView;
			// The layout type is stored as the view's tag so that a recycled view can be checked
			// against the type this row needs.
			if (rowView == null){
        		if (rowType == 3){
        			rowView = inflater.inflate(R.layout.cbx3cell31, parent, false);
        		}
        		else
        		if (rowType == 2){
        			rowView = inflater.inflate(R.layout.cbx3cell2, parent, false);
        		}
        		else
        		{		        					
					rowView = inflater.inflate(R.layout.cbx3cell, parent, false);
        		}
        		rowView.setTag(rowType);
        	}
			else
			{
				// A recycled view is used only when its tag matches the type. For example, a view
				// built for type 2 that comes back while editing is on is replaced by a fresh
				// cbx3cell31.
				int rowTag = (Integer)rowView.getTag();
				if (rowType != rowTag){
	        		if (rowType == 3){
	        			rowView = inflater.inflate(R.layout.cbx3cell31, parent, false);
	        		}
	        		else
	        		if (rowType == 2){
	        			rowView = inflater.inflate(R.layout.cbx3cell2, parent, false);
	        		}
	        		else
	        		{
						rowView = inflater.inflate(R.layout.cbx3cell, parent, false);
	        		}
					rowView.setTag(rowType);
				}
			}			
        	TextView name = (TextView) rowView.findViewById(R.id.text_shedulecell_name);
            TextView id = (TextView) rowView.findViewById(R.id.text_shedulecell_id);
            TextView article = (TextView) rowView.findViewById(R.id.text_shedulecell_article);
            ImageView arrow = (ImageView) rowView.findViewById(R.id.cbx3cell_iv_expandbutton);
            TextView g_id = (TextView) rowView.findViewById(R.id.text_shedulecell_gid);
            TextView id_kart = (TextView) rowView.findViewById(R.id.text_shedulecell_idkart);
            TextView ctlg = (TextView) rowView.findViewById(R.id.text_shedulecell_ctlgid); 
            TextView g_cnt = (TextView) rowView.findViewById(R.id.text_shedulecell_g_cnt);
            
            String v_name = map.get(KEY_NAME);
            name.setText(v_name);
            // Font, size and colour come from app-wide settings, so every row looks the same.
            name.setTypeface(MyApplication.cellFontType);
        	name.setTextSize(MyApplication.cellFontSize);
        	name.setTextColor(MyApplication.cellFontColor);
            v_id = map.get(KEY_ID);
            id.setText(v_id);
            String v_article = map.get(KEY_ART);
            article.setText(v_article);
            String v_g_id = map.get(KEY_G_ID);
            g_id.setText(v_g_id);
            String v_ctlg = map.get(KEY_CTLG);
            ctlg.setText(v_ctlg);
            String v_id_kart = map.get(KEY_IDKART);
            id_kart.setText(v_id_kart);
            String v_g_cnt = map.get(KEY_G_CNT);
            g_cnt.setText(v_g_cnt);
            // The flag goes to the download task and to the full-screen intent as the
            // forward-arrow extra.
            boolean isArrow = true;
            // Every row map must hold non-null p_image, g_cnt, t_article and g_id. The arrow is
            // hidden only for a row with a zero count, no article, no group id and no card.
            if (v_g_cnt.equals("0") && v_article.length()==0 && v_g_id.length()==0 && v_id_kart.length()==0){
            	arrow.setVisibility(View.GONE);
            	isArrow = false;
            }else
            {
            	arrow.setVisibility(View.VISIBLE);
            	
            }
            
            // Points the shared field at this row's picture, which setImg and the task read.
            iv_item = (ImageView) rowView.findViewById(R.id.cbx3cell_iv_item);
            // This clears the picture and its tap left on a recycled view by an earlier row.
            iv_item.setImageBitmap(null);
            iv_item.setOnClickListener(null);
            pb_item = (ProgressBar) rowView.findViewById(R.id.cbx3cell_pb_item);
            // The progress bar starts hidden and is shown only while a picture is expected.
            pb_item.setVisibility(View.GONE); 
            
            db = new DatabaseHelper(context.getApplicationContext());            
            db.getWritableDatabase();
            // Set to empty so that the length checks below see no picture until one is loaded.
            img = new byte[]{};
            
            // An empty image name skips all picture loading.
            if (t_image.length()>0){            	
            	// In download mode the picture is fetched on every bind when the network and host
            	// are available. Otherwise the no-connection toast appears once per Combobox1,
            	// guarded by alreadyShownNoNetwork.
            	if (MyApplication.downloadImage){
            		if((JSONHelper.isNetworkAvailable(context.getApplicationContext())) && (MyApplication.hostReachable)){		    			
		    			// Arguments are passed in order: image name, row id, arrow flag as text.
		    			new UpdateImageFromServer().execute(t_image, v_id, String.valueOf(isArrow));  	        			
		    		}
		    		else{
		    			if (!((Combobox1)context).alreadyShownNoNetwork){
		    				Toast.makeText(context.getApplicationContext(), context.getString(R.string.al_NoInternetConnection), Toast.LENGTH_LONG).show();
		    				((Combobox1)context).alreadyShownNoNetwork = true;
		    			}
		    		}
            	}
            	else{	            		
	            		boolean fl_imgInUpdArray = false;
	            		// In cache mode, when image updates are pending and the row type is not 1,
	            		// the update list is searched for an entry whose filename equals this
	            		// image name.
	            		if (MyApplication.fl_updateImages && MyApplication.updImgJSONArray!=null && rowType!=1){            			
		            		for (int i=0; i<MyApplication.updImgJSONArray.length();i++){
										JSONObject row = null;
										try {
											row = MyApplication.updImgJSONArray.getJSONObject(i);
										} catch (JSONException e) {										
											e.printStackTrace();
										}
										String filename = null;
										try {
											filename = row.getString("filename");
										} catch (JSONException e) {										
											e.printStackTrace();
										}
										
										if (t_image.equals(filename)){
											fl_imgInUpdArray = true;
											break;
										}  		            		
		            		}
	            		}
		            	// Cached bytes are drawn at once. If there are none but the file is listed
		            	// for update, the bar is shown so that the row waits for the update.
		            	img = db.getImage(t_image);
		            	if (img.length>0){
			            	setImg(img, v_id, false, isArrow);	       
		            	}
		            	else if (fl_imgInUpdArray){
			            	pb_item.setVisibility(View.VISIBLE);
			            }             		
            		
            	}
            }
            
            if (MyApplication.canEdit){
            	ImageButton addImg =(ImageButton) rowView.findViewById(R.id.cbx3cell_ib_addimg);
            	addImg.setVisibility(View.VISIBLE);
            	// Captured so that the picker gets this row's id, not whatever v_id holds when the
            	// button is tapped.
            	final String current_v_id = v_id;
            	addImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						((Combobox1)context).launchImgPicker(current_v_id);
						
					}
				});
            	// The icon is looked up as "b_fotik_" plus the language, e.g. "b_fotik_en.png" for
            	// English, then as "b_fotik.png", and if neither is stored the bundled drawable is
            	// used.
            	String buttonImgName = "b_fotik";
            	final String buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage() + ".png";
            	buttonImgName = buttonImgName + ".png";
            	
            	if (db.getImage(buttonImgNameLocal).length>0){
	        		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(buttonImgNameLocal)));
	        		addImg.setImageBitmap(bitmap);
            	}
            	else if(db.getImage(buttonImgName).length>0)
	        		{
            		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db.getImage(buttonImgName)));
            		addImg.setImageBitmap(bitmap);
            		}
	        	else{
	        		addImg.setImageResource(R.drawable.b_fotik);
	        	}
            }
            	
            // The database opened at the start of this call is closed before returning.
            db.close();
	      return rowView;
	    }
	    
	    /**
	     * ImageHelper.cellBitmap decodes the bytes, and a null result leaves the row unchanged.
	     * Calls from the task go to the host's setImgToCell with the cell id, because by then
	     * iv_item points at whichever row was bound last. Calls made during getView draw straight
	     * into iv_item.
	     */
	    public void setImg(byte[] img, String cell_id, boolean fromAsyncTask, boolean isArrow){
	    	
	    	Bitmap newBitmap = ImageHelper.cellBitmap(img, context);			     
	    	if (newBitmap != null){
		    	if (fromAsyncTask){
		    		((Combobox1)context).setImgToCell(img, cell_id, newBitmap, isArrow);
		    	}
		    	else
		    	{
			    	iv_item.setImageBitmap(newBitmap);
			    	// A final copy so that the click listener sends these bytes as the preview.
			    	final byte[] thisImg = img;
		    		iv_item.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// The extras carry the host's navigation lists, this cell's id, screen
							// 1, the arrow flag, the trimmed search text and the host's index.
							// Request code 5 is what the host receives back on return.
							Intent fullScreenIntent = new Intent(context.getApplicationContext(), FullScreenImage.class);							
						 	fullScreenIntent.putExtra(KEY_IMGPREV, thisImg);
						 	fullScreenIntent.putStringArrayListExtra(KEY_IDS, ((Combobox1)context).ids);
						 	fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, ((Combobox1)context).imgprevnames);
						 	fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, ((Combobox1)context).screensTo);
						 	fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, ((Combobox1)context).idsTo);
						 	fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, ((Combobox1)context).namesTo);
						 	fullScreenIntent.putExtra(KEY_ANYID, cell_id);
						 	fullScreenIntent.putExtra(KEY_ANYPARENTID, "");
						 	fullScreenIntent.putExtra(KEY_SCREEN, 1);
						 	fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
						 	fullScreenIntent.putExtra(KEY_ISBCKARROW, false);
						 	fullScreenIntent.putExtra(KEY_TITLE, ((Combobox1)context).getTitle());	
						 	fullScreenIntent.putExtra(KEY_SELFIDTO, "");							 	
						 	EditText combobox2_tb_search = (EditText)((Combobox1)context).findViewById(R.id.cbx2_tb_search);
					        String searchtext = combobox2_tb_search.getText().toString().trim();
					        fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
							fullScreenIntent.putExtra(KEY_INDEX, ((Combobox1)context).index);
							((Combobox1)context).startActivityForResult(fullScreenIntent, 5);												
						} 
					});
		    	}
	    	}
	    	
	    }
	    
	    /**
	     * Set anew in each getView call and shared with setImg and the task.
	     */
	    ImageView iv_item;	    
		ProgressBar pb_item;
	    
	    /**
	     * Downloads one item picture off the UI thread and returns it to the host by cell id.
	     */
	    public class UpdateImageFromServer extends AsyncTask<String, Integer, Object[]>{

			// args: image name, cell id, arrow flag
			@Override
			protected Object[] doInBackground(String... args) {						
				// Slot 0 holds the bytes, slot 1 the cell id, slot 2 the arrow flag as a Boolean.
				Object[] result = new Object[3];
				byte[] img = new byte[]{};
				// The app code and the image name are appended to the path as they are.
				String url = "http://images.example/ws/carprc.svc/GetImageMobile/" + MyApplication.appcode + "/" + args[0];
				InputStream stream = null;
				// A connection or read failure leaves img empty, and onPostExecute then skips
				// setImg.
				try{
					stream = JSONHelper.getHttpConnection(url);
				}catch (IOException e) {
					  e.printStackTrace();		  
				}catch (URISyntaxException e) {				
					e.printStackTrace();
				}
				if (stream != null){
					try {
						img = JSONHelper.streamToBytes(stream);
					} catch (IOException e) {						
						e.printStackTrace();
					}
				}
				result[0] = img;
				result[1] = args[1];
				result[2] = Boolean.valueOf(args[2]);
				return result;
			}
			
			@Override
			protected void onPreExecute() {
				// execute is called in getView right after pb_item is set for this row, so the bar
				// shown here is that row's.
				pb_item.setVisibility(View.VISIBLE);
	    	}
			
			@Override
		    protected void onProgressUpdate(Integer... progress) {		        
		    }

			@Override
		    protected void onPostExecute(Object[] result) {
		        byte[] img = (byte[]) result[0];
		        String cell_id = (String) result[1];
		        boolean isArrow = (Boolean)result[2];
            
		        ((Combobox1)context).hideProgressBar(cell_id);
		        if (img.length>0){
		        	setImg(img, cell_id, true, isArrow);
		        }		 
		    }
		    
	    }
	}
