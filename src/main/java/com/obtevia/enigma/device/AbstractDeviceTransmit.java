/*
 * Base of every device command. start() runs exchange() on a new thread, turns an IOException into
 * a DeviceTransmitError, and posts the outcome to the callback through a Handler on the main
 * looper. Subclasses build their commands with request(), which adds the socket number, sends one
 * line through the SocketStringTransmit and strips the OK. A subclass's fields must be set before
 * start(), because exchange() reads them on the worker thread.
 */
package com.obtevia.enigma.device;

import android.os.Handler;
import android.os.Looper;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.io.IOException;

/**
 * One exchange with the device. start() runs it on a thread of its own and hands each result to
 * the callback on the main thread.
 *
 * Each command is one line led by the connection's socket number, e.g. "3 P"; the device answers
 * one line, "OK" with what it returns, or "NG".
 */
public abstract class AbstractDeviceTransmit {

	private final SocketStringTransmit		transmit;
	private final DeviceTransmitCallback	callback;
	private final int						socketNo;
	/**
	 * Bound to the main looper, so it can be created on any thread and still delivers on the main
	 * thread.
	 */
	private final Handler					handler = new Handler(Looper.getMainLooper());

	public AbstractDeviceTransmit(SocketStringTransmit transmit, DeviceTransmitCallback callback, int socketNo) {
		this.transmit	= transmit;
		this.callback	= callback;
		this.socketNo	= socketNo;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean matched = false;
				DeviceTransmitError error = null;
				try {
					matched = exchange();
				} catch (IOException e) {
					error = new DeviceTransmitError(e.toString());
				} catch (DeviceTransmitError e) {
					error = e;
				}
				deliver(matched, error);
			}
		}, getClass().getSimpleName()).start();
	}

	/**
	 * Runs the exchange on the transmit's thread. Returns false when the device holds other data
	 * than expected.
	 */
	protected abstract boolean exchange() throws IOException, DeviceTransmitError;

	/** Sends one command and returns what follows the device's OK. */
	protected String request(String command) throws IOException, DeviceTransmitError {
		// With socket number 3 and command "P", the line sent is "3 P".
		String reply = transmit.transmit(socketNo + " " + command);
		if (!reply.startsWith("OK")) {
			throw new DeviceTransmitError(reply);
		}
		// Drops the two letters of OK and the spaces around the rest: "OK 1 0" returns "1 0", and
		// a bare "OK" returns an empty string.
		return reply.substring(2).trim();
	}

	/** Reads the device's parameters ("OK <map select> <option switch>", each 1 or 0) into parameters. */
	protected DeviceParameters readParameters(DeviceParameters parameters) throws IOException, DeviceTransmitError {
		// An empty answer still splits into one field, so a bare OK is refused by the length check
		// below.
		String[] fields = request("P").split(" ");
		if (fields.length != 2) {
			throw new DeviceTransmitError("unexpected parameters: " + fields.length);
		}
		// Any field other than "1", including "0", reads as false.
		parameters.setMapSelect("1".equals(fields[0]));
		parameters.setOptionSwitch("1".equals(fields[1]));
		return parameters;
	}

	private void deliver(final boolean matched, final DeviceTransmitError error) {
		final AbstractDeviceTransmit self = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An error skips both the progress callback and the result callbacks.
				if (error != null) {
					callback.onErrored(self, error);
					return;
				}
				// Every successful exchange reports progress 100 just before its result.
				callback.onStatus(self, 100);
				if (matched) {
					callback.onCompleted(self);
				} else {
					callback.onInCompleted(self);
				}
			}
		});
	}
}
