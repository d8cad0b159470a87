package com.telverel.viewer;

import android.app.Activity;

/**
 * SKELETON: filled by issue 5.
 */
public class PhotoViewer extends Activity {
	public void onStartPlayImage(byte pucSplit) {
	}

	public void onStopPlayImage() {
	}

	public void playPrePhoto() {
	}

	public void playNextPhoto() {
	}

	public void stopPlayPhoto() {
	}
}
