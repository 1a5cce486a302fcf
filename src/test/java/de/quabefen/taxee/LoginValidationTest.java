/*
 * Checks that the login screen rejects bad input locally: a rejected tap shows an error on the
 * field and starts no request.
 */
package de.quabefen.taxee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.quabefen.taxee.activity.LoginActivity;
import de.quabefen.taxeedriver.R;

@RunWith(RobolectricTestRunner.class)
public class LoginValidationTest {

	/** Types the login and password, taps log in and returns the error shown on the field. */
	private CharSequence refused(String login, String password, int field) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtLogin)).setText(login);
		((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		// A request would open a loading dialog, so no dialog at all means the input was stopped
		// before any call.
		assertNull("no request (its loading dialog) is started", ShadowDialog.getLatestDialog());
		return ((EditText) activity.findViewById(field)).getError();
	}

	@Test
	public void badLoginIsRefused() {
		// A four-digit id and an e-mail with nothing after the @ are both rejected on the login
		// field.
		assertEquals(string(R.string.validation_valid_login), refused("1234", "geheim1", R.id.txtLogin));
		assertEquals(string(R.string.validation_valid_login), refused("max@", "geheim1", R.id.txtLogin));
	}

	@Test
	public void passwordOutsideSixToSixteenIsRefused() {
		// Four characters is below six and 23 characters is above sixteen; in the second case only
		// the password field's error is read.
		assertEquals(string(R.string.validation_valid_password), refused("max@cabs.example", "kurz", R.id.txtPassword));
		assertEquals(string(R.string.validation_valid_password),
				refused("12345", "viel-zu-langes-passwort", R.id.txtPassword));
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
