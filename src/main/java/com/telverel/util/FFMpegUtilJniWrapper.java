/*
 * Loads the ffmpegutil native library once, logging either success or failure, and exposes two
 * static native decoders. One takes JPEG data in a ByteBuffer and the other takes H.264 data; each
 * also takes a client IP as bytes and a port number.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class FFMpegUtilJniWrapper {

	static {
		String LIB_NAME = "ffmpegutil";
		
		try{ 
			System.loadLibrary(LIB_NAME);
			Log.i("receiver", "load ffmpegutil");
		}
		catch (UnsatisfiedLinkError e) { 
			Log.e("receiver", "FFMpegUtilJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library ["+LIB_NAME+"]!");
		}
	}
	
	public static native int DecodeJpeg(ByteBuffer jpegBuf, int outBufSize
			, int destWidth, int destHeight, int instLen, int writePos
			, byte[] clientIp, int portNum);
	
	public static native int DecodeH264(ByteBuffer h264Buffer, int h264Len
			, int destWidth, int destHeight, byte[] clientIp, int portNum);
		
}
