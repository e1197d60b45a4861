/*
 * Checks SrtpPacket as a slice of a caller's array. Protect and unprotect work in place from the
 * slice offset, and bytes around the slice stay as they were. The protection overhead reported by
 * a factory or a context is exactly the spare room a packet needs. After a close, the transformer
 * and its factory refuse further use.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.ValueLayout;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Jobs 9 and 10: packets in caller-owned arrays, the room they need, and closing. */
class PacketTest {
    private static final SrtpCryptoSuite SUITE = SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80;

    @Test
    void sliceIsProtectedInPlace() {
        var data = bytes(RTP);
        // The array holds 5 bytes before the slice, the 28-byte packet, 10 bytes for the
        // HMAC-SHA1-80 tag and 3 more: 46 bytes. toString reports this whole array length as the
        // capacity, while the length grows from 28 to 38.
        var array = new byte[5 + data.length + 10 + 3];
        Arrays.fill(array, (byte) 0x77);
        System.arraycopy(data, 0, array, 5, data.length);
        var packet = new SrtpPacket(array, 5, data.length);
        try (var sender = transformer(SUITE); var receiver = transformer(SUITE)) {
            assertEquals(SrtpErrorStatus.OK, sender.protectRtp(packet));
            assertEquals("800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb", hex(packet));
            assertEquals("SrtpPacket[offset=5, length=38, capacity=46]", packet.toString());
            // The view starts at the slice offset, so its byte 0 is the packet's first byte, and
            // it spans only the 38 packet bytes.
            var view = packet.toMemorySegment();
            assertEquals(38, view.byteSize());
            assertEquals((byte) 0x80, view.get(ValueLayout.JAVA_BYTE, 0));
            assertTrue(view.isReadOnly());
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(packet));
            assertArrayEquals(data, packet.toByteArray());
            // Bytes around the slice are left alone.
            assertEquals(0x77, array[4]);
            assertEquals(0x77, array[array.length - 1]);
        }
    }

    @Test
    void overheadsTellTheRoomToLeave() {
        var cryptex = SUITE.policy().withCryptex(true);
        try (var plain = factory(SUITE.policy()); var withCryptex = factory(cryptex);
             var gcm = factory(SrtpCryptoSuite.AEAD_AES_128_GCM.policy())) {
            // RTP needs the 10-byte tag. RTCP needs 4 bytes more for the index word. Cryptex adds
            // 4 for the extension header it may insert, and GCM RTCP needs a 16-byte tag plus the
            // word.
            assertEquals(10, plain.rtpProtectionOverhead());
            assertEquals(14, plain.rtcpProtectionOverhead());
            assertEquals(14, withCryptex.rtpProtectionOverhead());
            assertEquals(withCryptex.rtpProtectionOverhead(), withCryptex.newRtpContext(1).protectionOverhead());
            assertEquals(20, gcm.rtcpProtectionOverhead());
            assertEquals(20, gcm.newRtcpContext(1).protectionOverhead());

            // Exactly the overhead is enough; one byte less throws before the packet is touched.
            var data = bytes(RTP);
            var enough = new SrtpPacket(Arrays.copyOf(data, data.length + withCryptex.rtpProtectionOverhead()), 0, data.length);
            assertEquals(SrtpErrorStatus.OK, withCryptex.newRtpContext(1).protect(enough));
            // Nine spare bytes is one short of the 10-byte RTP overhead. The check throws before
            // any byte changes, so the hex still equals RTP.
            var tooSmall = new SrtpPacket(Arrays.copyOf(data, data.length + 9), 0, data.length);
            assertThrows(IllegalArgumentException.class, () -> plain.newRtpContext(1).protect(tooSmall));
            assertEquals(RTP, hex(tooSmall));
            var rtcp = bytes(RTCP);
            // This constructor wraps the array with no spare room, so not even the 4-byte index
            // word fits.
            assertThrows(IllegalArgumentException.class, () -> plain.newRtcpContext(1).protect(new SrtpPacket(rtcp)));
        }
    }

    @Test
    void closingWipesTheKeys() {
        var transformer = transformer(SUITE);
        var earlier = transformer.factory().newRtpContext(1);
        transformer.close();
        // A second close throws nothing.
        transformer.close();
        assertThrows(IllegalStateException.class, () -> transformer.factory().newRtpContext(2));
        assertThrows(IllegalStateException.class, () -> transformer.protectRtp(packet(RTP)));
        // A context made before the close now runs on the wiped session salt.
        var packet = packet(RTP);
        // The context still runs without an exception. Only the factory and the transformer refuse
        // after the close.
        earlier.protect(packet);
        assertNotEquals("800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb", hex(packet));
    }
}
