/*
 * Checks hand-built policies, suite lookup and the refusal of bad keys and policies. The
 * parameterized test builds a policy from an encryption, an authentication and their lengths, then
 * runs RTP and RTCP through a sender and a receiver. It expects the packet to grow by the tag, the
 * payload to change only when the policy encrypts, and a tampered SSRC to fail when there is a
 * tag. Other tests cover label parsing, the master lengths of each suite, the cryptex rules and
 * the SrtpException cases for key material.
 */
package com.github.tallanex.srtp;

import static com.github.tallanex.srtp.TestPackets.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.tallanex.srtp.SrtpPolicy.Authentication;
import com.github.tallanex.srtp.SrtpPolicy.Encryption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 5 and 8: custom policies, suites and the checks on keys and policies. */
class PolicyTest {

    /**
     * Rows: f8 with HMAC; GCM authentication with no encryption (a 16-byte tag and a 12-byte salt,
     * payload clear); CTR encryption with GCM authentication; and no protection at all, with no
     * tag. The last column says whether the payload bytes change.
     */
    @ParameterizedTest
    @CsvSource({
        "AES_F8, 16, HMAC_SHA1, 20, 10, 14, true",
        "NULL, 16, AES_GCM, 0, 16, 12, false",
        "AES_CTR, 16, AES_GCM, 0, 16, 14, true",
        "NULL, 0, NULL, 0, 0, 0, false",
    })
    void customPoliciesRoundTrip(Encryption encryption, int keyLength, Authentication authentication,
                                 int authKeyLength, int tagLength, int saltLength, boolean encrypts) {
        var policy = new SrtpPolicy(encryption, keyLength, authentication, authKeyLength, tagLength, saltLength);
        try (var sender = new SrtpTransformer(factory(policy)); var receiver = new SrtpTransformer(factory(policy))) {
            var rtp = packet(RTP);
            var rtcp = packet(RTCP);
            assertEquals(SrtpErrorStatus.OK, sender.protectRtp(rtp));
            assertEquals(SrtpErrorStatus.OK, sender.protectRtcp(rtcp));
            // Only the tag is added, so the all-NULL row keeps the 28-byte packet unchanged in
            // length.
            assertEquals(RTP.length() / 2 + tagLength, rtp.length());
            assertEquals(encrypts, !hex(rtp).startsWith(RTP));
            assertEquals(encrypts, !hex(rtcp).startsWith(RTCP));
            if (tagLength > 0) {
                // Changing cafebabe to cafebabf flips the lowest SSRC bit, which sits in the clear
                // header of both packets (RTP bytes 8–11, RTCP bytes 4–7). With no tag there is
                // nothing to check it against.
                assertEquals(SrtpErrorStatus.AUTH_FAIL, receiver.unprotectRtp(packet(hex(rtp).replace("cafebabe", "cafebabf"))));
                assertEquals(SrtpErrorStatus.AUTH_FAIL, receiver.unprotectRtcp(packet(hex(rtcp).replace("cafebabe", "cafebabf"))));
            }
            // The intact packets carry the same indices as the refused copies and are still
            // accepted, so a failed tag check does not mark an index as seen.
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtp(rtp));
            assertEquals(SrtpErrorStatus.OK, receiver.unprotectRtcp(rtcp));
            assertEquals(RTP, hex(rtp));
            assertEquals(RTCP, hex(rtcp));
        }
    }

    @Test
    void suitesResolveFromLabels() {
        // The label is trimmed and matched without regard to case. A label with no matching suite
        // throws IllegalArgumentException.
        assertEquals(SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80, SrtpCryptoSuite.fromLabel(" aes_cm_128_hmac_sha1_80 "));
        assertThrows(IllegalArgumentException.class, () -> SrtpCryptoSuite.fromLabel("AES_CM_192_HMAC_SHA1_80"));
        assertEquals(32, SrtpCryptoSuite.AES_256_CM_HMAC_SHA1_32.masterKeyLength());
        assertEquals(12, SrtpCryptoSuite.AEAD_AES_256_GCM.masterSaltLength());
        // The null cipher still takes a 16-byte key and 14-byte salt.
        assertEquals(16, SrtpCryptoSuite.NULL_HMAC_SHA1_32.masterKeyLength());
        assertEquals(14, SrtpCryptoSuite.NULL_HMAC_SHA1_32.masterSaltLength());
        assertTrue(SrtpCryptoSuite.AEAD_AES_128_GCM.policy().isAead());
        assertFalse(SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80.policy().isAead());
    }

    @Test
    void policiesAreValidated() {
        assertThrows(IllegalArgumentException.class, () -> new SrtpPolicy(Encryption.AES_CTR, 16, Authentication.HMAC_SHA1, 20, -1, 14));
        var f8 = new SrtpPolicy(Encryption.AES_F8, 16, Authentication.HMAC_SHA1, 20, 10, 14);
        // Cryptex is refused for an f8 policy and for a suite with NULL encryption. CTR and GCM
        // policies accept it.
        assertThrows(IllegalArgumentException.class, () -> f8.withCryptex(true));
        assertThrows(IllegalArgumentException.class, () -> SrtpCryptoSuite.NULL_HMAC_SHA1_80.policy().withCryptex(true));
        var cryptex = SrtpCryptoSuite.AEAD_AES_128_GCM.policy().withCryptex(true);
        assertTrue(cryptex.cryptex());
        // Turning cryptex off again gives back a policy equal to the suite's own.
        assertEquals(SrtpCryptoSuite.AEAD_AES_128_GCM.policy(), cryptex.withCryptex(false));
    }

    @Test
    void badKeyMaterialThrowsSrtpException() {
        var suite = SrtpCryptoSuite.AES_256_CM_HMAC_SHA1_80;
        var policy = suite.policy();
        // Each call breaks one rule for the 256-bit suite: a 16-byte key, a 12-byte salt, a
        // 17-byte salt, or the rate −1.
        assertThrows(SrtpException.class, () -> new SrtpContextFactory(new byte[16], new byte[14], suite));
        assertThrows(SrtpException.class, () -> new SrtpContextFactory(new byte[32], new byte[12], suite));
        assertThrows(SrtpException.class, () -> new SrtpContextFactory(new byte[32], new byte[17], policy, policy));
        assertThrows(SrtpException.class, () -> new SrtpContextFactory(new byte[32], new byte[14], policy, policy, -1));
        // The key derivation refuses a master key that is no AES key.
        assertThrows(SrtpException.class, () -> new SrtpContextFactory(new byte[10], new byte[14], policy, policy));
    }
}
