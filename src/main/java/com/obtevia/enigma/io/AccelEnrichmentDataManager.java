/*
 * DataManager rooted at the accelenrichment folder under the app's files.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/** The accelenrichment maps' data files. */
public class AccelEnrichmentDataManager extends DataManager {

	public AccelEnrichmentDataManager(Context context, BaseApplication application) {
		super(context, "accelenrichment");
	}
}
