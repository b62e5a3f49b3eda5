package info.ixtetia.carprc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;

public class ImageHelper {
	
	/**
	 * Decodes the bytes and scales the result to the cell image height, keeping the aspect ratio.
	 * Returns null when the bytes do not decode to a bitmap.
	 */
	public static Bitmap cellBitmap(byte[] img, Context context) {
		Bitmap bitmapScaled = null;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
    	Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    	if (bitmap != null) {
    		float rate = (float)bitmap.getWidth()/(float)bitmap.getHeight();
			float newHeightFloat = context.getResources().getDimension(R.dimen.cbx3cell_img_height);
			int newHeight = (int)newHeightFloat;
			// displaySize 1 shrinks the height to 0.76, 3 enlarges it 1.5 times, and 4 doubles it.
			// Any other value keeps the dimension as is.
			switch (MyApplication.displaySize) {
				case 1:
					newHeight = (int) (newHeight*0.76); 
					break;
				case 3:
					newHeight = (int) (newHeight*1.5);
					break;
				case 4:
					newHeight = 2*newHeight;
					break;
			}
			int newWidth = (Math.round(newHeight * rate));
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();
			// Width is capped at half the display width, using integer division: 321 gives 160.
			// When capped, the height is recomputed from the ratio. For example, a height of 90
			// and ratio 2 give width 180. On a 320 px display this is capped to 160, and the
			// height becomes 80.
			int maxImgWidth = Math.round(displayWidth/2);
			if (newWidth > maxImgWidth) {
				newWidth = maxImgWidth;
				newHeight = Math.round(newWidth / rate);
			}
			// Filter off scales with nearest-neighbour sampling.
			bitmapScaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    	}
		return bitmapScaled;
 	}
	
	/**
	 * Same scaling as cellBitmap, except the width is capped at a third of the display width.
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
				case 1:
					newHeight = (int) (newHeight*0.76); 
					break;
				case 3:
					newHeight = (int) (newHeight*1.5);
					break;
				case 4:
					newHeight = 2*newHeight;
					break;
			}
			int newWidth = (Math.round(newHeight * rate));
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();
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
