/*
 * Listener for AbstractDeviceTransmit results, always called on the main thread. On success it
 * gets onStatus() and then one of onCompleted() or onInCompleted(); on failure it gets only
 * onErrored().
 */
package com.obtevia.enigma.device;

/**
 * Receives the end of a transmit on the main thread.
 */
public interface DeviceTransmitCallback {

	void onCompleted(AbstractDeviceTransmit transmit);

	/** A verify that found data other than what it was given. */
	void onInCompleted(AbstractDeviceTransmit transmit);

	void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);

	void onStatus(AbstractDeviceTransmit transmit, int progress);
}
