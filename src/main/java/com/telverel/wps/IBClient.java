package com.telverel.wps;

import android.graphics.Bitmap;
import android.util.Log;

import io.airlift.compress.lzo.LzoCompressor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Sends image blocks to the receiver's image port. Each block is one message (big-endian):
 * int MAGIC, int frame width, int frame height, int left, top, right, bottom (inclusive),
 * short serial, short total, byte flags (FLAG_REFRESH, FLAG_CLEAR), byte kind (KIND_LZO: the
 * rectangle's pixels, rows packed, LZO-compressed; KIND_JPEG: the whole frame as a JPEG file),
 * byte colour format (FrameBufferBase.COLOR_FORMAT ordinal), three bytes: where red, green and blue
 * are in a 32-bit pixel (16-bit pixels are little-endian, red in the high bits), int length of the
 * pixels unpacked, int length of the data, the data.
 */
public class IBClient {
	public enum IB_FORMAT {
		LZO_FMT
	}

	public enum TRI_BOOL {
		TB_FALSE, TB_TRUE, TB_DEFAULT
	}

	public static final int MAGIC = 0x49424C4B;
	public static final int FLAG_REFRESH = 1;
	public static final int FLAG_CLEAR = 2;
	public static final int KIND_LZO = 1;
	public static final int KIND_JPEG = 2;
	/** The screen's 32-bit frames: DLCapCore hands them as B, G, R, A. */
	public static final byte[] ORDER_BGRA = { 2, 1, 0 };

	private final WPSClient m_Client;
	private final byte[] m_Order;
	private final LzoCompressor m_Lzo = new LzoCompressor();
	private Socket m_Socket = null;
	private DataOutputStream m_Out = null;
	private volatile boolean m_bClosed = false;
	private boolean m_bReported = false;
	private int m_nWidth, m_nHeight, m_nStride;
	private byte[] m_Raw = new byte[0];
	private byte[] m_Packed = new byte[0];

	public IBClient(WPSClient client, byte[] order) {
		m_Client = client;
		m_Order = order;
	}

	/** Where red, green and blue are in the pixels of a view's drawing cache (ARGB_8888). */
	public static byte[] ViewPixelOrder() {
		Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF102030);
		ByteBuffer bb = ByteBuffer.allocate(4);
		bm.copyPixelsToBuffer(bb);
		bm.recycle();
		byte[] order = new byte[3];
		for (byte i = 0; i < 4; i++) {
			int v = bb.get(i);
			if (v == 0x10 || v == 0x20 || v == 0x30)
				order[v / 0x10 - 1] = i;
		}
		return order;
	}

	/** Connects to the image port; width and height are the frame's, nStride the pixels of a row of pFB. */
	public void Open(InetAddress addr, int nPort, int nWidth, int nHeight, int nStride) throws WPSException {
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_nStride = nStride;
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(addr, nPort), 3000);
			s.setTcpNoDelay(true);
			m_Out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
			m_Socket = s;
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e2) {
			}
			throw new WPSException(-6528304, "image port " + nPort, null, e);
		}
	}

	/** Sends one block; -1 when it could not (the client hears OnSendIBError once). */
	public int Send(IMAGE_BLOCK ib) {
		if (ib.rectIB.left < 0)
			return 0; // nothing changed in this frame
		if (m_bClosed || m_Out == null)
			return -1;
		try {
			ByteBuffer fb = ib.pFB;
			int kind, nRaw, nData;
			byte[] data;
			if (Global.bGetFrameDirectly) {
				// The capture wrote a JPEG of the whole frame; none yet when it does not start with SOI.
				if (fb.limit() < 2 || fb.get(0) != (byte) 0xFF || fb.get(1) != (byte) 0xD8)
					return 0;
				kind = KIND_JPEG;
				data = fb.array();
				nRaw = nData = fb.limit();
			} else {
				kind = KIND_LZO;
				int bpp = ib.nColorFormat == FrameBufferBase.COLOR_FORMAT.CF_16BPP_565
						|| ib.nColorFormat == FrameBufferBase.COLOR_FORMAT.CF_16BPP_0555 ? 2 : 4;
				int rowBytes = (ib.rectIB.right - ib.rectIB.left + 1) * bpp;
				int rows = ib.rectIB.bottom - ib.rectIB.top + 1;
				nRaw = rowBytes * rows;
				if (m_Raw.length < nRaw) {
					m_Raw = new byte[nRaw];
					m_Packed = new byte[m_Lzo.maxCompressedLength(nRaw)];
				}
				byte[] src = fb.array();
				for (int y = 0; y < rows; y++)
					System.arraycopy(src, ((ib.rectIB.top + y) * m_nStride + ib.rectIB.left) * bpp, m_Raw, y * rowBytes,
							rowBytes);
				nData = m_Lzo.compress(m_Raw, 0, nRaw, m_Packed, 0, m_Packed.length);
				data = m_Packed;
			}
			DataOutputStream out = m_Out;
			out.writeInt(MAGIC);
			out.writeInt(m_nWidth);
			out.writeInt(m_nHeight);
			out.writeInt(ib.rectIB.left);
			out.writeInt(ib.rectIB.top);
			out.writeInt(ib.rectIB.right);
			out.writeInt(ib.rectIB.bottom);
			out.writeShort(ib.usIbSerialNum);
			out.writeShort(ib.usIbTotalNum);
			out.writeByte((ib.bRefresh ? FLAG_REFRESH : 0) | (ib.bClear ? FLAG_CLEAR : 0));
			out.writeByte(kind);
			out.writeByte(ib.nColorFormat.ordinal());
			out.write(m_Order);
			out.writeInt(nRaw);
			out.writeInt(nData);
			out.write(data, 0, nData);
			out.flush();
			return 0;
		} catch (IOException | RuntimeException e) {
			Log.e("AWSENDER", "IBClient:: Send " + e);
			synchronized (this) {
				if (m_bClosed || m_bReported)
					return -1;
				m_bReported = true;
			}
			// Not on the capture thread: the stop that follows waits for that thread to end.
			new Thread("OnSendIBError") {
				@Override
				public void run() {
					m_Client.OnSendIBError();
				}
			}.start();
			return -1;
		}
	}

	public void Close() {
		synchronized (this) {
			m_bClosed = true;
		}
		if (m_Socket != null) {
			try {
				m_Socket.close();
			} catch (IOException e) {
			}
		}
	}
}
