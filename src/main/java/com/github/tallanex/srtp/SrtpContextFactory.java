/*
 * Validates a master key, salt and policies, and derives the RTP and RTCP session keys once. It
 * hands the same keys and master material to each crypto context it creates for a given SSRC. A
 * key-derivation rate of zero keeps those initial keys for a context's life; a positive rate lets
 * each context rederive them per interval. After close wipes the key material, creating contexts
 * throws.
 */
package com.github.tallanex.srtp;

import com.github.tallanex.srtp.internal.SessionKeys;
import com.github.tallanex.srtp.internal.SrtcpUtils;
import com.github.tallanex.srtp.internal.SrtpKeyDerivation;

import java.util.Arrays;
import java.util.Objects;

public final class SrtpContextFactory implements AutoCloseable {

    private final SrtpPolicy srtpPolicy;
    private final SrtpPolicy srtcpPolicy;
    private final SessionKeys rtpKeys;
    private final SessionKeys rtcpKeys;
    private final byte[] masterKey;
    private final byte[] masterSalt;
    private final long keyDerivationRate;

    private volatile boolean closed;

    public SrtpContextFactory(byte[] masterKey, byte[] masterSalt, SrtpCryptoSuite suite) {
        // checkSuite runs as an argument, so the key and salt lengths are checked before the
        // delegated constructor derives any keys.
        this(masterKey, masterSalt, checkSuite(suite, masterKey, masterSalt), suite.policy());
    }

    public SrtpContextFactory(byte[] masterKey, byte[] masterSalt, SrtpPolicy srtpPolicy, SrtpPolicy srtcpPolicy) {
        // A rate of zero turns off per-interval rederivation.
        this(masterKey, masterSalt, srtpPolicy, srtcpPolicy, 0);
    }

    public SrtpContextFactory(byte[] masterKey, byte[] masterSalt, SrtpPolicy srtpPolicy, SrtpPolicy srtcpPolicy, long keyDerivationRate) {
        Objects.requireNonNull(masterKey, "masterKey");
        Objects.requireNonNull(masterSalt, "masterSalt");
        this.srtpPolicy = Objects.requireNonNull(srtpPolicy, "srtpPolicy");
        this.srtcpPolicy = Objects.requireNonNull(srtcpPolicy, "srtcpPolicy");
        if (masterSalt.length > 16)
            throw new SrtpException("master salt cannot exceed 16 bytes");
        if (keyDerivationRate < 0)
            throw new SrtpException("key-derivation rate cannot be negative");
        this.keyDerivationRate = keyDerivationRate;
        // Private copies mean later changes to the caller's arrays do not affect the factory, and
        // close can zero these without touching the caller's.
        this.masterKey = masterKey.clone();
        this.masterSalt = masterSalt.clone();
        // Derived once here for the initial interval and shared by every context this factory
        // creates.
        this.rtpKeys = SrtpKeyDerivation.deriveRtp(this.masterKey, this.masterSalt, srtpPolicy);
        this.rtcpKeys = SrtpKeyDerivation.deriveRtcp(this.masterKey, this.masterSalt, srtcpPolicy);
    }

    public SrtpCryptoContext newRtpContext(long ssrc, int rollover) {
        ensureOpen();
        // Contexts receive the factory's own master arrays; a context keeps its own copy only when
        // the rate is nonzero.
        return new SrtpCryptoContext(ssrc, rollover, srtpPolicy, rtpKeys, masterKey, masterSalt, keyDerivationRate);
    }

    public SrtpCryptoContext newRtpContext(long ssrc) {
        return newRtpContext(ssrc, 0);
    }

    public SrtcpCryptoContext newRtcpContext(long ssrc) {
        ensureOpen();
        return new SrtcpCryptoContext(ssrc, srtcpPolicy, rtcpKeys, masterKey, masterSalt, keyDerivationRate);
    }

    public SrtpPolicy srtpPolicy() {
        return srtpPolicy;
    }

    public SrtpPolicy srtcpPolicy() {
        return srtcpPolicy;
    }

    public int rtpProtectionOverhead() {
        // RTP adds the tag, and with cryptex room for an inserted extension header, as its
        // contexts' protectionOverhead(). RTCP also adds the 4-byte index word.
        return srtpPolicy.cryptex() ? srtpPolicy.authenticationTagLength() + 4 : srtpPolicy.authenticationTagLength();
    }

    public int rtcpProtectionOverhead() {
        // Matches SrtcpCryptoContext.protectionOverhead: tag length plus the index word.
        return srtcpPolicy.authenticationTagLength() + SrtcpUtils.INDEX_LENGTH;
    }

    @Override
    public void close() {
        // Repeated calls return immediately, so key material is cleared only once.
        if (closed) return;
        closed = true;
        rtpKeys.destroy();
        rtcpKeys.destroy();
        Arrays.fill(masterKey, (byte) 0);
        Arrays.fill(masterSalt, (byte) 0);
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("this SrtpContextFactory has been closed");
        }
    }

    private static SrtpPolicy checkSuite(SrtpCryptoSuite suite, byte[] masterKey, byte[] masterSalt) {
        Objects.requireNonNull(suite, "suite");
        Objects.requireNonNull(masterKey, "masterKey");
        Objects.requireNonNull(masterSalt, "masterSalt");
        if (masterKey.length != suite.masterKeyLength())
            throw new SrtpException(suite + " requires a " + suite.masterKeyLength() + "-byte master key, but got " + masterKey.length);
        if (masterSalt.length != suite.masterSaltLength())
            throw new SrtpException(suite + " requires a " + suite.masterSaltLength() + "-byte master salt, but got " + masterSalt.length);
        return suite.policy();
    }

}
