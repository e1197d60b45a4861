package com.github.tallanex.srtp.internal;

import com.github.tallanex.srtp.SrtpException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-f8 keystream generator for SRTP. The IV is first encrypted under the key masked with the
 * salt; each keystream block is then the encryption of that value XORed with the previous
 * keystream block and the block counter, using a single {@code AES/ECB/NoPadding} cipher.
 */
public final class F8Cipher {
    private final Cipher ecb;
    private final SecretKeySpec key;
    private final SecretKeySpec maskedKey;
    /**
     * These scratch blocks are reused on every call, so an instance must not serve concurrent
     * calls.
     */
    private final byte[] ivPrime = new byte[16];
    private final byte[] block = new byte[16];
    private final byte[] previous = new byte[16];

    public F8Cipher(byte[] encryptionKey, byte[] salt) {
        try {
            this.ecb = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES/ECB is not available", e);
        }
        this.key = new SecretKeySpec(encryptionKey, "AES");
        // The mask key is the cipher key XORed with the salt padded with 0x55.
        var masked = encryptionKey.clone();
        for (var i = 0; i < masked.length; i++) {
            // A 14-byte salt with a 16-byte key leaves key bytes 14 and 15 XORed with 0x55. Salt
            // bytes beyond the key length are ignored.
            masked[i] ^= i < salt.length ? salt[i] : (byte) 0x55;
        }
        this.maskedKey = new SecretKeySpec(masked, "AES");
    }

    /** Encrypts or decrypts {@code length} bytes at {@code offset} in place under the given IV. */
    public void process(byte[] iv, byte[] buffer, int offset, int length) {
        try {
            ecb.init(Cipher.ENCRYPT_MODE, maskedKey);
            // Only the first 16 bytes of the IV are read, so it must hold at least 16.
            ecb.doFinal(iv, 0, 16, ivPrime, 0);
            ecb.init(Cipher.ENCRYPT_MODE, key);

            // The keystream block before the first one counts as all zeros, so block 0 is the
            // encryption of ivPrime alone.
            Arrays.fill(previous, (byte) 0);
            var blockIndex = 0;
            var position = offset;
            var remaining = length;
            while (remaining > 0) {
                for (var i = 0; i < 16; i++) {
                    block[i] = (byte) (ivPrime[i] ^ previous[i]);
                }
                // The block counter is XORed big-endian into the last four bytes. Counter 0x0102
                // flips byte 15 by 0x02 and byte 14 by 0x01.
                block[15] ^= (byte) blockIndex;
                block[14] ^= (byte) (blockIndex >>> 8);
                block[13] ^= (byte) (blockIndex >>> 16);
                block[12] ^= (byte) (blockIndex >>> 24);
                ecb.doFinal(block, 0, 16, previous, 0);

                // A final partial block uses only its leading bytes. Length 20 consumes one full
                // block, then 4 bytes.
                var n = Math.min(16, remaining);
                for (var i = 0; i < n; i++) {
                    buffer[position + i] ^= previous[i];
                }
                position += n;
                remaining -= n;
                blockIndex++;
            }
        } catch (GeneralSecurityException e) {
            throw new SrtpException("AES-f8 transformation failed", e);
        }
    }
}
