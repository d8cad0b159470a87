package com.telverel.shotAndShow;

import android.app.Activity;

/**
 * SKELETON: filled by issue 5.
 */
public class ShotAndShow extends Activity {
	public void onStartPlayImage(byte pucSplit) {
	}

	public void onStopPlayImage() {
	}

	public void stopPlayDoc() {
	}
}
