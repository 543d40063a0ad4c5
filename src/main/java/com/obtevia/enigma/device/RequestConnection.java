/*
 * Sends the C command under the connection's socket number. Any OK answer counts as success, and a
 * refusal reaches onErrored().
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;

import java.io.IOException;

/**
 * Asks the device to take commands under this connection's socket number.
 */
public class RequestConnection extends AbstractDeviceTransmit {

	public RequestConnection(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		super(transmit, callback, socketNo);
	}

	@Override
	protected boolean exchange() throws IOException, DeviceTransmitError {
		request("C");
		return true;
	}
}
