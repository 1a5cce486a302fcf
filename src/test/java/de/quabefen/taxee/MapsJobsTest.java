/*
 * Drives MapsActivity under Robolectric against a RideBackend started for each test. Positions are
 * fed to the shadowed LocationManager, and each one triggers a location call whose answer carries
 * the ride. Between these polls the backend's ride status is changed, walking a ride through
 * requested, accepted, arrived, finished and cancelled. Helpers wait on the app's own log line for
 * each answered service, read private MapsActivity fields by reflection, and search showing
 * dialogs for a string.
 */
package de.quabefen.taxee;

import static de.quabefen.taxee.App.logIn;
import static de.quabefen.taxee.App.nextScreenName;
import static de.quabefen.taxee.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.RideBackend;
import de.quabefen.taxee.activity.MapsActivity;
import de.quabefen.taxee.activity.VehicleActivity;
import de.quabefen.taxee.backend.service.JobService;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

/** Jobs 5-13 and 17-19: MapsActivity against the backend stand-in, fixes given to the LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {

	/**
	 * Ride body for backend.requestRide, written with single quotes. Its latitude lies 0.0045°
	 * north of poll's position at the same longitude. At about 111 km per degree that is about 0.5
	 * km, the distance the map and the notification show.
	 */
	private static final String RIDE = "{'latitude':52.5245,'longitude':13.405,'street':'Alexanderplatz 1',"
			+ "'city':'10178 Berlin','client':{'firstname':'Paul','lastname':'Kunde','mobile':'+49301234567'}}";

	/**
	 * Robolectric's application and its system services; the tests feed and inspect these through
	 * their shadows.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private RideBackend backend;
	/**
	 * Kept so tests can pause, stop, restart and resume the map screen.
	 */
	private ActivityController<MapsActivity> controller;
	private MapsActivity maps;

	@Before
	public void startBackend() throws Exception {
		backend = App.startBackend();
	}

	@After
	public void stopBackend() {
		if (maps != null) { // leaving the map stops its trace
			// The first back only shows the leave toast and the second right after finishes the
			// screen, as backTwiceWithinOneAndAHalfSecondsLeaves checks.
			maps.onBackPressed();
			maps.onBackPressed();
		}
		backend.stop();
	}

	private void open(String login, String password) {
		// Waiting for the vehicle screen makes sure the login token is stored before the map
		// starts. The test then waits until the map's device registration has stored a device id.
		nextScreenName(logIn(login, password));
		controller = Robolectric.buildActivity(MapsActivity.class).setup();
		maps = controller.get();
		waitFor(() -> Common.getDeviceId() != null);
	}

	private void open() {
		open("10001", "geheim1");
	}

	/** Runs the action and waits until the answer of the backend to service has been handled. */
	private void await(String service, Runnable action) {
		// Counts before acting, so an answer logged earlier is not taken for this one. waitFor
		// gives up after 500 rounds of idling, each with a 20 ms sleep.
		int before = answers(service);
		action.run();
		waitFor(() -> answers(service) > before);
	}

	private static int answers(String service) {
		// Relies on the app logging exactly this message under the tag TaxeeDriver, such as
		// "Result from service (/driver/location):" for a location answer.
		return (int) ShadowLog.getLogsForTag("TaxeeDriver").stream()
				.filter(log -> log.msg.equals("Result from service (" + service + "):")).count();
	}

	/** A location fix; the trace sends it at once and the map handles the answer (the poll). */
	private void fix(double latitude, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(13.405);
		location.setTime(System.currentTimeMillis());
		// A negative bearing leaves the location without one, which reaches the backend as heading
		// -1.
		if (bearing >= 0) {
			location.setBearing(bearing);
		}
		// simulateLocation hands the location to the registered listeners; await returns once the
		// location answer is handled.
		await(JobService.LOCATION, () -> shadowOf(locations).simulateLocation(location));
	}

	private void poll() {
		fix(52.52, -1);
	}

	private void requestAndPoll() {
		// The ride is queued on the backend first; the app sees it only with the next location
		// answer.
		backend.requestRide("10001", RIDE);
		poll();
	}

	/** A requested ride accepted with the confirm button; returns the options dialog. */
	private Dialog accept() {
		requestAndPoll();
		await(JobService.ACCEPT, () -> maps.findViewById(R.id.btn_confirm_order).performClick());
		// Tapping the route bar opens the options, which become the latest dialog.
		maps.findViewById(R.id.llRouteInformation).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private Object field(String name) throws Exception {
		// Reads a private field by name; a renamed field fails here with NoSuchFieldException.
		java.lang.reflect.Field field = MapsActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(maps);
	}

	private String text(int id) {
		return ((TextView) maps.findViewById(id)).getText().toString();
	}

	private String rideStatus() {
		return backend.driver("10001").getAsJsonObject("ride").get("status").getAsString();
	}

	/** Whether a showing dialog holds the string. */
	private boolean shown(int stringId) {
		return ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.isShowing() && holds(d.getWindow().getDecorView(), app.getString(stringId)));
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		// Depth-first over the children; the loop does nothing for views that are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private Uri sound() {
		// Sound of the notification posted under id 666; if none is posted, getNotification gives
		// null and reading sound throws.
		return shadowOf(notifications).getNotification(666).sound;
	}

	private static Uri raw(int id) {
		// Builds the android.resource URI of a raw resource from the package and its numeric id,
		// for comparison with a notification sound.
		return Uri.parse("android.resource://de.quabefen.taxeedriver/" + id);
	}

	@Test
	public void deviceIsRegisteredWithTheServersSettings() throws Exception {
		// Uses the second driver. The device id matches the backend's, the app version is
		// versionCode 1, the private locationUpdatesDelay reads 10, and an ad dialog appears.
		open("10002", "geheim2");
		JsonObject device = backend.driver("10002").getAsJsonObject("device");
		assertEquals(device.get("device_id").getAsString(), Common.getDeviceId());
		assertEquals("1", device.get("app_version").getAsString());
		assertEquals(10L, field("locationUpdatesDelay"));
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ivAd) != null);
	}

	@Test
	public void pushTokenIsStoredOnceTheBackendHasIt() {
		open();
		// The push token is stored asynchronously, so the test waits before comparing it with the
		// backend's copy.
		waitFor(() -> Common.getAuthTokenPlayservice() != null);
		assertEquals(backend.driver("10001").get("push_token").getAsString(), Common.getAuthTokenPlayservice());
	}

	@Test
	public void eachFixMovesTheDriverMarkerAndIsSentWithTheHeading() throws Exception {
		open();
		// A position with bearing 90 moves and turns the driver marker and reaches the backend
		// with latitude, longitude and heading 90. A position without a bearing then arrives as
		// heading -1.
		fix(52.52, 90);
		Marker marker = (Marker) field("driverMarker");
		assertEquals(52.52, marker.getPosition().latitude, 0);
		assertEquals(90, marker.getRotation(), 0);
		JsonObject driver = backend.driver("10001");
		assertEquals(52.52, driver.get("latitude").getAsDouble(), 0);
		assertEquals(13.405, driver.get("longitude").getAsDouble(), 0);
		assertEquals(90, driver.get("heading").getAsInt());

		fix(52.53, -1);
		assertEquals(-1, backend.driver("10001").get("heading").getAsInt());
	}

	@Test
	public void requestedRideIsShownAndAcceptedOnce() throws Exception {
		open();
		// A first poll without a ride, so the next poll is the one that brings the request.
		poll();
		requestAndPoll();
		assertNotNull(field("userMarker"));
		assertEquals("0.5 km", text(R.id.tv_distance));
		assertEquals(raw(R.raw.notification), sound());
		assertNotNull(shadowOf(notifications).getNotification(666).getSmallIcon());

		View confirm = maps.findViewById(R.id.btn_confirm_order);
		await(JobService.ACCEPT, confirm::performClick);
		// The confirm button loses its listener after the tap, so a second tap does nothing.
		assertFalse(confirm.hasOnClickListeners());
		assertEquals("accepted", rideStatus());
		// The incoming-order panel is taken out of the view tree, not just hidden, since
		// findViewById gives null.
		assertNull(maps.findViewById(R.id.ll_incoming_order));
		assertEquals("Alexanderplatz 1", text(R.id.tvStreet));
		assertEquals("10178 Berlin", text(R.id.tvCity));
		assertEquals("Paul Kunde", text(R.id.tvName));
		maps.findViewById(R.id.llRouteInformation).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.llOptionCallClient));
	}

	@Test
	public void optionsCallTheClientOrCancelAfterConfirmation() {
		open();
		poll();
		Dialog options = accept();
		options.findViewById(R.id.llOptionCallClient).performClick();
		// ACTION_DIAL opens the dialler with the client's number filled in as a tel: URI.
		Intent dial = shadowOf(maps).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+49301234567", dial.getDataString());

		options.findViewById(R.id.llOptionCancel).performClick();
		// Declining the confirmation leaves the ride accepted; only the positive button cancels it
		// on the backend.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("accepted", rideStatus());
		options.findViewById(R.id.llOptionCancel).performClick();
		await(JobService.CANCEL, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals("driver_cancelled", rideStatus());
		assertTrue(shown(R.string.txt_driver_canceled));

		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Idling lets the work queued by OK run before the route bar is checked to be gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(maps.findViewById(R.id.llRouteInformation));
	}

	@Test
	public void arrivedDisablesTheOptionsAndARefusalEnablesThemAgain() {
		open();
		poll();
		Dialog options = accept();
		View arrived = options.findViewById(R.id.llOptionSetArrived);
		// The backend changes the ride first, so the arrived call is refused: the toast shows and
		// the option keeps full alpha.
		backend.setRideStatus("10001", "client_cancelled");
		await(JobService.ARRIVED, arrived::performClick);
		assertEquals("Ups!\nDas geht bei dieser Fahrt nicht mehr.", ShadowToast.getTextOfLatestToast());
		assertEquals(1f, arrived.getAlpha(), 0);

		// A fresh accepted ride; the views of the first options dialog are still the ones used
		// afterwards.
		accept();
		await(JobService.ARRIVED, arrived::performClick);
		assertEquals("arrived", rideStatus());
		assertTrue(shown(R.string.txt_driver_arrived));
		// After success, both the arrived and the cancel options drop to alpha 0.5.
		assertEquals(0.5f, arrived.getAlpha(), 0);
		assertEquals(0.5f, options.findViewById(R.id.llOptionCancel).getAlpha(), 0);
	}

	@Test
	public void requestedRideExpiresOrIsCancelledByTheClient() throws Exception {
		open();
		poll();
		requestAndPoll();
		// An expired request removes the incoming order and the client marker.
		backend.setRideStatus("10001", "expired");
		poll();
		assertNull(maps.findViewById(R.id.ll_incoming_order));
		assertNull(field("userMarker"));

		requestAndPoll();
		assertNotNull(maps.findViewById(R.id.ll_incoming_order));
		// A client cancelling a request that was never accepted clears it without the cancelled
		// dialog, unlike the accepted case checked in acceptedRideArrivesFinishesOrIsCancelled.
		backend.setRideStatus("10001", "client_cancelled");
		poll();
		assertNull(maps.findViewById(R.id.ll_incoming_order));
		assertFalse(shown(R.string.txt_client_cancelled));
	}

	@Test
	public void acceptedRideArrivesFinishesOrIsCancelled() throws Exception {
		open();
		poll();
		accept();
		poll();
		backend.setRideStatus("10001", "arrived");
		poll();
		// An arrival reported by the backend shows a dialog with the arrived and call-client
		// texts; after OK and another poll it does not return.
		assertTrue(shown(R.string.txt_driver_arrived));
		assertTrue(shown(R.string.txt_call_client));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		poll();
		assertFalse(shown(R.string.txt_driver_arrived));

		// Both end states clear the client marker, and each round starts from a new accepted ride.
		for (String status : new String[] { "finished", "driver_cancelled" }) {
			accept();
			poll();
			backend.setRideStatus("10001", status);
			poll();
			assertNull(field("userMarker"));
		}

		accept();
		poll();
		// A client cancelling an accepted ride does show the cancelled dialog.
		backend.setRideStatus("10001", "client_cancelled");
		poll();
		assertTrue(shown(R.string.txt_client_cancelled));
	}

	@Test
	public void availabilitySwitchStopsAndStartsTheTrace() throws Exception {
		open();
		poll();
		View availability = maps.findViewById(R.id.swAvailability);
		// Switching off sends the inactive call, shows the unavailable text, marks the driver
		// inactive on the backend and drops exec.
		await(RegisterService.INACTIVE, availability::performClick);
		assertEquals(app.getString(R.string.txt_driver_unavailable), text(R.id.tv_driver_availability));
		assertFalse(backend.driver("10001").get("active").getAsBoolean());
		assertNull(field("exec"));
		// A position arriving while inactive leaves exec null, so the trace stays off.
		shadowOf(locations).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(field("exec"));

		// Switching on again is awaited on a location answer, so a location call goes out right
		// away.
		await(JobService.LOCATION, availability::performClick);
		assertEquals(app.getString(R.string.txt_driver_available), text(R.id.tv_driver_availability));
		assertTrue(backend.driver("10001").get("active").getAsBoolean());
	}

	@Test
	public void vehicleBarOpensTheChoiceAndShowsTheCurrentVehicle() throws Exception {
		open();
		poll();
		waitFor(() -> text(R.id.tv_car).equals("VW Passat"));
		maps.findViewById(R.id.llVehicle).performClick();
		assertEquals("VehicleActivity", nextScreenName(maps));
		// Opening the vehicle choice removes every location listener and drops exec.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertNull(field("exec"));

		VehicleActivity vehicles = Robolectric.buildActivity(VehicleActivity.class).setup().get();
		ListView list = (ListView) vehicles.findViewById(R.id.lvVehicles);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, 1, 1);
		nextScreenName(vehicles);
		// Restarting the map through its lifecycle fetches the profile again, registers the
		// listeners anew and shows the newly chosen model and plate.
		await(RegisterService.PROFILE, () -> controller.pause().stop().restart().resume());
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertEquals("Mercedes E-Klasse", text(R.id.tv_car));
		assertEquals("B-TX 1002", text(R.id.tv_license_plate));
	}

	@Test
	public void currentLocationButtonMovesToTheFixOrAsksForLocationServices() throws Exception {
		open();
		// With no last known location the button asks for location services; once one is set, it
		// moves the driver marker there.
		maps.findViewById(R.id.btnCurrentLocation).performClick();
		assertTrue(shown(R.string.txt_location_services));

		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(48.1);
		last.setLongitude(11.6);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		maps.findViewById(R.id.btnCurrentLocation).performClick();
		assertEquals(11.6, ((Marker) field("driverMarker")).getPosition().longitude, 0);
	}

	@Test
	public void backTwiceWithinOneAndAHalfSecondsLeaves() {
		open();
		maps.onBackPressed();
		assertEquals(app.getString(R.string.txt_confirm_taxee_close), ShadowToast.getTextOfLatestToast());
		// Advances the looper clock by exactly 1.5 s, after which the next back counts as a first
		// press again; only the press right after it finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		maps.onBackPressed();
		assertFalse(maps.isFinishing());
		maps.onBackPressed();
		assertTrue(maps.isFinishing());
	}

	@Test
	public void lostConnectionShowsTheDialogUntilItIsBack() throws Exception {
		open();
		poll();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast makes the map show the
		// lost-connection dialog and drop exec; its OK button does not close it while offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(R.string.txt_internet_lost));
		assertNull(field("exec"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_il_Ok).performClick();
		assertTrue(shown(R.string.txt_internet_lost));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once a connected Wi-Fi network is reported, the broadcast brings a location call and the
		// dialog goes away.
		await(JobService.LOCATION, () -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertFalse(shown(R.string.txt_internet_lost));
	}

	@Test
	public void inTheBackgroundOrdersAndCancelsAreNotified() throws Exception {
		open();
		poll();
		// While paused, the map reports the new request as notification id 1, with the distance in
		// its text.
		controller.pause();
		requestAndPoll();
		Notification order = shadowOf(notifications).getNotification(1);
		assertEquals("Neue Anfrage für eine Fahrt (0.5km)", order.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		await(JobService.ACCEPT, () -> maps.findViewById(R.id.btn_confirm_order).performClick());
		poll();
		Thread.sleep(2000); // the sound plays at most every 2 s
		backend.setRideStatus("10001", "client_cancelled");
		poll();
		// The cancel replaces the same id 1 notification and plays the error sound.
		Notification cancel = shadowOf(notifications).getNotification(1);
		assertEquals("Die Fahrt wurde vom Kunden storniert", cancel.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(raw(R.raw.error), sound());

		// Resuming removes notification 1.
		controller.resume();
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
