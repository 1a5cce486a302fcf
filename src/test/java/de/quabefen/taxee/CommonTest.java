/*
 * Checks three small Common rules: the job state's empty default, which keys removeLoginData
 * leaves, and string lookup by name.
 */
package de.quabefen.taxee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quabefen.taxee.utils.Common;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void jobLastStateIsEmptyUntilStored() {
		// Before any store, the job state reads as an empty string, not null.
		assertEquals("", Common.getJobLastState());
		Common.storeJobLastState("requested");
		assertEquals("requested", Common.getJobLastState());
	}

	@Test
	public void removeLoginDataKeepsTheDevice() {
		Common.storeDriverId("10001");
		Common.storePassword("geheim1");
		Common.storeAuthTokenUser("token");
		Common.storeDeviceId("device");
		Common.removeLoginData();
		assertNull(Common.getDriverId());
		assertNull(Common.getPassword());
		assertNull(Common.getAuthTokenUser());
		assertEquals("device", Common.getDeviceId());
	}

	@Test
	public void stringResourceByNameOrNull() {
		assertEquals("Verfügbar", Common.getStringValueFromResource("txt_driver_available"));
		// A name with no string resource gives null rather than throwing.
		assertNull(Common.getStringValueFromResource("txt_headline_1"));
	}
}
