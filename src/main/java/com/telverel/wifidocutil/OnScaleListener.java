/*
 * Callback interface that receives one float scale factor and returns a boolean.
 */
package com.telverel.wifidocutil;

public interface OnScaleListener
{
  public boolean onScale(float scalefactor);
}
