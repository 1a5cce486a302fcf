/*
 * Lets the driver pick the vehicle to drive. The screen asks for the profile, lists its vehicles
 * and, on a tap, asks the backend to make that vehicle current. Both requests answer through
 * activityCallback, and the two identifiers tell the answers apart. chosenVehicle carries the
 * tapped vehicle from the click to the answer, where its model and plate are stored locally before
 * the screen moves on.
 */
package de.quabefen.taxee.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.quabefen.taxee.backend.result.driver.GetProfile;
import de.quabefen.taxee.backend.result.driver.UpdateVehicle;
import de.quabefen.taxee.backend.result.driver.subclasses.Vehicle;
import de.quabefen.taxee.backend.service.RegisterService;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleActivity extends BaseActivity {

	private final int CALLBACK_IDENTIFIER_LOAD = 1;
	private final int CALLBACK_IDENTIFIER_CHOOSE = 2;

	/**
	 * Set on each tap and read when the update answer arrives; a later tap before that answer
	 * replaces it.
	 */
	private Vehicle chosenVehicle;

	@Override
	public void setCurrentActivity() {
		activity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle);

		// The answer comes back later through activityCallback with CALLBACK_IDENTIFIER_LOAD, and
		// the list is filled only then.
		RegisterService.getProfile(activity, CALLBACK_IDENTIFIER_LOAD, true);
	}

	@Override
	public void activityCallback(Object resObj, int callbackIdentifier) {
		if (callbackIdentifier == CALLBACK_IDENTIFIER_LOAD) {
			GetProfile profile = (GetProfile) resObj;
			if (profile.isSuccess()) {
				showVehicles(profile.getVehicles());
			} else {
				onActivityCallbackError(profile.getError());
			}
		} else if (callbackIdentifier == CALLBACK_IDENTIFIER_CHOOSE) {
			UpdateVehicle updateVehicle = (UpdateVehicle) resObj;
			if (updateVehicle.isSuccess()) {
				// The choice is stored only after the backend confirms it, so a refused choice
				// leaves the stored model and plate as they were.
				Common.storeVehicleInformation(chosenVehicle.getVehicle_model(), chosenVehicle.getLicense_plate());
				btnClose_onClick(null);
			} else {
				onActivityCallbackError(updateVehicle.getError());
			}
		}
	}

	/******************************************************************************
	 * Views Block
	 ******************************************************************************/
	private void showVehicles(final List<Vehicle> vehicles) {
		List<String> rows = new ArrayList<String>();
		for (Vehicle vehicle : vehicles) {
			// Each row is the model and the plate on two lines, so model Kombi and plate B-1 give
			// "Kombi\nB-1". Rows keep the list's order, so a row's position is also its index in
			// vehicles.
			rows.add(vehicle.getVehicle_model() + "\n" + vehicle.getLicense_plate());
		}

		ListView lvVehicles = (ListView) findViewById(R.id.lvVehicles);
		lvVehicles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		lvVehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosenVehicle = vehicles.get(position);
				RegisterService.updateVehicle(activity, CALLBACK_IDENTIFIER_CHOOSE, chosenVehicle.getId());
			}
		});
	}
}
