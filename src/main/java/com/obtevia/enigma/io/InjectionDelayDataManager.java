/*
 * Binds DataManager to the fixed name "injectiondelay"; the context goes to the base class, which
 * does the rest.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The injectiondelay maps' data files. */
public class InjectionDelayDataManager extends DataManager {

	public InjectionDelayDataManager(Context context, BaseApplication application) {
		super(context, "injectiondelay");
	}
}
