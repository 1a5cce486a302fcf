/*
 * Answer to a location update, carrying the driver's current ride as the backend sees it.
 */
package de.quabefen.taxee.backend.result.driver;

import de.quabefen.taxee.backend.result.BaseResult;
import de.quabefen.taxee.backend.result.driver.subclasses.Job;

public class UpdateLocation extends BaseResult {

	private Job current_job;

	public Job getCurrent_job() {
		return current_job;
	}
}
