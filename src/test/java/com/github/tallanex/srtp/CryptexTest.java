package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Job 7: cryptex (RFC 9335) over CSRCs and header extensions. */
class CryptexTest {

    private static SrtpPacket roundTrip(SrtpCryptoSuite suite, String plain) {
        var policy = suite.policy().withCryptex(true);
        try (var sender = new SrtpTransformer(factory(policy)); var receiver = new SrtpTransformer(factory(policy))) {
            var packet = packet(plain);
            assertEquals(SrtpErrorStatus.OK, sender.protectRtp(packet));
            var wire = packet(hex(packet));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet));
            return wire;
        }
    }

    @ParameterizedTest
    @EnumSource(names = {"AES_CM_128_HMAC_SHA1_80", "AEAD_AES_128_GCM"})
    void headerExtensionAndCsrcsAreEncrypted(SrtpCryptoSuite suite) {
        // Two-byte profile 0x1000, one CSRC, a one-word extension body.
        var twoByte = "910f1234decafbadcafebabe112233441000000101020304" + "ab".repeat(8);
        var wire = roundTrip(suite, twoByte);
        var hexWire = hex(wire);
        assertEquals(twoByte.substring(0, 24), hexWire.substring(0, 24));
        assertEquals("c2de0001", hexWire.substring(32, 40));
        assertNotEquals("11223344", hexWire.substring(24, 32));
        assertNotEquals("01020304", hexWire.substring(40, 48));

        // CSRCs and no extension: an empty 0xC0DE extension is inserted and X set; on receive it
        // stays, with its profile restored.
        var csrcOnly = "810f1234decafbadcafebabe11223344" + "ab".repeat(8);
        var inserted = roundTrip(suite, csrcOnly);
        assertEquals("910f1234", hex(inserted).substring(0, 8));
        assertEquals("c0de0000", hex(inserted).substring(32, 40));
        assertEquals(csrcOnly.length() / 2 + 4 + suite.policy().authenticationTagLength(), inserted.length());

        // Neither CSRCs nor an extension: the same packet as without cryptex.
        try (var plain = new SrtpTransformer(factory(suite.policy()))) {
            var packet = packet(RTP);
            plain.protectRtp(packet);
            assertEquals(hex(packet), hex(roundTrip(suite, RTP)));
        }
    }

    @Test
    void gcmPacketWithCsrcsAndNoExtensionIsRefused() {
        var suite = SrtpCryptoSuite.AEAD_AES_128_GCM;
        try (var plain = new SrtpTransformer(factory(suite.policy()));
                var receiver = new SrtpTransformer(factory(suite.policy().withCryptex(true)))) {
            // Protected without cryptex: the CSRC stays clear and the X bit stays unset.
            var packet = packet("810f1234decafbadcafebabe11223344" + "ab".repeat(8));
            assertEquals(SrtpErrorStatus.OK, plain.protectRtp(packet));
            assertEquals(SrtpErrorStatus.AUTH_FAIL, receiver.unprotectRtp(packet));
        }
    }
}
