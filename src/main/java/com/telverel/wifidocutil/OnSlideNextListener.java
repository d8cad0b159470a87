/*
 * Abstract callback whose single no-argument method returns a boolean result.
 */
package com.telverel.wifidocutil;

public abstract class OnSlideNextListener {
	 public abstract boolean onSlideNext();
}
