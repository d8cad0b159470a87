/*
 * Robolectric tests for three small pieces of the app: MyBitmap turning raw pixel bytes into a
 * Bitmap, the two-row on/off list of WebSlideButtonAdapter, and how PtGPlayerJniWrapper and
 * DLNAJniWrapper hand their callbacks to a registered listener. Each test builds its own objects
 * and shares no state with the others. The callback test checks return values before and after a
 * listener is set.
 */
package com.telverel.official.wifidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.telverel.util.DLNAJniWrapper;
import com.telverel.util.OnDlnaEventListener;
import com.telverel.util.OnPtGEventListener;
import com.telverel.util.PtGPlayerJniWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapAdapterCallbacksTest {
	@Test
	public void createMyBitmapMakesOpaquePixelsAndNullForNoData() {
		// Six bytes for a 2×1 image are read as two 3-byte pixels: 11 22 33 becomes 0xff112233 and
		// ff 00 10 becomes 0xffff0010, so alpha comes out full in both.
		Bitmap bm = MyBitmap.createMyBitmap(new byte[] { 0x11, 0x22, 0x33, (byte) 0xff, 0, 0x10 }, 2, 1);
		assertEquals(2, bm.getWidth());
		assertEquals(0xff112233, bm.getPixel(0, 0));
		assertEquals(0xffff0010, bm.getPixel(1, 0));
		// An empty array gives null rather than a bitmap, even though a 1×1 size is asked for.
		assertNull(MyBitmap.createMyBitmap(new byte[0], 1, 1));
	}

	@Test
	public void webSlideAdapterShowsOnThenOff() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		WebSlideButtonAdapter a = new WebSlideButtonAdapter(c);
		FrameLayout parent = new FrameLayout(c);
		assertEquals(2, a.getCount());
		assertEquals(c.getString(R.string.STR_IDX_BROWSERSLIDE_ON), ((TextView) a.getView(0, null, parent)).getText().toString());
		assertEquals(c.getString(R.string.STR_IDX_BROWSERSLIDE_OFF), ((TextView) a.getView(1, null, parent)).getText().toString());
	}

	@Test
	public void nativeCallbacksReachTheListenerOrGiveZero() {
		PtGPlayerJniWrapper ptg = new PtGPlayerJniWrapper();
		final byte[] img = new byte[] { 7 };
		// With no listener set, both callbacks return 0.
		assertEquals(0, ptg.ShowImageCB(img, (byte) 1, (byte) 0, (byte) 1, 2, 3, 4, 5, 6, 7, 8, null, 9));
		assertEquals(0, ptg.NotifyCB(1, 2, null, null));
		ptg.SetPtGEventListener(new OnPtGEventListener() {
			public int NotifyCB(int code, int p1, byte[] p2, byte[] p3) {
				return code * 10 + p1;
			}

			public int ShowImageCB(byte[] buf, byte primary, byte w, byte h, int sx, int sy, int dx, int dy, int dur,
					int mode, int size, byte[] imgBuf, int reserved) {
				// Gives 42 only if the call reached the listener with the same array instance and
				// the checked arguments unchanged, so the assert below shows the values are passed
				// straight through.
				return buf == img && primary == 1 && h == 1 && sx == 2 && size == 8 && reserved == 9 ? 42 : -1;
			}
		});
		assertEquals(42, ptg.ShowImageCB(img, (byte) 1, (byte) 0, (byte) 1, 2, 3, 4, 5, 6, 7, 8, null, 9));
		// Code 1 and p1 2 give 1*10+2 = 12.
		assertEquals(12, ptg.NotifyCB(1, 2, null, null));

		DLNAJniWrapper dlna = new DLNAJniWrapper();
		// One assert checks all three unset callbacks through their sum; with no listener each is
		// expected to give 0.
		assertEquals(0, dlna.OnStop(3) + dlna.OnDisconnect(3) + dlna.OnFindingTheDMRByIP());
		dlna.SetDlnaEventListener(new OnDlnaEventListener() {
			public int OnDisconnect(int nReason) {
				return 100 + nReason;
			}

			public int OnStop(int nReason) {
				return 200 + nReason;
			}

			public int OnFindingTheDMRByIP() {
				return 300;
			}
		});
		// The reasons 3 and 4 are added to 100 and 200, so each result shows both which method ran
		// and that its argument arrived.
		assertEquals(103, dlna.OnDisconnect(3));
		assertEquals(204, dlna.OnStop(4));
		assertEquals(300, dlna.OnFindingTheDMRByIP());
	}
}
