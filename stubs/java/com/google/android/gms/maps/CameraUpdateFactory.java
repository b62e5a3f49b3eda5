// Stand-in for Google Maps Android API v2's CameraUpdateFactory: only newLatLngZoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		// Zoom is dropped; the real update keeps it.
		return new CameraUpdate(latLng);
	}
}
