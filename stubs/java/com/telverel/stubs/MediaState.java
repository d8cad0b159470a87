/*
 * Part of the receiver STAND-IN (see ReceiverStandIn): the play state of the media stream it gets.
 * SKELETON: filled by issue 6.
 */
package com.telverel.stubs;

import java.io.IOException;
import java.io.InputStream;

class MediaState {
	private final ReceiverStandIn m_Receiver;

	MediaState(ReceiverStandIn receiver) {
		m_Receiver = receiver;
	}

	/** A MSG_MEDIA request: the answer to send back. */
	int handle(int op, int arg, String text) {
		m_Receiver.print("media op=" + op + " arg=" + arg + " " + text);
		return -1;
	}

	/** The bytes of a stream that came to the video port. */
	void receive(InputStream in) throws IOException {
		byte[] buf = new byte[16384];
		while (in.read(buf) > 0) {
		}
	}
}
