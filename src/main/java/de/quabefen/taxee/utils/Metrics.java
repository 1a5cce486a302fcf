/*
 * Scales dp by the system screen density: 8 dp at density 2 gives 16 px.
 */
package de.quabefen.taxee.utils;

import android.content.res.Resources;

public class Metrics {

	public static float dpToPixels(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
