/*
 * Callback interface invoked with the MotionEvent of a double-tap gesture.
 */
package com.telverel.wifidocutil;

import android.view.MotionEvent;

public interface OnDoubleTapListener {
	public boolean onDoubleTap(MotionEvent e);
}
