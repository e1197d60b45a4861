package com.github.tallanex.srtp;

import java.util.Objects;

/**
 * The crypto suite of an SRTP context: the encryption and authentication algorithms together with
 * the lengths of the key material they consume and the optional protection features enabled for the
 * context.
 *
 * @param encryption the encryption algorithm applied to the payload
 * @param encryptionKeyLength the length of the per-session encryption key, in bytes
 * @param authentication the authentication algorithm that produces the packet tag
 * @param authenticationKeyLength the length of the per-session authentication key, in bytes
 * @param authenticationTagLength the length of the packet authentication tag, in bytes
 * @param saltLength the length of the session salt, in bytes
 * @param sendReplayProtection whether replay protection is applied to sent packets
 * @param receiveReplayProtection whether replay protection is applied to received packets
 * @param cryptex whether RTP header extension elements are secured per the RTP Header Extension
 *        Encryption profile (RFC 9335)
 */
public record SrtpPolicy(Encryption encryption, int encryptionKeyLength, Authentication authentication,
        int authenticationKeyLength, int authenticationTagLength, int saltLength,
        boolean sendReplayProtection, boolean receiveReplayProtection, boolean cryptex) {
    /**
     * NULL stands for no encryption; only AES_CTR and AES_GCM may be combined with cryptex.
     */
    public enum Encryption { NULL, AES_CTR, AES_F8, AES_GCM }

    public enum Authentication { NULL, HMAC_SHA1, AES_GCM }

    /** Creates a policy with replay protection enabled in both directions and that does not secure header extensions. */
    public SrtpPolicy(Encryption encryption, int encryptionKeyLength, Authentication authentication,
            int authenticationKeyLength, int authenticationTagLength, int saltLength) {
        this(encryption, encryptionKeyLength, authentication, authenticationKeyLength,
                authenticationTagLength, saltLength, true, true, false);
    }

    /**
     * Zero lengths pass validation; key derivation then returns an empty array for that key
     * instead of calling the KDF.
     */
    public SrtpPolicy {
        Objects.requireNonNull(encryption, "encryption");
        Objects.requireNonNull(authentication, "authentication");
        if (encryptionKeyLength < 0 || authenticationKeyLength < 0 || authenticationTagLength < 0 || saltLength < 0) {
            throw new IllegalArgumentException("policy lengths must be non-negative");
        }
        // A policy with cryptex set therefore always uses AES_CTR or AES_GCM; NULL and AES_F8 are
        // rejected.
        if (cryptex && encryption != Encryption.AES_CTR && encryption != Encryption.AES_GCM) {
            throw new IllegalArgumentException("cryptex requires AES_CTR or AES_GCM encryption");
        }
    }

    /** Returns a copy of this policy with the given replay protection settings. */
    public SrtpPolicy withReplayProtection(boolean send, boolean receive) {
        // This goes through the canonical constructor, so the copy is validated again.
        return new SrtpPolicy(encryption, encryptionKeyLength, authentication, authenticationKeyLength,
                authenticationTagLength, saltLength, send, receive, cryptex);
    }

    /** Returns a copy of this policy with the given header extension encryption setting. */
    public SrtpPolicy withCryptex(boolean cryptex) {
        // Enabling cryptex on an AES_F8 or NULL policy throws IllegalArgumentException here.
        return new SrtpPolicy(encryption, encryptionKeyLength, authentication, authenticationKeyLength,
                authenticationTagLength, saltLength, sendReplayProtection, receiveReplayProtection, cryptex);
    }

    /** Returns whether the policy uses authenticated encryption (AEAD). */
    public boolean isAead() {
        // Only the encryption field is checked, so AES_GCM encryption counts as AEAD whatever the
        // authentication field holds.
        return encryption == Encryption.AES_GCM;
    }
}
