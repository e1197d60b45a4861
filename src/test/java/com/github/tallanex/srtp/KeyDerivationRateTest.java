/*
 * Checks that a non-zero key-derivation rate makes contexts derive new session keys as the packet
 * index moves into the next interval. The same packets are protected under a rekeying factory and
 * under a rate-0 reference, and their wire bytes are compared. A receiver with the same rate must
 * unprotect every packet, while one on the fixed keys accepts only packets from the first
 * interval.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 6: session keys derived again for each interval index / rate. */
class KeyDerivationRateTest {
    private static final SrtpPolicy POLICY = SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80.policy();

    /**
     * Uses the RFC 3711 master key and salt, one policy for both RTP and RTCP, and the given rate.
     * Rate 0 is the reference that never derives keys again.
     */
    private static SrtpContextFactory factory(long rate) {
        return new SrtpContextFactory(bytes(KEY), bytes(SALT), POLICY, POLICY, rate);
    }

    @Test
    void rtpKeysChangeWithTheInterval() {
        try (var rekeying = factory(4); var fixed = factory(0); var receiving = factory(4)) {
            var sender = rekeying.newRtpContext(1);
            var reference = fixed.newRtpContext(1);
            var receiver = receiving.newRtpContext(1);
            // Made from the fixed factory but separate from the reference, so it has a replay
            // window of its own. The reference only protects.
            var staleReceiver = fixed.newRtpContext(1);
            for (var sequence : new int[] {3, 4}) {
                var packet = packet(rtp(sequence));
                var expected = packet(rtp(sequence));
                sender.protect(packet);
                reference.protect(expected);
                // Index 3 is in interval 0 and keeps the first keys; index 4 starts interval 1.
                assertEquals(sequence < 4, hex(expected).equals(hex(packet)), "sequence " + sequence);
                var wire = hex(packet);
                // The stale receiver gets its own copy of the wire bytes. The tag of sequence 4
                // was made with interval-1 keys, so it fails against the interval-0 keys.
                assertEquals(sequence < 4 ? SrtpErrorStatus.OK : SrtpErrorStatus.AUTH_FAIL, staleReceiver.unprotect(packet(wire)));
                assertEquals(SrtpErrorStatus.OK, receiver.unprotect(packet));
                assertEquals(rtp(sequence), hex(packet));
            }
        }
    }

    @Test
    void rtcpKeysChangeWithTheInterval() {
        try (var rekeying = factory(2); var fixed = factory(0); var receiving = factory(2)) {
            var sender = rekeying.newRtcpContext(1);
            var reference = fixed.newRtcpContext(1);
            var receiver = receiving.newRtcpContext(1);
            // The first protected RTCP packet gets index 1, as TransformerTest reads it from the
            // index word. With rate 2, index 1 lies in interval 0 and index 2 in interval 1, so
            // only the first packet matches the reference.
            for (var index = 1; index <= 2; index++) {
                var packet = packet(RTCP);
                var expected = packet(RTCP);
                sender.protect(packet);
                reference.protect(expected);
                assertEquals(index < 2, hex(expected).equals(hex(packet)), "index " + index);
                assertEquals(SrtpErrorStatus.OK, receiver.unprotect(packet));
                assertEquals(RTCP, hex(packet));
            }
        }
    }
}
