/*
 * Exposes the commonutility_2_1 native library as static pixel-format conversion and bitmap
 * rotation calls. The library is loaded once in the static initializer, and a load failure is only
 * logged, so a later call to any of these native methods throws UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class CommonUtilityJniWrapper {
	
	static {
		String UTILITY_LIB_NAME = "commonutility_2_1";
		
		try{ System.loadLibrary(UTILITY_LIB_NAME); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "UtilityJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+UTILITY_LIB_NAME+"]!");
		}
	}

	public static native int RotateBitmap(byte[] inBits
			, ByteBuffer outBits, int width, int height, int degrees, int bytesPerPixel);
	
	public static native int BGRA8888ToBGR565(byte[] inBuf, ByteBuffer outBits, int srcWidth, int srcHeight);
		  
	public static native int RGBA8888ToBGR565(byte[] inBuf, ByteBuffer outBits, int srcWidth, int srcHeight);

	public static native int RGB32ToNV12(byte[] inBuf, ByteBuffer outBits, int srcWidth, int srcHeight);
	
	public static native void BGR565ToBGRA8888(byte[] inBits, int width, int height);

}
