package com.obtevia.enigma.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * STAND-IN for the phone that hosts the app: under Robolectric it pairs the stand-in device,
 * starts the launcher activity that the manifest names and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInDevice.reset();
		StandInDevice.pair();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();

		System.out.println("Screen: " + screen.getSimpleName());
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		System.out.println("Status: " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
		TextView header = activity.findViewById(R.id.listview_header_text);
		System.out.println("Header: " + (header == null ? "" : header.getText()));
		ListView list = activity.findViewById(R.id.listview);
		for (int i = 1; list != null && i < list.getAdapter().getCount(); i++) {
			System.out.println("Row " + i + ": " + list.getAdapter().getItem(i));
		}
	}
}
