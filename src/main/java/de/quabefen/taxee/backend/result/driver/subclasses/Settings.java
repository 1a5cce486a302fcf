/*
 * Settings the backend returns with a device registration: an update interval and an ad flag.
 */
package de.quabefen.taxee.backend.result.driver.subclasses;

public class Settings {

	private long update_interval;
	private boolean ad_enabled;

	public long getUpdate_interval() {
		return update_interval;
	}

	public boolean isAd_enabled() {
		return ad_enabled;
	}
}
