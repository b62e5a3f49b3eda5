// Stand-in for Google Maps Android API v2's MapsInitializer: nothing to initialise here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/**
	 * Does nothing; the real one readies CameraUpdateFactory and BitmapDescriptorFactory.
	 */
	public static void initialize(Context context) {
	}
}
