package com.telverel.viewer;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.telverel.official.wifidoc.Global;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * How the screens project what they show to the receiver and stop it, off the UI thread: one
 * worker runs the starts and stops one after the other, in the order the screens call them.
 */
public class Projection {
	private static final ExecutorService m_Worker = Executors.newSingleThreadExecutor();

	/** Projects the view (null: the whole screen) in split ucSplit. */
	public static void start(final Activity activity, final View view, final byte ucSplit) {
		m_Worker.execute(new Runnable() {
			public void run() {
				try {
					Global.wpsClient.SetPlayImageForAndroid(view, false, false, 1, 0, IBClient.TRI_BOOL.TB_DEFAULT);
					Global.wpsClient.StartPlayImage(view, 1, 1.0f, ucSplit);
				} catch (WPSException e) {
					Log.e("AWSENDER", "Projection:: StartPlayImage " + e);
					Global.wpsClient.ShowErrorMessage(activity, e);
				}
			}
		});
	}

	/** Stops the image play as Login's stopPlayDoc does, then runs after (may be null). */
	public static void stop(final Runnable after) {
		m_Worker.execute(new Runnable() {
			public void run() {
				try {
					Global.wpsClient.StopPlayImage();
					Global.wpsClient.SetIgnoreNCC(false);
				} catch (WPSException e) {
					Log.e("AWSENDER", "Projection:: StopPlayImage " + e);
				}
				if (after != null)
					after.run();
			}
		});
	}
}
