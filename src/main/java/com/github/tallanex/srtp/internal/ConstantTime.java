package com.github.tallanex.srtp.internal;

/**
 * Comparisons whose running time does not depend on the compared bytes.
 */
public final class ConstantTime {

    private ConstantTime() {

    }

    /**
     * Whether {@code length} bytes of {@code a} from {@code aOffset} equal those of {@code b} from
     * {@code bOffset}. Every byte is read, wherever the first difference lies.
     */
    public static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        var difference = 0;
        for (var i = 0; i < length; i++) {
            difference |= a[aOffset + i] ^ b[bOffset + i];
        }
        return difference == 0;
    }
}
