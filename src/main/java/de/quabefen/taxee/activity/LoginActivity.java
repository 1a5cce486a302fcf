/*
 * Login screen. The button trims both fields and validates them through the @RegExp annotations.
 * If validation passes, it sends the credentials via RegisterService.login. On success
 * activityCallback stores the driver id, password and auth token, then replaces the task with the
 * vehicle screen; failures are shown as toasts.
 */
package de.quabefen.taxee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.quabefen.taxee.backend.result.driver.Login;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

public class LoginActivity extends BaseActivity {

	/**
	 * Accepts an email-like address or exactly five digits. For example, "12345" matches the
	 * second alternative, while "1234" matches neither. order = 1 puts this check before the
	 * password check.
	 */
	@RegExp(messageId = R.string.validation_valid_login, order = 1, value = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+|[0-9]{5}")
	private EditText valTxtLogin;

	/**
	 * Any 6 to 16 characters; because the field is trimmed first, surrounding spaces don't count.
	 */
	@RegExp(messageId = R.string.validation_valid_password, order = 2, value = ".{6,16}")
	private EditText valTxtPassword;

	public final int CALLBACK_IDENTIFIER_LOGIN = 1;
	public final int CALLBACK_IDENTIFIER_REGISTER_PUSH = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		valTxtLogin = (EditText) findViewById(R.id.txtLogin);
		valTxtPassword = (EditText) findViewById(R.id.txtPassword);
	}

	@Override
	public void setCurrentActivity() {
		this.activity = this;
	}

	@Override
	public void activityCallback(Object resObj, int callbackIdentifier) {
		if (callbackIdentifier == this.CALLBACK_IDENTIFIER_LOGIN) {
			if (resObj != null) {
				Login l = (Login) resObj;
				if (l.isSuccess()) {
					EditText txtLogin = (EditText) findViewById(R.id.txtLogin);
					// Reads the fields again; they still hold the trimmed values written back in
					// btnLogin_onClick. Storing them lets SplashActivity log in remotely on a
					// later start.
					Common.storeDriverId(txtLogin.getText().toString());
					EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
					Common.storePassword(txtPassword.getText().toString());
					Common.storeAuthTokenUser(l.getAuth_token());

					Intent intent = new Intent(activity, VehicleActivity.class);
					// Clearing the task keeps the back key from returning to the login screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					onActivityCallbackError(l.getError());
				}
			} else {
				// error
				onActivityCallbackError("Loginservice konnte nicht aufgerufen werden");
			}
		}
	}

	/******************************************************************************
	 * Event Block
	 ******************************************************************************/
	public void btnLogin_onClick(View view) {
		EditText txtLogin = (EditText) findViewById(R.id.txtLogin);
		EditText txtPassword = (EditText) findViewById(R.id.txtPassword);

		String login = txtLogin.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();

		// Writing the trimmed text back makes the validator, which reads the annotated fields,
		// check exactly the values that are sent.
		txtLogin.setText(login);
		txtPassword.setText(password);

		// The request is sent only when every annotated field passes; otherwise errors appear as
		// popups.
		if (FormValidator.validate(activity, new SimpleErrorPopupCallback(context))) {
			RegisterService.login(activity, CALLBACK_IDENTIFIER_LOGIN, login,
					password);
		}
	}

	public void forgotPassword_onClick(View view) {
		Intent intent = new Intent(activity, ForgotPasswordActivity.class);
		startActivity(intent);
	}

	/******************************************************************************
	 * END
	 ******************************************************************************/
}
