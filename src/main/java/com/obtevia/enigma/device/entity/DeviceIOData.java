/*
 * Carries one map between the screens and the transmits. DeviceWriter reads its numbers, values
 * and title to build a write and stores the device's reply in deviceSavedTime, and DeviceVerifyer
 * compares against the same fields. hasTwoMap() consults the parameters cached in BaseApplication,
 * so it follows the latest parameter read or disconnect.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.BaseApplication;

/**
 * One map as it is written to and read from the device: its map number, title and values, the
 * target map (0 or 1) and the time the device reports after a write.
 */
public class DeviceIOData {

	private final BaseApplication	application;
	private final int				mapNo;
	private int[]					values;
	private String					title;
	private int						targetMap;
	private String					deviceSavedTime;

	public DeviceIOData(BaseApplication application, int mapNo) {
		this.application	= application;
		this.mapNo			= mapNo;
	}

	public int getMapNo() {
		return mapNo;
	}

	public int[] getValues() {
		return values;
	}

	public void setValues(int[] values) {
		this.values = values;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTargetMap() {
		return targetMap;
	}

	public void setTargetMap(int targetMap) {
		this.targetMap = targetMap;
	}

	public String getDeviceSavedTime() {
		return deviceSavedTime;
	}

	public void setDeviceSavedTime(String deviceSavedTime) {
		this.deviceSavedTime = deviceSavedTime;
	}

	/** The device holds map 0 and map 1 when its cached parameters say map select is on. */
	public boolean hasTwoMap() {
		DeviceParameters parameters = application.getDeviceParameters();
		// With no cached parameters, as after a disconnect, the device counts as holding one map.
		return parameters != null && parameters.isMapSelect();
	}
}
