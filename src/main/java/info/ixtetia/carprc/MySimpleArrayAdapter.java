/*
 * Turns a list of item maps into basket rows showing name, price, quantity and sum, with plus and
 * minus buttons and a thumbnail. getView binds the map at a position to a recycled or newly
 * inflated row and picks where the image comes from. With MyApplication.downloadImage set, an
 * UpdateImageFromServer task fetches the bytes when the network and host are reachable. With it
 * off, the bytes come from DatabaseHelper. Downloaded images go back to the hosting Basket context
 * by cell id and catalog, and all thumbnails pass through resizeBitmap. Button clicks also go
 * through Basket.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MySimpleArrayAdapter extends ArrayAdapter<String> {
	/**
	 * Passes the maps through a raw type, so the superclass holds the same list object as values
	 * and counts one row per map.
	 */
	static ArrayList getNamesFromValues( ArrayList<HashMap<String, String>> values ){
		return values;
	}
	/**
	 * Keys read from each row map in getView.
	 */
	static final String KEY_CTLG = "ctlg";
	static final String KEY_ART = "art";
	static final String KEY_NAME = "name";
	static final String KEY_IMG = "img";
	static final String KEY_G_ID = "g_id"; 
	static final String KEY_PRC = "prc";
	static final String KEY_QNT = "qnt";
	static final String KEY_SUM = "sum";

	/**
	 * Reassigned on every getView call, so they hold the views of the row bound most recently; the
	 * download task and its result handling read them.
	 */
	ImageView iv;
	ProgressBar pb_item;
	private final Context context;
	private final ArrayList<HashMap<String, String>> values;

	public MySimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.neworder_item, getNamesFromValues(values) );
		this.context = context;
		this.values = values;
	}

	public class UpdateImageFromServer extends AsyncTask<String, Integer, Object[]> {
		/*
		 * Get image from server by Web Service. 
		 * Return array of - image in the form of byte[], cell_id, ctlg  
		 */
		@Override
		protected Object[] doInBackground(String... params) {
			// params must hold three strings, the image key, cell id and catalog, in the order
			// getView passes them.
			Object[] result = new Object[3];
			// Stays empty when connecting or reading fails, since those exceptions are only
			// printed; onPostExecute then sets no image.
			byte[] img = new byte[0];
			String url="http://images.example/ws/carprc.svc/GetImageMobile/"+MyApplication.appcode+"/" + params[0];
			InputStream stream = null;
			try {
				stream = JSONHelper.getHttpConnection(url);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if ( stream != null ){
				try {
					img = JSONHelper.streamToBytes(stream);
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			result[0]=img;
			result[1]=params[1];
			result[2]=params[2];
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			pb_item.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Object[] result) {
			byte[] img = (byte[])result[0];
			String cell_id= (String)result[1];
			String ctlg= (String)result[2];
			((Basket)context).hideProgressBar(cell_id, ctlg);
			// The cell's progress bar is hidden above whether or not bytes arrived; an empty array
			// leaves the cell without an image.
			if (img.length > 0) {
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img));
				// decodeStream yields null for bytes that are not a decodable image, and that case
				// is skipped.
				if (bitmap != null) {
					// Resize image and set it into the cell
					Bitmap newBitmap = resizeBitmap(bitmap, iv);
					((Basket) context).setImgToCell(cell_id, ctlg, newBitmap);
				}
			}
		}
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row still carries the previous item's state, which is why the progress bar
		// and image are reset below before any new image is chosen.
		if (rowView==null) rowView = inflater.inflate(R.layout.neworder_item, parent, false);
		TextView name = ((TextView) rowView.findViewById(R.id.text_neworderitem_name)); 
		TextView price = ((TextView) rowView.findViewById(R.id.text_neworderitem_price)); 
		TextView measure = ((TextView) rowView.findViewById(R.id.text_neworderitem_measure)); 
		TextView qnt = ((TextView) rowView.findViewById(R.id.text_neworderitem_qnt)); 
		TextView sum = ((TextView) rowView.findViewById(R.id.text_neworderitem_sum)); 
		TextView code = ((TextView) rowView.findViewById(R.id.text_neworderitem_code)); 
		Button plus = ((Button) rowView.findViewById(R.id.b_neworderitem_plus)); 
		Button minus = ((Button) rowView.findViewById(R.id.b_neworderitem_minus)); 
		iv = ((ImageView) rowView.findViewById(R.id.iv_neworderitem)); 
		pb_item = ((ProgressBar) rowView.findViewById(R.id.pb_neworderitem)); 
		// Extracting data from values list
		HashMap<String, String> map = values.get(position);

		String v_name = map.get(KEY_NAME);
		name.setText(v_name);

		name.setTypeface(MyApplication.cellFontType);
		name.setTextSize(MyApplication.cellFontSize);
		name.setTextColor(MyApplication.cellFontColor);
		price.setTextColor(MyApplication.cellFontColor);  
		qnt.setTextColor(MyApplication.cellFontColor); 
		sum.setTextColor(MyApplication.cellFontColor); 

		String v_price =  map.get(KEY_PRC);
		price.setText(v_price);

		String ctlg = map.get(KEY_CTLG);
		measure.setText(ctlg);
		qnt.setText(map.get(KEY_QNT));
		sum.setText(map.get(KEY_SUM));
		code.setText(map.get(KEY_ART));
		// The article and catalog are written into invisible views; only name, price, quantity and
		// sum are shown.
		code.setVisibility(View.INVISIBLE);
		measure.setVisibility(View.INVISIBLE);

		// Captured as finals for the button listeners, which identify the item by article and
		// catalog.
		final String codestr=map.get(KEY_ART);
		final String ctlgstr=map.get(KEY_CTLG);
		
		String imageprev=map.get(KEY_IMG);
		// Load image from server using AsyncTask UpdateImageFromServer
		pb_item.setVisibility(View.GONE);  // set progressbar hidden
		iv.setImageBitmap(null);   // set image to empty
		// The map must contain KEY_IMG, since a null value throws here; an empty key means the row
		// has no image.
		if (imageprev.length()>0){
			if (MyApplication.downloadImage) {
				if (JSONHelper.isNetworkAvailable( context.getApplicationContext() ) && MyApplication.hostReachable ){
					new UpdateImageFromServer().execute(imageprev, codestr, ctlgstr );
				}else{
					// The no-network toast appears once per Basket, tracked by its
					// alreadyShownNoNetwork flag.
					if ( !((Basket)context).alreadyShownNoNetwork ){
						Toast.makeText(context.getApplicationContext(), context.getString(R.string.al_NoInternetConnection), Toast.LENGTH_LONG).show();
						((Basket)context).alreadyShownNoNetwork=true;
					}
				}
			} else { // MyApplication.downloadImage==false
				// Load image from database
				byte[] img = new DatabaseHelper( context.getApplicationContext() ).getImage(imageprev);
				if (img.length > 0) {
					Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img));
					if (bitmap != null) {
						// Resize image and set in iv
						Bitmap newBitmap = resizeBitmap(bitmap, iv);
						iv.setImageBitmap(newBitmap);
					}
				} else {
					// When the database has no bytes for this key, the progress bar stays visible
					// in place of the image.
					pb_item.setVisibility(View.VISIBLE);
				}
			}
		}
		// Change qnt plus and minus buttons
		plus.setOnClickListener(new View.OnClickListener() {
			// Each click asks the Basket to change this item's quantity and then calls its
			// refresh.
			@Override
			public void onClick(View v) {
				((Basket)context).modifyitem("Plus",codestr, ctlgstr);
				((Basket)context).refresh();
			}
		});
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Basket)context).modifyitem("Minus", codestr, ctlgstr);
				((Basket)context).refresh();
			}
		});
		return rowView;
	}

	private Drawable grabImageFromUrl(String url) throws Exception {
		return Drawable.createFromStream((InputStream)new URL(url).getContent(), "src");
	}

	Bitmap resizeBitmap(Bitmap bitmap, ImageView iv) {
		// Getting width and height of the given image.
		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();
		// The float cast avoids integer division, e.g. 200x100 gives 2.0 instead of a truncated
		// quotient.
		float ratio=(float)imgWidth/imgHeight;
		int height;
		int width;
		// Scale so that the longer side becomes 80 pixels
		if (imgWidth>imgHeight){
			// Landscape, e.g. 200x100: ratio 2.0, width 80, height round(80 / 2.0) = 40.
			width=80;
			height=Math.round(width/ratio);
		} else {
			// Portrait or square, e.g. 100x300: ratio 0.333, height 80, width round(26.67) = 27; a
			// square becomes 80x80.
			height=80;
			width=Math.round(height*ratio);
		}
		// Passing false turns off bilinear filtering while scaling.
		return Bitmap.createScaledBitmap(bitmap, width, height, false);
	}

}
