package com.telverel.official.wifidoc;

import android.app.Activity;

/**
 * SKELETON: filled by issue 4.
 */
public class DocAndPicSelection extends Activity {
	public void onStartPlayImage(byte pucSplit) {
	}
}
