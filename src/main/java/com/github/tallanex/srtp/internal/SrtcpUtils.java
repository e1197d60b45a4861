package com.github.tallanex.srtp.internal;

/**
 * Stateless accessors for the RTCP packet structure defined by RFC 3550.
 */
public final class SrtcpUtils {
    /** Length of the fixed RTCP header, which carries the SSRC of the packet sender, in bytes. */
    public static final int HEADER_LENGTH = 8;

    /** Length of the trailing SRTCP index field, in bytes. */
    public static final int INDEX_LENGTH = 4;

    /** E flag bit; when set, the packet payload after the fixed header is encrypted. */
    public static final int ENCRYPTED_FLAG = 0x80000000;

    /** Mask for the 31-bit packet index within the SRTCP index field. */
    public static final int INDEX_MASK = 0x7FFFFFFF;

    /**
     * The index field keeps E in bit 31 and the index below it. 0x80000005 is an encrypted packet
     * with index 5.
     */
    private SrtcpUtils() {

    }

    public static long ssrc(byte[] buffer, int offset) {
        // The sender SSRC follows the 4-byte common header.
        return RtpUtils.readUnsignedInt(buffer, offset + 4);
    }
}
