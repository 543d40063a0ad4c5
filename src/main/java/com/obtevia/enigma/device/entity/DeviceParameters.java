/*
 * Holds the device's two flags, both false when created. They go over the wire as 1 or 0, map
 * select first.
 */
package com.obtevia.enigma.device.entity;

/**
 * The device's settings: map select on or off, and the option output (off 1by1, on 1by2).
 */
public class DeviceParameters {

	private boolean	mapSelect;
	private boolean	optionSwitch;

	public boolean isMapSelect() {
		return mapSelect;
	}

	public void setMapSelect(boolean mapSelect) {
		this.mapSelect = mapSelect;
	}

	public boolean isOptionSwitch() {
		return optionSwitch;
	}

	public void setOptionSwitch(boolean optionSwitch) {
		this.optionSwitch = optionSwitch;
	}
}
