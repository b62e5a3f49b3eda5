/*
 * Launches the app through AppHost and reports the activity in front: its class, title, latest
 * toast and list rows on standard output, and a 480x800 PNG of its window under target/. If the
 * appcode property is set and the launch stopped at AskAppCode, it types appcode and shopurl there
 * and reports the screen that follows the same way.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): runs the app from MainActivity in its host, Robolectric, against the stub
 * server, and reports the screen in front with a screenshot in target/. With -Dappcode and
 * -Dshopurl it answers AskAppCode as a user would, then reports the screen that follows. Not one of the tests: surefire runs it only when
 * asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Numbers the screenshots in call order: the first report writes screen-1-<class>.png, the
	 * next screen-2-<class>.png.
	 */
	private int shot;

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		String appcode = System.getProperty("appcode"), shopurl = System.getProperty("shopurl");
		report(host.launch());
		if (appcode != null && host.front() instanceof AskAppCode) {
			System.out.println("typing the app code and shop URL into AskAppCode and pressing OK");
			report(host.answer(appcode, shopurl));
		}
	}

	private void report(Activity activity) throws Exception {
		System.out.println("== screen in front: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
		// Prints null when no toast was shown.
		System.out.println("   last message shown: " + ShadowToast.getTextOfLatestToast());
		for (String row : AppHost.rows(activity)) {
			System.out.println("   row: " + row);
		}
		// Measuring and laying out the window at 480x800 by hand fixes the picture's size,
		// whatever size the window had.
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory; without a target folder there,
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/screen-" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}
}
