package com.rensavik.bhairava.bbta.listener;

import java.util.Arrays;

/**
 * One captured frame reduced to a UDP datagram: source, destination, payload.
 * Four link types are understood: Ethernet (plain or 802.1Q/802.1ad tagged),
 * BSD NULL/loopback, and two raw-IP link types.
 */
public final class FrameParser {

    /** Link types the parser understands. */
    public static final int LINK_NULL = 0;          // DLT_NULL: 4-byte family word
    public static final int LINK_ETHERNET = 1;      // DLT_EN10MB
    public static final int LINK_RAW = 12;          // raw IP
    public static final int LINK_RAW_IPV4 = 101;    // raw IP

    /**
     * Ports are unsigned, 0 to 65535. payload is a fresh copy, not a view into the frame.
     */
    public static final class Datagram {
        public String sourceIp;
        public String destinationIp;
        public int sourcePort;
        public int destinationPort;
        public byte[] payload;
    }

    private FrameParser() {
    }

    /**
     * The UDP datagram inside {@code frame}, or null when it is not IPv4/UDP —
     * or, when {@code destinationPort} is non-zero, not carrying that port on
     * either side. Fragmented datagrams are skipped. Unknown link types return null.
     */
    public static Datagram parse(byte[] frame, int linkType, int destinationPort) {
        if (frame == null) {
            return null;
        }
        int ipOffset;
        if (linkType == LINK_ETHERNET) {
            ipOffset = ethernet(frame);
        } else if (linkType == LINK_NULL) {
            ipOffset = loopback(frame);
        } else if (linkType == LINK_RAW || linkType == LINK_RAW_IPV4) {
            ipOffset = 0;
        } else {
            return null;
        }
        // A negative offset means the link header did not announce IPv4, or the frame is too short
        // to hold it.
        if (ipOffset < 0) {
            return null;
        }
        return udp(frame, ipOffset, destinationPort);
    }

    /** Offset of the IPv4 header inside an Ethernet frame, or -1. */
    private static int ethernet(byte[] frame) {
        // The EtherType follows the two 6-byte MAC addresses. Each VLAN tag adds 4 bytes and is
        // followed by the next type field, so one 802.1Q tag moves IPv4 to offset 18 and two
        // stacked tags move it to 22.
        int pos = 12;
        // A frame that ends inside the tags, or before any type field, yields -1.
        while (frame.length >= pos + 2) {
            int type = ((frame[pos] & 0xff) << 8) | (frame[pos + 1] & 0xff);
            if (type == 0x8100 || type == 0x88A8) {  // 802.1Q / 802.1ad (QinQ) tag — repeatable
                pos += 4;
                continue;
            }
            return type == 0x0800 ? pos + 2 : -1;
        }
        return -1;
    }

    /**
     * Offset of the IPv4 header inside a BSD NULL/loopback frame, or -1. The link
     * header is the address family word, accepted as AF_INET in either byte order.
     */
    private static int loopback(byte[] frame) {
        if (frame.length < 4) {
            return -1;
        }
        // AF_INET (2) in little- or big-endian layout.
        boolean inet = (frame[0] == 2 && frame[1] == 0 && frame[2] == 0 && frame[3] == 0)   // LE
                || (frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 2);      // BE
        // IPv4 begins right after the 4-byte family word.
        return inet ? 4 : -1;
    }

    /** The UDP datagram of {@code frame} once its IP header is located, or null. */
    private static Datagram udp(byte[] frame, int ipOffset, int destinationPort) {
        // 20 bytes is the smallest IPv4 header. The high nibble of the first byte must be version
        // 4.
        if (frame.length < ipOffset + 20 || (frame[ipOffset] & 0xf0) != 0x40) {
            return null;
        }
        // The header length field counts 32-bit words: 5 gives 20 bytes and 15 gives 60. Options
        // past the first 20 bytes are bounds-checked only by the UDP header test below.
        int ipHeaderLength = (frame[ipOffset] & 0x0f) * 4;
        if (ipHeaderLength < 20 || (frame[ipOffset + 9] & 0xff) != 17) {  // not UDP
            return null;
        }
        // The 0x3f mask drops the reserved and don't-fragment bits and keeps more-fragments plus
        // the 13-bit offset. An unfragmented datagram with don't-fragment set therefore still
        // passes.
        int fragment = ((frame[ipOffset + 6] & 0x3f) << 8) | (frame[ipOffset + 7] & 0xff);
        if (fragment != 0) {        // fragmented datagram (more-fragments flag or an offset)
            return null;
        }
        int udpOffset = ipOffset + ipHeaderLength;
        if (frame.length < udpOffset + 8) {
            return null;
        }
        Datagram datagram = new Datagram();
        datagram.sourcePort = ((frame[udpOffset] & 0xff) << 8) | (frame[udpOffset + 1] & 0xff);
        datagram.destinationPort = ((frame[udpOffset + 2] & 0xff) << 8) | (frame[udpOffset + 3] & 0xff);
        // Either port may match, so both traffic to that port and replies from it are kept. A port
        // of 0 turns the filter off.
        if (destinationPort != 0
                && datagram.sourcePort != destinationPort
                && datagram.destinationPort != destinationPort) {
            return null;
        }
        int udpLength = ((frame[udpOffset + 4] & 0xff) << 8) | (frame[udpOffset + 5] & 0xff);
        // The UDP length includes its own 8-byte header, so a smaller value cannot describe a
        // datagram.
        if (udpLength < 8) {
            return null;
        }
        datagram.sourceIp = ip(frame, ipOffset + 12);
        datagram.destinationIp = ip(frame, ipOffset + 16);
        // The end is clipped to the captured bytes, so a truncated capture gives a shorter payload
        // instead of an exception. Bytes past udpLength, such as Ethernet padding, are left out. A
        // udpLength of 20 gives 12 payload bytes.
        datagram.payload = Arrays.copyOfRange(frame, udpOffset + 8, Math.min(frame.length, udpOffset + udpLength));
        return datagram;
    }

    /** The dotted-quad IPv4 address at {@code offset}. */
    private static String ip(byte[] frame, int offset) {
        return (frame[offset] & 0xff) + "." + (frame[offset + 1] & 0xff) + "."
                + (frame[offset + 2] & 0xff) + "." + (frame[offset + 3] & 0xff);
    }
}
