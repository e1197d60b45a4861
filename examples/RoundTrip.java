import com.github.tallanex.srtp.SrtpCryptoSuite;
import com.github.tallanex.srtp.SrtpPacket;
import com.github.tallanex.srtp.SrtpTransformer;

import java.util.Arrays;
import java.util.HexFormat;

/** Protects one RTP packet and unprotects it again. */
public class RoundTrip {
    public static void main(String[] args) {
        var hex = HexFormat.of();
        var suite = SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80;
        // In a call these come from the key exchange (SDES, DTLS-SRTP).
        var masterKey = hex.parseHex("e1f97a0d3e018be0d64fa32c06de4139");
        var masterSalt = hex.parseHex("0ec675ad498afeebb6960b3aabe6");
        var rtp = hex.parseHex("800f1234decafbadcafebabe" + "ab".repeat(16));

        try (var sender = new SrtpTransformer(masterKey, masterSalt, suite);
             var receiver = new SrtpTransformer(masterKey, masterSalt, suite)) {
            // Leave room after the packet for the authentication tag.
            var buffer = Arrays.copyOf(rtp, rtp.length + sender.factory().rtpProtectionOverhead());
            var packet = new SrtpPacket(buffer, 0, rtp.length);
            System.out.println("plain:       " + hex.formatHex(packet.toByteArray()));
            System.out.println("protect:     " + sender.protectRtp(packet) + " " + hex.formatHex(packet.toByteArray()));
            System.out.println("unprotect:   " + receiver.unprotectRtp(packet) + " " + hex.formatHex(packet.toByteArray()));
        }
    }
}
