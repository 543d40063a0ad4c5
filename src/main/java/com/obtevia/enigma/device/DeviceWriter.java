/*
 * Sends one DeviceIOData to the device as a W command and stores the device's reply text as its
 * saved time. setDeviceData() must be called before start().
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

import java.io.IOException;

/**
 * Writes one map to its target map: "W <map> <target> <values> <title>", the values joined by
 * commas. The device answers with the time it saved the map.
 */
public class DeviceWriter extends AbstractDeviceTransmit {

	private DeviceIOData	data;

	public DeviceWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setDeviceData(DeviceIOData data) {
		this.data = data;
	}

	public DeviceIOData getDaticeData() {
		return data;
	}

	@Override
	protected boolean exchange() throws IOException, DeviceTransmitError {
		// Whatever follows the OK is kept as the saved time, without parsing.
		data.setDeviceSavedTime(request("W " + data.getMapNo() + " " + data.getTargetMap() + " "
				+ joinValues(data.getValues()) + " " + data.getTitle()));
		return true;
	}

	/**
	 * Package-private, so DeviceVerifyer compares against exactly the text that a write sends.
	 */
	static String joinValues(int[] values) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Example: {10, 20, 30} gives "10,20,30", and an empty array gives an empty string.
			ret.append(i == 0 ? "" : ",").append(values[i]);
		}
		return ret.toString();
	}
}
