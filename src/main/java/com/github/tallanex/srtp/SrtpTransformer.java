package com.github.tallanex.srtp;

import com.github.tallanex.srtp.internal.RtpUtils;
import com.github.tallanex.srtp.internal.SrtcpUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An SRTP packet transformer that keeps independent crypto contexts per SSRC, so a session
 * carrying several media streams can be protected with a single instance.
 */
public final class SrtpTransformer implements AutoCloseable {
    private final SrtpContextFactory factory;
    /**
     * Keys are unsigned SSRCs (0 to 4294967295). RTP and RTCP use separate maps, so one SSRC gets
     * two independent contexts.
     */
    private final Map<Long, SrtpCryptoContext> rtpContexts = new ConcurrentHashMap<>();
    private final Map<Long, SrtcpCryptoContext> rtcpContexts = new ConcurrentHashMap<>();

    public SrtpTransformer(byte[] masterKey, byte[] masterSalt, SrtpCryptoSuite suite) {
        this(new SrtpContextFactory(masterKey, masterSalt, suite));
    }

    public SrtpTransformer(SrtpContextFactory factory) {
        this.factory = factory;
    }

    /** Protects an outgoing RTP packet in place, using the context of the packet's SSRC stream. */
    public SrtpErrorStatus protectRtp(SrtpPacket packet) {
        // The RTP SSRC sits at bytes 8 to 11, so shorter packets are rejected before it is read
        // and create no context.
        if (packet.length() < RtpUtils.FIXED_HEADER_LENGTH) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        return rtpContext(RtpUtils.ssrc(packet.buffer(), packet.offset())).protect(packet);
    }

    /** Unprotects an incoming RTP packet in place. */
    public SrtpErrorStatus unprotectRtp(SrtpPacket packet) {
        if (packet.length() < RtpUtils.FIXED_HEADER_LENGTH) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        return rtpContext(RtpUtils.ssrc(packet.buffer(), packet.offset())).unprotect(packet);
    }

    /** Protects an outgoing RTCP packet in place, using the context of the packet's SSRC stream. */
    public SrtpErrorStatus protectRtcp(SrtpPacket packet) {
        // The RTCP SSRC sits at bytes 4 to 7 of the 8-byte header.
        if (packet.length() < SrtcpUtils.HEADER_LENGTH) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        return rtcpContext(SrtcpUtils.ssrc(packet.buffer(), packet.offset())).protect(packet);
    }

    /** Unprotects an incoming RTCP packet in place. */
    public SrtpErrorStatus unprotectRtcp(SrtpPacket packet) {
        if (packet.length() < SrtcpUtils.HEADER_LENGTH) {
            return SrtpErrorStatus.INVALID_PACKET;
        }
        return rtcpContext(SrtcpUtils.ssrc(packet.buffer(), packet.offset())).unprotect(packet);
    }

    public SrtpContextFactory factory() {
        return factory;
    }

    @Override
    public void close() {
        factory.close();
    }

    private SrtpCryptoContext rtpContext(long ssrc) {
        // computeIfAbsent on a ConcurrentHashMap builds at most one context per SSRC, even when
        // the first packets of a stream arrive concurrently. Contexts are never removed here.
        return rtpContexts.computeIfAbsent(ssrc, factory::newRtpContext);
    }

    private SrtcpCryptoContext rtcpContext(long ssrc) {
        return rtcpContexts.computeIfAbsent(ssrc, factory::newRtcpContext);
    }
}
