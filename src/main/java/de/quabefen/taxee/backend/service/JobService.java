/*
 * Wraps the four calls about the driver's current ride around RegisterService.call, each sent with
 * the stored auth token. Common.getServiceMethod matches none of these paths, so all four go out
 * as PUT.
 */
package de.quabefen.taxee.backend.service;

import de.quabefen.taxee.activity.BaseActivity;
import de.quabefen.taxee.backend.result.driver.AcceptCurrentJob;
import de.quabefen.taxee.backend.result.driver.ArrivedAtCurrentJob;
import de.quabefen.taxee.backend.result.driver.CancelCurrentJob;
import de.quabefen.taxee.backend.result.driver.UpdateLocation;

/**
 * The calls of the driver's current ride; the location update is the poll that answers with it.
 */
public class JobService {

	public static final String LOCATION = "/driver/location";
	public static final String ACCEPT = "/driver/job/accept";
	public static final String ARRIVED = "/driver/job/arrived";
	public static final String CANCEL = "/driver/job/cancel";

	/**
	 * Sent without a progress dialog, unlike the three ride actions. Values go as text, so
	 * latitude 52.52 is sent as "52.52" and heading 90 as "90".
	 */
	public static void updateLocation(BaseActivity activity, int callbackIdentifier, double latitude,
			double longitude, int heading) {
		RegisterService.call(activity, callbackIdentifier, LOCATION, UpdateLocation.class, false, true,
				"latitude", Double.toString(latitude), "longitude", Double.toString(longitude),
				"heading", Integer.toString(heading));
	}

	/**
	 * These send no body pairs, only the token header; which ride they act on is left to the
	 * backend.
	 */
	public static void acceptCurrentJob(BaseActivity activity, int callbackIdentifier) {
		RegisterService.call(activity, callbackIdentifier, ACCEPT, AcceptCurrentJob.class, true, true);
	}

	public static void arrivedAtCurrentJob(BaseActivity activity, int callbackIdentifier) {
		RegisterService.call(activity, callbackIdentifier, ARRIVED, ArrivedAtCurrentJob.class, true, true);
	}

	public static void cancelCurrentJob(BaseActivity activity, int callbackIdentifier) {
		RegisterService.call(activity, callbackIdentifier, CANCEL, CancelCurrentJob.class, true, true);
	}
}
