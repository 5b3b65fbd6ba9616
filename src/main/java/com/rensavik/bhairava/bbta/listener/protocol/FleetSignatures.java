/*
 * Recognises vehicle tracker, vehicle bus, marine instrument, HL7 and bench scale traffic from the
 * bytes of a Capture, returning a Match with a confidence or Match.NONE. Text forms share lines(),
 * and the four text tracker forms share the tracker factory, which picks a pattern by index.
 * Binary forms check marks, lengths and trailers, in some cases through FleetParsers or
 * MoreParsers helpers.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

/**
 * Signatures for vehicle trackers, vehicle and marine buses, HL7 and bench
 * scales.
 */
final class FleetSignatures {

    private FleetSignatures() {}

    // ---- the text lines of a capture, or none when it is not text ----

    private static String[] lines(Capture c) {
        // A capture that Bytes.text rejects gives an empty array, so the loops over lines run zero
        // times, ok stays 0 and those signatures return NONE.
        return Bytes.text(c.data, 0, c.data.length) ? Bytes.ascii(c.data, 0, c.data.length).split("\r\n|\r|\n") : new String[0];
    }

    // ---- Teltonika: the login or a data packet ----

    static final Signature TELTONIKA = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            if (FleetParsers.Teltonika.login(d))
                return Match.of(Match.STRONG, "tracker login: length 15 and fifteen digits");
            // The u32 at offset 4 must equal the length less 12, the 8 header bytes and 4 trailing
            // bytes, so a 45 byte packet needs 33 there; the record count at 9 must reappear in
            // the byte just before the last four.
            return d.length >= 45 && Bytes.u32(d, 0) == 0
                    && Bytes.u32(d, 4) == d.length - 12
                    && ((d[8] & 0xFF) == 0x08 || (d[8] & 0xFF) == 0x8E)
                    && d[9] == d[d.length - 5]
                    ? Match.of(Match.STRONG, "Teltonika data packet: zero preamble, a length that fits, codec 8 and the record count at both ends")
                    : Match.NONE;
        }
    };

    // ---- GT06, the Concox and many clones: 78 78 + length, ending 0D 0A ----

    static final Signature GT06 = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            int p = 0, n = 0;
            // Packets must tile the capture exactly: any remainder under 10 bytes or without the
            // marks rejects the whole capture.
            while (p < d.length) {
                if (d.length - p < 10 || d[p] != 0x78 || d[p + 1] != 0x78) return Match.NONE;
                // With length byte 0x0D at p+2, end is p+18, and bytes p+16 and p+17 must be 0D
                // 0A.
                int end = p + (d[p + 2] & 0xFF) + 5;   // marks, length, command..., 2 serial, 2 check, CR LF
                if (end > d.length || d[end - 2] != 0x0D || d[end - 1] != 0x0A) return Match.NONE;
                p = end;
                n++;
            }
            return n > 0 ? Match.of(75, "tracker packets 78 78 + length ending 0D 0A that tile the data") : Match.NONE;
        }
    };

    private static Signature tracker(final int which, final String name) {
        return new Signature() {
            public Match test(Capture c) {
                int ok = 0;
                for (String raw : lines(c)) {
                    String line = raw.trim();
                    if (line.isEmpty()) continue;
                    // For OsmAnd the test is short-circuited by ok == 0, so after one fitting line
                    // fits is false, and the check below still passes because ok is no longer 0.
                    boolean fits = which == 0 ? FleetParsers.TextTrackers.TK103.matcher(line).find()
                            : which == 1 ? FleetParsers.TextTrackers.QUECLINK.matcher(line).matches()
                            : which == 2 ? FleetParsers.TextTrackers.WIALON.matcher(line).matches()
                            : ok == 0 && FleetParsers.TextTrackers.OSMAND.matcher(line).find()
                            && line.contains("lat=") && line.contains("lon=");
                    // every line must fit, except for OsmAnd where only the first line is checked
                    if (!fits && which != 3) return Match.NONE;
                    if (!fits && ok == 0) return Match.NONE;
                    ok++;
                }
                return ok > 0 ? Match.of(75, "tracker text in the " + name + " form") : Match.NONE;
            }
        };
    }

    static final Signature TK103 = tracker(0, "TK103");

    static final Signature QUECLINK = tracker(1, "Queclink");

    static final Signature WIALON = tracker(2, "Wialon IPS");

    static final Signature OSMAND = tracker(3, "OsmAnd");

    // ---- J1708, the truck datalink under J1587 ----

    static final Signature J1708 = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            // Allows 4 to 21 bytes in all, and the first byte must be at least 0x80.
            if (d.length < 4 || d.length > 21 || (d[0] & 0xFF) < 0x80) return Match.NONE;
            int sum = 0;
            // Bytes add as signed values, but only the low 8 bits are kept, so the sign makes no
            // difference: 0x80, 0x10, 0x70 sum to -128 + 16 + 112 = 0 and pass.
            for (byte b : d) sum += b;
            return (sum & 0xFF) == 0 && FleetParsers.J1708.walk(d, null)
                    ? Match.of(65, "J1708 message: unit number, parameters that end exactly at a check byte that makes the sum zero") : Match.NONE;
        }
    };

    // ---- SeaTalk instrument messages ----

    static final Signature SEATALK = new Signature() {
        public Match test(Capture c) {
            int n = FleetParsers.SeaTalk.messages(c.data, null);
            // Three or more messages score 60, one or two score 40.
            return n == 0 ? Match.NONE
                    : Match.of(n >= 3 ? 60 : 40, n + " instrument message(s) of known kinds that fill the data");
        }
    };

    // ---- HL7: the message header segment near the start ----

    static final Signature HL7 = new Signature() {
        public Match test(Capture c) {
            // MSH plus its field and encoding separators
            return c.data.length > 12 && Bytes.ascii(c.data, 0, 12).contains("MSH|^~\\&")
                    ? Match.of(Match.CERTAIN, "message header segment MSH with the standard separators") : Match.NONE;
        }
    };

    // ---- bench scales: continuous output, MT-SICS and the shared data format ----

    static final Signature METTLER_TOLEDO = new Signature() {
        public Match test(Capture c) {
            // The continuous binary form is tried first, and any start it finds wins before the
            // text lines are read.
            if (MoreParsers.Toledo.continuous(c.data) >= 0)
                return Match.of(75, "continuous scale output: start byte, three status bytes and twelve digits");
            int ok = 0;
            for (String raw : lines(c)) {
                String line = raw.trim();
                if (line.isEmpty()) continue;
                // Every non-empty line must match MT-SICS in full, contain the shared form, or be
                // exactly S I, S + or S -; one misfit rejects the capture.
                if (!MoreParsers.Toledo.SICS.matcher(line).matches()
                        && !MoreParsers.Toledo.SHARED.matcher(line).find()
                        && !line.matches("S [I+-]")) return Match.NONE;
                ok++;
            }
            return ok > 0 ? Match.of(75, "balance line in the MT-SICS or shared data form") : Match.NONE;
        }
    };
}
