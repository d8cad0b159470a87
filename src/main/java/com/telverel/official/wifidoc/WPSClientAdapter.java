/*
 * Routes playback and keyboard callbacks from the inherited screen-sharing provider to whichever
 * viewer screen is currently registered in Global. Start and stop callbacks set shared Global
 * flags and the ignore-NCC state, then forward to the first registered screen. Keyboard commands
 * arrive one key event at a time, so held-key flags persist across calls to page through content
 * and to detect stop gestures. SetPlayImageForAndroid chooses the local pixel format from the
 * native frame buffer depth before passing fixed playback settings up.
 */
package com.telverel.official.wifidoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;
import com.telverel.wps.AwRdpProvider;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.IBClient;
import com.telverel.wps.KeyboardCommand;
import com.telverel.wps.WPSException;

import java.nio.ByteBuffer;

public class WPSClientAdapter extends AwRdpProvider {
	public static DevAnnounceType DevAnnounce = new DevAnnounceType();

	public String deviceIP;

	public int imageCodec = IC_DEFAULT;

	public WPSClientAdapter() throws WPSException {
		super();
	}

	/**
	 * The context is cast to Activity, so it must be one or a ClassCastException is thrown.
	 * Posting through runOnUiThread lets this be called from any thread, and the empty OK handler
	 * just lets the button dismiss the dialog.
	 */
	public void ShowErrorMessage(final Context context, final WPSException e) {
		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {

				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.STR_IDX_ERROR))
						.setMessage(e.getMessage())
						.setPositiveButton(
								context.getString(R.string.STR_IDX_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		});
	}

	/**
	 * Ignore-NCC and conference mode are switched on before dispatch. The call goes to the first
	 * non-null screen in the order document, photo, shot-and-show, selection.
	 */
	public void OnStartPlayImage(byte pucSplit) {

		android.util.Log.v("AWSENDER", "WPSClientAdapter:: OnStartPlayImage()");
		Global.isCalledByConferenceControl = true;

		super.SetIgnoreNCC(true);

		m_bConferenceControl = true;
		Global.m_pucSplit = pucSplit;
		
		if ( Global.m_DocViewerContext != null ) {
		    ((DocViewer)Global.m_DocViewerContext).onStartPlayImage(pucSplit);
		} else if ( Global.m_PhotoViewerContext != null ) {
		    ((PhotoViewer)Global.m_PhotoViewerContext).onStartPlayImage(pucSplit);
		}else if (Global.m_ShotAndShowContext != null) {
			android.util.Log.i("AWSENDER", "WPSClientAdapter:: OnStartPlayImage() shot&show");
			((ShotAndShow) Global.m_ShotAndShowContext).onStartPlayImage(pucSplit);
		}else if (Global.m_DocPicSelectContext != null){
		    ((DocAndPicSelection) Global.m_DocPicSelectContext).onStartPlayImage(pucSplit);
		}else {
		    // No screen is registered to show the image, so both settings are rolled back rather
		    // than leaving the provider in conference mode.
		    super.SetIgnoreNCC(false);
		    m_bConferenceControl = false;
		}
	}

	public void OnStopPlayImage(byte pucSplit) {

		android.util.Log.v("AWSENDER", "WPSClientAdapter:: OnStopPlayImage()");
		Global.isCalledByConferenceControl = false;

		// This clears ignore-NCC on the Global.wpsClient instance, not through super as the start
		// path does.
		Global.wpsClient.SetIgnoreNCC(false);
		m_bConferenceControl = false;
		
		// Stop is dispatched in a different order from start: Login is included and the selection
		// screen is not. The superclass is notified only after the screen.
		if ( Global.m_DocViewerContext != null ) {
		    ((DocViewer)Global.m_DocViewerContext).onStopPlayImage();
		} else if ( Global.m_PhotoViewerContext != null ) {
		    ((PhotoViewer)Global.m_PhotoViewerContext).onStopPlayImage();
		}else if (Global.m_ShotAndShowContext != null) {
			((ShotAndShow) Global.m_ShotAndShowContext).onStopPlayImage();
		}else if (Global.m_LoginContext != null) {
			((Login) Global.m_LoginContext).onStopPlayImage();
		}
		
		super.OnStopPlayImage(pucSplit);
	}

	public void OnStopVideo(byte STOP_INFO[]) {

		android.util.Log.v("AWSENDER", "WPSClientAdapter:: OnStopVideo()");

		super.OnStopVideo(STOP_INFO);
	}

	public void SetPlayImageForAndroid(View capWnd, boolean bppAlpha,
			boolean cursorMode, int enlargeFactor, int rotateDegree, IBClient.TRI_BOOL tbMaintainAspectRatio) {

		android.util.Log.v("AWSENDER",
				"WPSClientAdapter:: SetPlayImageForAndroid()");

		// Fixed playback settings; the source depth passed below is a literal 32, while the local
		// depth depends on the frame buffer.
		int displayId = 0;
		boolean supportAlphaBlending = false;
		boolean reuseLastFrame = false;
		boolean buffering = true;
		int bufferCount = 1;
		int bufferSize = 1000;
		int refreshRate = 0;
		int display_position_x = 0;
		int display_position_y = 0;
		short iRdpResolutionIndex = 0;
		int jpeg_quality = 50;
		int nFrameRate = 85;
		
		// default set 24 bpp
		int nLocalBpp = 24;
		
		// Check NativeFrameBuffer BPP
		if (WPSUtilJniWrapper.getFBBPP() == 32)
			nLocalBpp = 24;
		else
			nLocalBpp = CF_16BPP_565;

		super.SetPlayImage(capWnd, bppAlpha, cursorMode, enlargeFactor,
				tbMaintainAspectRatio, displayId, supportAlphaBlending,
				reuseLastFrame, 32, nLocalBpp, buffering, bufferCount,
				bufferSize, jpeg_quality, nFrameRate, refreshRate,
				imageCodec, display_position_x, display_position_y,
				iRdpResolutionIndex, rotateDegree);
	}

	public void OnConnectClose() {

		android.util.Log.v("AWSENDER", "WPSClientAdapter:: OnConnectClose()");
		// Resets the split value before the superclass handles the close, then returns the UI to
		// the first page.
		Global.m_pucSplit = -128;
		super.OnConnectClose();
		Global.backToFirstPage(true);
	} // OnConnectClose()

	public void OnSendIBError() {

		android.util.Log.e("AWSENDER", "WPSClientAdapter:: OnSendIBError()");

		super.OnSendIBError();

	} // OnSendIBError()
	
	/**
	 * Each command carries a single key event, so these flags remember presses across calls until
	 * the matching release arrives.
	 */
	public boolean isHoldCtrl = false;
	public boolean isHoldleft = false;
	public boolean isHoldNine = false;
	public boolean isHoldEsc = false;
	
	@Override
	public void OnKeyboardCommand(byte[] pCmdData) {
		KeyboardCommand pKey = new KeyboardCommand();
		
		// setData decodes code and value from the raw command bytes.
		ByteBuffer data = ByteBuffer.wrap(pCmdData);
		pKey.setData(data);
		
		Log.i("AWSENDER", "OnKeyboardCommand keycode = " + pKey.code + " value = " + pKey.value);
		
		// value 0: key released, value 1: key pressed
		if(pKey.value==0){
			// Paging fires on key release, so holding a key pages once. Code 105 also drives the
			// isHoldleft flag, so releasing it both pages back and clears that flag.
			if(pKey.code==103||pKey.code==105||pKey.code==73||pKey.code==104){
		    	if(Global.m_DocViewerContext != null)
		    		((DocViewer)Global.m_DocViewerContext).playPrePage();
		    	else if(Global.m_PhotoViewerContext != null)
		    		((PhotoViewer)Global.m_PhotoViewerContext).playPrePhoto();
				
			}else if(pKey.code==108||pKey.code==106||pKey.code==81||pKey.code==109){
				if(Global.m_DocViewerContext != null)
					((DocViewer)Global.m_DocViewerContext).playNextPage();
				else if(Global.m_PhotoViewerContext != null)
					((PhotoViewer)Global.m_PhotoViewerContext).playNextPhoto();
				
			}
			
			// Two codes count as Ctrl, so either one sets or clears the same flag.
			if(pKey.code==29||pKey.code==97)isHoldCtrl = false;
			else if(pKey.code==105)
				isHoldleft = false;
			else if(pKey.code==10)
				isHoldNine = false;
			else if(pKey.code==1){
				// Releasing Esc stops playback only if its press was seen first, so a stray
				// release does nothing.
				if(isHoldEsc){
					isHoldEsc = false;
					stopWiFiDocPlayImage();
				}
			}
		}
		
		else if(pKey.value==1){
			
			if(pKey.code==29||pKey.code==97)isHoldCtrl = true;
			else if(pKey.code==105) isHoldleft = true;
			else if(pKey.code==10) isHoldNine = true;
			else if(pKey.code==1) isHoldEsc = true;
		}
		
		// Ctrl + left + 9 held together stops playback
		if(isHoldCtrl&&isHoldleft&&isHoldNine){
			stopWiFiDocPlayImage();
			// The flags are cleared so the chord stops playback once; the keys must be pressed
			// again to repeat it.
			isHoldCtrl = false;
			isHoldleft = false;
			isHoldNine = false;
		}
	}
	
	public void stopWiFiDocPlayImage(){
		// Only the first registered screen is stopped, and nothing happens if none of the three is
		// set.
		if(Global.m_DocViewerContext != null)
			((DocViewer)Global.m_DocViewerContext).stopPlayDoc();
		else if(Global.m_PhotoViewerContext != null)
			((PhotoViewer)Global.m_PhotoViewerContext).stopPlayPhoto();
		else if (Global.m_ShotAndShowContext != null) 
			((ShotAndShow) Global.m_ShotAndShowContext).stopPlayDoc();
	}
	
	// 1: portrait, 2: landscape, 3: square
	public int getScreenOrientation(Activity context)
	{
		Display getOrient = context.getWindowManager().getDefaultDisplay();

		int orientation;
		// The default display size decides the result: 800x1280 gives 1, 1280x800 gives 2, and
		// equal sides give 3.
		if (getOrient.getWidth() == getOrient.getHeight())
			orientation = 3;
		else
		{
			if (getOrient.getWidth() < getOrient.getHeight())
				orientation = 1;
			else
				orientation = 2;
		}
		return orientation;
	}
}
