/*
 * Encrypts strings with an AES key held in the AndroidKeyStore. The constructor generates the key
 * under alias "atliab" for GCM without padding, with randomized encryption turned off so the
 * keystore accepts the IV given in gcmSpec, and builds a spec with a 128-bit tag. encrypt and
 * decrypt each create a fresh AES/GCM/NoPadding cipher from that key and spec and exchange
 * ciphertext as Base64Util text.
 */
package com.miberen.mapapp;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.miberen.mapapp.util.AppLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Uses the AndroidKeyStore to store keystuff
 */
class KeystoreCipher extends StringCipher {

	private static final byte[] gcmIv = new byte[]{(byte) 0xc9, (byte) 0x1c, (byte) 0xf4, (byte) 0xb5, 0x67, (byte) 0x9d, 0x15, 0x77, 0x1a, 0x07, 0x4e, 0x0e};
	private KeyStore keyStore;
	private SecretKey secretKey;
	private GCMParameterSpec gcmSpec;

	/**
	 * Any failure is logged and leaves keyStore, secretKey or gcmSpec null; the object is still
	 * created, so encrypt and decrypt then throw when the cipher is initialised.
	 */
	KeystoreCipher() {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The AndroidKeyStore must be loaded, with a null parameter, before use.
			keyStore.load(null);

			KeyGenerator keyGenerator;
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("atliab", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setRandomizedEncryptionRequired(false);

			keyGenerator.init(builder.build());
			secretKey = keyGenerator.generateKey();

			// 128 is the authentication tag length in bits.
			gcmSpec = new GCMParameterSpec(128, gcmIv);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	String encrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
		// The 16-byte GCM tag is appended to the ciphertext before encoding.
		byte[] encodedBytes = cipher.doFinal(input.getBytes());
		return Base64Util.encode(encodedBytes);
	}

	@Override
	String decrypt(String encrypted) throws Base64Util.Base64Exception, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
		byte[] encoded = Base64Util.decode(encrypted);
		// doFinal checks the tag and throws AEADBadTagException, a BadPaddingException, when the
		// input or key does not match.
		byte[] decrypted = cipher.doFinal(encoded);
		return new String(decrypted);
	}
}
