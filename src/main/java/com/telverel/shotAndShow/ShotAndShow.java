package com.telverel.shotAndShow;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.telverel.official.wifidoc.Global;
import com.telverel.official.wifidoc.R;
import com.telverel.util.VirtualFBImpl;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.viewer.Projection;
import com.telverel.wps.WPSClient;

/**
 * Shot&Show: shows the camera and projects it as the camera's JPEG frames.
 */
public class ShotAndShow extends Activity {
	private VirtualFBSurfaceView m_CameraView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("AWSENDER", "ShotAndShow:: onCreate()");
		setContentView(R.layout.shotandshow);
		Global.m_ShotAndShowContext = this;
		m_CameraView = (VirtualFBSurfaceView) findViewById(R.id.camera_view);
	}

	@Override
	protected void onDestroy() {
		if (com.telverel.wps.Global.bUseCameraJpegCap)
			stopPlayDoc();
		if (Global.m_ShotAndShowContext == this)
			Global.m_ShotAndShowContext = null;
		super.onDestroy();
	}

	/** Login's rule for the colour format, for the screen the capture reads now. */
	private static void SetColorFormat() {
		Global.wpsClient.Set16BitFormat(
				WPSUtilJniWrapper.getFBBPP() == 32 ? WPSClient.CF_DEFAULT : WPSClient.CF_16BPP_565);
	}

	public void onStartPlayImage(byte pucSplit) {
		// The screen the capture reads is the camera view (its size is the camera's), and its
		// frames are the camera's JPEGs.
		VirtualFBImpl fb = new VirtualFBImpl();
		fb.SetResource(m_CameraView);
		fb.SetFormat(VirtualFBImpl.HAL_PIXEL_FORMAT_RGBA_8888);
		WPSUtilJniWrapper.SetFBServerType(com.telverel.wps.Global.FB_SERVER_VIRTUAL);
		com.telverel.wps.Global.bGetFrameDirectly = true;
		com.telverel.wps.Global.bUseCameraJpegCap = true;
		SetColorFormat();
		Projection.start(this, null, pucSplit);
	}

	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayDoc();
	}

	public void stopPlayDoc() {
		Projection.stop(new Runnable() {
			public void run() {
				WPSUtilJniWrapper.SetFBServerType(com.telverel.wps.Global.FB_SERVER_FB0);
				com.telverel.wps.Global.bGetFrameDirectly = false;
				com.telverel.wps.Global.bUseCameraJpegCap = false;
				SetColorFormat();
			}
		});
	}
}
