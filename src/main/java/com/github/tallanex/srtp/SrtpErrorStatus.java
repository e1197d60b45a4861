package com.github.tallanex.srtp;

/**
 * These represent the various error statuses that the SRTP operations may report.
 */
public enum SrtpErrorStatus {

    /**
     * Everything is working fine.
     */
    OK,

    /**
     * The RTP/RTCP packet is invalid.
     */
    INVALID_PACKET,

    /**
     * The authentication tag does not match.
     */
    AUTH_FAIL,

    /**
     * We've already received this packet.
     */
    REPLAY_FAIL,

    /**
     * This packet is too old to be checked against the replay window.
     */
    REPLAY_OLD,

    /**
     * Some other error occurred.
     */
    FAIL,
}
