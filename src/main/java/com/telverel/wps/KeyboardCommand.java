package com.telverel.wps;

import java.nio.ByteBuffer;

/**
 * A key of the receiver's keyboard: its code and value (1 pressed, 0 released).
 */
public class KeyboardCommand {
	public short code;
	public int value;

	public void setData(ByteBuffer data) {
		code = data.getShort();
		value = data.getInt();
	}
}
