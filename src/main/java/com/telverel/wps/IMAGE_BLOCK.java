package com.telverel.wps;

import com.telverel.util.RECT;

import java.nio.ByteBuffer;

/**
 * One captured block: pFB holds the whole output frame, rectIB the part to send (inclusive).
 */
public class IMAGE_BLOCK {
	public ByteBuffer pFB;
	public int lMilliseconds;
	public int lBytes;
	public RECT rectIB = new RECT(0, 0, 0, 0);
	public boolean bRefresh;
	public boolean bClear;
	public short usIbSerialNum;
	public short usIbTotalNum;
	public FrameBufferBase.COLOR_FORMAT nColorFormat;
}
