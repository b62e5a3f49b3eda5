// Stand-in for Google Maps Android API v2's Polyline: a line kept by the stand-in GoogleMap until
// remove() is called.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> owner;

	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.options = options;
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}
}
