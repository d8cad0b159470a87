package com.telverel.util;

import android.content.Context;

/**
 * SKELETON: filled by issue 8.
 */
public class LicenseTypeTool {
	public static boolean verifyLicenseType(Context context, int code) {
		return false;
	}
}
