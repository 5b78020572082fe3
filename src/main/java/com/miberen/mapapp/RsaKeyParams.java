package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * Holds an RSA modulus and exponent; the private flag is passed on to FlagHolder.
 */
class RsaKeyParams extends FlagHolder {

    private BigInteger modulus;
    private BigInteger exponent;

    RsaKeyParams(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getExponent() {
        return exponent;
    }
}
