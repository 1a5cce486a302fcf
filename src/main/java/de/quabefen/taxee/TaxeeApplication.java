/*
 * Gives Common the application context at process start, before any screen uses it.
 */
package de.quabefen.taxee;

import android.app.Application;

import de.quabefen.taxee.utils.Common;

public class TaxeeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Common.init(this);
	}
}
