package com.github.tallanex.srtp;

import java.util.Locale;

/**
 * The supported crypto suites, each with its SRTP policy and master key and salt lengths.
 *
 * The salt length is derived from the suite: 14 bytes for the non-AEAD suites, 12 bytes for
 * the AEAD_AES_*_GCM suites.
 */
public enum SrtpCryptoSuite {
    /** AES-128 counter mode, HMAC-SHA1 with an 80-bit tag. */
    AES_CM_128_HMAC_SHA1_80(new SrtpPolicy(SrtpPolicy.Encryption.AES_CTR, 16, SrtpPolicy.Authentication.HMAC_SHA1, 20, 10, 14)),
    /** AES-128 counter mode, HMAC-SHA1 with a 32-bit tag. */
    AES_CM_128_HMAC_SHA1_32(new SrtpPolicy(SrtpPolicy.Encryption.AES_CTR, 16, SrtpPolicy.Authentication.HMAC_SHA1, 20, 4, 14)),
    /** AES-256 counter mode, HMAC-SHA1 with an 80-bit tag. */
    AES_256_CM_HMAC_SHA1_80(new SrtpPolicy(SrtpPolicy.Encryption.AES_CTR, 32, SrtpPolicy.Authentication.HMAC_SHA1, 20, 10, 14)),
    /** AES-256 counter mode, HMAC-SHA1 with a 32-bit tag. */
    AES_256_CM_HMAC_SHA1_32(new SrtpPolicy(SrtpPolicy.Encryption.AES_CTR, 32, SrtpPolicy.Authentication.HMAC_SHA1, 20, 4, 14)),
    /** AES-128 GCM with a 16-byte tag. */
    AEAD_AES_128_GCM(new SrtpPolicy(SrtpPolicy.Encryption.AES_GCM, 16, SrtpPolicy.Authentication.NULL, 0, 16, 12)),
    /** AES-256 GCM with a 16-byte tag. */
    AEAD_AES_256_GCM(new SrtpPolicy(SrtpPolicy.Encryption.AES_GCM, 32, SrtpPolicy.Authentication.NULL, 0, 16, 12)),
    /** No encryption, HMAC-SHA1 with an 80-bit tag. */
    NULL_HMAC_SHA1_80(new SrtpPolicy(SrtpPolicy.Encryption.NULL, 0, SrtpPolicy.Authentication.HMAC_SHA1, 20, 10, 0)),
    /** No encryption, HMAC-SHA1 with a 32-bit tag. */
    NULL_HMAC_SHA1_32(new SrtpPolicy(SrtpPolicy.Encryption.NULL, 0, SrtpPolicy.Authentication.HMAC_SHA1, 20, 4, 0));

    private final SrtpPolicy policy;

    SrtpCryptoSuite(SrtpPolicy policy) {
        this.policy = policy;
    }

    /**
     * The cipher and authentication settings of the suite.
     */
    public SrtpPolicy policy() {
        return policy;
    }

    /**
     * The master key length the suite expects, in bytes.
     */
    public int masterKeyLength() {
        return switch (policy.encryption()) {
            case AES_CTR, AES_F8, AES_GCM -> policy.encryptionKeyLength();
            // NULL-cipher suites have encryptionKeyLength 0 but still expect a 16-byte master key.
            case NULL -> 16;
        };
    }

    /**
     * The master salt length the suite expects, in bytes.
     */
    public int masterSaltLength() {
        // This does not read the policy's salt length. NULL-cipher suites declare 0 there yet
        // still get 14 here.
        return policy.isAead() ? 12 : 14;
    }

    /**
     * Resolves a crypto-suite label such as "AES_CM_128_HMAC_SHA1_80": case-insensitive,
     * surrounding whitespace ignored.
     *
     * @throws IllegalArgumentException if the label is not a supported suite
     */
    public static SrtpCryptoSuite fromLabel(String label) {
        // Locale.ROOT keeps case mapping independent of the default locale. For example, "
        // aes_cm_128_hmac_sha1_80 " resolves to AES_CM_128_HMAC_SHA1_80. A null label throws
        // NullPointerException.
        return SrtpCryptoSuite.valueOf(label.trim().toUpperCase(Locale.ROOT));
    }
}
