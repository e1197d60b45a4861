/*
 * Runs the sample RTP and RTCP packets through a sender and a receiver for every crypto suite. For
 * RTP it checks that the packet grows by the tag, the 12-byte header stays readable and the
 * payload changes only when the suite encrypts. For RTCP it also finds the index word, whose place
 * depends on whether the suite is AEAD, and checks the word's value. Unprotecting must give back
 * the exact plain bytes.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.tallanex.srtp.internal.RtpUtils;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 1 and 2: RTP and RTCP through SrtpTransformer for every suite. */
class TransformerTest {

    @ParameterizedTest
    @EnumSource(SrtpCryptoSuite.class)
    void rtpRoundTrip(SrtpCryptoSuite suite) {
        try (var sender = transformer(suite); var receiver = transformer(suite)) {
            var packet = packet(RTP);
            assertEquals(SrtpErrorStatus.OK, sender.protectRtp(packet));
            var wire = hex(packet);
            assertEquals(RTP.length() / 2 + suite.policy().authenticationTagLength(), packet.length());
            // The first 24 hex digits are the 12-byte fixed header, which is authenticated but not
            // encrypted.
            assertTrue(wire.startsWith(RTP.substring(0, 24)), "header stays readable");
            var encrypted = suite.policy().encryption() != SrtpPolicy.Encryption.NULL;
            assertEquals(encrypted, !wire.startsWith(RTP), "payload encrypted");

            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet));
            assertEquals(RTP, hex(packet));
        }
    }

    @ParameterizedTest
    @EnumSource(SrtpCryptoSuite.class)
    void rtcpRoundTrip(SrtpCryptoSuite suite) {
        try (var sender = transformer(suite); var receiver = transformer(suite)) {
            var packet = packet(RTCP);
            assertEquals(SrtpErrorStatus.OK, sender.protectRtcp(packet));
            var tag = suite.policy().authenticationTagLength();
            // RTCP grows by the 4-byte index word and the tag.
            assertEquals(RTCP.length() / 2 + 4 + tag, packet.length());
            assertTrue(hex(packet).startsWith(RTCP.substring(0, 16)), "first 8 bytes stay clear");
            var encrypted = suite.policy().encryption() != SrtpPolicy.Encryption.NULL;
            assertEquals(encrypted, !hex(packet).startsWith(RTCP));
            // GCM puts the tag first and the index word last; the others put the word before the tag.
            var wordOffset = suite.policy().isAead() ? packet.length() - 4 : packet.length() - tag - 4;
            // The top bit is set only when the suite encrypts, and the lower bits hold index 1 for
            // the first packet, so for AES-CM the word is 0x80000001 and for a NULL cipher it is
            // 1.
            assertEquals((encrypted ? 0x80000000 : 0) | 1, RtpUtils.readInt(packet.buffer(), wordOffset));

            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtcp(packet));
            assertEquals(RTCP, hex(packet));
        }
    }
}
