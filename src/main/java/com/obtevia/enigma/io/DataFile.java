/*
 * Wraps a map's data file and gives its name for display.
 */
package com.obtevia.enigma.io;

import java.io.File;

/**
 * A data file of a map.
 */
public class DataFile {

	private final File	file;

	public DataFile(File file) {
		this.file = file;
	}

	/** The file's name without its extension. */
	public String getDisplayName() {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Example: "default.json" gives "default" and "a.b.json" gives "a.b"; a name without a dot
		// is kept whole.
		return dot < 0 ? name : name.substring(0, dot);
	}
}
