/*
 * Robolectric tests of how a file opened or shared from another app travels through
 * OpenInActivity, Login and DocAndPicSelection, and of how DocAndPicSelection lists a folder and
 * opens viewers. OpenInActivity starts Login with the file as AttachmentFile. Login starts the
 * selection with that file once logged in, and the selection opens the matching viewer.
 * Global.wpsClient and the login and selection contexts are static, so setUp clears the client and
 * tearDown releases it and nulls them. Each test also gets its own ReceiverStandIn, started in
 * setUp and stopped in tearDown.
 */
package com.telverel.official.wifidoc;

import static com.telverel.official.wifidoc.ScanLoginTest.connect;
import static com.telverel.official.wifidoc.ScanLoginTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.stubs.ReceiverStandIn;
import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

/** A file from another app, and the choice of documents and pictures after the login. */
@RunWith(RobolectricTestRunner.class)
public class OpenInSelectionTest {
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();
	ReceiverStandIn m_Receiver;

	@Before
	public void setUp() throws Exception {
		// Makes sure /sdcard exists on the host file system before any activity is built.
		new File("/sdcard").mkdirs();
		// Clears a client left by an earlier test, so openIn sees a logged-out state unless logIn
		// is called first.
		Global.wpsClient = null;
		m_Receiver = ReceiverStandIn.start();
	}

	@After
	public void tearDown() {
		// Release is called only when a client exists; the Global fields are static and outlive a
		// single test.
		if (Global.wpsClient != null)
			Global.wpsClient.Release();
		Global.wpsClient = null;
		Global.m_LoginContext = Global.m_DocPicSelectContext = null;
		m_Receiver.stop();
	}

	private Intent openIn(Intent intent) {
		// Runs OpenInActivity through its lifecycle and returns the Intent it started, or null if
		// it started none.
		return shadowOf(Robolectric.buildActivity(OpenInActivity.class, intent).setup().get()).getNextStartedActivity();
	}

	private void logIn() throws Exception {
		// Logs in through WPSClientAdapter without the Login screen, so a test can start already
		// connected to the receiver on loopback.
		Global.wpsClient = new WPSClientAdapter();
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "Ann", "1234", 20, 30, 20, false);
	}

	private DocAndPicSelection selection(String type, File folder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocAndPicSelection.class);
		intent.putExtra("type", type).putExtra("folder", folder.getPath());
		return Robolectric.buildActivity(DocAndPicSelection.class, intent).setup().get();
	}

	/**
	 * Joins the item strings with spaces so an assert can check the whole list and its order as
	 * one string, e.g. "a.DOCX b.pdf".
	 */
	private static String names(ListAdapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(a.getItem(i)).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Clicks the row at position and returns the Intent that the click started.
	 */
	private static Intent tap(DocAndPicSelection s, int position) {
		shadowOf((ListView) s.findViewById(R.id.ListViewFiles)).performItemClick(position);
		return shadowOf(s).getNextStartedActivity();
	}

	@Test
	public void viewedPictureOpensLoginAndAfterLoginPhotoViewer() throws Exception {
		String szPic = m_Tmp.newFile("beach.jpg").getPath();
		Intent toLogin = openIn(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(szPic))));
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		assertEquals(szPic, toLogin.getStringExtra("AttachmentFile"));
		// With no client set, PassLoginCode is 0; after logIn it is 1, as the next test checks.
		assertEquals(0, toLogin.getIntExtra("PassLoginCode", 0));

		// connect and nextStarted come from ScanLoginTest; nextStarted waits until Login has
		// started the selection.
		Login login = connect(toLogin, "127.0.0.1", "Ann", "1234");
		Intent toSelection = nextStarted(login);
		assertEquals(szPic, toSelection.getStringExtra("AttachmentFile"));
		// Given an AttachmentFile, the selection opens the viewer on its own, without a tap.
		Intent toViewer = shadowOf(Robolectric.buildActivity(DocAndPicSelection.class, toSelection).setup().get())
				.getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), toViewer.getComponent().getClassName());
		assertEquals(szPic, toViewer.getStringExtra("file"));
	}

	@Test
	public void whenLoggedInTheFileGoesStraightToSelection() throws Exception {
		logIn();
		String szPic = m_Tmp.newFile("beach.jpg").getPath();
		Intent toLogin = openIn(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(szPic))));
		assertEquals(1, toLogin.getIntExtra("PassLoginCode", 0));
		Login login = Robolectric.buildActivity(Login.class, toLogin).create().get();
		// With PassLoginCode 1, Login finishes at once and passes the file on to the selection.
		assertTrue(login.isFinishing());
		Intent toSelection = shadowOf(login).getNextStartedActivity();
		assertEquals(DocAndPicSelection.class.getName(), toSelection.getComponent().getClassName());
		assertEquals(szPic, toSelection.getStringExtra("AttachmentFile"));
	}

	@Test
	public void sharedContentIsCopiedUnderItsName() throws Exception {
		Uri uri = Uri.parse("content://com.example.files/shared/report.pdf");
		// Robolectric's content resolver serves these bytes for the URI; the asserts below show
		// the copy is named report.pdf and holds the same bytes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream("%PDF".getBytes()));
		Intent toLogin = openIn(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		File copy = new File(toLogin.getStringExtra("AttachmentFile"));
		assertEquals("report.pdf", copy.getName());
		assertEquals("%PDF", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void selectionListsEachTypeAndOpensTheRightViewer() throws Exception {
		// Five files of mixed case and type: the DOC list shows only the .DOCX and .pdf files,
		// with a.DOCX first, and song.mp3 appears in neither list.
		for (String name : new String[] { "b.pdf", "a.DOCX", "c.jpg", "d.png", "song.mp3" })
			m_Tmp.newFile(name);
		DocAndPicSelection s = selection("DOC", m_Tmp.getRoot());
		ListView lv = (ListView) s.findViewById(R.id.ListViewFiles);
		assertEquals("a.DOCX b.pdf", names(lv.getAdapter()));
		// Position 1 is b.pdf, so DocViewer must receive that file's full path.
		Intent toViewer = tap(s, 1);
		assertEquals(DocViewer.class.getName(), toViewer.getComponent().getClassName());
		assertEquals(new File(m_Tmp.getRoot(), "b.pdf").getPath(), toViewer.getStringExtra("file"));

		// The Pictures button refills the same ListView in place with the image files.
		s.findViewById(R.id.ButtonPictures).performClick();
		assertEquals("c.jpg d.png", names(lv.getAdapter()));
		toViewer = tap(s, 0);
		assertEquals(PhotoViewer.class.getName(), toViewer.getComponent().getClassName());
		assertEquals(new File(m_Tmp.getRoot(), "c.jpg").getPath(), toViewer.getStringExtra("file"));

		s.findViewById(R.id.ButtonShotAndShow).performClick();
		// Only the class that was started is checked here, not the extras it received.
		assertEquals(ShotAndShow.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyOrMissingFolderListsNothing() throws Exception {
		DocAndPicSelection s = selection("PIC", m_Tmp.newFolder("empty"));
		// An empty folder gives no rows and shows the no-file notice.
		assertEquals(0, ((ListView) s.findViewById(R.id.ListViewFiles)).getAdapter().getCount());
		assertEquals(View.VISIBLE, s.findViewById(R.id.TextViewNoFile).getVisibility());
		// A folder that does not exist also gives zero rows rather than an error.
		s = selection("DOC", new File(m_Tmp.getRoot(), "missing"));
		assertEquals(0, ((ListView) s.findViewById(R.id.ListViewFiles)).getAdapter().getCount());
	}

	@Test
	public void receiverStartOnSelectionProjectsIt() throws Exception {
		logIn();
		selection("DOC", m_Tmp.getRoot());
		// The receiver sends a start command with 3; waitFor then sees the app answer with a play
		// image whose split is 3. This needs both the login and an open selection screen.
		m_Receiver.command("start 3");
		assertNotNull(m_Receiver.waitFor("play image split=3", 5000));
	}
}
