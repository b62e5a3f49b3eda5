// Stand-in for Google Maps Android API v2's GoogleMap (the renderer): draws nothing, keeps the last
// camera update, the markers and the lines it was given, for reading back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraUpdate camera;

	GoogleMap() {
	}

	/**
	 * Does nothing; the real map turns on its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * Only stores the update; the real map moves its camera.
	 */
	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, polylines);
		polylines.add(p);
		return p;
	}

	/** Stand-in only: the last camera update given to moveCamera, or null. */
	public CameraUpdate getLastCameraUpdate() {
		return camera;
	}

	/** Stand-in only: the markers added so far. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in only: the lines added and not removed. */
	public List<Polyline> getPolylines() {
		return polylines;
	}
}
