/*
 * Hands DataManager the name "enginetempfueladjust", which is all that sets this manager apart
 * from the other map managers.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The enginetempfueladjust maps' data files. */
public class EngineTempFuelAdjustDataManager extends DataManager {

	public EngineTempFuelAdjustDataManager(Context context, BaseApplication application) {
		super(context, "enginetempfueladjust");
	}
}
