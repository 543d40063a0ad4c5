/*
 * Application object shared by every screen. On each process start it copies the bundled template
 * assets into app storage, and it holds the state that the screens pass between them.
 * setBluetoothConnection() ties a counter to the link, so each stored connection gets a higher
 * socket number, which the transmits put in front of their commands.
 */
package com.obtevia.enigma;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.obtevia.android.net.BluetoothConnection;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Holds the connection state that the screens share: the open connection, the current device, the
 * cached device parameters and the connection's socket number.
 */
public class BaseApplication extends Application {

	private static final String	LOG_TAG = "BaseApplication";
	private static final String	TEMPLATE_DIR = "template";

	private BluetoothConnection	bluetoothConnection;
	private BluetoothDevice		currentDevice;
	private DeviceParameters	deviceParameters;
	/**
	 * Starts at 0 and is only ever incremented. The first stored connection makes it 1 and the
	 * next makes it 2, so commands go out as "1 C" and then "2 C".
	 */
	private int					connectionSocketNo = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs on every process start, so the template copies on disk are refreshed from the
		// assets each time.
		copyTemplates();
	}

	/**
	 * The shipped templates are copied into the app's files, where the template screen reads them.
	 */
	private void copyTemplates() {
		File dir = new File(getFilesDir(), TEMPLATE_DIR);
		try {
			// The result is ignored. If the folder is still missing, the first copy throws and no
			// template is copied.
			dir.mkdirs();
			for (String name : getAssets().list(TEMPLATE_DIR)) {
				try (InputStream in = getAssets().open(TEMPLATE_DIR + "/" + name)) {
					// REPLACE_EXISTING overwrites the copies from an earlier start. One failed
					// file ends the whole loop, because the catch sits outside it.
					Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG, "failed in copying templates", e);
		}
	}

	public BluetoothConnection getBluetoothConnection() {
		return bluetoothConnection;
	}

	/** Each new connection gets the next socket number. */
	public void setBluetoothConnection(BluetoothConnection bluetoothConnection) {
		this.bluetoothConnection = bluetoothConnection;
		// Clearing the connection leaves the number unchanged.
		if (bluetoothConnection != null) {
			connectionSocketNo++;
		}
	}

	public BluetoothDevice getCurrentDevice() {
		return currentDevice;
	}

	public void setCurrentDevice(BluetoothDevice currentDevice) {
		this.currentDevice = currentDevice;
	}

	public DeviceParameters getDeviceParameters() {
		return deviceParameters;
	}

	public void setDeviceParameters(DeviceParameters deviceParameters) {
		this.deviceParameters = deviceParameters;
	}

	public int getConnectionSocketNo() {
		return connectionSocketNo;
	}
}
