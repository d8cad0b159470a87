/*
 * Drives a VKMClient against a ReceiverStandIn on loopback under Robolectric and checks what it
 * sent by the lines the receiver prints. Each test starts its own receiver, logs in through
 * login() and sends mouse and key input. events() then waits for the closing key event and returns
 * the mouse and input lines in the order they were printed. tearDown logs out and stops whatever
 * the test left in the two fields.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class VKMClientTest {
	private ReceiverStandIn m_Receiver;
	private VKMClient m_Client;

	@After
	public void tearDown() {
		// In the refusal test m_Client stays null and m_Receiver is set back to null after each
		// stop, so these checks keep tearDown from acting on nothing or stopping a receiver twice.
		if (m_Client != null)
			m_Client.Logout();
		if (m_Receiver != null)
			m_Receiver.stop();
	}

	private void login() throws Exception {
		m_Receiver = ReceiverStandIn.start();
		m_Client = new VKMClient();
		assertTrue(m_Client.Login("127.0.0.1") > 0);
	}

	/** The mouse and input events the receiver printed, once the last one (an input) came. */
	private List<String> events() throws InterruptedException {
		// Only an input line ends this wait, so every caller must send a key last; if no key
		// comes, the assertion fails after five seconds.
		assertNotNull(m_Receiver.waitFor("input", 5000));
		List<String> l = new ArrayList<String>();
		// Login, announce and discovery lines are dropped, so only the mouse and input lines are
		// compared.
		for (String line : m_Receiver.lines())
			if (line.startsWith("mouse") || line.startsWith("input"))
				l.add(line);
		return l;
	}

	@Test
	public void findsReceiverLogsInDrivesMouseAndKeysLogsOut() throws Exception {
		System.setProperty(CmdClient.DISCOVER_ADDRESS_PROPERTY, "127.0.0.1");
		login();
		Vector<DevAnnounceType> found = new Vector<DevAnnounceType>();
		m_Client.Discover(found);
		assertEquals(1, found.size());
		assertEquals(InetAddress.getByName("127.0.0.1"), found.get(0).addrDevice);
		assertEquals("StandInReceiver", new String(found.get(0).Custom_Device_Name).trim());

		m_Client.OnMouseMove((byte) 5, (byte) -3);
		m_Client.OnMouseLeftDown();
		m_Client.OnMouseLeftUp();
		m_Client.OnMouseRightDown();
		m_Client.OnMouseRightUp();
		m_Client.OnKeyDownUp(VKMClient.KEY_ENTER);
		// The receiver prints bit 1 as left and bit 2 as right. A down sends its bit with no
		// motion, and an up sends all bits clear.
		assertEquals(Arrays.asList("mouse left=false right=false dx=5 dy=-3 wheel=0",
				"mouse left=true right=false dx=0 dy=0 wheel=0", "mouse left=false right=false dx=0 dy=0 wheel=0",
				"mouse left=false right=true dx=0 dy=0 wheel=0", "mouse left=false right=false dx=0 dy=0 wheel=0",
				"input type=101 code=256 value=0"), events());
		m_Client.Logout();
		// The receiver prints this only when reading the link fails, so the check shows that
		// Logout closes the connection.
		assertNotNull(m_Receiver.waitFor("link closed", 5000));
	}

	@Test
	public void aMoveBetweenDownAndUpSendsNoClick() throws Exception {
		login();
		m_Client.OnMouseLeftDown();
		m_Client.OnMouseMove((byte) 1, (byte) 2);
		m_Client.OnMouseLeftUp();
		m_Client.OnMouseRightDown();
		m_Client.OnMouseMove((byte) -1, (byte) 0);
		m_Client.OnMouseRightUp();
		m_Client.OnKeyDownUp(VKMClient.KEY_BACKSPACE);
		// The drag holds the button; each release goes alone.
		assertEquals(Arrays.asList("mouse left=true right=false dx=1 dy=2 wheel=0",
				"mouse left=false right=false dx=0 dy=0 wheel=0", "mouse left=false right=true dx=-1 dy=0 wheel=0",
				"mouse left=false right=false dx=0 dy=0 wheel=0", "input type=101 code=257 value=0"), events());
	}

	@Test
	public void rejectedOrFullLoginThrowsAndClosesTheLink() throws Exception {
		// Each refusal mode gets a fresh receiver, because the flags are set only when the
		// receiver starts.
		for (String arg : new String[] { "--reject-vkm", "--full" }) {
			m_Receiver = ReceiverStandIn.start(arg);
			try {
				new VKMClient().Login("127.0.0.1");
				fail(arg);
			} catch (WPSException e) {
				// --full makes the receiver answer 255 and --reject-vkm makes it answer 0, and
				// each must reach the caller as its own error code.
				assertEquals(arg.equals("--full") ? -6528317 : -6528301, e.getErrorCode());
			}
			// A refused login must still close its link, or this wait fails after five seconds.
			assertNotNull(m_Receiver.waitFor("link closed", 5000));
			m_Receiver.stop();
			m_Receiver = null;
		}
	}
}
