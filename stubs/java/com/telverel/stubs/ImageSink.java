/*
 * Part of the receiver STAND-IN (see ReceiverStandIn): takes the image blocks that come to its
 * image port (com.telverel.wps.IBClient's messages), puts the blocks of a frame together and writes
 * the latest frame as frame.png in the receiver's out dir, printing a line per block and one with
 * the file's path per frame.
 */
package com.telverel.stubs;

import com.telverel.wps.IBClient;

import io.airlift.compress.lzo.LzoDecompressor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

class ImageSink {
	private final ReceiverStandIn m_Receiver;

	ImageSink(ReceiverStandIn receiver) {
		m_Receiver = receiver;
	}

	void receive(DataInputStream in) throws IOException {
		BufferedImage frame = null;
		try {
			while (true) {
				if (in.readInt() != IBClient.MAGIC)
					throw new IOException("not an image block");
				int width = in.readInt(), height = in.readInt();
				int left = in.readInt(), top = in.readInt(), right = in.readInt(), bottom = in.readInt();
				int serial = in.readShort(), total = in.readShort();
				int flags = in.readByte(), kind = in.readByte(), format = in.readByte();
				int[] order = { in.readByte(), in.readByte(), in.readByte() };
				byte[] raw = new byte[in.readInt()];
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				m_Receiver.print("image block " + serial + "/" + total + " rect " + left + "," + top + "-" + right + ","
						+ bottom + ((flags & IBClient.FLAG_REFRESH) != 0 ? " refresh" : "")
						+ ((flags & IBClient.FLAG_CLEAR) != 0 ? " clear" : "")
						+ (kind == IBClient.KIND_JPEG ? " jpeg " : " lzo ") + data.length + " bytes");
				if (kind == IBClient.KIND_JPEG) {
					frame = ImageIO.read(new ByteArrayInputStream(data));
					if (frame == null) {
						m_Receiver.print("image block: not a JPEG");
						continue;
					}
				} else {
					if (frame == null || frame.getWidth() != width || frame.getHeight() != height
							|| (flags & IBClient.FLAG_CLEAR) != 0)
						frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					new LzoDecompressor().decompress(data, 0, data.length, raw, 0, raw.length);
					paint(frame, raw, left, top, right, bottom, format, order);
				}
				if (serial == total)
					write(frame);
			}
		} catch (EOFException e) {
			m_Receiver.print("image stream closed");
		}
	}

	/** Puts the rectangle's pixels (COLOR_FORMAT ordinal: 1 is 16-bit 555, 2 is 565, else 32-bit) into the frame. */
	private static void paint(BufferedImage frame, byte[] raw, int left, int top, int right, int bottom, int format,
			int[] order) {
		int bpp = format == 1 || format == 2 ? 2 : 4;
		int i = 0;
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++, i += bpp) {
				int r, g, b;
				if (bpp == 4) {
					r = raw[i + order[0]] & 0xff;
					g = raw[i + order[1]] & 0xff;
					b = raw[i + order[2]] & 0xff;
				} else {
					int v = (raw[i] & 0xff) | (raw[i + 1] & 0xff) << 8;
					boolean b565 = format == 2;
					r = (v >> (b565 ? 11 : 10) & 31) * 255 / 31;
					g = b565 ? (v >> 5 & 63) * 255 / 63 : (v >> 5 & 31) * 255 / 31;
					b = (v & 31) * 255 / 31;
				}
				if (x < frame.getWidth() && y < frame.getHeight())
					frame.setRGB(x, y, r << 16 | g << 8 | b);
			}
		}
	}

	private void write(BufferedImage frame) throws IOException {
		File png = new File(m_Receiver.m_OutDir, "frame.png");
		File tmp = new File(m_Receiver.m_OutDir, "frame.png." + Thread.currentThread().getId());
		ImageIO.write(frame, "png", tmp);
		Files.move(tmp.toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		m_Receiver.print("frame " + png.getPath());
	}
}
