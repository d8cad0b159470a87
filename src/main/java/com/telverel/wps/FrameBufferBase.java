/*
 * Defines a frame-buffer capture interface as a base class whose methods do nothing: setters
 * ignore their arguments, Open returns 0, Start returns true and GetStatus reports STATUS_STOP.
 * Subclasses override what they need, and any method left alone keeps this no-op behaviour.
 */
package com.telverel.wps;

import android.view.View;

import com.telverel.util.POINT;

import java.nio.IntBuffer;

public class FrameBufferBase {
	public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException {
		return 0;
	}

	public void SetSelectFmt(IBClient.IB_FORMAT selectFmt) {
	}

	public void SetRotateDegree(int degree) {
	}

	public void SetMaxFPS(int nMaxFPS) {
	}

	public void SetRectDist(int nRectDist) {
	}

	public void SetMaxFrameTime(int nMaxFrameTime) {
	}

	public void SetCursorMode(boolean bCursorMode) {
	}

	public void RefreshScreen() throws WPSException {
	}

	public void Close() {
	}

	public void Stop() {
	}

	public void Pause() {
	}

	public void Resume() {
	}

	public void SetColorFormat(COLOR_FORMAT nColorFormat) {
	}

	public STATUS GetStatus() {
		return STATUS.STATUS_STOP;
	}


	public enum STATUS
	{
		STATUS_STOP,
		STATUS_PLAY,
		STATUS_PAUSE,
	};

	public enum COLOR_FORMAT {
		CF_UNKNOW, CF_16BPP_0555, CF_16BPP_565, CF_32BPP_0888, CF_32BPP_8888, CF_32BPP_X888,
	} // COLOR_FORMAT

	public void SetBitCount(short biBitCount) {
	}

	public void Set16BitRGB(boolean bRGB565) {
	}

	public boolean Start() throws WPSException {
		return true;
	}


	public void SetWindowCapture(View hCapWnd) {
	}



	/**
	 * Neither size getter writes into the given buffers, so callers see whatever the buffers
	 * already held.
	 */
	public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
	}

	public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
	}


	public void SetCursorPosition(POINT point) {
	}



}
