/*
 * Creates the InOutData record for map number 1. DeviceJobsTest's template set writes this map
 * second, after map 0.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The fuel map, map number 1. */
public class FuelDataModel extends InOutData {

	public FuelDataModel(Context context, BaseApplication application) {
		super(application, 1);
	}
}
