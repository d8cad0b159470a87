/*
 * Plays media through DlnaMopSender against ReceiverStandIn, over its own link or over DLNA when
 * the receiver is started with "--dlna". The tests check status changes, the receiver's printed
 * lines, the sender's log, and the stop reasons recorded by an OnStopVideo override. login starts
 * the receiver first and then connects a new sender; tearDown releases whichever sender and
 * receiver a test left running.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {
	private ReceiverStandIn m_Receiver;
	private DlnaMopSender m_Sender;
	/**
	 * Holds the first byte of each STOP_INFO, so tests can wait for a stop and check its reason.
	 */
	private final LinkedBlockingQueue<Byte> m_Stops = new LinkedBlockingQueue<Byte>();

	@After
	public void tearDown() {
		if (m_Sender != null)
			m_Sender.Release();
		if (m_Receiver != null)
			m_Receiver.stop();
	}

	private void login(String... receiverArgs) throws Exception {
		m_Receiver = ReceiverStandIn.start(receiverArgs);
		m_Sender = new DlnaMopSender() {
			@Override
			public void OnStopVideo(byte STOP_INFO[]) {
				// The base handling runs first, then the reason byte is queued.
				super.OnStopVideo(STOP_INFO);
				m_Stops.add(STOP_INFO[0]);
			}
		};
		m_Sender.Login(InetAddress.getLoopbackAddress(), "tester", "1234", 0, 0, 0, false);
	}

	/** A "video" of n bytes (the receiver stand-in plays 1000 bytes a second). */
	private static String clip(int n) throws IOException {
		File f = File.createTempFile("clip", ".mp4");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[n]);
		}
		return f.getPath();
	}

	private static boolean logged(String text) {
		// Needs an exact match of a whole AWSENDER log message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AWSENDER"))
			if (item.msg.equals(text))
				return true;
		return false;
	}

	private void assertPrinted(String text) throws InterruptedException {
		assertNotNull("receiver printed " + text, m_Receiver.waitFor(text, 5000));
	}

	/** Pause, seek, volume and mute answer from the receiver's state, whichever way the play goes. */
	private void controlPlay(int nDuration) throws Exception {
		// Duration and progress come from the receiver, so the same checks hold on both links.
		assertEquals(nDuration, m_Sender.GetMediaDuration());
		assertTrue(m_Sender.IsGetMediaProgress());
		m_Sender.PauseResumeVideoFile();
		assertEquals(WPSClient.STATUS.STATUS_PAUSE_FILE_STREAM, m_Sender.GetStatus());
		m_Sender.SeekVideoFile(3);
		assertEquals(3, m_Sender.GetMediaProgress());
		m_Sender.PauseResumeVideoFile();
		assertEquals(WPSClient.STATUS.STATUS_PLAY_FILE_STREAM, m_Sender.GetStatus());
		// Out-of-range volume requests are clamped to the maximum and minimum levels.
		m_Sender.SetVolLevel(1000);
		assertEquals(m_Sender.GetMaxVolLevel(), m_Sender.GetVolLevel());
		m_Sender.SetVolLevel(-1000);
		assertEquals(m_Sender.GetMinVolLevel(), m_Sender.GetVolLevel());
		// A new play starts unmuted, and one toggle mutes it.
		assertEquals(0, m_Sender.GetMuteState());
		m_Sender.MuteUnmuteVolume();
		assertEquals(1, m_Sender.GetMuteState());
	}

	@Test
	public void playsFileOverReceiverLinkAndStops() throws Exception {
		login();
		// Without "--dlna" the receiver offers no renderer, and the file goes over the receiver
		// link.
		assertFalse(m_Sender.IsSupportDLNA());
		assertEquals(0, m_Sender.PlayVideoFile(clip(50000), true, false));
		assertEquals(WPSClient.STATUS.STATUS_PLAY_FILE_STREAM, m_Sender.GetStatus());
		assertPrinted("got 50000 bytes");
		controlPlay(50);
		m_Sender.StopVideoFile();
		assertEquals(WPSClient.STATUS.STATUS_CONNECTED, m_Sender.GetStatus());
		assertPrinted("media STOP");
		// Stopping also ends progress reporting.
		assertFalse(m_Sender.IsGetMediaProgress());
		// A URI goes to the receiver as it is.
		m_Sender.PlayMediaUri("http://media.example/clip.mp4", 0);
		// The receiver prints the URI unchanged.
		assertPrinted("media PLAY_URI 0 http://media.example/clip.mp4 -> 0");
		assertEquals(WPSClient.STATUS.STATUS_PLAY_FILE_STREAM, m_Sender.GetStatus());
	}

	@Test
	public void playsOverDlnaWhenReceiverHasRendererAndRendererStopReachesSender() throws Exception {
		login("--dlna");
		assertTrue(m_Sender.IsSupportDLNA());
		assertEquals(0, m_Sender.PlayVideoFile(clip(20000), false, false));
		assertEquals(WPSClient.STATUS.STATUS_PLAY_FILE_STREAM, m_Sender.GetStatus());
		// The receiver's renderer is offered the file of 20000 bytes, from the loopback address.
		assertPrinted("dlna FILE 0 20000 127.0.0.1");
		assertPrinted("got 20000 bytes");
		controlPlay(20);
		// On DLNA, the seek in controlPlay reaches the renderer.
		assertPrinted("dlna SEEK 3");
		m_Receiver.command("stopvideo");
		// A stop started by the receiver arrives with reason 0 and returns the sender to
		// connected.
		assertEquals(Byte.valueOf((byte) 0), m_Stops.poll(5, TimeUnit.SECONDS));
		assertEquals(WPSClient.STATUS.STATUS_CONNECTED, m_Sender.GetStatus());
		// The renderer goes away: DlnaMopSender hands that to the base OnStopVideo (reason 2).
		m_Receiver.stop();
		long end = System.currentTimeMillis() + 5000;
		// Polls the log for up to 5 s.
		while (!logged("WPSClient:: OnStopVideo 2") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(logged("WPSClient:: OnStopVideo 2"));
	}

	@Test
	public void dlnaModeLastsOneConnection() throws Exception {
		login("--dlna");
		assertTrue(m_Sender.IsSupportDLNA());
		// After logout the receiver is replaced by one without a renderer.
		m_Sender.Logout();
		m_Receiver.stop();
		m_Receiver = ReceiverStandIn.start();
		m_Sender.Login(InetAddress.getLoopbackAddress(), "tester", "1234", 0, 0, 0, false);
		// DLNA support is found again at each login, so the next connection goes over the receiver
		// link.
		assertFalse(m_Sender.IsSupportDLNA());
		assertEquals(0, m_Sender.PlayAudioFile(clip(300), false));
		assertPrinted("got 300 bytes");
	}

	@Test
	public void playErrorsAndReceiverEndOfPlay() throws Exception {
		m_Sender = new DlnaMopSender();
		try {
			// Playing before login must throw this error code.
			m_Sender.PlayVideoFile(clip(10), false, false);
			fail("played while not logged in");
		} catch (WPSException e) {
			assertEquals(-6528306, e.getErrorCode());
		}
		// Released here because login replaces m_Sender with a new sender.
		m_Sender.Release();
		login();
		try {
			m_Sender.PlayAudioFile(new File("no-such-file.mp3").getAbsolutePath(), false);
			fail("played a missing file");
		} catch (WPSException e) {
			// A missing file gives its own error code.
			assertEquals(-6528326, e.getErrorCode());
		}
		// The receiver ends the play by itself: the sender leaves the file-stream states.
		m_Sender.PlayAudioFile(clip(300), false);
		assertEquals(Byte.valueOf((byte) 0), m_Stops.poll(5, TimeUnit.SECONDS));
		assertEquals(WPSClient.STATUS.STATUS_CONNECTED, m_Sender.GetStatus());
	}
}
