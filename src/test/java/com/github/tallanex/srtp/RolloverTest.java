/*
 * Checks how the RTP rollover counter follows the 16-bit sequence number across a wrap. In the
 * first test the sender protects seven packets around the wrap in order, and the receiver gets
 * them reordered so that 65535 arrives after 0 and 1. It must still give the rollover the sender
 * used. The second test shows that a starting rollover set on a context goes into the packet
 * index.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** Job 4: the rollover counter across sequence wraps. */
class RolloverTest {
    private static final SrtpCryptoSuite SUITE = SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80;

    @Test
    void latePacketFromBeforeTheWrapKeepsTheStream() {
        int[] sent = {65533, 65534, 65535, 0, 1, 2, 3};
        // By the time 65535 arrives, the receiver has moved to rollover 1. It must place 65535 in
        // rollover 0, just before index 65536, or its tag check would fail.
        int[] arrival = {65533, 65534, 0, 1, 65535, 2, 3};
        try (var sender = transformer(SUITE); var receiver = transformer(SUITE)) {
            var wire = new HashMap<Integer, String>();
            for (var sequence : sent) {
                var packet = packet(rtp(sequence));
                assertEquals(SrtpErrorStatus.OK, sender.protectRtp(packet));
                wire.put(sequence, hex(packet));
            }
            for (var sequence : arrival) {
                var packet = packet(wire.get(sequence));
                assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet), "sequence " + sequence);
                assertEquals(rtp(sequence), hex(packet));
            }
        }
    }

    @Test
    void startingRolloverIsPartOfTheIndex() {
        try (var factory = new SrtpContextFactory(masterKey(SUITE), masterSalt(SUITE), SUITE)) {
            var packet = packet(rtp(7));
            // The second argument sets the starting rollover to 5, so sequence 7 is protected as
            // index 5 × 65536 + 7 = 327687.
            assertEquals(SrtpErrorStatus.OK, factory.newRtpContext(1, 5).protect(packet));
            var wire = hex(packet);
            // A receiver that assumes rollover 0 authenticates another index.
            assertEquals(SrtpErrorStatus.AUTH_FAIL, factory.newRtpContext(1).unprotect(packet(wire)));
            var received = packet(wire);
            assertEquals(SrtpErrorStatus.OK, factory.newRtpContext(1, 5).unprotect(received));
            assertEquals(rtp(7), hex(received));
        }
    }
}
