/*
 * Drives two app starts through AppHost. The first start has no stored code, so it shows
 * AskAppCode. There the test tries an empty login, an empty password and an unknown host, each
 * answered by a toast, and then signs in with a code whose host matches. After that sign-in, the
 * firms list appears and the settings are stored, while old basket and image rows are gone. The
 * second start happens with the network disconnected: it opens a new firms list from the database
 * without any toast. Two shared records hold the state across both starts: MainActivity instances
 * recorded by a lifecycle callback, and the reachability flags on MyApplication.
 */
package info.ixtetia.carprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ImageView;

import info.ixtetia.toris.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The first start asks for the app code, stores it and opens the firms; a later start works offline. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/** From now on, every MainActivity the app starts, in order (the host keeps them under the screens they open). */
	static List<MainActivity> mains() {
		// Filled from the callback below, so it only sees activities created after this call; the
		// test must call it before launching.
		List<MainActivity> mains = new ArrayList<>();
		((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				// Only MainActivity instances are kept, in creation order, so index 0 is the first
				// start's and index 1 the second's.
				if (a instanceof MainActivity) mains.add((MainActivity) a);
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		return mains;
	}

	static Bitmap splash(MainActivity main) {
		// The splash logo is null on the first start and set on the offline start.
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.main_iv_startlogo)).getDrawable()).getBitmap();
	}

	@Test
	public void firstStartAsksTheCodeThenShowsTheFirmsAndALaterStartGoesOnOffline() {
		Context app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		List<MainActivity> mains = mains();
		assertTrue(host.launch() instanceof AskAppCode);
		assertTrue(MyApplication.hostReachable);
		assertNull(splash(mains.get(0)));

		// Each bad answer leaves the code screen open and shows its own toast: empty login first,
		// then empty password.
		host.answer("", "shop1.example");
		assertEquals(app.getString(R.string.al_EmptyLogin), ShadowToast.getTextOfLatestToast());
		host.answer("shop1", "");
		assertEquals(app.getString(R.string.al_EmptyPassword), ShadowToast.getTextOfLatestToast());
		// A host that does not belong to the code fails the update and stays on AskAppCode.
		assertTrue(host.answer("shop1", "shop2.example") instanceof AskAppCode);
		assertEquals(app.getString(R.string.al_UpdateFailed), ShadowToast.getTextOfLatestToast());

		// A stale basket quantity and image are seeded before the good sign-in, so the checks
		// below can show that sign-in clears them.
		DatabaseHelper db = new DatabaseHelper(app);
		db.addItem("A1", "1");
		db.setImage(new byte[] { 1 }, "old.png");
		Activity firms = host.answer("shop1", "shop1.example");
		assertTrue(firms instanceof Combobox1);
		List<String> rows = AppHost.rows(firms);
		assertTrue(rows.containsAll(List.of("Northwind Motors", "Southwind Parts", "Partner shop")));
		assertEquals("shop1", db.getSetting("AppCode"));
		assertEquals("100", db.getSetting("AppCodeMain"));
		assertEquals("0", db.getSetting("CanEdit"));
		assertEquals(0, db.getQnt("A1", "1"));
		assertEquals(0, db.getImage("old.png").length);

		// no network: the next start skips the server and shows what the database has
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as disconnected, so the next start sees no network and does not try the
		// host.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Clearing the toasts first means the assertNull below covers only the offline start.
		ShadowToast.reset();
		Activity offline = host.launch();
		assertTrue(offline instanceof Combobox1 && offline != firms);
		assertFalse(MyApplication.networkReachable || MyApplication.hostReachable);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Same rows as before, in the same order, read from the database alone.
		assertEquals(rows, AppHost.rows(offline));
		assertNotNull(splash(mains.get(1)));
	}
}
