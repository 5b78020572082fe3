/*
 * Encrypts strings with an AES key kept Base64Util-encoded under "kenc" in the private preferences
 * file "atl.iab". The first construction creates and stores a random 16-byte key, and every
 * instance then reads the stored value through loadKey, so later instances reuse the same key.
 * encrypt and decrypt use AES/ECB/PKCS7Padding from the "BC" provider and exchange ciphertext as
 * Base64Util text.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.miberen.mapapp.util.PrefsHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher implementation storing the AES key in the preferences.
 */
class PreferenceCipher extends StringCipher {

	private SecretKeySpec key;

	/**
	 * Throws Base64Exception when the stored key text cannot be decoded; CipherFactory logs that
	 * and returns null.
	 */
	PreferenceCipher(Context ctx) throws Base64Util.Base64Exception {
		final SharedPreferences prefs = ctx.getSharedPreferences("atl.iab", Context.MODE_PRIVATE);
		final String keyStr = prefs.getString("kenc", null);
		if (keyStr == null) {
			// Generate an AES128 key
			byte[] randKey = new byte[16];
			// Every key byte comes from SecureRandom.
			new SecureRandom().nextBytes(randKey);
			final String keyHex = Base64Util.encode(randKey);

			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString("kenc", keyHex);
			PrefsHelper.applyEditor(edit);
		}

		// The key is read back from preferences rather than taken from randKey, so the first-run
		// and existing-key paths share the same decode.
		key = loadKey(ctx);
	}

	private SecretKeySpec loadKey(Context ctx) throws Base64Util.Base64Exception {
		final SharedPreferences prefs = ctx.getSharedPreferences("atl.iab", Context.MODE_PRIVATE);
		String key = prefs.getString("kenc", null);
		byte[] keyBytes = Base64Util.decode(key);

		return new SecretKeySpec(keyBytes, "AES");
	}

	@Override
	String encrypt(String input) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Throws NoSuchProviderException when no provider named "BC" is registered.
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		aes.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = aes.doFinal(input.getBytes());
		return Base64Util.encode(encrypted);
	}

	@Override
	String decrypt(String base64) throws Base64Util.Base64Exception, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		aes.init(Cipher.DECRYPT_MODE, key);
		byte[] decoded = Base64Util.decode(base64);
		byte[] decrypted = aes.doFinal(decoded);

		// new String uses the platform default charset, matching input.getBytes() in encrypt.
		return new String(decrypted);
	}
}
