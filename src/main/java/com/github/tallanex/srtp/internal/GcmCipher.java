package com.github.tallanex.srtp.internal;

import com.github.tallanex.srtp.SrtpException;

import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM authenticated encryption for SRTP.
 */
public final class GcmCipher {
    /** Authentication tag length, in bytes. */
    public static final int TAG_LENGTH = 16;

    /**
     * Only the first 12 bytes of the supplied IV array are read.
     */
    private static final int GCM_IV_LENGTH = 12;

    private final Cipher cipher;
    private final SecretKeySpec key;

    public GcmCipher(byte[] keyBytes) {
        try {
            this.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/GCM is not available", e);
        }
        this.key = new SecretKeySpec(keyBytes, "AES");
    }

    /** Initializes the cipher for encryption under the given 12-byte AEAD IV. */
    public void initEncrypt(byte[] iv) {
        // The JDK's default provider refuses a repeated key and IV pair for encryption, so every
        // packet needs its own IV.
        init(Cipher.ENCRYPT_MODE, iv);
    }

    /** Initializes the cipher for decryption under the given 12-byte AEAD IV. */
    public void initDecrypt(byte[] iv) {
        init(Cipher.DECRYPT_MODE, iv);
    }

    private void init(int mode, byte[] iv) {
        try {
            // The tag length is given in bits: 16 * 8 = 128.
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH * 8, iv, 0, GCM_IV_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/GCM initialization failed", e);
        }
    }

    /** Supplies additional authenticated data (the RTP/RTCP header) without processing any payload. */
    public void updateAssociatedData(byte[] buffer, int offset, int length) {
        // Associated data must be supplied after init and before doFinal.
        cipher.updateAAD(buffer, offset, length);
    }

    /**
     * Transforms the final part of the input in place and, when encrypting, appends the authentication
     * tag. When decrypting, verifies and strips the authentication tag.
     *
     * @return the total length of the resulting data, or -1 if the authentication tag did not verify
     */
    public int doFinal(byte[] buffer, int inputOffset, int inputLength, int outputOffset) {
        try {
            // Encrypting returns inputLength + 16, so a 100-byte payload becomes 116 bytes and the
            // buffer needs room for the tag. Decrypting returns inputLength - 16.
            return cipher.doFinal(buffer, inputOffset, inputLength, buffer, outputOffset);
        } catch (AEADBadTagException e) {
            // A failed tag check yields -1 rather than an exception. All other failures are
            // thrown.
            return -1;
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/GCM transformation failed", e);
        }
    }
}
