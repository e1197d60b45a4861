/*
 * Holds the key and cipher state shared by the SRTP and SRTCP contexts. The constructor builds
 * cipher and authenticator engines from the initial session keys. Subclasses call selectInterval
 * with each packet index. When a key-derivation rate is set, this derives new session keys through
 * the subclass's deriveSessionKeys and rebuilds the engines whenever the index enters a new
 * interval. The iv and computedTag arrays are scratch space that subclasses refill for each
 * packet.
 */
package com.github.tallanex.srtp;

import com.github.tallanex.srtp.SrtpPolicy.Authentication;
import com.github.tallanex.srtp.SrtpPolicy.Encryption;
import com.github.tallanex.srtp.internal.CtrCipher;
import com.github.tallanex.srtp.internal.F8Cipher;
import com.github.tallanex.srtp.internal.GcmCipher;
import com.github.tallanex.srtp.internal.HmacAuthenticator;
import com.github.tallanex.srtp.internal.SessionKeys;

abstract sealed class BaseSrtpCryptoContext permits SrtpCryptoContext, SrtcpCryptoContext {
    static final int REPLAY_WINDOW_SIZE = 64;

    final long ssrc;
    final SrtpPolicy policy;
    final int tagLength;
    final long keyDerivationRate;

    private final byte[] masterKey;
    private final byte[] masterSalt;
    private long currentInterval;

    SessionKeys keys;
    CtrCipher ctrCipher;
    GcmCipher gcmCipher;
    F8Cipher f8Cipher;
    HmacAuthenticator hmac;

    final byte[] iv = new byte[16];
    final byte[] computedTag = new byte[20];

    BaseSrtpCryptoContext(long ssrc, SrtpPolicy policy, SessionKeys initialKeys,
                          byte[] masterKey, byte[] masterSalt, long keyDerivationRate) {
        this.ssrc = ssrc;
        this.policy = policy;
        this.tagLength = policy.authenticationTagLength();
        this.keyDerivationRate = keyDerivationRate;
        this.currentInterval = 0;
        // With a rate of zero the master key and salt are not kept, because selectInterval returns
        // before ever using them; otherwise private copies are taken.
        this.masterKey = keyDerivationRate == 0 ? null : masterKey.clone();
        this.masterSalt = keyDerivationRate == 0 ? null : masterSalt.clone();
        buildEngines(initialKeys);
    }

    /**
     * Each engine is created only for the algorithm the policy names and left null otherwise, so
     * subclasses test these fields to choose a path. The GCM cipher serves both GCM encryption and
     * GCM-only authentication.
     */
    private void buildEngines(SessionKeys sessionKeys) {
        this.keys = sessionKeys;
        this.ctrCipher = policy.encryption() == Encryption.AES_CTR ? new CtrCipher(sessionKeys.encryptionKey()) : null;
        this.gcmCipher = (policy.encryption() == Encryption.AES_GCM || policy.authentication() == Authentication.AES_GCM)
                ? new GcmCipher(sessionKeys.encryptionKey()) : null;
        this.f8Cipher = policy.encryption() == Encryption.AES_F8 ? new F8Cipher(sessionKeys.encryptionKey(), sessionKeys.salt()) : null;
        this.hmac = policy.authentication() == Authentication.HMAC_SHA1 ? new HmacAuthenticator(sessionKeys.authenticationKey(), tagLength) : null;
    }

    final void selectInterval(long index) {
        if (keyDerivationRate == 0)
            return;
        // Unsigned division: for a rate of 1000, index 2500 gives interval 2. Keys are rederived
        // only when that differs from the last interval seen, which starts at 0.
        long interval = Long.divideUnsigned(index, keyDerivationRate);
        if (interval == currentInterval)
            return;
        currentInterval = interval;
        buildEngines(deriveSessionKeys(masterKey, masterSalt, policy, interval));
    }

    abstract SessionKeys deriveSessionKeys(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy, long interval);

    public final long ssrc() {
        return ssrc;
    }

    public final SrtpPolicy policy() {
        return policy;
    }

    public abstract int protectionOverhead();

}
