/*
 * Stand-in for Google Play services, which runs as a service on the device and is not served here:
 * just the members that this app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The fused location provider, handed on to Android's LocationManager and its GPS provider. */
public class LocationServices {

	/**
	 * Maps each app listener to the platform GPS listener it registered, so removal can find it.
	 */
	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> listeners =
				new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		/**
		 * The request is ignored here, unlike Play services, which honors its interval and
		 * priority.
		 */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener forward = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				public void onProviderDisabled(String provider) {}
			};
			listeners.put(listener, forward);
			manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forward,
					Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = listeners.remove(listener);
			if (forward != null) {
				manager(client).removeUpdates(forward);
			}
		}
	}
}
