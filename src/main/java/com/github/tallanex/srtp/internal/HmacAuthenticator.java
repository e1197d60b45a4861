package com.github.tallanex.srtp.internal;

import com.github.tallanex.srtp.SrtpException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 authentication tag computation for SRTP and SRTCP. The tag covers the passed segment
 * followed by the optional 32-bit roll-over counter.
 */
public final class HmacAuthenticator {
    private static final int FULL_TAG_LENGTH = 20;

    private final Mac mac;
    private final int tagLength;
    /**
     * The full 20-byte digest goes here before truncation; it is shared state, so calls must not
     * overlap.
     */
    private final byte[] scratch = new byte[FULL_TAG_LENGTH];

    public HmacAuthenticator(byte[] keyBytes, int tagLength) {
        // SHA-1 yields 20 bytes. A 10-byte tag keeps the first 10 of them.
        if (tagLength > FULL_TAG_LENGTH) {
            throw new SrtpException("HMAC-SHA1 tag length cannot exceed " + FULL_TAG_LENGTH + " bytes");
        }
        try {
            this.mac = Mac.getInstance("HmacSHA1");
            this.mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new SrtpException("HmacSHA1 is not available", e);
        }
        this.tagLength = tagLength;
    }

    public int tagLength() {
        return tagLength;
    }

    /**
     * Computes a truncated tag over the passed segment and optional roll-over counter and writes
     * it into {@code output} at {@code outputOffset}.
     */
    public void computeTag(byte[] buffer, int offset, int length, byte[] rollover, byte[] output, int outputOffset) {
        try {
            mac.update(buffer, offset, length);
            if (rollover != null) {
                // Exactly four bytes from index 0 are read. Pass null to cover the segment alone.
                mac.update(rollover, 0, 4);
            }
            // doFinal resets the Mac, so each call starts from an empty state with the same key.
            mac.doFinal(scratch, 0);
        } catch (GeneralSecurityException e) {
            throw new SrtpException("HMAC-SHA1 computation failed", e);
        }
        System.arraycopy(scratch, 0, output, outputOffset, tagLength);
    }
}
