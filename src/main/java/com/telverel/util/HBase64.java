/*
 * Decodes a Base64 string with Android's default flags.
 */
package com.telverel.util;

import android.util.Base64;

public class HBase64 {
	public static byte[] decode(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}
}
