package com.telverel.wps;

/**
 * Sends image blocks to the receiver's image port. SKELETON: filled by issue 5.
 */
public class IBClient {
	public enum IB_FORMAT {
		LZO_FMT
	}

	public enum TRI_BOOL {
		TB_FALSE, TB_TRUE, TB_DEFAULT
	}
}
