package com.github.tallanex.srtp;

import com.github.tallanex.srtp.internal.ConstantTime;
import com.github.tallanex.srtp.internal.GcmCipher;
import com.github.tallanex.srtp.internal.RtpUtils;
import com.github.tallanex.srtp.internal.SessionKeys;
import com.github.tallanex.srtp.internal.SrtpKeyDerivation;

/**
 * Context for one SRTP media stream (one SSRC).
 *
 * It tracks the rollover counter and the highest received sequence number to estimate the
 * 48-bit packet index, folds the rollover counter into the HMAC authentication tag and, on the
 * receive side, optionally runs a 64-packet replay window.
 *
 * Supported encryption modes are AES counter mode, AES-F8, AES-GCM and the null cipher, with
 * an optional cryptex transform that also encrypts the CSRC list and the header extension.
 */
public final class SrtpCryptoContext extends BaseSrtpCryptoContext {
    // seq num difference at which 2 numbers are known to have been sent on either side of the
    // 16-bit roll-over
    private static final int SEQUENCE_MIDPOINT = 32768;

    /**
     * Rollover counter: how many times the 16-bit sequence number has wrapped. It forms the upper
     * bits of the packet index, (rollover << 16) | seq.
     */
    private int rollover;

    // highest received sequence number
    private int highestSequence;

    // whether highestSequence has been seeded from an accepted packet
    private boolean sequenceInitialized;

    // the rollover counter value of the packet currently being processed, as estimated by
    // guessIndex(...)
    private int guessedRollover;

    // sliding replay window, bit n set means the packet n indices below the highest was seen
    private long replayWindow;

    // scratch for the 4-byte network-order roc fed into the auth tag calculator
    private final byte[] rolloverBuffer = new byte[4];

    // scratch buffer for the non-contiguous cryptex regions; grown on demand
    private byte[] cryptexScratch = new byte[0];

    /**
     * rollover is the starting counter. highestSequence stays unset until the first accepted
     * packet seeds it in guessIndex.
     */
    SrtpCryptoContext(long ssrc, int rollover, SrtpPolicy policy, SessionKeys keys, byte[] masterKey, byte[] masterSalt, long keyDerivationRate) {
        super(ssrc, policy, keys, masterKey, masterSalt, keyDerivationRate);
        this.rollover = rollover;
    }

    @Override
    SessionKeys deriveSessionKeys(byte[] masterKey, byte[] masterSalt, SrtpPolicy policy, long interval) {
        return SrtpKeyDerivation.deriveRtp(masterKey, masterSalt, policy, interval);
    }

    /**
     * Returns the number of bytes protect() may append to an SRTP packet:
     * the authentication tag, plus 4 bytes for an inserted header extension when cryptex is
     * negotiated.
     */
    @Override
    public int protectionOverhead() {
        // For example, a 10-byte tag with cryptex gives 14 spare bytes, because protectCryptex may
        // insert a 4-byte empty extension header.
        return policy.cryptex() ? tagLength + 4 : tagLength;
    }

    /**
     * Encrypts and authenticates an RTP packet, in place. The packet must have
     * {@link #protectionOverhead()} spare bytes right after its length.
     * @param rtpPacket the packet to encrypt and authenticate
     * @return the operation status
     */
    public SrtpErrorStatus protect(SrtpPacket rtpPacket) {
        if (policy.cryptex()) {
            return protectCryptex(rtpPacket);
        }
        var buffer = rtpPacket.buffer();
        var packetOffset = rtpPacket.offset();
        var packetLength = rtpPacket.length();

        // let's retrieve the length of the standard RTP header (RFC 3550 section 5.1)
        var headerLength = RtpUtils.headerLength(buffer, packetOffset, packetLength);
        if (headerLength < 0) {
            return SrtpErrorStatus.INVALID_PACKET;
        }

        // fail before touching the packet if the tag cannot be appended
        rtpPacket.requireTailroom(protectionOverhead());

        var sequenceNumber = RtpUtils.sequenceNumber(buffer, packetOffset);

        // guess the SRTP index (48 bit), see RFC 3711, 3.3.1
        var index = guessIndex(sequenceNumber);

        // select the session keys for this index
        selectInterval(index);

        // refuse an index that was protected before, see RFC 3711, 3.3.2
        if (policy.sendReplayProtection()) {
            var replayCheck = checkReplay(index);
            if (replayCheck != SrtpErrorStatus.OK) {
                return replayCheck;
            }
        }

        // confidentiality of payload requested, use encryption algorithm
        // (for the RTP strategy, only payload is encrypted)
        switch (policy.encryption()) {
            // Only the bytes after the RTP header are encrypted, so the header, CSRC list and
            // extension stay readable.
            case AES_CTR -> {
                buildCounterModeIv(index);
                ctrCipher.process(iv, buffer, packetOffset + headerLength, packetLength - headerLength);
            }
            case AES_F8 -> {
                buildF8Iv(buffer, packetOffset, guessedRollover);
                f8Cipher.process(iv, buffer, packetOffset + headerLength, packetLength - headerLength);
            }
            // confidentiality and auth tag requested using AEAD GCM way, use only gcm mode
            case AES_GCM -> {
                // The GCM IV is built from the rollover estimate and the 16-bit sequence number,
                // not from the combined 48-bit index.
                buildGaloisModeIv(guessedRollover, sequenceNumber);
                gcmCipher.initEncrypt(iv);
                // AAD is the whole header
                gcmCipher.updateAssociatedData(buffer, packetOffset, headerLength);
                // Encrypts in place and writes the 16-byte tag right after the payload, into the
                // tailroom checked above.
                gcmCipher.doFinal(buffer, packetOffset + headerLength, packetLength - headerLength, packetOffset + headerLength);
                rtpPacket.growLength(GcmCipher.TAG_LENGTH);
            }
            default -> {
            }
        }

        // authentication algorithm was provided, add the tag to the packet
        if (hmac != null) {
            // The tag covers the header and the ciphertext, so it is computed only after
            // encryption. The length is read again here.
            var authenticatedLength = rtpPacket.length();
            // The rollover counter is authenticated but never sent. The receiver must estimate the
            // same value or its tag check fails.
            writeRollover(guessedRollover);
            hmac.computeTag(buffer, packetOffset, authenticatedLength, rolloverBuffer, buffer, packetOffset + authenticatedLength);
            rtpPacket.growLength(tagLength);
        } else if (policy.authentication() == SrtpPolicy.Authentication.AES_GCM) {
            // GCM used for authentication only: the whole packet is the associated data and
            // only the tag is appended
            var authenticatedLength = rtpPacket.length();
            buildGaloisModeIv(guessedRollover, sequenceNumber);
            gcmCipher.initEncrypt(iv);
            gcmCipher.updateAssociatedData(buffer, packetOffset, authenticatedLength);
            // Zero bytes of plaintext: only the tag is produced and written at the end of the
            // packet.
            gcmCipher.doFinal(buffer, packetOffset + authenticatedLength, 0, packetOffset + authenticatedLength);
            rtpPacket.growLength(tagLength);
        }

        // update the rollover counter and highest sequence number if necessary
        // (see RFC 3711, section 3.3.1)
        update(sequenceNumber, index);
        return SrtpErrorStatus.OK;
    }

    /**
     * Authenticates and decrypts an SRTP packet, in place.
     * @param rtpPacket the packet to decrypt
     * @return the operation status
     */
    public SrtpErrorStatus unprotect(SrtpPacket rtpPacket) {
        if (policy.cryptex()) {
            return unprotectCryptex(rtpPacket);
        }
        var buffer = rtpPacket.buffer();
        var packetOffset = rtpPacket.offset();
        var packetLength = rtpPacket.length();

        // let's retrieve the length of the standard RTP header (RFC 3550 section 5.1)
        var headerLength = RtpUtils.headerLength(buffer, packetOffset, packetLength);
        if (headerLength < 0) {
            return SrtpErrorStatus.INVALID_PACKET;
        }

        var sequenceNumber = RtpUtils.sequenceNumber(buffer, packetOffset);

        // guess the SRTP index (48 bit), see RFC 3711, 3.3.1
        var index = guessIndex(sequenceNumber);

        // select the session keys for this index
        selectInterval(index);

        // check if packet is a replay, see RFC 3711, 3.3.2 and appendix B
        if (policy.receiveReplayProtection()) {
            // The replay check only reads the window. The window is updated in update(), which
            // runs only after the packet authenticates and decrypts.
            var replayCheck = checkReplay(index);
            if (replayCheck != SrtpErrorStatus.OK) {
                return replayCheck;
            }
        }

        // AEAD packet (GCM mode): tag comes appended, integrity auth is done during decryption
        // (for the RTP strategy, only payload is encrypted)
        if (policy.encryption() == SrtpPolicy.Encryption.AES_GCM) {
            var encryptedLength = packetLength - headerLength;
            // The encrypted part must at least hold the 16-byte GCM tag. An empty payload is
            // allowed.
            if (encryptedLength < GcmCipher.TAG_LENGTH) {
                return SrtpErrorStatus.INVALID_PACKET;
            }
            buildGaloisModeIv(guessedRollover, sequenceNumber);
            gcmCipher.initDecrypt(iv);
            // AAD is the whole header
            gcmCipher.updateAssociatedData(buffer, packetOffset, headerLength);
            if (gcmCipher.doFinal(buffer, packetOffset + headerLength, encryptedLength, packetOffset + headerLength) < 0) {
                // Returning before update() leaves the rollover counter and the replay window
                // unchanged for packets that fail authentication.
                return SrtpErrorStatus.AUTH_FAIL;
            }
            rtpPacket.shrinkLength(GcmCipher.TAG_LENGTH);
        } else {
            // non-AEAD packet: first authenticate, then decrypt

            // AUTHENTICATION TAG
            // authentication algorithm was provided, check computed auth tag with the one sent
            if (hmac != null) {
                // Without this check, authenticatedLength would cut into the header or go negative.
                if (packetLength < headerLength + tagLength) {
                    return SrtpErrorStatus.INVALID_PACKET;
                }
                var authenticatedLength = packetLength - tagLength;
                writeRollover(guessedRollover);
                hmac.computeTag(buffer, packetOffset, authenticatedLength, rolloverBuffer, computedTag, 0);
                // Constant-time comparison, so response timing does not reveal how many leading
                // tag bytes matched.
                if (!ConstantTime.equals(computedTag, 0, buffer, packetOffset + authenticatedLength, tagLength)) {
                    return SrtpErrorStatus.AUTH_FAIL;
                }
                // The tag bytes must not be fed into the payload decryption below.
                packetLength -= tagLength;
                rtpPacket.shrinkLength(tagLength);
            } else if (policy.authentication() == SrtpPolicy.Authentication.AES_GCM) {
                // GCM used for authentication only: tag appended, full packet is authenticated
                if (packetLength < headerLength + tagLength) {
                    return SrtpErrorStatus.INVALID_PACKET;
                }
                var authenticatedLength = packetLength - tagLength;
                buildGaloisModeIv(guessedRollover, sequenceNumber);
                gcmCipher.initDecrypt(iv);
                gcmCipher.updateAssociatedData(buffer, packetOffset, authenticatedLength);
                // The "ciphertext" here is only the tag. The plaintext is empty, and the whole
                // packet before the tag is associated data.
                if (gcmCipher.doFinal(buffer, packetOffset + authenticatedLength, tagLength, packetOffset + authenticatedLength) < 0) {
                    return SrtpErrorStatus.AUTH_FAIL;
                }
                packetLength -= tagLength;
                rtpPacket.shrinkLength(tagLength);
            }

            // PAYLOAD (only the payload is encrypted in the SRTP strategy)
            // confidentiality of payload requested, decrypt it
            if (policy.encryption() == SrtpPolicy.Encryption.AES_CTR) {
                // Decryption runs only after the tag has been verified.
                buildCounterModeIv(index);
                ctrCipher.process(iv, buffer, packetOffset + headerLength, packetLength - headerLength);
            } else if (policy.encryption() == SrtpPolicy.Encryption.AES_F8) {
                buildF8Iv(buffer, packetOffset, guessedRollover);
                f8Cipher.process(iv, buffer, packetOffset + headerLength, packetLength - headerLength);
            }
        }

        // update the rollover counter and highest sequence number if necessary
        // (see RFC 3711, section 3.3.1)
        update(sequenceNumber, index);
        return SrtpErrorStatus.OK;
    }

    /**
     * Derive the index, which in turn is used to derive the initialization vector. This method
     * estimates the 48 bit index upon received sequence number. RFC 3711, 3.3.1 Explains how to do
     * this.
     *
     * @param seqNo
     *            the sequence number to estimate the 48 bit index
     * @return 48 bit estimated SRTP index
     */
    private long guessIndex(int seqNo) {
        // Until a packet is accepted, each packet seeds highestSequence, so its estimated rollover
        // equals the configured starting value.
        if (!sequenceInitialized) {
            highestSequence = seqNo;
        }

        // With highest=100 and seq=65500, the difference 65400 exceeds 32768, so seq is a late
        // packet from the previous cycle (rollover - 1). With highest=65500 and seq=10, 65500 -
        // 32768 = 32732 > 10, so seq has already wrapped (rollover + 1).
        if (highestSequence < SEQUENCE_MIDPOINT) {
            guessedRollover = (seqNo - highestSequence > SEQUENCE_MIDPOINT) ? rollover - 1 : rollover;
        } else {
            guessedRollover = (highestSequence - SEQUENCE_MIDPOINT > seqNo) ? rollover + 1 : rollover;
        }
        // For example, rollover 2 and seq 5 give 2 * 65536 + 5 = 131077.
        return ((long) guessedRollover << 16) | seqNo;
    }

    /**
     * Performs replay tests with the index of the packet to be handled, see RFC 3711, Appendix B.
     * index can be guessed by guessIndex(seqNo).
     *
     * @param index
     *            48 bit index, replay tests are performed with this index
     * @return SrtpErrorStatus.OK if the index is not a replay, Srtp error status otherwise
     */
    private SrtpErrorStatus checkReplay(long index) {
        // compute the index of previously received packet and its
        // delta to the new received packet
        var localIndex = ((long) rollover << 16) | highestSequence;
        // delta is the distance from the highest index accepted so far. Negative means older, zero
        // means the same packet.
        var delta = index - localIndex;
        if (delta > 0)
            return SrtpErrorStatus.OK; // Packet not yet received
        // The window holds 64 bits, so packets 64 or more indices behind cannot be checked and are
        // rejected.
        if (-delta >= REPLAY_WINDOW_SIZE)
            return SrtpErrorStatus.REPLAY_OLD; // Packet too old
        // Bit n marks the packet n indices below the highest. delta 0 hits bit 0, which update()
        // sets for every new highest.
        if (((replayWindow >>> -delta) & 0x1L) != 0)
            return SrtpErrorStatus.REPLAY_FAIL; // Packet already received!
        return SrtpErrorStatus.OK;
    }

    /**
     * Updates rollover counter/sequence number (guessed by guessIndex) and bitmask used for replay
     * protection.
     *
     * @param seqNo
     *            the sequence number of the newly received packet
     * @param index
     *            the guessed 48 bit index of the newly received packet
     */
    private void update(int seqNo, long index) {
        sequenceInitialized = true;
        // update the replay bitmask
        var localIndex = ((long) rollover << 16) | highestSequence;
        var delta = index - localIndex;
        if (delta > 0) {
            // A newer packet slides the window by delta and sets bit 0 for itself. For example,
            // window 0b1 with delta 3 becomes 0b1001. A jump of 64 or more discards the old
            // history.
            replayWindow = delta < REPLAY_WINDOW_SIZE ? replayWindow << delta | 1L : 1L;
        } else {
            // An older packet marks its own bit below the highest.
            replayWindow |= 0x1L << -delta;
        }

        // Only a packet of the current rollover raises the highest sequence number. A late packet
        // from the previous cycle (guessedRollover == rollover - 1) leaves it as it is.
        if (guessedRollover == rollover && seqNo > highestSequence) {
            highestSequence = seqNo;
        }

        // On a wrap, the counter advances and highestSequence takes the new, numerically smaller
        // seq. For example, highest 65535 followed by seq 2 leaves highest at 2.
        if (guessedRollover > rollover) {
            rollover = guessedRollover;
            highestSequence = seqNo;
        }
    }

    /**
     * Build RTP packet counter mode IV (also NIST Counter Mode IV, NIST Special Publication
     * 800-38A). See RFC 3711, section 4.1.1 for definition of counter mode IV (SRTP encryption).
     *
     * @param index
     *            48-bit RTP packet index, equivalent to (ROC || SEQ).
     */
    private void buildCounterModeIv(long index) {
        // Counter-mode IV layout: the session salt is in the leading bytes, XORed with the SSRC in
        // bytes 4-7 and the 48-bit index in bytes 8-13.
        var salt = keys.salt();
        System.arraycopy(salt, 0, iv, 0, salt.length);
        // Bytes 14 and 15 are the block counter. They must start at zero for every packet,
        // whatever an earlier IV left there.
        iv[14] = iv[15] = 0;
        iv[4] ^= (byte) (ssrc >>> 24);
        iv[5] ^= (byte) (ssrc >>> 16);
        iv[6] ^= (byte) (ssrc >>> 8);
        iv[7] ^= (byte) ssrc;
        iv[8] ^= (byte) (index >>> 40);
        iv[9] ^= (byte) (index >>> 32);
        iv[10] ^= (byte) (index >>> 24);
        iv[11] ^= (byte) (index >>> 16);
        iv[12] ^= (byte) (index >>> 8);
        iv[13] ^= (byte) index;
    }

    // GCM IV: the salt XORed with SSRC, rollover counter and sequence number
    private void buildGaloisModeIv(int rolloverCounter, int seqNum) {
        // GCM IV layout: bytes 0-1 are salt only, then the SSRC in bytes 2-5, the rollover counter
        // in bytes 6-9 and the sequence number in bytes 10-11.
        var salt = keys.salt();
        System.arraycopy(salt, 0, iv, 0, salt.length);

        iv[2] ^= (byte) (ssrc >>> 24);
        iv[3] ^= (byte) (ssrc >>> 16);
        iv[4] ^= (byte) (ssrc >>> 8);
        iv[5] ^= (byte) ssrc;
        iv[6] ^= (byte) (rolloverCounter >>> 24);
        iv[7] ^= (byte) (rolloverCounter >>> 16);
        iv[8] ^= (byte) (rolloverCounter >>> 8);
        iv[9] ^= (byte) rolloverCounter;
        iv[10] ^= (byte) (seqNum >>> 8);
        iv[11] ^= (byte) seqNum;
    }

    /**
     * Build the F8 mode IV for a SRTP packet. RFC 3711, section 4.1.2 defines how to build F8 IV.
     * This is used for encryption and decryption of SRTP packets.
     *
     * @param buffer
     *            - the array holding the SRTP packet
     * @param packetOffset
     *            - the start of the packet within the array
     * @param roc
     *            - the 32-bit rollover counter.
     */
    private void buildF8Iv(byte[] buffer, int packetOffset, int roc) {
        // 0x00 || (M and PT) (one byte together)
        iv[0] = 0;
        // M/PT, sequence number, timestamp and SSRC are bytes 1 to 11 of the RTP header
        System.arraycopy(buffer, packetOffset + 1, iv, 1, 11);
        // roc (32 bits)
        RtpUtils.writeInt(iv, 12, roc);
    }

    /**
     * Fills the 4-byte buffer that the HMAC appends after the packet data.
     */
    private void writeRollover(int rolloverCounter) {
        RtpUtils.writeInt(rolloverBuffer, 0, rolloverCounter);
    }

    // ---- Cryptex -----

    /**
     * Protects a packet with the cryptex transform, which also encrypts the CSRC list and the
     * header extension body. When the packet carries no header extension but has CSRCs, an
     * empty one with id 0xC0DE is inserted after the CSRC list.
     */
    private SrtpErrorStatus protectCryptex(SrtpPacket rtpPacket) {
        var buffer = rtpPacket.buffer();
        var offset = rtpPacket.offset();
        var length = rtpPacket.length();
        // The fixed RTP header is 12 bytes.
        if (length < RtpUtils.FIXED_HEADER_LENGTH) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        // The CC field counts 4-byte CSRC entries.
        var csrcLen = RtpUtils.csrcCount(buffer, offset) * 4;
        var hasExtension = RtpUtils.hasExtension(buffer, offset);
        if (length < RtpUtils.FIXED_HEADER_LENGTH + csrcLen) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        // Checked before the extension header is inserted, so the 4-byte shift below never writes
        // past the array.
        rtpPacket.requireTailroom(protectionOverhead());
        // The index is estimated before an extension header is inserted, so a refused packet is
        // left as it is.
        var sequenceNumber = RtpUtils.sequenceNumber(buffer, offset);
        var index = guessIndex(sequenceNumber);
        selectInterval(index);
        // refuse an index that was protected before, see RFC 3711, 3.3.2
        if (policy.sendReplayProtection()) {
            var replayCheck = checkReplay(index);
            if (replayCheck != SrtpErrorStatus.OK) {
                return replayCheck;
            }
        }
        // A packet with neither CSRCs nor an extension gets nothing inserted. Its whole body after
        // the fixed header is R2.
        if (!hasExtension && csrcLen > 0) {
            // insert an empty header extension after the CSRC list: shift the rest right first,
            // then write the id=0xC0DE / length=0 four bytes
            var extensionOffset = offset + RtpUtils.FIXED_HEADER_LENGTH + csrcLen;
            // System.arraycopy handles the overlapping source and destination as if copying
            // through a temporary array.
            System.arraycopy(buffer, extensionOffset, buffer, extensionOffset + 4, offset + length - extensionOffset);
            RtpUtils.writeShort(buffer, extensionOffset, RtpUtils.CRYPTEX_ONE_BYTE);
            RtpUtils.writeShort(buffer, extensionOffset + 2, 0);
            buffer[offset] |= 0x10; // set the X (extension) bit
            // Keeps the local length in step with the packet, because r2Length and the tag offset
            // are derived from it.
            length += 4;
            rtpPacket.growLength(4);
            hasExtension = true;
        }

        // R1 = the CSRC list, R2 = the extension body followed by the payload; the fixed header
        // and the 4-byte extension header stay in the clear
        var r1Offset = offset + RtpUtils.FIXED_HEADER_LENGTH;
        var r1Length = csrcLen;
        int r2Offset, extensionHeaderOffset;
        if (hasExtension) {
            var extensionOffset = offset + RtpUtils.FIXED_HEADER_LENGTH + csrcLen;
            if (offset + length < extensionOffset + 4) {
                return SrtpErrorStatus.INVALID_PACKET;
            }
            // switch the extension profile to its cryptex form
            RtpUtils.toCryptexProfile(buffer, extensionOffset);
            extensionHeaderOffset = extensionOffset;
            r2Offset = extensionOffset + 4;
        } else {
            extensionHeaderOffset = -1;
            // Reached only when R1 is empty too, since CSRCs without an extension got one inserted
            // above.
            r2Offset = offset + RtpUtils.FIXED_HEADER_LENGTH;
        }
        var r2Length = offset + length - r2Offset;

        if (policy.encryption() == SrtpPolicy.Encryption.AES_GCM) {
            // the fixed header and the extension header are AAD, the tag is appended
            buildGaloisModeIv(guessedRollover, sequenceNumber);
            if (r1Length == 0) {
                // nothing between the fixed header and R2: encrypt in place
                gcmCipher.initEncrypt(iv);
                gcmCipher.updateAssociatedData(buffer, offset, RtpUtils.FIXED_HEADER_LENGTH);
                if (hasExtension) {
                    // AAD order (fixed header, then extension header) must match unprotectCryptex
                    // exactly.
                    gcmCipher.updateAssociatedData(buffer, extensionHeaderOffset, 4);
                }
                gcmCipher.doFinal(buffer, r2Offset, r2Length, r2Offset);
            } else {
                // R1 and R2 are separated by the extension header, so they are joined in a
                // scratch buffer and encrypted as one plaintext
                var combinedLength = r1Length + r2Length;
                // 16 spare bytes receive the GCM tag. The scratch array is shared by every call on
                // this context.
                var scratch = scratch(combinedLength + GcmCipher.TAG_LENGTH);
                System.arraycopy(buffer, r1Offset, scratch, 0, r1Length);
                System.arraycopy(buffer, r2Offset, scratch, r1Length, r2Length);
                gcmCipher.initEncrypt(iv);
                gcmCipher.updateAssociatedData(buffer, offset, RtpUtils.FIXED_HEADER_LENGTH);
                gcmCipher.updateAssociatedData(buffer, extensionHeaderOffset, 4);
                gcmCipher.doFinal(scratch, 0, combinedLength, 0);
                System.arraycopy(scratch, 0, buffer, r1Offset, r1Length);
                System.arraycopy(scratch, r1Length, buffer, r2Offset, r2Length);
                // The tag goes right after the packet, in the tailroom checked earlier.
                System.arraycopy(scratch, combinedLength, buffer, offset + length, GcmCipher.TAG_LENGTH);
            }
            rtpPacket.growLength(GcmCipher.TAG_LENGTH);
        } else {
            // counter mode: one keystream runs over R1 and then R2, then the HMAC tag is
            // appended over the whole packet
            buildCounterModeIv(index);
            // One keystream runs over R1 and then R2. The receiver must process the regions in the
            // same order and with the same lengths.
            ctrCipher.init(iv);
            if (r1Length > 0) {
                ctrCipher.update(buffer, r1Offset, r1Length, r1Offset);
            }
            ctrCipher.doFinal(buffer, r2Offset, r2Length, r2Offset);
            if (hmac != null) {
                // This length includes any inserted extension header, so the tag covers it.
                var authenticatedLength = rtpPacket.length();
                writeRollover(guessedRollover);
                hmac.computeTag(buffer, offset, authenticatedLength, rolloverBuffer, buffer, offset + authenticatedLength);
                rtpPacket.growLength(tagLength);
            }
        }
        update(sequenceNumber, index);
        return SrtpErrorStatus.OK;
    }

    /**
     * Unprotects a cryptex packet: authenticates it, decrypts the CSRC list, the extension body
     * and the payload, and restores the extension profile.
     */
    private SrtpErrorStatus unprotectCryptex(SrtpPacket rtpPacket) {
        var buffer = rtpPacket.buffer();
        var offset = rtpPacket.offset();
        var length = rtpPacket.length();
        if (length < RtpUtils.FIXED_HEADER_LENGTH) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        var csrcLen = RtpUtils.csrcCount(buffer, offset) * 4;
        var hasExtension = RtpUtils.hasExtension(buffer, offset);
        var sequenceNumber = RtpUtils.sequenceNumber(buffer, offset);
        var index = guessIndex(sequenceNumber);
        selectInterval(index);

        // check if packet is a replay, see RFC 3711, 3.3.2 and appendix B
        if (policy.receiveReplayProtection()) {
            var replayCheck = checkReplay(index);
            if (replayCheck != SrtpErrorStatus.OK) {
                return replayCheck;
            }
        }
        var r1Offset = offset + RtpUtils.FIXED_HEADER_LENGTH;
        var r1Length = csrcLen;
        int r2Offset, extensionHeaderOffset;
        if (hasExtension) {
            var extensionOffset = offset + RtpUtils.FIXED_HEADER_LENGTH + csrcLen;
            if (offset + length < extensionOffset + 4) {
                return SrtpErrorStatus.INVALID_PACKET;
            }
            extensionHeaderOffset = extensionOffset;
            r2Offset = extensionOffset + 4;
        } else {
            extensionHeaderOffset = -1;
            // With no extension, R2 is the payload after the CSRC list.
            r2Offset = offset + RtpUtils.FIXED_HEADER_LENGTH + csrcLen;
        }
        if (policy.encryption() == SrtpPolicy.Encryption.AES_GCM) {
            // The last 16 bytes are the GCM tag, not part of R2.
            var r2Length = offset + length - GcmCipher.TAG_LENGTH - r2Offset;
            if (r2Length < 0) {
                return SrtpErrorStatus.INVALID_PACKET;
            }
            buildGaloisModeIv(guessedRollover, sequenceNumber);
            if (r1Length == 0) {
                gcmCipher.initDecrypt(iv);
                gcmCipher.updateAssociatedData(buffer, offset, RtpUtils.FIXED_HEADER_LENGTH);
                if (hasExtension) {
                    gcmCipher.updateAssociatedData(buffer, extensionHeaderOffset, 4);
                }
                // Ciphertext and tag are contiguous here, so they decrypt in place with no copy.
                if (gcmCipher.doFinal(buffer, r2Offset, r2Length + GcmCipher.TAG_LENGTH, r2Offset) < 0) {
                    return SrtpErrorStatus.AUTH_FAIL;
                }
            } else {
                var combinedLength = r1Length + r2Length;
                var scratch = scratch(combinedLength + GcmCipher.TAG_LENGTH);
                System.arraycopy(buffer, r1Offset, scratch, 0, r1Length);
                System.arraycopy(buffer, r2Offset, scratch, r1Length, r2Length);
                // The tag is placed right after the joined regions, because doFinal expects
                // ciphertext followed by tag.
                System.arraycopy(buffer, offset + length - GcmCipher.TAG_LENGTH, scratch, combinedLength, GcmCipher.TAG_LENGTH);
                gcmCipher.initDecrypt(iv);
                gcmCipher.updateAssociatedData(buffer, offset, RtpUtils.FIXED_HEADER_LENGTH);
                if (hasExtension) {
                    gcmCipher.updateAssociatedData(buffer, extensionHeaderOffset, 4);
                }
                if (gcmCipher.doFinal(scratch, 0, combinedLength + GcmCipher.TAG_LENGTH, 0) < 0) {
                    return SrtpErrorStatus.AUTH_FAIL;
                }
                // Plaintext is copied back into the packet only once the tag has verified.
                System.arraycopy(scratch, 0, buffer, r1Offset, r1Length);
                System.arraycopy(scratch, r1Length, buffer, r2Offset, r2Length);
            }
            if (hasExtension) {
                // Restored only after authentication, because the AAD carried the cryptex form of
                // the profile.
                RtpUtils.fromCryptexProfile(buffer, extensionHeaderOffset);
            }
            rtpPacket.shrinkLength(GcmCipher.TAG_LENGTH);
        } else {
            if (offset + length < r2Offset + tagLength) {
                return SrtpErrorStatus.INVALID_PACKET;
            }
            if (hmac != null) {
                var authenticatedLength = length - tagLength;
                writeRollover(guessedRollover);
                hmac.computeTag(buffer, offset, authenticatedLength, rolloverBuffer, computedTag, 0);
                if (!ConstantTime.equals(computedTag, 0, buffer, offset + authenticatedLength, tagLength)) {
                    return SrtpErrorStatus.AUTH_FAIL;
                }
                length -= tagLength;
                rtpPacket.shrinkLength(tagLength);
            }
            // Computed after any tag was stripped, so the keystream never runs over tag bytes.
            var r2Length = offset + length - r2Offset;
            buildCounterModeIv(index);
            ctrCipher.init(iv);
            if (r1Length > 0) {
                ctrCipher.update(buffer, r1Offset, r1Length, r1Offset);
            }
            ctrCipher.doFinal(buffer, r2Offset, r2Length, r2Offset);
            if (hasExtension) {
                RtpUtils.fromCryptexProfile(buffer, extensionHeaderOffset);
            }
        }
        update(sequenceNumber, index);
        return SrtpErrorStatus.OK;
    }

    /**
     * Grows but never shrinks, and keeps bytes from earlier packets. Callers overwrite exactly the
     * range they use.
     */
    private byte[] scratch(int size) {
        if (cryptexScratch.length < size) {
            cryptexScratch = new byte[size];
        }
        return cryptexScratch;
    }
}
