package com.telverel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.telverel.official.wifidoc.R;
import com.telverel.wps.DLCAP_IB_FUNC;
import com.telverel.wps.DLCapCore;
import com.telverel.wps.Global;
import com.telverel.wps.IMAGE_BLOCK;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CaptureSetupTest {
	/** Runs the main looper (where the view is captured) until done holds. */
	static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static Thread inBackground(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	@After
	public void backToTheFramebuffer() {
		WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_FB0);
	}

	@Test
	public void virtualScreenCapturesTheViewAndSavesItAsJpeg() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		View view = new View(c);
		view.setBackgroundColor(0xff3366cc);
		// attached to a window, as on the device, the view's drawing cache has 32-bit pixels
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view, new ViewGroup.LayoutParams(64, 48));
		ShadowLooper.idleMainLooper();
		VirtualFBImpl fb = new VirtualFBImpl();
		fb.SetResource(view);
		fb.SetFormat(VirtualFBImpl.HAL_PIXEL_FORMAT_RGBA_8888);
		assertTrue(Tools.initCapMethod(c, true));

		AtomicReference<int[]> first = new AtomicReference<>();
		AtomicReference<byte[]> pixels = new AtomicReference<>();
		DLCapCore cap = new DLCapCore();
		cap.SetBitCount((short) 32);
		cap.Open(new DLCAP_IB_FUNC() {
			public int performFunction(IMAGE_BLOCK ib, byte[] p) {
				if (first.get() == null && ib.rectIB.left >= 0) {
					pixels.set(ib.pFB.array().clone());
					first.set(new int[] { ib.rectIB.left, ib.rectIB.top, ib.rectIB.right, ib.rectIB.bottom });
				}
				return 0;
			}
		}, null, 64, 48);
		cap.Start();
		idleUntil(() -> first.get() != null);
		Thread closing = inBackground(cap::Close);
		idleUntil(() -> !closing.isAlive());
		assertArrayEquals(new int[] { 0, 0, 63, 47 }, first.get());
		// every pixel is the view's colour, in the byte order this host's bitmaps copy out
		Bitmap colour = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		colour.eraseColor(0xff3366cc);
		ByteBuffer expected = ByteBuffer.allocate(64 * 48 * 4);
		colour.copyPixelsToBuffer(expected);
		assertArrayEquals(expected.array(), Arrays.copyOf(pixels.get(), 64 * 48 * 4));

		File dir = new File(Environment.getExternalStorageDirectory(), "shots");
		dir.mkdirs();
		Thread saving = inBackground(() -> VirtualFBImpl.SaveView(view, "shots"));
		idleUntil(() -> !saving.isAlive());
		File[] jpgs = dir.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, jpgs.length);
		Bitmap saved = BitmapFactory.decodeFile(jpgs[0].getPath());
		assertNotNull(saved);
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
	}

	@Test
	public void installCopiesCaptureServerAndKeyLayout() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Tools.installCapMethodForGingerbreadAbove(c);
		File cap = new File(c.getFilesDir(), "awscreencap"), idc = new File(c.getFilesDir(), "qwerty_awind.idc");
		try (InputStream jb42 = c.getResources().openRawResource(R.raw.awscreencap_jb42);
				InputStream layout = c.getResources().openRawResource(R.raw.qwerty_awind)) {
			assertArrayEquals(jb42.readAllBytes(), Files.readAllBytes(cap.toPath()));
			assertArrayEquals(layout.readAllBytes(), Files.readAllBytes(idc.toPath()));
		}
	}
}
