/*
 * Robolectric tests of the path from PullDownDeviceScan through Login to DocAndPicSelection, each
 * against a ReceiverStandIn started with its own options. The file also holds static helpers that
 * OpenInSelectionTest uses. Scan and login results reach the UI as posted work, so await,
 * nextStarted and awaitMessage keep idling the main looper until a started Intent or a dialog text
 * appears. setUp points discovery at loopback and clears the shared device list and the client.
 * tearDown releases the client, clears the static contexts in Global and stops the receiver if one
 * was started.
 */
package com.telverel.official.wifidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/** Find a receiver, log in to it, log out (against the receiver stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ScanLoginTest {
	ReceiverStandIn m_Receiver;

	@Before
	public void setUp() {
		// Points discovery at loopback so the scan finds the ReceiverStandIn on this host.
		System.setProperty("wps.discover.address", "127.0.0.1");
		new File("/sdcard").mkdirs();
		Global.wpsClient = null;
		// device_items is static; cleared here so receivers found in an earlier test don't change
		// the list count checked below.
		PullDownDeviceScan.device_items.clear();
	}

	@After
	public void tearDown() throws Exception {
		if (Global.wpsClient != null)
			Global.wpsClient.Release();
		Global.wpsClient = null;
		Global.m_PullDownDeviceScanContext = Global.m_LoginContext = Global.m_DocPicSelectContext = null;
		if (m_Receiver != null)
			m_Receiver.stop();
	}

	/** Runs the UI's posted work until check gives a value (not null, not false). */
	static <T> T await(Callable<T> check) throws Exception {
		// Gives a ten-second limit; each round idles the main looper, runs the check, then sleeps
		// 20 ms so background threads can post more work.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			T v = check.call();
			// A Boolean check counts as done only when it is true; any other type counts as done
			// once it is non-null.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			// Fails the test once the limit has passed, instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Login connect(Intent toLogin, String ip, String name, String code) {
		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		// A null ip keeps whatever Login filled in, so tests can check the IP left from the last
		// login or taken from a picked receiver.
		if (ip != null)
			((EditText) login.findViewById(R.id.EditTextIPAddress)).setText(ip);
		((EditText) login.findViewById(R.id.EditTextLoginName)).setText(name);
		((EditText) login.findViewById(R.id.EditTextLoginCode)).setText(code);
		// The click only starts the login; callers wait with nextStarted, awaitMessage or the
		// receiver's waitFor.
		login.findViewById(R.id.ButtonConnect).performClick();
		return login;
	}

	static Intent nextStarted(final android.app.Activity a) throws Exception {
		return await(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(a).getNextStartedActivity();
			}
		});
	}

	static void awaitMessage(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf copes with a null dialog message, which then never matches.
				return d != null && text.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
	}

	/** The scan screen once its scan is over (so no scan of it outlives the test). */
	private PullDownDeviceScan scan() throws Exception {
		final PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class).setup().get();
		final TextView state = (TextView) scan.findViewById(R.id.TextViewScanState);
		// The test waits for the no-receiver text even in tests where a receiver is then found in
		// ListViewDevices, so here it marks the end of the scan rather than an empty result.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return scan.getString(R.string.STR_IDX_NO_RECEIVER).equals(state.getText().toString());
			}
		});
		return scan;
	}

	private Intent pick(PullDownDeviceScan scan, int id, int position) {
		// The device list needs an item click; any other id is clicked as a button.
		if (id == R.id.ListViewDevices)
			shadowOf((ListView) scan.findViewById(id)).performItemClick(position);
		else
			scan.findViewById(id).performClick();
		return shadowOf(scan).getNextStartedActivity();
	}

	private int counter(String ip, String ssid) {
		// Reads how many logins were recorded for this ip and ssid pair; gives 0 when no row
		// exists yet.
		Cursor c = Global.m_ReceiverDB.rawQuery("SELECT counter FROM ReceiverDecvice WHERE ip = ? AND ssid = ?",
				new String[] { ip, ssid });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			// Closed in finally so the cursor is released even if getInt throws.
			c.close();
		}
	}

	@Test
	public void scanListsReceiverAndPickedOneLogsInWithRightCode() throws Exception {
		m_Receiver = ReceiverStandIn.start("--name", "Room 7", "--ssid", "LabNet", "--code", "4321");
		PullDownDeviceScan scan = scan();
		ListView lv = (ListView) scan.findViewById(R.id.ListViewDevices);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Room 7", lv.getAdapter().getItem(0).toString());

		Intent toLogin = pick(scan, R.id.ListViewDevices, 0);
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		// No ip is typed: the picked receiver's address fills the field, which is then disabled,
		// as the next asserts check.
		Login login = connect(toLogin, null, "Ann", "4321");
		EditText ip = (EditText) login.findViewById(R.id.EditTextIPAddress);
		assertEquals("127.0.0.1", ip.getText().toString());
		assertFalse(ip.isEnabled());

		assertNotNull(m_Receiver.waitFor("login name=Ann code=4321 accepted", 5000));
		// After the accepted login, the receiver's log also shows the forward command checked
		// here.
		assertNotNull(m_Receiver.waitFor("forward 16777217 BS_DISABLE", 5000));
		Intent next = nextStarted(login);
		assertEquals(DocAndPicSelection.class.getName(), next.getComponent().getClassName());
		assertEquals("DOC", next.getStringExtra("type"));
		// A new login opens the documents list of Global.AWINDFolder and stores the IP as the last
		// one used.
		assertEquals(Global.AWINDFolder, next.getStringExtra("folder"));
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(login.getString(R.string.PREF_IDX_LASTCONIP), null));
		// The first login for this receiver leaves a count of 1.
		assertEquals(1, counter("127.0.0.1", "LabNet"));
	}

	@Test
	public void loginByTypedIpCountsEachLoginAndBackLogsOut() throws Exception {
		m_Receiver = ReceiverStandIn.start("--ssid", "LabNet");
		PullDownDeviceScan scan = scan();
		Login login = connect(pick(scan, R.id.ButtonLoginByIP, 0), "127.0.0.1", "Ann", "1234");
		nextStarted(login);
		assertEquals(1, counter("127.0.0.1", "LabNet"));

		// The second time the last IP is filled in already.
		login = connect(pick(scan, R.id.ButtonLoginByIP, 0), null, "Ann", "1234");
		nextStarted(login);
		// Each login adds one to the same row; no second row is created.
		assertEquals(2, counter("127.0.0.1", "LabNet"));

		login = Robolectric.buildActivity(Login.class, pick(scan, R.id.ButtonLoginByIP, 0)).setup().get();
		assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.EditTextIPAddress)).getText().toString());
		// Back pressed on Login makes the app log out, as the receiver's log shows.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(m_Receiver.waitFor("logout", 5000));
	}

	@Test
	public void wrongCodeUnknownHostAndNoReceiverShowTheirErrors() throws Exception {
		m_Receiver = ReceiverStandIn.start("--code", "1234");
		// Starts Login directly rather than through the scan screen, so the IP is typed by hand.
		Intent toLogin = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("SelectDeviceIndex", -1);
		Login login = connect(toLogin, "127.0.0.1", "Bob", "9999");
		assertNotNull(m_Receiver.waitFor("login name=Bob code=9999 rejected", 5000));
		// The dialog text is built from the name and code that were entered.
		awaitMessage("Login rejected. Name: Bob, code: 9999");

		((EditText) login.findViewById(R.id.EditTextIPAddress)).setText("receiver.invalid");
		login.findViewById(R.id.ButtonConnect).performClick();
		awaitMessage(login.getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN));

		// With the receiver stopped, a valid address gets no answer, and this shows a different
		// message from the unknown-host case.
		m_Receiver.stop();
		((EditText) login.findViewById(R.id.EditTextIPAddress)).setText("127.0.0.1");
		login.findViewById(R.id.ButtonConnect).performClick();
		awaitMessage(login.getString(R.string.STR_IDX_NOIPADDR));
	}

	@Test
	public void pickedReceiverWithoutCodeIsLoggedInByItself() throws Exception {
		// With --no-code, Login hides the IP, code and connect views and logs in on its own; the
		// receiver logs the code as 5885.
		m_Receiver = ReceiverStandIn.start("--no-code");
		PullDownDeviceScan scan = scan();
		Login login = Robolectric.buildActivity(Login.class, pick(scan, R.id.ListViewDevices, 0)).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.EditTextIPAddress).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.EditTextLoginCode).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.ButtonConnect).getVisibility());
		assertNotNull(m_Receiver.waitFor("code=5885 accepted", 5000));
		assertEquals(DocAndPicSelection.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
