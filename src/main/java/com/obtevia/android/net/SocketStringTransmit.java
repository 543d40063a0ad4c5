/*
 * Performs one request and reply over a BluetoothConnection. It writes the line plus a newline as
 * US-ASCII, then reads bytes up to the next newline and returns them without it. A reply is tied
 * to its request only by order, so calls on one connection must not overlap.
 */
package com.obtevia.android.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends a line to a connection and reads the line that answers it.
 */
public class SocketStringTransmit {

	private final BluetoothConnection	connection;

	public SocketStringTransmit(BluetoothConnection connection) {
		this.connection = connection;
	}

	public String transmit(String line) throws IOException {
		OutputStream out = connection.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();

		// Byte by byte, so that nothing after the line is taken from the stream.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Example: the bytes O, K and a newline give "OK". A carriage return sent before the
		// newline would stay in the reply.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			// read() returns -1 at the end of the stream, and without this check the loop would
			// never end.
			if (c < 0) {
				throw new EOFException("connection closed");
			}
			reply.write(c);
		}
		return reply.toString("US-ASCII");
	}
}
