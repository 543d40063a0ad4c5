/*
 * Parses a JSON template list read from a file path. The key for the given model holds an array of
 * objects, and each object becomes a map from its keys to their values as strings.
 */
package com.obtevia.enigma;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the template list: a JSON object holding, for each model, an array of template entries.
 */
public class ZipUtil {

	private static final String	LOG_TAG = "ZipUtil";

	/**
	 * Returns the entries of the model, each as its keys and values, or null when the list is
	 * missing or cannot be read.
	 */
	public static ArrayList<Map<String, String>> getTemplateData(String path, String model) {
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			// getJSONArray throws when the model key is missing or is not an array, and that ends
			// in the null return.
			JSONArray entries = new JSONObject(text).getJSONArray(model);
			ArrayList<Map<String, String>> ret = new ArrayList<Map<String, String>>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = entry.keys(); keys.hasNext();) {
					String key = keys.next();
					// Number values come back as text, so 3 becomes "3".
					map.put(key, entry.getString(key));
				}
				ret.add(map);
			}
			return ret;
		} catch (IOException | JSONException e) {
			Logger.e(LOG_TAG, "failed in reading " + path, e);
			return null;
		}
	}
}
