/*
 * Reuses DataManager as it is and fixes only its name, "fuel". DeviceJobsTest copies a template
 * file through this manager.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The fuel maps' data files. */
public class FuelDataManager extends DataManager {

	public FuelDataManager(Context context, BaseApplication application) {
		super(context, "fuel");
	}
}
