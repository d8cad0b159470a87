/*
 * Wraps a native playback library in instance methods for connecting, choosing a media source,
 * transport control, volume and status queries. The On... methods forward disconnect, stop and
 * DMR-lookup notifications to an optional OnDlnaEventListener. The static block loads pws before
 * dlna, and a failure of either is only logged, so the other load is still attempted.
 */
package com.telverel.util;

import android.util.Log;

public class DLNAJniWrapper {
	
	/**
	 * Set through SetDlnaEventListener; it may stay null, which the forwarding methods allow for.
	 */
	public OnDlnaEventListener dlnaEventListener = null;

	public void SetDlnaEventListener(OnDlnaEventListener dlnaEventLisn) {
		this.dlnaEventListener = dlnaEventLisn;
	}
	
	/**
	 * Returns the listener's result, or 0 when no listener is set; OnStop and OnFindingTheDMRByIP
	 * follow the same pattern.
	 */
	public int OnDisconnect(int nReason) {
		if (this.dlnaEventListener != null) { return this.dlnaEventListener.OnDisconnect(nReason); }
		return 0;        
	}		

	public int OnStop(int nReason) { 
		if (this.dlnaEventListener != null) { return this.dlnaEventListener.OnStop(nReason); }
		return 0;        
	}
	
	public int OnFindingTheDMRByIP() { 
		if (this.dlnaEventListener != null) { return this.dlnaEventListener.OnFindingTheDMRByIP(); }
		return 0;        
	}
	
	static { 
		try{ System.loadLibrary("pws"); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("PWSJniWrapper"
					, "Unsatisfied Link Error: Failed to load library [pws]!");
		}

		try{ System.loadLibrary("dlna"); }
		catch (UnsatisfiedLinkError e) { 
			Log.e("AWSENDER", "DLNAJniWrapper:: Unsatisfied Link Error: "
					+ "Failed to load library [dlna]!");
		}
	}
		
	public native int ConnectOpen(String MyIP);
	public native int Init();
	public native int Release();	
	public native int Play();
	public native int PauseResume();
	public native int Stop();
	public native int Close();
	public native int SeekMediaFile(int iSeekTime);
	public native int MediaSourceByLocalFile(String MediaSource, String MyIP, int VideoPort, int PlayType);
	public native int MediaSourceByURI(String MediaURI, int PlayType);	
	public native int SetVolLevel(int Vollevel);
	public native int SetMuteState();
	public native int GetVolLevel();
	public native int GetMinVolLevel();
	public native int GetMaxVolLevel();
	public native int GetMuteState();
	public native int GetMediaDuration();
	public native int GetMediaProgress();
	public native int GetPlayState();
}
