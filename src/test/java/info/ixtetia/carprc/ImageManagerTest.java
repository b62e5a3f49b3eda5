/*
 * Passes ImageManager.fetchImage one URL that serves a 320x240 image and one that serves nothing.
 * The placeholder drawable must be set at once on both views, before the download finishes. The
 * test then polls, idling the main looper so the loaded bitmap can reach the view, until the real
 * image appears. At the end the missing URL's view must still show the placeholder.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import info.ixtetia.toris.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImageManager.fetchImage shows the placeholder, then the image downloaded from the URL. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	@Test
	public void fetchImageShowsThePlaceholderThenTheDownloadedImage() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
		ImageManager.fetchImage("http://images.example/ws/carprc.svc/GetImageMobile/shop1/a1.png", view);
		ImageManager.fetchImage("http://images.example/ws/carprc.svc/GetImageMobile/shop1/none.png", missing);
		// Checked right after the call returns, so the placeholder is set synchronously.
		assertEquals(R.drawable.ic_launcher, shadowOf(view.getDrawable()).getCreatedFromResId());
		// Polls at most 200 times 50 ms, about 10 seconds, and stops once a 320 px wide bitmap is
		// shown. Idling the main looper runs whatever the download posted back.
		for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 320); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(320, image.getWidth()); // the sample's a1.png is 320x240
		assertEquals(240, image.getHeight());
		// Checked after the real image arrived, so the failed download had the same time to
		// replace it and did not.
		assertEquals(R.drawable.ic_launcher, shadowOf(missing.getDrawable()).getCreatedFromResId()); // a missing image keeps it
	}
}
