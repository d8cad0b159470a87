package com.telverel.viewer;

import android.app.Activity;

/**
 * SKELETON: filled by issue 5.
 */
public class DocViewer extends Activity {
	public static int[] BigPicStatList = null;
	public static int[] SmallPicStateList = null;

	public void onStartPlayImage(byte pucSplit) {
	}

	public void onStopPlayImage() {
	}

	public void playPrePage() {
	}

	public void playNextPage() {
	}

	public void stopPlayDoc() {
	}
}
