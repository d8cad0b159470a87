/*
 * Part of the receiver STAND-IN (see ReceiverStandIn): its DLNA renderer (argument --dlna). Not
 * DLNA: a small line protocol of this project on TCP port PORT on loopback, spoken by the dlna
 * native stand-in (stubs/native/dlna.c). Each request is one line, answered by "ANS n":
 *   HELLO | FILE type size sender-ip name (then its size bytes) | URI type uri | PLAY | PAUSE | STOP
 *   | SEEK s | GETVOL | SETVOL n | MINVOL | MAXVOL | MUTE | GETMUTE | PROGRESS | DURATION
 * A source is loaded paused and PLAY runs it. The renderer plays into the receiver's MediaState
 * (answers by its rule), and when the play ends there it sends the line "STOP reason" (-1: the
 * media came to its end).
 */
package com.telverel.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class DlnaRendererStandIn {
	static final int PORT = 3270;
	/** The verbs that are MediaState ops, at the index of their CmdClient.MEDIA_* number. */
	private static final List<String> OPS = Arrays.asList("", "", "", "PAUSE", "SEEK", "GETVOL", "SETVOL", "MAXVOL",
			"MINVOL", "MUTE", "GETMUTE", "PROGRESS", "DURATION", "STOP");

	private final ReceiverStandIn m_Receiver;
	private final ServerSocket m_Server = new ServerSocket();
	private final List<Socket> m_Sessions = Collections.synchronizedList(new ArrayList<Socket>());
	private final Thread m_AcceptThread;

	DlnaRendererStandIn(ReceiverStandIn receiver) throws IOException {
		m_Receiver = receiver;
		m_Server.setReuseAddress(true);
		m_Server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		m_AcceptThread = ReceiverStandIn.thread("dlna", new Runnable() {
			public void run() {
				while (true) {
					try {
						final Session s = new Session(m_Server.accept());
						ReceiverStandIn.thread("dlna-session", new Runnable() {
							public void run() {
								s.run();
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		m_Receiver.print("dlna renderer listening on " + PORT);
	}

	/** One sender's connection to the renderer. */
	class Session {
		private final Socket m_Socket;
		private final OutputStream m_Out;

		Session(Socket s) throws IOException {
			m_Socket = s;
			m_Out = s.getOutputStream();
			m_Sessions.add(s);
		}

		synchronized void send(String line) throws IOException {
			m_Out.write((line + "\n").getBytes("UTF-8"));
			m_Out.flush();
		}

		void sendStop(int reason) throws IOException {
			send("STOP " + reason);
		}

		void run() {
			try {
				InputStream in = new BufferedInputStream(m_Socket.getInputStream());
				String line;
				while ((line = readLine(in)) != null) {
					m_Receiver.print("dlna " + line);
					send("ANS " + answer(line, in));
				}
			} catch (IOException e) {
				// The sender closed the connection.
			}
			m_Receiver.print("dlna sender left");
			m_Sessions.remove(m_Socket);
		}

		private int answer(String line, InputStream in) throws IOException {
			String[] w = line.split(" ", 2);
			try {
				switch (w[0]) {
				case "HELLO": return 0;
				case "FILE": {
					String[] f = line.split(" ", 5);
					long size = Long.parseLong(f[2]);
					MediaState media = m_Receiver.m_Media;
					media.begin(f[4], size, true, this);
					media.receive(in, size);
					return 0;
				}
				case "URI": m_Receiver.m_Media.begin(line.split(" ", 3)[2], -1, true, this); return 0;
				case "PLAY": return m_Receiver.m_Media.play();
				}
				int op = OPS.indexOf(w[0]);
				if (op > 0)
					return m_Receiver.m_Media.handle(op, w.length > 1 ? Integer.parseInt(w[1].trim()) : 0, "");
			} catch (RuntimeException e) {
				m_Receiver.print("dlna bad request: " + e);
			}
			return -1;
		}
	}

	/** A line of UTF-8 up to '\n'; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return line.size() == 0 ? null : line.toString("UTF-8");
			line.write(c);
		}
		return line.toString("UTF-8");
	}

	void stop() {
		try {
			m_Server.close();
			// The port takes connections until its accept has ended.
			m_AcceptThread.join(2000);
		} catch (IOException | InterruptedException e) {
		}
		synchronized (m_Sessions) {
			for (Socket s : m_Sessions) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
