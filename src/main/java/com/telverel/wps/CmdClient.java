package com.telverel.wps;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The command connection to a receiver. Every message is a frame: int type, int length, payload.
 * A reader thread takes the replies to the requests and hands the receiver's own messages to the
 * WPSClient that owns this connection, one after the other on the link's event thread.
 */
public class CmdClient {
	public static final int WPP_PORT = 3268;
	/** Where DeviceDiscover asks: the system property "wps.discover.address", broadcast by default. */
	public static final String DISCOVER_ADDRESS_PROPERTY = "wps.discover.address";
	public static final byte[] DISCOVER_REQUEST = "WPP_DISCOVER".getBytes();

	// Sender to receiver (requests) and the receiver's replies
	public static final int MSG_ANNOUNCE_REQ = 1;
	public static final int MSG_ANNOUNCE = 2;
	public static final int MSG_LOGIN = 3;
	public static final int MSG_LOGIN_REPLY = 4;
	public static final int MSG_FORWARD = 5;
	public static final int MSG_FORWARD_REPLY = 6;
	public static final int MSG_LOGOUT = 7;
	public static final int MSG_MOUSE = 8;
	public static final int MSG_INPUT = 9;
	public static final int MSG_NCC_REQ = 10;
	public static final int MSG_NCC = 11;
	public static final int MSG_MEDIA = 12;
	public static final int MSG_MEDIA_REPLY = 13;
	public static final int MSG_PLAY_IMAGE = 14;
	public static final int MSG_PLAY_IMAGE_REPLY = 15;
	public static final int MSG_STOP_IMAGE = 16;
	// The receiver's own messages to the sender
	public static final int MSG_RX_START_PLAY = 20;
	public static final int MSG_RX_STOP_PLAY = 21;
	public static final int MSG_RX_STOP_VIDEO = 22;
	public static final int MSG_RX_KEYBOARD = 23;
	public static final int MSG_RX_CLOSE = 24;

	// Operations of MSG_MEDIA: int op, int arg, UTF text; the reply is one int
	public static final int MEDIA_STREAM = 1;
	public static final int MEDIA_PLAY_URI = 2;
	public static final int MEDIA_PAUSE_RESUME = 3;
	public static final int MEDIA_SEEK = 4;
	public static final int MEDIA_GET_VOL = 5;
	public static final int MEDIA_SET_VOL = 6;
	public static final int MEDIA_MAX_VOL = 7;
	public static final int MEDIA_MIN_VOL = 8;
	public static final int MEDIA_MUTE = 9;
	public static final int MEDIA_GET_MUTE = 10;
	public static final int MEDIA_PROGRESS = 11;
	public static final int MEDIA_DURATION = 12;
	public static final int MEDIA_STOP = 13;

	private static final int REPLY_TIMEOUT_MS = 10000;

	private final WPSClient m_Client;
	private volatile Socket m_Socket = null;
	private DataOutputStream m_Out = null;
	/** The replies of the open connection; each connection has its own. */
	private volatile LinkedBlockingQueue<Object[]> m_Replies = new LinkedBlockingQueue<Object[]>();
	private ExecutorService m_Events = null;

	public CmdClient() {
		this(null);
	}

	public CmdClient(WPSClient client) {
		m_Client = client;
	}

	public static void writeFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
		synchronized (out) {
			out.writeInt(type);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	/** Reads one frame: element 0 is the type (Integer), element 1 the payload (byte[]). */
	public static Object[] readFrame(DataInputStream in) throws IOException {
		int type = in.readInt();
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		return new Object[] { type, payload };
	}

	public static DataInputStream payload(byte[] data) {
		return new DataInputStream(new java.io.ByteArrayInputStream(data));
	}

	/**
	 * Asks every receiver on the ports from usPortFrom to usPortTo for its announce over UDP and
	 * collects the answers that come within nTimeout seconds.
	 */
	public void DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce, boolean bReserved1, boolean bReserved2,
			short usPortFrom, short usPortTo, int nTimeout) throws WPSException {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			ds.setBroadcast(true);
			InetAddress addr = InetAddress.getByName(System.getProperty(DISCOVER_ADDRESS_PROPERTY, "255.255.255.255"));
			for (int port = usPortFrom; port <= usPortTo; port++) {
				ds.send(new DatagramPacket(DISCOVER_REQUEST, DISCOVER_REQUEST.length, addr, port));
			}
			long end = System.currentTimeMillis() + nTimeout * 1000L;
			byte[] buf = new byte[1024];
			long left;
			while ((left = end - System.currentTimeMillis()) > 0) {
				ds.setSoTimeout((int) left);
				DatagramPacket pkt = new DatagramPacket(buf, buf.length);
				try {
					ds.receive(pkt);
				} catch (SocketTimeoutException e) {
					break;
				}
				DevAnnounceType announce = new DevAnnounceType();
				announce.read(payload(Arrays.copyOf(pkt.getData(), pkt.getLength())));
				announce.addrDevice = pkt.getAddress();
				boolean bKnown = false;
				for (DevAnnounceType known : vecDevAnnounce) {
					bKnown |= known.addrDevice.equals(announce.addrDevice)
							&& Arrays.equals(known.Custom_Device_Name, announce.Custom_Device_Name);
				}
				if (!bKnown)
					vecDevAnnounce.add(announce);
			}
		} catch (IOException e) {
			throw new WPSException(-6528306, "discover", null, e);
		} finally {
			if (ds != null)
				ds.close();
		}
		Log.i("AWSENDER", "CmdClient:: DeviceDiscover found " + vecDevAnnounce.size());
	}

	/** Connects to the first of the ports that answers within nTimeout seconds. */
	public void OpenConnect(InetAddress addrDevice, Vector<Short> vecPort, int nTimeout) throws WPSException {
		CloseConnect();
		IOException lastError = null;
		for (Short port : vecPort) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(addrDevice, port), nTimeout * 1000);
				s.setTcpNoDelay(true);
				m_Socket = s;
				m_Out = new DataOutputStream(s.getOutputStream());
				final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();
				m_Replies = replies;
				m_Events = Executors.newSingleThreadExecutor();
				final DataInputStream in = new DataInputStream(s.getInputStream());
				final Socket socket = s;
				final ExecutorService events = m_Events;
				Thread reader = new Thread("CmdClientReader") {
					@Override
					public void run() {
						ReadLoop(in, socket, events, replies);
					}
				};
				reader.setDaemon(true);
				reader.start();
				return;
			} catch (IOException e) {
				lastError = e;
				try {
					s.close();
				} catch (IOException e2) {
				}
			}
		}
		throw new WPSException(-6528306, addrDevice.getHostAddress(), null, lastError);
	}

	private void ReadLoop(DataInputStream in, Socket socket, ExecutorService events,
			LinkedBlockingQueue<Object[]> replies) {
		try {
			while (true) {
				Object[] frame = readFrame(in);
				int type = (Integer) frame[0];
				if (type >= MSG_RX_START_PLAY) {
					Dispatch(type, (byte[]) frame[1], events);
					if (type == MSG_RX_CLOSE)
						return;
				} else {
					replies.offer(frame);
				}
			}
		} catch (IOException e) {
			Log.d("AWSENDER", "CmdClient:: link ended " + e);
		}
		replies.offer(new Object[] { -1, new byte[0] });
		// A link that CloseConnect ended is not reported.
		if (m_Socket == socket)
			Dispatch(MSG_RX_CLOSE, new byte[0], events);
	}

	private void Dispatch(final int type, final byte[] data, ExecutorService events) {
		if (m_Client == null)
			return;
		try {
			events.execute(new Runnable() {
				public void run() {
					switch (type) {
					case MSG_RX_START_PLAY: m_Client.OnStartPlayImage(data[0]); break;
					case MSG_RX_STOP_PLAY: m_Client.OnStopPlayImage(data[0]); break;
					case MSG_RX_STOP_VIDEO: m_Client.OnStopVideo(data); break;
					case MSG_RX_KEYBOARD: m_Client.OnKeyboardCommand(data); break;
					case MSG_RX_CLOSE: m_Client.OnConnectClose(); break;
					default: Log.w("AWSENDER", "CmdClient:: unknown message " + type); break;
					}
				}
			});
		} catch (java.util.concurrent.RejectedExecutionException e) {
			// The link is already closed.
		}
	}

	public boolean IsConnected() {
		return m_Socket != null;
	}

	public InetAddress GetLocalAddress() {
		return m_Socket == null ? null : m_Socket.getLocalAddress();
	}

	public void Send(int type, byte[] payload) throws WPSException {
		DataOutputStream out = m_Out;
		if (out == null)
			throw new WPSException(-6528306, null, null, null);
		try {
			writeFrame(out, type, payload);
		} catch (IOException e) {
			throw new WPSException(-6528306, null, null, e);
		}
	}

	/** Sends a request and waits for the reply of the given type. */
	public synchronized byte[] Request(int type, byte[] payload, int replyType) throws WPSException {
		LinkedBlockingQueue<Object[]> replies = m_Replies;
		replies.clear();
		Send(type, payload);
		try {
			Object[] frame = replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			if (frame == null || (Integer) frame[0] != replyType)
				throw new WPSException(-6528306, "no reply to " + type, null, null);
			return (byte[]) frame[1];
		} catch (InterruptedException e) {
			throw new WPSException(-6528306, null, null, e);
		}
	}

	/** The payload of an int, a short, bytes or a string written in turn. */
	public static byte[] Pack(Object... values) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			for (Object v : values) {
				if (v instanceof Integer) out.writeInt((Integer) v);
				else if (v instanceof Short) out.writeShort((Short) v);
				else if (v instanceof Byte) out.writeByte((Byte) v);
				else if (v instanceof byte[]) out.write((byte[]) v);
				else out.writeUTF(String.valueOf(v));
			}
		} catch (IOException e) {
			// A ByteArrayOutputStream does not fail.
		}
		return bos.toByteArray();
	}

	/** Asks the connected receiver for its announce. */
	public void ConnectToDeviceThruIP(DevAnnounceType announce) throws WPSException {
		try {
			announce.read(payload(Request(MSG_ANNOUNCE_REQ, new byte[0], MSG_ANNOUNCE)));
			announce.addrDevice = m_Socket.getInetAddress();
		} catch (IOException e) {
			throw new WPSException(-6528306, null, null, e);
		}
	}

	public boolean IsLoginEx() {
		return IsConnected();
	}

	/** 0: wrong login code, 255: the receiver accepts no more users, otherwise logged in. */
	public int LoginEx(String szUserName, String szPwd, int os, int app, int poin) throws WPSException {
		try {
			return payload(Request(MSG_LOGIN, Pack(szUserName, szPwd, os, app, poin), MSG_LOGIN_REPLY)).readInt();
		} catch (IOException e) {
			throw new WPSException(-6528306, null, null, e);
		}
	}

	public void CloseConnect() {
		// The field is cleared first, so the reader thread does not report this close as the receiver's.
		Socket s = m_Socket;
		m_Socket = null;
		m_Out = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		if (m_Events != null)
			m_Events.shutdown();
	}

	public void SendMouseEvent(boolean bLeft, boolean bRight, boolean bMiddle, byte xdiff, byte ydiff, byte wheel)
			throws WPSException {
		byte buttons = (byte) ((bLeft ? 1 : 0) | (bRight ? 2 : 0) | (bMiddle ? 4 : 0));
		Send(MSG_MOUSE, new byte[] { buttons, xdiff, ydiff, wheel });
	}

	public void SendInputEvent(short type, short code, int value) throws WPSException {
		Send(MSG_INPUT, Pack(type, code, value));
	}

	/** The receiver's answer whether it takes a play now: 255 when it refuses. */
	public int CheckNCC() throws WPSException {
		try {
			return payload(Request(MSG_NCC_REQ, new byte[0], MSG_NCC)).readInt();
		} catch (IOException e) {
			throw new WPSException(-6528306, null, null, e);
		}
	}
}
