/*
 * Abstract callback handed a RECT and a Bitmap, returning nothing.
 */
package com.telverel.wifidocutil;

import android.graphics.Bitmap;

import com.telverel.util.RECT;

public abstract class OnTouchUpListener {
	  public abstract void  OnTouchUp(RECT rect,Bitmap mBmpBmk);
}
