/*
 * Sends media playback, volume, seek and progress calls either to the DLNA native wrapper or to
 * the inherited sender, chosen by the m_bDlna flag. The constructor registers this object as the
 * wrapper's event listener before Init, so callbacks such as OnFindingTheDMRByIP, OnStop and
 * OnDisconnect come back here. A login opens the DLNA connection and clears the flag, and a later
 * OnFindingTheDMRByIP callback sets it. m_bPlay and m_bPause track DLNA playback locally so
 * GetStatus can report it without asking the base sender.
 */
package com.telverel.wps;

import android.util.Log;

import com.telverel.util.DLNAJniWrapper;
import com.telverel.util.OnDlnaEventListener;

import java.io.File;
import java.net.InetAddress;

public class DlnaMopSender extends AwRdpProvider implements OnDlnaEventListener
{
	/**
	 * Set only after a successful DLNA Play; cleared by StopVideoFile, OnStop and OnConnectClose;
	 * GetStatus reports DLNA play or pause states only while it is true.
	 */
	protected boolean m_bPlay = false;
	/**
	 * Flipped by each successful PauseResume and reset to false by every Play, so it counts
	 * toggles from an unpaused start.
	 */
	protected boolean m_bPause = false;
	/**
	 * Set only by OnFindingTheDMRByIP and cleared by each new login and by OnConnectClose, so DLNA
	 * mode lasts for one connection.
	 */
	protected boolean m_bDlna = false;
	
	/**
	 * Type codes handed to the wrapper as nType: PlayVideoFile passes VIDEOTYPE and PlayAudioFile
	 * passes AUDIOTYPE.
	 */
	static final int VIDEOTYPE = 0;
	static final int AUDIOTYPE = 1;
	static final int IMAGETYPE = 2;
	
	DLNAJniWrapper dlna = new DLNAJniWrapper();
	
	public DlnaMopSender() throws WPSException {
		Log.d(Global.szLogTag, "DlnaMopSender:: DlnaMopSender()");
		
		// The listener is registered before Init, so callbacks are routed here from the start.
		dlna.SetDlnaEventListener(this);
		
		int ret = dlna.Init();
		// A negative Init result is only logged; construction still completes without throwing.
		if(ret < 0){
			Log.e(Global.szLogTag, "DlnaMopSender:: DlnaMopSender() dlna.Init() failed.");
		}
		
	}

	public int Release() {
		Log.d(Global.szLogTag, "DlnaMopSender:: Release()");
		
		// The wrapper is released on a separate thread, so the base Release runs and returns
		// without waiting for it.
		new Thread(){
			public void run(){
				dlna.Release();
			}
		}.start();
		
		return super.Release();
	}
	
	/**
	 * overrides to send file to DMR over non-MOP protocol.*/
	@Override
	synchronized public int PlayVideoFile(String szVideoFile, boolean bPortTest, boolean bTranscode) throws WPSException {
		Log.i(Global.szLogTag, String.format("DlnaMopSender:: PlayVideoFile %s %s", szVideoFile, bPortTest));
		
		// In DLNA mode the file goes to PlayMediaFile as VIDEOTYPE with the transcode flag passed
		// on; otherwise the inherited path handles it.
		return true == m_bDlna ? PlayMediaFile(szVideoFile, VIDEOTYPE, bPortTest, bTranscode) : super.PlayVideoFile(szVideoFile, bPortTest, bTranscode);
	}
	
	/**
	 * overrides to send file to DMR over non-MOP protocol.*/
	@Override
	synchronized public int PlayAudioFile(String szAudioFile, boolean bPortTest) throws WPSException {
		Log.i(Global.szLogTag, String.format("DlnaMopSender:: PlayAudioFile %s %s", szAudioFile, bPortTest));
        
		// In DLNA mode audio always goes to PlayMediaFile with bTranscode false.
		return true == m_bDlna ? PlayMediaFile(szAudioFile, AUDIOTYPE, bPortTest, false) : super.PlayAudioFile(szAudioFile, bPortTest);
	}
	
	/**
	 * sends the media content of a local file to the sink device over DLNA.
	 */
	synchronized public int PlayMediaFile(String szMediaFile, int nType, boolean bPortTest, boolean bTranscode) throws WPSException {
		Log.i(Global.szLogTag, String.format("DlnaMopSender:: PlayMediaFile %s %s", szMediaFile, bPortTest));
		
		// Checks run in order (connection, file exists, NCC), and only then are other streams
		// stopped, so a failed check leaves current streams running.
		if(WPSClient.STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(-6528306, null, null, null);
		
		// check the existence
	    File szFile = new File(szMediaFile);
	    if(!szFile.exists()) {
	    	throw new WPSException(-6528326, szMediaFile, null, null);
	    }

	    // The first thing is to get the NCC
        if (255 == m_CmdClient.CheckNCC())
            throw new WPSException(-6528316, null, null, null);
        
        StopTheOthers(WPSClient.IAM.NONE);
        
        // With bPortTest, a negative FindVideoPort(3) result makes the method return m_nErrorCode
        // instead of throwing, before any DLNA source is set.
        if(bPortTest) {
    		int result = FindVideoPort(3);
        	if(result < 0){
        		return m_nErrorCode;
        	}
    	}
        
        // The source is built from the file path, this client's host address, the device's
        // announced video port and the type; both this and Play must succeed before the playing
        // flags change.
        if(dlna.MediaSourceByLocalFile(szMediaFile, m_addrClient.getHostAddress(), m_DevAnnounce.Video_Port, nType) < 0) {
        	throw new WPSException(-6528304, null, null, null);
        }
		
        if(dlna.Play() < 0) {
        	throw new WPSException(-6528304, null, null, null);
        }
        
        m_bPlay = true;
        m_bPause = false;
    	
		return RETURN(0);
	}
	
	@Override
	synchronized public int PlayMediaUri(String uri, int nType) throws WPSException {
		Log.i(Global.szLogTag, String.format("DlnaMopSender:: PlayMediaUri %s", uri));
		
		// Unlike PlayMediaFile, this path skips the file check and port test and hands the URI
		// straight to the wrapper.
		if(false == m_bDlna)
			return super.PlayMediaUri(uri, nType);
		if(WPSClient.STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(-6528306, null, null, null);

	    // The first thing is to get the NCC
        if (255 == m_CmdClient.CheckNCC())
            throw new WPSException(-6528316, null, null, null);
        
        StopTheOthers(WPSClient.IAM.NONE);

        if(dlna.MediaSourceByURI(uri, nType) < 0) {
        	throw new WPSException(-6528304, null, null, null);
        }
		if(dlna.Play() < 0) {
			throw new WPSException(-6528304, null, null, null);
		}
		m_bPlay = true;
        m_bPause = false;
    	
		return RETURN(0);
	}
    
	@Override
	public boolean IsGetMediaProgress() {
		Log.d(Global.szLogTag, "DlnaMopSender:: IsGetMediaProgress()");
		
		// In DLNA mode progress is always reported as available.
		return false == m_bDlna ? super.IsGetMediaProgress() : true;
	}
	
	@Override
	synchronized public int GetMediaProgress() throws WPSException {
		return false == m_bDlna ? super.GetMediaProgress() : dlna.GetMediaProgress();
	}
	
	@Override
	synchronized public int GetMediaDuration() throws WPSException {
		Log.d(Global.szLogTag, "DlnaMopSender:: GetMediaDuration()");
		
		return false == m_bDlna ? super.GetMediaDuration() : dlna.GetMediaDuration();
	}
	
	@Override
	synchronized public int StopVideoFile() throws WPSException {
		int nResult = 0;
		Log.d(Global.szLogTag, "DlnaMopSender:: StopVideoFile()");
		
		if(false == m_bDlna)
			nResult = super.StopVideoFile();
		else{
			if(m_bPlay){
				// Stop is sent only when m_bPlay is set and its result is not checked, so the DLNA
				// branch returns 0 whether or not anything was playing.
				long T0 = System.currentTimeMillis();
				dlna.Stop();
				long T1 = System.currentTimeMillis();
				Log.i(Global.szLogTag, "DlnaMopSender:: stop took " + (T1-T0) + "ms.");
				
				m_bPlay = false;
			}
		}
		
		return nResult;
	}
	
	@Override
	synchronized public int PauseResumeVideoFile() throws WPSException {
		int nResult = 0;
		Log.d(Global.szLogTag, "DlnaMopSender:: PauseResumeVideoFile()");
		
		if(false == m_bDlna)
			nResult = super.PauseResumeVideoFile();
		else{
			// Pause and resume share one wrapper call; m_bPause flips only on success, e.g. false
			// becomes true after the first successful call.
			int ret = dlna.PauseResume();
			if (ret < 0){
				String szCause = "PauseResume " + ret;
				throw new WPSException(-6527004, szCause, null, null);
			}

			m_bPause = !m_bPause;
		}
		
		return nResult;
	}
	
	@Override
	synchronized public int SeekVideoFile(int ulTO_TIME) throws WPSException
	{
		Log.d(Global.szLogTag, "DlnaMopSender:: SeekVideoFile() " + ulTO_TIME);
		
		int nResult = 0;
		
		if(false == m_bDlna)
			nResult = super.SeekVideoFile(ulTO_TIME);
		else{
			// A negative result throws with the call name and code as the cause, e.g. a return of
			// -1 gives "SeekMediaFile -1".
			int ret = dlna.SeekMediaFile(ulTO_TIME);
			if (ret < 0){
				String szCause = "SeekMediaFile " + ret;
				throw new WPSException(-6527004, szCause, null, null);
			}
		}
		
		return nResult;
	}
	
	@Override
	public int GetMaxVolLevel() {
		Log.d(Global.szLogTag, "DlnaMopSender:: GetMaxVolLevel()");
		
		// The volume range comes from the same source that SetVolLevel uses in each mode, so
		// values stay consistent within one mode.
		return false == m_bDlna ? super.GetMaxVolLevel() : dlna.GetMaxVolLevel();
	}
	
	@Override
	public int GetMinVolLevel() {
		Log.d(Global.szLogTag, "DlnaMopSender:: GetMinVolLevel()");
		
		return false == m_bDlna ? super.GetMinVolLevel() : dlna.GetMinVolLevel();
	}

	@Override
	synchronized public int GetVolLevel() throws WPSException {
		Log.d(Global.szLogTag, "DlnaMopSender:: GetVolLevel()");
		
		return false == m_bDlna ? super.GetVolLevel() : dlna.GetVolLevel();
	}
	
	@Override
	synchronized public int SetVolLevel(int nVolLevel) throws WPSException
	{
		Log.d(Global.szLogTag, "DlnaMopSender:: SetVolLevel() " + nVolLevel);
		
		int nResult = 0;
		
		if(false == m_bDlna)
			nResult = super.SetVolLevel(nVolLevel);
		else{
			int ret = dlna.SetVolLevel(nVolLevel);
			if (ret < 0){
				String szCause = "SetVolLevel " + ret;
				throw new WPSException(-6527004, szCause, null, null);
			}
		}
		
		return nResult;
	}

	@Override
	synchronized public int MuteUnmuteVolume() throws WPSException
	{
		Log.d(Global.szLogTag, "DlnaMopSender:: MuteUnmuteVolume()");
		
		int nResult = 0;
		
		if(false == m_bDlna)
			nResult = super.MuteUnmuteVolume();
		else{
			int ret = dlna.SetMuteState();
			if (ret < 0){
				String szCause = "SetMuteState " + ret;
				throw new WPSException(-6527004, szCause, null, null);
			}
		}
		
		return nResult;
	}
	
	@Override
	public int GetMuteState(){ 
		Log.d(Global.szLogTag, "DlnaMopSender:: GetMuteState()");
		
		return false == m_bDlna? super.GetMuteState() : dlna.GetMuteState();
	}

	@Override
	public WPSClient.STATUS GetStatus(){
		Log.d(Global.szLogTag, "DlnaMopSender:: GetStatus()");
		
		// DLNA playback status comes from local flags: paused maps to STATUS_PAUSE_FILE_STREAM,
		// playing to STATUS_PLAY_FILE_STREAM; when not playing it falls back to the base status.
		if(true == m_bDlna && true == m_bPlay)
			return m_bPause ? WPSClient.STATUS.STATUS_PAUSE_FILE_STREAM : WPSClient.STATUS.STATUS_PLAY_FILE_STREAM;
		else
			return super.GetStatus();
	}

	@Override
	synchronized public void OnConnectClose() {
		Log.d(Global.szLogTag, "DlnaMopSender:: OnConnectClose()");
		
		// Base cleanup runs first, then all three flags reset so the next connection starts
		// outside DLNA mode with no playback state.
		super.OnConnectClose();
		
		m_bPause = false;
	    m_bPlay = false;
	    m_bDlna = false;
	}
	
	@Override
	synchronized protected int LoginImpl(boolean bSupervisor, InetAddress addrDevice,
			String szUserName, String szPwd, int os, int app, int poin, boolean bAutoConfig) throws WPSException
	{
		Log.d(Global.szLogTag, "DlnaMopSender:: LoginImpl()");
		
		// The DLNA connection is opened before the base login, and its result is not checked.
		// A new connection is not in DLNA mode until OnFindingTheDMRByIP comes again.
		m_bDlna = false;
		dlna.ConnectOpen(addrDevice.getHostAddress());
		
		return super.LoginImpl(bSupervisor, addrDevice, szUserName, szPwd, os, app, poin, bAutoConfig);
	}
	
	void OnDlnaDisconnect(){
		Log.d(Global.szLogTag, "DlnaMopSender:: OnDlnaDisconnect()");
	}
	
	@Override
	public int OnDisconnect(int nReason) {
		Log.d(Global.szLogTag, "DlnaMopSender:: OnDisconnect() " + nReason);
		
		// Stop info is a 4-byte buffer whose first byte carries a reason code; a disconnect uses
		// 2, as OnStop does for any reason other than -1.
		byte[] STOP_INFO = new byte[4];
		STOP_INFO[0] = 2;

		// Unlike OnStop, this calls the base OnStopVideo directly and leaves m_bPlay unchanged.
		super.OnStopVideo(STOP_INFO);
		
	    OnDlnaDisconnect();
	    
		return 0;
	}

	@Override
	public int OnStop(int nReason) {
		Log.d(Global.szLogTag, "DlnaMopSender:: OnStop() " + nReason);
		
		m_bPlay = false;
		
		byte[] STOP_INFO = new byte[4];
		// Only nReason == -1 gives 0; any other reason gives 2.
		if(-1 == nReason)
			STOP_INFO[0] = 0;
		else
			STOP_INFO[0] = 2;

	    OnStopVideo(STOP_INFO);
	    
		return 0;
	}

	@Override
	public int OnFindingTheDMRByIP() {
    	Log.d(Global.szLogTag, "DlnaMopSender:: OnFindingTheDMRByIP()");
    	// Switches all later media calls to DLNA until the next login or OnConnectClose.
    	m_bDlna = true;
		return 0;
	}

	@Override
	public boolean IsSupportDLNA() {
		// True only between OnFindingTheDMRByIP and the next login or OnConnectClose.
		return m_bDlna;
	}
}
