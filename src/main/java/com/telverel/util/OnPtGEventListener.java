/*
 * Declares two int-returning callbacks. NotifyCB takes an event code with int and byte-array
 * parameters, and ShowImageCB takes image data with its placement values.
 */
package com.telverel.util;

public interface OnPtGEventListener {
    
	public abstract int NotifyCB(int eventCode, int eventParam1, byte[] eventParam2, byte[] eventParam3);	

	public abstract int ShowImageCB(byte[] bmpBuf, byte isPrimary, byte width, byte height, int SrcX, 
			int SrcY, int DstX, int DstY, int Duration, int ScrMode, int ImgSize, byte[] ImgBuf, int Reserved);
}
