package de.quabefen.taxee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.RideBackend;
import de.quabefen.taxee.activity.LoginActivity;
import de.quabefen.taxeedriver.R;

/** Runs the app as it runs here: against the backend stand-in on this machine, under Robolectric. */
public class App {

	/** Starts the backend stand-in and points the app's service address at it. */
	public static RideBackend startBackend() throws IOException {
		RideBackend backend = new RideBackend("stubs/backend/rides.json", 0);
		System.setProperty("taxee.service_url", backend.url());
		return backend;
	}

	/** Lets the main looper run (answers of the backend arrive there) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		boolean holds = condition.getAsBoolean();
		for (int i = 0; i < 500 && !holds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			holds = condition.getAsBoolean();
		}
		assertTrue("timed out", holds);
	}

	/** Waits until the activity opens another screen and returns that screen's intent. */
	public static Intent nextScreen(Activity activity) {
		return nextScreen(activity, () -> false);
	}

	/** As nextScreen, but stops waiting once the other condition holds, and then returns null. */
	public static Intent nextScreen(Activity activity, BooleanSupplier otherwise) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null || otherwise.getAsBoolean());
		return next[0];
	}

	public static String nextScreenName(Activity activity) {
		return nextScreen(activity).getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	/** Opens a screen as the app opens it from that intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Types the login and password into the login screen and taps log in. */
	public static LoginActivity logIn(String login, String password) {
		return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), login, password);
	}

	public static LoginActivity logIn(LoginActivity activity, String login, String password) {
		((EditText) activity.findViewById(R.id.txtLogin)).setText(login);
		((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		return activity;
	}
}
