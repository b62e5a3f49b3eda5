/*
 * Two static helpers that decode image bytes into a bitmap scaled to a row height. The height
 * comes from the cbx3cell_img_height dimension, adjusted for MyApplication.displaySize, and the
 * width keeps the image's aspect ratio. If the width exceeds a share of the display width, it is
 * capped there and the height is worked out again from the ratio. Both return null when the bytes
 * don't decode.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;

public class ImageHelper {
	
	/**
	 * Caps the width at half the display. For example, with a 60 px dimension on a large screen
	 * the height becomes 90; a 400x200 image (rate 2) then needs width 180, and a 320 px display
	 * caps it at 160, giving 160x80.
	 */
	public static Bitmap cellBitmap(byte[] img, Context context) {
		Bitmap bitmapScaled = null;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
    	Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    	if (bitmap != null) {
    		// The rate is width over height. It is used to derive the width from the height, and
    		// the height back from a capped width.
    		float rate = (float)bitmap.getWidth()/(float)bitmap.getHeight();
			float newHeightFloat = context.getResources().getDimension(R.dimen.cbx3cell_img_height);
			int newHeight = (int)newHeightFloat;
			// Small shrinks the height to 0.76, large enlarges it 1.5 times, and xlarge doubles it.
			// Any other size keeps the dimension as is.
			switch (MyApplication.displaySize) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					newHeight = (int) (newHeight*0.76); 
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					newHeight = (int) (newHeight*1.5);
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					newHeight = 2*newHeight;
					break;
			}
			int newWidth = (Math.round(newHeight * rate));
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int displayWidth = display.getWidth();
			// displayWidth/2 is integer division before the rounding, so a 321 px display gives
			// 160.
			int maxImgWidth = Math.round(displayWidth/2);
			if (newWidth > maxImgWidth) {
				newWidth = maxImgWidth;
				newHeight = Math.round(newWidth / rate);
			}
			// filter=false scales without bilinear filtering.
			bitmapScaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    	}
		return bitmapScaled;
 	}
	
	/**
	 * The same steps as cellBitmap, but the width is capped at a third of the display width, for
	 * example 160 px on a 480 px display.
	 */
	public static Bitmap fsiCornerBitmap(byte[] img, Context context) {
		Bitmap bitmapScaled = null;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
    	Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    	if (bitmap != null) {
    		float rate = (float)bitmap.getWidth()/(float)bitmap.getHeight();
			float newHeightFloat = context.getResources().getDimension(R.dimen.cbx3cell_img_height);
			int newHeight = (int)newHeightFloat;
			switch (MyApplication.displaySize) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					newHeight = (int) (newHeight*0.76); 
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					newHeight = (int) (newHeight*1.5);
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					newHeight = 2*newHeight;
					break;
			}
			int newWidth = (Math.round(newHeight * rate));
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int displayWidth = display.getWidth();
			// Integer division again, so a 500 px display gives 166.
			int maxImgWidth = Math.round(displayWidth/3);
			if (newWidth > maxImgWidth) {
				newWidth = maxImgWidth;
				newHeight = Math.round(newWidth / rate);
			}
			bitmapScaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    	}
		return bitmapScaled;
 	}
}
