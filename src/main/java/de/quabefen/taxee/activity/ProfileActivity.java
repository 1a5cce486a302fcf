/*
 * Driver profile screen. onCreate sets no layout; it only requests the profile. activityCallback
 * sets the layout and fills the fields once a successful result arrives, or shows the error and
 * goes back. Logout asks for confirmation, calls the backend, and on success clears the stored
 * login data and restarts at the login screen.
 */
package de.quabefen.taxee.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.quabefen.taxee.backend.result.driver.GetProfile;
import de.quabefen.taxee.backend.result.driver.Logout;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

public class ProfileActivity extends BaseActivity {

	/**
	 * The two identifiers keep the profile-load result apart from the logout result in
	 * activityCallback.
	 */
	private final int CALLBACK_IDENTIFIER_LOAD = 1;
	private final int CALLBACK_IDENTIFIER_LOGOUT = 2;

	@Override
	public void setCurrentActivity() {
		activity = this;
	}

	@Override
	public void activityCallback(Object resObj, int callbackIdentifier) {
		if (callbackIdentifier == CALLBACK_IDENTIFIER_LOAD) {
			// The cast has no null check, unlike the logout branch.
			GetProfile profile = (GetProfile) resObj;
			if (profile.isSuccess()) {
				// The content view is set only here, so the screen stays blank until the profile
				// has loaded.
				setContentView(R.layout.activity_profile);

				TextView tvFirstname = (TextView) findViewById(R.id.tvFirstname);
				tvFirstname.setText(profile.getFirstname());

				TextView tvLastname = (TextView) findViewById(R.id.tvLastname);
				tvLastname.setText(profile.getLastname());

				TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
				tvEmail.setText(profile.getEmail());

				TextView tvMobile = (TextView) findViewById(R.id.tvMobile);
				tvMobile.setText(profile.getMobile());

				TextView tvLogin = (TextView) findViewById(R.id.tvId);
				tvLogin.setText(profile.getIdentifier());
			} else {
				onActivityCallbackError(profile.getError());
				// A failed load shows the error and leaves the screen as if back were pressed.
				btnBack_onClick(null);
			}
		} else if (callbackIdentifier == CALLBACK_IDENTIFIER_LOGOUT) {
			if (resObj != null) {
				Logout logout = (Logout) resObj;
				if (logout.isSuccess()) {
					Common.removeLoginData();
					Intent intent = new Intent(activity, LoginActivity.class);
					// Clearing the task keeps the back key from returning to screens of the
					// logged-out session.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					onActivityCallbackError(logout.getError());
				}
			} else {
				// error
				onActivityCallbackError("Problem calling Server API");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// `activity` is already set here, because super.onCreate called setCurrentActivity.
		RegisterService.getProfile(activity, CALLBACK_IDENTIFIER_LOAD, true);
	}

	/******************************************************************************
	 * Navigation Block
	 ******************************************************************************/
	public void btnTerms_onClick(View view) {
		Intent intent = new Intent(activity, TermsActivity.class);
		startActivity(intent);
	}

	public void btnImpressum_onClick(View view) {
		Intent intent = new Intent(activity, ImpressumActivity.class);
		startActivity(intent);
	}

	/******************************************************************************
	 * Event Block
	 ******************************************************************************/
	public void btnLogout_onClick(View view) {
		// Only the positive button starts the logout; the negative button does nothing beyond the
		// dialog closing.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// yes
					RegisterService.logout(activity, CALLBACK_IDENTIFIER_LOGOUT);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// no
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.txt_confirm_logout)
				.setPositiveButton(R.string.txt_confirm_yes, dialogClickListener)
				.setNegativeButton(R.string.txt_confirm_no, dialogClickListener)
				.show();

	}

	/******************************************************************************
	 * END
	 *****************************************************************************/
}
