/*
 * Protects and unprotects RTCP packets in place for one SSRC. protect appends a 31-bit sending
 * index word whose top bit flags encryption, encrypts everything after the fixed header, and
 * appends a tag. unprotect reads that word back, verifies the tag, rejects replays against a
 * 64-entry sliding window, decrypts, and strips the trailer. The key interval is chosen from the
 * packet index before any cipher runs, and the IV builders fill the shared iv array just before
 * each cipher call, so these steps must stay in that order.
 */
package com.github.tallanex.srtp;

import com.github.tallanex.srtp.SrtpPolicy.Authentication;
import com.github.tallanex.srtp.SrtpPolicy.Encryption;
import com.github.tallanex.srtp.internal.ConstantTime;
import com.github.tallanex.srtp.internal.RtpUtils;
import com.github.tallanex.srtp.internal.SessionKeys;
import com.github.tallanex.srtp.internal.SrtcpUtils;
import com.github.tallanex.srtp.internal.SrtpKeyDerivation;

public final class SrtcpCryptoContext extends BaseSrtpCryptoContext {

    /**
     * Last index sent; it starts at 0, so the first packet carries index 1.
     */
    private int sentIndex;

    /**
     * Receive-side replay state: highestIndex is the largest accepted index, and bit n of
     * replayWindow records whether index highestIndex - n has been accepted.
     */
    private boolean indexInitialized;
    private int highestIndex;
    private long replayWindow;

    private final byte[] indexBuffer = new byte[SrtcpUtils.INDEX_LENGTH];

    SrtcpCryptoContext(long ssrc, SrtpPolicy policy, SessionKeys keys, byte[] masterKey, byte[] masterSalt, long keyDerivationRate) {
        super(ssrc, policy, keys, masterKey, masterSalt, keyDerivationRate);
    }

    @Override
    SessionKeys deriveSessionKeys(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy, long interval) {
        return SrtpKeyDerivation.deriveRtcp(masterKey, masterSalt, policy, interval);
    }

    @Override
    public int protectionOverhead() {
        return tagLength + SrtcpUtils.INDEX_LENGTH;
    }

    // The first 8 bytes (RTCP header and sender SSRC) are never encrypted.
    public SrtpErrorStatus protect(SrtpPacket packet) {
        var buffer = packet.buffer();
        var offset = packet.offset();
        var length = packet.length();
        if (length < SrtcpUtils.HEADER_LENGTH)
            return SrtpErrorStatus.INVALID_PACKET;
        // Reserves room for the index word and tag before the payload is modified.
        packet.requireTailroom(protectionOverhead());

        var index = nextIndex();
        selectInterval(index);
        var encrypt = policy.encryption() != Encryption.NULL;
        // The encryption flag is the top bit and the 31-bit index fills the rest; for example,
        // index 5 with encryption gives 0x80000005.
        var word = (encrypt ? Integer.MIN_VALUE : 0) | index;

        if (policy.encryption() == Encryption.AES_GCM) {
            // The word is staged in indexBuffer because it must be fed as associated data before
            // the ciphertext and tag are written, and it lands in the packet only after them.
            RtpUtils.writeInt(indexBuffer, 0, word);
            buildGaloisModeIv(index);
            gcmCipher.initEncrypt(iv);
            gcmCipher.updateAssociatedData(buffer, offset, SrtcpUtils.HEADER_LENGTH);
            gcmCipher.updateAssociatedData(indexBuffer, 0, SrtcpUtils.INDEX_LENGTH);
            var written = gcmCipher.doFinal(buffer, offset + SrtcpUtils.HEADER_LENGTH, length - SrtcpUtils.HEADER_LENGTH, offset + SrtcpUtils.HEADER_LENGTH);
            // doFinal writes ciphertext and tag in place, and written is their combined length.
            // The index word therefore follows the tag here, unlike the other modes, where it
            // precedes the tag.
            RtpUtils.writeInt(buffer, offset + SrtcpUtils.HEADER_LENGTH + written, word);
            packet.growLength(20);
            return SrtpErrorStatus.OK;
        }

        if(policy.encryption() == Encryption.AES_CTR) {
            buildCounterModeIv(index);
            ctrCipher.process(iv, buffer, offset + SrtcpUtils.HEADER_LENGTH, length - SrtcpUtils.HEADER_LENGTH);
        } else if(policy.encryption() == Encryption.AES_F8) {
            buildF8Iv(buffer, offset, word);
            f8Cipher.process(iv, buffer, offset + SrtcpUtils.HEADER_LENGTH, length - SrtcpUtils.HEADER_LENGTH);
        }

        // The index word is appended after the payload, encrypted or not, so the tag computed
        // below covers header, payload and index.
        RtpUtils.writeInt(buffer, offset + length, word);
        packet.growLength(SrtcpUtils.INDEX_LENGTH);

        if (hmac != null) {
            var authenticatedLength = packet.length();
            hmac.computeTag(buffer, offset, authenticatedLength, null, buffer, offset + authenticatedLength);
            packet.growLength(tagLength);
        } else if (policy.authentication() == Authentication.AES_GCM) {
            var authenticatedLength = packet.length();
            buildGaloisModeIv(index);
            gcmCipher.initEncrypt(iv);
            gcmCipher.updateAssociatedData(buffer, offset, authenticatedLength);
            // Zero-length input makes doFinal emit only the GMAC tag, written straight after the
            // authenticated data.
            gcmCipher.doFinal(buffer, offset + authenticatedLength, 0, offset + authenticatedLength);
            packet.growLength(tagLength);
        }

        return SrtpErrorStatus.OK;
    }

    public SrtpErrorStatus unprotect(SrtpPacket packet) {
        var buffer = packet.buffer();
        var offset = packet.offset();
        var length = packet.length();

        // Keys for the packet's interval must be in place before its tag can be checked, so the
        // index is read early. In GCM packets it is the last word; otherwise it sits just before
        // the tag. Packets too short to hold it skip the switch and fail the length checks below.
        if (keyDerivationRate != 0) {
            var indexPosition = policy.encryption() == Encryption.AES_GCM
                    ? offset + length - SrtcpUtils.INDEX_LENGTH
                    : offset + length - tagLength - SrtcpUtils.INDEX_LENGTH;
            if (indexPosition >= offset + SrtcpUtils.HEADER_LENGTH)
                selectInterval(RtpUtils.readInt(buffer, indexPosition) & Integer.MAX_VALUE);
        }

        if (policy.encryption() == Encryption.AES_GCM) {
            if (length < 28)
                return SrtpErrorStatus.INVALID_PACKET;
            var word = RtpUtils.readInt(buffer, offset + length - SrtcpUtils.INDEX_LENGTH);
            var index = word & Integer.MAX_VALUE;

            // The replay check runs before decryption, but the window is updated only after the
            // tag verifies, so forged packets never mark an index as seen.
            if (policy.receiveReplayProtection()) {
                var replayCheck = checkReplay(index);
                if (replayCheck != SrtpErrorStatus.OK)
                    return replayCheck;
            }

            buildGaloisModeIv(index);
            gcmCipher.initDecrypt(iv);
            gcmCipher.updateAssociatedData(buffer, offset, SrtcpUtils.HEADER_LENGTH);
            gcmCipher.updateAssociatedData(buffer, offset + length - SrtcpUtils.INDEX_LENGTH, SrtcpUtils.INDEX_LENGTH);
            var encryptedRegionLength = length - SrtcpUtils.HEADER_LENGTH - SrtcpUtils.INDEX_LENGTH;
            var plainLength = gcmCipher.doFinal(buffer, offset + SrtcpUtils.HEADER_LENGTH, encryptedRegionLength, offset + SrtcpUtils.HEADER_LENGTH);
            // A negative result from doFinal signals a tag mismatch.
            if (plainLength < 0)
                return SrtpErrorStatus.AUTH_FAIL;
            packet.shrinkLength(20);
            updateReplay(index);
            return SrtpErrorStatus.OK;
        }

        if (length < SrtcpUtils.HEADER_LENGTH + SrtcpUtils.INDEX_LENGTH + tagLength)
            return SrtpErrorStatus.INVALID_PACKET;

        // The tag covers everything before it, including the index word, so it is verified before
        // the word is trusted. After the tag is stripped, length ends at the index word.
        if (hmac != null) {
            var authenticatedLength = length - tagLength;
            hmac.computeTag(buffer, offset, authenticatedLength, null, computedTag, 0);
            if (!ConstantTime.equals(computedTag, 0, buffer, offset + authenticatedLength, tagLength))
                return SrtpErrorStatus.AUTH_FAIL;
            packet.shrinkLength(tagLength);
            length = packet.length();
        } else if (policy.authentication() == Authentication.AES_GCM) {
            var authenticatedLength = length - tagLength;
            // The index for the GMAC IV is the word just before the tag.
            var gmacIndex = RtpUtils.readInt(buffer, offset + authenticatedLength - SrtcpUtils.INDEX_LENGTH) & Integer.MAX_VALUE;
            buildGaloisModeIv(gmacIndex);
            gcmCipher.initDecrypt(iv);
            gcmCipher.updateAssociatedData(buffer, offset, authenticatedLength);
            var plainLength = gcmCipher.doFinal(buffer, offset + authenticatedLength, tagLength, offset + authenticatedLength);
            if (plainLength < 0)
                return SrtpErrorStatus.AUTH_FAIL;
            packet.shrinkLength(tagLength);
            length = packet.length();
        }

        var word = RtpUtils.readInt(buffer, offset + length - SrtcpUtils.INDEX_LENGTH);
        var index = word & Integer.MAX_VALUE;
        var encrypted = (word & SrtcpUtils.ENCRYPTED_FLAG) != 0;

        if (policy.receiveReplayProtection()) {
            var replayCheck = checkReplay(index);
            if (replayCheck != SrtpErrorStatus.OK)
                return replayCheck;
        }

        // The payload is decrypted only when the sender set the encryption flag. The region runs
        // from the end of the header to just before the index word.
        if (encrypted && policy.encryption() == Encryption.AES_CTR) {
            buildCounterModeIv(index);
            ctrCipher.process(iv, buffer, offset + SrtcpUtils.HEADER_LENGTH, length - SrtcpUtils.HEADER_LENGTH - SrtcpUtils.INDEX_LENGTH);
        } else if (encrypted && policy.encryption() == Encryption.AES_F8) {
            buildF8Iv(buffer, offset, word);
            f8Cipher.process(iv, buffer, offset + SrtcpUtils.HEADER_LENGTH, length - SrtcpUtils.HEADER_LENGTH - SrtcpUtils.INDEX_LENGTH);
        }

        packet.shrinkLength(SrtcpUtils.INDEX_LENGTH);
        updateReplay(index);
        return SrtpErrorStatus.OK;
    }

    private int nextIndex() {
        // Masking keeps the index within 31 bits, so after 0x7FFFFFFF it wraps to 0 and never
        // touches the flag bit.
        sentIndex = (sentIndex + 1) & Integer.MAX_VALUE;
        return sentIndex;
    }

    /**
     * Example with highestIndex 100: index 103 passes as new. Index 97 gives gap -3 and fails if
     * bit 3 of the window is set. Index 36 or lower is 64 or more behind and is reported as too
     * old. Before any packet has been accepted, every index passes.
     */
    private SrtpErrorStatus checkReplay(int index) {
        if (!indexInitialized)
            return SrtpErrorStatus.OK;
        // Computed as long so the difference of two 31-bit values cannot overflow.
        var gap = (long) index - highestIndex;
        if (gap > 0) {
            return SrtpErrorStatus.OK;
        }
        if (-gap >= REPLAY_WINDOW_SIZE) {
            return SrtpErrorStatus.REPLAY_OLD;
        }
        if ((replayWindow >>> -gap & 1) != 0) {
            return SrtpErrorStatus.REPLAY_FAIL;
        }
        return SrtpErrorStatus.OK;
    }

    /**
     * Called only after a packet has authenticated. A new highest index shifts the window left by
     * the gap; for example, highest 100 then 105 shifts by 5 and sets bit 0. A jump of 64 or more
     * clears all history. An older index sets its own bit.
     */
    private void updateReplay(int index) {
        if (!indexInitialized) {
            indexInitialized = true;
            highestIndex = index;
            replayWindow = 1;
            return;
        }
        var gap = (long) index - highestIndex;
        if (gap > 0) {
            replayWindow = gap < REPLAY_WINDOW_SIZE ? (replayWindow << gap) | 1 : 1;
            highestIndex = index;
        } else {
            replayWindow |= 1L << -gap;
        }
    }

    /**
     * Fills iv from the session salt and zeroes the last two bytes. It then XORs the SSRC into
     * bytes 4-7 and the index into bytes 10-13.
     */
    private void buildCounterModeIv(int index) {
        var salt = keys.salt();
        System.arraycopy(salt, 0, iv, 0, salt.length);
        iv[14] = 0;
        iv[15] = 0;
        iv[4] ^= (byte) (ssrc >>> 24);
        iv[5] ^= (byte) (ssrc >>> 16);
        iv[6] ^= (byte) (ssrc >>> 8);
        iv[7] ^= (byte) ssrc;
        iv[10] ^= (byte) (index >>> 24);
        iv[11] ^= (byte) (index >>> 16);
        iv[12] ^= (byte) (index >>> 8);
        iv[13] ^= (byte) index;
    }

    /**
     * Same scheme for GCM, with the SSRC XORed into bytes 2-5 and the index into bytes 8-11; no
     * bytes are zeroed here.
     */
    private void buildGaloisModeIv(int index) {
        var salt = keys.salt();
        System.arraycopy(salt, 0, iv, 0, salt.length);
        iv[2] ^= (byte) (ssrc >>> 24);
        iv[3] ^= (byte) (ssrc >>> 16);
        iv[4] ^= (byte) (ssrc >>> 8);
        iv[5] ^= (byte) ssrc;
        iv[8] ^= (byte) (index >>> 24);
        iv[9] ^= (byte) (index >>> 16);
        iv[10] ^= (byte) (index >>> 8);
        iv[11] ^= (byte) index;
    }

    /**
     * The F8 IV is four zero bytes, then the index word with its encryption flag, then the
     * packet's first eight bytes. The word is passed in because on protect it is not yet written
     * to the buffer.
     */
    private void buildF8Iv(byte[] buffer, int offset, int word) {
        iv[0] = iv[1] = iv[2] = iv[3] = 0;
        RtpUtils.writeInt(iv, 4, word);
        iv[8] = buffer[offset];
        iv[9] = buffer[offset + 1];
        iv[10] = buffer[offset + 2];
        iv[11] = buffer[offset + 3];
        System.arraycopy(buffer, offset + 4, iv, 12, 4);
    }

}
