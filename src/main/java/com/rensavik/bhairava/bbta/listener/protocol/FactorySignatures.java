package com.rensavik.bhairava.bbta.listener.protocol;

/**
 * Signatures for the factory floor: industrial Ethernet, PLC protocols and
 * fieldbuses.
 */
final class FactorySignatures {

    private FactorySignatures() {}

    /** Matches an Ethernet frame by its Ethertype alone. */
    private static Signature etherType(int type, String name) {
        return new Signature() {
            public Match test(Capture c) {
                // Here canId holds the Ethertype, so a capture with a null canId never matches.
                // Fewer than three payload bytes never match either.
                return c.canId != null && c.canId == type && c.data.length >= 3
                        ? Match.of(Match.CERTAIN, "Ethernet type " + Integer.toHexString(type).toUpperCase() + " (" + name + ")")
                        : Match.NONE;
            }
        };
    }

    static final Signature PROFINET = etherType(0x8892, "PROFINET");

    static final Signature ETHERCAT = etherType(0x88A4, "EtherCAT");

    static final Signature POWERLINK = etherType(0x88AB, "POWERLINK");

    static final Signature CCLINK_IE = etherType(0x890F, "CC-Link IE");

    // ---- S7COMM, the Siemens protocol carried on ISO-on-TCP ----

    static final Signature S7COMM = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // The length at bytes 2..3 must equal the whole capture, so a cut packet, or two
            // packets in one capture, never match.
            return d.length >= 19 && d[0] == 0x03 && d[1] == 0x00 && Bytes.u16(d, 2) == d.length
                    && d[4] == 0x02 && (d[5] & 0xFF) == 0xF0 && d[7] == 0x32
                    && (d[8] == 0x01 || d[8] == 0x02 || d[8] == 0x03 || d[8] == 0x07)
                    ? Match.of(85, "ISO transport header followed by the S7 protocol mark 0x32 and a known message kind")
                    : Match.NONE;
        }
    };

    // ---- EtherNet/IP: an encapsulation header and a known command, or ----
    // ---- the connected-messaging framing that the cyclic traffic wears ----

    static final Signature ETHERNET_IP = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // The cyclic form is tried before the encapsulation header. Its length at offset 16
            // counts the bytes after the first 18; a 30 byte capture needs 12 there.
            if (d.length >= 20                       // connected messaging framing
                    && Bytes.u16le(d, 0) == 0x0002   // two items
                    && Bytes.u16le(d, 2) == 0x8002   // the sequenced address item
                    && Bytes.u16le(d, 4) == 8
                    && Bytes.u16le(d, 14) == 0x00B1  // the connected data item
                    && Bytes.u16le(d, 16) == d.length - 18)
                return Match.of(75, "EtherNet/IP cyclic data: a sequenced address item and a connected data item that fit");
            // The length at offset 2 counts the bytes after the 24 byte header; a 40 byte capture
            // needs 16.
            if (d.length < 24 || Bytes.u16le(d, 2) != d.length - 24) return Match.NONE;
            int command = Bytes.u16le(d, 0);
            return command == 0x0063 || command == 0x0064 || command == 0x0065 || command == 0x0066
                    || command == 0x006F || command == 0x0070 || command == 0x0004
                    ? Match.of(75, "EtherNet/IP header with a known command and a length that fits")
                    : Match.NONE;
        }
    };

    // ---- FINS, Omron's factory network, the header plus a memory area command ----

    static final Signature FINS = new Signature() {
        public Match test(Capture c) {
            return FactoryParsers.Fins.start(c.data) >= 0
                    ? Match.of(70, "Omron FINS header and a memory area command") : Match.NONE;
        }
    };

    // ---- the Mitsubishi MC protocol (3E binary) ----

    static final Signature MELSEC = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // The length at offset 7 counts the bytes after the first 9; a 21 byte frame needs 12.
            // Byte 1 must be zero.
            if (d.length < 11 || d[1] != 0x00 || Bytes.u16le(d, 7) != d.length - 9) return Match.NONE;
            // A 0x50 frame only passes with at least 15 bytes and command 0x0401 or 0x1401 at
            // offset 11. A 0x50 frame with any other command is rejected, and a 0xD0 frame scores
            // lower.
            boolean request = (d[0] & 0xFF) == 0x50 && d.length >= 15
                    && (Bytes.u16le(d, 11) == 0x0401 || Bytes.u16le(d, 11) == 0x1401);
            if (!request && (d[0] & 0xFF) != 0xD0) return Match.NONE;
            return Match.of(request ? 70 : 60, "Mitsubishi MC protocol frame (3E binary) whose length fits");
        }
    };

    // ---- Allen-Bradley DF1 between the DLE STX and DLE ETX brackets ----

    static final Signature DF1 = new Signature() {
        public Match test(Capture c) {
            byte[] m = FactoryParsers.Df1.body(c.data);
            if (m == null) return Match.NONE;
            // m[2] is the command byte
            int command = m[2] & 0xFF;
            return command == 0x0F || command == 0x4F || command == 0x06 || command == 0x46
                    ? Match.of(65, "DF1 frame between 10 02 and 10 03 with a known command") : Match.NONE;
        }
    };

    // ---- HART-IP: the 8 byte header and a length that fits ----

    static final Signature HART_IP = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // Byte 0 must be 1 and bytes 1 and 2 must be at most 2 and 3. The length at offset 6
            // must equal the whole capture.
            return d.length >= 8 && d[0] == 0x01 && (d[1] & 0xFF) <= 2 && (d[2] & 0xFF) <= 3
                    && Bytes.u16(d, 6) == d.length
                    ? Match.of(70, "HART-IP header: version 1, a known message kind and a length that fits")
                    : Match.NONE;
        }
    };

    // ---- CANopen by its pre-defined identifier functions ----

    static final Signature CANOPEN = new Signature() {
        public Match test(Capture c) {
            // Only 11-bit identifiers are tested; extended or absent identifiers never match.
            if (c.canExtended || c.canId == null) return Match.NONE;
            int id = c.canId;
            // For example, 0x705 gives function 14 and node 5. The state is read only when there
            // is exactly one data byte; otherwise it is -1 and the heartbeat test fails.
            int function = id >> 7, node = id & 0x7F;
            int state = c.data.length == 1 ? c.data[0] & 0x7F : -1;
            if (function == 14 && node != 0 && (state == 0 || state == 4 || state == 5 || state == 127))
                return Match.of(65, "CANopen heartbeat: identifier 700h + node with a known state");
            // functions 3..11 span 180h..5FFh (PDOs and SDOs); function 1 with 8 bytes is an emergency message
            if (node != 0 && ((function >= 0x3 && function <= 0xB) || (function == 0x1 && c.data.length == 8)))
                return Match.of(Match.WEAK, "11-bit identifier in a CANopen range");
            return Match.NONE;
        }
    };

    // ---- DeviceNet group 2 answers: the duplicate address check ----

    static final Signature DEVICENET = new Signature() {
        public Match test(Capture c) {
            // For example, 0x40F and 0x447 pass the mask, while 0x40E does not. The message needs
            // exactly seven data bytes.
            return !c.canExtended && c.canId != null && (c.canId & 0x607) == 0x407 && c.data.length == 7
                    ? Match.of(65, "DeviceNet duplicate address check message") : Match.NONE;
        }
    };

    // ---- PROFIBUS token frames (0xDC + two addresses) ----

    static final Signature PROFIBUS = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // Each 3 byte group must be DC and two addresses of at most 0x7E. One frame alone
            // scores 40, two or more score 60.
            if (d.length < 3 || d.length % 3 != 0) return Match.NONE;
            for (int p = 0; p < d.length; p += 3)
                if ((d[p] & 0xFF) != 0xDC || (d[p + 1] & 0xFF) > 0x7E || (d[p + 2] & 0xFF) > 0x7E)
                    return Match.NONE;
            return Match.of(d.length >= 6 ? 60 : 40, "PROFIBUS token frame(s) DC + two station addresses");
        }
    };

    // ---- OPC UA PubSub over UDP: the multicast group carries it, the content does not say ----

    static final Signature OPCUA_PUBSUB = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // destinationHost is read only after the length and version checks pass, and it must
            // not be null at that point.
            String to = c.destinationHost;
            // the low four bits of the first byte hold the network message version
            return d.length >= 8 && (d[0] & 0x0F) == 1 && (to.startsWith("239.") || to.equals("224.0.2.14"))
                    ? Match.of(Match.WEAK, "a datagram to a multicast group whose first byte carries the OPC UA network message version")
                    : Match.NONE;
        }
    };
}
