/*
 * Adds the header fields of a saved map file to DeviceIOData and passes the map number straight to
 * the DeviceIOData constructor. The accessors only store and return plain strings, with no parsing
 * or checks, so the saved time is kept as whatever text was set.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.device.entity.DeviceIOData;

/**
 * A map with the header that its data file keeps: the application, version, saved time, model,
 * title and comment.
 */
public class InOutData extends DeviceIOData {

	/**
	 * Each field is null until its setter runs. TemplateScreenTest shows a template load setting
	 * the comment and the model name.
	 */
	private String	applicationName;
	private String	version;
	private String	savedTime;
	private String	modelName;
	private String	comment;

	public InOutData(BaseApplication application, int mapNo) {
		super(application, mapNo);
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSavedTime() {
		return savedTime;
	}

	public void setSavedTime(String savedTime) {
		this.savedTime = savedTime;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
