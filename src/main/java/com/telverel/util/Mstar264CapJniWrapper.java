/*
 * Loads mstar264cap once and exposes static Init with width, height and a frame rotation value,
 * GetCap into a caller-supplied ByteBuffer, and DeInit. A load failure is only logged.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class Mstar264CapJniWrapper {

	static {
		String MSTAR_264_CAP_LIB_NAME = "mstar264cap";
		
		try{ System.loadLibrary(MSTAR_264_CAP_LIB_NAME); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "Mstar264CapJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+MSTAR_264_CAP_LIB_NAME+"]!");
		}
	}

	public static native int Init(int width, int height, int frameRotate);
	
	public static native int GetCap(ByteBuffer mstarBuf);
	
	public static native int DeInit();
}
