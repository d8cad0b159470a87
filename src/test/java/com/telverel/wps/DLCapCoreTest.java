/*
 * Runs DLCapCore over a framebuffer file written by the test: WPSUtilJniWrapper is pointed at that
 * file, and the collected blocks are checked for their rectangles and pixel bytes at full size,
 * half size, rotated, in 16 bits, and with direct grabbing and the encoder device flags. Global's
 * framebuffer path and frame flags are shared statics; each test sets them and the After method or
 * a finally block puts them back.
 */
package com.telverel.wps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverel.util.WPSUtilJniWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLCapCoreTest {
	static final int W = 64, H = 48;
	/**
	 * Written as little-endian ints, these ARGB values land in the file as BGRA bytes.
	 */
	static final int GREY = 0xff404040, BLUE = 0xff2010c0;

	/** Collects the image blocks that carry a rectangle: left, top, right, bottom, refresh, and pFB's bytes. */
	static class Blocks implements DLCAP_IB_FUNC {
		/**
		 * Each entry holds left, top, right, bottom and refresh as 0 or 1.
		 */
		final List<int[]> rects = new ArrayList<>();
		final List<byte[]> frames = new ArrayList<>();

		/**
		 * Synchronized together with size, so the count that the test thread polls reflects the
		 * lists the callback fills.
		 */
		public synchronized int performFunction(IMAGE_BLOCK ib, byte[] p) {
			if (ib.rectIB.left >= 0) {
				rects.add(new int[] { ib.rectIB.left, ib.rectIB.top, ib.rectIB.right, ib.rectIB.bottom, ib.bRefresh ? 1 : 0 });
				// Keeps a copy of pFB's whole backing array as it stands at the call.
				frames.add(ib.pFB.array().clone());
			}
			return 0;
		}

		synchronized int size() {
			return rects.size();
		}
	}

	/** The stand-in framebuffer file: "AWFB" header, then BGRA pixels; the block at x 16..23, y 8..15 is blue when changed. */
	static void writeFrame(File fb, boolean changed) throws Exception {
		// The header is 32 bytes: the four magic bytes plus seven ints.
		ByteBuffer b = ByteBuffer.allocate(32 + W * H * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put("AWFB".getBytes()).putInt(W).putInt(H).putInt(32).putInt(W * 4).putInt(16).putInt(8).putInt(0);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				b.putInt(changed && x >= 16 && x < 24 && y >= 8 && y < 16 ? BLUE : GREY);
		// Writing to a side file and moving it over the original atomically means a reader never
		// sees a half-written frame.
		File tmp = new File(fb.getPath() + ".new");
		try (FileOutputStream o = new FileOutputStream(tmp)) {
			o.write(b.array());
		}
		Files.move(tmp.toPath(), fb.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	@After
	public void backToTheDevicePath() {
		// Puts the device path back so later tests do not read the temporary file.
		Global.FB_DEF_PATH = "/dev/graphics/fb0";
		WPSUtilJniWrapper.SetFBPath(Global.FB_DEF_PATH);
	}

	static void waitFor(Blocks blocks, int n) throws Exception {
		// Waits up to 500 x 10 ms = 5 s for n blocks.
		for (int i = 0; i < 500 && blocks.size() < n; i++)
			Thread.sleep(10);
		assertTrue("image blocks: " + blocks.size(), blocks.size() >= n);
	}

	/** Captures the framebuffer file at the given output, changes the block, and gives the first two blocks. */
	static Blocks capture(int rotate, int outW, int outH, int bitCount) throws Exception {
		// Every test uses this same temporary file.
		File fb = new File(System.getProperty("java.io.tmpdir"), "fb-dlcap");
		writeFrame(fb, false);
		Global.FB_DEF_PATH = fb.getPath();
		WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_FB0);
		WPSUtilJniWrapper.SetFBPath(Global.FB_DEF_PATH);
		DLCapCore cap = new DLCapCore();
		cap.SetRotateDegree(rotate);
		cap.Set16BitRGB(true);
		cap.SetBitCount((short) bitCount);
		Blocks blocks = new Blocks();
		cap.Open(blocks, null, outW, outH);
		cap.Start();
		try {
			// The first block, the full refresh, is awaited before the change is written, so the
			// second block can only be the changed area.
			waitFor(blocks, 1);
			writeFrame(fb, true);
			waitFor(blocks, 2);
		} finally {
			cap.Close();
		}
		return blocks;
	}

	@Test
	public void fullRefreshThenOneRectangleAroundTheChange() throws Exception {
		Blocks b = capture(0, W, H, 32);
		assertArrayEquals(new int[] { 0, 0, 63, 47, 1 }, b.rects.get(0));
		// the change (16..23, 8..15), grown by one pixel and aligned to even/odd edges by DLCapCore
		assertArrayEquals(new int[] { 14, 6, 25, 17, 0 }, b.rects.get(1));
		// Block 1's buffer is the whole 64-pixel-wide frame, so pixel (x, y) is at byte (y * W +
		// x) * 4; (20, 10) lies inside the change and (30, 10) outside.
		ByteBuffer f = ByteBuffer.wrap(b.frames.get(1)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(BLUE, f.getInt((10 * W + 20) * 4));
		assertEquals(GREY, f.getInt((10 * W + 30) * 4));
	}

	@Test
	public void halfSizeRotationAndSixteenBitOutput() throws Exception {
		Blocks half = capture(0, W / 2, H / 2, 32);
		assertArrayEquals(new int[] { 0, 0, 31, 23, 1 }, half.rects.get(0));
		// At half size the change, columns 16..23 by rows 8..15, becomes 8..11 by 4..7; grown to
		// 7..12 by 3..8 and aligned, that is 6..13 by 2..9.
		assertArrayEquals(new int[] { 6, 2, 13, 9, 0 }, half.rects.get(1));

		// clockwise: the framebuffer's row y becomes column 47 - y
		Blocks turned = capture(90, H, W, 32);
		assertArrayEquals(new int[] { 0, 0, 47, 63, 1 }, turned.rects.get(0));
		assertArrayEquals(new int[] { 30, 14, 41, 25, 0 }, turned.rects.get(1));
		ByteBuffer t = ByteBuffer.wrap(turned.frames.get(1)).order(ByteOrder.LITTLE_ENDIAN);
		// Row 20, column 35 of the rotated frame is framebuffer row 47 - 35 = 12, column 20,
		// inside the blue block.
		assertEquals(BLUE, t.getInt((20 * H + 35) * 4));

		Blocks rgb565 = capture(0, W, H, 16);
		assertArrayEquals(new int[] { 14, 6, 25, 17, 0 }, rgb565.rects.get(1));
		// In 16 bits each pixel takes two bytes, so pixel (x, y) is at byte (y * W + x) * 2.
		ByteBuffer s = ByteBuffer.wrap(rgb565.frames.get(1)).order(ByteOrder.LITTLE_ENDIAN);
		// 0x20, 0x10, 0xc0 as 5-6-5 with blue in the low bits; grey 0x40 in each
		assertEquals((0x20 >> 3) << 11 | (0x10 >> 2) << 5 | (0xc0 >> 3), s.getShort((10 * W + 20) * 2) & 0xffff);
		assertEquals((0x40 >> 3) << 11 | (0x40 >> 2) << 5 | (0x40 >> 3), s.getShort((10 * W + 30) * 2) & 0xffff);
	}

	@Test
	public void directGrabbingTakesNoSizeAsTheWindowsAndStaysOffForAResizedCaptureUntilClosed() throws Exception {
		File fb = new File(System.getProperty("java.io.tmpdir"), "fb-dlcap");
		writeFrame(fb, false);
		WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_FB0);
		WPSUtilJniWrapper.SetFBPath(fb.getPath());
		// Both flags must be on for direct grabbing; the finally block turns them off again.
		Global.bGetFrameDirectly = Global.bUseH264 = true;
		DLCapCore cap = new DLCapCore();
		cap.SetBitCount((short) 32);
		try {
			// an output size of 0 is the window's own: the device node's frame goes out whole
			Blocks whole = new Blocks();
			cap.Open(whole, null, 0, 0);
			cap.Start();
			waitFor(whole, 1);
			cap.Close();
			assertArrayEquals(new int[] { 0, 0, 63, 47, 1 }, whole.rects.get(0));
			// The whole frame's bytes contain the device node's marker.
			assertTrue(new String(whole.frames.get(0), StandardCharsets.ISO_8859_1).contains("devnode"));

			// a capture at half size, stopped and started again, still sends only the change
			Blocks half = new Blocks();
			cap.Open(half, null, W / 2, H / 2);
			cap.Start();
			waitFor(half, 1);
			// Stop and Start on the same open capture keep the previous frame, so the change
			// written in between comes out as the same half-size rectangle as without direct
			// grabbing.
			cap.Stop();
			writeFrame(fb, true);
			cap.Start();
			waitFor(half, 2);
			cap.Close();
			assertArrayEquals(new int[] { 6, 2, 13, 9, 0 }, half.rects.get(1));
			// The flag is still set after Close.
			assertTrue(Global.bGetFrameDirectly);
		} finally {
			cap.Close();
			Global.bGetFrameDirectly = Global.bUseH264 = false;
		}
	}

	@Test
	public void encoderDevicesHandTheirFrameAsOneWholeBlock() throws Exception {
		File fb = new File(System.getProperty("java.io.tmpdir"), "fb-dlcap");
		writeFrame(fb, false);
		WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_FB0);
		WPSUtilJniWrapper.SetFBPath(fb.getPath());
		Object[][] devices = { { "hisi264cap", Global.Hisi264Width, Global.Hisi264Height },
				{ "mstar264cap", Global.Mstar264Width, Global.Mstar264Height }, { "devnode", W, H },
				{ "hisijpegcap", Global.HisiJpegWidth, Global.HisiJpegHeight } };
		Global.bGetFrameDirectly = true;
		try {
			for (Object[] device : devices) {
				// Exactly one device flag is on per round, and H.264 is on for every device except
				// the JPEG one.
				Global.bUseH264 = device[0] != "hisijpegcap";
				Global.bUseHisi264 = device[0] == "hisi264cap";
				Global.bUseMstar264 = device[0] == "mstar264cap";
				Global.bUseHisiJpegCap = device[0] == "hisijpegcap";
				int w = (Integer) device[1], h = (Integer) device[2];
				AtomicReference<String> frame = new AtomicReference<>();
				DLCapCore cap = new DLCapCore();
				cap.SetBitCount((short) 32);
				cap.Open(new DLCAP_IB_FUNC() {
					public int performFunction(IMAGE_BLOCK ib, byte[] p) {
						// Only a block reaching the device's own bottom-right corner counts as the
						// whole frame, and only the first such block is kept.
						if (ib.rectIB.right == w - 1 && ib.rectIB.bottom == h - 1)
							frame.compareAndSet(null, new String(ib.pFB.array(), 0, ib.pFB.limit(), StandardCharsets.ISO_8859_1));
						return 0;
					}
				}, null, w, h);
				cap.Start();
				// Waits up to 300 x 10 ms = 3 s per device.
				for (int i = 0; i < 300 && frame.get() == null; i++)
					Thread.sleep(10);
				cap.Close();
				// The frame's bytes must contain the device's name.
				assertTrue((String) device[0], frame.get() != null && frame.get().contains((String) device[0]));
			}
		} finally {
			Global.bGetFrameDirectly = Global.bUseH264 = Global.bUseHisi264 = Global.bUseMstar264 = Global.bUseHisiJpegCap = false;
		}
	}
}
