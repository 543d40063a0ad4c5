/*
 * Serves as the base for the Robolectric screen tests. Before each test the device is reset and
 * bonded; start() builds and records each activity, and after the test every recorded screen's
 * status timer is cancelled. Work posted to the paused main looper runs only when the looper is
 * idled. waitFor therefore idles it and then waits in 50 ms steps until a condition holds or 20 s
 * pass. The dialog helpers build on waitFor: they find the latest showing alert by how its title
 * or message starts, then act on it.
 */
package com.obtevia.enigma;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.obtevia.enigma.stubs.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the screens with the stand-in device paired, and waits for what the device's answers
 * bring to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AbstractScreenTest {

	/**
	 * Holds every activity that start() built, so stopPolling can reach each one's timer. A fresh
	 * list comes with each test instance.
	 */
	private final List<Activity> started = new ArrayList<Activity>();

	@Before
	public void pairDevice() {
		// Reset has to come first because the device state is static; without it, maps, parameters
		// and the command log would carry over from the last test.
		StandInDevice.reset();
		StandInDevice.pair();
	}

	/** The status timers run in real time: none may outlive its test. */
	@After
	public void stopPolling() {
		for (Activity screen : started) {
			// Only the two setting screens are expected here. Any other Activity passed to start()
			// would fail this cast with a ClassCastException.
			Timer timer = screen instanceof DefaultSettingActivity
					? ((DefaultSettingActivity) screen).timer : ((EnigmaSettingActivity) screen).timer;
			if (timer != null) {
				timer.cancel();
			}
		}
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> screen) {
		// setup() takes the activity through create, start and resume, so any dialog it raises on
		// start is already queued.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		started.add(controller.get());
		return controller;
	}

	protected static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	protected static void waitFor(BooleanSupplier done) {
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 20000;
		// The looper is idled once before the first check and again after each wait. Tasks posted
		// by device replies therefore run before done is tested again.
		for (main.idle(); !done.getAsBoolean(); main.idle()) {
			if (System.currentTimeMillis() > deadline) {
				// The failure names the latest dialog's title and message, or null when no dialog
				// was shown.
				throw new AssertionError("timed out; last dialog: " + text(ShadowAlertDialog.getLatestAlertDialog()));
			}
			main.poll(50);
		}
	}

	private static String text(AlertDialog dialog) {
		return dialog == null ? null : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
	}

	/** Waits for a dialog whose title or message starts with text. */
	protected static AlertDialog waitForDialog(String text) {
		// The wait matches only a dialog still showing. startsWith lets a caller pass a resource
		// text that the shown text extends, and String.valueOf turns a null title into "null"
		// rather than throwing.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& (String.valueOf(shadowOf(dialog).getTitle()).startsWith(text)
							|| String.valueOf(shadowOf(dialog).getMessage()).startsWith(text));
		});
		// Returns the latest dialog again instead of the one seen in the lambda; no idle runs in
		// between, so it is the dialog that matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void pickDevice() {
		// Item 0 is the first bonded device, the only one that StandInDevice.pair registers.
		shadowOf(waitForDialog(string(R.string.action_select_device))).clickOnItem(0);
	}

	protected static void confirm(int titleId) {
		waitForDialog(string(titleId)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The options menu that the screen builds. */
	protected static MenuItem menuItem(AbstractActivity screen, int id) {
		// The PopupMenu supplies only an empty Menu for the screen to fill, so items can be found
		// and passed to onOptionsItemSelected without any menu being shown.
		Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
		screen.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}
}
