/*
 * STAND-IN for the presentation receiver (the device this sender app projects to). Not the real
 * receiver: a small program that speaks the sender's link (com.telverel.wps.CmdClient's frames) on
 * this machine, prints one line for each message it gets, and sends its own messages to the sender
 * when a line is typed on its standard input:
 *   start [split] | stop [split] | key CODE VALUE | stopvideo [reason] | close
 * Arguments: --code CODE (login code, default 1234), --ssid NAME, --name NAME, --no-code (announces
 * that it asks for no login code), --reject-vkm, --full (accepts no more users), --refuse-play
 * (answers NCC 255), --dlna (has a DLNA renderer), --out DIR (where projected frames go).
 */
package com.telverel.stubs;

import com.telverel.wps.CmdClient;
import com.telverel.wps.DevAnnounceType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiverStandIn {
	public static final int DISCOVER_PORT = 1047;

	String m_szCode = "1234";
	String m_szSsid = "StandInSSID";
	String m_szName = "StandInReceiver";
	boolean m_bNoCode = false;
	boolean m_bRejectVkm = false;
	boolean m_bFull = false;
	boolean m_bRefusePlay = false;
	boolean m_bDlna = false;
	File m_OutDir = new File(System.getProperty("java.io.tmpdir"), "receiver-standin");

	private final List<String> m_Lines = new ArrayList<String>();
	private final List<java.io.Closeable> m_Open = java.util.Collections.synchronizedList(new ArrayList<java.io.Closeable>());
	private ServerSocket m_CmdServer;
	private ServerSocket m_ImageServer;
	private ServerSocket m_VideoServer;
	private DatagramSocket m_Discovery;
	private Thread m_CmdThread;
	private volatile DataOutputStream m_Sender = null;
	private volatile boolean m_bRunning = true;
	final MediaState m_Media = new MediaState(this);
	final ImageSink m_Images = new ImageSink(this);
	DlnaRendererStandIn m_Renderer = null;

	public static void main(String[] args) throws Exception {
		ReceiverStandIn r = start(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			r.command(line);
		r.stop();
	}

	public static ReceiverStandIn start(String... args) throws IOException {
		ReceiverStandIn r = new ReceiverStandIn();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--code": r.m_szCode = args[++i]; break;
			case "--ssid": r.m_szSsid = args[++i]; break;
			case "--name": r.m_szName = args[++i]; break;
			case "--no-code": r.m_bNoCode = true; break;
			case "--reject-vkm": r.m_bRejectVkm = true; break;
			case "--full": r.m_bFull = true; break;
			case "--refuse-play": r.m_bRefusePlay = true; break;
			case "--dlna": r.m_bDlna = true; break;
			case "--out": r.m_OutDir = new File(args[++i]); break;
			default: throw new IllegalArgumentException("unknown argument " + args[i]);
			}
		}
		r.m_OutDir.mkdirs();
		r.open();
		return r;
	}

	private ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		m_Open.add(s);
		return s;
	}

	private void open() throws IOException {
		m_CmdServer = listen(CmdClient.WPP_PORT);
		m_ImageServer = listen(0);
		m_VideoServer = listen(0);
		m_Discovery = new DatagramSocket(null);
		m_Discovery.setReuseAddress(true);
		m_Discovery.bind(new InetSocketAddress(DISCOVER_PORT));
		m_Open.add(m_Discovery);
		if (m_bDlna)
			m_Renderer = new DlnaRendererStandIn(this);
		m_CmdThread = thread("cmd", new Runnable() {
			public void run() {
				while (m_bRunning) {
					try {
						final Socket s = m_CmdServer.accept();
						m_Open.add(s);
						thread("session", new Runnable() {
							public void run() {
								session(s);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		acceptLoop(m_ImageServer, true);
		acceptLoop(m_VideoServer, false);
		thread("discovery", new Runnable() {
			public void run() {
				byte[] buf = new byte[256];
				while (m_bRunning) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						m_Discovery.receive(p);
						if (!Arrays.equals(CmdClient.DISCOVER_REQUEST, Arrays.copyOf(p.getData(), p.getLength())))
							continue;
						print("discover from " + p.getAddress().getHostAddress());
						byte[] a = announce();
						m_Discovery.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		print("receiver stand-in listening on " + CmdClient.WPP_PORT + " image " + m_ImageServer.getLocalPort()
				+ " video " + m_VideoServer.getLocalPort() + " discovery " + DISCOVER_PORT);
	}

	private void acceptLoop(final ServerSocket server, final boolean bImage) {
		thread(bImage ? "image" : "video", new Runnable() {
			public void run() {
				while (m_bRunning) {
					try {
						final Socket s = server.accept();
						m_Open.add(s);
						thread("data", new Runnable() {
							public void run() {
								try {
									if (bImage)
										m_Images.receive(new DataInputStream(s.getInputStream()));
									else
										m_Media.receive(s.getInputStream());
								} catch (IOException e) {
									// The sender closed the port.
								}
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	static Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, "standin-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	byte[] announce() throws IOException {
		DevAnnounceType a = new DevAnnounceType();
		a.Disable_Login_Code = m_bNoCode ? 1 : 0;
		a.Device_SSID_Name = Arrays.copyOf(m_szSsid.getBytes(), 32);
		a.Custom_Device_Name = Arrays.copyOf(m_szName.getBytes(), 32);
		a.Image_Port = m_ImageServer.getLocalPort();
		a.Video_Port = m_VideoServer.getLocalPort();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		a.write(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	private void session(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				Object[] frame = CmdClient.readFrame(in);
				handle((Integer) frame[0], CmdClient.payload((byte[]) frame[1]), out);
			}
		} catch (IOException e) {
			// The sender closed the link.
			print("link closed");
		}
	}

	private void handle(int type, DataInputStream p, DataOutputStream out) throws IOException {
		switch (type) {
		case CmdClient.MSG_ANNOUNCE_REQ:
			print("announce");
			CmdClient.writeFrame(out, CmdClient.MSG_ANNOUNCE, announce());
			break;
		case CmdClient.MSG_LOGIN: {
			String name = p.readUTF();
			String code = p.readUTF();
			boolean bVkm = "vkmclient".equals(name);
			int result;
			if (m_bFull)
				result = 255;
			else if (bVkm ? m_bRejectVkm : !code.equals(m_bNoCode ? "5885" : m_szCode))
				result = 0;
			else
				result = 1;
			print("login name=" + name + " code=" + code + " " + (result == 1 ? "accepted" : result == 0 ? "rejected" : "full"));
			if (result == 1)
				m_Sender = out;
			CmdClient.writeFrame(out, CmdClient.MSG_LOGIN_REPLY, CmdClient.Pack(result));
			break;
		}
		case CmdClient.MSG_FORWARD: {
			int id = p.readInt();
			byte[] data = new byte[p.readInt()];
			p.readFully(data);
			print("forward " + id + " " + new String(data));
			CmdClient.writeFrame(out, CmdClient.MSG_FORWARD_REPLY, "OK".getBytes());
			break;
		}
		case CmdClient.MSG_LOGOUT:
			print("logout");
			if (m_Sender == out)
				m_Sender = null;
			break;
		case CmdClient.MSG_MOUSE: {
			int buttons = p.readByte();
			print("mouse left=" + ((buttons & 1) != 0) + " right=" + ((buttons & 2) != 0) + " dx=" + p.readByte()
					+ " dy=" + p.readByte() + " wheel=" + p.readByte());
			break;
		}
		case CmdClient.MSG_INPUT:
			print("input type=" + p.readShort() + " code=" + p.readShort() + " value=" + p.readInt());
			break;
		case CmdClient.MSG_NCC_REQ:
			print("ncc " + (m_bRefusePlay ? 255 : 0));
			CmdClient.writeFrame(out, CmdClient.MSG_NCC, CmdClient.Pack(m_bRefusePlay ? 255 : 0));
			break;
		case CmdClient.MSG_PLAY_IMAGE:
			print("play image split=" + p.readByte());
			CmdClient.writeFrame(out, CmdClient.MSG_PLAY_IMAGE_REPLY, CmdClient.Pack(0));
			break;
		case CmdClient.MSG_STOP_IMAGE:
			print("stop image");
			break;
		case CmdClient.MSG_MEDIA: {
			int op = p.readInt();
			int arg = p.readInt();
			int result = m_Media.handle(op, arg, p.readUTF());
			CmdClient.writeFrame(out, CmdClient.MSG_MEDIA_REPLY, CmdClient.Pack(result));
			break;
		}
		default:
			print("unknown message " + type);
		}
	}

	/** A line typed on standard input: a message of the receiver to the logged-in sender. */
	public void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		DataOutputStream out = m_Sender;
		if (w[0].isEmpty())
			return;
		if (out == null) {
			print("no sender logged in");
			return;
		}
		byte arg = w.length > 1 ? (byte) Integer.parseInt(w[1]) : 0;
		switch (w[0]) {
		case "start": CmdClient.writeFrame(out, CmdClient.MSG_RX_START_PLAY, new byte[] { arg }); break;
		case "stop": CmdClient.writeFrame(out, CmdClient.MSG_RX_STOP_PLAY, new byte[] { arg }); break;
		case "stopvideo": m_Media.end(arg); break;
		case "key":
			CmdClient.writeFrame(out, CmdClient.MSG_RX_KEYBOARD,
					CmdClient.Pack((short) Integer.parseInt(w[1]), Integer.parseInt(w[2])));
			break;
		case "close":
			CmdClient.writeFrame(out, CmdClient.MSG_RX_CLOSE, new byte[0]);
			m_Sender = null;
			break;
		default: print("unknown command " + w[0]); return;
		}
		print("sent " + line.trim());
	}

	void sendStopVideo(byte reason) throws IOException {
		DataOutputStream out = m_Sender;
		if (out != null)
			CmdClient.writeFrame(out, CmdClient.MSG_RX_STOP_VIDEO, new byte[] { reason, 0, 0, 0 });
	}

	void print(String line) {
		synchronized (m_Lines) {
			m_Lines.add(line);
			m_Lines.notifyAll();
		}
		System.out.println("[receiver] " + line);
	}

	/** The first printed line that contains text, waiting up to ms for it; null when none comes. */
	public String waitFor(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (m_Lines) {
			while (true) {
				for (String l : m_Lines)
					if (l.contains(text))
						return l;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				m_Lines.wait(left);
			}
		}
	}

	public List<String> lines() {
		synchronized (m_Lines) {
			return new ArrayList<String>(m_Lines);
		}
	}

	public void stop() {
		m_bRunning = false;
		java.io.Closeable[] open;
		synchronized (m_Open) {
			open = m_Open.toArray(new java.io.Closeable[0]);
		}
		for (java.io.Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		try {
			// The command port is free only once its accept has ended.
			m_CmdThread.join(2000);
		} catch (InterruptedException e) {
		}
		if (m_Renderer != null)
			m_Renderer.stop();
	}
}
