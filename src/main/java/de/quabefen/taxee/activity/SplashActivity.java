/*
 * Start screen. After a Play Services check, it waits SPLASH_TIME_OUT ms and then picks where to
 * go: straight to the vehicle screen with a stored token, a remote login with stored credentials,
 * or the login screen. A Handler retry (`run`) calls login again when the device was offline, and
 * connectivity changes schedule or cancel that retry. Results of the remote login and of push
 * registration arrive in activityCallback.
 */
package de.quabefen.taxee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.quabefen.taxee.backend.result.driver.Login;
import de.quabefen.taxee.backend.result.driver.UpdateDevice;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

public class SplashActivity extends BaseActivity {

	/**
	 * Both the splash delay and the retry interval, in ms.
	 */
	private static int SPLASH_TIME_OUT = 5000;
	private Handler postDelay = new Handler();
	// tries the login again, e.g. once the connection is back
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) login();
		}
	};

	private int CALLBACK_IDENTIFIER_LOGIN = 1;
	private final int CALLBACK_IDENTIFIER_REGISTER_PUSH = 2;
	
	@Override
	public void setCurrentActivity() {
		activity = this;
	}

	@Override
	public void activityCallback(Object resObj, int callbackIdentifier) {
		if (callbackIdentifier == CALLBACK_IDENTIFIER_LOGIN) {
			Intent intent = null;
			// Any failure, whether a null result or an unsuccessful login, ends on the login
			// screen after the error toast.
			if (resObj == null) {
				// error
				onActivityCallbackError("Loginservice konnte nicht aufgerufen werden");
				intent = new Intent(activity, LoginActivity.class);
			} else {
				Login login = (Login) resObj;
				if (login.isSuccess()) {
					// Only the token is stored here; the driver id and password are already saved
					// from an earlier login.
					Common.storeAuthTokenUser(login.getAuth_token());

					intent = new Intent(this, VehicleActivity.class);
				} else {
					onActivityCallbackError(login.getError());
					intent = new Intent(activity, LoginActivity.class);
				}
			}
			// login() finishes this activity right after starting the remote call, so this runs on
			// a finishing activity and just opens the next screen.
			startActivity(intent);
		}
		else if (callbackIdentifier == CALLBACK_IDENTIFIER_REGISTER_PUSH) {			
			if (resObj == null) {				
				onActivityCallbackError("Benutzerinformationen konnten nicht aktualisiert werden");
			} else {
				UpdateDevice up = (UpdateDevice) resObj;
				// On success the token obtained by registerInBackground is persisted.
				if (up.isSuccess())
				{
					// updated
					Common.storeAuthTokenPlayservice(authTokenPlayservice);
				}
				else
				{
					onActivityCallbackError(up.getError());
				}
			}
		}
	}

	@Override
	public boolean handleConnectivityChange() {
		// When online, a retry is scheduled in SPLASH_TIME_OUT ms; when offline, any pending retry
		// is removed.
		boolean isConnected = super.handleConnectivityChange();
		
		if (isConnected) {
			postDelay.postDelayed(run, SPLASH_TIME_OUT);
		} else {
			postDelay.removeCallbacks(run);
		}

		return isConnected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_splash);
        
        // Permits every operation on the main thread, including disk and network access, without
        // StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);           
        
		// check playservice
		int hasPlayservice = super.checkPlayServices();
		if (hasPlayservice == ConnectionResult.SUCCESS) {
			login();
		} else {
			GooglePlayServicesUtil.showErrorNotification(hasPlayservice, context);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Schedules another try whenever the screen returns to the foreground.
		postDelay.postDelayed(run, SPLASH_TIME_OUT);
	}

	private void login() {
		// Posted first so that an offline start retries after SPLASH_TIME_OUT; when online, it is
		// removed below and the one-shot timer takes over.
		postDelay.postDelayed(run, SPLASH_TIME_OUT);

		if (!super.checkInternetAvailability()) {
			Toast.makeText(context, "No internet connection available", Toast.LENGTH_LONG).show();
		} else {
			postDelay.removeCallbacks(run);
			new Handler().postDelayed(new Runnable() {                
				@Override
				public void run() { 
					// Reset on every start before the next screen opens.
					Common.storeAlreadyClickedAway(false);
					// load login data
					String authToken = Common.getAuthTokenUser();               
					String id = Common.getDriverId();
					String pw = Common.getPassword();

					// check auth_token
					if (authToken != null && !authToken.isEmpty()) {
						Intent intent = new Intent(SplashActivity.this, VehicleActivity.class);
						startActivity(intent);
					} else if (id != null && !id.isEmpty() && pw != null && !pw.isEmpty()) {
						// try remote login
						RegisterService.login(activity, CALLBACK_IDENTIFIER_LOGIN, id, pw);
					} else {
						// login
						Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivity(intent);
					}
					// Runs in every branch, so the splash leaves the back stack; the remote login
					// result is still handled in activityCallback.
					finish();
				}
			}, SPLASH_TIME_OUT);
		}
	}

}
