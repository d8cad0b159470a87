/*
 * STAND-IN for the licence-key server that com.telverel.util.KeyClient registers keys with (the
 * product's server can't be had). Not the real server: a small program on loopback that reads
 * KeyClient's requests (head|length|RC4 data|, heads conn, private and deac), prints one line for
 * each and REFUSES every one: conn gets a "list" whose key fails KeyClient's checksum ("Failed in
 * initial authentication."), private and deac get "fail" ("Failed in authentication."). It hands out
 * no key and accepts none.
 * Arguments: [port (default 0: any free one)] [RC4 key (default KeyClient's)].
 */
package com.telverel.stubs;

import com.telverel.util.KeyClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class KeyServerStandIn {
	private final ServerSocket m_Server;
	private final String m_szRC4Key;

	public static void main(String[] args) throws Exception {
		KeyServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : KeyClient.getDefaultRC4Key());
		System.in.read();
		s.stop();
	}

	public static KeyServerStandIn start(int port, String szRC4Key) throws IOException {
		return new KeyServerStandIn(port, szRC4Key);
	}

	private KeyServerStandIn(int port, String szRC4Key) throws IOException {
		m_szRC4Key = szRC4Key;
		m_Server = new ServerSocket();
		m_Server.setReuseAddress(true);
		m_Server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ReceiverStandIn.thread("keyserver", new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = m_Server.accept();
						ReceiverStandIn.thread("keysession", new Runnable() {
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
		print("listening on " + getPort());
	}

	public int getPort() {
		return m_Server.getLocalPort();
	}

	public void stop() {
		try {
			m_Server.close();
		} catch (IOException e) {
		}
	}

	private void session(Socket s) {
		try (Socket sock = s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String szSessionKey = m_szRC4Key;
			String head;
			while ((head = field(in)) != null) {
				byte[] data = new byte[Integer.parseInt(field(in))];
				new DataInputStream(in).readFully(data);
				if (in.read() != '|')
					throw new IOException("no closing |");
				if (head.equals("conn")) {
					boolean bHello = "helloawind".equals(new String(rc4(data, m_szRC4Key)));
					String szRefusal = refusal();
					print("conn " + (bHello ? "helloawind" : "with another RC4 key") + ": refused");
					if (szRefusal != null) {
						szSessionKey = szRefusal;
						reply(out, "list", szRefusal.length(), rc4(szRefusal.getBytes(), m_szRC4Key));
					}
				} else if (head.equals("private") || head.equals("deac")) {
					print(head + " " + data.length + " bytes: refused");
					reply(out, head, 4, rc4("fail".getBytes(), szSessionKey));
				} else {
					print("unknown request " + head + ": refused");
				}
			}
		} catch (IOException | RuntimeException e) {
			// The client closed the link or sent what this server does not read.
		}
		print("link closed");
	}

	/** The text up to the next '|', null at the end of the stream. */
	private static String field(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '|') {
			if (c < 0) {
				if (bos.size() == 0)
					return null;
				throw new IOException("cut request");
			}
			bos.write(c);
		}
		return bos.toString();
	}

	private static void reply(OutputStream out, String head, int len, byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write((head + "|" + len + "|").getBytes());
		bos.write(data);
		bos.write('|');
		out.write(bos.toByteArray());
		out.flush();
	}

	/**
	 * A "list" key that KeyClient's checksum (sum of the bytes, digits by value, a multiple of 88)
	 * rejects, and whose cipher text holds no '|' that would cut it. Null when none is found: then no
	 * answer comes and KeyClient times out.
	 */
	private String refusal() {
		String s = "refused";
		for (int n = 0; n < 64; n++, s += ".") {
			int sum = 0;
			for (byte b : s.getBytes())
				sum += b;
			boolean bCut = false;
			for (byte b : rc4(s.getBytes(), m_szRC4Key))
				bCut |= b == '|';
			if (sum % 88 != 0 && !bCut)
				return s;
		}
		return null;
	}

	/** RC4 of data with the key's bytes. */
	static byte[] rc4(byte[] data, String szKey) {
		byte[] k = szKey.getBytes();
		int[] box = new int[256];
		for (int i = 0; i < 256; i++)
			box[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + box[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = box[i];
			box[i] = box[j];
			box[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + box[i]) & 0xff;
			int t = box[i];
			box[i] = box[j];
			box[j] = t;
			out[n] = (byte) (data[n] ^ box[(box[i] + box[j]) & 0xff]);
		}
		return out;
	}

	private static void print(String line) {
		System.out.println("[keyserver] " + line);
	}
}
