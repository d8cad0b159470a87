/*
 * Part of the receiver STAND-IN (see ReceiverStandIn): its DLNA renderer. SKELETON: filled by
 * issue 6.
 */
package com.telverel.stubs;

class DlnaRendererStandIn {
	private final ReceiverStandIn m_Receiver;

	DlnaRendererStandIn(ReceiverStandIn receiver) {
		m_Receiver = receiver;
	}

	void stop() {
	}
}
