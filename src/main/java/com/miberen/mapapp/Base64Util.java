/*
 * Converts bytes to single-line Base64 text and back with the platform codec. Every decoding
 * failure, including null input, becomes the checked Base64Exception, so callers handle a single
 * exception type.
 */
package com.miberen.mapapp;

import android.util.Base64;

/**
 * Base64 text for binary values (keys, encrypted bytes) kept in the preferences.
 */
class Base64Util {

    static class Base64Exception extends Exception {
        Base64Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static String encode(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text stays on one line, and decode uses the same
        // flag to read it back.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String text) throws Base64Exception {
        if (text == null) {
            throw new Base64Exception("no input", null);
        }
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new Base64Exception(e.getMessage(), e);
        }
    }

    /**
     * Scrambled literals of the code (text with a key) are not decoded here: always throws, so the
     * callers' error paths run.
     */
    static String decode(String text, String key) throws Base64Exception {
        throw new Base64Exception("scrambled literals are not decoded", null);
    }
}
