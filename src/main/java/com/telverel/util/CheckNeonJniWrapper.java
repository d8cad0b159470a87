/*
 * Loads the native checkneon library when the class is first used; a failed load is only logged.
 */
package com.telverel.util;

import android.util.Log;

public class CheckNeonJniWrapper {
	static {
		try {
			System.loadLibrary("checkneon");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "CheckNeonJniWrapper:: Unsatisfied Link Error: Failed to load library [checkneon]!");
		}
	}

	/** 1 where the processor has NEON, else 0. */
	public static native int IsNeonSupport();
}
