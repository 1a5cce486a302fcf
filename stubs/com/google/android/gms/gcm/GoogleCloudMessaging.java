/*
 * Stand-in for Google Play services, which runs as a service on the device and is not served here:
 * just the members that this app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

/** register() issues a new registration token, as the push service does for a new install. */
public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) {
		return UUID.randomUUID().toString();
	}
}
