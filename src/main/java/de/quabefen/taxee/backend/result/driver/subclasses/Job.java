/*
 * A ride as the backend reports it: where to pick up, who the client is, and a status string that
 * the is-methods test.
 */
package de.quabefen.taxee.backend.result.driver.subclasses;

public class Job {

	private String status;
	private double latitude;
	private double longitude;
	private String street;
	private String city;
	private Client client;

	public String getStatus() {
		return status;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public Client getClient() {
		return client;
	}

	/**
	 * Each check compares its constant to status, so a null status makes all seven false instead
	 * of throwing. For a known status only its own check is true; "expired", for example, answers
	 * only isExpired.
	 */
	public boolean isRequested() { return "requested".equals(status); }
	public boolean isAccepted() { return "accepted".equals(status); }
	public boolean isExpired() { return "expired".equals(status); }
	public boolean isArrived() { return "arrived".equals(status); }
	public boolean isFinished() { return "finished".equals(status); }
	public boolean isCancelledByClient() { return "client_cancelled".equals(status); }
	public boolean isCancelledByDriver() { return "driver_cancelled".equals(status); }
}
