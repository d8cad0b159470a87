package com.telverel.util;

/**
 * Events of the DLNA renderer, handed on by DLNAJniWrapper.
 */
public interface OnDlnaEventListener {
	public int OnDisconnect(int nReason);

	public int OnStop(int nReason);

	public int OnFindingTheDMRByIP();
}
