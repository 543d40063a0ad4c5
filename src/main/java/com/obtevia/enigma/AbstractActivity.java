/*
 * Base activity for the app's screens. It builds the setting menu, drives the Bluetooth link held
 * in BaseApplication, and shows progress and message dialogs. Connecting goes through
 * startConnectingToDevice(): it picks a paired device if none is known, opens the link on a worker
 * thread, then starts a RequestConnection whose result comes back through the
 * DeviceTransmitCallback methods on the main thread. Subclasses set cmdTargetBlutooth and override
 * getDeviceWriteCMD(), getDataManager() and getInOutData() to supply their own commands and map
 * data, which loadData() and saveData() move between memory and files.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.obtevia.android.net.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base of the screens: the menus, the connection to the device, the dialogs and the current map
 * data.
 */
public abstract class AbstractActivity extends AppCompatActivity implements DeviceTransmitCallback {

	private static final String	LOG_TAG = "AbstractActivity";

	/** The device command waiting for the connection: 2 write template, 4 write parameters, 5 read parameters, 9 verify parameters. */
	protected int cmdTargetBlutooth = 0;

	/**
	 * True until the first onResume(); onResume() and onPause() then keep it in step with the
	 * lifecycle.
	 */
	private boolean			paused = true;
	/**
	 * Only one progress dialog is tracked at a time. showHorizontalProgress() dismisses the
	 * earlier one first, so none is left on screen without a reference.
	 */
	private ProgressDialog	progressDialog;

	@Override
	public void onResume() {
		super.onResume();
		setPaused(false);
		// Refreshed on every return, because the link kept in BaseApplication may have opened or
		// closed while another screen was in front.
		showConnectionStatus();
	}

	@Override
	public void onPause() {
		setPaused(true);
		super.onPause();
	}

	// ---- menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Orders 1 and 2 put the setting submenu before the option submenu. Subclasses fill them
		// by overriding the two add methods below.
		addSettingMenuItem(menu.addSubMenu(Menu.NONE, Menu.NONE, 1, R.string.action_setting));
		addOptionMenuItem(menu.addSubMenu(Menu.NONE, Menu.NONE, 2, R.string.action_option));
		return true;
	}

	protected void addSettingMenuItem(SubMenu settingSubMenu) {
		settingSubMenu.add(Menu.NONE, R.id.action_default_setting, 1, R.string.title_defaultsetting);
		// The string "Semi-Full" fills the format argument of the title_enigma_setting string.
		settingSubMenu.add(Menu.NONE, R.id.action_enigma_setting, 2, getString(R.string.title_enigma_setting, "Semi-Full"));
	}

	/**
	 * Empty here, so screens that add nothing get an empty option submenu.
	 */
	protected void addOptionMenuItem(SubMenu optionSubMenu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_default_setting:
				startActivity(new Intent(this, DefaultSettingActivity.class));
				return true;
			case R.id.action_enigma_setting:
				startActivity(new Intent(this, EnigmaSettingActivity.class));
				return true;
			case R.id.action_connect_device:
				showDeviceList();
				return true;
			case R.id.action_disconnect_device:
				disconnectDevice();
				return true;
			default:
				// Unhandled ids go to the base class. A subclass can handle its own items by
				// overriding this method and calling super for the rest.
				return super.onOptionsItemSelected(item);
		}
	}

	// ---- connection

	private BaseApplication getBaseApplication() {
		// The cast only succeeds when the app's Application object is a BaseApplication, which
		// holds the state shared across screens.
		return (BaseApplication) getApplication();
	}

	protected BluetoothConnection getBluetoothConnection() {
		return getBaseApplication().getBluetoothConnection();
	}

	protected void setBluetoothConneciton(BluetoothConnection connection) {
		// Storing a non-null connection also advances the socket number in BaseApplication.
		getBaseApplication().setBluetoothConnection(connection);
	}

	protected void setCurrentDevice(BluetoothDevice device) {
		getBaseApplication().setCurrentDevice(device);
	}

	protected DeviceParameters getDeviceParameters() {
		return getBaseApplication().getDeviceParameters();
	}

	protected void setDeviceParameters(DeviceParameters parameters) {
		getBaseApplication().setDeviceParameters(parameters);
	}

	protected int getConnectionSocketNo() {
		return getBaseApplication().getConnectionSocketNo();
	}

	/**
	 * On an open connection it requests the connection, and onCompleted then runs the pending
	 * command. Otherwise it opens one to the current device, first letting the user pick one of
	 * the paired devices when there is none.
	 */
	protected void startConnectingToDevice() {
		BluetoothConnection connection = getBluetoothConnection();
		// Both a null connection and a closed one fall through to opening a new link.
		if (connection != null && connection.isOpened()) {
			new RequestConnection(new SocketStringTransmit(connection), this, getConnectionSocketNo()).start();
			return;
		}
		// No usable link exists at this point. A device remembered from an earlier pick is reused
		// without asking the user.
		final BluetoothDevice device = getBaseApplication().getCurrentDevice();
		if (device == null) {
			showPairedDevices();
			return;
		}
		// open() blocks until the link is up or has failed, so it runs off the main thread. Both
		// outcomes return to the main thread through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BluetoothConnection opened = new BluetoothConnection(device);
				try {
					opened.open();
				} catch (IOException e) {
					Logger.e(LOG_TAG, "failed in opening connection", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFailedToOpenConnection();
						}
					});
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Storing the connection bumps the socket number. The second call then
						// finds the link open and sends RequestConnection under the new number;
						// for the first connection of the process that is "1 C".
						setBluetoothConneciton(opened);
						startConnectingToDevice();
					}
				});
			}
		}).start();
	}

	private void showPairedDevices() {
		// getDefaultAdapter() returns null on hardware without Bluetooth, and then the list stays
		// empty.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		if (adapter != null) {
			devices.addAll(adapter.getBondedDevices());
		}
		// Having no adapter or no paired device is reported the same way as a failed connection.
		if (devices.isEmpty()) {
			onFailedToOpenConnection();
			return;
		}
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			// Name and address are shown on two lines, so devices with the same name can be told
			// apart.
			names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_select_device)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped index. It matches devices because names was built in
						// the same order.
						setCurrentDevice(devices.get(which));
						startConnectingToDevice();
					}
				}).show();
	}

	/** Forgets the current device, so that the user picks one again, and connects. */
	protected void showDeviceList() {
		// Closing first means startConnectingToDevice() finds no open link, and clearing the
		// device then makes it offer the paired list.
		disconnectDevice();
		setCurrentDevice(null);
		startConnectingToDevice();
	}

	protected void connectDevice() {
		startConnectingToDevice();
	}

	/** Closes and forgets the connection, and the parameters read over it. */
	protected void disconnectDevice() {
		// There is nothing to close when no link is stored. The parameters and the subtitle are
		// reset either way.
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
			setBluetoothConneciton(null);
		}
		// The cached parameters belong to the closed link. Until they are read again,
		// DeviceIOData.hasTwoMap() reports false.
		setDeviceParameters(null);
		showConnectionStatus();
	}

	/** Runs cmdTargetBlutooth once the connection is requested; the screens give the commands. */
	protected void executeDeviceCmd() {
	}

	protected void startToWriteDataToDevice() {
		// The base returns 0, which is none of the commands listed for cmdTargetBlutooth.
		cmdTargetBlutooth = getDeviceWriteCMD();
		startConnectingToDevice();
	}

	protected int getDeviceWriteCMD() {
		return 0;
	}

	protected int getDeviceVerifyCMD() {
		return 0;
	}

	/** Called from a timer's thread: the reader answers on the main thread. */
	protected void readStatusFromDevice() {
		BluetoothConnection connection = getBluetoothConnection();
		// Does nothing when no link is open, so a timer tick while disconnected sends nothing.
		if (connection != null && connection.isOpened()) {
			// This may run off the main thread, because start() spawns its own thread and posts
			// the result through a main-looper Handler.
			new StatusReader(new SocketStringTransmit(connection), this, getConnectionSocketNo()).start();
		}
	}

	protected void showConnectionStatus() {
		BluetoothDevice device = getBaseApplication().getCurrentDevice();
		// Only a stored link whose socket is connected counts as connected. A known device on its
		// own still shows as disconnected.
		boolean connected = getBluetoothConnection() != null && getBluetoothConnection().isOpened();
		getSupportActionBar().setSubtitle(connected && device != null
				? getString(R.string.status_connected, device.getName())
				: getString(R.string.status_disconnected));
	}

	// ---- transmit callbacks

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onCompleted " + transmit.getClass().getSimpleName());
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		Logger.v(LOG_TAG, "onErrored " + transmit.getClass().getSimpleName() + ": " + error.getMessage());
		// A failed transmit ends the operation, so the progress dialog is dismissed and the
		// orientation that fixScreenOrientation() locked is released.
		hideProgress();
		unfixScreenOrientation();
		error(getString(R.string.message_error_transmit, "Semi-Full", error.getMessage()));
	}

	public void onFailedToOpenConnection() {
		// Runs on the main thread, both from the opening thread and when no paired device exists.
		hideProgress();
		error(getString(R.string.message_error_connect, "Semi-Full"));
	}

	// ---- dialogs

	protected void showHorizontalProgress(String message) {
		// Dismisses any earlier dialog, so progressDialog always refers to the one on screen.
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(message);
		// The dialog cannot be cancelled, so the user cannot dismiss it while the work is still
		// running.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected void valueProgress(int value) {
		// Ignored when no dialog is shown. The horizontal style takes values from 0 up to the
		// dialog's maximum, which is 100 unless set.
		if (progressDialog != null) {
			progressDialog.setProgress(value);
		}
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void error(String message) {
		showMessage(R.string.title_error, message, null);
	}

	protected void alert(String message) {
		showMessage(R.string.title_alert, message, null);
	}

	protected void notice(String message, DialogInterface.OnDismissListener listener) {
		showMessage(R.string.title_notice, message, listener);
	}

	/**
	 * A null listener means nothing runs when the dialog closes; the OK button only dismisses it.
	 */
	private void showMessage(int titleId, String message, DialogInterface.OnDismissListener listener) {
		new AlertDialog.Builder(this).setTitle(titleId).setMessage(message)
				.setPositiveButton(R.string.action_ok, null).setOnDismissListener(listener).show();
	}

	protected void setBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	protected void fixScreenOrientation() {
		// LOCKED keeps the current orientation, so turning the device cannot recreate the activity
		// while the lock holds.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	protected void unfixScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	protected boolean isPaused() {
		return paused;
	}

	protected void setPaused(boolean paused) {
		this.paused = paused;
	}

	// ---- map data

	protected DataManager getDataManager() {
		// Null here. Screens with map data override this and getInOutData(), because loadData()
		// and saveData() call through both.
		return null;
	}

	protected InOutData getInOutData() {
		return null;
	}

	/** Reads the manager's current data into getInOutData(). */
	protected void loadData() {
		try {
			// The manager fills the given data object in place. A read failure or a JSON failure
			// is logged and shown as an error dialog.
			getDataManager().load(getInOutData());
		} catch (IOException e) {
			Logger.e(LOG_TAG, "failed in loading data", e);
			error(getString(R.string.message_error_read));
		}
	}

	/** Writes getInOutData() back over the manager's current data, once it holds a map. */
	protected void saveData() {
		InOutData data = getInOutData();
		// Skipped until the data has values, because DataManager.save() iterates over them.
		if (data == null || data.getValues() == null) {
			return;
		}
		try {
			// A failed save is only logged, with no dialog, unlike a failed load.
			getDataManager().save(data);
		} catch (IOException e) {
			Logger.e(LOG_TAG, "failed in saving data", e);
		}
	}

	protected String getApplicationName() {
		return getString(R.string.app_name);
	}

	protected String getDataVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	protected String getDataModelName() {
		return "EASY";
	}
}
