/*
 * Starts the event details screen directly, passing a name, date, time, description and a 100x80
 * bitmap as extras. It then checks that each text view shows its extra and that the image view
 * holds that same bitmap. On a 720 px wide display the image is enlarged, and both its layout size
 * and its drawn size come out as 225x180.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import info.ixtetia.toris.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Nothing in the app starts FaceDetailsActivity; it is started here with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetailsTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi") // a display 720 px wide
	public void showsTheEventWithItsImageScaledToTheDisplayWidth() {
		// At 100x80 both sides scale to whole pixels under the 720/320 factor: 2.25 times 100 is
		// 225, and 2.25 times 80 is 180.
		Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		Activity details = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), FaceDetailsActivity.class)
				.putExtra("name", "Jazz night").putExtra("eventdate", "12.06.2015").putExtra("eventtime", "20:00")
				.putExtra("description", "Live music all night.").putExtra("bitmap", bitmap));
		assertEquals("Jazz night", ((TextView) details.findViewById(R.id.text_facedetails_name)).getText().toString());
		assertEquals("12.06.2015", ((TextView) details.findViewById(R.id.text_facedetails_date)).getText().toString());
		assertEquals("20:00", ((TextView) details.findViewById(R.id.text_facedetails_time)).getText().toString());
		assertEquals("Live music all night.", ((TextView) details.findViewById(R.id.text_facedetails_descr)).getText().toString());
		ImageView image = details.findViewById(R.id.image_facedetails);
		assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
		// Width 100 * 720 / 320 = 225 and height 80 * 720 / 320 = 180, so the bitmap's 5:4 ratio
		// is kept.
		assertEquals(225, image.getLayoutParams().width); // 100 * 720 / 320
		assertEquals(180, image.getLayoutParams().height);
		RectF shown = new RectF(0, 0, 100, 80); // as drawn on screen
		// Mapping the bitmap's bounds through the view's image matrix gives the size actually
		// drawn. The checks below therefore also fail when the view is sized right but the picture
		// is not stretched to fill it.
		image.getImageMatrix().mapRect(shown);
		assertEquals(225, Math.round(shown.width()));
		assertEquals(180, Math.round(shown.height()));
	}
}
