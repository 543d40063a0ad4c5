/*
 * Gives DataManager the fixed name "idlearea", so everything else this manager does comes from the
 * base class.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The idlearea maps' data files. */
public class IdleAreaDataManager extends DataManager {

	public IdleAreaDataManager(Context context, BaseApplication application) {
		super(context, "idlearea");
	}
}
