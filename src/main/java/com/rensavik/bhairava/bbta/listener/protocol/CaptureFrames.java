/*
 * Reduces a captured link-layer frame to byte offsets of an IPv4 or IPv6 UDP or TCP datagram, then
 * builds a Capture or a compact identity key from them. Both fromFrame and identity call locate,
 * which picks the IP header start by link type, reads the IP header and hands off to transport to
 * fix the payload start and end. The At it returns carries those offsets back to the caller.
 * ethernet separately decodes the Ethernet frames that locate rejects as non-IP.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.Arrays;

/**
 * A captured link-layer frame reduced to its transport 5-tuple, the unit every
 * reassembler keys on and the point where captures from dissimilar link types
 * become indistinguishable.
 *
 * <p>One routine knows how every supported capture link type lays out the IP
 * and transport headers.  IPv4 fragments are not decoded.</p>
 */
public final class CaptureFrames {

    private CaptureFrames() {
    }

    // Capture link-layer types understood here.
    public static final int LINK_NULL       = 0;
    public static final int LINK_ETHERNET   = 1;
    /**
     * Both raw link types put the IP header at offset 0 in locate.
     */
    public static final int LINK_RAW        = 12;
    public static final int LINK_LOOP       = 108;
    public static final int LINK_LINUX_COOKED = 113;
    public static final int LINK_RAW_IPV4   = 101;

    /**
     * Parse a whole frame into a {@link Capture}; null when it is not a
     * complete, decodable UDP or TCP datagram (fragments included).
     */
    public static Capture fromFrame(byte[] frame, int linkType, long heardAt) {
        // A null here covers every rejection: unknown link type, short frame, IP fragment,
        // non-UDP/TCP protocol, or a TCP segment with no payload.
        At at = locate(frame, linkType);
        if (at == null) {
            return null;
        }
        String source;
        String destination;
        if (at.version == 4) {
            source = v4(frame, at.ip + 12);
            destination = v4(frame, at.ip + 16);
        } else {
            source = v6(frame, at.ip + 8);
            destination = v6(frame, at.ip + 24);
        }
        // Payload only, from the end of the transport header to the end clipped by the IP and UDP
        // length fields, so link-layer padding is left out.
        byte[] data = Arrays.copyOfRange(frame, at.data, at.end);
        if (at.protocol == 17) {
            return Capture.udp(data, source, Bytes.u16(frame, at.transport), destination,
                    Bytes.u16(frame, at.transport + 2), heardAt);
        }
        // transport only lets protocols 17 and 6 through, so anything reaching here is TCP.
        return Capture.tcp(data, source, Bytes.u16(frame, at.transport), destination,
                Bytes.u16(frame, at.transport + 2), heardAt);
    }

    /**
     * A compact key for the datagram: IP version, transport protocol, for IPv4
     * the identification field, the addresses and the whole transport segment
     * with its checksum zeroed.  Zeroed rather than dropped, so the layout never
     * shifts.  Returns null when the frame is not a decodable datagram.
     */
    public static byte[] identity(byte[] frame, int linkType) {
        At at = locate(frame, linkType);
        if (at == null) {
            return null;
        }
        // Source and destination sit next to each other in both headers: 8 bytes from IPv4 offset
        // 12, 32 bytes from IPv6 offset 8.
        int addresses = at.version == 4 ? 8 : 32;
        int from = at.version == 4 ? at.ip + 12 : at.ip + 8;
        // Layout is version, protocol, two identification bytes (left zero for IPv6), addresses,
        // then transport header and payload; IPv4 UDP with 4 payload bytes gives 4 + 8 + 12 = 24
        // bytes.
        byte[] out = new byte[4 + addresses + (at.end - at.transport)];
        out[0] = (byte) at.version;
        out[1] = (byte) at.protocol;
        if (at.version == 4) {
            out[2] = frame[at.ip + 4];
            out[3] = frame[at.ip + 5];
        }
        System.arraycopy(frame, from, out, 4, addresses);
        int t = 4 + addresses;
        System.arraycopy(frame, at.transport, out, t, at.end - at.transport);
        // The checksum is 6 bytes into a UDP header and 16 into a TCP header. transport guarantees
        // at least 8 or 20 bytes, so both zeroed bytes are in range: bytes 18 and 19 in the
        // 24-byte example.
        int checksum = t + (at.protocol == 17 ? 6 : 16);
        out[checksum] = 0;
        out[checksum + 1] = 0;
        return out;
    }

    /**
     * A decoded non-IP Ethernet frame: an Ethernet II frame with its EtherType,
     * or an 802.3 LLC frame with SAP 0x82; null for IP and anything else.
     */
    public static Capture ethernet(byte[] frame, int linkType, long heardAt) {
        if (frame == null || linkType != LINK_ETHERNET || frame.length < 15) {
            return null;
        }
        int pos = 12;
        int type = Bytes.u16(frame, pos);
        // Skips each 4-byte VLAN tag; the length test keeps the next type read inside the frame.
        // With one 0x8100 tag, pos moves from 12 to 16.
        while ((type == 0x8100 || type == 0x88a8) && frame.length >= pos + 6) {
            pos += 4;
            type = Bytes.u16(frame, pos);
        }
        // A type below 1536 is an 802.3 length rather than an EtherType, and the LLC header
        // follows it with DSAP, SSAP and control bytes.
        if (type < 1536 && frame.length >= pos + 6) {
            int dsap = frame[pos + 2] & 0xff;
            int ssap = frame[pos + 3] & 0xff;
            int control = frame[pos + 4] & 0xff;
            if (dsap == 0x82 && ssap == 0x82 && control == 0x03) {
                // Payload runs from after the control byte to where the length field ends, clipped
                // to the frame and never negative. It is reported under the fixed type 33410,
                // source MAC first.
                return Capture.ethernet(
                        Arrays.copyOfRange(frame, pos + 5,
                                Math.max(pos + 5, Math.min(frame.length, pos + 2 + type))),
                        mac(frame, 6), mac(frame, 0), 33410, heardAt);
            }
            return null;
        }
        // IP EtherTypes are left to fromFrame, so one frame is not decoded both ways.
        if (type < 1536 || type == 0x0800 || type == 0x86dd) {
            return null;
        }
        return Capture.ethernet(
                Arrays.copyOfRange(frame, pos + 2, frame.length),
                mac(frame, 6), mac(frame, 0), type, heardAt);
    }

    private static String mac(byte[] f, int pos) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            s.append(i == 0 ? "" : ":").append(Bytes.hex(f, pos + i, 1));
        }
        return s.toString();
    }

    /** The located datagram as offsets into the frame. */
    static final class At {
        /**
         * Absolute indices into the frame: IP header start, transport header start, payload start
         * and exclusive end.
         */
        int ip;
        int version;
        int protocol;
        int transport;
        int data;
        int end;
    }

    static At locate(byte[] frame, int linkType) {
        if (frame == null) {
            return null;
        }
        int ip;
        if (linkType == LINK_ETHERNET) {
            ip = ethernet(frame);
        } else if (linkType == LINK_LINUX_COOKED) {
            // The protocol type sits at offset 14 of the 16-byte cooked header.
            int type = frame.length >= 16 ? Bytes.u16(frame, 14) : -1;
            ip = (type == 0x0800 || type == 0x86dd) ? 16 : -1;
        } else if (linkType == LINK_NULL || linkType == LINK_LOOP) {
            ip = loopback(frame, linkType);
        } else if (linkType == LINK_RAW || linkType == LINK_RAW_IPV4) {
            ip = 0;
        } else {
            return null;
        }
        if (ip < 0 || frame.length < ip + 20) {
            return null;
        }
        At at = new At();
        at.ip = ip;
        at.version = (frame[ip] & 0xf0) >> 4;
        if (at.version == 4) {
            int header = (frame[ip] & 0x0f) * 4;
            int total = Bytes.u16(frame, ip + 2);
            // The 0x3fff mask covers the more-fragments flag and the fragment offset but not
            // don't-fragment, so first and later fragments alike are rejected.
            if (header < 20 || (Bytes.u16(frame, ip + 6) & 0x3fff) != 0) {
                return null;
            }
            // A zero total length falls back to the frame end. Otherwise padding past the total is
            // cut off, and a total longer than the frame is clipped.
            at.end = Math.min(frame.length, total > 0 ? ip + total : frame.length);
            at.protocol = frame[ip + 9] & 0xff;
            at.transport = ip + header;
        } else if (at.version == 6) {
            if (frame.length < ip + 40) {
                return null;
            }
            at.end = Math.min(frame.length, ip + 40 + Bytes.u16(frame, ip + 4));
            // Next header is taken as the transport protocol. Extension headers are not walked, so
            // such packets fail in transport.
            at.protocol = frame[ip + 6] & 0xff;
            at.transport = ip + 40;
        } else {
            return null;
        }
        return transport(frame, at);
    }

    private static int ethernet(byte[] frame) {
        int pos = 12;
        while (frame.length >= pos + 2) {
            int type = Bytes.u16(frame, pos);
            if (type == 0x8100 || type == 0x88a8) {
                pos += 4;
                continue;
            }
            // With tags 0x88a8 then 0x8100, the type is read at 12, 16 and 20, and IP starts at
            // 22.
            return (type == 0x0800 || type == 0x86dd) ? pos + 2 : -1;
        }
        return -1;
    }

    private static int loopback(byte[] frame, int linkType) {
        if (frame.length < 5) {
            return -1;
        }
        // The 4-byte family word is read in both byte orders. Only LINK_NULL accepts the
        // little-endian reading; LINK_LOOP uses network order alone.
        long network = Bytes.u32(frame, 0);
        long host = Bytes.u32le(frame, 0);
        int version = (frame[4] & 0xf0) >> 4;
        if (family(network, version) || (linkType == LINK_NULL && family(host, version))) {
            // The family must agree with the version nibble in the first IP byte, which follows
            // the 4-byte header.
            return 4;
        }
        return -1;
    }

    private static boolean family(long family, int version) {
        if (version == 4) {
            return family == 2;
        }
        // IPv4 needs family 2. IPv6 is accepted under any of the several values different systems
        // use.
        return version == 6
                && (family == 23 || family == 24 || family == 28
                    || family == 30 || family == 10);
    }

    private static At transport(byte[] f, At at) {
        int t = at.transport;
        if (at.protocol == 17) {
            if (at.end < t + 8) {
                return null;
            }
            // The UDP length field clips the end, raised to 8 so that a zero or short length keeps
            // just the header. For example, length 12 leaves 4 payload bytes.
            at.end = Math.min(at.end, t + Math.max(8, Bytes.u16(f, t + 4)));
            at.data = t + 8;
        } else if (at.protocol == 6) {
            if (at.end < t + 20) {
                return null;
            }
            // The TCP data offset counts 32-bit words, so a value of 5 puts the payload 20 bytes
            // in.
            at.data = t + ((f[t + 12] & 0xf0) >> 4) * 4;
            // Segments with no payload, such as bare acknowledgements, yield null.
            if (at.data >= at.end) {
                return null;
            }
        } else {
            return null;
        }
        return at;
    }

    private static String v4(byte[] f, int pos) {
        return (f[pos] & 0xff) + "." + (f[pos + 1] & 0xff)
                + "." + (f[pos + 2] & 0xff) + "." + (f[pos + 3] & 0xff);
    }

    private static String v6(byte[] f, int pos) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i += 2) {
            // Each 16-bit group is lowercase hex with no leading zeros and no :: compression, so
            // loopback reads [0:0:0:0:0:0:0:1].
            s.append(i == 0 ? "" : ":").append(Integer.toHexString(Bytes.u16(f, pos + i)));
        }
        return "[" + s + "]";
    }
}
