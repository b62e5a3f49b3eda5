// Stand-in for what a device does that Robolectric leaves out: the shadows every run of the app gets
// (src/test/resources/robolectric.properties lists them), the start and every test.
package info.ixtetia.carprc;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabActivity/TabHost shadows only record tabs and start no activity in them. These
 * let the framework's TabHost and LocalActivityManager run the tab activities, as on a device; and
 * osmdroid's built-in zoom controls get the zoom buttons a device has.
 */
public class DeviceShadows {

	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParent {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParent {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Robolectric's ZoomButtonsController builds no zoom controls, so osmdroid's
	 * setBuiltInZoomControls would throw; a device has them.
	 */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtons extends ShadowZoomButtonsController {
		/**
		 * Does nothing, so no zoom button changes state; the framework's ZoomButtonsController
		 * enables or disables its zoom-in button here.
		 */
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		/**
		 * Likewise for the zoom-out button.
		 */
		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}
}
