/*
 * Stand-in for Google Play services, which runs as a service on the device and is not served here:
 * just the members that this app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final MarkerOptions options;
	private final List<Marker> shownOn;

	public Marker(MarkerOptions options, List<Marker> shownOn) {
		this.options = options;
		this.shownOn = shownOn;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public float getRotation() {
		return options.rotation;
	}

	public void remove() {
		shownOn.remove(this);
	}
}
