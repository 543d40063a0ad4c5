/*
 * Fills the DeviceParameters given to setParameters() with the device's answer to P, in place. The
 * caller reads the result from that same object after onCompleted().
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.io.IOException;

/**
 * Reads the device's parameters into the ones it is given.
 */
public class ParameterReader extends AbstractDeviceTransmit {

	private DeviceParameters	parameters;

	public ParameterReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setParameters(DeviceParameters parameters) {
		this.parameters = parameters;
	}

	public DeviceParameters getParameters() {
		return parameters;
	}

	@Override
	protected boolean exchange() throws IOException, DeviceTransmitError {
		// A malformed answer throws before either field changes.
		readParameters(parameters);
		return true;
	}
}
