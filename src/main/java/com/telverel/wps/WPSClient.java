/*
 * Keeps the sender's link state in m_nStatus and moves it between disconnected, connected, image
 * play and file play or pause. Login opens the command connection, reads the receiver's announce
 * and logs in; every play operation checks the link, asks the receiver whether it takes a play,
 * stops the other play and then sends its request. The receiver's own messages arrive as On*
 * callbacks on the link's event thread and mostly return the status to connected or disconnected.
 * RETURN records each result in m_nErrorCode, and AwRdpProvider overrides the image play and close
 * to run its capture.
 */
package com.telverel.wps;

import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The sender's side of the receiver link: login, forwarded messages, image play and media play
 * over the command connection (CmdClient), and the receiver's messages as On* callbacks.
 */
public class WPSClient {
	public static final int CF_DEFAULT = 0;
	/**
	 * Set16BitFormat stores one of these in m_nColorFormat; AwRdpProvider captures the screen at
	 * 16 bits when it equals CF_16BPP_565.
	 */
	public static final int CF_16BPP_565 = 16;
	public static final int IC_DEFAULT = 0;

	/**
	 * Login sets CONNECTED, StartPlayImage PLAY_IMAGE, PlayFile and PlayMediaUri PLAY_FILE_STREAM,
	 * PauseResumeVideoFile toggles PLAY and PAUSE, and the stops and closes go back to CONNECTED
	 * or DISCONNECTED.
	 */
	public enum STATUS {
		STATUS_DISCONNECTED, STATUS_CONNECTED, STATUS_PLAY_IMAGE, STATUS_PLAY_FILE_STREAM, STATUS_PAUSE_FILE_STREAM
	}

	/** Who asks StopTheOthers: that play is kept. */
	public enum IAM {
		NONE, IMAGE
	}

	/**
	 * Built with this client, so the reader thread's messages reach the On* methods below.
	 */
	public CmdClient m_CmdClient = new CmdClient(this);
	public InetAddress m_addrClient = null;
	/**
	 * Filled at login; its address and ports serve FindVideoPort, PlayFile and AwRdpProvider's
	 * image connection.
	 */
	public DevAnnounceType m_DevAnnounce = new DevAnnounceType();
	/**
	 * The last value passed to RETURN, or the code FindVideoPort stores when it fails.
	 */
	public int m_nErrorCode = 0;
	public boolean m_bConferenceControl = false;
	/**
	 * Volatile: it is read and written both by callers and by the On* callbacks on the link's
	 * event thread.
	 */
	protected volatile STATUS m_nStatus = STATUS.STATUS_DISCONNECTED;
	protected boolean m_bIgnoreNCC = false;
	protected int m_nColorFormat = CF_DEFAULT;
	protected int m_nIbQueueSize = 0;
	/**
	 * Guarded by this; PlayFile stores it and CloseVideoStream closes and clears it.
	 */
	private Socket m_VideoSocket = null;

	public WPSClient() throws WPSException {
	}

	public int Login(InetAddress addrDevice, String szUserName, String szPwd, int os, int app, int poin,
			boolean bAutoConfig) throws WPSException {
		return LoginImpl(false, addrDevice, szUserName, szPwd, os, app, poin, bAutoConfig);
	}

	protected int LoginImpl(boolean bSupervisor, InetAddress addrDevice, String szUserName, String szPwd, int os,
			int app, int poin, boolean bAutoConfig) throws WPSException {
		Log.v("AWSENDER", "WPSClient:: LoginImpl " + addrDevice.getHostAddress() + " " + szUserName);
		// An existing link is logged out first, so each login starts from DISCONNECTED.
		if (STATUS.STATUS_DISCONNECTED != GetStatus())
			Logout();
		Vector<Short> vecPort = new Vector<Short>();
		vecPort.add((short) CmdClient.WPP_PORT);
		// Only the fixed command port is tried, with a 10 second connect timeout.
		m_CmdClient.OpenConnect(addrDevice, vecPort, 10);
		int nRet;
		try {
			m_CmdClient.ConnectToDeviceThruIP(m_DevAnnounce);
			nRet = m_CmdClient.LoginEx(szUserName, szPwd, os, app, poin);
		} catch (WPSException e) {
			// A failure after the connect closes the link, so no connection and reader thread are
			// left behind.
			m_CmdClient.CloseConnect();
			throw e;
		}
		// 0 and 255 are refusals: the link is closed and each throws its own error, the wrong-code
		// case carrying the user name and password.
		if (nRet == 0 || nRet == 255) {
			m_CmdClient.CloseConnect();
			if (nRet == 0)
				throw new WPSException(-6528301, szUserName, szPwd, null);
			throw new WPSException(-6528317, szUserName, null, null);
		}
		// The local end of the command socket is kept as this sender's address.
		m_addrClient = m_CmdClient.GetLocalAddress();
		m_nStatus = STATUS.STATUS_CONNECTED;
		return RETURN(0);
	}

	/** Fills DevAnnounce with the announce of the receiver at addrDevice, or throws. */
	public void GetDevAnnounceThruIP(InetAddress addrDevice, DevAnnounceType DevAnnounce, int nTimeout)
			throws WPSException {
		// A separate connection with no owning client, so messages on it are not dispatched and
		// the logged-in link is left as it is.
		CmdClient cmd = new CmdClient();
		Vector<Short> vecPort = new Vector<Short>();
		vecPort.add((short) CmdClient.WPP_PORT);
		cmd.OpenConnect(addrDevice, vecPort, nTimeout);
		try {
			cmd.ConnectToDeviceThruIP(DevAnnounce);
		} finally {
			// Closed even when the announce request fails.
			cmd.CloseConnect();
		}
	}

	/** Sends a message for the receiver's command nCommandID and puts its reply into replyBuf. */
	public int ForwardMessage(int nCommandID, int nLength, byte[] data, ByteBuffer replyBuf) throws WPSException {
		CheckConnected();
		// Only the first nLength bytes of data are sent; Arrays.copyOf pads with zeros when data
		// is shorter.
		byte[] reply = m_CmdClient.Request(CmdClient.MSG_FORWARD,
				CmdClient.Pack(nCommandID, nLength, java.util.Arrays.copyOf(data, nLength)), CmdClient.MSG_FORWARD_REPLY);
		if (replyBuf != null) {
			// The buffer is filled from position 0 and a longer reply is cut, yet the full length
			// is returned: a 300-byte reply into a 256-byte buffer puts 256 bytes and returns 300.
			replyBuf.clear();
			replyBuf.put(reply, 0, Math.min(reply.length, replyBuf.remaining()));
		}
		return RETURN(reply.length);
	}

	public void Logout() throws WPSException {
		Log.v("AWSENDER", "WPSClient:: Logout");
		if (STATUS.STATUS_DISCONNECTED == m_nStatus)
			return;
		try {
			// Plays are stopped and the logout sent before the close; the finally closes the link
			// even when these throw.
			StopTheOthers(IAM.NONE);
			m_CmdClient.Send(CmdClient.MSG_LOGOUT, new byte[0]);
		} finally {
			CloseLink();
		}
	}

	/**
	 * Shared by Logout and OnConnectClose: drops the video socket and command connection and marks
	 * DISCONNECTED without sending anything.
	 */
	protected void CloseLink() {
		CloseVideoStream();
		m_CmdClient.CloseConnect();
		m_nStatus = STATUS.STATUS_DISCONNECTED;
	}

	public STATUS GetStatus() {
		return m_nStatus;
	}

	protected void CheckConnected() throws WPSException {
		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(-6528306, null, null, null);
	}

	protected void CheckNCC() throws WPSException {
		// m_bIgnoreNCC skips the receiver's check; otherwise a reply of 255 means the receiver
		// takes no play now.
		if (!m_bIgnoreNCC && 255 == m_CmdClient.CheckNCC())
			throw new WPSException(-6528316, null, null, null);
	}

	public int StartPlayImage(byte ucSplit) throws WPSException {
		// A null view: AwRdpProvider then captures its kept view or the whole screen.
		return StartPlayImage(null, 1, 1.0f, ucSplit);
	}

	/** Tells the receiver that this sender plays images in split ucSplit. */
	public int StartPlayImage(View view, int PlayFullScreen, float fScaleFactor, byte ucSplit) throws WPSException {
		CheckConnected();
		CheckNCC();
		// IAM.IMAGE keeps a running image play, so only a file play is stopped before the request.
		StopTheOthers(IAM.IMAGE);
		try {
			// The reply is one int; a negative value means the receiver refused.
			if (CmdClient.payload(m_CmdClient.Request(CmdClient.MSG_PLAY_IMAGE, new byte[] { ucSplit },
					CmdClient.MSG_PLAY_IMAGE_REPLY)).readInt() < 0)
				throw new WPSException(-6528304, null, null, null);
		} catch (IOException e) {
			throw new WPSException(-6528304, null, null, e);
		}
		// The status changes only after the receiver accepted.
		m_nStatus = STATUS.STATUS_PLAY_IMAGE;
		return RETURN(0);
	}

	public int StopPlayImage() throws WPSException {
		// Only the first stop sends MSG_STOP_IMAGE; the status is reset before the send, so a
		// failing send still leaves it CONNECTED.
		if (STATUS.STATUS_PLAY_IMAGE == m_nStatus) {
			m_nStatus = STATUS.STATUS_CONNECTED;
			m_CmdClient.Send(CmdClient.MSG_STOP_IMAGE, new byte[0]);
		}
		return RETURN(0);
	}

	public void SetIgnoreNCC(boolean bIgnore) {
		m_bIgnoreNCC = bIgnore;
	}

	public void Set16BitFormat(int nColorFormat) {
		m_nColorFormat = nColorFormat;
	}

	public void SetIbQueueSize(int nSize) {
		m_nIbQueueSize = nSize;
	}

	/** Stops the image play or file play that runs, unless it is the caller's own. */
	public void StopTheOthers(IAM iam) throws WPSException {
		// A file play is stopped whatever iam is; only an image play can be kept.
		if (STATUS.STATUS_PLAY_IMAGE == GetStatus() && IAM.IMAGE != iam)
			StopPlayImage();
		if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus())
			StopVideoFile();
	}

	/**
	 * Records the result for later reading and passes it through.
	 */
	public int RETURN(int nResult) {
		m_nErrorCode = nResult;
		return nResult;
	}

	// ----- media play over the receiver link -----

	/** Checks that the announced video port answers, trying nRetry times. */
	public int FindVideoPort(int nRetry) {
		// Each try waits at most one second to connect; a zero or negative nRetry fails at once.
		for (int i = 0; i < nRetry; i++) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(m_DevAnnounce.addrDevice, m_DevAnnounce.Video_Port), 1000);
				s.close();
				return RETURN(0);
			} catch (IOException e) {
				Log.w("AWSENDER", "WPSClient:: video port " + m_DevAnnounce.Video_Port + " " + e);
				try {
					s.close();
				} catch (IOException e2) {
				}
			}
		}
		// Fails by return, not by exception; PlayFile hands this stored code back.
		m_nErrorCode = -6528304;
		return -1;
	}

	/**
	 * Sends op, arg and text as int, int and UTF string; the reply's first int is returned as it
	 * is.
	 */
	protected int Media(int op, int arg, String text) throws WPSException {
		CheckConnected();
		try {
			return CmdClient.payload(m_CmdClient.Request(CmdClient.MSG_MEDIA, CmdClient.Pack(op, arg, text),
					CmdClient.MSG_MEDIA_REPLY)).readInt();
		} catch (IOException e) {
			throw new WPSException(-6528304, null, null, e);
		}
	}

	public int PlayVideoFile(String szVideoFile, boolean bPortTest, boolean bTranscode) throws WPSException {
		return PlayFile(szVideoFile, 0, bPortTest);
	}

	public int PlayAudioFile(String szAudioFile, boolean bPortTest) throws WPSException {
		return PlayFile(szAudioFile, 1, bPortTest);
	}

	/** Streams the file's bytes to the receiver's video port. */
	protected int PlayFile(String szFile, int nType, boolean bPortTest) throws WPSException {
		CheckConnected();
		final File file = new File(szFile);
		// The file is checked before the receiver is asked, so a missing file fails without any
		// request.
		if (!file.exists())
			throw new WPSException(-6528326, szFile, null, null);
		CheckNCC();
		StopTheOthers(IAM.NONE);
		if (bPortTest && FindVideoPort(3) < 0)
			return m_nErrorCode;
		// The text joins name and size, e.g. "clip.mp4|1048576" for a 1 MiB file.
		if (Media(CmdClient.MEDIA_STREAM, nType, file.getName() + "|" + file.length()) < 0)
			throw new WPSException(-6528304, szFile, null, null);
		final Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(m_DevAnnounce.addrDevice, m_DevAnnounce.Video_Port), 3000);
		} catch (IOException e) {
			throw new WPSException(-6528304, szFile, null, e);
		}
		// Stored under the lock so CloseVideoStream can close it from another thread.
		synchronized (this) {
			m_VideoSocket = s;
		}
		// Set before the stream thread starts; the thread never changes the status when it ends.
		m_nStatus = STATUS.STATUS_PLAY_FILE_STREAM;
		new Thread("VideoStream") {
			@Override
			public void run() {
				// The whole file is written, then the output half-closed so the receiver sees its
				// end; when CloseVideoStream closes the socket the write throws and the thread
				// logs and ends.
				try (InputStream in = new FileInputStream(file); OutputStream out = s.getOutputStream()) {
					byte[] buf = new byte[16384];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
					out.flush();
					s.shutdownOutput();
				} catch (IOException e) {
					Log.w("AWSENDER", "WPSClient:: stream " + e);
				}
			}
		}.start();
		return RETURN(0);
	}

	/**
	 * Synchronized with PlayFile's store; a second call finds null and does nothing.
	 */
	private synchronized void CloseVideoStream() {
		if (m_VideoSocket != null) {
			try {
				m_VideoSocket.close();
			} catch (IOException e) {
			}
			m_VideoSocket = null;
		}
	}

	public int PlayMediaUri(String uri, int nType) throws WPSException {
		CheckConnected();
		CheckNCC();
		StopTheOthers(IAM.NONE);
		// The receiver fetches the URI itself, so no video socket is opened here.
		if (Media(CmdClient.MEDIA_PLAY_URI, nType, uri) < 0)
			throw new WPSException(-6528304, uri, null, null);
		m_nStatus = STATUS.STATUS_PLAY_FILE_STREAM;
		return RETURN(0);
	}

	public boolean IsGetMediaProgress() {
		return STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus();
	}

	public int GetMediaProgress() throws WPSException {
		return Media(CmdClient.MEDIA_PROGRESS, 0, "");
	}

	public int GetMediaDuration() throws WPSException {
		return Media(CmdClient.MEDIA_DURATION, 0, "");
	}

	public int StopVideoFile() throws WPSException {
		// The status is reset before the stop request, so the client is CONNECTED even if Media
		// throws.
		if (STATUS.STATUS_PLAY_FILE_STREAM == m_nStatus || STATUS.STATUS_PAUSE_FILE_STREAM == m_nStatus) {
			m_nStatus = STATUS.STATUS_CONNECTED;
			CloseVideoStream();
			Media(CmdClient.MEDIA_STOP, 0, "");
		}
		return RETURN(0);
	}

	public int PauseResumeVideoFile() throws WPSException {
		if (STATUS.STATUS_PLAY_FILE_STREAM != m_nStatus && STATUS.STATUS_PAUSE_FILE_STREAM != m_nStatus)
			return RETURN(-1);
		int nRet = Media(CmdClient.MEDIA_PAUSE_RESUME, 0, "");
		if (nRet < 0)
			return RETURN(nRet);
		// Toggled only after the receiver accepted the pause or resume.
		m_nStatus = STATUS.STATUS_PLAY_FILE_STREAM == m_nStatus ? STATUS.STATUS_PAUSE_FILE_STREAM
				: STATUS.STATUS_PLAY_FILE_STREAM;
		return RETURN(0);
	}

	public int SeekVideoFile(int ulTO_TIME) throws WPSException {
		return RETURN(Media(CmdClient.MEDIA_SEEK, ulTO_TIME, ""));
	}

	public int GetMaxVolLevel() {
		return MediaOrError(CmdClient.MEDIA_MAX_VOL);
	}

	public int GetMinVolLevel() {
		return MediaOrError(CmdClient.MEDIA_MIN_VOL);
	}

	public int GetMuteState() {
		return MediaOrError(CmdClient.MEDIA_GET_MUTE);
	}

	/**
	 * The exception's code is recorded and returned in place of a reply.
	 */
	private int MediaOrError(int op) {
		try {
			return Media(op, 0, "");
		} catch (WPSException e) {
			return RETURN(e.getErrorCode());
		}
	}

	public int GetVolLevel() throws WPSException {
		return Media(CmdClient.MEDIA_GET_VOL, 0, "");
	}

	public int SetVolLevel(int nVolLevel) throws WPSException {
		return RETURN(Media(CmdClient.MEDIA_SET_VOL, nVolLevel, ""));
	}

	public int MuteUnmuteVolume() throws WPSException {
		return RETURN(Media(CmdClient.MEDIA_MUTE, 0, ""));
	}

	public boolean IsSupportDLNA() {
		return false;
	}

	/** Ends what this client holds: plays and the link. */
	public int Release() {
		// A failing logout is only logged; the result is 0 in every case.
		try {
			Logout();
		} catch (WPSException e) {
			Log.w("AWSENDER", "WPSClient:: Release " + e);
		}
		return 0;
	}

	// ----- the receiver's messages -----

	public void OnStartPlayImage(byte pucSplit) {
		Log.v("AWSENDER", "WPSClient:: OnStartPlayImage " + pucSplit);
	}

	/** The receiver stops this sender's image play. */
	public void OnStopPlayImage(byte pucSplit) {
		Log.v("AWSENDER", "WPSClient:: OnStopPlayImage " + pucSplit);
		try {
			// Runs on the link's event thread; in AwRdpProvider this override also stops the
			// capture.
			StopPlayImage();
		} catch (WPSException e) {
			Log.w("AWSENDER", "WPSClient:: OnStopPlayImage " + e);
		}
	}

	/** The receiver ended the file play. */
	public void OnStopVideo(byte STOP_INFO[]) {
		Log.v("AWSENDER", "WPSClient:: OnStopVideo " + (STOP_INFO.length > 0 ? STOP_INFO[0] : -1));
		// Only the socket is closed: the receiver ended the play, so no MEDIA_STOP is sent.
		if (STATUS.STATUS_PLAY_FILE_STREAM == m_nStatus || STATUS.STATUS_PAUSE_FILE_STREAM == m_nStatus) {
			m_nStatus = STATUS.STATUS_CONNECTED;
			CloseVideoStream();
		}
	}

	public void OnKeyboardCommand(byte[] pCmdData) {
	}

	/** The receiver closed the connection. */
	public void OnConnectClose() {
		Log.v("AWSENDER", "WPSClient:: OnConnectClose");
		// The connection is already gone, so CloseLink sends nothing.
		CloseLink();
	}

	/** Image blocks could not be sent: the image play ends. */
	public void OnSendIBError() {
		// IBClient calls this from its own thread, and it takes the same stop path as a receiver's
		// stop.
		OnStopPlayImage((byte) -128);
	}

	public void OnCapEngineError(int error_code) {
		Log.e("AWSENDER", "WPSClient:: OnCapEngineError " + error_code);
		// Takes the same stop path as a send error, ending the image play.
		OnStopPlayImage((byte) -128);
	}
}
