/*
 * Wraps one RFCOMM socket to a single device. open() creates and connects the socket, isOpened()
 * reports whether it is up, and disconnect() and the stream getters act on that same socket. The
 * stream getters need open() to have run first, because socket stays null until then.
 */
package com.obtevia.android.net;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * An RFCOMM link to a Bluetooth device over the serial port profile.
 */
public class BluetoothConnection {

	/**
	 * The service record UUID that the socket is created for.
	 */
	private static final UUID	SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice	device;
	private BluetoothSocket			socket;

	public BluetoothConnection(BluetoothDevice device) {
		this.device = device;
	}

	/** Opens the link; blocks, so it is called off the main thread. */
	public void open() throws IOException {
		// If connect() fails, socket stays set but is not connected, so isOpened() still reports
		// false.
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
		socket.connect();
	}

	public boolean isOpened() {
		return socket != null && socket.isConnected();
	}

	public void disconnect() {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// the link is gone either way
		}
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
