/*
 * Loads hisijpegcap once and exposes static Init, GetCap into a caller-supplied ByteBuffer,
 * GetCapRect taking input and output byte arrays plus a rectangle, and DeInit. A load failure is
 * only logged.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class HisiJpegCapJniWrapper {

	static {
		String HISI_JPEG_CAP_LIB_NAME = "hisijpegcap";
		
		try{ System.loadLibrary(HISI_JPEG_CAP_LIB_NAME); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "HisiJpegCapJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+HISI_JPEG_CAP_LIB_NAME+"]!");
		}
	}

	public static native int Init(int width, int height);
	  
	public static native int GetCap(ByteBuffer hisiBuf);
	
	public static native int GetCapRect(byte[] inBuf, byte[] outBuf, int rectX, int rectY, int rectW, int rectH);
	
	public static native int DeInit();
}
