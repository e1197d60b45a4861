/*
 * Derives SRTP key material as an AES counter-mode keystream under the master key.
 * engineDeriveData builds the IV from salt, label and a 48-bit index; engineDeriveKey wraps the
 * same bytes as a key. Each call creates its own cipher.
 */
package com.github.tallanex.srtp.internal.kdf;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KDFParameters;
import javax.crypto.KDFSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SrtpKdfSpi extends KDFSpi {
    private static final int PRF_BLOCK = 16;
    /**
     * IV byte holding the label, just before the six index bytes.
     */
    private static final int LABEL_INDEX = 7;

    public SrtpKdfSpi(KDFParameters parameters) throws InvalidAlgorithmParameterException {
        super(parameters);
    }

    @Override
    protected KDFParameters engineGetParameters() {
        return null;
    }

    @Override
    protected SecretKey engineDeriveKey(String algorithm, AlgorithmParameterSpec derivationSpec) throws InvalidAlgorithmParameterException {
        return new SecretKeySpec(engineDeriveData(derivationSpec), algorithm);
    }

    @Override
    protected byte[] engineDeriveData(AlgorithmParameterSpec derivationSpec) throws InvalidAlgorithmParameterException {
        if (!(derivationSpec instanceof SrtpKdfParameterSpec(byte[] masterKey, byte[] salt, int label, int length, long idx)))
            throw new InvalidAlgorithmParameterException("expected an SrtpKdfParameterSpec");
        // Shorter salts fill the front of the IV; e.g. a 14-byte salt leaves bytes 14 and 15 zero.
        if (salt.length > PRF_BLOCK)
            throw new InvalidAlgorithmParameterException("master salt is too long");
        try {
            // IV = master salt XOR (label || 48-bit derivation index), AES-CTR keystream is the derived output
            var iv = new byte[PRF_BLOCK];
            System.arraycopy(salt, 0, iv, 0, salt.length);
            iv[LABEL_INDEX] ^= (byte) label;
            // Index goes big-endian into bytes 8 to 13; bits above 48 are dropped, so idx 1 flips
            // only byte 13's low bit.
            iv[8] ^= (byte) (idx >>> 40);
            iv[9] ^= (byte) (idx >>> 32);
            iv[10] ^= (byte) (idx >>> 24);
            iv[11] ^= (byte) (idx >>> 16);
            iv[12] ^= (byte) (idx >>> 8);
            iv[13] ^= (byte) idx;
            var cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new IvParameterSpec(iv));
            // Encrypting zeros returns raw keystream; length 0 gives an empty array, a negative
            // length throws uncaught.
            return cipher.doFinal(new byte[length]);
        } catch (GeneralSecurityException e) {
            // E.g. a master key not 16, 24 or 32 bytes long.
            throw new InvalidAlgorithmParameterException("SRTP key derivation failed", e);
        }
    }
}
