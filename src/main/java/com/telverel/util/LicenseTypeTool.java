package com.telverel.util;

import android.content.Context;
import android.util.Log;

/**
 * The licence check of WPSClientExt. A code is licensed only when a licence key is recorded on this
 * device for it (the app's preferences "license", entry "key_" + code) and that key passes
 * KeyClient's own form check for this product on Android. Nothing here records a key.
 */
public class LicenseTypeTool {
	/** The product id this app's keys carry (the package's "wifidoc"). */
	static final String PRODUCT_TYPE = "WD";
	static final String PREFS_NAME = "license";

	public static boolean verifyLicenseType(Context context, int code) {
		String szKey = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("key_" + code, null);
		if (szKey == null) {
			Log.w("AWSENDER", "LicenseTypeTool:: no licence recorded for " + code);
			return false;
		}
		KeyClient kc = new KeyClient(szKey, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), PRODUCT_TYPE);
		try {
			if (kc.verifyKey())
				return true;
		} catch (RuntimeException e) {
			// The product part of the key is no Base64 of a product and OS id.
			Log.w("AWSENDER", "LicenseTypeTool:: " + e);
		}
		Log.w("AWSENDER", "LicenseTypeTool:: the recorded licence of " + code + " is refused: " + kc.getMessage());
		return false;
	}
}
