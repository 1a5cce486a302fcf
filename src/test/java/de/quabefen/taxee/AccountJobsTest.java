/*
 * Drives the account screens under Robolectric against a RideBackend started afresh for each test,
 * with the service URL pointed at it by App.startBackend. Each test acts on a screen, then idles
 * the main looper through App.waitFor or nextScreenName until the answer is handled. It then
 * checks the next screen, the toasts, the login data stored in Common and the backend's own
 * record.
 */
package de.quabefen.taxee;

import static de.quabefen.taxee.App.logIn;
import static de.quabefen.taxee.App.nextScreenName;
import static de.quabefen.taxee.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.RideBackend;
import de.quabefen.taxee.activity.ForgotPasswordActivity;
import de.quabefen.taxee.activity.ImpressumActivity;
import de.quabefen.taxee.activity.ProfileActivity;
import de.quabefen.taxee.activity.SplashActivity;
import de.quabefen.taxee.activity.TermsActivity;
import de.quabefen.taxee.activity.VehicleActivity;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

/** Jobs 1-4 and 14-16 against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private RideBackend backend;

	@Before
	public void startBackend() throws Exception {
		backend = App.startBackend();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private String splashRoute() {
		// idleFor advances the looper's clock by 5 s, so the splash's delayed work runs before the
		// test looks for the next screen.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return nextScreenName(splash);
	}

	@Test
	public void splashRoutesByStoredLogin() {
		// Three routes in turn, each from a fresh splash. A stored token alone leads to vehicle
		// choice. A stored id and the right password without a token log in again and store a new
		// token. A wrong password leads to the login screen with the refusal toast.
		Common.storeAuthTokenUser("stored");
		assertEquals("VehicleActivity", splashRoute());

		// removeLoginData clears the token left by the case before, so the stored password decides
		// the route.
		Common.removeLoginData();
		Common.storeDriverId("10001");
		Common.storePassword("geheim1");
		assertEquals("VehicleActivity", splashRoute());
		assertNotNull(Common.getAuthTokenUser());

		Common.removeLoginData();
		Common.storeDriverId("10001");
		Common.storePassword("falsch1");
		assertEquals("LoginActivity", splashRoute());
		assertEquals("Ups!\nFahrer-ID, E-Mail oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginStoresTheLoginOrShowsTheRefusal() {
		// nextScreenName waits until the login answer is handled and the vehicle screen is
		// started; only then are the stored values read.
		assertEquals("VehicleActivity", nextScreenName(logIn("max@cabs.example", "geheim1")));
		assertEquals("max@cabs.example", Common.getDriverId());
		assertEquals("geheim1", Common.getPassword());
		assertNotNull(Common.getAuthTokenUser());
		// Asserts that no captured log message of this test contains the token text.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(Common.getAuthTokenUser())));

		logIn("10001", "falsch1");
		// The refusal arrives as a toast once the answer is handled, so the test waits for it
		// instead of asserting at once.
		waitFor(() -> "Ups!\nFahrer-ID, E-Mail oder Passwort ist falsch.".equals(ShadowToast.getTextOfLatestToast()));
	}

	private ForgotPasswordActivity sendForgotPassword(String email) {
		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtLogin)).setText(email);
		activity.findViewById(R.id.btnSend).performClick();
		return activity;
	}

	@Test
	public void forgotPasswordClearsTheLoginForAKnownEmail() {
		Common.storeDriverId("10001");
		Common.storePassword("geheim1");
		// A known e-mail sends the driver back to login and drops the stored driver id.
		assertEquals("LoginActivity", nextScreenName(sendForgotPassword("max@cabs.example")));
		assertNull(Common.getDriverId());

		sendForgotPassword("niemand@cabs.example");
		// An unknown e-mail shows the error_server resource text as a toast.
		waitFor(() -> Common.getStringValueFromResource("error_server").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void choosingAVehicleMakesItCurrentAndOpensTheMap() {
		nextScreenName(logIn("10001", "geheim1"));
		VehicleActivity activity = Robolectric.buildActivity(VehicleActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lvVehicles);
		// The adapter is set only once the profile answer arrives, so it stays null until then.
		waitFor(() -> list.getAdapter() != null);
		assertEquals("VW Passat\nB-TX 1001", list.getAdapter().getItem(0));
		assertEquals("Mercedes E-Klasse\nB-TX 1002", list.getAdapter().getItem(1));

		// Taps the second row; position 1 is also index 1 of the backend's vehicle list, which is
		// then checked to be marked current.
		list.performItemClick(null, 1, 1);
		assertEquals("MapsActivity", nextScreenName(activity));
		assertTrue(backend.driver("10001").getAsJsonArray("vehicles").get(1).getAsJsonObject().get("current").getAsBoolean());
	}

	@Test
	public void profileShowsTheDriverAndLogoutEndsTheLogin() {
		nextScreenName(logIn("10001", "geheim1"));
		String token = Common.getAuthTokenUser();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor(() -> profile.findViewById(R.id.tvFirstname) != null);
		assertEquals("Max", text(profile, R.id.tvFirstname));
		assertEquals("Mustermann", text(profile, R.id.tvLastname));
		assertEquals("max@cabs.example", text(profile, R.id.tvEmail));
		assertEquals("+49 170 1000001", text(profile, R.id.tvMobile));
		assertEquals("10001", text(profile, R.id.tvId));

		profile.findViewById(R.id.btnLogout).performClick();
		// The negative button keeps the login, so the token is unchanged.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(token, Common.getAuthTokenUser());
		profile.findViewById(R.id.btnLogout).performClick();
		// Confirming logs out: the next screen is login and the stored token is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("LoginActivity", nextScreenName(profile));
		assertNull(Common.getAuthTokenUser());

		// the dropped token is refused: the profile shows the error and goes back
		Common.storeAuthTokenUser(token);
		ProfileActivity refused = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor(refused::isFinishing);
		assertEquals("Ups!\nBitte melde dich an.", ShadowToast.getTextOfLatestToast());
	}

	private static String text(ProfileActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void termsAndImprintLoadTheirPages() {
		// Each screen's WebView is checked for the last URL it was asked to load, including the
		// in_app query flag.
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		assertEquals("http://cab-company.example/fahrer-agb?in_app=true",
				shadowOf((android.webkit.WebView) terms.findViewById(R.id.wv_terms)).getLastLoadedUrl());
		ImpressumActivity imprint = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
		assertEquals("http://cab-company.example/impressum?in_app=true",
				shadowOf((android.webkit.WebView) imprint.findViewById(R.id.wv_impressum)).getLastLoadedUrl());
	}
}
