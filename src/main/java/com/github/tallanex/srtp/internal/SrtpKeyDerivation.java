/*
 * Derives the three session values (encryption key, authentication key and salt) for either RTP or
 * RTCP from a master key and master salt, by running the SRTPKDF function once per value with a
 * distinct label. The public overloads only choose the RTP or RTCP label triple and default the
 * derivation index to zero. derive gets one KDF from the bundled provider and asks it for each
 * value at the length the policy gives. Provider failures surface as SrtpException.
 */
package com.github.tallanex.srtp.internal;

import com.github.tallanex.srtp.SrtpException;
import com.github.tallanex.srtp.SrtpPolicy;
import com.github.tallanex.srtp.internal.kdf.SrtpKdfParameterSpec;
import com.github.tallanex.srtp.internal.kdf.SrtpKdfProvider;

import java.security.GeneralSecurityException;

import javax.crypto.KDF;

/**
 * Derivation of the SRTP and SRTCP session keys from a master key and master salt, as specified by
 * RFC 3711 section 4.3, implemented on top of the {@code SRTPKDF} key derivation function backed by
 * {@link SrtpKdfProvider}.
 */
public final class SrtpKeyDerivation {
    /**
     * Each of the six derived values has its own label, RTP using 0 to 2 and RTCP 3 to 5, so one
     * master key yields different keys for each purpose and each packet type.
     */
    private static final byte LABEL_RTP_ENCRYPTION = 0x00;
    private static final byte LABEL_RTP_AUTHENTICATION = 0x01;
    private static final byte LABEL_RTP_SALT = 0x02;
    private static final byte LABEL_RTCP_ENCRYPTION = 0x03;
    private static final byte LABEL_RTCP_AUTHENTICATION = 0x04;
    private static final byte LABEL_RTCP_SALT = 0x05;

    /**
     * Returned for every non-positive length, so several SessionKeys may share this array;
     * zero-filling it in destroy changes nothing.
     */
    private static final byte[] EMPTY = new byte[0];

    private SrtpKeyDerivation() {

    }

    /** Derives the RTP session keys with a derivation index of zero. */
    public static SessionKeys deriveRtp(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy) {
        return deriveRtp(masterKey, masterSalt, policy, 0);
    }

    public static SessionKeys deriveRtp(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy,
            long derivationIndex) {
        return derive(masterKey, masterSalt, policy,
                LABEL_RTP_ENCRYPTION, LABEL_RTP_AUTHENTICATION, LABEL_RTP_SALT, derivationIndex);
    }

    /** Derives the SRTCP session keys with a derivation index of zero. */
    public static SessionKeys deriveRtcp(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy) {
        return deriveRtcp(masterKey, masterSalt, policy, 0);
    }

    public static SessionKeys deriveRtcp(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy,
            long derivationIndex) {
        return derive(masterKey, masterSalt, policy,
                LABEL_RTCP_ENCRYPTION, LABEL_RTCP_AUTHENTICATION, LABEL_RTCP_SALT, derivationIndex);
    }

    private static SessionKeys derive(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy,
            byte encryptionLabel, byte authenticationLabel, byte saltLabel,
            long derivationIndex) {
        try {
            // The same KDF instance serves all three derivations of this call.
            var kdf = KDF.getInstance("SRTPKDF", SrtpKdfProvider.INSTANCE);
            var encryptionKey = deriveOne(kdf, masterKey, masterSalt, encryptionLabel,
                    policy.encryptionKeyLength(), derivationIndex);
            var authenticationKey = deriveOne(kdf, masterKey, masterSalt, authenticationLabel,
                    policy.authenticationKeyLength(), derivationIndex);
            var salt = deriveOne(kdf, masterKey, masterSalt, saltLabel,
                    policy.saltLength(), derivationIndex);
            return new SessionKeys(encryptionKey, authenticationKey, salt);
        } catch (GeneralSecurityException e) {
            throw new SrtpException("SRTP key derivation failed", e);
        }
    }

    private static byte[] deriveOne(KDF kdf, byte[] masterKey, byte[] masterSalt, byte label,
            int length, long derivationIndex)
            throws GeneralSecurityException {
        // A policy with authenticationKeyLength 0, for example, gets an empty authentication key
        // without invoking the KDF.
        if (length <= 0) {
            return EMPTY;
        }
        return kdf.deriveData(new SrtpKdfParameterSpec(masterKey, masterSalt, label, length,
                derivationIndex));
    }
}
