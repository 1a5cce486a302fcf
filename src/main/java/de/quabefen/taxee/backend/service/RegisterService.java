/*
 * Holds the driver's account endpoints and one shared sender, call, that every wrapper here and in
 * JobService goes through. Each wrapper chooses a path, the result class the answer is read into,
 * whether a progress dialog shows, and whether the stored user token is sent. The HTTP method is
 * chosen from the path by Common.getServiceMethod. Login and password reset are sent without the
 * token.
 */
package de.quabefen.taxee.backend.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import de.quabefen.taxee.activity.BaseActivity;
import de.quabefen.taxee.backend.result.driver.ForgotPassword;
import de.quabefen.taxee.backend.result.driver.GetProfile;
import de.quabefen.taxee.backend.result.driver.Login;
import de.quabefen.taxee.backend.result.driver.Logout;
import de.quabefen.taxee.backend.result.driver.SetInactive;
import de.quabefen.taxee.backend.result.driver.UpdateDevice;
import de.quabefen.taxee.backend.result.driver.UpdateVehicle;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxee.utils.task.AsyncBaseServiceTask;

/**
 * The driver's account calls. Each runs as an AsyncBaseServiceTask whose answer reaches
 * activity.activityCallback with the given identifier.
 */
public class RegisterService {

	/**
	 * Common.getServiceMethod compares against these constants by value: PROFILE goes as GET,
	 * LOGOUT as DELETE, LOGIN and FORGOT_PASSWORD as POST, and every other path as PUT.
	 */
	public static final String LOGIN = "/driver/login";
	public static final String FORGOT_PASSWORD = "/driver/password";
	public static final String PROFILE = "/driver/profile";
	public static final String LOGOUT = "/driver/logout";
	public static final String DEVICE = "/driver/device";
	public static final String TOKEN = "/driver/token";
	public static final String INACTIVE = "/driver/inactive";
	public static final String VEHICLE = "/driver/vehicle";

	public static void login(BaseActivity activity, int callbackIdentifier, String login, String password) {
		call(activity, callbackIdentifier, LOGIN, Login.class, true, false, "login", login, "password", password);
	}

	public static void forgotPassword(BaseActivity activity, int callbackIdentifier, String email) {
		call(activity, callbackIdentifier, FORGOT_PASSWORD, ForgotPassword.class, true, false, "email", email);
	}

	/**
	 * Only the profile call lets the caller choose whether the progress dialog shows;
	 * VehicleActivity asks for it.
	 */
	public static void getProfile(BaseActivity activity, int callbackIdentifier, boolean showProgress) {
		call(activity, callbackIdentifier, PROFILE, GetProfile.class, showProgress, true);
	}

	public static void logout(BaseActivity activity, int callbackIdentifier) {
		call(activity, callbackIdentifier, LOGOUT, Logout.class, true, true);
	}

	public static void updateDevice(BaseActivity activity, int callbackIdentifier, String deviceId, String pushToken,
			String name, String model, String systemVersion, String appVersion) {
		call(activity, callbackIdentifier, DEVICE, UpdateDevice.class, false, true, "device_id", deviceId,
				"push_token", pushToken, "name", name, "model", model, "system_version", systemVersion,
				"app_version", appVersion);
	}

	/**
	 * Uses UpdateDevice as its result type, so the answer is read like a full device registration.
	 */
	public static void updateToken(BaseActivity activity, int callbackIdentifier, String pushToken) {
		call(activity, callbackIdentifier, TOKEN, UpdateDevice.class, false, true, "push_token", pushToken);
	}

	public static void setInactive(BaseActivity activity, int callbackIdentifier) {
		call(activity, callbackIdentifier, INACTIVE, SetInactive.class, false, true);
	}

	public static void updateVehicle(BaseActivity activity, int callbackIdentifier, String vehicleId) {
		call(activity, callbackIdentifier, VEHICLE, UpdateVehicle.class, true, true, "vehicle_id", vehicleId);
	}

	/**
	 * Sends the name/value pairs as the body; with withToken the stored user token goes along as
	 * the auth_token header.
	 */
	@SuppressWarnings("unchecked")
	static void call(BaseActivity activity, int callbackIdentifier, String service, Class<?> clazz,
			boolean showProgress, boolean withToken, String... pairs) {
		List<NameValuePair> header = new ArrayList<NameValuePair>();
		// The token is read from Common at send time, so whatever was stored or removed just
		// before is what goes out.
		if (withToken) {
			header.add(new BasicNameValuePair("auth_token", Common.getAuthTokenUser()));
		}
		List<NameValuePair> body = new ArrayList<NameValuePair>();
		// pairs alternate name and value, so ("email", e) becomes one body entry email=e. With an
		// odd count, pairs[i + 1] runs past the end and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			body.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// The identifier and the result class travel with the task, so the callback can tell
		// answers apart and cast them, as VehicleActivity does.
		new AsyncBaseServiceTask(activity, callbackIdentifier, null, null, service, header, body, clazz,
				showProgress).execute();
	}
}
