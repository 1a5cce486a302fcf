/*
 * The customer of a ride, nested in a Job: first name, last name and mobile number.
 */
package de.quabefen.taxee.backend.result.driver.subclasses;

public class Client {

	private String firstname;
	private String lastname;
	private String mobile;

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getMobile() {
		return mobile;
	}
}
