/*
 * Builds the InOutData record with the fixed map number 8, so callers pass only the application.
 * The header fields start null.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The air temp fuel adjust map, map number 8. */
public class AirTempFuelAdjustModel extends InOutData {

	public AirTempFuelAdjustModel(Context context, BaseApplication application) {
		super(application, 8);
	}
}
