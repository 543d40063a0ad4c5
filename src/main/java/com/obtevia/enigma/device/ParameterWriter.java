/*
 * Sends the two parameter flags as a Q command. The device's reply after OK is discarded, and
 * setParameters() must be called before start().
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.io.IOException;

/**
 * Writes the parameters to the device: "Q <map select> <option switch>", each 1 or 0.
 */
public class ParameterWriter extends AbstractDeviceTransmit {

	private DeviceParameters	parameters;

	public ParameterWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setParameters(DeviceParameters parameters) {
		this.parameters = parameters;
	}

	@Override
	protected boolean exchange() throws IOException, DeviceTransmitError {
		// Example: with map select on and the option off, "Q 1 0" is sent after the socket number.
		request("Q " + (parameters.isMapSelect() ? 1 : 0) + " " + (parameters.isOptionSwitch() ? 1 : 0));
		return true;
	}
}
