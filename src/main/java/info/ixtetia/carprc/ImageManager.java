/*
 * Loads bitmaps over HTTP on a background thread and shows them in an ImageView. fetchImage puts a
 * placeholder in the view and starts a low-priority thread that calls downloadImage. A non-null
 * result goes back through a Handler, which sets it on the view from the thread that made the
 * call.
 */
package info.ixtetia.carprc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import info.ixtetia.toris.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageManager {
	private static final String TAG = "ImageManager";

	private ImageManager() {

	};

	/**
	 * Does nothing if either argument is null. If the download yields null, the placeholder stays.
	 */
	public static void fetchImage(final String iUrl, final ImageView iView) {
		if ((iUrl != null) && (iView != null)) {
			// The Handler binds to the calling thread's Looper, so the view is only touched there,
			// and that thread must have a Looper.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					Bitmap image = (Bitmap) message.obj;
					iView.setImageBitmap(image);
				}
			};
			Thread thread = new Thread() {
				@Override
				public void run() {
					Bitmap image = downloadImage(iUrl);
					if (image != null) {
						Log.v(TAG, "Got image by URL: " + iUrl);
						Message message = handler
								.obtainMessage(1, image);
						handler.sendMessage(message);
					}
				}
			};
			iView.setImageResource(R.drawable.ic_launcher);
			// NORM_PRIORITY is 5, so the downloader runs at 3, below the caller.
			thread.setPriority(Thread.NORM_PRIORITY - 2);
			thread.start();
		}
	}

	public static Bitmap downloadImage(String url) {
		Bitmap image = null;
		BufferedInputStream bis = null;
		HttpURLConnection connection = null;
		try {
			Log.v(TAG, "Starting loading image by URL: " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.connect();
			bis = new BufferedInputStream(connection.getInputStream(), 8192);
			// Yields null when the bytes are not a decodable image.
			image = BitmapFactory.decodeStream(bis);
			bis.close();
			connection.disconnect();
			// already released, nothing left for the finally block
			bis = null;
			connection = null;
			return image;
		} catch (MalformedURLException ex) {
			Log.e(TAG, "Url parsing was failed: " + url);
		} catch (IOException ex) {
			// If close fails after decoding, the decoded bitmap is still returned at the end.
			// Otherwise image is still null.
			Log.d(TAG, url + " does not exists");
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "Out of memory!!!");
			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ex) {
					;
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return image;
	}

}
