/*
 * Receives a capture-engine error reason; AwRdpProvider passes it to OnCapEngineError.
 */
package com.telverel.wps;

public interface OnErrorEventListener {
	public void OnError(int nReason);
}
