/*
 * Shows the driver's position on a Google map and runs the taxi job workflow around it. onCreate
 * registers the device with the backend, builds the Play services location client and starts a
 * repeating trace. Fused-location fixes update mLastLocation and the driver marker. The trace
 * sends that position with a heading taken from the GPS bearing or a compass azimuth. Every
 * backend answer arrives in activityCallback keyed by a CALLBACK_IDENTIFIER value, and the current
 * job in the location answer moves the screen between an incoming-order overlay, route information
 * with an options dialog, and information or cancellation dialogs.
 */
package de.quabefen.taxee.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.quabefen.taxee.backend.result.driver.AcceptCurrentJob;
import de.quabefen.taxee.backend.result.driver.ArrivedAtCurrentJob;
import de.quabefen.taxee.backend.result.driver.CancelCurrentJob;
import de.quabefen.taxee.backend.result.driver.GetProfile;
import de.quabefen.taxee.backend.result.driver.UpdateDevice;
import de.quabefen.taxee.backend.result.driver.UpdateLocation;
import de.quabefen.taxee.backend.result.driver.subclasses.Job;
import de.quabefen.taxee.backend.result.driver.subclasses.Vehicle;
import de.quabefen.taxee.backend.service.JobService;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxee.utils.Metrics;
import de.quabefen.taxeedriver.R;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The activity itself is the Play services connection listener, the fused location listener and
 * the sensor listener, so fixes, connection events and compass readings all arrive in the methods
 * below.
 */
public class MapsActivity extends BaseActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SensorEventListener {
  
  /**
   * Counts back presses inside the 1500 ms window opened by btnBack_onClick: at 0 the next press
   * only warns, and at 1 it closes the screen.
   */
  private int backCounter = 0;
  /**
   * Margin in pixels kept around the driver and pickup markers when getCameraUpdate fits both; 35
   * dp is converted once, when the activity object is built.
   */
  private int markerPadding = (int)Metrics.dpToPixels(35);
  /**
   * Seconds between trace sends, 5 until a positive update_interval from the backend replaces it;
   * a new value takes effect only when startLocationTrace schedules the executor again.
   */
  private long locationUpdatesDelay = 5;
  
  /**
   * Built once by createOrderOptionsDialog and reused; the arrived and cancelled branches of
   * activityCallback look up its option rows, so it must exist before those answers come in.
   */
  private Dialog orderOptionsDialog = null;
  /**
   * Kept so resetMap can dismiss it when a later job state clears the map while it is still open.
   */
  private Dialog clientCancelledDialog = null;
  /**
   * Created on first use and refilled by each showInformationDialog call that finds it closed.
   */
  private Dialog informationDialog = null;
  
  // identifiers of the backend callbacks
  private int CALLBACK_IDENTIFIER_UPDATE_DEVICE = 1;
  /**
   * Each value routes one backend answer to its branch in activityCallback; the branches are
   * tested in order and the first equal one wins, so the values must stay distinct.
   */
  private int CALLBACK_IDENTIFIER_UPDATE_LOCATION = 2;
  private int CALLBACK_IDENTIFIER_SET_INACTIVE = 3;
  private int CALLBACK_IDENTIFIER_UPDATE_VEHICLES = 4;
  private int CALLBACK_IDENTIFIER_JOB_ACCEPTED = 5;
  private final int CALLBACK_IDENTIFIER_JOB_ARRIVED = 6;
  private final int CALLBACK_IDENTIFIER_JOB_CANCELLED = 7;
  /**
   * Passed to BaseActivity.registerInBackground; its answer comes back through activityCallback
   * under this value.
   */
  public final int CALLBACK_IDENTIFIER_REGISTER_PUSH = 8;
  
  // Google Play Services
  protected GoogleApiClient mGoogleApiClient;
  protected LocationRequest mLocationRequest;
  /**
   * Latest fix, from getLastLocation or onLocationChanged; null until the first fix, and while
   * null the trace sends nothing.
   */
  protected Location mLastLocation;
  
  private GoogleMap mMap; // Might be null if Google Play services APK is not available.
  /**
   * Single-thread scheduler for the location trace; replaced by each startLocationTrace and set to
   * null once it is shut down.
   */
  private ScheduledExecutorService exec;
  /**
   * Replaced, not moved, by every setDriverMarker call; getCameraUpdate reads its position.
   */
  private Marker driverMarker;
  /**
   * Pickup marker of the current job; when it is set, getCameraUpdate fits both markers instead of
   * centring on the driver.
   */
  private Marker userMarker;
  
  /**
   * Bottom map padding in pixels: 220 dp under the incoming-order overlay, 160 dp under route
   * information and 60 dp otherwise, so the markers are not hidden behind the overlays.
   */
  private int mPaddingBottom;
  private int mPaddingTop;
  
  /**
   * True from onStart or onResume until onPause or onStop; while false, incoming orders and client
   * cancellations also post a system notification.
   */
  public boolean mIsInForegroundMode;
  
  // Compass
  private SensorManager mSensorManager;
  private Sensor mAccelerometer;
  private Sensor mMagnetometer;
  
  /**
   * Latest accelerometer and magnetometer values; both must be present before onSensorChanged can
   * compute an azimuth.
   */
  float[] mGravity;
  float[] mGeomagnetic;
  
  /**
   * Sets the shared activity reference used for backend calls and dialogs, and looks up the two
   * sensors that onResume registers; getDefaultSensor returns null on a device without that sensor
   * type.
   */
  @Override
  public void setCurrentActivity() {
    activity = this;
    
    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    gcm = GoogleCloudMessaging.getInstance(this);
    authTokenPlayservice = Common.getAuthTokenPlayservice();
    // Push registration runs only when no token is stored yet; its answer arrives as
    // CALLBACK_IDENTIFIER_REGISTER_PUSH.
    if(authTokenPlayservice == null || authTokenPlayservice.isEmpty()) {
      super.registerInBackground(CALLBACK_IDENTIFIER_REGISTER_PUSH);
    }
    
    // update device on the backend
    RegisterService.updateDevice(activity, CALLBACK_IDENTIFIER_UPDATE_DEVICE, 
                                 Common.getDeviceId(), Common.getAuthTokenPlayservice(),
                                 Common.getDeviceName(), Common.getDeviceModel(), 
                                 Common.getSystemVersion(), Integer.toString(Common.getAppVersion()));
    // Request and client are built before setUpMapIfNeeded, because that method connects the
    // client and onConnected starts updates with this request.
    createLocationRequest();
    buildGoogleApiClient();
    setContentView(R.layout.activity_maps);
    // Padding values are set before setUpMapIfNeeded, which applies them to the map as soon as it
    // exists.
    mPaddingBottom = (int)Metrics.dpToPixels(60);
    mPaddingTop = (int)Metrics.dpToPixels(110);
    setUpMapIfNeeded();
    
    LinearLayout llVehicle = (LinearLayout)findViewById(R.id.llVehicle);
    llVehicle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        btnDriverCarSelection_OnClick(v);
      }
    });
    
    // start trace timer
    startLocationTrace();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Reconnects after onStop disconnected; onConnected then places the marker and restarts
    // location updates.
    mIsInForegroundMode = true;
    if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
      mGoogleApiClient.connect();
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    mIsInForegroundMode = true;
    
    // Compass listeners run only while the screen is resumed; onPause unregisters both at once.
    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    
    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels the notification with id 1 whenever the screen comes back to the front.
    mNotificationManager.cancel(1);
    
    // Reloads the profile on every resume; the answer fills the vehicle model and plate in the
    // CALLBACK_IDENTIFIER_UPDATE_VEHICLES branch.
    RegisterService.getProfile(activity, CALLBACK_IDENTIFIER_UPDATE_VEHICLES, false);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    mIsInForegroundMode = false;
    mSensorManager.unregisterListener(this);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    mIsInForegroundMode = false;
    // Disconnecting also ends fused location delivery to this activity until onStart connects
    // again.
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }
  
  // overwritten method from BaseActivity.java
  @Override
  public void btnBack_onClick(View view) {
    // Example: presses at 0 ms and 800 ms close the screen, while presses at 0 ms and 2000 ms only
    // show the toast twice, because the Handler has reset the counter at 1500 ms.
    if(backCounter == 0) {
      Toast toast = Toast.makeText(context, Common.getStringValueFromResource("txt_confirm_taxee_close"), Toast.LENGTH_SHORT);
      toast.show();
      backCounter++;
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          backCounter = 0;
        }
      }, 1500);
    } else {
      // Trace and updates are stopped before finish so neither the executor thread nor the
      // location provider keeps reporting to a finished activity.
      stopLocationTrace();
      stopLocationUpdates();
      finish();
    }
  }
  
  // overwritten method from BaseActivity.java
  @Override
  public void activityCallback(Object resObj, int callbackIdentifier) {
    // Answers arrive as Object and are cast by callbackIdentifier; a null answer skips every
    // branch.
    if(resObj != null) {
      if(callbackIdentifier == CALLBACK_IDENTIFIER_UPDATE_DEVICE) {
        UpdateDevice updateDevice = (UpdateDevice)resObj;
        if(updateDevice.isSuccess()) {
          if(updateDevice.getSettings() != null) {
            // Only a positive interval replaces the current delay; 0 or a negative value keeps it.
            if(updateDevice.getSettings().getUpdate_interval() > 0) locationUpdatesDelay = updateDevice.getSettings().getUpdate_interval();
            if(updateDevice.getSettings().isAd_enabled()) {
              showAdvertisementDialog("http://cabservice.example/images/ads/driver");
            }
          }
          
          Common.storeDeviceId(updateDevice.getDevice_id());
        } else {
          onActivityCallbackError(updateDevice.getError()+"\nBitte starte die App neu.");
        }
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_UPDATE_LOCATION) {
        UpdateLocation updateLocation = (UpdateLocation)resObj;
        if(updateLocation.isSuccess()) {
          // With no current job nothing on screen changes and the stored last state is left as it
          // was.
          Job job = updateLocation.getCurrent_job();
          if(job != null) { 
            // store to know if the driver has already clicked away an order
            if(! Common.getJobLastState().equals(job.getStatus())) Common.storeAlreadyClickedAway(false);

            // recreate old values if driver was offline
            if(Common.isFirstRun()) {
              // On the first answer after start the job is treated as already seen: the
              // clicked-away flag is set and the last state is made equal to the current one, so
              // the change checks below do not fire for a state that existed before.
              Common.setIsFirstRun(false);
              Common.storeAlreadyClickedAway(true);
              Common.storeJobLastState(job.getStatus());
            }
            
            // requested shows the order overlay, accepted the route and options, expired hides the
            // overlay but keeps the pickup marker, finished and driver-cancelled clear overlay and
            // marker, and client-cancelled either resets or shows a dialog.
            if(job.isRequested()) {
              // Reset first so route information or a cancellation dialog left from an earlier job
              // is gone before the new order appears.
              resetMap();
              displayIncomingOrder(job);
            } else if(job.isAccepted()) {
              
              // The overlay goes but the pickup marker stays, because displayRouteInformation
              // reuses it for the camera.
              hideIncomingOrder(false, true);
              displayRouteInformation(job);
              // Reached on every location answer while accepted; after the first call
              // createOrderOptionsDialog only re-enables the arrived and cancel rows.
              createOrderOptionsDialog(R.layout.dialog_drivers_options,
                                       (job.getClient() != null ? job.getClient().getMobile() : ""));
            } else if(job.isExpired()) {
              hideIncomingOrder(true, false);
              
            } else if(job.isArrived()) {
              // show only once the arrived dialog if the driver was not waiting the whole time
              if(! Common.getJobLastState().equals(job.getStatus())) {
                hideIncomingOrder(true, true);
                
                // When the previous state was requested, the accepted view was never shown, so the
                // options and arrived dialogs are skipped.
                if(! Common.getJobLastState().equals("requested")) {
                  createOrderOptionsDialog(R.layout.dialog_drivers_options, job.getClient().getMobile());
                  
                  // Rows are disabled before showing so arrived or cancel cannot be sent again for
                  // this job.
                  LinearLayout llArrived = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionSetArrived);
                  LinearLayout llCancel = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionCancel);
                  disableOrderOptionsButtons(llCancel, llArrived);
                  orderOptionsDialog.show();
                  showInformationDialog("txt_headline_arrived", "txt_driver_arrived", true);
                }
              }
            } else if(job.isFinished()) {
              hideIncomingOrder(true, true);
            } else if(job.isCancelledByClient()) {
              // A cancellation while the job was still only requested just clears the map; after
              // acceptance the driver is told through a dialog.
              if(Common.getJobLastState().equals("requested")) {
                resetMap();
              } else {
                showCancelledByClientDialog();
              }
            } else if(job.isCancelledByDriver()) {
              hideIncomingOrder(true, true);
            }
            
            // store for next run to detect changes
            Common.storeJobLastState(job.getStatus());
          }
        }
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_SET_INACTIVE) {
        // Runs after the backend confirms; swAvailability_OnClick has already set the label and
        // stopped the trace before sending.
        TextView tv = (TextView)findViewById(R.id.tv_driver_availability);
        tv.setText(Common.getStringValueFromResource("txt_driver_unavailable"));
        stopLocationTrace();
      // update driver's vehicle
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_UPDATE_VEHICLES) {
        GetProfile profile = (GetProfile)resObj;
        if(profile.isSuccess()) {
          // A profile without a current vehicle leaves the status bar texts as they were.
          Vehicle v = profile.getCurrentVehicle();
          if(v != null) {
            TextView tvCar = (TextView)findViewById(R.id.tv_car);
            if(tvCar != null) tvCar.setText(v.getVehicle_model());
            
            TextView tvLcPlate = (TextView)findViewById(R.id.tv_license_plate);
            if(tvLcPlate != null) tvLcPlate.setText(v.getLicense_plate());
          }
        }
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_JOB_ACCEPTED) {
        AcceptCurrentJob acj = (AcceptCurrentJob)resObj;
        if(acj.isSuccess()) {
          Job currentJob = acj.getCurrent_job();
          // While isJobAccepted is true, displayIncomingOrder does nothing; resetMap clears it.
          isJobAccepted = true;
          hideIncomingOrder(false, true);
          Common.storeAlreadyClickedAway(true);
          String mobile = "";
          if(currentJob.getClient() != null) {
            mobile = currentJob.getClient().getMobile();
          }
          displayRouteInformation(currentJob);
          createOrderOptionsDialog(R.layout.dialog_drivers_options, mobile);
        } else {
          // On failure the overlay and pickup marker are removed and the error is shown.
          hideIncomingOrder(true, true);
          onActivityCallbackError(acj.getError());
        }
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_JOB_ARRIVED) {
        ArrivedAtCurrentJob aacj = (ArrivedAtCurrentJob)resObj;
        // Rows are looked up again from the kept dialog; on success they stay disabled, and on
        // failure they are re-enabled so the driver can retry.
        LinearLayout llArrived = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionSetArrived);
        LinearLayout llCancel = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionCancel);
        
        if(aacj.isSuccess()) {
          showInformationDialog("txt_headline_arrived", "txt_driver_arrived", true);
          disableOrderOptionsButtons(llCancel, llArrived);
        } else {
          onActivityCallbackError(aacj.getError());
          enableOrderOptionsButtons(llCancel, llArrived);
        }
      // cancel button
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_JOB_CANCELLED) {
        CancelCurrentJob ccj = (CancelCurrentJob)resObj;
        // Same row handling as the arrived branch: disabled after success, enabled again after an
        // error.
        LinearLayout llArrived = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionSetArrived);
        LinearLayout llCancel = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionCancel);
        if(ccj.isSuccess()) {
          showInformationDialog("txt_headline_canceled", "txt_driver_canceled", true);
          disableOrderOptionsButtons(llCancel, llArrived);
        } else {
          onActivityCallbackError(ccj.getError());
          enableOrderOptionsButtons(llCancel, llArrived);
        }

      // register at google push service and backend service
      } else if(callbackIdentifier == CALLBACK_IDENTIFIER_REGISTER_PUSH) {
        if(resObj != null) {
          UpdateDevice up = (UpdateDevice)resObj;
          if(up.isSuccess()) {
            // The token held in the authTokenPlayservice field is persisted only after the backend
            // reports success.
            Common.storeAuthTokenPlayservice(authTokenPlayservice);
          } else {
            onActivityCallbackError(up.getError());
          }
        } else {
          onActivityCallbackError("Es gab ein Problem mit dem Service");
        }
      }
    }
  }
  
  //overwritten method from BaseActivity
  @Override
  public boolean handleConnectivityChange() {
    // The trace restarts only when the availability switch is on, so a regained connection never
    // starts sending for an unavailable driver; a lost one stops it.
    boolean isConnected = super.handleConnectivityChange();
    if(isConnected) {
      if(((Switch)findViewById(R.id.swAvailability)).isChecked()) startLocationTrace();
      RegisterService.getProfile(activity, CALLBACK_IDENTIFIER_UPDATE_VEHICLES, false);
    } else {
      stopLocationTrace();
    }
    return isConnected;
  }
  
  // click on the small icon to focus the map on the current driver location
  public void btnCurrentLocation_OnClick(View view) {
    // Reads the provider's last known fix; if there is none, the location-services dialog is shown
    // instead of moving the marker.
    updateCurrentLocation();
    if(mLastLocation != null) {
      setDriverMarker(null);
    } else {
      showLocServicesDialog();
    }
  }
  
  // click on the options icon to show the ProfileActivity
  public void btnOptions_onClick(View view) {
    Intent intent = new Intent(this, ProfileActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
    startActivity(intent);
  }
  
  // click on the car icon (in status bar) to show the VehicleActivity
  public void btnDriverCarSelection_OnClick(View buttonView) {
    // Updates and trace stop before leaving; on return onStart and onConnected restart updates,
    // and the next fix restarts the trace if the switch is on.
    stopLocationUpdates();
    stopLocationTrace();
    Intent intent = new Intent(this, VehicleActivity.class);
    startActivity(intent);
  }
  
  // click on the availability switch toogles the "available" status of the driver
  public void swAvailability_OnClick(View view) {
    TextView tv = (TextView)findViewById(R.id.tv_driver_availability);
    // The label and the trace follow the switch state after the tap.
    if(((Switch)view).isChecked()) {
      tv.setText(Common.getStringValueFromResource("txt_driver_available"));
      startLocationTrace();
    } else {
      tv.setText(Common.getStringValueFromResource("txt_driver_unavailable"));
      stopLocationTrace();
      
      // Only switching off calls the backend; switching on relies on the trace's updateLocation
      // calls.
      RegisterService.setInactive(activity, CALLBACK_IDENTIFIER_SET_INACTIVE);
    }
  }
  
  // Google Maps Service code
  private void setUpMapIfNeeded() {
    // getMap can return null, for example when Play services are unavailable; padding and
    // connection are then skipped and mMap stays null.
    if (mMap == null) {
      mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
      if (mMap != null) {
        mMap.setPadding(0, mPaddingTop, 0, mPaddingBottom);
        setUpMap();
      }
    }
  }
  
  private void setUpMap() {
    // Connecting leads to onConnected, which places the driver marker on the map just set up.
    if(mGoogleApiClient != null) mGoogleApiClient.connect();
  }
  
  // Google Play Location Service code
  protected void buildGoogleApiClient() {
    // If building throws, mGoogleApiClient stays null; setUpMap, onStart and onStop check for null
    // before using it.
    try {
      mGoogleApiClient = new GoogleApiClient.Builder(this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
        .build();
    } catch (Exception e) {}
  }
  
  protected void createLocationRequest() {
    mLocationRequest = new LocationRequest();
    // Asks for a fix about every 10 s but accepts fixes as often as every 5 s, at high accuracy;
    // each one arrives in onLocationChanged.
    mLocationRequest.setInterval(10000);
    mLocationRequest.setFastestInterval(5000);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }
 
  protected void startLocationUpdates() {
    // Needs a connected client, which is why onConnected calls it.
    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
  }
  
  protected void stopLocationUpdates() {
    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
  }
  
  @Override
  public void onConnected(Bundle bundle) {
    // The last known fix is drawn at once, without waiting for the first update from the request.
    updateCurrentLocation();
    if(mLastLocation != null) {
      setDriverMarker(null);
    }
    
    startLocationUpdates();
  }
  
  @Override
  public void onConnectionSuspended(int i) {}
  
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {}
  
  @Override
  public void onLocationChanged(Location location) {
    mLastLocation = location;
    // The marker is redrawn with the new position and heading, and the camera follows it.
    setDriverMarker(null);
    // an unavailable driver sends no locations
    if(((Switch)findViewById(R.id.swAvailability)).isChecked()) startLocationTrace();
  }
  
  /**
   * Compass heading in degrees from onSensorChanged, between -180 and 180 with 0 at magnetic
   * north; -1 until the first reading.
   */
  private float azimuth = -1;
  @Override
  public void onSensorChanged(SensorEvent event) {
    if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) mGravity = event.values;
    if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) mGeomagnetic = event.values;
    if(mGravity != null && mGeomagnetic != null) {
      // calculate azimuth
      float R[] = new float[9];
      float I[] = new float[9];
      // getRotationMatrix returns false when the two vectors give no valid matrix, for example in
      // free fall; azimuth then keeps its previous value.
      boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
      if (success) {
        float orientation[] = new float[3];
        SensorManager.getOrientation(R, orientation);
        // orientation[0] is the azimuth in radians; example: -π/2 becomes -90 degrees, facing
        // west.
        azimuth = (float)Math.toDegrees(orientation[0]);
      }
    }
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  // UI Code
  @SuppressWarnings("deprecation")
  private void updateCurrentLocation() {
    // Returns null when no fix is known yet; both callers check for that.
    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
  }
  
  /**
   * Uses the given point, else the last fix, else 0,0; every caller in this class passes null, so
   * the position comes from mLastLocation. The old marker is removed and a new one carrying the
   * current heading is added, then the camera moves through getCameraUpdate.
   */
  private void setDriverMarker(LatLng latLng) {
    double dLatitude = 0; double dLongitude = 0;
    if(latLng != null) {
      dLatitude = latLng.latitude; dLongitude = latLng.longitude;
    } else if(mLastLocation != null) {
      dLatitude = mLastLocation.getLatitude();
      dLongitude = mLastLocation.getLongitude();
    }

    if(driverMarker != null) driverMarker.remove();
    driverMarker = mMap.addMarker(new MarkerOptions()
                                  .position(new LatLng(dLatitude,dLongitude))
                                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_top_view))
                                  .anchor(0.5f, 0.5f)
                                  .rotation(getHeading())
                                  .draggable(false));
    mMap.animateCamera(getCameraUpdate());
  }
  
  /**
   * Any running trace is stopped first so that only one scheduled sender exists. Each call sends
   * at once (initial delay 0) and then every locationUpdatesDelay seconds. onLocationChanged calls
   * this on every fix while the driver is available, so each new fix is sent immediately and the
   * delay restarts. The single thread means two sends never overlap.
   */
  private void startLocationTrace() {
    stopLocationTrace();
    exec = new ScheduledThreadPoolExecutor(1);
    // The delay is measured from the end of one run to the start of the next; example: with 5 s
    // and a run taking 1 s, runs start at 0, 6 and 12 s.
    exec.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        // mLastLocation and the heading are read when each run fires, not when the task is
        // scheduled. The answer comes back as CALLBACK_IDENTIFIER_UPDATE_LOCATION and drives the
        // job state handling in activityCallback. Runs before the first fix send nothing.
        if(mLastLocation != null) JobService.updateLocation(activity, CALLBACK_IDENTIFIER_UPDATE_LOCATION,
                                  mLastLocation.getLatitude(), mLastLocation.getLongitude(), (int)getHeading());
      }
    }, 0, locationUpdatesDelay, TimeUnit.SECONDS);
  }
  
  private void stopLocationTrace() {
    // shutdownNow cancels the pending repeats and interrupts a running send; the field is cleared
    // so the next start builds a fresh executor.
    if(exec != null && (! exec.isTerminated() || ! exec.isShutdown())) {
      exec.shutdownNow();
      exec = null;
    }
  }
  
  /**
   * Prefers the GPS bearing of the fix, the direction of travel, and falls back to the compass
   * azimuth when the fix has none. Example: bearing 270 gives 270; no bearing and azimuth -45.7
   * gives -45.7, which the trace truncates to -45.
   */
  private float getHeading() {
    float result = 0;
    if(mLastLocation != null && mLastLocation.hasBearing()) {
      result = mLastLocation.getBearing();
    } else {
      result = azimuth;
    }
    return result;
  }
  
  /**
   * Returns to the idle view: clears the accepted flag so a new request can show, removes the
   * overlay, pickup marker and route information, closes a cancellation dialog and recentres on
   * the driver.
   */
  private void resetMap() {
    Common.storeAlreadyClickedAway(true);
    isJobAccepted = false;
    hideIncomingOrder(true, true);
    hideRouteInformation();
    if(clientCancelledDialog != null && clientCancelledDialog.isShowing())
      clientCancelledDialog.dismiss();
    if(mMap != null) mMap.animateCamera(getCameraUpdate());
  }
  
  // Code for showing and dismissing incoming orders
  private CameraUpdate getCameraUpdate() {
    // With a pickup marker the camera fits both markers with markerPadding around them; otherwise
    // it centres on the driver at zoom 16. driverMarker must already exist in both cases.
    CameraUpdate cu; 
    if(userMarker != null) {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      builder.include(driverMarker.getPosition());
      builder.include(userMarker.getPosition());
      cu = CameraUpdateFactory.newLatLngBounds(builder.build(), markerPadding);
      // Padding is applied again so the fitted bounds leave room for the current overlays.
      mMap.setPadding(0, mPaddingTop, 0, mPaddingBottom);
    } else {
      cu = CameraUpdateFactory.newLatLngZoom(driverMarker.getPosition(), 16);
    }
    return cu;
  }
  
  private boolean checkInternetConnection() {
    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return (activeNetwork != null && activeNetwork.isConnected());
  }
  
  /**
   * Set when the backend confirms acceptance and cleared by resetMap.
   */
  private boolean isJobAccepted = false;

  /**
   * Plays a sound, posts a notification with the pickup distance when in the background, and shows
   * the confirm overlay once. Distance: distanceTo returns metres, divided by 1000 and formatted
   * with one decimal, so 2340 m gives 2.34, shown as 2.3 with the locale's decimal separator.
   */
  private void displayIncomingOrder(Job currentJob) {
    if(! isJobAccepted) {
      super.playNotificationSound(true);
      // Copying mLastLocation keeps its provider; only latitude and longitude are replaced by the
      // pickup point.
      Location userLocation = new Location(mLastLocation);
      userLocation.setLatitude(currentJob.getLatitude());
      userLocation.setLongitude(currentJob.getLongitude());
      float dist = mLastLocation.distanceTo(userLocation)/1000;

      DecimalFormat df = new DecimalFormat("0.0");
      if(! mIsInForegroundMode) {
        super.displayNotification(getIntent(), "Neue Anfrage für eine Fahrt (" + df.format(dist) + "km)");
      }
      RelativeLayout rlMaps = (RelativeLayout)findViewById(R.id.rl_maps);
      View v = rlMaps.findViewById(R.id.ll_incoming_order);
      // The overlay is inflated only when not already shown, so repeated requested answers do not
      // stack copies; padding and camera below still run every time.
      if(v == null || ! v.isShown()) {
        if(userMarker != null) userMarker.remove();
  
        userMarker = mMap.addMarker(new MarkerOptions()
                                      .position(new LatLng(currentJob.getLatitude(),currentJob.getLongitude()))
                                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxee_icon_pickup))
                                      .draggable(false));
        
        findViewById(R.id.rl_availability_switch).setVisibility(View.GONE);
        // setLocationBarLayout moves the current-location bar above the overlay. Passing
        // RelativeLayout.TRUE and 0 restores its alignment to the bottom of the parent.
        setLocationBarLayout(0, R.id.ll_incoming_order);
        
        // inflate with a root attaches the layout to rlMaps and returns rlMaps, so the lookups
        // below search the whole map layout.
        View incomingOrder = activity.getLayoutInflater().inflate(R.layout.layout_confirm_order, rlMaps);
        ((TextView)incomingOrder.findViewById(R.id.tv_distance)).setText(df.format(dist)+" km");
        
        incomingOrder.findViewById(R.id.btn_confirm_order).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            JobService.acceptCurrentJob(activity, CALLBACK_IDENTIFIER_JOB_ACCEPTED);
            // The listener removes itself after one tap so acceptance is sent once;
            // hideIncomingOrder removes the overlay when the answer or a later state arrives.
            v.setOnClickListener(null);
          }
        });
      }
      mPaddingBottom = (int)Metrics.dpToPixels(220);
      mMap.setPadding(0, mPaddingTop, 0, mPaddingBottom);
      mMap.animateCamera(getCameraUpdate());
    }
  }
    
  /**
   * Does nothing while the stored last state is expired. Otherwise removes the overlay if present,
   * restores the switch and location bar, removes the pickup marker only when asked, and restores
   * 60 dp bottom padding.
   */
  private void hideIncomingOrder(boolean isRemoveUserMarker, boolean noSound) {
    if(! Common.getJobLastState().equals("expired")) {
      RelativeLayout rlMaps = (RelativeLayout)findViewById(R.id.rl_maps);
      View llIncomingOrder = rlMaps.findViewById(R.id.ll_incoming_order);
      if(llIncomingOrder != null) {
        rlMaps.removeView(llIncomingOrder);
        findViewById(R.id.rl_availability_switch).setVisibility(View.VISIBLE);
        setLocationBarLayout(RelativeLayout.TRUE, 0);
      }
      
      if(isRemoveUserMarker && userMarker != null) {
        userMarker.remove();
        userMarker = null;
      }
      
      mPaddingBottom = (int)Metrics.dpToPixels(60);
      mMap.setPadding(0, mPaddingTop, 0, mPaddingBottom);
    }
  }
  
  // show customer name and address if job accepted
  private void displayRouteInformation(Job job) {
    if(! Common.getJobLastState().equals("accepted") && mIsInForegroundMode) {
    }
    
    // Route information is inflated once per job; later calls only set the padding. Tapping it
    // reopens the options dialog if one exists.
    RelativeLayout rlMaps = (RelativeLayout)findViewById(R.id.rl_maps);
    if(rlMaps.findViewById(R.id.llRouteInformation) == null) {
      String name = "";
      if(job.getClient() != null) {
        name = job.getClient().getFirstname() + " " + job.getClient().getLastname();
      }

      getLayoutInflater().inflate(R.layout.layout_route_information, rlMaps);
      LinearLayout llRouteInfo = (LinearLayout)rlMaps.findViewById(R.id.llRouteInformation);
      llRouteInfo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(orderOptionsDialog != null) {
            orderOptionsDialog.show();
          }
        }
      });
      
      TextView tvStreet = (TextView)llRouteInfo.findViewById(R.id.tvStreet);
      tvStreet.setText(job.getStreet());
      
      TextView tvCity = (TextView)llRouteInfo.findViewById(R.id.tvCity);
      tvCity.setText(job.getCity());
      
      TextView tvName = (TextView)llRouteInfo.findViewById(R.id.tvName);
      tvName.setText(name);
      
      findViewById(R.id.rl_availability_switch).setVisibility(View.GONE);
      setLocationBarLayout(0, R.id.llRouteInformation);
      // A pickup marker kept from the incoming-order view is reused; a new one is added and the
      // camera refitted only when none exists, as when the first answer already reports accepted.
      if(userMarker == null) {
        userMarker = mMap.addMarker(new MarkerOptions()
                                      .position(new LatLng(job.getLatitude(),job.getLongitude()))
                                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxee_icon_pickup))
                                      .draggable(false));
        
        mMap.animateCamera(getCameraUpdate());
      }
    }
    
    // 160 dp keeps the markers clear of the route information panel.
    mPaddingBottom = (int)Metrics.dpToPixels(160);
    mMap.setPadding(0, mPaddingTop, 0, mPaddingBottom);
  }
  
  /**
   * Mirrors hideIncomingOrder for the route panel and always restores 60 dp bottom padding, even
   * when no panel was shown.
   */
  private void hideRouteInformation() {
    RelativeLayout rlMaps = (RelativeLayout)findViewById(R.id.rl_maps);
    LinearLayout llRouteInfo = (LinearLayout)rlMaps.findViewById(R.id.llRouteInformation);
    if(llRouteInfo != null) {
      rlMaps.removeView(llRouteInfo);
      findViewById(R.id.rl_availability_switch).setVisibility(View.VISIBLE);
      setLocationBarLayout(RelativeLayout.TRUE, 0);
    }
    
    mPaddingBottom = (int)Metrics.dpToPixels(60);
    mMap.setPadding(0, mPaddingTop, 0, mPaddingBottom);
  }
  
  /**
   * Called with (0, overlayId) to move the current-location bar above an overlay and with
   * (RelativeLayout.TRUE, 0) to pin it to the bottom; both rules are written on every call so the
   * previous one is cleared.
   */
  private void setLocationBarLayout(int alignParentBottom, int alignAboveId) {
    RelativeLayout rlCurLocation = (RelativeLayout)findViewById(R.id.rl_current_location);
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)rlCurLocation.getLayoutParams();
    // A rule value of RelativeLayout.TRUE sets the rule, and 0 removes it.
    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, alignParentBottom);
    p.addRule(RelativeLayout.ABOVE, alignAboveId);
    // Setting the params again makes the changed rules take effect in a new layout pass.
    rlCurLocation.setLayoutParams(p);
  }
  
  /**
   * Builds the dialog once with the client's number behind the call option; later calls only
   * re-enable arrived and cancel, so the dial link keeps the number given on the first call.
   */
  private void createOrderOptionsDialog(int layout, String mobile) {
    if(orderOptionsDialog == null) {
      orderOptionsDialog = new Dialog(activity);
      orderOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      orderOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      orderOptionsDialog.setContentView(layout);
      
      // Example: mobile 0123 gives tel:0123, which ACTION_DIAL opens in the dialer without placing
      // the call.
      final String mobileLink = "tel:" + mobile;
      LinearLayout llPhone = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionCallClient);
      llPhone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent dialIntent = new Intent(Intent.ACTION_DIAL);
          dialIntent.setData(Uri.parse(mobileLink));
          startActivity(dialIntent);
        }
      });
      
      Button okButton = (Button)orderOptionsDialog.findViewById(R.id.btnOk);
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          orderOptionsDialog.dismiss();
        }
      });
      
      final LinearLayout llArrived = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionSetArrived);
      final LinearLayout llCancel = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionCancel);
      
      // These initial listeners are the same ones enableOrderOptionsButtons attaches again after a
      // disable.
      llArrived.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onClickArrivedAtCurrentJob(llCancel, llArrived);
        }
      });

      llCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onClickCancelCurrentJob(llCancel, llArrived);
        }
      });

      orderOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          orderOptionsDialog.dismiss();
        }
      });
      
      // Back or an outside touch closes the dialog without changing the job; the route panel can
      // reopen it.
      orderOptionsDialog.setCanceledOnTouchOutside(true);
      orderOptionsDialog.setCancelable(true);
      
    // doo not recreate, jus enable the buttons
    } else {
      LinearLayout llArrived = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionSetArrived);
      LinearLayout llCancel = (LinearLayout)orderOptionsDialog.findViewById(R.id.llOptionCancel);
      
      enableOrderOptionsButtons(llCancel, llArrived);
    }
  }
  
  // asks for confirmation before cancelling the current job
  private void onClickCancelCurrentJob(final LinearLayout llCancel, final LinearLayout llArrived) {
    // Rows are disabled only after the driver confirms; the cancelled branch of activityCallback
    // re-enables them on failure.
    new AlertDialog.Builder(activity)
      .setMessage(R.string.txt_confirm_cancel_job)
      .setPositiveButton(R.string.txt_confirm_cancel_job_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) { 
          disableOrderOptionsButtons(llCancel, llArrived);
          JobService.cancelCurrentJob(activity, CALLBACK_IDENTIFIER_JOB_CANCELLED);
        }
      }).setNegativeButton(R.string.txt_confirm_cancel_job_no, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).show();
  }
  
  private void onClickArrivedAtCurrentJob(final LinearLayout llCancel, final LinearLayout llArrived) {
    // After sending, both rows ignore taps until a failed answer re-enables them.
    JobService.arrivedAtCurrentJob(activity, CALLBACK_IDENTIFIER_JOB_ARRIVED);
    disableOrderOptionsButtons(llCancel, llArrived);
  }
  
  /**
   * Listeners are attached anew because disableOrderOptionsButtons sets them to null; alpha 1
   * shows the rows as usable again.
   */
  private void enableOrderOptionsButtons(final LinearLayout llCancel, final LinearLayout llArrived) {
    llCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickCancelCurrentJob(llCancel, llArrived);
      }
    });
    
    llArrived.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickArrivedAtCurrentJob(llCancel, llArrived);
      }
    });
    
    llCancel.setAlpha(1f);
    llArrived.setAlpha(1f);
  }
  
  private void disableOrderOptionsButtons(final LinearLayout llCancel, final LinearLayout llArrived) {
    llCancel.setOnClickListener(null);
    llArrived.setOnClickListener(null);
    
    // Half alpha marks the rows as unusable while their listeners are removed.
    llCancel.setAlpha(0.5f);
    llArrived.setAlpha(0.5f);
  }
  
  /**
   * Downloads the image on a background thread and shows it on the UI thread; any download or
   * decode error yields a null bitmap, and the dialog is then still shown with an empty image.
   */
  public void showAdvertisementDialog(final String imageUrl) {
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object... params) {
        Bitmap b = null;
        try {
          URL adImgUrl = new URL(imageUrl);
          InputStream adStream = adImgUrl.openConnection().getInputStream();
          // decodeStream returns null when the data is not a decodable image.
          b = BitmapFactory.decodeStream(adStream);
          adStream.close();
        } catch(Exception e) {}
        return b;
      }
      
      @Override
      protected void onPostExecute(Object o) {
        final Bitmap b = (Bitmap)o;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_advertisement);
      
        ImageView adIv = (ImageView)dialog.findViewById(R.id.ivAd);
        adIv.setImageBitmap(b);
        adIv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        
        Button closeButton = (Button)dialog.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        
        dialog.show();
      }
      
    }.execute();
  }
  
  public void showCancelledByClientDialog() {
    // Runs only on the first answer that reports client_cancelled, since activityCallback stores
    // the new state only after this call returns.
    if(! Common.getJobLastState().equals("client_cancelled")) {
      super.playNotificationSound(false);

      if(! mIsInForegroundMode) {
        displayNotification(getIntent(), "Die Fahrt wurde vom Kunden storniert");
      }
      
      // A new dialog is built on each such change; the field keeps the latest one for resetMap.
      clientCancelledDialog = new Dialog(activity);
      clientCancelledDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      clientCancelledDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      clientCancelledDialog.setContentView(R.layout.dialog_client_cancel);
      
      Button closeButton = (Button)clientCancelledDialog.findViewById(R.id.btnOk);
      if(closeButton != null) {
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            clientCancelledDialog.cancel();
          }
        });
      }
      
      // Closing through OK, back or an outside touch sets the clicked-away flag and returns the
      // map to idle.
      clientCancelledDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          Common.storeAlreadyClickedAway(true);
          resetMap();
          dialog.dismiss();
        }
      });
      
      clientCancelledDialog.setCanceledOnTouchOutside(true);
      clientCancelledDialog.setCancelable(true);
      clientCancelledDialog.show();
    }
  }
  
  /**
   * Skips entirely while the dialog is showing, so a second message is dropped. The dialog is
   * created once, and texts and listeners are refilled on each call.
   */
  public void showInformationDialog(String headerId, String bodyId, boolean isOkFinish) {
    if(informationDialog == null || !informationDialog.isShowing()) {
      if(informationDialog == null) {
        informationDialog = new Dialog(activity);
        informationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        informationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        informationDialog.setContentView(R.layout.dialog_info_ok);
      }
      
      TextView header = (TextView)informationDialog.findViewById(R.id.tv_header);
      if(header != null) header.setText(Common.getStringValueFromResource(headerId));
      
      TextView body = (TextView)informationDialog.findViewById(R.id.tv_body);
      if(body != null) body.setText(Common.getStringValueFromResource(bodyId));
      
      Button closeButton = (Button)informationDialog.findViewById(R.id.btnOk);
      if(closeButton != null) {
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            informationDialog.cancel();
          }
        });
      }
      
      informationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          Common.storeAlreadyClickedAway(true);
          resetMap();
          informationDialog.dismiss();
        }
      });
      
      // Back and outside touches are ignored; only OK cancels it, which sets the clicked-away flag
      // and resets the map.
      informationDialog.setCanceledOnTouchOutside(false);
      informationDialog.setCancelable(false);
      informationDialog.show();
    }
  }
  
  /**
   * Builds a fresh dialog on each call; OK, back or an outside touch close it.
   */
  private void showLocServicesDialog() {
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_location_services);
    
    Button closeButton = (Button)dialog.findViewById(R.id.btnOk);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.cancel();
      }
    });
    
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    dialog.show();
  }
}
