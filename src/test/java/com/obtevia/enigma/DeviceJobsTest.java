/*
 * Drives the template and setting screens against StandInDevice and checks what reached the device
 * through its command log and stored maps. Tapping the Street row, picking the device and
 * confirming makes the screen write each map in turn and read it back. The tests check the write
 * order, the progress messages, and how a value over 255, a missing template file or a powered-off
 * device ends the job. The setting screen tests cover the parameter read, the repeated status
 * command, writing map select and output frequency, and connecting from the menu.
 */
package com.obtevia.enigma;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.stubs.StandInDevice;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 6: the template set, the target map, the device settings and the connection. */
public class DeviceJobsTest extends AbstractScreenTest {

	/** The "Street" template's first value for each map number, as shipped (none for map 3). */
	private static final int[] STREET = {10, 11, 12, -1, 13, 14, 15, 16, 17};

	/**
	 * Builds the four values that a Street map should hold, counting up from its first value. For
	 * map 4 the first value is 13, which gives "13,14,15,16". Map 3 would give -1 but is never
	 * asked for.
	 */
	private static String streetValues(int map) {
		int v = STREET[map];
		return v + "," + (v + 1) + "," + (v + 2) + "," + (v + 3);
	}

	/** The map numbers written, in order. */
	private static List<String> mapsWritten() {
		List<String> ret = new ArrayList<String>();
		// Each logged command is "W <map> <target> <values> <title>" without the socket number, so
		// field 1 of a write is the map number.
		for (String command : StandInDevice.getCommands()) {
			if (command.startsWith("W ")) {
				ret.add(command.split(" ")[1]);
			}
		}
		return ret;
	}

	private static DefaultSettingActivity tapStreet(DefaultSettingActivity screen) {
		// Position 0 is the list header, so position 1 is the first template row, Street.
		screen.onItemClick(screen.findViewById(R.id.listview), null, 1, 1);
		return screen;
	}

	private static EnigmaSettingActivity readSettings(EnigmaSettingActivity screen) {
		pickDevice();
		// The parameters arrive only after a device is picked and its reply has run on the main
		// looper, so the wait ends when they become non-null.
		waitFor(() -> screen.getDeviceParameters() != null);
		return screen;
	}

	@Test
	public void aTemplateTapWritesAndVerifiesEachMapInTurn() {
		tapStreet(start(DefaultSettingActivity.class).get());
		pickDevice();
		confirm(R.string.action_write_template_map0);
		waitForDialog(string(R.string.message_notice_defaultsetting_completed));

		// Map 3 is never written, and map 4 comes last, after maps 5 to 8.
		assertEquals(List.of("0", "1", "2", "5", "6", "7", "8", "4"), mapsWritten());
		List<String> progress = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				progress.add(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
			}
		}
		// Sixteen progress dialogs make one write and one verify for each of the eight maps. Index
		// 5 is the verify of the third map, map 2, and index 14 is the write of the eighth map,
		// map 4.
		assertEquals(16, progress.size());
		assertEquals(string(R.string.message_progress_writeTemplate, "Semi-Full", string(R.string.title_idle_area)), progress.get(0));
		assertEquals(string(R.string.message_progress_verifyTemplate, "Semi-Full", string(R.string.title_spark_adjust, "EASY")), progress.get(5));
		assertEquals(string(R.string.message_progress_writeTemplate, "Semi-Full", string(R.string.title_injection_timing)), progress.get(14));
		for (String map : mapsWritten()) {
			// Every written map reads back at target 0 with its Street values.
			assertEquals(streetValues(Integer.parseInt(map)), StandInDevice.getValues(Integer.parseInt(map), 0));
		}
	}

	@Test
	public void aValueTheDeviceCannotHoldEndsInTheVerifyError() throws IOException {
		DefaultSettingActivity screen = start(DefaultSettingActivity.class).get();
		// Replaces the Street fuel file with the single value 300. The device stores it as 255, so
		// the read-back differs and the verify fails.
		Files.write(new File(screen.getFilesDir(), "template/street_fuel.json").toPath(), "{\"data\":[300]}".getBytes());
		tapStreet(screen);
		pickDevice();
		confirm(R.string.action_write_template_map0);
		waitForDialog(string(R.string.message_error_verify_enigma, "Semi-Full"));

		// Writing stops at the fuel map, map 1, so no later map is sent. The device holds the
		// clamped value.
		assertEquals(List.of("0", "1"), mapsWritten());
		assertEquals("255", StandInDevice.getValues(1, 0));
	}

	@Test
	public void aTemplateMapThatCannotBeCopiedEndsInTheReadError() throws IOException {
		DefaultSettingActivity screen = start(DefaultSettingActivity.class).get();
		// The fuel map of an earlier set is still the working data.
		new FuelDataManager(screen, (BaseApplication) screen.getApplication()).copyDataFromExtract("template", "street_fuel");
		// Deleting the template file leaves only the copy made above, yet the job must still fail
		// when it reads the Street set.
		new File(screen.getFilesDir(), "template/street_fuel.json").delete();
		tapStreet(screen);
		pickDevice();
		confirm(R.string.action_write_template_map0);
		waitForDialog(string(R.string.message_error_read));

		// Only the idle area map, map 0, is written before the fuel map fails to load.
		assertEquals(List.of("0"), mapsWritten());
	}

	@Test
	public void withMapSelectOnTheUserPicksTheTargetMap() {
		// Turns map select on in the device, so the template screen must ask which target map to
		// use.
		StandInDevice.setParameters(true, false);
		ActivityController<EnigmaSettingActivity> settings = start(EnigmaSettingActivity.class);
		readSettings(settings.get());
		// Leaving the setting screen keeps map select in the cached parameters.
		settings.pause();

		tapStreet(start(DefaultSettingActivity.class).get());
		// Item 1 picks target map 1, which is why the confirm dialog is the one for map 1.
		shadowOf(waitForDialog(string(R.string.action_choice))).clickOnItem(1);
		confirm(R.string.action_write_template_map1);
		waitForDialog(string(R.string.message_notice_defaultsetting_completed));

		// Every written map sits at target 1 and none at target 0.
		for (int map : new int[] {0, 1, 2, 4, 5, 6, 7, 8}) {
			assertEquals(streetValues(map), StandInDevice.getValues(map, 1));
			assertNull(StandInDevice.getValues(map, 0));
		}
	}

	@Test
	public void theSettingScreenShowsTheParametersOnceReadAndPollsTheStatus() {
		StandInDevice.setParameters(true, true);
		ActivityController<EnigmaSettingActivity> settings = start(EnigmaSettingActivity.class);
		EnigmaSettingActivity screen = settings.get();
		CheckBox on = screen.findViewById(R.id.mapSelectOnCheckBox);
		// Before any read, the alert view shows and the inputs are disabled.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.enigmaSettingAlertView).getVisibility());
		assertFalse(on.isEnabled());
		assertFalse(screen.findViewById(R.id.radio_1by2).isEnabled());

		readSettings(screen);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.enigmaSettingAlertView).getVisibility());
		assertTrue(on.isEnabled());
		assertTrue(on.isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.mapSelectOffCheckBox)).isChecked());
		// The device's option switch, set to true above, appears as the 1by2 button.
		assertEquals(R.id.radio_1by2, ((RadioGroup) screen.findViewById(R.id.optionOutputRadioGroup)).getCheckedRadioButtonId());

		// Status is read again 5 s after the parameters, and goes on after a pause and resume.
		assertFalse(StandInDevice.getCommands().contains("S"));
		// The timer runs in real time, so this wait takes about 5 s of the 20 s that waitFor
		// allows.
		waitFor(() -> StandInDevice.getCommands().contains("S"));
		settings.pause().resume();
		// Counting the status reads so far lets the next wait prove that resume started the timer
		// again.
		int reads = Collections.frequency(StandInDevice.getCommands(), "S");
		waitFor(() -> Collections.frequency(StandInDevice.getCommands(), "S") > reads);

		// The screen opened again shows the parameters read, not its defaults.
		settings.pause();
		// No device is picked for this screen, so its checked boxes can come only from the
		// parameters kept by the first screen.
		EnigmaSettingActivity again = start(EnigmaSettingActivity.class).get();
		assertTrue(((CheckBox) again.findViewById(R.id.mapSelectOnCheckBox)).isChecked());
		assertEquals(R.id.radio_1by2, ((RadioGroup) again.findViewById(R.id.optionOutputRadioGroup)).getCheckedRadioButtonId());
	}

	@Test
	public void theWriteButtonWritesTheSettingsAndShowsANoticeLineForEach() {
		EnigmaSettingActivity screen = readSettings(start(EnigmaSettingActivity.class).get());
		((CheckBox) screen.findViewById(R.id.mapSelectOnCheckBox)).setChecked(true);
		((RadioGroup) screen.findViewById(R.id.optionOutputRadioGroup)).check(R.id.radio_1by2);
		// Both settings differ from the reset state (map select off, 1by1), so the save sends
		// both. The notice joins one line per setting with a newline.
		screen.findViewById(R.id.saveEnigmaSettingButton).performClick();

		waitForDialog(string(R.string.message_notice_write_map_select_on_completed) + "\n"
				+ string(R.string.message_notice_write_frequency_1by2_completed));
		// The device's own state shows that the write arrived, not just the notice.
		assertTrue(StandInDevice.isMapSelect());
		assertTrue(StandInDevice.isOptionSwitch());
	}

	@Test
	public void theMenuConnectsAndDisconnects() {
		EnigmaSettingActivity screen = start(EnigmaSettingActivity.class).get();
		screen.onOptionsItemSelected(menuItem(screen, R.id.action_connect_device));
		readSettings(screen);
		assertEquals(string(R.string.status_connected, StandInDevice.NAME), screen.getSupportActionBar().getSubtitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.saveEnigmaSettingButton).getVisibility());

		screen.onOptionsItemSelected(menuItem(screen, R.id.action_disconnect_device));
		// Either there is no connection left or it is closed.
		assertFalse(screen.getBluetoothConnection() != null && screen.getBluetoothConnection().isOpened());
		assertEquals(string(R.string.status_disconnected), screen.getSupportActionBar().getSubtitle());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.saveEnigmaSettingButton).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.enigmaSettingAlertView).getVisibility());
	}

	@Test
	public void aLinkThatFailsToOpenOrATransmitThatFailsShowsItsError() {
		// With the device off, connect throws, so picking the device ends in the connect error.
		StandInDevice.setPoweredOn(false);
		EnigmaSettingActivity screen = start(EnigmaSettingActivity.class).get();
		pickDevice();
		waitForDialog(string(R.string.message_error_connect, "Semi-Full"));

		StandInDevice.setPoweredOn(true);
		screen.onOptionsItemSelected(menuItem(screen, R.id.action_connect_device));
		readSettings(screen);
		// Switching the device off after the read makes the next write throw. That gives the
		// transmit error, and the screen drops the parameters it held.
		StandInDevice.setPoweredOn(false);
		screen.findViewById(R.id.saveEnigmaSettingButton).performClick();
		waitForDialog(string(R.string.message_error_transmit, "Semi-Full", ""));
		assertNull(screen.getDeviceParameters());

		// With no parameters read, the write is refused.
		StandInDevice.setPoweredOn(true);
		// The device is on again, but the failure cleared the parameters, so the save is refused
		// before anything is sent.
		screen.findViewById(R.id.saveEnigmaSettingButton).performClick();
		waitForDialog(string(R.string.message_alert_enigma_setting_not_loading, "Semi-Full"));
	}
}
