package com.telverel.wps;

/**
 * Takes each image block that DLCapCore captures; a negative result asks for a clear frame next.
 */
public interface DLCAP_IB_FUNC {
	public int performFunction(IMAGE_BLOCK imageBlock, byte[] pParameter);
}
