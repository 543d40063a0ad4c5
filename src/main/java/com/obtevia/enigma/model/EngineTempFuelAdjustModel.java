/*
 * Pins map number 7 in the InOutData record; every other field and method is inherited unchanged.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The engine temp fuel adjust map, map number 7. */
public class EngineTempFuelAdjustModel extends InOutData {

	public EngineTempFuelAdjustModel(Context context, BaseApplication application) {
		super(application, 7);
	}
}
