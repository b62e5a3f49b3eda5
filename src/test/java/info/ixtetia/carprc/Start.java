package info.ixtetia.carprc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import info.ixtetia.toris.R;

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
 * -Dshopurl it answers AskAppCode as a user would. Not one of the tests: surefire runs it only when
 * asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private int shot;

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		report(host.launch());
		String appcode = System.getProperty("appcode"), shopurl = System.getProperty("shopurl");
		if (appcode != null && host.front() instanceof AskAppCode) {
			((EditText) host.front().findViewById(R.id.et_appcode)).setText(appcode);
			((EditText) host.front().findViewById(R.id.et_shopurl)).setText(shopurl);
			System.out.println("typed the app code and shop URL into AskAppCode and pressed OK");
			report(host.click(R.id.b_ok));
		}
		report(host.settle());
	}

	private void report(Activity activity) throws Exception {
		System.out.println("== screen in front: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
		System.out.println("   last message shown: " + ShadowToast.getTextOfLatestToast());
		for (String row : AppHost.rows(activity)) {
			System.out.println("   row: " + row);
		}
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}
}
