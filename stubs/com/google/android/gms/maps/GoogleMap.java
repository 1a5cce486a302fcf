/*
 * Stand-in for Google Play services, which runs as a service on the device and is not served here:
 * just the members that this app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers shown; draws nothing. */
public class GoogleMap {

	final List<Marker> markers = new ArrayList<Marker>();

	public void setPadding(int left, int top, int right, int bottom) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
	}
}
