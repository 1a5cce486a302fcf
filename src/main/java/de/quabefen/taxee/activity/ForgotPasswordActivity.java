/*
 * Lets a driver request a password reset. The send button passes the login field's text to
 * RegisterService.forgotPassword under CALLBACK_IDENTIFIER_FORGOT. activityCallback then either
 * clears the stored login data and opens the login screen, or shows a server-error toast.
 */
package de.quabefen.taxee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.quabefen.taxee.backend.result.driver.ForgotPassword;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

public class ForgotPasswordActivity extends BaseActivity {
	/**
	 * Tags the reset request so activityCallback can recognise its result; it must equal the value
	 * passed in btnSend_onClick.
	 */
	private final int CALLBACK_IDENTIFIER_FORGOT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
	}

	@Override
	public void setCurrentActivity() {
		activity = this;		
	}

	@Override
	public void activityCallback(Object resObj, int callbackIdentifier) {
		if (callbackIdentifier == CALLBACK_IDENTIFIER_FORGOT) {
			ForgotPassword fp = (ForgotPassword)resObj;			
			if (fp.isSuccess()) {
				// Stored credentials are removed before the login screen opens, so the driver
				// signs in again rather than being logged in automatically with old data.
				Common.removeLoginData();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(context, R.string.error_server, Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	/******************************************************************************
	 * Event Block 
	 ******************************************************************************/
	public void btnSend_onClick(View view) {
		EditText txtEmail = (EditText) findViewById(R.id.txtLogin);
		// The text is sent as typed, without trimming or form validation.
		String email = txtEmail.getText().toString();
		
		RegisterService.forgotPassword(activity, CALLBACK_IDENTIFIER_FORGOT, email);
	}
	/******************************************************************************
	 * END 
	 ******************************************************************************/
	

}
