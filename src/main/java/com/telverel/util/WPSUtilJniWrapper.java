package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * The native framebuffer access: the device's framebuffer, the screen-capture server or the
 * virtual screen (VirtualFBImpl), dirty rectangles and the H.264 device node.
 */
public class WPSUtilJniWrapper {
	static {
		try {
			System.loadLibrary("wpsutil");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "WPSUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [wpsutil]!");
		}
	}

	public static native int getFBBPP();

	public static native long getFBLineLen();

	public static native int getFBYRes();

	public static native int getFBInfo(long[] smem_len, long[] line_length, int[] xres, int[] yres, long[] xoffset,
			long[] yoffset, int[] bits_per_pixel, int[] roffset, int[] goffset, int[] boffset);

	public static native int InitFB();

	public static native int InitBuffer(ByteBuffer buffer);

	public static native void CleanUpFB();

	public static native int UpdateScreen();

	/** Writes at most 32 rectangles (left, top, right, bottom as little-endian ints) into rects. */
	public static native int ScanDirtyRect(byte[] oldFrame, byte[] newFrame, int fbWidth, int outWidth, int outHeight,
			int bitCount, int rectDist, byte[] rects);

	public static native void ConvertBufferColor();

	public static native int openH264DevNode(int rotate, int quality);

	public static native void closeH264DevNode(int fd);

	public static native int getH264FromDevNode(int fd, byte[] out, int rotate, int quality);

	public static native void SetFBServerType(int type);

	public static native void StopFBServer();

	public static native void SetFBPath(String path);

	public static native void GetPackageName(String classPath);
}
