/*
 * Stores one kind of map as JSON files in a folder named per manager. A current name selects the
 * file that load(), save() and copyDataFromExtract() act on. setCurrentDataName() switches only to
 * names whose file exists, while save() and copyDataFromExtract() create the folder as needed.
 * JSON errors are rethrown as IOException, so callers handle a single exception type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the data files of one kind of map in a folder of its own under the app's files. One of them
 * is the current data, "default" until another is set. A file is JSON: the header fields and a
 * "data" array of the map's values.
 */
public class DataManager {

	private static final String	EXTENSION = ".json";

	private final File	filesDir;
	private final File	dir;
	/**
	 * The default file is not checked to exist, so load() on a fresh folder fails with an
	 * IOException.
	 */
	private String		currentDataName = "default";

	public DataManager(Context context, String dirName) {
		this.filesDir	= context.getFilesDir();
		this.dir		= new File(filesDir, dirName);
	}

	/** Throws FileNotFoundException when no data of that name exists. */
	public void setCurrentDataName(String name) throws IOException {
		// The name is given without the extension: "race" selects "race.json".
		File file = new File(dir, name + EXTENSION);
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		// Set only after the check, so a failed call keeps the previous current data.
		currentDataName = name;
	}

	public DataFile getCurrentDataFile() {
		return new DataFile(getCurrentFile());
	}

	/** Copies <filesDir>/<dirName>/<name>.json over the current data. */
	public void copyDataFromExtract(String dirName, String name) throws IOException {
		// The target folder is created so the copy can work on first use. The source file must
		// already exist.
		dir.mkdirs();
		// The source sits in a sibling folder under the same files root: ("template", "base")
		// reads template/base.json.
		Files.copy(new File(new File(filesDir, dirName), name + EXTENSION).toPath(),
				getCurrentFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Reads the current data into data. */
	public void load(InOutData data) throws IOException {
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(getCurrentFile().toPath()), StandardCharsets.UTF_8));
			// optString gives an empty string for a missing header field, so a file without some
			// headers still loads.
			data.setApplicationName(json.optString("applicationName"));
			data.setVersion(json.optString("version"));
			data.setSavedTime(json.optString("savedTime"));
			data.setModelName(json.optString("modelName"));
			data.setTitle(json.optString("title"));
			data.setComment(json.optString("comment"));
			// Unlike the headers, a missing or non-array data field fails the whole load.
			JSONArray array = json.getJSONArray("data");
			int[] values = new int[array.length()];
			for (int i = 0; i < values.length; i++) {
				// Each element must be a number or numeric text, or the load fails.
				values[i] = array.getInt(i);
			}
			// Values are set last. A failed parse leaves the headers already set on data while its
			// old values stay in place.
			data.setValues(values);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Writes data over the current data. */
	public void save(InOutData data) throws IOException {
		try {
			JSONObject json = new JSONObject();
			// Putting a null value removes the key, so a null header is absent from the file and
			// reads back as an empty string.
			json.put("applicationName", data.getApplicationName());
			json.put("version", data.getVersion());
			json.put("savedTime", data.getSavedTime());
			json.put("modelName", data.getModelName());
			json.put("title", data.getTitle());
			json.put("comment", data.getComment());
			JSONArray array = new JSONArray();
			for (int value : data.getValues()) {
				array.put(value);
			}
			json.put("data", array);
			dir.mkdirs();
			// The whole file is overwritten in one write, as compact JSON with no indentation.
			Files.write(getCurrentFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private File getCurrentFile() {
		return new File(dir, currentDataName + EXTENSION);
	}
}
