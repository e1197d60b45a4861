package com.github.tallanex.srtp.internal;

import com.github.tallanex.srtp.SrtpException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in Counter Mode, used as the SRTP keystream generator.
 */
public final class CtrCipher {
    private final Cipher cipher;
    private final SecretKeySpec key;

    public CtrCipher(byte[] keyBytes) {
        try {
            // A Cipher holds state between init and doFinal, so one instance must not serve
            // concurrent calls.
            this.cipher = Cipher.getInstance("AES/CTR/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/CTR is not available", e);
        }
        this.key = new SecretKeySpec(keyBytes, "AES");
    }

    /** Encrypts or decrypts {@code length} bytes at {@code offset} in place. */
    public void process(byte[] iv, byte[] buffer, int offset, int length) {
        // Each call reinitialises the cipher, so the keystream always restarts at the given IV.
        init(iv);
        doFinal(buffer, offset, length, offset);
    }

    /** Initializes the cipher with the given IV, for incremental transformation. */
    public void init(byte[] iv) {
        try {
            // CTR decryption is the same keystream XOR as encryption, so ENCRYPT_MODE serves both
            // directions.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/CTR initialization failed", e);
        }
    }

    /** Transforms part of the input without completing the operation. */
    public void update(byte[] buffer, int offset, int length, int outputOffset) {
        try {
            // Input and output share one buffer. init must come first, and doFinal ends the
            // sequence.
            cipher.update(buffer, offset, length, buffer, outputOffset);
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/CTR transformation failed", e);
        }
    }

    /** Transforms the final part of the input and completes the operation. */
    public void doFinal(byte[] buffer, int offset, int length, int outputOffset) {
        try {
            cipher.doFinal(buffer, offset, length, buffer, outputOffset);
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/CTR transformation failed", e);
        }
    }
}
