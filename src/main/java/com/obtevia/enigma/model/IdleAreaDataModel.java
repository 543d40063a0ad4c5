/*
 * Creates the InOutData record for map number 0, the first map that the template set in
 * DeviceJobsTest writes.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The idle area map, map number 0. */
public class IdleAreaDataModel extends InOutData {

	public IdleAreaDataModel(Context context, BaseApplication application) {
		super(application, 0);
	}
}
