/*
 * Fixes InOutData at map number 5. The template set in DeviceJobsTest writes this map fourth,
 * right after map 2.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InOutData;

/** The injection delay map, map number 5. */
public class InjectionDelayModel extends InOutData {

	public InjectionDelayModel(Context context, BaseApplication application) {
		super(application, 5);
	}
}
