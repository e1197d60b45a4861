package com.github.tallanex.srtp;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

/**
 * A mutable RTP or RTCP packet held in a caller-owned byte array.
 *
 * {@link #length()} bytes starting at {@link #offset()} are the packet. The offset is fixed;
 * the length grows when protect() appends data in place and shrinks when unprotect() strips it.
 *
 * Wrapping an existing byte array does not copy it. The buffer must have tailroom after
 * {@code offset + length} for protect() to append the tag.
 */
public final class SrtpPacket {
    // backing storage; never copied, so protect() works on the very array the caller owns
    private final byte[] buffer;
    // start of the packet within the backing storage
    private final int offset;
    // mutable because protect() and unprotect() grow and shrink the packet in place
    private int length;

    /**
     * Wraps a whole array.
     */
    public SrtpPacket(byte[] buffer) {
        // A null array fails here with NullPointerException, while reading buffer.length.
        this(buffer, 0, buffer.length);
    }

    /**
     * Wraps a slice of an array: the packet {@code buffer[offset, offset + length)}.
     */
    public SrtpPacket(byte[] buffer, int offset, int length) {
        Objects.requireNonNull(buffer, "buffer");
        // Throws IndexOutOfBoundsException unless 0 <= offset, 0 <= length and offset + length <=
        // buffer.length.
        Objects.checkFromIndexSize(offset, length, buffer.length);
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * The backing storage. Together with {@link #offset()} and {@link #length()}, this is the
     * allocation-free accessor covering the whole packet; the tail after {@code offset + length}
     * is the tailroom protect() writes the tag into.
     */
    public byte[] buffer() {
        return buffer;
    }

    /**
     * The start of the packet within {@link #buffer()}.
     */
    public int offset() {
        return offset;
    }

    /**
     * The length of the packet; grows as protect() appends the tag and shrinks again when
     * unprotect() strips it.
     */
    public int length() {
        return length;
    }

    /**
     * A copy of the current packet. Allocates; prefer {@link #buffer()}, {@link #offset()} and
     * {@link #length()} on a hot path.
     */
    public byte[] toByteArray() {
        // Independent copy: later protect or unprotect calls do not change it.
        return Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /**
     * A read-only, zero-copy view of the current packet.
     */
    public MemorySegment toMemorySegment() {
        // Shares the array, so later in-place changes to those bytes show through the view. The
        // view's length stays fixed even if the packet grows.
        return MemorySegment.ofArray(buffer).asSlice(offset, length).asReadOnly();
    }

    @Override
    public String toString() {
        return "SrtpPacket[offset=" + offset + ", length=" + length + ", capacity=" + buffer.length + "]";
    }

    /**
     * Check that the backing array can hold the in-place growth protect() appends — the
     * packet itself plus the extra bytes — so an undersized buffer is reported as an error
     * instead of clobbering the adjacent bytes of a shared array.
     */
    void requireTailroom(int extra) {
        // For example, a 200-byte array with offset 10 and length 172 leaves 18 spare bytes,
        // enough for an overhead of 14.
        var available = buffer.length - (offset + length);
        if (available < extra) {
            throw new IllegalArgumentException("SrtpPacket backing array is too small: protection needs " + extra + " spare byte(s) after the packet but only " + available + " are available");
        }
    }

    /**
     * No bounds check. Callers call requireTailroom first.
     */
    void growLength(int delta) {
        this.length += delta;
    }

    /**
     * No bounds check. Callers verify the packet holds at least delta bytes beyond the header
     * first.
     */
    void shrinkLength(int delta) {
        this.length -= delta;
    }
}
