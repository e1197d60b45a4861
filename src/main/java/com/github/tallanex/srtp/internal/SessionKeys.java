package com.github.tallanex.srtp.internal;

import java.util.Arrays;

/**
 * The session keys derived from the master key material of an SRTP stream.
 */
public record SessionKeys(byte[] encryptionKey, byte[] authenticationKey, byte[] salt) {
    /** Overwrites all key material with zeros. */
    public void destroy() {
        // The arrays are zeroed in place, so every holder of them sees zeros. Zero-length keys are
        // the shared empty array and are unaffected.
        Arrays.fill(encryptionKey, (byte) 0);
        Arrays.fill(authenticationKey, (byte) 0);
        Arrays.fill(salt, (byte) 0);
    }
}
