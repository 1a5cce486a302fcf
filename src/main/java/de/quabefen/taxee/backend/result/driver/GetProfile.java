/*
 * The driver's profile as the backend answers it: the personal fields and the vehicles, with a
 * lookup for the vehicle marked current.
 */
package de.quabefen.taxee.backend.result.driver;

import java.util.ArrayList;
import java.util.List;

import de.quabefen.taxee.backend.result.BaseResult;
import de.quabefen.taxee.backend.result.driver.subclasses.Vehicle;

public class GetProfile extends BaseResult {

	private String firstname;
	private String lastname;
	private String email;
	private String mobile;
	private String identifier;
	private List<Vehicle> vehicles;

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public String getIdentifier() {
		return identifier;
	}

	public List<Vehicle> getVehicles() {
		// An absent list becomes a fresh empty one, so callers can loop without a null check; a
		// list that is present is returned as is.
		return vehicles != null ? vehicles : new ArrayList<Vehicle>();
	}

	/** The vehicle that the backend marks as the driver's current one, or null. */
	public Vehicle getCurrentVehicle() {
		// If several vehicles are marked current, the first in list order wins.
		for (Vehicle vehicle : getVehicles()) {
			if (vehicle.isCurrent()) {
				return vehicle;
			}
		}
		return null;
	}
}
