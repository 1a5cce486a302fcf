/*
 * Answer to registering the device or its push token: the device id the backend keeps and the
 * settings it sends back.
 */
package de.quabefen.taxee.backend.result.driver;

import de.quabefen.taxee.backend.result.BaseResult;
import de.quabefen.taxee.backend.result.driver.subclasses.Settings;

public class UpdateDevice extends BaseResult {

	private String device_id;
	private Settings settings;

	public String getDevice_id() {
		return device_id;
	}

	public Settings getSettings() {
		return settings;
	}
}
