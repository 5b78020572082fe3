/*
 * Does raw RSA on byte blocks. prepareInput reads the bytes as a positive number below the
 * modulus, applyKey applies the key, and toUnsignedBytes turns the result back into bytes.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaCoreEngine {

    private RsaKeyParams key;

    /**
     * Return the length of the key modulus in bytes.
     *
     * @return modulus length in bytes.
     */
    int getModulusByteLength() {
        // Rounds bits up to whole bytes: a 2047-bit modulus gives (2047 + 7) / 8 = 256.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    BigInteger prepareInput(byte[] in, int inOff, int inLen) {
        if (inLen > getModulusByteLength() + 1) {
            throw new IllegalArgumentException("input too large for RSA cipher.");
        }

        // Copies the range only when it is not the whole array, so the BigInteger reads exactly
        // inLen bytes.
        if (inOff != 0 || inLen != in.length) {
            byte[] block = new byte[inLen];
            System.arraycopy(in, inOff, block, 0, block.length);
            in = block;
        }

        BigInteger input = new BigInteger(1, in);
        if (input.compareTo(key.getModulus()) >= 0) {
            throw new IllegalArgumentException("input too large for RSA cipher.");
        }
        return input;
    }

    void setKey(boolean isForSigning, RsaPrivateKeyParams aKey) {
        this.key = aKey;
    }

    byte[] toUnsignedBytes(BigInteger aResult) {
        byte[] output = aResult.toByteArray();
        byte[] result;
        // toByteArray adds a zero sign byte when the top bit is set, and it is dropped here. A
        // zero result becomes an empty array.
        if (output[0] == 0) {
            result = new byte[output.length - 1];
            System.arraycopy(output, 1, result, 0, result.length);
        } else {
            result = output;
        }
        return result;
    }

    BigInteger applyKey(BigInteger aValue) {
        BigInteger result;
        BigInteger p, q, dP, dQ, qInv;
        if (key instanceof RsaPrivateKeyParams) {
            // CRT based private key operation
            RsaPrivateKeyParams p_key = (RsaPrivateKeyParams) key;
            p = p_key.getP();
            q = p_key.getQ();
            dP = p_key.getDp();
            dQ = p_key.getDq();
            qInv = p_key.getQInv();
            BigInteger mP, mQ, h, m;
            // CRT: the exponents are applied mod p and mod q separately, then recombined as mQ + q
            // * ((mP - mQ) * qInv mod p).
            mP = (aValue.remainder(p)).modPow(dP, p);
            mQ = (aValue.remainder(q)).modPow(dQ, q);
            h = mP.subtract(mQ);
            h = h.multiply(qInv);
            h = h.mod(p);
            m = h.multiply(q);
            result = m.add(mQ);
        } else {
            result = aValue.modPow(key.getExponent(), key.getModulus());
        }
        return result;
    }
}
