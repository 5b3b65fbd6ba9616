/*
 * Turns captured aircraft traffic into common records through two ProtocolParser implementations
 * that share the reading and other helpers. Adsb splits the capture into text lines, unhexes each
 * Mode S frame and checks its format, length and parity. It then pulls bit fields out with bits
 * and tags the readings with the aircraft address. Mavlink walks binary frames from the start of
 * the capture and checks each one against its table of known messages and its CRC. It pads the
 * payload to full length and hands it to message, which decodes it at fixed offsets. Neither
 * parser keeps state between calls, and each call fills a fresh list.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parsers for two protocols spoken with aircraft: ADS-B lines from a
 * Mode S receiver, and MAVLink frames between a drone and its ground
 * station. Both read only what a frame actually contains.
 */
final class AirParsers {

    private AirParsers() { }

    /**
     * Builds a READING record whose point and point name are the same label; the value is rounded
     * to seven decimal places, so 1.23456789 is stored as 1.2345679.
     */
    private static CommonRecord reading(String point, double value, String unit) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point;
        r.pointName = point;
        r.value = CommonValue.number(Math.round(value * 1e7) / 1e7, unit);
        return r;
    }

    /**
     * Builds a record of the given kind that carries only a message; callers set the device fields
     * afterwards.
     */
    private static CommonRecord other(CommonRecord.Kind kind, String message) {
        CommonRecord r = new CommonRecord(kind);
        r.message = message;
        return r;
    }

    // =====================================================================
    // ADS-B
    // =====================================================================

    /**
     * One Mode S frame per line, in hexadecimal between a leading and a
     * trailing character (*...;). Only 112-bit extended squitters
     * (downlink format 17 or 18) whose parity checks are read: the
     * identification, the altitude of an airborne position and the
     * airborne velocity. Every other frame is reported as such.
     */
    static final class Adsb implements ProtocolParser {
        /**
         * Indexed by a 6-bit character code from the identification message, so it holds exactly
         * 64 characters; codes with no letter, digit or space map to '?'.
         */
        private static final String LETTERS =
                "?ABCDEFGHIJKLMNOPQRSTUVWXYZ????? ???????????????0123456789??????";

        @Override
        public Protocol protocol() {
            return Protocol.ADSB;
        }

        @Override
        public String version() {
            return "1";
        }

        /**
         * Reads count bits starting at bit index from, most significant bit of each byte first,
         * and returns them as an unsigned number; for example bits(m, 0, 5) is the top five bits
         * of m[0].
         */
        private static int bits(byte[] m, int from, int count) {
            int v = 0;
            for (int i = from; i < from + count; i++) {
                v = (v << 1) | ((m[i / 8] >> (7 - (i % 8))) & 1);
            }
            return v;
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<>();
            // The capture is read as ASCII text and split on LF or CRLF, so each receiver line is
            // handled on its own.
            for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n")) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Marks where this line's records start, so the velocity check and the device loop
                // below touch only records from this line.
                int from = out.size();
                // Drops the first and last character (the '*' and ';' framing) and unhexes the
                // rest; a line of two characters or fewer gives an empty frame, which falls
                // through to the not-checked branch.
                byte[] m = line.length() > 2
                        ? Bytes.unhex(line.substring(1, line.length() - 1)) : new byte[0];
                // The downlink format is the top five bits of the first byte; -1 stands for an
                // empty frame.
                int format = m.length > 0 ? (m[0] & 0xff) >> 3 : -1;
                // Only 14-byte (112-bit) frames of format 17 or 18 whose Mode S parity remainder
                // is zero are decoded; everything else becomes a single OTHER record.
                if (m.length == 14 && (format == 17 || format == 18)
                        && Bytes.modeSRemainder(m) == 0) {
                    // The type code is the first five bits of the message field, which starts at
                    // bit 32 after format, capability and the 24-bit address.
                    int type = bits(m, 32, 5);
                    if (type >= 1 && type <= 4) {
                        StringBuilder callSign = new StringBuilder();
                        // The call sign is eight 6-bit characters starting at bit 40; trailing
                        // spaces are trimmed below.
                        for (int i = 0; i < 8; i++) {
                            callSign.append(LETTERS.charAt(bits(m, 40 + 6 * i, 6)));
                        }
                        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                        r.point = "Call sign";
                        r.pointName = r.point;
                        r.value = CommonValue.text(callSign.toString().trim());
                        out.add(r);
                    } else if (type >= 9 && type <= 18) {
                        int code = bits(m, 40, 12);
                        // Removing the Q bit (0x10) joins the upper seven and lower four bits into
                        // an 11-bit count of 25-foot steps above -1000 ft: code 0xC38 gives 97 <<
                        // 4 | 8 = 1560, and 1560 * 25 - 1000 = 38000 ft.
                        if (code != 0 && (code & 0x10) != 0) {
                            out.add(reading("Altitude", ((code >> 5) << 4 | (code & 0xf)) * 25 - 1000, "ft"));
                        } else {
                            // only altitudes coded in 25-foot steps (Q bit set) are read
                            out.add(other(CommonRecord.Kind.OTHER,
                                    "position message without a readable altitude"));
                        }
                    } else if (type == 19) {
                        // The subtype sits in bits 37 to 39, right after the type code.
                        int sub = bits(m, 37, 3);
                        if (sub == 1 || sub == 2) {
                            // subtypes 1 and 2 carry the east-west and
                            // north-south ground speed components
                            int ew = bits(m, 46, 10);
                            int ns = bits(m, 57, 10);
                            // A raw component of zero means no information, so both must be
                            // present; a raw value n means n - 1 knots, negated when its direction
                            // bit is set and multiplied by four for subtype 2.
                            if (ew != 0 && ns != 0) {
                                double x = (ew - 1) * (bits(m, 45, 1) == 1 ? -1 : 1)
                                        * (sub == 2 ? 4 : 1);
                                double y = (ns - 1) * (bits(m, 56, 1) == 1 ? -1 : 1)
                                        * (sub == 2 ? 4 : 1);
                                // Speed is the length of the (east, north) vector rounded to 0.1
                                // kt; track is atan2(east, north) turned clockwise from north into
                                // 0 to 360, so east -9 and north 0 give 9.0 kt on track 270.0.
                                out.add(reading("Ground speed",
                                        Math.round(Math.sqrt(x * x + y * y) * 10) / 10.0, "kt"));
                                out.add(reading("Track",
                                        Math.round((Math.toDegrees(Math.atan2(x, y)) + 360) % 360 * 10) / 10.0,
                                        "degrees"));
                            }
                        } else if (sub == 3 || sub == 4) {
                            // the status bit tells whether the heading
                            // field that follows holds a heading
                            if (bits(m, 45, 1) == 1) {
                                // The 10-bit heading counts 1/1024 of a full turn; multiplying by
                                // 3600/1024 and rounding before dividing by 10 keeps one decimal,
                                // so 512 gives 180.0 degrees.
                                out.add(reading("Heading",
                                        Math.round(bits(m, 46, 10) * 3600.0 / 1024.0) / 10.0, "degrees"));
                            }
                            // Airspeed uses the same n - 1 encoding with zero meaning unavailable,
                            // multiplied by four for subtype 4.
                            int speed = bits(m, 57, 10);
                            if (speed != 0) {
                                out.add(reading("Airspeed", (speed - 1) * (sub == 4 ? 4 : 1), "kt"));
                            }
                        }
                        // Vertical rate is read for every velocity subtype: bits 69 to 77 give n -
                        // 1 steps of 64 ft/min with bit 68 as the sign, so n = 11 with the sign
                        // set is -640 ft/min.
                        int rate = bits(m, 69, 9);
                        if (rate != 0) {
                            out.add(reading("Vertical rate",
                                    (rate - 1) * 64 * (bits(m, 68, 1) == 1 ? -1 : 1), "ft/min"));
                        }
                        if (out.size() == from) {
                            // a velocity message that gave no values is still reported
                            out.add(other(CommonRecord.Kind.OTHER, "velocity message without values"));
                        }
                    } else {
                        // a checked extended squitter of a type not read here
                        out.add(other(CommonRecord.Kind.OTHER,
                                "extended squitter of type " + type + " (not read by this build)"));
                    }
                } else {
                    // A 7-byte frame is a 56-bit short reply; other lengths, other formats or
                    // failed parity get the general message.
                    out.add(other(CommonRecord.Kind.OTHER,
                            m.length == 7 ? "short Mode S reply"
                                    : "Mode S message that is not a checked extended squitter"));
                }
                // Bytes 1 to 3 hold the 24-bit aircraft address, taken from any frame of four
                // bytes or more, checked or not; shorter frames name the receiver as the device
                // instead.
                String icao = m.length >= 4 ? Bytes.hex(m, 1, 3) : "";
                // Every record of this line gets the device, the raw line and the receiver it came
                // through.
                for (CommonRecord r : out.subList(from, out.size())) {
                    r.device = icao.isEmpty() ? "receiver at " + c.sourceHost
                            : "aircraft " + icao;
                    r.deviceReported = icao.isEmpty() ? ""
                            : "Aircraft with address " + icao;
                    r.detail("line", line);
                    r.detail("heard through", "receiver at " + c.source());
                }
            }
            return out;
        }
    }

    // =====================================================================
    // MAVLink (drones and their ground stations)
    // =====================================================================

    /**
     * MAVLink 1 and 2 frames, one after another. A frame is read only
     * when its message is known and its check value matches; the
     * signature of a signed MAVLink 2 frame is counted in its length
     * but not checked.
     */
    static final class Mavlink implements ProtocolParser {
        /** Per known message: id, CRC extra byte, full payload length. */
        private static final int[][] SEEDS = {
            {0, 50, 9}, {1, 124, 31}, {24, 24, 30}, {30, 39, 28}, {33, 104, 28}, {74, 20, 20}
        };

        /**
         * Vehicle type names indexed by the heartbeat type byte; larger values are shown as
         * numbers.
         */
        private static final String[] KINDS = {
            "generic", "fixed-wing aircraft", "quadrotor", "coaxial helicopter",
            "helicopter", "antenna tracker", "ground station"
        };
        /**
         * System status names indexed by the heartbeat status byte; larger values are shown as
         * numbers.
         */
        private static final String[] STATES = {
            "not set", "starting", "calibrating", "standby", "active",
            "critical", "emergency", "powering off", "flight ended"
        };

        @Override
        public Protocol protocol() {
            return Protocol.MAVLINK;
        }

        @Override
        public String version() {
            return "1";
        }

        /**
         * Finds the seed row for a message id by linear search; null means the message is not read
         * here.
         */
        static int[] known(int id) {
            for (int[] s : SEEDS) {
                if (s[0] == id) {
                    return s;
                }
            }
            return null;
        }

        /** CRC-16/MCRF4XX over d[from..to-1], followed by the seed byte. */
        static int crc(byte[] d, int from, int to, int seed) {
            // Starts at 0xffff and runs one step past the data, feeding the seed byte in place of
            // d[to] on the last step; that is why the loop uses k <= to.
            int crc = 0xffff;
            for (int k = from; k <= to; k++) {
                int t = ((k < to ? d[k] & 0xff : seed) ^ crc) & 0xff;
                t ^= (t << 4) & 0xff;
                crc = ((crc >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xffff;
            }
            return crc;
        }

        /** Whether the frame at pos is complete, of a known message, and has a matching check value. */
        static boolean checked(byte[] d, int pos) {
            // A 0xfd start byte means MAVLink 2 with a 10-byte header; otherwise a 6-byte MAVLink
            // 1 header is assumed.
            boolean two = (d[pos] & 0xff) == 0xfd;
            int length = d[pos + 1] & 0xff;
            int head = two ? 10 : 6;
            // Header, payload and the 2-byte check value must all fit in d; the signature is not
            // needed for the check.
            if (pos + head + length + 2 > d.length) {
                return false;
            }
            int[] seed = known(two ? Bytes.u24le(d, pos + 7) : d[pos + 5] & 0xff);
            // The check covers every byte after the start byte up to the end of the payload, then
            // the message's seed byte, and is compared with the little-endian 16-bit value that
            // follows.
            return seed != null && crc(d, pos + 1, pos + head + length, seed[1])
                    == Bytes.u16le(d, pos + head + length);
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<>();
            byte[] d = c.data;
            int pos = 0;
            // Eight bytes is the smallest whole frame (a 6-byte MAVLink 1 header, an empty payload
            // and a 2-byte check value); a shorter tail ends the walk without a record.
            while (d.length - pos >= 8) {
                boolean two = (d[pos] & 0xff) == 0xfd;
                if (!two && (d[pos] & 0xff) != 0xfe) {
                    // no frame start here; the rest is not read
                    break;
                }
                int length = d[pos + 1] & 0xff;
                int head = two ? 10 : 6;
                // A MAVLink 2 frame with bit 0 of its incompatibility flags set carries a 13-byte
                // signature after the check value, which must be skipped to reach the next frame;
                // a MAVLink 1 frame with a 9-byte payload is 6 + 9 + 2 = 17 bytes.
                int total = head + length + 2 + (two && (d[pos + 2] & 1) != 0 ? 13 : 0);
                if (pos + total > d.length) {
                    // This record is added before the device loop, so it carries no device or raw
                    // bytes, and the walk stops.
                    out.add(other(CommonRecord.Kind.UNREADABLE, "frame cut short"));
                    break;
                }
                // The system id sits at offset 5 in MAVLink 2 and offset 3 in MAVLink 1; the
                // message id is a 3-byte little-endian value at offset 7 or a single byte at
                // offset 5.
                int system = d[pos + (two ? 5 : 3)] & 0xff;
                int id = two ? Bytes.u24le(d, pos + 7) : d[pos + 5] & 0xff;
                int from = out.size();
                int[] seed = known(id);
                if (seed == null) {
                    out.add(other(CommonRecord.Kind.OTHER, "message " + id + " (not read by this build)"));
                } else if (!checked(d, pos)) {
                    out.add(other(CommonRecord.Kind.UNREADABLE, "message " + id + " with a wrong check value"));
                } else {
                    // MAVLink 2 may drop trailing zero bytes from a payload, so the copy is
                    // zero-padded to the message's full length; message reads fixed offsets and
                    // would overrun without the padding.
                    byte[] p = Arrays.copyOf(
                            Arrays.copyOfRange(d, pos + head, pos + head + length),
                            Math.max(length, seed[2]));
                    message(id, p, out);
                }
                // All records from this frame get the vehicle's system id and the hex of the whole
                // frame, signature included.
                for (CommonRecord r : out.subList(from, out.size())) {
                    r.device = "vehicle " + system + " at " + c.sourceHost;
                    r.deviceReported = "MAVLink system " + system;
                    r.rawHex = Bytes.hex(d, pos, total);
                }
                // Frames are read back to back; a non-start byte ends the walk rather than
                // starting a search for the next frame.
                pos += total;
            }
            // A capture too short for a frame, or not starting with one, still yields one
            // UNREADABLE record.
            if (out.isEmpty()) {
                out.add(other(CommonRecord.Kind.UNREADABLE, "no MAVLink frame"));
            }
            return out;
        }

        private static double real(byte[] p, int at) {
            // Reads a little-endian IEEE float and widens it through its decimal text, so 0.1f
            // becomes 0.1 rather than 0.10000000149011612.
            return Double.parseDouble(Float.toString(Float.intBitsToFloat((int) Bytes.u32le(p, at))));
        }

        /**
         * Decodes a checked, padded payload at fixed offsets by message id; only ids listed in
         * SEEDS arrive here, so the branches cover them all.
         */
        private static void message(int id, byte[] p, List<CommonRecord> out) {
            if (id == 0) {
                // Heartbeat: byte 4 is the vehicle type, byte 7 the system status, and bit 0x80 of
                // byte 6 the armed flag.
                int kind = p[4] & 0xff;
                int state = p[7] & 0xff;
                CommonRecord r = other(CommonRecord.Kind.PRESENCE,
                        "heartbeat: " + (kind < KINDS.length ? KINDS[kind] : "vehicle type " + kind)
                                + ", " + (state < STATES.length ? STATES[state] : "state " + state)
                                + ((p[6] & 0x80) != 0 ? ", armed" : ", not armed"));
                // A status outside STATES leaves the state empty, while the message still shows
                // its number.
                r.state = state < STATES.length ? STATES[state] : "";
                out.add(r);
            } else if (id == 1) {
                // Voltage is in millivolts with 0xffff meaning unknown; current is in centiamperes
                // and load in tenths of a percent, so 550 gives 55.0 %.
                if (Bytes.u16le(p, 14) != 0xffff) {
                    out.add(reading("Battery voltage", Bytes.u16le(p, 14) / 1000.0, "V"));
                }
                // -1 marks a value that was not measured
                if (Bytes.s16le(p, 16) != -1) {
                    out.add(reading("Battery current", Bytes.s16le(p, 16) / 100.0, "A"));
                }
                // The remaining charge is a signed byte, so -1 is compared directly without
                // masking.
                if (p[30] != -1) {
                    out.add(reading("Battery remaining", p[30], "%"));
                }
                out.add(reading("Processor load", Bytes.u16le(p, 12) / 10.0, "%"));
            } else if (id == 24) {
                // The (int) cast turns the unsigned 32-bit read back into a signed value, so
                // southern and western coordinates come out negative; degrees are stored times
                // 10^7 and altitude in millimetres.
                out.add(reading("GPS latitude", (int) Bytes.u32le(p, 8) * 1e-7, "degrees"));
                out.add(reading("GPS longitude", (int) Bytes.u32le(p, 12) * 1e-7, "degrees"));
                out.add(reading("GPS altitude", (int) Bytes.u32le(p, 16) / 1000.0, "m"));
                out.add(reading("GPS fix type", p[28] & 0xff, ""));
                // A count of 255 satellites means the count is unknown.
                if ((p[29] & 0xff) != 255) {
                    out.add(reading("Satellites", p[29] & 0xff, ""));
                }
            } else if (id == 30) {
                // Attitude angles arrive in radians and are reported in degrees.
                out.add(reading("Roll", Math.toDegrees(real(p, 4)), "degrees"));
                out.add(reading("Pitch", Math.toDegrees(real(p, 8)), "degrees"));
                out.add(reading("Yaw", Math.toDegrees(real(p, 12)), "degrees"));
            } else if (id == 33) {
                out.add(reading("Latitude", (int) Bytes.u32le(p, 4) * 1e-7, "degrees"));
                out.add(reading("Longitude", (int) Bytes.u32le(p, 8) * 1e-7, "degrees"));
                out.add(reading("Altitude", (int) Bytes.u32le(p, 12) / 1000.0, "m"));
                out.add(reading("Height above ground", (int) Bytes.u32le(p, 16) / 1000.0, "m"));
                // Heading is in hundredths of a degree, with 0xffff meaning unknown.
                if (Bytes.u16le(p, 26) != 0xffff) {
                    out.add(reading("Heading", Bytes.u16le(p, 26) / 100.0, "degrees"));
                }
            } else {
                // message 74
                out.add(reading("Airspeed", real(p, 0), "m/s"));
                out.add(reading("Ground speed", real(p, 4), "m/s"));
                out.add(reading("Altitude", real(p, 8), "m"));
                out.add(reading("Climb rate", real(p, 12), "m/s"));
                // Heading here is a signed 16-bit whole-degree value; throttle is an unsigned
                // percentage.
                out.add(reading("Heading", Bytes.s16le(p, 16), "degrees"));
                out.add(reading("Throttle", Bytes.u16le(p, 18), "%"));
            }
        }
    }
}
