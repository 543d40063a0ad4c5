/*
 * InOutData for map number 6, built from the shared application.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.BaseApplication;

/** The accel enrichment map, map number 6. */
public class AccelEnrichmentData extends InOutData {

	public AccelEnrichmentData(BaseApplication application) {
		super(application, 6);
	}
}
