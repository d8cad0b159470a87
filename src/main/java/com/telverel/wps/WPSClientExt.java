/*
 * Wraps WPSClient with an SDK expiry check, an optional receiver whitelist and license checks.
 * Login refuses once the expiry date is reached, may require the receiver's custom name to be
 * whitelisted, runs the base login and then verifies the license unless the code is 650131.
 * Starting playback verifies again, and an invalid result starts a thread that stops playback
 * after mAutoStopTimeoutInMillis. Stop, logout and the close and error callbacks clear the
 * keep-running flag and wait for that thread, which cancels any pending auto-stop.
 */
package com.telverel.wps;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.LicenseTypeTool;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class WPSClientExt extends WPSClient{
	
	static final boolean BUILD_FOR_EXTSDK = true;
	static final String SDK_DATE = "20130223";
	
	/**
	 * Static, so every instance shares it, and each verification overwrites it.
	 */
	private static boolean mLicensed = false; 
	private static GregorianCalendar mDateSDKExp = new GregorianCalendar(2013, 11, 31);

	public Context mContext = null;
	private int mCode = 0;
	private Thread mAutoStopThread = null;
	private boolean mKeepRunningAutoStop = false;
	private long mAutoStopTimeoutInMillis = 5*60*1000;  //5 min by default
	
	private boolean mUseWhiteListReceiverOnly = false;
	/**
	 * Created only when BUILD_FOR_EXTSDK is set, and holds exact names compared against trimmed
	 * receiver names.
	 */
	private Vector<String> mvecWhiteListReceiver;
	
	public WPSClientExt(Context context, int code) throws WPSException{
		super();
		
		mContext = context;
		mCode = code;
		
		if(BUILD_FOR_EXTSDK) {
			CreateWhiteList();
		}
		
		Log.i("AWSENDER", "WPSClientExt:: SDK_DATE = " + SDK_DATE);
	}
	
	private void CreateWhiteList() {
		mvecWhiteListReceiver = new Vector<String>();
		mvecWhiteListReceiver.add("DAPINGMU");
	}
	
	@Override
	public int Login(InetAddress addrDevice, String szUserName, String szPwd, int os, 
			int app, int poin, boolean bAutoConfig) throws WPSException {
		
		GregorianCalendar dateToday = new GregorianCalendar();
		// The expiry calendar is midnight at the start of its day, so logins are refused from that
		// day onward.
		if(dateToday.after(mDateSDKExp)) {
			Log.e("AWSENDER", "WPSClientExt:: SDK is expired...You need to renew the SDK or nothing will run.");
			// GregorianCalendar months are zero-based, so one is added to print the usual month
			// number.
			throw new WPSException(-6527006, String.format("SDK expired on: %d/%d/%d", mDateSDKExp.get(Calendar.YEAR), 
					mDateSDKExp.get(Calendar.MONTH)+1, mDateSDKExp.get(Calendar.DATE)), null, null);
		}
		
		if(BUILD_FOR_EXTSDK) {
			if(mUseWhiteListReceiverOnly) {
				 try {
					DevAnnounceType DevAnnounce = new DevAnnounceType();
			        GetDevAnnounceThruIP(addrDevice, DevAnnounce, 5);
					
			        // The bytes are decoded as US-ASCII, and trim drops padding such as trailing
			        // NULs or spaces before the comparison.
			        String customName = (new String(DevAnnounce.Custom_Device_Name,"US-ASCII")).trim(); 
					Log.d("AWSENDER", "WPSClientExt:: Receiver:" + customName);
					
					// The match is exact and case-sensitive.
					if(!mvecWhiteListReceiver.contains(customName)) {
						throw new WPSException(-6527007, null, null, null);
					}
					
				} catch (UnsupportedEncodingException e) {
					Log.e("AWSENDER", "WPSClientExt:: " + e);
				}
			}
		}
		
		int ret = super.Login(addrDevice, szUserName, szPwd, os, app, poin, bAutoConfig);
		
		// License verification runs only after the base login has succeeded, and code 650131 skips
		// it, leaving mLicensed unchanged.
		if(mCode != 650131) {
			mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode);
			if(!mLicensed) {
				Log.w("AWSENDER", "WPSClientExt:: Invalid license.");
				throw new WPSException(-6527006, "Invalid license", null, null);
			}
		}
		
		Log.i("AWSENDER", "WPSClientExt:: Valid license");
		return ret;
	}
		
	/**
	 * The thread checks the flag once a second, so a cancel takes effect within about a second,
	 * well inside the 3-second join.
	 */
	private void AutoStopThread(final long timeoutInMillis) {
		mKeepRunningAutoStop = true;
		mAutoStopThread = new Thread(){

			@Override
			public void run() {
				long startT = System.currentTimeMillis();
				while((System.currentTimeMillis()-startT)<timeoutInMillis && mKeepRunningAutoStop) {
					try {
						// An interrupt is logged and the loop keeps waiting until the timeout or a
						// cancel.
						TimeUnit.MILLISECONDS.sleep(1000);
					} catch (InterruptedException e) {
						Log.e("AWSENDER", "WPSClientExt:: " + e);
					}
				}
				// Playback is stopped only if no cancel came and the status is still playing.
				if(mKeepRunningAutoStop && GetStatus()==STATUS.STATUS_PLAY_IMAGE) {
					Log.w("AWSENDER", "WPSClientExt:: Auto Stop due to invalid license");
					try {
						OnStopPlayImage((byte)-128);
					} catch (Exception e) {
						Log.e("AWSENDER", "WPSClientExt:: ", e);
					}
				} 
			}
	    };
	    mAutoStopThread.start();
	}
	
	private void StopAutoStopThread() {
		try {
			// The flag is cleared before the join so that the thread leaves its loop and skips the
			// stop.
			mKeepRunningAutoStop = false;
			if(mAutoStopThread!=null)
				mAutoStopThread.join(3000);
		} catch (InterruptedException e) {
		    Log.e("AWSENDER", "WPSClientExt:: JoinAutoStopThread" + e);
		}
	}

	@Override
	public int StartPlayImage(byte ucSplit) throws WPSException {
		Log.v("AWSENDER", "WPSClientExt:: StartPlayImage");

		int ret = super.StartPlayImage(ucSplit);
		if(mCode != 650131) {
			mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode);
			if(!mLicensed) {
				// Playback has already started, so unlicensed playback runs for the timeout,
				// 300000 ms by default.
				AutoStopThread(this.mAutoStopTimeoutInMillis);
			}
		} 

		return ret;
	}
	
	@Override
	public int StartPlayImage(View view, int PlayFullScreen, float fScaleFactor, byte ucSplit) throws WPSException {
		Log.v("AWSENDER", "WPSClientExt:: StartPlayImage");
		
		int ret = super.StartPlayImage(view, PlayFullScreen, fScaleFactor, ucSplit);
		if(mCode != 650131) {
			mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode);
			if(!mLicensed) {
				AutoStopThread(this.mAutoStopTimeoutInMillis);
			}
		} 
		
		return ret;
	}
	
	@Override
	synchronized public int StopPlayImage() throws WPSException {
		Log.v("AWSENDER", "WPSClientExt:: StopPlayImage");
		
		StopAutoStopThread();
		return super.StopPlayImage();
	}
	
	@Override
	synchronized public void Logout() throws WPSException {
		Log.v("AWSENDER", "WPSClientExt:: Logout");
		StopAutoStopThread();
		
		super.Logout();
	}
	
	@Override
	public void OnStartPlayImage(byte pucSplit) {
		Log.v("AWSENDER", "WPSClientExt:: OnStartPlayImage");
		
		super.OnStartPlayImage(pucSplit);
	}
	
	@Override
	public void OnStopPlayImage(byte pucSplit){
		Log.v("AWSENDER", "WPSClientExt:: OnStopPlayImage");
		
		super.OnStopPlayImage(pucSplit);
	}
	
	@Override
	synchronized public void OnConnectClose(){
		Log.v("AWSENDER", "WPSClientExt:: OnConnectClose");
		// Closing the connection cancels any pending auto-stop before the base handling runs.
		StopAutoStopThread();

		super.OnConnectClose();
	}
	
	@Override
	synchronized public void OnSendIBError(){
		Log.v("AWSENDER", "WPSClientExt:: OnSendIBError");
		// A send error also cancels the auto-stop thread first.
		StopAutoStopThread();
		
		super.OnSendIBError();
	}
	
	@Override
	synchronized public void OnCapEngineError(int error_code){
		Log.v("AWSENDER", "WPSClientExt:: OnCapEngineError");
		// So does a capture engine error, before its code is passed to the base class.
		StopAutoStopThread();
		
		super.OnCapEngineError(error_code);
	}

}
