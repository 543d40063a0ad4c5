/*
 * Compares the device's current parameters with the expected ones. It reads into a fresh
 * DeviceParameters, so the expected object is left untouched. Any difference returns false, which
 * deliver() reports as onInCompleted().
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.io.IOException;

/**
 * Reads the device's parameters back and compares them with the ones it is given.
 */
public class ParameterVerifyer extends AbstractDeviceTransmit {

	private DeviceParameters	parameters;

	public ParameterVerifyer(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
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
		DeviceParameters read = readParameters(new DeviceParameters());
		return read.isMapSelect() == parameters.isMapSelect()
				&& read.isOptionSwitch() == parameters.isOptionSwitch();
	}
}
