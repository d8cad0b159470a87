/*
 * Renders the opened document on a background thread: MakePages loads it through PicselJniWrapper,
 * then for each page writes the big image, shows it if it is the current page, and writes the
 * thumbnail. ShowPage and Move run on the UI thread and change m_nPage, which the render thread
 * reads. onStartPlayImage projects the page view through Projection. onDestroy sets m_bDestroyed
 * so the loop stops, and it stops the projection.
 */
package com.telverel.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.official.wifidoc.Global;
import com.telverel.official.wifidoc.R;
import com.telverel.wifidocutil.Page;
import com.telverel.wifidocutil.PicselJniWrapper;

import java.io.File;

/**
 * Shows the document it is opened with (extra "file") page by page: the renderer makes each page's
 * image as OfficePlayFolder/N.bmp (big) and OfficeThumbFolder/N.bmp (small), N from 0.
 */
public class DocViewer extends Activity {
	/**
	 * Static, so both arrays are shared by all instances and replaced on each document load; Move
	 * shows a page only when its entry here is 1.
	 */
	public static int[] BigPicStatList = null;
	public static int[] SmallPicStateList = null;
	private ImageView m_PageView;
	private TextView m_PageLabel;
	/**
	 * Volatile because it is written on the UI thread and read on the DocPages thread.
	 */
	private volatile int m_nPage = 0;
	/**
	 * Read by the page loop before each page, so rendering stops at the next page after the screen
	 * closes.
	 */
	private volatile boolean m_bDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("AWSENDER", "DocViewer:: onCreate()");
		setContentView(R.layout.docviewer);
		Global.m_DocViewerContext = this;
		m_PageView = (ImageView) findViewById(R.id.doc_page);
		m_PageLabel = (TextView) findViewById(R.id.doc_page_label);
		final String file = getIntent().getStringExtra("file");
		new Thread("DocPages") {
			@Override
			public void run() {
				MakePages(file);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		m_bDestroyed = true;
		stopPlayDoc();
		if (Global.m_DocViewerContext == this)
			Global.m_DocViewerContext = null;
		super.onDestroy();
	}

	private void MakePages(String file) {
		new File(Global.OfficePlayFolder).mkdirs();
		new File(Global.OfficeThumbFolder).mkdirs();
		// The MIME type comes from the file name's extension; an unknown extension gives null,
		// which is passed on as an empty string.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file));
		int docId = PicselJniWrapper.picselDocumentLoad(file, mime == null ? "" : mime);
		if (docId < 0)
			return; // onDocumentError has closed this screen
		// Read only after a successful load; both state arrays get one entry per page.
		int nPages = PicselJniWrapper.PageNum;
		SmallPicStateList = new int[nPages];
		BigPicStatList = new int[nPages];
		for (int i = 0; i < nPages && !m_bDestroyed; i++) {
			PicselJniWrapper.picselGenThumb(Page.bigPage, docId, i, nPages, 0, Global.OfficePlayFolder, false);
			// m_nPage starts at 0, so page 0 is shown as soon as its big image exists, before its
			// thumbnail is made.
			if (i == m_nPage)
				ShowPage(i);
			PicselJniWrapper.picselGenThumb(Page.smallpage, docId, i, nPages, 0, Global.OfficeThumbFolder, false);
		}
		// Runs after the loop also when onDestroy ended it early.
		PicselJniWrapper.picselFinalise();
	}

	private void ShowPage(final int nPage) {
		runOnUiThread(new Runnable() {
			public void run() {
				m_nPage = nPage;
				// The label counts from 1: index 2 of a 10-page document shows "3 / 10".
				PhotoViewer.showFitted(m_PageView, Global.OfficePlayFolder + "/" + nPage + ".bmp");
				m_PageLabel.setText((nPage + 1) + " / " + BigPicStatList.length);
			}
		});
	}

	/** Shows the page nStep away when it is made. */
	private void Move(final int nStep) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Copied to a local because the render thread may replace the static array.
				int[] made = BigPicStatList;
				// From page 0 a step of -1 gives -1 and nothing happens; a page whose entry is not
				// 1 is not shown either.
				int n = m_nPage + nStep;
				if (made != null && n >= 0 && n < made.length && made[n] == 1)
					ShowPage(n);
			}
		});
	}

	public void onStartPlayImage(byte pucSplit) {
		Projection.start(this, m_PageView, pucSplit);
	}

	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayDoc();
	}

	public void playPrePage() {
		Move(-1);
	}

	public void playNextPage() {
		Move(1);
	}

	public void stopPlayDoc() {
		// No follow-up action is passed, as the document screen has no capture settings to
		// restore.
		Projection.stop(null);
	}
}
