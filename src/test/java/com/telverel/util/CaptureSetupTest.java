/*
 * Robolectric tests of VirtualFBImpl saving and capturing a view, and of Tools installing its
 * capture files. SaveView and DLCapCore.Close run on worker threads while the test idles the main
 * looper, where the view is drawn, until each worker finishes. The capture test sets a resource
 * and format on VirtualFBImpl, calls Tools.initCapMethod, then opens and starts DLCapCore with a
 * callback that records frames. After each test the server type goes back to FB_SERVER_FB0, so the
 * next test starts from that setting.
 */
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
import android.widget.LinearLayout;

import com.telverel.official.wifidoc.R;
import com.telverel.wps.DLCAP_IB_FUNC;
import com.telverel.wps.DLCapCore;
import com.telverel.wps.Global;
import com.telverel.wps.IMAGE_BLOCK;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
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
		// Allows at most 500 rounds of 10 ms, about five seconds, before the final assert fails.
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

	/** Saves the view from a worker thread and gives the one JPEG that it wrote in dir. */
	static Bitmap save(View v, File dir) throws Exception {
		// Emptying dir first means the single-.jpg check below refers to this save alone.
		for (File f : dir.listFiles())
			f.delete();
		// SaveView gets only the folder's name; the test's dir is that folder under external
		// storage.
		Thread saving = inBackground(() -> VirtualFBImpl.SaveView(v, dir.getName()));
		idleUntil(() -> !saving.isAlive());
		File[] jpgs = dir.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, jpgs.length);
		Bitmap saved = BitmapFactory.decodeFile(jpgs[0].getPath());
		assertNotNull(saved);
		return saved;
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
		View other = new View(c);
		other.setBackgroundColor(0xffcc3333);
		// attached to a window, as on the device, the views' drawing caches have 32-bit pixels
		LinearLayout views = new LinearLayout(c);
		views.addView(view, new LinearLayout.LayoutParams(64, 48));
		views.addView(other, new LinearLayout.LayoutParams(40, 30));
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(views);
		ShadowLooper.idleMainLooper();
		File dir = new File(Environment.getExternalStorageDirectory(), "shots");
		dir.mkdirs();
		// A save before any capture was set up (no capture handler yet) is as big as its view.
		Field handler = VirtualFBImpl.class.getDeclaredField("m_handler");
		handler.setAccessible(true);
		// m_handler is static, so set(null, null) clears it for the whole class, whatever an
		// earlier test left there.
		handler.set(null, null);
		Bitmap saved = save(other, dir);
		// 40×30 is the layout size of other, so the saved image has that view's size.
		assertEquals(40, saved.getWidth());
		assertEquals(30, saved.getHeight());

		VirtualFBImpl fb = new VirtualFBImpl();
		fb.SetResource(view);
		fb.SetFormat(VirtualFBImpl.HAL_PIXEL_FORMAT_RGBA_8888);
		// Called after the resource and format are set, and asserted true so a failed setup stops
		// the test before capture starts.
		assertTrue(Tools.initCapMethod(c, true));

		AtomicReference<int[]> first = new AtomicReference<>();
		AtomicReference<byte[]> pixels = new AtomicReference<>();
		AtomicInteger frames = new AtomicInteger();
		DLCapCore cap = new DLCapCore();
		cap.SetBitCount((short) 32);
		cap.Open(new DLCAP_IB_FUNC() {
			public int performFunction(IMAGE_BLOCK ib, byte[] p) {
				// Only blocks with a left edge of 0 or more have their pixels copied; every block
				// adds to the frame count.
				if (ib.rectIB.left >= 0) {
					// Copied so that later frames can't change the pixels checked at the end.
					pixels.set(ib.pFB.array().clone());
					// compareAndSet keeps the rectangle of the first such frame only.
					first.compareAndSet(null, new int[] { ib.rectIB.left, ib.rectIB.top, ib.rectIB.right, ib.rectIB.bottom });
				}
				frames.incrementAndGet();
				return 0;
			}
		}, null, 64, 48);
		cap.Start();
		idleUntil(() -> first.get() != null);
		// The other view saved while the capture runs: the later frames are still of the captured view.
		assertEquals(40, save(other, dir).getWidth());
		int after = frames.get();
		// Waits for more than five further frames after the save, which shows the capture keeps
		// running.
		idleUntil(() -> frames.get() > after + 5);
		// Close runs on a worker, and the looper is idled until it returns, as with SaveView.
		Thread closing = inBackground(cap::Close);
		idleUntil(() -> !closing.isAlive());
		assertArrayEquals(new int[] { 0, 0, 63, 47 }, first.get());
		// every pixel is the view's colour, in the byte order this host's bitmaps copy out
		Bitmap colour = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		colour.eraseColor(0xff3366cc);
		ByteBuffer expected = ByteBuffer.allocate(64 * 48 * 4);
		colour.copyPixelsToBuffer(expected);
		// Only the first 64*48*4 bytes, four per pixel, are compared.
		assertArrayEquals(expected.array(), Arrays.copyOf(pixels.get(), 64 * 48 * 4));
	}

	@Test
	public void installCopiesCaptureServerAndKeyLayout() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Writes awscreencap and qwerty_awind.idc into the app's files folder; the asserts compare
		// them byte for byte with the raw resources awscreencap_jb42 and qwerty_awind.
		Tools.installCapMethodForGingerbreadAbove(c);
		File cap = new File(c.getFilesDir(), "awscreencap"), idc = new File(c.getFilesDir(), "qwerty_awind.idc");
		try (InputStream jb42 = c.getResources().openRawResource(R.raw.awscreencap_jb42);
				InputStream layout = c.getResources().openRawResource(R.raw.qwerty_awind)) {
			assertArrayEquals(jb42.readAllBytes(), Files.readAllBytes(cap.toPath()));
			assertArrayEquals(layout.readAllBytes(), Files.readAllBytes(idc.toPath()));
		}
	}
}
