/*
 * Drives the photo viewer, the document viewer and camera projection end to end against
 * ReceiverStandIn, which writes the latest received frame to frame.png and answers text commands.
 * Global.wpsClient is the static client that the activities and the key helper all use. login must
 * run before any receiver command, and setUp points the Office folders into the temporary root.
 * tearDown releases the client and clears the static fields, so no test sees another's client,
 * contexts or frame flags.
 */
package com.telverel.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.official.wifidoc.Global;
import com.telverel.official.wifidoc.R;
import com.telverel.official.wifidoc.WPSClientAdapter;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.stubs.ReceiverStandIn;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.CmdClient;
import com.telverel.wps.WPSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePlayTest {
	/**
	 * The rule gives each test a fresh folder and deletes it afterwards, together with the
	 * receiver output and the Office folders placed inside it.
	 */
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();
	/**
	 * Stays null in tests that never call login, which is why tearDown checks it.
	 */
	private ReceiverStandIn m_Receiver;
	private File m_Out;

	@Before
	public void setUp() throws Exception {
		m_Out = m_Tmp.newFolder("receiver");
		// Pointing the page and thumbnail folders into the temporary root keeps the document pages
		// that DocViewer writes inside the per-test folder.
		Global.OfficePlayFolder = m_Tmp.getRoot() + "/.OfficePlay";
		Global.OfficeThumbFolder = m_Tmp.getRoot() + "/.OfficeThumb";
	}

	@After
	public void tearDown() {
		// Release runs before the field is cleared, so a client that is still connected is shut
		// down rather than dropped.
		if (Global.wpsClient != null)
			Global.wpsClient.Release();
		if (m_Receiver != null)
			m_Receiver.stop();
		Global.wpsClient = null;
		// The viewer contexts are static; clearing them stops a later test's activities from
		// reaching a destroyed one.
		Global.m_DocViewerContext = Global.m_PhotoViewerContext = Global.m_ShotAndShowContext = null;
		// The camera test waits for bGetFrameDirectly to fall, so both frame flags start false in
		// every test.
		com.telverel.wps.Global.bGetFrameDirectly = com.telverel.wps.Global.bUseCameraJpegCap = false;
	}

	private void login() throws Exception {
		m_Receiver = ReceiverStandIn.start("--out", m_Out.getPath());
		Global.wpsClient = new WPSClientAdapter();
		// Uses the default colour format when the framebuffer reports 32 bits per pixel, and RGB
		// 565 otherwise.
		Global.wpsClient.Set16BitFormat(
				WPSUtilJniWrapper.getFBBPP() == 32 ? WPSClient.CF_DEFAULT : WPSClient.CF_16BPP_565);
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "tester", "1234", 20, 30, 20, false);
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls for up to 15 s. Each round idles the main looper, so UI work posted by other
		// threads runs before the next check, and the wait fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Waits until the receiver's latest frame is about rgb at (5, 5). */
	private void awaitFrame(final int rgb) throws Exception {
		final File png = new File(m_Out, "frame.png");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A missing frame file, or one that cannot be decoded, counts as not there yet.
				BufferedImage im = png.exists() ? ImageIO.read(png) : null;
				if (im == null)
					return false;
				int p = im.getRGB(5, 5);
				// Compares the three 8-bit channels at shifts 0, 8 and 16 with a tolerance of 40.
				// Red 0xe0 against 0xff (a difference of 31) still matches; 0x00 against 0xff does
				// not.
				for (int s = 0; s < 24; s += 8)
					if (Math.abs((p >> s & 0xff) - (rgb >> s & 0xff)) > 40)
						return false;
				return true;
			}
		});
	}

	private static File photo(File dir, String name, int rgb) throws Exception {
		// Fills a 64 x 48 image with one colour, so any pixel read back identifies the photo.
		BufferedImage im = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				im.setRGB(x, y, rgb);
		File f = new File(dir, name);
		// Always writes PNG data, whatever the file name's suffix, so "b.jpg" holds PNG bytes.
		ImageIO.write(im, "png", f);
		return f;
	}

	private static void key(int code, int value) {
		// Packs the key code as a short together with the value and hands the result to the
		// client's keyboard handler directly, with no receiver involved. Value 1 is a press and 0
		// a release.
		Global.wpsClient.OnKeyboardCommand(CmdClient.Pack((short) code, value));
	}

	private static int shown(ImageView v) {
		// Reads the top-left pixel of the shown bitmap and masks off alpha, so it compares with
		// the 24-bit colours given to photo; it needs a BitmapDrawable.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff;
	}

	@Test
	public void photoIsProjectedNextKeyFollowsEscStopsAndCloseBringsFirstScreen() throws Exception {
		File dir = m_Tmp.newFolder("photos");
		File red = photo(dir, "a.png", 0xff0000);
		photo(dir, "b.jpg", 0x0000ff);
		login();
		// The viewer opens with the red photo; the blue one sits in the same folder.
		Robolectric.buildActivity(PhotoViewer.class, new Intent().putExtra("file", red.getPath())).setup();
		ShadowLooper.idleMainLooper();

		// Playback starts only when the receiver asks for it; the first image block then carries
		// the red photo.
		m_Receiver.command("start");
		assertNotNull(m_Receiver.waitFor("image block", 10000));
		awaitFrame(0xff0000);
		assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, Global.wpsClient.GetStatus());

		// A press and a release of key 106 from the receiver must move the projection to the next
		// photo, the blue one.
		m_Receiver.command("key 106 1");
		m_Receiver.command("key 106 0");
		awaitFrame(0x0000ff);

		// The receiver's key 1 must stop the image play and close its stream.
		m_Receiver.command("key 1 1");
		m_Receiver.command("key 1 0");
		assertNotNull(m_Receiver.waitFor("stop image", 10000));
		assertNotNull(m_Receiver.waitFor("image stream closed", 10000));

		// When the receiver closes the link, the client is disconnected and the app starts the
		// device scan screen as its first screen.
		m_Receiver.command("close");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, Global.wpsClient.GetStatus());
		Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PullDownDeviceScan.class.getName(), first.getComponent().getClassName());
	}

	@Test
	public void keysTurnOnReleaseAndEscOrCtrlLeftNineStop() throws Exception {
		final AtomicInteger stops = new AtomicInteger();
		// Counting StopPlayImage calls shows each stop request without a receiver; this test never
		// logs in.
		Global.wpsClient = new WPSClientAdapter() {
			@Override
			public synchronized int StopPlayImage() {
				stops.incrementAndGet();
				return 0;
			}
		};
		File dir = m_Tmp.newFolder("photos");
		File red = photo(dir, "a.png", 0xff0000);
		photo(dir, "b.png", 0x0000ff);
		new File(dir, "c.png").mkdir(); // a folder, not a photo
		ImageView v = (ImageView) Robolectric
				.buildActivity(PhotoViewer.class, new Intent().putExtra("file", red.getPath())).setup().get()
				.findViewById(R.id.photo_view);
		ShadowLooper.idleMainLooper();

		// A press alone leaves the first photo; the release turns it.
		key(106, 1);
		assertEquals(0xff0000, shown(v));
		key(106, 0);
		assertEquals(0x0000ff, shown(v));
		// The folder named like a photo is skipped, and with nothing after the blue photo it stays
		// shown.
		key(106, 0); // no photo after the last, the folder passed by
		assertEquals(0x0000ff, shown(v));
		key(105, 0);
		assertEquals(0xff0000, shown(v));

		// A release with no matching press must not count as a stop.
		key(1, 0); // a release without its press
		// Press and release of key 1 is the first stop; the press sequence 29, 105, 10 that
		// follows is the second.
		key(1, 1);
		key(1, 0);
		key(29, 1);
		key(105, 1);
		key(10, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return stops.get() >= 2;
			}
		});
		// The extra 200 ms gives a late third stop time to arrive before the exact count is
		// checked.
		Thread.sleep(200);
		assertEquals(2, stops.get());
		// The stop keys leave the shown photo as it was.
		assertEquals(0xff0000, shown(v));
	}

	private int count(String line) {
		// Counts the receiver's printed lines that begin with the given text, so lines carrying
		// extra detail still count.
		int n = 0;
		for (String l : m_Receiver.lines())
			if (l.startsWith(line))
				n++;
		return n;
	}

	private void awaitCount(final String line, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(line) >= n;
			}
		});
	}

	@Test
	public void receiverStartAndStopKeepTheirOrderAndClosingViewerEndsItsPlay() throws Exception {
		File red = photo(m_Tmp.newFolder("photos"), "a.png", 0xff0000);
		login();
		ActivityController<PhotoViewer> photos = Robolectric
				.buildActivity(PhotoViewer.class, new Intent().putExtra("file", red.getPath())).setup();
		ShadowLooper.idleMainLooper();
		// Each start is followed at once by a stop, and the i-th stop must arrive after its start,
		// leaving the client connected rather than playing.
		for (int i = 1; i <= 10; i++) {
			m_Receiver.command("start");
			m_Receiver.command("stop");
			awaitCount("stop image", i); // the stop after the start
			assertEquals(WPSClient.STATUS.STATUS_CONNECTED, Global.wpsClient.GetStatus());
		}
		// With the order reversed, each stop comes while the client is not playing, and the start
		// that follows must leave it playing.
		for (int i = 11; i <= 20; i++) {
			m_Receiver.command("stop");
			m_Receiver.command("start");
			awaitCount("play image", i);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return WPSClient.STATUS.STATUS_PLAY_IMAGE == Global.wpsClient.GetStatus();
				}
			});
		}
		awaitFrame(0xff0000);
		assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, Global.wpsClient.GetStatus());
		// 19 = 10 stops from the first loop plus 9 from the second; the stop at i = 11 finds
		// nothing playing and sends nothing.
		assertEquals(19, count("stop image")); // none came late

		// Back from the projected viewer ends its play, without a capture error.
		photos.pause().stop().destroy();
		// Destroying the viewer sends the 20th stop.
		awaitCount("stop image", 20);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AWSENDER"))
			assertFalse(item.msg, item.msg.contains("OnCapEngineError") || item.msg.contains("OnSendIBError"));
	}

	@Test
	public void documentPagesAreMadeAndPageKeysTurnThem() throws Exception {
		File doc = m_Tmp.newFile("talk.txt");
		// Form feeds split the text into three pages; the trailing one does not make a fourth.
		Files.write(doc.toPath(), "Page one\n\tof the talk\fPage two\fPage three\f".getBytes());
		// Only a client object is needed here, as the target of the key helper; there is no login.
		Global.wpsClient = new WPSClientAdapter();
		DocViewer viewer = Robolectric.buildActivity(DocViewer.class, new Intent().putExtra("file", doc.getPath()))
				.setup().get();
		// Both state lists must read 1 for each of the three pages, that is, every page and its
		// thumbnail has been made.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DocViewer.SmallPicStateList != null && Arrays.equals(new int[] { 1, 1, 1 }, DocViewer.BigPicStatList)
						&& Arrays.equals(new int[] { 1, 1, 1 }, DocViewer.SmallPicStateList);
			}
		});
		assertTrue(new File(Global.OfficePlayFolder, "2.bmp").exists());
		assertTrue(new File(Global.OfficeThumbFolder, "2.bmp").exists());
		ShadowLooper.idleMainLooper();
		TextView label = (TextView) viewer.findViewById(R.id.doc_page_label);
		assertNotNull(((ImageView) viewer.findViewById(R.id.doc_page)).getDrawable());
		// The label shows the current page over the page count.
		assertEquals("1 / 3", label.getText().toString());

		// Keys 108 and 81 turn forward on release; 81 at the last page stays there, and 103 turns
		// back.
		key(108, 1);
		key(108, 0);
		assertEquals("2 / 3", label.getText().toString());
		key(81, 0);
		assertEquals("3 / 3", label.getText().toString());
		key(81, 0);
		assertEquals("3 / 3", label.getText().toString());
		key(103, 0);
		assertEquals("2 / 3", label.getText().toString());

		// A file the renderer cannot read: onDocumentError closes the viewer.
		final DocViewer broken = Robolectric
				.buildActivity(DocViewer.class, new Intent().putExtra("file", doc.getPath() + ".missing")).setup().get();
		// The viewer for a missing file must finish by itself.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return broken.isFinishing();
			}
		});
	}

	@Test
	public void cameraIsProjectedAsJpegFrames() throws Exception {
		login();
		ShotAndShow shot = Robolectric.buildActivity(ShotAndShow.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(VirtualFBSurfaceView) shot.findViewById(R.id.camera_view)).getFakeSurfaceHolder();
		// The fake holder's callbacks are invoked by hand so the activity sees its surface
		// created.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		// A red preview frame: Y 81, V 240, U 90
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 81);
		for (int i = 640 * 480; i < nv21.length; i += 2) {
			nv21[i] = (byte) 240;
			nv21[i + 1] = (byte) 90;
		}
		// The preview frame is handed to the camera's preview callback, which feeds the
		// projection.
		shadowOf(VirtualFBSurfaceView._camera).invokePreviewCallback(nv21);

		m_Receiver.command("start");
		// Camera frames go out as JPEG; the decoded frame must be close to red.
		assertNotNull(m_Receiver.waitFor("jpeg", 10000));
		awaitFrame(0xff0000);
		shot.stopPlayDoc();
		assertNotNull(m_Receiver.waitFor("stop image", 10000));
		// Stopping the play must clear the direct-frame flag.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !com.telverel.wps.Global.bGetFrameDirectly;
			}
		});
	}
}
