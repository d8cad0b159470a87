package com.telverel.official.wifidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildJobsTest {
	@Test
	public void createMyBitmapMakesOpaquePixelsAndNullForNoData() {
		Bitmap bm = MyBitmap.createMyBitmap(new byte[] { 0x11, 0x22, 0x33, (byte) 0xff, 0, 0x10 }, 2, 1);
		assertEquals(2, bm.getWidth());
		assertEquals(0xff112233, bm.getPixel(0, 0));
		assertEquals(0xffff0010, bm.getPixel(1, 0));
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
}
