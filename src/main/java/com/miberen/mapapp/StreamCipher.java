/*
 * Wraps an RsaCipher in a lazily created singleton and pushes an input stream through it in
 * 16-byte segments, writing each processed block to an output stream and closing both streams
 * afterwards. getInstance builds the key parameters on its first call and reuses the same instance
 * after that.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class StreamCipher {

    private static StreamCipher instance;
    private RsaCipher cipher;

    /**
     * A failure while setting up the cipher is printed and not rethrown, so construction always
     * returns.
     */
    StreamCipher(RsaPrivateKeyParams params) {
        try {
            cipher = new RsaCipher();
            cipher.init(false, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static StreamCipher getInstance(){
        if (instance == null){
            RsaPrivateKeyParams params = createKeyParams();
            instance = new StreamCipher(params);
        }

        return instance;
    }

    /**
     * Passes modulus, public and private exponents, primes P and Q, exponents dP and dQ and
     * coefficient qInv in the order the RsaPrivateKeyParams constructor takes them.
     */
    private static RsaPrivateKeyParams createKeyParams() {
        BigInteger Modulus = new BigInteger("YOUR_MODULUS");
        BigInteger publicExponent = new BigInteger("YOUR_PUBLIC_EXPONENT");
        BigInteger privateExponent = new BigInteger("YOUR_PRIVATE_EXPONENT");
        BigInteger P = new BigInteger("YOUR_PRIME_P");
        BigInteger Q = new BigInteger("YOUR_PRIME_Q");
        BigInteger dP = new BigInteger("YOUR_EXPONENT_DP");
        BigInteger dQ = new BigInteger("YOUR_EXPONENT_DQ");
        BigInteger qInv = new BigInteger("YOUR_COEFFICIENT_QINV");
        return new RsaPrivateKeyParams(Modulus, publicExponent, privateExponent, P, Q, dP, dQ, qInv);
    }

    /**
     * Each pass reads up to 16 bytes into seg, processes the full 16-byte array and writes the
     * returned block unchanged. Both streams are closed in finally, even on error, so callers
     * cannot reuse them.
     */
    void encryptStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] seg = new byte[16];
            while (is.read(seg) != -1){
                byte[] out = cipher.processBlock(seg, 0, seg.length);
                os.write(out);
            }
            os.flush();
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
}
