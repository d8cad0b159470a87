/*
 * Loads three native libraries and exposes two static native calls: one resizes 32-bit pixels held
 * in either a byte array or a ByteBuffer, the other encodes raw pixels to JPEG. Each load failure
 * is only logged, so a missing library shows up later as an UnsatisfiedLinkError when its native
 * method is called.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class TurboJpegJniWrapper {
	
	static {
		try {
			System.loadLibrary("jpeg-turbo");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "TurboJpegJniWrapper:: Unsatisfied Link Error: Failed to load library [jpeg-turbo]!");  
		}
    	try {
    		System.loadLibrary("jpeg-turbo-neon");
    	} catch (UnsatisfiedLinkError e) {
    		Log.e("AWSENDER", "TurboJpegJniWrapper:: Unsatisfied Link Error: Failed to load library [jpeg-turbo-neon]!");
    	}	    
		try {
			System.loadLibrary("tjencode"); 
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "TurboJpegJniWrapper:: Unsatisfied Link Error: Failed to load library [tjencode]!");
		}
	}
	
	/**
	 * VirtualFBMonitor passes exactly one of srcarray and srcdirect and leaves the other null,
	 * depending on whether its buffer is direct.
	 */
	public static native int ResizeRGB32(
			byte[] srcarray, ByteBuffer srcdirect,
			int srcwidth, int srcheight,
			int dstwidth, int dstheight, int num_threads
    );
	
	public static native int EncodeJpeg(
			int width, int height, int ch, int subsample, int qFactor, int flags,
			byte[] dest_buffer, int dest_length, byte[] pixels,
			int[] compress_time, int[] jpeg_size
	);	    
}
