/*
 * Loads inpututil once and exposes static native calls. They set up input, pass IR, key and
 * pointer events, set a screen rotation mode, and clean up. A load failure is only logged.
 */
package com.telverel.util;

import android.util.Log;

public class InputUtilJniWrapper {

	static {
		String INPUT_UTIL_LIB_NAME = "inpututil";
		
		try{ System.loadLibrary(INPUT_UTIL_LIB_NAME); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "InputUtilJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+INPUT_UTIL_LIB_NAME+"]!");
		}
	}
		
	public static native int InitInput();
	
	public static native int IREvent(int irCode);
	
	public static native int KeyEvent(int keyCode, int flag);
	
	public static native int PtrEvent(int x, int y, int button);
	
	public static native int SetScrInfo(int rotateMode);
	
	public static native int CleanUp();
}
