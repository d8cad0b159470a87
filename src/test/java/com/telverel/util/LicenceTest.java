package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.telverel.stubs.KeyServerStandIn;
import com.telverel.wps.CmdClient;
import com.telverel.wps.WPSClientExt;
import com.telverel.wps.WPSException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	@Test
	public void sdkClientRefusesAsExpiredForAnyCodeWithoutConnecting() throws Exception {
		// A listener on the client's command port catches any connection attempt that Login might
		// make, so the final accept can show that none was made.
		try (ServerSocket receiver = new ServerSocket()) {
			// Address reuse has to be set before bind to take effect; it lets the fixed port be
			// bound again while an earlier socket on it is still closing.
			receiver.setReuseAddress(true);
			receiver.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CmdClient.WPP_PORT));
			// With a 300 ms timeout, accept throws SocketTimeoutException instead of blocking when
			// nothing has connected.
			receiver.setSoTimeout(300);
			// The codes include zero and two non-zero values, so the refusal cannot depend on the
			// code given.
			for (int code : new int[] { 0, 1234, 650131 }) {
				try {
					new WPSClientExt(RuntimeEnvironment.getApplication(), code).Login(InetAddress.getLoopbackAddress(),
							"tester", "1234", 0, 0, 0, false);
					fail("code " + code);
				} catch (WPSException e) {
					// The refusal must carry this exact error code and a message naming the
					// expiry, for every code in the loop.
					assertEquals(-6527006, e.getErrorCode());
					assertTrue(e.getMessage(), e.getMessage().contains("SDK expired on: 2013/12/31"));
				}
			}
			try {
				// A Login that had connected would leave a pending connection here, and accept
				// would return at once instead of timing out.
				receiver.accept().close();
				fail("a connection was opened");
			} catch (SocketTimeoutException e) {
			}
		}
	}

	@Test
	public void licenceCheckRefusesWithoutAWellFormedRecordedKey() {
		Context c = RuntimeEnvironment.getApplication();
		// With nothing recorded under the code, the check refuses.
		assertFalse(LicenseTypeTool.verifyLicenseType(c, 1234));
		// Stores a key under "key_" plus the code; its characters are outside the key alphabet,
		// and the check must still refuse it.
		c.getSharedPreferences(LicenseTypeTool.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("key_1234", "!!!!-1111-2222-3333-4444-55!!!!").commit();
		assertFalse(LicenseTypeTool.verifyLicenseType(c, 1234));
	}

	@Test
	public void verifyKeyRejectsLengthDashesProductAndOS() {
		// The product part is Base64 of product id, OS id and two more: "XXAD12" and "WDIO12".
		String[][] cases = { { "WFhB-1111-2222-3333-4444-555RDEy", "The key length is not correct." },
				{ "WFhB1-111-2222-3333-4444-55RDEy", "The key format is not correct." },
				{ "WFhB-1111-2222-3333-4444-55RDEy", "The key is not correct. (PID)" },
				{ "V0RJ-1111-2222-3333-4444-55TzEy", "The key is not correct. (OSID)" } };
		// Each case fails exactly one check in turn: the first key is one character longer than
		// the others, the second keeps the length but moves a dash, and the message must name the
		// check that failed.
		for (String[] k : cases) {
			KeyClient kc = new KeyClient(k[0], KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(),
					LicenseTypeTool.PRODUCT_TYPE);
			assertFalse(k[0], kc.verifyKey());
			assertEquals(k[1], kc.getMessage());
		}
	}

	@Test
	public void keyServerRefusesTheConnection() throws Exception {
		KeyServerStandIn server = KeyServerStandIn.start(0, KeyClient.getDefaultRC4Key());
		KeyClient kc = new KeyClient("127.0.0.1", server.getPort(), "WFhB-1111-2222-3333-4444-55RDEy",
				"tester@mail.example", "uuid-1", KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(),
				LicenseTypeTool.PRODUCT_TYPE);
		try {
			// startConn answers 1 when the server refuses; the message names either the failed
			// authentication or a timeout.
			assertEquals(1, kc.startConn());
			assertTrue(kc.getMessage(), "Failed in initial authentication.".equals(kc.getMessage())
					|| "Timeout.".equals(kc.getMessage()));
		} finally {
			// Closing the client before stopping the server releases both, even when an assertion
			// fails.
			kc.close();
			server.stop();
		}
	}
}
