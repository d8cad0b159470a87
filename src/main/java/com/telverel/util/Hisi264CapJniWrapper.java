/*
 * Loads hisi264cap once and exposes static Init, GetCap and DeInit calls, where GetCap fills a
 * caller-supplied ByteBuffer. A load failure is only logged.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class Hisi264CapJniWrapper {

	static {
		String HISI_264_CAP_LIB_NAME = "hisi264cap";
		
		try{ System.loadLibrary(HISI_264_CAP_LIB_NAME); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "Hisi264CapJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+HISI_264_CAP_LIB_NAME+"]!");
		}
	}

	public static native int Init(int width, int height);
	  
	public static native int GetCap(ByteBuffer hisiBuf);
	  	
	public static native int DeInit();
	
}
