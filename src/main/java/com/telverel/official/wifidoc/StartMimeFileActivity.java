package com.telverel.official.wifidoc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import com.telverel.wps.WPSClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a file that another app opens or shares with this one to Login, which passes it on to
 * DocAndPicSelection after the login (at once when a receiver is logged in already).
 */
public class StartMimeFileActivity extends Activity {
	/** Set when the intent carries a file of another app (OpenInActivity). */
	protected boolean m_bAttachmentFile = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			m_bAttachmentFile = savedInstanceState.getBoolean("attachmentfile", false);
		Log.v("AWSENDER", "StartMimeFileActivity:: onCreate() attachmentfile = " + m_bAttachmentFile);
	}

	/** Starts Login with the file of a VIEW intent (its data) or a SEND intent (its stream). */
	public void StartMainActivity(Intent intent) {
		Intent login = new Intent(this, Login.class);
		login.putExtra("SelectDeviceIndex", -1);
		String szFile = null;
		if (m_bAttachmentFile && intent != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction()))
				szFile = FilePath(intent.getData());
			else if (Intent.ACTION_SEND.equals(intent.getAction()))
				szFile = FilePath((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		Log.i("AWSENDER", "StartMimeFileActivity:: StartMainActivity file = " + szFile);
		if (szFile != null) {
			login.putExtra(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), szFile);
			if (Global.wpsClient != null && Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED)
				login.putExtra("PassLoginCode", 1);
		}
		startActivity(login);
	}

	/**
	 * The path of a file URI. A content URI has no path: its stream is copied into this app's
	 * cache under the name the provider gives, so the viewers can tell its type.
	 */
	private String FilePath(Uri uri) {
		if (uri == null)
			return null;
		if (!"content".equals(uri.getScheme()))
			return uri.getPath();
		String szName = uri.getLastPathSegment();
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null)
				szName = c.getString(0);
		} catch (RuntimeException e) {
			Log.w("AWSENDER", "StartMimeFileActivity:: no name for " + uri + " " + e);
		} finally {
			if (c != null)
				c.close();
		}
		File file = new File(getCacheDir(), new File(String.valueOf(szName)).getName());
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "StartMimeFileActivity:: copy of " + uri + " failed " + e);
			return null;
		}
		return file.getAbsolutePath();
	}
}
