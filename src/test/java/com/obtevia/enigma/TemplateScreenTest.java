/*
 * Checks the template screen's list, the menu links between the two screens, and the loading of
 * one template's values into the screen's InOutData. The list comes from
 * template/templateList.json in the app's files. Deleting that file leaves an empty list rather
 * than raising an error. doInitTemplateData is called directly with a template map name; a name
 * with no data shows the read error and leaves the values null.
 */
package com.obtevia.enigma;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.io.InOutData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the template list; the menus; and the map data that a template tap loads. */
public class TemplateScreenTest extends AbstractScreenTest {

	private static List<Object> rows(DefaultSettingActivity screen) {
		ListView list = screen.findViewById(R.id.listview);
		List<Object> ret = new ArrayList<Object>();
		// Starts at 1 to skip the header row at position 0.
		for (int i = 1; i < list.getCount(); i++) {
			ret.add(list.getItemAtPosition(i));
		}
		return ret;
	}

	@Test
	public void listsTheTemplatesInIdOrderOrNoneWithoutAList() {
		DefaultSettingActivity screen = start(DefaultSettingActivity.class).get();
		assertEquals(string(R.string.title_defaultsetting), screen.getSupportActionBar().getTitle());
		assertEquals(string(R.string.title_select_model), ((TextView) screen.findViewById(R.id.listview_header_text)).getText());
		assertEquals(List.of("Street", "Touring"), rows(screen));

		new File(screen.getFilesDir(), "template/templateList.json").delete();
		// A new screen is needed because the first one built its list before the file was deleted.
		assertEquals(List.of(), rows(start(DefaultSettingActivity.class).get()));
	}

	@Test
	public void theMenuOpensTheOtherScreenAndDisablesItsOwn() {
		DefaultSettingActivity screen = start(DefaultSettingActivity.class).get();
		// Each screen disables the menu item that would open itself.
		assertFalse(menuItem(screen, R.id.action_default_setting).isEnabled());
		screen.onOptionsItemSelected(menuItem(screen, R.id.action_enigma_setting));
		// getNextStartedActivity only records the intent and starts nothing, so the other screen
		// is built separately.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(EnigmaSettingActivity.class.getName(), next.getComponent().getClassName());

		EnigmaSettingActivity settings = start(EnigmaSettingActivity.class).get();
		assertFalse(menuItem(settings, R.id.action_enigma_setting).isEnabled());
		settings.onOptionsItemSelected(menuItem(settings, R.id.action_default_setting));
		assertEquals(DefaultSettingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTemplatesValuesReachItsModel() {
		DefaultSettingActivity screen = start(DefaultSettingActivity.class).get();
		screen.doInitTemplateData("street_idleArea");
		InOutData data = screen.getInOutData();
		assertArrayEquals(new int[] {10, 11, 12, 13}, data.getValues());
		// Besides the values, the load fills the header: a comment naming the template, the
		// default new-map title and the model EASY.
		assertEquals("Original from street_idleArea", data.getComment());
		assertEquals(string(R.string.new_map_title), data.getTitle());
		assertEquals("EASY", data.getModelName());
	}

	@Test
	public void missingDataShowsTheReadErrorAndStaysUnloaded() {
		DefaultSettingActivity screen = start(DefaultSettingActivity.class).get();
		screen.doInitTemplateData("no_such_map");
		assertEquals(string(R.string.message_error_read), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The failed load sets nothing on the map, so its values stay null.
		assertNull(screen.getInOutData().getValues());
	}
}
