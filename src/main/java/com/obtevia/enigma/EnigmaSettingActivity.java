/*
 * Reads two device settings over a Bluetooth connection, lets the user edit them in a form, writes
 * them back and then verifies the write. Each device exchange is a transmit object built on the
 * current connection and started with this activity passed in, and onCompleted, onInCompleted and
 * onErrored route its result by transmit type. A connection request runs the command held in
 * cmdTargetBlutooth (5 read, 4 write, 9 verify), and a finished write is followed by a verify. The
 * last parameters read are cached through getDeviceParameters. That cache gates writing and
 * decides whether the form is enabled. While parameters are loaded and the screen is not paused, a
 * one-shot timer, re-armed after each status read, polls the device.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.util.Timer;
import java.util.TimerTask;

public class EnigmaSettingActivity extends AbstractActivity {

	private static final String LOG_TAG = "EnigmaSettingActivity";

	/**
	 * Delay in milliseconds before each status poll, so while polling is armed the device is asked
	 * for its status about every five seconds.
	 */
	private static final int TIMER_PERIOD = 5000;

	/**
	 * Pending status-poll timer, null when polling is stopped. Read, write preparation, verify and
	 * onPause null it, and onStatusRead re-arms only while it is still set, so a status read
	 * finishing after polling was stopped does not restart it.
	 */
	Timer timer;

	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enigma_setting);

		getSupportActionBar().setTitle(
				getString(R.string.title_enigma_setting, "Semi-Full"));

		((CheckBox) findViewById(R.id.mapSelectOnCheckBox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onChangeMapSelect((CheckBox) buttonView, isChecked);
					}
				});
		((CheckBox) findViewById(R.id.mapSelectOffCheckBox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onChangeMapSelect((CheckBox) buttonView, isChecked);
					}
				});

		Button button = findViewById(R.id.saveEnigmaSettingButton);
		button.setText(getString(R.string.action_write_enigma, "Semi-Full"));
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				prepareWritingParameters();
			}
		});

		((TextView) findViewById(R.id.enigmaSettingAlertView)).setText(getString(
				R.string.message_alert_enigma_setting_not_loading, "Semi-Full"));
		// Starts with the form enabled and the alert hidden; onResume sets the real state once it
		// knows whether parameters are cached.
		showAlertNotLoading(false);

		((TextView) findViewById(R.id.mapSelectAlertView)).setText(getString(
				R.string.message_caution_map_select_easy, "EASY"));
		((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).check(0);

	}

	@Override
	public void onResume() {
		super.onResume();

		setBarTitle(getString(R.string.title_enigma_setting, "Semi-Full"));

		// Shown as soon as a connection object exists, even if not yet open; showConnectionStatus
		// later narrows this to an open connection.
		findViewById(R.id.saveEnigmaSettingButton).setVisibility(
				(getBluetoothConnection() != null) ? View.VISIBLE : View.INVISIBLE);

		((CheckBox) findViewById(R.id.mapSelectOffCheckBox)).setChecked(true);

		// Without cached parameters the form is disabled and a read is started, either at once on
		// an open connection or by reconnecting, both with read command 5.
		if(getDeviceParameters() == null){
			updateToDiscounetedStatus();
			Logger.v(LOG_TAG,"connect to device");
			if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
				// The connection is already open, so executeDeviceCmd dispatches this read
				// immediately.
				cmdTargetBlutooth = 5;
				executeDeviceCmd();
			} else {
				connectDevice();
			}
		} else {
			showAlertNotLoading(false);
			// The cached parameters are shown again, and the status polling stopped by onPause
			// starts again.
			((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).setChecked(getDeviceParameters().isMapSelect());
			((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).check(
					getDeviceParameters().isOptionSwitch() ? R.id.radio_1by2 : R.id.radio_1by1);
			scheduleToReadDeviceStatus(false);
		}
	}

	@Override
	public void onPause() {
		// Marked paused before the timer is cancelled, so completions arriving meanwhile do not
		// schedule polling again.
		setPaused(true);
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		// Copies the form into the cached parameters so onResume shows the unsaved choices again;
		// any radio state other than radio_1by2, including no selection, stores false.
		if(getDeviceParameters() != null){
			getDeviceParameters().setMapSelect(
					((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).isChecked());
			if (((RadioGroup) findViewById(R.id.optionOutputRadioGroup))
					.getCheckedRadioButtonId() != R.id.radio_1by2) {
				getDeviceParameters().setOptionSwitch(false);
			} else {
				getDeviceParameters().setOptionSwitch(true);
			}
		}
		super.onPause();
	}

	@Override
	protected void addSettingMenuItem(SubMenu subMenu) {
		super.addSettingMenuItem(subMenu);

		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem menuItem = subMenu.getItem(i);
			int id = menuItem.getItemId();
			// Greys out the entry that would open this same screen.
			if (id == R.id.action_enigma_setting) {
				menuItem.setEnabled(false);
			}
		}
	}

	@Override
	protected void showDeviceList() {
		// Drops the current connection and device, then reconnects with read command 5 so the
		// newly chosen device's parameters are loaded.
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);
		this.cmdTargetBlutooth = 5;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// When the new connection request completes, the read command set here is what
		// onRequestConnectionRecieved runs.
		disconnectDevice();
		this.cmdTargetBlutooth = 5;
		startConnectingToDevice();
	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);

		// Adds connect and disconnect entries at order 13 and 14; the loop then makes every entry
		// of the submenu, including the superclass ones, show in the action bar.
		subMenu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
		subMenu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem menuItem = subMenu.getItem(i);

			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			int id = menuItem.getItemId();
			switch (id) {
			case R.id.action_connect_device:
				menuItem.setTitle(getString(R.string.action_connect_enigma, "Semi-Full"));
				menuItem.setEnabled(true);
				break;
			case R.id.action_disconnect_device:

				menuItem.setTitle(getString(R.string.action_disconnect_enigma, "Semi-Full"));
				menuItem.setEnabled(true);

				break;
			}

		}
	}

	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();

		findViewById(R.id.saveEnigmaSettingButton).setVisibility(View.VISIBLE);

		// This second call overrides the one above, so the button ends visible only when a
		// connection exists and is open.
		findViewById(R.id.saveEnigmaSettingButton)
				.setVisibility((getBluetoothConnection() != null)
						&& getBluetoothConnection().isOpened() ? View.VISIBLE : View.INVISIBLE);

		// A closed or absent connection disables the controls and shows the not-loaded alert.
		showAlertNotLoading((getBluetoothConnection() == null)
				|| !getBluetoothConnection().isOpened());
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit device) {
		Logger.v(LOG_TAG,"onComplete!!");
		super.onCompleted(device);
		// A connection request runs the pending command; a status read re-reads all parameters
		// when the cache was cleared, otherwise it refreshes the status; reader, writer and
		// verifier results go to their handlers, with verify success passed as true.
		if (device instanceof RequestConnection) {
			Logger.v(LOG_TAG,"onComplete 1 !!");
			onRequestConnectionRecieved();
		} else if (device instanceof StatusReader) {
			Logger.v(LOG_TAG,"onComplete StatusReader !!");
			if(getDeviceParameters() == null){
				readParameters();
			}else{
				onStatusRead((StatusReader)device);
			}
		} else if (device instanceof ParameterReader) {
			Logger.v(LOG_TAG,"onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) device);
			if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
				if (!isPaused()) {
				}
			}
		} else if (device instanceof ParameterWriter) {
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) device);
			if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
				if (isPaused()) {
				}
			}
		} else if (device instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVerify((ParameterVerifyer) device,true);
			if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
				if (isPaused()) {
				}
			}
		} else {
			super.onCompleted(device);
		}
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit device) {
		Logger.v(LOG_TAG,"onComplete!!");
		super.onCompleted(device);
		if (device instanceof RequestConnection) {
			Logger.v(LOG_TAG,"onComplete 1 !!");
			onRequestConnectionRecieved();
		} else if (device instanceof StatusReader) {
			Logger.v(LOG_TAG,"onComplete StatusReader !!");
			if(getDeviceParameters() == null){
				readParameters();
			}else{
				onStatusRead((StatusReader)device);
			}
		} else if (device instanceof ParameterReader) {
			Logger.v(LOG_TAG,"onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) device);
			if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
				if (!isPaused()) {
				}
			}
		} else if (device instanceof ParameterWriter) {
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) device);
			if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
				if (isPaused()) {
				}
			}
		} else if (device instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVerify((ParameterVerifyer) device,false);
			if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
				if (isPaused()) {
				}
			}
		} else {
			super.onCompleted(device);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit device, DeviceTransmitError error) {
		super.onErrored(device, error);
		// Any error clears the cache and disables the form, and showConnectionStatus inside
		// re-enables it if the connection is still open, so only a failed parameter read forces
		// the alert back on.
		updateToDiscounetedStatus();
		if (device instanceof ParameterReader) {
			showAlertNotLoading(true);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit device, int progress) {
		valueProgress(progress);
	}

	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG,"onFailedToOpenConnection");
		// Clearing the cache here means the next resume or status completion starts a full read.
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}
	
	@Override
	protected void executeDeviceCmd(){
		// Runs the pending command only on an open connection, then resets it to 0, a value
		// onRequestConnectionRecieved ignores until a new command is set.
		if ((getBluetoothConnection() != null) && getBluetoothConnection().isOpened()) {
			onRequestConnectionRecieved();
			cmdTargetBlutooth = 0;
		}
	}

	// Runs the pending command: 5 = read, 4 = write, 9 = verify
	private void onRequestConnectionRecieved() {
		if(cmdTargetBlutooth == 5){
			readParameters();
		} else if(cmdTargetBlutooth == 4){
			writeParameters();
		} else if(cmdTargetBlutooth == 9){
			verifyParameters();
		}
	}

	private void onStatusRead(StatusReader device) {
		Logger.v(LOG_TAG,"onStatusRead");
		showAlertNotLoading(false);
		showConnectionStatus();

		// The timer field still holds the timer that fired this poll, so it is null here only if a
		// read, write or onPause stopped polling in the meantime.
		if (!isPaused() && this.timer != null) {
			scheduleToReadDeviceStatus(false);
		}

	}
	private void onParametersRead(ParameterReader device) {
		hideProgress();
		Logger.v(LOG_TAG,"onComplete - onCompleted reading to device.");
		// This is the empty DeviceParameters object that readParameters handed to the reader, now
		// filled in.
		DeviceParameters parameters = device.getParameters();
		((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).setChecked(parameters.isMapSelect());

		// For example, isOptionSwitch true checks radio_1by2 and false checks radio_1by1.
		int checkedId = parameters.isOptionSwitch() ? R.id.radio_1by2 : R.id.radio_1by1;
		((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).check(checkedId);
		// Once cached, validate allows writing and the StatusReader branch stops triggering full
		// reads.
		setDeviceParameters(parameters);

		showAlertNotLoading(false);
		showConnectionStatus();

		unfixScreenOrientation();

		if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}

	private void onParameterWrite(ParameterWriter device) {
		hideProgress();
		Logger.v(LOG_TAG,"onComplete - onCompleted writing to device.");
		showAlertNotLoading(false);
		// A finished write always leads to a verify run with the same cached parameters.
		verifyParameters();
	}

	private void onParameterVerify(ParameterVerifyer device,boolean result) {
		hideProgress();
		showAlertNotLoading(false);
		showConnectionStatus();
		if(result){
			Logger.v(LOG_TAG,"onComplete - onCompleted Verifying to device.");
			DeviceParameters parameters = device.getParameters();

			// For example, map select on with option switch true gives the map-select-on
			// completion text, a newline, then the 1by2 text.
			String message = parameters.isMapSelect() ?
					getString(R.string.message_notice_write_map_select_on_completed)
							: getString(R.string.message_notice_write_map_select_off_completed)
					;
			if (parameters.isOptionSwitch()) {
				message += "\n" + getString(R.string.message_notice_write_frequency_1by2_completed);
			} else {
				message += "\n" + getString(R.string.message_notice_write_frequency_1by1_completed);
			}
			notice(message, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Releases the orientation lock once the user dismisses the notice.
					unfixScreenOrientation();
				}
			});
		} else {
			Logger.v(LOG_TAG,"onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma, "Semi-Full"), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}


		if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}

	private void readParameters() {
		// No status poll fires while parameters are being read; onParametersRead restarts polling.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		showHorizontalProgress(getString(R.string.message_progress_read_from_enigma, "Semi-Full"));

		// Each exchange wraps the current connection in a new SocketStringTransmit and also gets
		// the connection socket number.
		SocketStringTransmit stringDevice = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader parameterDevice = new ParameterReader(stringDevice, this, getConnectionSocketNo());
		DeviceParameters parameters = new DeviceParameters();
		parameterDevice.setParameters(parameters);
		Logger.v(LOG_TAG,"onComplete - ParameterReader start");
		parameterDevice.start();
	}

	private void prepareWritingParameters() {
		String message = validate();
		// With nothing read yet, an alert is shown and no connection attempt is made.
		if (message != null) {
			alert(message);
			return;
		}

		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		// Write command 4; once the connection request completes it dispatches to writeParameters.
		this.cmdTargetBlutooth = 4;
		startConnectingToDevice();
	}

	private void writeParameters() {
		SocketStringTransmit stringDevice = new SocketStringTransmit(getBluetoothConnection());
		ParameterWriter parameterDevice = new ParameterWriter(stringDevice, this, getConnectionSocketNo());
		// The form is copied into the cached parameters just before sending, so
		// getDeviceParameters must not be null here; validate checked that only when the button
		// was pressed.
		getDeviceParameters().setMapSelect(((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).isChecked());
		if (((RadioGroup) findViewById(R.id.optionOutputRadioGroup))
				.getCheckedRadioButtonId() != R.id.radio_1by2) {
			getDeviceParameters().setOptionSwitch(false);
		} else {
			getDeviceParameters().setOptionSwitch(true);

		}

		showHorizontalProgress(getString(R.string.message_progress_write_to_enigma, "Semi-Full"));

		parameterDevice.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG,"onComplete - ParameterWriter start");
		// Locks orientation during the write; unfixScreenOrientation runs when the writer's result
		// arrives.
		fixScreenOrientation();
		parameterDevice.start();
	}

	private void verifyParameters() {
		// Verifying also stops polling; onParameterVerify restarts it.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		showHorizontalProgress(getString(R.string.message_progress_verify_with_enigma, "Semi-Full"));

		SocketStringTransmit stringDevice = new SocketStringTransmit(getBluetoothConnection());
		ParameterVerifyer parameterDevice = new ParameterVerifyer(stringDevice, this, getConnectionSocketNo());
		parameterDevice.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG,"onComplete - ParameterVerifyer start");
		parameterDevice.start();
	}

	// Keeps the map select on/off boxes mutually exclusive
	private void onChangeMapSelect(CheckBox view, boolean value) {
		CheckBox mapSelectOnCheckBox = findViewById(R.id.mapSelectOnCheckBox);
		CheckBox mapSelectOffCheckBox = findViewById(R.id.mapSelectOffCheckBox);

		// Example: checking the on box while off is checked unchecks off; that calls this handler
		// for off with false, and since on is true, not false, nothing more changes, so it stops
		// after one step.
		if (view == mapSelectOnCheckBox) {
			if (mapSelectOffCheckBox.isChecked() == value) {
				mapSelectOffCheckBox.setChecked(!value);
			}
		} else {
			if (mapSelectOnCheckBox.isChecked() == value) {
				mapSelectOnCheckBox.setChecked(!value);
			}
		}
	}

	/**
	 * Schedules one run, not a repeating one; the chain goes on because completion handlers call
	 * this again. With now true it runs at once, otherwise after TIMER_PERIOD.
	 */
	private void scheduleToReadDeviceStatus(boolean now) {
		Logger.v(LOG_TAG,"scheduleToReadDeviceStatus");
		// The previous timer's thread is ended, so that only one is left.
		if (this.timer != null) {
			this.timer.cancel();
		}
		// A non-daemon Timer runs the task on its own thread, not on the UI thread.
		this.timer = new Timer(false);
		this.timer.schedule(new TimerTask() {

			public void run() {
				readStatusFromDevice();
			}
		}, now ? 0 : TIMER_PERIOD);
	}

	private void showAlertNotLoading(boolean visible) {
		// True disables both checkboxes and both radios and shows the alert; false re-enables them
		// and hides the alert, which keeps its layout space because INVISIBLE is used.
		findViewById(R.id.mapSelectOnCheckBox).setEnabled(!visible);
		findViewById(R.id.mapSelectOffCheckBox).setEnabled(!visible);
		findViewById(R.id.radio_1by1).setEnabled(!visible);
		findViewById(R.id.radio_1by2).setEnabled(!visible);
		findViewById(R.id.enigmaSettingAlertView).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The OK button reconnects, which runs read command 5 again.
	 */
	protected void alertAndReload(String message) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_alert).setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				connectDevice();
			}
		}).show();
	}

	private void updateToDiscounetedStatus(){
		// Disables the form and clears the cache first; showConnectionStatus then re-enables the
		// form if the connection is still open.
		showAlertNotLoading(true);
		setDeviceParameters(null);
		showConnectionStatus();
	}

	private String validate() {
		// Null means writing may proceed; otherwise prepareWritingParameters shows this text in an
		// alert.
		String message = null;
		// The write sends the cached parameters, so they must have been read first.
		if (getDeviceParameters() == null) {
			message = getString(R.string.message_alert_enigma_setting_not_loading, "Semi-Full");
		}
		return message;
	}
}
