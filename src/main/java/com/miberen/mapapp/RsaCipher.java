package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * Wraps RsaCoreEngine. init creates the engine on first use and sets its key, so it must come
 * first. processBlock reads a byte range as a number, applies the key and returns unsigned bytes.
 */
class RsaCipher {

    private RsaCoreEngine engine;

    void init(boolean isForEncryption, RsaPrivateKeyParams aKey) {
        if (engine == null) {
            engine = new RsaCoreEngine();
        }

        engine.setKey(isForEncryption, aKey);
    }

    byte[] processBlock(byte[] aInput, int aInputOffset, int aInputLength) {
        if (engine == null) {
            throw new IllegalStateException("RSA engine not initialised");
        }

        BigInteger input = engine.prepareInput(aInput, aInputOffset, aInputLength);
        BigInteger result = engine.applyKey(input);
        return engine.toUnsignedBytes(result);
    }
}
