package com.telverel.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * SKELETON: filled by issue 5.
 */
public class VirtualFBSurfaceView extends SurfaceView {
	public static Camera _camera = null;

	public VirtualFBSurfaceView(Context context) {
		super(context);
	}

	public static int get_width() {
		return 0;
	}

	public static int get_height() {
		return 0;
	}

	public static int getJPEG(byte[] out) {
		return 0;
	}
}
