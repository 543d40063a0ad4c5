/*
 * Checked exception that carries either the device's refusal line or the text of an IOException.
 */
package com.obtevia.enigma.device;

/**
 * A transmit that failed: the link broke, or the device refused the command.
 */
public class DeviceTransmitError extends Exception {

	public DeviceTransmitError(String message) {
		super(message);
	}
}
