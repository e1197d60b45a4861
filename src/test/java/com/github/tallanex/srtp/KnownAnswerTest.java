/*
 * Pins wire bytes and derived keys to fixed expected values. Each CSV row protects a plain packet
 * for one suite, either RTP or RTCP and with or without cryptex, and compares the result with the
 * expected wire hex. A separate receiver then unprotects a fresh copy of that hex and must give
 * the plain packet back. Two more tests check the RTP session keys, both through the internal
 * derivation and through javax.crypto.KDF with the library's provider, and an AES-f8 keystream.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.tallanex.srtp.internal.F8Cipher;
import com.github.tallanex.srtp.internal.SrtpKeyDerivation;
import com.github.tallanex.srtp.internal.kdf.SrtpKdfParameterSpec;
import com.github.tallanex.srtp.internal.kdf.SrtpKdfProvider;

import java.security.InvalidAlgorithmParameterException;
import java.util.HexFormat;

import javax.crypto.KDF;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Packets and keys as RFC 3711's appendix and the reference C implementation give them (jobs 1,
 * 2, 5, 7 and 11). This class also runs on the class path (see pom.xml).
 */
class KnownAnswerTest {

    /**
     * The six rows cover both suites, each with RTP, RTCP and cryptex RTP.
     */
    @ParameterizedTest
    @CsvSource({
        "AES_CM_128_HMAC_SHA1_80, false, false, " + RTP + ", 800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb",
        "AES_CM_128_HMAC_SHA1_80, true, false, " + RTCP + ", 81c8000dcafebabeda928ac30b7974619dca91519e01e0fc8000000135f90e710be2924919b2",
        "AES_CM_128_HMAC_SHA1_80, false, true, " + CRYPTEX_RTP + ", 920f1234decafbadcafebabee5ff95a74c32611dc0de0001760f7bbe949d240234bb38491ee60f20fa0c9c9f6a43699612b4dd069079",
        "AEAD_AES_128_GCM, false, false, " + RTP + ", 800f1234decafbadcafebabec5002ede04cfdd2eb91159e0880aa06ed2976826f796b201df3131a127e8a392",
        "AEAD_AES_128_GCM, true, false, " + RTCP + ", 81c8000dcafebabe623102c51fc7e789a6196d31cbf83571135291aff2579b7a6a896d7c612830e580000001",
        "AEAD_AES_128_GCM, false, true, " + CRYPTEX_RTP + ", 920f1234decafbadcafebabe6eaa6735af64c4ebc0de000143baf04b880aa06ec131a4da7644b64609b97db37d3caabfbaafc10540bde6007830d1ce",
    })
    void packetsMatchOtherImplementations(SrtpCryptoSuite suite, boolean rtcp, boolean cryptex, String plain, String wire) {
        var policy = suite.policy().withCryptex(cryptex);
        // AEAD suites take their own key and a 12-byte salt; the other rows use the 14-byte RFC
        // 3711 salt.
        var key = bytes(policy.isAead() ? GCM_KEY : KEY);
        var salt = bytes(policy.isAead() ? GCM_SALT : SALT);
        try (var sender = new SrtpTransformer(new SrtpContextFactory(key, salt, policy, policy));
             var receiver = new SrtpTransformer(new SrtpContextFactory(key, salt, policy, policy))) {
            var packet = packet(plain);
            assertEquals(SrtpErrorStatus.OK, rtcp ? sender.protectRtcp(packet) : sender.protectRtp(packet));
            assertEquals(wire, hex(packet));
            // The receiver starts from the expected hex and not from the sender's output, so it is
            // checked against the reference bytes on its own.
            var received = packet(wire);
            assertEquals(SrtpErrorStatus.OK, rtcp ? receiver.unprotectRtcp(received) : receiver.unprotectRtp(received));
            assertEquals(plain, hex(received));
        }
    }

    @Test
    void sessionKeysFromRfc3711() throws Exception {
        var policy = SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80.policy();
        // The expected values are 16, 14 and 20 bytes long: the encryption key, the session salt
        // and the HMAC-SHA1 key.
        var keys = SrtpKeyDerivation.deriveRtp(bytes(KEY), bytes(SALT), policy);
        var hexFormat = HexFormat.of();
        assertEquals("c61e7a93744f39ee10734afe3ff7a087", hexFormat.formatHex(keys.encryptionKey()));
        assertEquals("30cbbc08863d8c85d49db34a9ae1", hexFormat.formatHex(keys.salt()));
        assertEquals("cebe321f6ff7716b6fd4ab49af256a156d38baa4", hexFormat.formatHex(keys.authenticationKey()));

        // The same through javax.crypto.KDF, as any caller of the provider would ask for it.
        var kdf = KDF.getInstance("SRTPKDF", SrtpKdfProvider.INSTANCE);
        // Asks for 16 bytes as an AES key and expects exactly the encryption key that the direct
        // derivation returned.
        var key = kdf.deriveKey("AES", new SrtpKdfParameterSpec(bytes(KEY), bytes(SALT), 0, 16));
        assertArrayEquals(keys.encryptionKey(), key.getEncoded());
        // Through the KDF API a 17-byte salt is refused with InvalidAlgorithmParameterException,
        // while the context factory reports bad key material as SrtpException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> kdf.deriveData(new SrtpKdfParameterSpec(bytes(KEY), new byte[17], 0, 16)));
    }

    @Test
    void f8KeystreamFromRfc3711() {
        // The cipher takes a 16-byte key and a 4-byte second argument. process then takes a
        // 16-byte IV and rewrites the given range of data in place.
        var cipher = new F8Cipher(bytes("234829008467be186c3de14aae72d62c"), bytes("32f2870d"));
        var data = bytes("70736575646f72616e646f6d6e65737320697320746865206e6578742062657374207468696e67");
        cipher.process(bytes("006e5cba50681de55c621599d462564a"), data, 0, data.length);
        // 39 bytes go in and 39 come out. The length is not a multiple of the 16-byte block, so
        // the final partial block is covered too.
        assertEquals("019ce7a26e7854014a6366aa95d4eefd1ad4172a14f9faf455b7f1d4b62bd08f562c0eef7c4802",
                HexFormat.of().formatHex(data));
    }
}
