package com.telverel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * The camera preview of Shot&Show: opens the camera when its surface comes, takes the preview
 * frames (NV21) in VirtualFBCamPre's callback buffers and keeps the latest, which getJPEG gives to
 * the capture (DLCapCore's camera JPEG path).
 */
public class VirtualFBSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static Camera _camera = null;
	private static final Object m_Lock = new Object();
	private static byte[] m_Frame = null;
	private static byte[] m_Jpeg = null;
	private static int m_nWidth = 0;
	private static int m_nHeight = 0;

	public VirtualFBSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public VirtualFBSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			_camera = Camera.open();
			_camera.setPreviewDisplay(holder);
			Camera.Size size = _camera.getParameters().getPreviewSize();
			synchronized (m_Lock) {
				m_nWidth = size.width;
				m_nHeight = size.height;
				m_Frame = null;
				m_Jpeg = null;
			}
			_camera.setPreviewCallbackWithBuffer(this);
			VirtualFBCamPre pre = new VirtualFBCamPre();
			pre.run(); // both callback buffers go to the camera
			pre.run();
			_camera.startPreview();
		} catch (Exception e) {
			Log.e("AWSENDER", "VirtualFBSurfaceView:: camera " + e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (_camera != null) {
			_camera.setPreviewCallbackWithBuffer(null);
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		synchronized (m_Lock) {
			if (m_Frame == null || m_Frame.length != data.length)
				m_Frame = new byte[data.length];
			System.arraycopy(data, 0, m_Frame, 0, data.length);
			m_Jpeg = null;
		}
		new VirtualFBCamPre().run(); // the buffer goes back to the camera
	}

	public static int get_width() {
		return m_nWidth;
	}

	public static int get_height() {
		return m_nHeight;
	}

	/** The latest preview frame as JPEG in out: its length, 0 with no frame yet, -1 when out is too small. */
	public static int getJPEG(byte[] out) {
		synchronized (m_Lock) {
			if (m_Frame == null || m_Frame.length < m_nWidth * m_nHeight * 3 / 2)
				return 0;
			if (m_Jpeg == null)
				m_Jpeg = ToJpeg(m_Frame, m_nWidth, m_nHeight);
			if (m_Jpeg.length > out.length)
				return -1;
			System.arraycopy(m_Jpeg, 0, out, 0, m_Jpeg.length);
			return m_Jpeg.length;
		}
	}

	/** NV21: the Y plane, then V and U interleaved for each 2x2 block (ITU-R BT.601). */
	private static byte[] ToJpeg(byte[] nv21, int w, int h) {
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = w * h + (y >> 1) * w + (x & ~1);
				int Y = 298 * ((nv21[y * w + x] & 0xff) - 16), V = (nv21[c] & 0xff) - 128, U = (nv21[c + 1] & 0xff) - 128;
				int r = Math.max(0, Math.min(255, (Y + 409 * V + 128) >> 8));
				int g = Math.max(0, Math.min(255, (Y - 100 * U - 208 * V + 128) >> 8));
				int b = Math.max(0, Math.min(255, (Y + 516 * U + 128) >> 8));
				argb[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		Bitmap bm = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, com.telverel.wps.Global.nQuality, bos);
		bm.recycle();
		return bos.toByteArray();
	}
}
