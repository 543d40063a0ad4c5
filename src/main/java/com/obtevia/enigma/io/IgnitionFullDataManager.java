/*
 * Passes the name "ignitionfull" to DataManager, and all behaviour beyond that name comes from the
 * base class.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The ignitionfull maps' data files. */
public class IgnitionFullDataManager extends DataManager {

	public IgnitionFullDataManager(Context context, BaseApplication application) {
		super(context, "ignitionfull");
	}
}
