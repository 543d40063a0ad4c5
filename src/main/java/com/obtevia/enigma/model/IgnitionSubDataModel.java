/*
 * Creates the InOutData record for map number 2. In DeviceJobsTest its progress title carries the
 * model name, "EASY".
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The spark adjust map, map number 2. */
public class IgnitionSubDataModel extends InOutData {

	public IgnitionSubDataModel(Context context, BaseApplication application) {
		super(application, 2);
	}
}
