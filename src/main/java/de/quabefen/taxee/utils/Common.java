/*
 * Keeps app-wide state in static form: the application context handed in by init, a first-run
 * flag, and typed getters and setters over one private preferences file. Every preference,
 * resource and package lookup goes through that context, so init must run first; TaxeeApplication
 * calls it in onCreate. It also builds notifications, reports device facts, and gives the backend
 * address and the HTTP method for each path.
 */
package de.quabefen.taxee.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxeedriver.R;

/**
 * Static access to the app's stored values, resources and device facts. The Application hands in
 * its context at start, so callers need none.
 */
public class Common {

	private static Context context;
	/**
	 * Set true by every init, so once per process start; afterwards only setIsFirstRun changes it.
	 */
	private static boolean firstRun;

	public static void init(Context applicationContext) {
		context = applicationContext;
		firstRun = true;
	}

	/******************************************************************************
	 * Stored values
	 ******************************************************************************/
	private static SharedPreferences prefs() {
		// Looked up on each call; before init, context is null and this throws
		// NullPointerException.
		return context.getSharedPreferences("taxeedriver", Context.MODE_PRIVATE);
	}

	private static void store(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right afterwards already sees the new value.
		prefs().edit().putString(key, value).apply();
	}

	public static void storeDriverId(String id) { store("driver_id", id); }
	public static String getDriverId() { return prefs().getString("driver_id", null); }

	public static void storePassword(String password) { store("password", password); }
	public static String getPassword() { return prefs().getString("password", null); }

	public static void storeAuthTokenUser(String token) { store("auth_token_user", token); }
	public static String getAuthTokenUser() { return prefs().getString("auth_token_user", null); }

	public static void storeAuthTokenPlayservice(String token) { store("auth_token_playservice", token); }
	public static String getAuthTokenPlayservice() { return prefs().getString("auth_token_playservice", null); }

	public static void storeDeviceId(String deviceId) { store("device_id", deviceId); }
	public static String getDeviceId() { return prefs().getString("device_id", null); }

	public static void storeJobLastState(String state) { store("job_last_state", state); }
	/**
	 * The one string getter that returns an empty string rather than null when nothing is stored.
	 */
	public static String getJobLastState() { return prefs().getString("job_last_state", ""); }

	public static void storeAlreadyClickedAway(boolean clickedAway) {
		prefs().edit().putBoolean("already_clicked_away", clickedAway).apply();
	}

	public static void storeVehicleInformation(String model, String licensePlate) {
		// Model and plate are written in one edit, so they are applied together.
		prefs().edit().putString("vehicle_model", model).putString("license_plate", licensePlate).apply();
	}

	public static void removeLoginData() {
		// Only the three login keys are removed; the device id, push token, vehicle and job state
		// stay.
		prefs().edit().remove("driver_id").remove("password").remove("auth_token_user").apply();
	}

	public static boolean isFirstRun() { return firstRun; }
	public static void setIsFirstRun(boolean isFirstRun) { firstRun = isFirstRun; }

	/******************************************************************************
	 * Resources and notifications
	 ******************************************************************************/
	public static String getStringValueFromResource(String name) {
		// getIdentifier returns 0 for an unknown name, which becomes null here instead of an
		// exception from getString.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	public static void sendNotification(Context context, Intent intent, String message, boolean isOngoing) {
		// The context parameter hides the static field. Request code 0 with FLAG_UPDATE_CURRENT
		// makes every call reuse one pending intent, replacing its extras with those of the latest
		// intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.taxi_top_view)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setOngoing(isOngoing)
				.setAutoCancel(!isOngoing);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means each call replaces the notification shown before; non-ongoing ones
		// close when tapped.
		manager.notify(1, builder.build());
	}

	/******************************************************************************
	 * Device
	 ******************************************************************************/
	public static String getDeviceName() { return Build.MANUFACTURER; }
	public static String getDeviceModel() { return Build.MODEL; }
	public static String getSystemVersion() { return Build.VERSION.RELEASE; }

	public static int getAppVersion() {
		try {
			// Returns the manifest versionCode, or 0 if the package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/******************************************************************************
	 * Backend
	 ******************************************************************************/
	/** The backend's address; the system property taxee.service_url points a run elsewhere. */
	public static String getServiceUrl() {
		// Read on each call, so a property set later, as the tests set it per run, still takes
		// effect.
		return System.getProperty("taxee.service_url", "https://rides.example/api/v2");
	}

	public static String getServiceMethod(String service) {
		// A null service throws here. "/driver/vehicle", for example, matches no branch and goes
		// as PUT.
		if (service.equals(RegisterService.PROFILE)) {
			return "GET";
		} else if (service.equals(RegisterService.LOGOUT)) {
			return "DELETE";
		} else if (service.equals(RegisterService.LOGIN) || service.equals(RegisterService.FORGOT_PASSWORD)) {
			return "POST";
		}
		return "PUT";
	}
}
