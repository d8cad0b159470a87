package com.telverel.wps;

import android.view.View;

/**
 * The image play: captures a view or the screen with DLCapCore and sends its image blocks to the
 * receiver through IBClient. SKELETON: filled by issue 5.
 */
public class AwRdpProvider extends WPSClient {
	protected View m_CapWnd = null;

	public AwRdpProvider() throws WPSException {
		super();
	}

	public void SetPlayImage(View capWnd, boolean bppAlpha, boolean cursorMode, int enlargeFactor,
			IBClient.TRI_BOOL tbMaintainAspectRatio, int displayId, boolean supportAlphaBlending, boolean reuseLastFrame,
			int nRemoteBpp, int nLocalBpp, boolean buffering, int bufferCount, int bufferSize, int jpegQuality,
			int nFrameRate, int refreshRate, int imageCodec, int displayPositionX, int displayPositionY,
			short iRdpResolutionIndex, int rotateDegree) {
		m_CapWnd = capWnd;
	}
}
