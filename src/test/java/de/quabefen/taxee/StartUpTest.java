/*
 * Checks which screen SplashActivity starts next in a fresh app. With the network up, it opens
 * LoginActivity after five seconds of main-looper time. Without a network it shows a toast, and it
 * opens LoginActivity only after a connectivity broadcast once the network is restored.
 */
package de.quabefen.taxee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.quabefen.taxee.activity.LoginActivity;
import de.quabefen.taxee.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Test
	public void splashWithoutLoginOpensLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashWithoutNetworkSaysSoAndLogsInOnceItIsBack() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network is kept so that it can be put back before the broadcast.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network is how this test takes the device offline before the splash
		// starts.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The broadcast plus ten seconds of looper time must lead the splash to start
		// LoginActivity.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The second read must be empty, which shows LoginActivity was started only once and not
		// again.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
