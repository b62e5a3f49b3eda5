/*
 * Shows a detail screen built from Intent extras: a name, a date, a time, a description and a
 * bitmap. The bitmap is scaled by the ratio of the display width to a 320-pixel reference width,
 * which keeps its proportions on any screen width. The back button leaves through onBackPressed.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import info.ixtetia.toris.R;

public class FaceDetailsActivity extends Activity {
	static final String KEY_NAME = "name";
	static final String KEY_DATE = "eventdate";
	static final String KEY_TIME = "eventtime";
	static final String KEY_DESCR = "description"; 
	static final String KEY_BITMAP = "bitmap";
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.facedetails);

	     Intent in = getIntent();
	     String name = in.getStringExtra(KEY_NAME);
	     String date = in.getStringExtra(KEY_DATE);
	     String time = in.getStringExtra(KEY_TIME);
	     String descr = in.getStringExtra(KEY_DESCR);
	     
	     ImageView image = (ImageView) findViewById(R.id.image_facedetails);
	     // The bitmap extra must be present, because its width and height are read straight away.
	     Bitmap bitmap = in.getParcelableExtra(KEY_BITMAP);
		 
		 int bitmapwidth = bitmap.getWidth();
		 int bitmapheight = bitmap.getHeight();
		 
		 DisplayMetrics metrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		 int displaywidth = metrics.widthPixels;
		 // For example, a 720-pixel-wide display gives 2.25, so a 100x80 bitmap is laid out at
		 // 225x180 pixels.
		 float koef = displaywidth/320f;
		 int newbitmapwidth = Math.round(bitmapwidth*koef);
		 int newbitmapheight = Math.round(bitmapheight*koef);
		 
		 // The new size in pixels goes into the layout params. The bitmap itself is not resized.
		 image.setLayoutParams(new TableRow.LayoutParams(newbitmapwidth, newbitmapheight));
		
		 
		 image.setImageBitmap(bitmap);
		 
		 TextView lblName = (TextView) findViewById(R.id.text_facedetails_name);
		 TextView lblDate = (TextView) findViewById(R.id.text_facedetails_date);
		 TextView lblTime = (TextView) findViewById(R.id.text_facedetails_time);
		 TextView lblDesc = (TextView) findViewById(R.id.text_facedetails_descr);
		 Button btBack = (Button) findViewById(R.id.button_facedetails_back);
		 btBack.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   onBackPressed();
	    	   }
	    	 });
		 
		 lblName.setText(name);
		 lblDate.setText(date);
		 lblTime.setText(time);
		 lblDesc.setText(descr);
	 }
}
