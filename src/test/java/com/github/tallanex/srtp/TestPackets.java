/*
 * Shared test data and helpers for the test classes. The constants hold master keys, salts and
 * sample packets in hex. The helpers turn hex into packets with spare room and back, and build
 * transformers and factories from those keys. Keys and salts are cut to the lengths a suite asks
 * for.
 */
package com.github.tallanex.srtp;

import java.util.Arrays;
import java.util.HexFormat;

/** Shared test data: RFC 3711 B.3 master keys, sample packets and hex helpers. */
final class TestPackets {
    static final String KEY = "e1f97a0d3e018be0d64fa32c06de4139";
    static final String SALT = "0ec675ad498afeebb6960b3aabe6";
    static final String GCM_KEY = "000102030405060708090a0b0c0d0e0f";
    static final String GCM_SALT = "a0a1a2a3a4a5a6a7a8a9aaab";
    /**
     * A 12-byte RTP header (version 2, sequence 0x1234, SSRC cafebabe) followed by 16 payload
     * bytes of 0xab.
     */
    static final String RTP = "800f1234decafbadcafebabeabababababababababababababababab";
    /**
     * An 8-byte RTCP header, which stays clear, followed by 16 payload bytes.
     */
    static final String RTCP = "81c8000dcafebabe00112233445566778899aabbccddeeff";
    /**
     * X set and CC = 2, so the header is followed by two CSRCs, a 0xBEDE extension of one word and
     * the 16 payload bytes: 44 bytes in all.
     */
    static final String CRYPTEX_RTP = "920f1234decafbadcafebabe0001e2400000b26ebede000151000200abababababababababababababababab";

    private TestPackets() {
    }

    static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    static String hex(SrtpPacket packet) {
        return HexFormat.of().formatHex(packet.toByteArray());
    }

    /** The packet in an array with 64 spare bytes after it. */
    static SrtpPacket packet(String hex) {
        var data = bytes(hex);
        // Sixty-four spare bytes are more than any overhead used in these tests, the largest being
        // GCM RTCP with 20.
        return new SrtpPacket(Arrays.copyOf(data, data.length + 64), 0, data.length);
    }

    /** The sample RTP packet with another sequence number. */
    static String rtp(int sequence) {
        // The sequence number is written as four hex digits into bytes 2–3, so for example 65535
        // gives ffff.
        return "800f%04xdecafbadcafebabe".formatted(sequence) + "ab".repeat(16);
    }

    static byte[] masterKey(SrtpCryptoSuite suite) {
        // KEY repeated gives 32 bytes, cut to 16 for 128-bit suites and kept whole for 256-bit
        // ones.
        return Arrays.copyOf(bytes(KEY + KEY), suite.masterKeyLength());
    }

    static byte[] masterSalt(SrtpCryptoSuite suite) {
        // The 14-byte salt is cut to 12 for suites with a 12-byte master salt, such as the GCM
        // ones.
        return Arrays.copyOf(bytes(SALT), suite.masterSaltLength());
    }

    static SrtpTransformer transformer(SrtpCryptoSuite suite) {
        return new SrtpTransformer(masterKey(suite), masterSalt(suite), suite);
    }

    static SrtpContextFactory factory(SrtpPolicy policy) {
        // Always passes the 16-byte KEY and 14-byte SALT, whatever lengths the policy declares.
        return new SrtpContextFactory(bytes(KEY), bytes(SALT), policy, policy);
    }
}
