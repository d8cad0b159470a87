/*
 * Static state shared by the screens: the receiver client, each open screen's context, conference
 * flags and the receiver database that MainApplication opens. The screens here store themselves in
 * their context field in onCreate and clear it in onDestroy only while it still refers to them, so
 * a newer instance's entry is not cleared by an older one. Both public MessageBox overloads go
 * through the private one, which shows the dialog on the main thread. backToFirstPage needs
 * m_AppContext, which MainApplication.onCreate sets.
 */
package com.telverel.official.wifidoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;

/**
 * The screens' shared state: the one receiver client, the open screens, flags of the conference
 * control and the receiver database.
 */
public class Global {
	/**
	 * StartMimeFileActivity checks this for null and for STATUS_DISCONNECTED to decide whether
	 * Login may skip its code.
	 */
	public static WPSClientAdapter wpsClient = null;

	/**
	 * Set by MainApplication.onCreate; backToFirstPage does nothing while it is null.
	 */
	public static Context m_AppContext = null;
	public static Context m_LoginContext = null;
	public static Context m_PullDownDeviceScanContext = null;
	public static Context m_DocPicSelectContext = null;
	public static Context m_DocViewerContext = null;
	public static Context m_PhotoViewerContext = null;
	public static Context m_ShotAndShowContext = null;

	public static boolean bGetJpegDirectly = false;
	/**
	 * Each viewer's onStopPlayImage resets this to false.
	 */
	public static boolean isCalledByConferenceControl = false;
	public static boolean isBSStatus = false;
	public static byte m_pucSplit = -128;

	public static SQLiteDatabase m_ReceiverDB = null;

	/** The device's card, its default photo folder and the folders of the document page images. */
	public static String AWINDFolder = "/sdcard/AWIND";
	public static String OfficePlayFolder = "/sdcard/AWIND/.OfficePlay";
	public static String OfficeThumbFolder = "/sdcard/AWIND/.OfficeThumb";

	/**
	 * With bFinish the OK button finishes the context as an Activity; the private overload shows
	 * nothing for a non-Activity context, so the cast only ever runs on an Activity.
	 */
	public static void MessageBox(final Context context, final String szTitle, final String szMessage, int nIcon,
			final boolean bCancelable, final boolean bFinish) {
		MessageBox(context, szTitle, szMessage, bCancelable, bFinish ? new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((Activity) context).finish();
			}
		} : null);
	}

	public static void MessageBox(Context context, String szTitle, String szMessage,
			DialogInterface.OnClickListener listener) {
		// Not cancelable, so the dialog closes only through its OK button.
		MessageBox(context, szTitle, szMessage, false, listener);
	}

	private static void MessageBox(final Context context, final String szTitle, final String szMessage,
			final boolean bCancelable, final DialogInterface.OnClickListener listener) {
		Log.i("AWSENDER", "Global:: MessageBox " + szTitle + ": " + szMessage);
		// A non-Activity context or a finishing Activity cannot host a dialog, so the message is
		// only logged.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing())
			return;
		// Posted to the main looper so callers on worker threads can show a message as well.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(szTitle).setMessage(szMessage).setCancelable(bCancelable)
						.setPositiveButton(context.getString(R.string.STR_IDX_OK), listener).show();
			}
		});
	}

	/** The connection is closed: the first screen comes back in front of the others. */
	public static void backToFirstPage(boolean bClearTop) {
		Log.i("AWSENDER", "Global:: backToFirstPage");
		if (m_AppContext == null)
			return;
		Intent intent = new Intent(m_AppContext, PullDownDeviceScan.class);
		// NEW_TASK is required to start an Activity from the Application context; with bClearTop,
		// the screens above an existing PullDownDeviceScan in its task are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (bClearTop ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
		m_AppContext.startActivity(intent);
	}
}
