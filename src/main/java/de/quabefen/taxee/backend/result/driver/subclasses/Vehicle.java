/*
 * One vehicle of the driver's profile: the id sent when choosing it, the model and plate shown,
 * and the current flag.
 */
package de.quabefen.taxee.backend.result.driver.subclasses;

public class Vehicle {

	private String id;
	private String vehicle_model;
	private String license_plate;
	private boolean current;

	public String getId() {
		return id;
	}

	public String getVehicle_model() {
		return vehicle_model;
	}

	public String getLicense_plate() {
		return license_plate;
	}

	public boolean isCurrent() {
		return current;
	}
}
