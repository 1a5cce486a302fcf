/*
 * Shared base for the app's screens. It ties a connectivity receiver to the lifecycle and uses it
 * to show or hide a "connection lost" dialog. It also offers helpers for the Play Services check,
 * push-token registration, progress dialogs, the soft keyboard, text sections built from numbered
 * string resources and notification sounds. onCreate calls setCurrentActivity before building the
 * dialog, so each subclass must assign `activity` there; dialogs are created on it and backend
 * services receive it. Service calls also take an int identifier, and each subclass routes results
 * by that identifier in activityCallback, reporting failures through onActivityCallbackError.
 */
package de.quabefen.taxee.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Assigned by each subclass in setCurrentActivity; it is the owner of the dialogs and the
	 * target handed to RegisterService calls.
	 */
	BaseActivity activity;
	/**
	 * The application context, not the activity; it is used for toasts, system services and the
	 * notification builder.
	 */
	Context context;
	
	/**
	 * Created lazily in registerInBackground; authTokenPlayservice keeps the last token it
	 * returned, and SplashActivity persists that token once the backend accepts it.
	 */
	GoogleCloudMessaging gcm;	
	String authTokenPlayservice;
	
	/**
	 * Time in ms of the last notification sound; 0 means none has played yet, which always lets
	 * the first call through.
	 */
	long last_played_millis = 0;

	private Dialog ConnectionLostDialog;
	private ProgressDialog progressDialog;
	
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause, so connectivity
	 * changes are handled only while this screen is in the foreground.
	 */
	BroadcastReceiver connectivityChangeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this.getApplicationContext();
		// Must come before createInternetLostDialog, because that dialog is constructed with
		// `activity` as its context.
		setCurrentActivity();

		createInternetLostDialog();
		
		// internet availability
		connectivityChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleConnectivityChange();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(connectivityChangeReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is caught and ignored.
		try {
			unregisterReceiver(connectivityChangeReceiver);
		} catch (IllegalArgumentException e) {
			// thrown when the receiver wasn't registered
			if (e.getMessage().contains("Receiver not registered")) {
				// Ignore error
			}
		}
	}

	/******************************************************************************
	 * Navigation Block 
	 ******************************************************************************/
	@Override
	public void onBackPressed() {
		// Routing the hardware back key through btnBack_onClick means a subclass that overrides it
		// changes both the layout's back button and the system back key.
		btnBack_onClick(null);
	}
	
	public void btnBack_onClick(View view) {
		super.onBackPressed();
	}
	
	public void btnClose_onClick(View view) {
		Intent intent = new Intent(this, MapsActivity.class);
		// Starts the map screen as the root of a fresh task, clearing every activity below it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	
	
	
	/******************************************************************************
	 * Callback Block
	 ******************************************************************************/
	public void onActivityCallbackError(String error_message) {
		error_message = "Ups!\n" + error_message;
		Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called from onCreate before anything reads `activity`; implementations assign `activity =
	 * this`.
	 */
	public abstract void setCurrentActivity();
	/**
	 * Receives backend results; callbackIdentifier is the value the subclass passed when starting
	 * the call, and subclasses treat a null resObj as a failed call.
	 */
	public abstract void activityCallback(Object resObj, int callbackIdentifier);
	
	
	
	
	/******************************************************************************
	 * Playservice Block 
	 ******************************************************************************/
    public int checkPlayServices() {
        // Returns the status code either way. On a user-recoverable error the Play Services dialog
        // is shown with request code 9000; otherwise the activity is finished. Callers should
        // proceed only on SUCCESS.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				finish();
			}
		}
		return resultCode;
	}
	
	public void registerInBackground(final int callbackIdentifier) {

		// gcm.register blocks, so registration runs on a background thread. Any exception is
		// caught and dropped, and the returned string always stays empty.
		new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					authTokenPlayservice = gcm.register("YOUR_GCM_SENDER_ID");
					// The token goes to the backend with callbackIdentifier, so the outcome is
					// handled in the subclass's activityCallback.
					RegisterService.updateToken(activity, callbackIdentifier,
							authTokenPlayservice);
				} catch (Exception ex) {
				}
				return msg;
			}

		}.execute(null, null, null);
	}
	
	/******************************************************************************
	 * internet block 
	 ******************************************************************************/
	public boolean checkInternetAvailability() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Gives false both when there is no active network (null) and when one exists but is not
		// connected.
		return (activeNetwork != null && activeNetwork.isConnected());
	}
	
	
	
	
	/******************************************************************************
	 * Views Block 
	 ******************************************************************************/
    public void setText(String prefixHeadline, String prefixContent, int container) {
        // Numbering starts at 1. With prefixes "h" and "c", it reads h1/c1, then h2/c2, and so on,
        // stopping at the first null lookup. If h1 is missing, nothing is added; if c2 is missing,
        // only the first pair is shown.
        int i = 1;
        while (true) {
        	String headline = Common.getStringValueFromResource(prefixHeadline+i);
        	if (headline==null) {
        		break;
        	}
        	String content = Common.getStringValueFromResource(prefixContent+i);
        	if (content==null) {
        		break;
        	}
			addHeadline(headline, container);
			addContent(content, container);
        	i++;
        }
	}
    
	public void hideKeyboard(View view) {
		View curr = view;
		// With no view given, the focused view is used; if nothing has focus, a null token is
		// passed.
		if (curr == null) {
			curr = activity.getCurrentFocus();
		}
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow((curr == null) ? null : curr
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void openKeyboard(View view) {
		View curr = view;
		if (curr == null) {
			curr = activity.getCurrentFocus();
		}
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(curr, InputMethodManager.SHOW_IMPLICIT);
	}

	public void showProgressDialog(String message) {
		// Defaults: no title, cancelable (also on an outside touch) and indeterminate.
		showProgressDialog(null, message, true);
	}
	
	public void showProgressDialog(String message, boolean cancelable) {
		showProgressDialog(null, message, cancelable, cancelable, true);
	}
	
	public void showProgressDialog(String title, String message, boolean indeterminate) {
		showProgressDialog(title, message, false, false, indeterminate);
	}

	public void showProgressDialog(String title, String message,
			boolean cancelable, boolean canceledOnTouchOutside,
			boolean indeterminate) {
		// Each call builds a new dialog and overwrites the field. dismissProgressDialog and the
		// listener setters therefore act only on the most recent one, and they need a prior show
		// call, because the field starts out null.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		progressDialog.setCancelable(cancelable);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		progressDialog.dismiss();
	}

	public void setProgressDialogOnCancelListener(
			DialogInterface.OnCancelListener listener) {
		progressDialog.setOnCancelListener(listener);
	}

	public void setProgressDialogOnDismissListener(
			DialogInterface.OnDismissListener listener) {
		progressDialog.setOnDismissListener(listener);
	}

	public void setProgressDialogOnShowListener(
			DialogInterface.OnShowListener listener) {
		progressDialog.setOnShowListener(listener);
	}

	public void setProgressDialogOnKeyListener(
			DialogInterface.OnKeyListener listener) {
		progressDialog.setOnKeyListener(listener);
	}

	/**
	 * Shows or hides the connection-lost dialog and returns the state, so overrides such as
	 * SplashActivity's can act on it.
	 */
	public boolean handleConnectivityChange() {
		boolean isConnected = checkInternetAvailability();
		if (!isConnected) {
			if (ConnectionLostDialog != null) {
				ConnectionLostDialog.show();
			}
		} else {
			if (ConnectionLostDialog != null) {
				if (ConnectionLostDialog.isShowing()) {
					ConnectionLostDialog.dismiss();
				}
			}
		}
		return isConnected;
	}

	private void addHeadline(String headline, int container) {
		LinearLayout llHeadline = (LinearLayout) getLayoutInflater().inflate(
				R.layout.layout_text_headline, null);
		final TextView tvHeadline = (TextView) llHeadline
				.findViewById(R.id.tv_text_headline);
		tvHeadline.setText(headline);

		LinearLayout llTextContainer = (LinearLayout) findViewById(container);
		llTextContainer.addView(llHeadline);
	}

	private void addContent(String content, int container) {
		LinearLayout llContent = (LinearLayout) getLayoutInflater().inflate(
				R.layout.layout_text_content, null);
		final TextView tvContent = (TextView) llContent
				.findViewById(R.id.tv_text_content);
		tvContent.setText(content);

		LinearLayout llTextContainer = (LinearLayout) findViewById(container);
		llTextContainer.addView(llContent);
	}
	
	public void playNotificationSound(boolean isPositive) {
		// Throttles sounds to one per 2000 ms. For example, after playing at t=10000, a call at
		// 11500 is skipped and one at 12000 plays.
		if (this.last_played_millis == 0 || this.last_played_millis + 2000 <= System.currentTimeMillis()) {
			this.last_played_millis = System.currentTimeMillis();
			
			// build sound
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.taxi_top_view).setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + (isPositive?R.raw.notification:R.raw.error))).setVibrate(new long[] { 0, 200, 50, 200 });
			// play sound
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 666 is used every time, so each sound replaces the previous notification instead
			// of stacking.
			mNotificationManager.notify(666, mBuilder.build());
		}	
	}
	
	
	/******************************************************************************
	 * Dialog Block 
	 ******************************************************************************/
	private void createInternetLostDialog() {
		this.ConnectionLostDialog = new Dialog(activity);
		// No title and a transparent window background, so only the dialog_internet_lost layout is
		// visible.
		ConnectionLostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ConnectionLostDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		ConnectionLostDialog.setContentView(R.layout.dialog_internet_lost);
		Button okButton = (Button) ConnectionLostDialog
				.findViewById(R.id.btn_il_Ok);
		okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// OK re-checks the network and reopens the dialog while still offline, so the
				// button closes it only once the connection is back.
				boolean isConnected = checkInternetAvailability();
				ConnectionLostDialog.dismiss();
				if (!isConnected) {
					ConnectionLostDialog.show();
				}
			}
		});
		ConnectionLostDialog.setCanceledOnTouchOutside(true);
		// setCancelable(false) is applied after the touch-outside setting, so the dialog cannot be
		// cancelled and only the code above dismisses it.
		ConnectionLostDialog.setCancelable(false);
	}

	public void displayNotification(Intent intent, String message) {
		Common.sendNotification(this, intent, message, false);
	}
	/******************************************************************************
	 * END 
	 ******************************************************************************/
}
