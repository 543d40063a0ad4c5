/*
 * Selects the name "ignitionsub" for DataManager and adds nothing else, so the base class does all
 * the work.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The ignitionsub maps' data files. */
public class IgnitionSubDataManager extends DataManager {

	public IgnitionSubDataManager(Context context, BaseApplication application) {
		super(context, "ignitionsub");
	}
}
