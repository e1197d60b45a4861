package com.github.tallanex.srtp.internal;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Stateless accessors for the RTP fixed header fields defined by RFC 3550 and by the header
 * extension encryption profiles of RFC 9335.
 */
public final class RtpUtils {
    /** Length of the fixed RTP header, in bytes. */
    public static final int FIXED_HEADER_LENGTH = 12;

    /** One-byte header extension profile of RFC 8285. */
    public static final int PROFILE_ONE_BYTE = 0xBEDE;

    /** Two-byte header extension profile of RFC 8285, where the low nibble is the application-defined appBits. */
    public static final int PROFILE_TWO_BYTE = 0x1000;

    /** Cryptex protected counterpart of {@link #PROFILE_ONE_BYTE}. */
    public static final int CRYPTEX_ONE_BYTE = 0xC0DE;

    /** Cryptex protected counterpart of {@link #PROFILE_TWO_BYTE}. */
    public static final int CRYPTEX_TWO_BYTE = 0xC2DE;

    /**
     * Views are big-endian (network order). An index past the array end throws
     * IndexOutOfBoundsException.
     */
    private static final VarHandle SHORT_VIEW = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle INT_VIEW = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);

    private RtpUtils() {

    }

    public static int sequenceNumber(byte[] buffer, int offset) {
        // The sequence number occupies bytes 2 and 3.
        return Short.toUnsignedInt((short) SHORT_VIEW.get(buffer, offset + 2));
    }

    public static long ssrc(byte[] buffer, int offset) {
        // Read as unsigned, so the SSRC stays within 0 to 4294967295.
        return readUnsignedInt(buffer, offset + 8);
    }

    /**
     * Returns the length of the complete RTP header including the CSRC list and, if present, the
     * header extension, or -1 if the packet is shorter than the header it declares.
     */
    public static int headerLength(byte[] buffer, int offset, int length) {
        if (length < FIXED_HEADER_LENGTH) {
            return -1;
        }
        // The low nibble is the CSRC count and bit 0x10 is the extension flag.
        var csrcCount = buffer[offset] & 0x0F;
        // With two CSRCs the header is 12 + 8 = 20 bytes. An extension of 3 words then adds 4 +
        // 12, giving 36.
        var headerLength = FIXED_HEADER_LENGTH + 4 * csrcCount;
        if ((buffer[offset] & 0x10) != 0) {
            // The 4-byte extension header must fit before its length field at +2 can be read.
            if (length < headerLength + 4) {
                return -1;
            }
            var extensionWords = Short.toUnsignedInt((short) SHORT_VIEW.get(buffer, offset + headerLength + 2));
            headerLength += 4 + 4 * extensionWords;
        }
        // At most 12 + 60 + 4 + 262140 = 262216, so the sum cannot overflow int.
        return headerLength <= length ? headerLength : -1;
    }

    public static long readUnsignedInt(byte[] buffer, int index) {
        return Integer.toUnsignedLong((int) INT_VIEW.get(buffer, index));
    }

    public static int readInt(byte[] buffer, int index) {
        return (int) INT_VIEW.get(buffer, index);
    }

    public static void writeInt(byte[] buffer, int index, int value) {
        INT_VIEW.set(buffer, index, value);
    }

    public static int readShort(byte[] buffer, int index) {
        return Short.toUnsignedInt((short) SHORT_VIEW.get(buffer, index));
    }

    public static void writeShort(byte[] buffer, int index, int value) {
        SHORT_VIEW.set(buffer, index, (short) value);
    }

    public static int csrcCount(byte[] buffer, int offset) {
        return buffer[offset] & 0x0F;
    }

    public static boolean hasExtension(byte[] buffer, int offset) {
        return (buffer[offset] & 0x10) != 0;
    }

    /** Marks the extension profile identified at {@code extensionOffset} as encrypted. */
    public static void toCryptexProfile(byte[] buffer, int extensionOffset) {
        // Profiles other than the two RFC 8285 forms are left unchanged.
        var profile = readShort(buffer, extensionOffset);
        if (profile == PROFILE_ONE_BYTE) {
            writeShort(buffer, extensionOffset, CRYPTEX_ONE_BYTE);
        } else if ((profile & 0xFFF0) == PROFILE_TWO_BYTE) {
            writeShort(buffer, extensionOffset, CRYPTEX_TWO_BYTE);
        }
    }

    /** Restores the profile identifier at {@code extensionOffset} from its encrypted form. */
    public static void fromCryptexProfile(byte[] buffer, int extensionOffset) {
        var profile = readShort(buffer, extensionOffset);
        if (profile == CRYPTEX_ONE_BYTE) {
            writeShort(buffer, extensionOffset, PROFILE_ONE_BYTE);
        } else if (profile == CRYPTEX_TWO_BYTE) {
            writeShort(buffer, extensionOffset, PROFILE_TWO_BYTE);
        }
    }
}
