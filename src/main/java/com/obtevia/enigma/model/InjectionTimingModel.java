/*
 * Fixes InOutData at map number 4. DeviceJobsTest expects it to be the last map of the template
 * set written, after map 8.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The injection timing map, map number 4. */
public class InjectionTimingModel extends InOutData {

	public InjectionTimingModel(Context context, BaseApplication application) {
		super(application, 4);
	}
}
