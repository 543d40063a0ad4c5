/*
 * Fixes the DataManager name at "injectiontiming"; the context goes to the base class, which does
 * the rest.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The injectiontiming maps' data files. */
public class InjectionTimingDataManager extends DataManager {

	public InjectionTimingDataManager(Context context, BaseApplication application) {
		super(context, "injectiontiming");
	}
}
