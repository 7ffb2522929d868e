package jaldero;

import java.math.BigInteger;

/**
 * Textbook RSA with the proxy's public key. ClientHandler encrypts the client's IPv4 address
 * with it; the client hands the result to the controller agent, which holds the private key.
 */
public class RSA {

    /** 1024-bit modulus, so a ciphertext is at most 129 bytes and fits the length byte. */
    static final BigInteger MODULUS = new BigInteger(
            "cc4d76f899f73d1e9250ef48d90aba06490b6d64c0d625b7e28f6986e084a8d17f299346104370bd22a8903270a297e997e4b7c83a7f35e0710b4bdc0664d2193f5a4380ef73a557294342993bd66e01669fe6f411340d3fa7ae7d21af624c3a716df6ead2dcd0bddd2917188128cbe2e85ea79c7ef6b89af10af9a0f02be017", 16);
    static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    public BigInteger encrypt(BigInteger value) {
        return value.modPow(PUBLIC_EXPONENT, MODULUS);
    }
}
