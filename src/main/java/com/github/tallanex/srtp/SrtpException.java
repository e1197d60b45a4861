package com.github.tallanex.srtp;

/**
 * Thrown when SRTP keys or a crypto suite cannot be set up or used: a wrong master key or salt
 * length, a negative key-derivation rate, or a cipher, MAC or key derivation that fails.
 */
public class SrtpException extends RuntimeException {

    public SrtpException(String message) {
        super(message);
    }

    public SrtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
