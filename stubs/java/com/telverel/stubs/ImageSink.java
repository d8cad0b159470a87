/*
 * Part of the receiver STAND-IN (see ReceiverStandIn): takes the image blocks that come to its
 * image port. SKELETON: filled by issue 5.
 */
package com.telverel.stubs;

import java.io.DataInputStream;
import java.io.IOException;

class ImageSink {
	private final ReceiverStandIn m_Receiver;

	ImageSink(ReceiverStandIn receiver) {
		m_Receiver = receiver;
	}

	void receive(DataInputStream in) throws IOException {
		byte[] buf = new byte[16384];
		while (in.read(buf) > 0) {
		}
	}
}
