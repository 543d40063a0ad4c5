/*
 * DataManager rooted at the airtempfueladjust folder under the app's files.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The airtempfueladjust maps' data files. */
public class AirTempFuelAdjustDataManager extends DataManager {

	public AirTempFuelAdjustDataManager(Context context, BaseApplication application) {
		super(context, "airtempfueladjust");
	}
}
