/*
 * Loads hisiaudiocap once and exposes static Open, Read into a caller-supplied byte array, and
 * Close. A load failure is only logged, not rethrown.
 */
package com.telverel.util;

import android.util.Log;

public class HisiAudioCapJniWrapper {

	static {
		String HISI_AUDIO_CAP_LIB_NAME = "hisiaudiocap";
		
		try{ System.loadLibrary(HISI_AUDIO_CAP_LIB_NAME); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "HisiAudioCapJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+HISI_AUDIO_CAP_LIB_NAME+"]!");
		}
	}

	public static native int Open();
	
	public static native int Read(byte[] buffer);
	
	public static native int Close();
}
