/*
 * Checks DLCapCore's rules for changed areas: RectAlgebra's merging of rectangles, and the image
 * blocks captured from an ImageView, whose first block is a full refresh and whose later blocks
 * cover only changed pixels, each numbered within its frame. A callback passed to Open collects
 * the blocks, from Start until Close.
 */
package com.telverel.wps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telverel.util.RECT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
	/**
	 * Turns the i-th rectangle of the list into {left, top, right, bottom} for array comparison.
	 */
	private static int[] rect(RectAlgebra ra, int i) {
		RECT r = ra.GetRectList().get(i);
		return new int[] { r.left, r.top, r.right, r.bottom };
	}

	@Test
	public void joinMergesOverlappingAndTouchingRectsAndKeepsApartOnes() {
		RectAlgebra ra = new RectAlgebra();
		ra.Join(new RECT(0, 0, 9, 9));
		ra.Join(new RECT(20, 0, 29, 9));
		assertEquals(2, ra.GetRectList().size());
		// Joining by bounding box gives 0..29 by 0..9, although the middle piece spans only rows 5
		// and 6.
		ra.Join(new RECT(10, 5, 19, 6)); // touches both: one rect
		assertEquals(1, ra.GetRectList().size());
		assertArrayEquals(new int[] { 0, 0, 29, 9 }, rect(ra, 0));
		ra.Join(new RECT(31, 0, 35, 9)); // a column apart
		ra.Join(new RECT(3, 3, 5, 5)); // inside
		assertEquals(2, ra.GetRectList().size());
		// The merged rectangle is expected at index 1, after the separate one.
		assertArrayEquals(new int[] { 0, 0, 29, 9 }, rect(ra, 1));
	}

	@Test
	public void changedRectsAtTheViewEdgesStayInsideAndAreNumberedInTheFrame() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final ImageView v = new ImageView(a);
		// MATRIX scaling with a bitmap of the view's own size maps bitmap pixels one to one onto
		// the view.
		v.setScaleType(ImageView.ScaleType.MATRIX);
		Bitmap bm = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		v.setImageBitmap(bm);
		a.setContentView(v, new ViewGroup.LayoutParams(128, 96));
		ShadowLooper.idleMainLooper();

		final LinkedBlockingQueue<int[]> blocks = new LinkedBlockingQueue<int[]>();
		DLCapCore core = new DLCapCore();
		core.SetWindowCapture(v);
		core.SetBitCount((short) 32);
		core.Open(new DLCAP_IB_FUNC() {
			public int performFunction(IMAGE_BLOCK ib, byte[] p) {
				// Blocks with a negative left edge carry no rectangle and are skipped.
				if (ib.rectIB.left >= 0)
					blocks.add(new int[] { ib.rectIB.left, ib.rectIB.top, ib.rectIB.right, ib.rectIB.bottom, ib.lBytes,
							ib.bRefresh ? 1 : 0, ib.usIbSerialNum, ib.usIbTotalNum });
				return 0;
			}
		}, null, 128, 96);
		core.Start();
		try {
			// The first block is the whole view as a refresh: 128 * 96 * 4 = 49152 bytes, block 1
			// of 1.
			assertArrayEquals(new int[] { 0, 0, 127, 95, 128 * 96 * 4, 1, 1, 1 }, blocks.poll(10, TimeUnit.SECONDS));
			Bitmap changed = bm.copy(Bitmap.Config.ARGB_8888, true);
			changed.setPixel(0, 0, Color.BLACK);
			changed.setPixel(127, 95, Color.BLACK);
			v.setImageBitmap(changed);
			int[] next;
			do {
				next = blocks.poll(10, TimeUnit.SECONDS);
				assertNotNull(next);
			} while (next[5] == 1);
			// A pixel in each corner: grown and aligned, but not past the view's edges.
			assertArrayEquals(new int[] { 0, 0, 1, 1, 2 * 2 * 4, 0, 1, 2 }, next);
			// The second corner's block, 126..127 by 94..95, is number 2 of the same frame's 2.
			assertArrayEquals(new int[] { 126, 94, 127, 95, 2 * 2 * 4, 0, 2, 2 }, blocks.poll(10, TimeUnit.SECONDS));
		} finally {
			// Close runs even after a failed assertion, ending the capture.
			core.Close();
		}
	}
}
