package com.telverel.util;

/**
 * The virtual screen that the native capture reads its frames from.
 */
public interface VirtualFBBase {
}
