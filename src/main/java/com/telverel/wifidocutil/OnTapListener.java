/*
 * Abstract callback receiving the MotionEvent of a confirmed single tap.
 */
package com.telverel.wifidocutil;

import android.view.MotionEvent;

public abstract class OnTapListener {
	 public abstract boolean onSingleTapConfirm(MotionEvent e);
}
