// Stand-in for Google Maps Android API v2's CameraUpdate: the target of a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}

	/**
	 * Absent from the real, opaque CameraUpdate.
	 */
	public LatLng getTarget() {
		return target;
	}
}
