/*
 * Creates the InOutData record for map number 3, a map that the template set in DeviceJobsTest
 * never writes.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The spark timing map, map number 3. */
public class IgnitionFullDataModel extends InOutData {

	public IgnitionFullDataModel(Context context, BaseApplication application) {
		super(application, 3);
	}
}
