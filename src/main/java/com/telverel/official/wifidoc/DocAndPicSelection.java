package com.telverel.official.wifidoc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;
import com.telverel.viewer.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * After the login: lists the documents or the pictures of a folder and opens the chosen one in its
 * viewer (extras "type" ("DOC" for documents, else pictures), "folder" and the attachment, which is
 * opened at once). Shot&Show is one button away.
 */
public class DocAndPicSelection extends Activity {
	static final String[] DOC_EXTS = { "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt" };
	public static final String[] PIC_EXTS = { "jpg", "jpeg", "png", "bmp", "gif" };

	private String m_szFolder;
	private final ArrayList<File> m_Files = new ArrayList<File>();
	private ArrayAdapter<String> m_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER", "DocAndPicSelection:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_pic_selection);
		Global.m_DocPicSelectContext = this;

		Bundle bundle = getIntent().getExtras();
		String szType = "DOC";
		String szAttachment = null;
		m_szFolder = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.PREF_IDX_PHOTOFOLDER),
				Global.AWINDFolder);
		if (bundle != null) {
			szType = bundle.getString("type", szType);
			m_szFolder = bundle.getString("folder", m_szFolder);
			szAttachment = bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
		}

		ListView lvFiles = (ListView) findViewById(R.id.ListViewFiles);
		m_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvFiles.setAdapter(m_Adapter);
		lvFiles.setEmptyView(findViewById(R.id.TextViewNoFile));
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OpenFile(m_Files.get(position));
			}
		});
		findViewById(R.id.ButtonDocuments).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListFiles(DOC_EXTS);
			}
		});
		findViewById(R.id.ButtonPictures).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListFiles(PIC_EXTS);
			}
		});
		findViewById(R.id.ButtonShotAndShow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DocAndPicSelection.this, ShotAndShow.class));
			}
		});
		ListFiles("DOC".equals(szType) ? DOC_EXTS : PIC_EXTS);

		if (savedInstanceState == null && szAttachment != null && szAttachment.length() > 0)
			OpenFile(new File(szAttachment));
	}

	@Override
	protected void onDestroy() {
		Log.v("AWSENDER", "DocAndPicSelection:: onDestroy()");
		if (Global.m_DocPicSelectContext == this)
			Global.m_DocPicSelectContext = null;
		super.onDestroy();
	}

	public static boolean IsOfType(File file, String[] exts) {
		String szName = file.getName();
		String szExt = szName.substring(szName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return szName.lastIndexOf('.') >= 0 && Arrays.asList(exts).contains(szExt);
	}

	/** Shows the files of the folder with one of the extensions, by name; none for a missing folder. */
	private void ListFiles(String[] exts) {
		m_Files.clear();
		File[] files = new File(m_szFolder).listFiles();
		if (files != null) {
			for (File f : files)
				if (f.isFile() && IsOfType(f, exts))
					m_Files.add(f);
		}
		java.util.Collections.sort(m_Files);
		m_Adapter.clear();
		for (File f : m_Files)
			m_Adapter.add(f.getName());
	}

	/** A document goes to DocViewer, a picture to PhotoViewer, with its path as "file". */
	private void OpenFile(File file) {
		Class<?> viewer = IsOfType(file, DOC_EXTS) ? DocViewer.class : IsOfType(file, PIC_EXTS) ? PhotoViewer.class : null;
		Log.i("AWSENDER", "DocAndPicSelection:: OpenFile " + file + " in " + viewer);
		if (viewer == null)
			return;
		Intent intent = new Intent(this, viewer);
		intent.putExtra("file", file.getAbsolutePath());
		startActivity(intent);
	}

	/** The receiver starts this sender while this screen is shown: this screen is projected. */
	public void onStartPlayImage(byte pucSplit) {
		Log.v("AWSENDER", "DocAndPicSelection:: onStartPlayImage() " + pucSplit);
		Projection.start(this, getWindow().getDecorView(), pucSplit);
	}
}
