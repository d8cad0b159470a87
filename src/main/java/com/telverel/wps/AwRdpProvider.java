package com.telverel.wps;

import android.util.Log;
import android.view.View;

import java.nio.IntBuffer;

/**
 * The image play: captures a view or the screen with DLCapCore and sends its image blocks to the
 * receiver through IBClient.
 */
public class AwRdpProvider extends WPSClient {
	protected View m_CapWnd = null;
	protected boolean m_bCursorMode = false;
	protected int m_nRemoteBpp = 32;
	protected int m_nFrameRate = 0;
	protected int m_nRotateDegree = 0;
	private DLCapCore m_DLCapCore = null;
	private IBClient m_IBClient = null;

	public AwRdpProvider() throws WPSException {
		super();
	}

	/** Keeps the settings DLCapCore takes (view, cursor mode, depth, frame rate, rotation); the rest have no use here. */
	public void SetPlayImage(View capWnd, boolean bppAlpha, boolean cursorMode, int enlargeFactor,
			IBClient.TRI_BOOL tbMaintainAspectRatio, int displayId, boolean supportAlphaBlending, boolean reuseLastFrame,
			int nRemoteBpp, int nLocalBpp, boolean buffering, int bufferCount, int bufferSize, int jpegQuality,
			int nFrameRate, int refreshRate, int imageCodec, int displayPositionX, int displayPositionY,
			short iRdpResolutionIndex, int rotateDegree) {
		m_CapWnd = capWnd;
		m_bCursorMode = cursorMode;
		m_nRemoteBpp = nRemoteBpp;
		m_nFrameRate = nFrameRate;
		m_nRotateDegree = rotateDegree;
	}

	/** Plays the view (the one SetPlayImage keeps when null, else the whole screen) at its own size. */
	@Override
	public synchronized int StartPlayImage(View view, int PlayFullScreen, float fScaleFactor, byte ucSplit)
			throws WPSException {
		Log.v("AWSENDER", "AwRdpProvider:: StartPlayImage");
		StopCapture();
		super.StartPlayImage(view, PlayFullScreen, fScaleFactor, ucSplit);
		try {
			StartCapture(view != null ? view : m_CapWnd);
		} catch (WPSException e) {
			StopPlayImage();
			throw e;
		}
		return RETURN(0);
	}

	private void StartCapture(View view) throws WPSException {
		DLCapCore core = Global.dlcapPool.Get();
		m_DLCapCore = core;
		core.SetErrorEventListener(new OnErrorEventListener() {
			public void OnError(int nReason) {
				OnCapEngineError(nReason);
			}
		});
		core.SetWindowCapture(view);
		core.SetRotateDegree(m_nRotateDegree);
		if (m_nFrameRate > 0)
			core.SetMaxFPS(m_nFrameRate);
		core.SetCursorMode(m_bCursorMode);
		core.SetSelectFmt(IBClient.IB_FORMAT.LZO_FMT);
		core.Set16BitRGB(true);
		// A view is copied as its drawing cache holds it, so it goes at the cache's depth.
		core.SetBitCount((short) (view != null ? core.GetWindowBitCount()
				: CF_16BPP_565 == m_nColorFormat || 16 == m_nRemoteBpp ? 16 : 32));
		IntBuffer w = IntBuffer.allocate(1), h = IntBuffer.allocate(1);
		core.GetWindowSize(w, h);
		final IBClient ib = new IBClient(this, view != null ? IBClient.ViewPixelOrder() : IBClient.ORDER_BGRA);
		m_IBClient = ib;
		core.Open(new DLCAP_IB_FUNC() {
			public int performFunction(IMAGE_BLOCK imageBlock, byte[] pParameter) {
				return ib.Send(imageBlock);
			}
		}, null, w.get(0), h.get(0));
		core.RefreshScreen(); // a new play starts with a whole frame
		IntBuffer fbWidth = IntBuffer.allocate(1), fbHeight = IntBuffer.allocate(1);
		core.GetFrameBufSize(fbWidth, fbHeight);
		ib.Open(m_DevAnnounce.addrDevice, m_DevAnnounce.Image_Port, w.get(0), h.get(0), fbWidth.get(0));
		if (!core.Start())
			throw new WPSException(-6528304, null, null, null);
	}

	private synchronized void StopCapture() {
		// The image port first: a capture thread blocked on it could not end.
		if (m_IBClient != null) {
			m_IBClient.Close();
			m_IBClient = null;
		}
		if (m_DLCapCore != null) {
			m_DLCapCore.Stop();
			m_DLCapCore.Close();
			m_DLCapCore = null;
		}
	}

	@Override
	public synchronized int StopPlayImage() throws WPSException {
		Log.v("AWSENDER", "AwRdpProvider:: StopPlayImage");
		StopCapture();
		return super.StopPlayImage();
	}

	@Override
	public void OnConnectClose() {
		StopCapture();
		super.OnConnectClose();
	}
}
