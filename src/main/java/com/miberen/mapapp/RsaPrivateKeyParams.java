package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * Holds an RSA private key with its CRT values p, q, dP, dQ and qInv, which RsaCoreEngine.applyKey
 * reads. The private flag is always true.
 */
class RsaPrivateKeyParams extends RsaKeyParams {

    private BigInteger privateExponent;
    private BigInteger p;
    private BigInteger q;
    private BigInteger dp;
    private BigInteger dq;
    private BigInteger qInv;

    RsaPrivateKeyParams(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger p,
                        BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
        // The public exponent goes to the base class, so getExponent returns publicExponent, not
        // privateExponent.
        super(true, modulus, publicExponent);
        this.privateExponent = privateExponent;
        this.p = p;
        this.q = q;
        this.dp = dP;
        this.dq = dQ;
        this.qInv = qInv;
    }

    BigInteger getP() {
        return p;
    }

    BigInteger getQ() {
        return q;
    }

    BigInteger getDp() {
        return dp;
    }

    BigInteger getDq() {
        return dq;
    }

    BigInteger getQInv() {
        return qInv;
    }
}
