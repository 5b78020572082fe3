/*
 * Defines the encrypt and decrypt pair that concrete ciphers implement. Both declare the checked
 * JCA exceptions of the javax.crypto and java.security APIs. decrypt also declares
 * Base64Exception, since the encrypted text must be Base64-decoded before it is deciphered.
 */
package com.miberen.mapapp;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts and decrypts strings; the encrypted form is Base64 text that fits in the preferences.
 */
abstract class StringCipher {

    abstract String encrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    abstract String decrypt(String encrypted) throws Base64Util.Base64Exception, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
