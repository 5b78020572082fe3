/*
 * Picks a string cipher by platform level: the AndroidKeyStore-backed KeystoreCipher from API 23
 * (M) on, otherwise the preference-key PreferenceCipher.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Build;

import com.miberen.mapapp.provider.ErrorLogger;

/**
 * Factory to return the appropriate cipher implementation.
 */
class CipherFactory {

	static StringCipher create(Context ctx) {
		StringCipher strCipher = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			strCipher = new KeystoreCipher();
		} else {
			try {
				strCipher = new PreferenceCipher(ctx);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		// Null when PreferenceCipher construction throws, so callers must handle a null cipher.
		return strCipher;
	}
}
