/*
 * The app's host here (in place of an Android device): runs the launcher screen, PullDownDeviceScan,
 * under Robolectric and prints what the screen shows once its scan of this machine has ended.
 * Started by stubs/start.sh (mvn test -Dtest=AppHost); not a test of the project.
 */
package com.telverel.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void showLauncherScreen() throws Exception {
		System.setProperty("wps.discover.address", System.getProperty("wps.discover.address", "127.0.0.1"));
		PullDownDeviceScan screen = Robolectric.setupActivity(PullDownDeviceScan.class);
		// The scan takes its timeout on a background thread, then fills the list on the UI thread.
		for (int i = 0; i < 50 && ((TextView) screen.findViewById(com.telverel.official.wifidoc.R.id.TextViewScanState))
				.getText().toString().equals(screen.getString(com.telverel.official.wifidoc.R.string.STR_IDX_SCANNING)); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("==== " + screen.getTitle() + " (launcher screen) ====");
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "");
		System.out.println("====");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			System.out.println(indent + "[list of " + lv.getCount() + "]");
			for (int i = 0; i < lv.getCount(); i++)
				System.out.println(indent + "  - " + lv.getItemAtPosition(i));
		} else if (v instanceof TextView) {
			System.out.println(indent + (v instanceof android.widget.Button ? "[" + ((TextView) v).getText() + "]"
					: ((TextView) v).getText()));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
