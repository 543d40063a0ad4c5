/*
 * Checks a written map by sending R with its map and target numbers. It compares the comma-joined
 * values that come back with DeviceWriter.joinValues() of the local values. The title after the
 * first space is compared only when setDeviceData() asked for it.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

import java.io.IOException;

/**
 * Reads a map back from its target map ("R <map> <target>", answered "OK <values> <title>") and
 * compares its values, and its title too when asked.
 */
public class DeviceVerifyer extends AbstractDeviceTransmit {

	private DeviceIOData	data;
	private boolean			isVerifyTitle;

	public DeviceVerifyer(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setDeviceData(DeviceIOData data, boolean isVerifyTitle) {
		this.data			= data;
		this.isVerifyTitle	= isVerifyTitle;
	}

	public DeviceIOData getDeviceData() {
		return data;
	}

	@Override
	protected boolean exchange() throws IOException, DeviceTransmitError {
		// A split limit of 2 keeps spaces inside the title: "1,2,3 My map" gives "1,2,3" and "My
		// map". A reply with no title gives an empty title.
		String[] read = request("R " + data.getMapNo() + " " + data.getTargetMap()).split(" ", 2);
		String title = read.length > 1 ? read[1] : "";
		return read[0].equals(DeviceWriter.joinValues(data.getValues()))
				&& (!isVerifyTitle || title.equals(data.getTitle()));
	}
}
