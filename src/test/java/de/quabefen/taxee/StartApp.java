package de.quabefen.taxee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.RideBackend;
import de.quabefen.taxee.activity.LoginActivity;
import de.quabefen.taxee.activity.SplashActivity;
import de.quabefen.taxee.activity.VehicleActivity;
import de.quabefen.taxeedriver.R;

/**
 * The app's start as it runs here (see the README): the backend stand-in on this machine, the
 * service address pointed at it, and SplashActivity launched under Robolectric. Prints each screen
 * that the app reaches; with -Dlogin=... -Dpassword=... it logs in on the login screen.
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
			App.logIn((LoginActivity) screen, System.getProperty("login"), System.getProperty("password", ""));
			screen = App.open(App.nextScreen(screen));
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
}
