/*
 * Lists what unprotect and, with send replay protection, protect refuse, and the status each
 * refusal returns. A sender transformer makes wire packets and a receiver then takes them in
 * various orders and forms. The receiver must tell a failed tag, a repeated index, an index too
 * old for the window and a malformed packet apart. The final test shows that with replay
 * protection off in both directions, the same index can be sent and received twice.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Job 3: what a receiver (and, with send replay protection, a sender) refuses. */
class RefusalTest {
    private static final SrtpCryptoSuite SUITE = SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80;

    /**
     * packet copies the hex into a new array, so flipping the lowest bit of one byte leaves the
     * original wire string usable.
     */
    private static SrtpPacket tampered(String wire, int position) {
        var packet = packet(wire);
        packet.buffer()[position] ^= 1;
        return packet;
    }

    @ParameterizedTest
    @EnumSource(SrtpCryptoSuite.class)
    void tamperedAndRepeatedPacketsAreRefused(SrtpCryptoSuite suite) {
        try (var sender = transformer(suite); var receiver = transformer(suite)) {
            var rtp = packet(RTP);
            var rtcp = packet(RTCP);
            sender.protectRtp(rtp);
            sender.protectRtcp(rtcp);
            // A flipped header bit (RTP) or payload bit (RTCP) breaks the tag.
            assertEquals(SrtpErrorStatus.AUTH_FAIL, receiver.unprotectRtp(tampered(hex(rtp), 1)));
            assertEquals(SrtpErrorStatus.AUTH_FAIL, receiver.unprotectRtcp(tampered(hex(rtcp), 9)));
            // Intact copies are still accepted after the tampered ones failed, and accepting them
            // is what makes the next copies replays.
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet(hex(rtp))));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtcp(packet(hex(rtcp))));
            assertEquals(SrtpErrorStatus.REPLAY_FAIL, receiver.unprotectRtp(packet(hex(rtp))));
            assertEquals(SrtpErrorStatus.REPLAY_FAIL, receiver.unprotectRtcp(packet(hex(rtcp))));
        }
    }

    @Test
    void wrongKeyOldAndMalformedPacketsAreRefused() {
        try (var sender = transformer(SUITE); var receiver = transformer(SUITE);
             var other = new SrtpTransformer(new byte[16], masterSalt(SUITE), SUITE)) {
            // Indexed by sequence number; only entries 100, 101 and 164 are filled.
            var wire = new String[165];
            for (var sequence : new int[] {100, 101, 164}) {
                var packet = packet(rtp(sequence));
                sender.protectRtp(packet);
                wire[sequence] = hex(packet);
            }
            // A transformer with an all-zero master key is used here only to show that keys other
            // than the sender's fail the tag check.
            assertEquals(SrtpErrorStatus.AUTH_FAIL, other.unprotectRtp(packet(wire[164])));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet(wire[164])));
            // After 164 is accepted, 100 lies 64 back and falls outside the window, while 101 lies
            // 63 back and is still accepted. So the window holds the highest index and the 63
            // before it.
            assertEquals(SrtpErrorStatus.REPLAY_OLD, receiver.unprotectRtp(packet(wire[100])));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet(wire[101])));

            // Eleven bytes is shorter than the 12-byte fixed RTP header.
            assertEquals(SrtpErrorStatus.INVALID_PACKET, receiver.unprotectRtp(packet("800f1234decafbadcafeba")));
            // CC = 2 declares 8 bytes of CSRCs that are not there.
            assertEquals(SrtpErrorStatus.INVALID_PACKET, receiver.unprotectRtp(packet("820f1234decafbadcafebabe0001")));
            // X set and an extension of 255 words.
            assertEquals(SrtpErrorStatus.INVALID_PACKET, receiver.unprotectRtp(packet("900f1234decafbadcafebabebede00ff00")));
            // The header and the index word, but no room for the tag.
            assertEquals(SrtpErrorStatus.INVALID_PACKET, receiver.unprotectRtcp(packet(RTCP.substring(0, 16) + "80000001")));
            // Four bytes is shorter than the 8-byte RTCP header, so the sender refuses it before
            // adding anything.
            assertEquals(SrtpErrorStatus.INVALID_PACKET, sender.protectRtcp(packet("81c8000d")));
        }
    }

    @Test
    void rtcpIndicesOutsideTheWindowAreOld() {
        try (var sender = transformer(SUITE); var receiver = transformer(SUITE)) {
            var first = packet(RTCP);
            sender.protectRtcp(first);
            // The first packet took index 1, and these 64 take 2 to 65. Once 65 is accepted, index
            // 1 lies 64 back, outside the window.
            for (var i = 0; i < 64; i++) {
                var packet = packet(RTCP);
                sender.protectRtcp(packet);
                assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtcp(packet));
            }
            assertEquals(SrtpErrorStatus.REPLAY_OLD, receiver.unprotectRtcp(first));
        }
    }

    @Test
    void sendingAnIndexAgainIsRefused() {
        var cryptex = SUITE.policy().withCryptex(true);
        try (var factory = factory(cryptex); var plain = factory(SUITE.policy())) {
            var context = plain.newRtpContext(1);
            assertEquals(SrtpErrorStatus.OK, context.protect(packet(rtp(100))));
            assertEquals(SrtpErrorStatus.OK, context.protect(packet(rtp(164))));
            var again = packet(rtp(164));
            // Protecting the same index again is refused, and the packet keeps its plain bytes. An
            // index 64 below the highest one is refused as too old.
            assertEquals(SrtpErrorStatus.REPLAY_FAIL, context.protect(again));
            assertEquals(rtp(164), hex(again));
            assertEquals(SrtpErrorStatus.REPLAY_OLD, context.protect(packet(rtp(100))));

            // The cryptex path refuses before it inserts an extension header for the CSRC.
            var csrc = "810f1234decafbadcafebabe00000001abab";
            var cryptexContext = factory.newRtpContext(1);
            assertEquals(SrtpErrorStatus.OK, cryptexContext.protect(packet(csrc)));
            var repeat = packet(csrc);
            assertEquals(SrtpErrorStatus.REPLAY_FAIL, cryptexContext.protect(repeat));
            assertEquals(csrc, hex(repeat));
        }
    }

    @Test
    void replayChecksCanBeTurnedOffPerDirection() {
        // Both directions are switched off, so one factory can serve both contexts. The same index
        // is then protected twice into identical bytes and received twice.
        var policy = SUITE.policy().withReplayProtection(false, false);
        try (var factory = factory(policy)) {
            var sender = factory.newRtpContext(1);
            var receiver = factory.newRtpContext(1);
            var first = packet(rtp(5));
            var second = packet(rtp(5));
            assertEquals(SrtpErrorStatus.OK, sender.protect(first));
            assertEquals(SrtpErrorStatus.OK, sender.protect(second));
            assertEquals(hex(first), hex(second));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotect(first));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotect(second));
        }
    }
}
