/*
 * Abstract callback, counterpart of OnSlideNextListener, with one no-argument boolean method.
 */
package com.telverel.wifidocutil;

public abstract class OnSlidePreListener {
	 public abstract boolean onSlidePre();
}
