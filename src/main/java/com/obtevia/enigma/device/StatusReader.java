/*
 * Sends the S command and discards the content of the answer, so only success or onErrored() tells
 * the caller anything.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;

import java.io.IOException;

/**
 * Reads the device's status: an answer tells that the link and the device are up.
 */
public class StatusReader extends AbstractDeviceTransmit {

	public StatusReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		super(transmit, callback, socketNo);
	}

	@Override
	protected boolean exchange() throws IOException, DeviceTransmitError {
		request("S");
		return true;
	}
}
