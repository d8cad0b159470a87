/*
 * Part of the receiver STAND-IN (see ReceiverStandIn): the play state of the media it gets, over its
 * own link (MSG_MEDIA and the bytes on its video port) or through its DLNA renderer
 * (DlnaRendererStandIn). It decodes nothing; the rule it answers by (times in seconds):
 * - it "plays" BYTES_PER_SECOND bytes a second: a file stream lasts its announced length /
 *   BYTES_PER_SECOND, rounded up; a URI has no known duration (0);
 * - the position runs with the clock while a play runs and is not paused, from where the start or
 *   a seek put it, but never past the bytes received;
 * - when all of a stream has come and played, the play ends and its sender is told (reason 0);
 * - the volume is kept within MIN_VOL and MAX_VOL; mute toggles;
 * - answers: the value asked, 0 for a change done, -1 for an op that needs a play when none runs.
 */
package com.telverel.stubs;

import com.telverel.wps.CmdClient;

import java.io.IOException;
import java.io.InputStream;

class MediaState {
	static final int BYTES_PER_SECOND = 1000;
	static final int MIN_VOL = 0;
	static final int MAX_VOL = 100;
	private static final String[] OPS = { "", "STREAM", "PLAY_URI", "PAUSE_RESUME", "SEEK", "GET_VOL", "SET_VOL",
			"MAX_VOL", "MIN_VOL", "MUTE", "GET_MUTE", "PROGRESS", "DURATION", "STOP" };

	private final ReceiverStandIn m_Receiver;
	/** Serial of the play: a new play or a stop changes it. */
	private int m_nPlay = 0;
	private boolean m_bPlaying = false;
	private String m_szSource = "";
	/** Bytes the stream announced; -1 for a URI. */
	private long m_lSize = -1;
	private long m_lReceived = 0;
	private boolean m_bPaused = false;
	/** The position (ms) at the time m_lAt. */
	private long m_lPos = 0;
	private long m_lAt = 0;
	private int m_nVol = 50;
	private boolean m_bMute = false;
	/** Where the end of the play is told: the renderer's sender, or null for the receiver link. */
	private DlnaRendererStandIn.Session m_EndTo = null;

	MediaState(ReceiverStandIn receiver) {
		m_Receiver = receiver;
	}

	/** A MSG_MEDIA request (op: CmdClient.MEDIA_*): the answer to send back. */
	synchronized int handle(int op, int arg, String text) {
		int result = answer(op, arg, text);
		m_Receiver.print("media " + (op > 0 && op < OPS.length ? OPS[op] : "op " + op) + " " + arg
				+ (text.isEmpty() ? "" : " " + text) + " -> " + result);
		return result;
	}

	private int answer(int op, int arg, String text) {
		switch (op) {
		case CmdClient.MEDIA_STREAM: {
			int bar = text.lastIndexOf('|');
			begin(text.substring(0, bar), Long.parseLong(text.substring(bar + 1)), false, null);
			return 0;
		}
		case CmdClient.MEDIA_PLAY_URI: begin(text, -1, false, null); return 0;
		case CmdClient.MEDIA_GET_VOL: return m_nVol;
		case CmdClient.MEDIA_SET_VOL: m_nVol = Math.max(MIN_VOL, Math.min(MAX_VOL, arg)); return 0;
		case CmdClient.MEDIA_MAX_VOL: return MAX_VOL;
		case CmdClient.MEDIA_MIN_VOL: return MIN_VOL;
		case CmdClient.MEDIA_MUTE: m_bMute = !m_bMute; return 0;
		case CmdClient.MEDIA_GET_MUTE: return m_bMute ? 1 : 0;
		}
		if (!m_bPlaying)
			return -1;
		switch (op) {
		case CmdClient.MEDIA_PAUSE_RESUME: setPos(position()); m_bPaused = !m_bPaused; return 0;
		case CmdClient.MEDIA_SEEK: setPos(Math.max(0, arg * 1000L)); return 0;
		case CmdClient.MEDIA_PROGRESS: return (int) (position() / 1000);
		case CmdClient.MEDIA_DURATION: return m_lSize < 0 ? 0 : (int) ((m_lSize + BYTES_PER_SECOND - 1) / BYTES_PER_SECOND);
		case CmdClient.MEDIA_STOP: clear(); return 0;
		default: return -1;
		}
	}

	/** A new play of source (size bytes to come, -1 for a URI); its end is told to endTo. */
	synchronized void begin(String source, long size, boolean bPaused, DlnaRendererStandIn.Session endTo) {
		clear();
		m_bPlaying = true;
		m_szSource = source;
		m_lSize = size;
		m_bPaused = bPaused;
		m_EndTo = endTo;
		setPos(0);
		if (size >= 0) {
			final int play = m_nPlay;
			ReceiverStandIn.thread("media-end", new Runnable() {
				public void run() {
					watch(play);
				}
			});
		}
	}

	/** The renderer's Play: a paused play runs. */
	synchronized int play() {
		int result = m_bPlaying ? 0 : -1;
		if (m_bPaused && m_bPlaying) {
			setPos(position());
			m_bPaused = false;
		}
		m_Receiver.print("media PLAY -> " + result);
		return result;
	}

	private void clear() {
		m_nPlay++;
		m_bPlaying = false;
		m_lReceived = 0;
		m_EndTo = null;
	}

	private void setPos(long ms) {
		m_lPos = ms;
		m_lAt = System.currentTimeMillis();
	}

	/** The position in ms by the rule above. */
	private long position() {
		long ms = m_lPos + (m_bPaused ? 0 : System.currentTimeMillis() - m_lAt);
		return m_lSize < 0 ? ms : Math.min(ms, m_lReceived * 1000 / BYTES_PER_SECOND);
	}

	/** Waits for the end of the stream of the play and ends it, unless that play is over before. */
	private void watch(int play) {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			DlnaRendererStandIn.Session to;
			synchronized (this) {
				if (play != m_nPlay)
					return;
				if (m_lReceived < m_lSize || position() < m_lSize * 1000 / BYTES_PER_SECOND)
					continue;
				to = m_EndTo;
				clear();
			}
			tell(to, (byte) 0);
			return;
		}
	}

	/** The receiver ends the play that runs and tells its sender (over the link when none runs). */
	void end(byte reason) {
		DlnaRendererStandIn.Session to;
		synchronized (this) {
			to = m_EndTo;
			clear();
		}
		tell(to, reason);
	}

	private void tell(DlnaRendererStandIn.Session to, byte reason) {
		m_Receiver.print("media play ended, reason " + reason);
		try {
			if (to != null)
				to.sendStop(reason == 0 ? -1 : reason);
			else
				m_Receiver.sendStopVideo(reason);
		} catch (IOException e) {
			m_Receiver.print("media end not told: " + e);
		}
	}

	/** The bytes of a stream (up to max) for the play that runs now; prints how many came. */
	void receive(InputStream in, long max) throws IOException {
		int play;
		String source;
		synchronized (this) {
			play = m_nPlay;
			source = m_szSource;
		}
		byte[] buf = new byte[16384];
		long total = 0;
		int n;
		while (total < max && (n = in.read(buf, 0, (int) Math.min(buf.length, max - total))) > 0) {
			total += n;
			synchronized (this) {
				if (play == m_nPlay && m_lSize >= 0)
					m_lReceived = Math.min(m_lSize, m_lReceived + n);
			}
		}
		if (total > 0)
			m_Receiver.print("media stream " + source + ": got " + total + " bytes");
	}

	/** A stream that came to the video port (a port test brings none). */
	void receive(InputStream in) throws IOException {
		receive(in, Long.MAX_VALUE);
	}
}
