package de.quabefen.taxee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.RideBackend;
import de.quabefen.taxee.activity.LoginActivity;
import de.quabefen.taxee.activity.SplashActivity;
import de.quabefen.taxee.activity.VehicleActivity;
import de.quabefen.taxeedriver.R;

/**
 * The app's start as it runs here (see the README): the backend stand-in on this machine, the
 * service address pointed at it, and SplashActivity launched under Robolectric. Prints each screen
 * that the app reaches; with -Dlogin=... -Dpassword=... it logs in on the login screen, and where
 * the login screen stays, prints what it shows (the field's error or the latest toast).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		RideBackend backend = App.startBackend();
		System.out.println("Backend stand-in at " + backend.url());
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Screen: SplashActivity");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		screen = App.open(App.nextScreen(screen));
		System.out.println("Screen: " + screen.getClass().getSimpleName());

		if (screen instanceof LoginActivity && System.getProperty("login") != null) {
			int toasts = ShadowToast.shownToastCount();
			LoginActivity login = App.logIn((LoginActivity) screen, System.getProperty("login"), System.getProperty("password", ""));
			Intent next = App.nextScreen(login, () -> ShadowToast.shownToastCount() > toasts || refusal(login) != null);
			if (next != null) {
				screen = App.open(next);
			} else {
				String refusal = refusal(login);
				System.out.println("Refused: " + (refusal != null ? refusal : ShadowToast.getTextOfLatestToast()).replace('\n', ' '));
			}
			System.out.println("Screen: " + screen.getClass().getSimpleName());
		}
		if (screen instanceof VehicleActivity) {
			ListView vehicles = (ListView) screen.findViewById(R.id.lvVehicles);
			App.waitFor(() -> vehicles.getAdapter() != null);
			for (int i = 0; i < vehicles.getAdapter().getCount(); i++) {
				System.out.println("  vehicle: " + vehicles.getAdapter().getItem(i).toString().replace('\n', ' '));
			}
		}
		backend.stop();
	}

	/** The error that the login screen shows on its login or password field, if any. */
	private static String refusal(LoginActivity login) {
		for (int field : new int[] { R.id.txtLogin, R.id.txtPassword }) {
			CharSequence error = ((TextView) login.findViewById(field)).getError();
			if (error != null) {
				return error.toString();
			}
		}
		return null;
	}
}
