/*
 * Turns captured CAN frames into NMEA 2000 readings, presence notices and diagnostic records.
 * parse() checks the frame shape and takes the parameter group and source address from the 29-bit
 * identifier, then routes the frame. Fast-packet groups go to fast(), which keeps partial messages
 * in the per-bus conversation map between calls and decodes them with number() once they are
 * complete. The address claim is read in place, three groups go to special(), and other known
 * groups are decoded from the static field tables. Every record that leaves parse(), except the
 * unreadable one, is stamped with the sending unit, address and parameter group.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads NMEA 2000 parameter groups from 29-bit CAN frames of at most 8 data
 * bytes. Fast-packet messages are reassembled per source address and
 * parameter group before decoding. Values a unit marks as not available are
 * not reported.
 */
final class Nmea2000Parser implements ProtocolParser {

    /**
     * Describes one field of a single-frame group: its byte offset, its width (the tables use 2 or
     * 4), its signedness, and the linear map raw * scale + offset that gives the reported number
     * in unit.
     */
    private static final class Field {
        final String name;
        final int at;
        final int bytes;
        final boolean signed;
        final double scale;
        final double offset;
        final String unit;

        Field(String name, int at, int bytes, boolean signed, double scale, double offset, String unit) {
            this.name = name; this.at = at; this.bytes = bytes; this.signed = signed;
            this.scale = scale; this.offset = offset; this.unit = unit;
        }
    }

    /**
     * For example, a heading raw value of 31416 gives 31416 * DEGREES, about 180 degrees.
     */
    private static final double DEGREES = 0.005729577951308233; // degrees per 1e-4 rad
    private static final String CELSIUS = "°C";
    // parameter group -> data fields
    private static final Map<Integer, Field[]> GROUPS = new HashMap<>();
    /**
     * Display name for each parameter group, used in labels and in the parameter group detail; it
     * also receives the fast-packet names below.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        // Offsets count bytes from the start of the frame data; for the rudder, tank, engine and
        // battery groups, parse() reads byte 0 as an instance for the label.
        group(129025, "Position",
                f("Latitude", 0, 4, true, 1e-7, 0, "degrees"),
                f("Longitude", 4, 4, true, 1e-7, 0, "degrees"));
        group(129026, "Course and speed over ground",
                f("Course over ground", 2, 2, false, DEGREES, 0, "degrees"),
                f("Speed over ground", 4, 2, false, 0.01, 0, "m/s"));
        group(128267, "Water depth",
                f("Water depth", 1, 4, false, 0.01, 0, "m"),
                f("Transducer offset", 5, 2, true, 0.001, 0, "m"));
        group(128259, "Speed",
                f("Speed through water", 1, 2, false, 0.01, 0, "m/s"));
        group(127250, "Vessel heading",
                f("Heading", 1, 2, false, DEGREES, 0, "degrees"));
        group(127505, "Fluid level",
                f("level", 1, 2, true, 0.004, 0, "%"),
                f("tank capacity", 3, 4, false, 0.1, 0, "L"));
        group(127488, "Engine",
                f("Engine speed", 1, 2, false, 0.25, 0, "rpm"));
        group(127508, "Battery",
                f("Battery voltage", 1, 2, true, 0.01, 0, "V"),
                f("Battery current", 3, 2, true, 0.1, 0, "A"),
                f("Battery temperature", 5, 2, false, 0.01, -273.15, "°C"));
        group(130306, "Wind",
                f("Wind speed", 1, 2, false, 0.01, 0, "m/s"),
                f("Wind angle", 3, 2, false, DEGREES, 0, "degrees"));
        group(127251, "Rate of turn",
                f("Rate of turn", 1, 4, true, 0.00010742958658702935, 0, "degrees/min"));
        group(127257, "Attitude",
                f("Yaw", 1, 2, true, DEGREES, 0, "degrees"),
                f("Pitch", 3, 2, true, DEGREES, 0, "degrees"),
                f("Roll", 5, 2, true, DEGREES, 0, "degrees"));
        group(127245, "Rudder",
                f("angle order", 2, 2, true, DEGREES, 0, "degrees"),
                f("angle", 4, 2, true, DEGREES, 0, "degrees"));
        group(127258, "Magnetic variation",
                f("Magnetic variation", 4, 2, true, DEGREES, 0, "degrees"));
        group(129539, "GNSS dilution of precision",
                f("HDOP", 2, 2, true, 0.01, 0, ""),
                f("VDOP", 4, 2, true, 0.01, 0, ""),
                f("TDOP", 6, 2, true, 0.01, 0, ""));
        // these three are decoded by special()
        group(130311, "Environmental parameters");
        // These groups have empty field arrays, which keeps them out of the not-read branch in
        // parse(); a frame shorter than 8 bytes therefore yields no reading and ends as the
        // not-available record.
        group(130312, "Temperature");
        group(126992, "System time");
        group(130310, "Environment",
                f("Water temperature", 1, 2, false, 0.01, -273.15, "°C"),
                f("Outside air temperature", 3, 2, false, 0.01, -273.15, "°C"),
                f("Air pressure", 5, 2, false, 100, 0, "Pa"));
    }
    /**
     * Registers a group in both tables; a later call with the same number replaces the earlier
     * entry.
     */
    private static void group(int pgn, String name, Field... fields) {
        GROUPS.put(pgn, fields);
        NAMES.put(pgn, name);
    }
    private static Field f(String name, int at, int bytes, boolean signed, double scale, double offset, String unit) {
        return new Field(name, at, bytes, signed, scale, offset, unit);
    }

    // fast-packet parameter groups and their names
    private static final Map<Integer, String> MESSAGES = new HashMap<>();
    static {
        // Groups listed here are routed to fast() before any field table is consulted.
        MESSAGES.put(129029, "GNSS position");
        MESSAGES.put(127489, "Engine values");
        MESSAGES.put(128275, "Distance log");
        MESSAGES.put(127506, "DC detailed status");
        MESSAGES.put(126996, "Product information");
        // This block runs after the one above, so NAMES already exists and gains labels for the
        // fast-packet groups.
        NAMES.putAll(MESSAGES);
    }

    /**
     * Reassembly state for one message: the sequence counter from frame 0, the declared byte
     * count, the buffer, how many bytes are filled, and the frame index expected next.
     */
    private static final class Parts {
        int sequence;
        int total;
        byte[] data;
        int have;
        int next;
    }

    /**
     * parse() hands out over empty, so the out.isEmpty() check below tells whether decoding
     * produced anything.
     */
    private void fast(int pgn, int source, byte[] d, Map<String, Object> memory, List<CommonRecord> out) {
        // FAST-packet reassembly across frames of one conversation
        String key = "fast " + source + " " + pgn;
        // State is kept in the conversation map under a key per source and group, so interleaved
        // messages from different units or groups do not mix.
        Parts p = (Parts) memory.get(key);
        CommonRecord part = new CommonRecord(CommonRecord.Kind.OTHER);
        // Frames under two bytes are dropped without producing any record.
        if (d.length < 2) return;
        // Byte 0 holds the sequence counter in its top three bits and the frame index in its low
        // five; 0x43, for example, is sequence 2, index 3.
        int sequence = (d[0] & 0xFF) >> 5;
        int index = d[0] & 0x1F;
        // Frame 0 always starts over, discarding any unfinished message under the same key; its
        // byte 1 is the total length.
        if (index == 0) {
            p = new Parts();
            p.sequence = sequence;
            p.total = d[1] & 0xFF;
            p.data = new byte[p.total];
            p.next = 0;
            memory.put(key, p);
        } else if (p == null || p.sequence != sequence || p.next != index) {
            // A gap, a repeated frame or a changed sequence counter drops the partial message, and
            // later frames are then rejected until a new frame 0 arrives.
            memory.remove(key);
            part.message = "part of a " + MESSAGES.get(pgn) + " message whose start was not heard or that lost a frame";
            out.add(part);
            return;
        }
        // Frame 0 carries 6 data bytes after its length byte and later frames carry 7, so a
        // 43-byte message needs 7 frames (6 + 5 * 7 + 2), with the last copy clipped by n.
        int from = index == 0 ? 2 : 1;
        int n = Math.min(d.length - from, p.total - p.have);
        System.arraycopy(d, from, p.data, p.have, Math.max(0, n));
        p.have += Math.max(0, n);
        p.next++;
        // Padding beyond the declared total is never copied; a declared total of 0 completes on
        // frame 0 and decodes to nothing readable.
        if (p.have < p.total) {
            part.message = "part " + p.next + " of a " + MESSAGES.get(pgn) + " message";
            out.add(part);
            return;
        }
        // A completed message leaves no state behind.
        memory.remove(key);
        byte[] m = p.data;
        // decode the assembled message into its records
        if (pgn == 129029 && m.length >= 34) {
            // Each decoder runs only when the assembled length covers its last byte; a shorter
            // message falls through to the nothing-readable record.
            number(out, "Latitude", m, 7, 8, true, 1e-16, 0, "degrees");
            number(out, "Longitude", m, 15, 8, true, 1e-16, 0, "degrees");
            number(out, "Altitude", m, 23, 8, true, 1e-6, 0, "m");
            number(out, "Satellites", m, 33, 1, false, 1, 0, "");
        } else if (pgn == 127489 && m.length >= 19) {
            // Instance 0 gets no prefix; any other instance becomes, for example, Engine 1: in
            // every label.
            String engine = (m[0] & 0xFF) == 0 ? "" : "Engine " + (m[0] & 0xFF) + ": ";
            number(out, engine + "Oil pressure", m, 1, 2, false, 100, 0, "Pa");
            number(out, engine + "Oil temperature", m, 3, 2, false, 0.1, -273.15, "°C");
            number(out, engine + "Engine temperature", m, 5, 2, false, 0.01, -273.15, "°C");
            number(out, engine + "Alternator voltage", m, 7, 2, true, 0.01, 0, "V");
            number(out, engine + "Fuel rate", m, 9, 2, true, 0.1, 0, "L/h");
            number(out, engine + "Engine hours", m, 11, 4, false, 1.0 / 3600, 0, "h");
            number(out, engine + "Coolant pressure", m, 15, 2, false, 100, 0, "Pa");
            number(out, engine + "Fuel pressure", m, 17, 2, false, 1000, 0, "Pa");
        } else if (pgn == 128275 && m.length >= 14) {
            number(out, "Distance log", m, 6, 4, false, 1, 0, "m");
            number(out, "Trip distance", m, 10, 4, false, 1, 0, "m");
        } else if (pgn == 127506 && m.length >= 11) {
            int instance = m[1] & 0xFF;
            // Instances 0 and 253 to 255 leave the label unprefixed.
            String battery = instance == 0 || instance > 252 ? "" : "Battery " + instance + ": ";
            number(out, battery + "State of charge", m, 3, 1, false, 1, 0, "%");
            number(out, battery + "State of health", m, 4, 1, false, 1, 0, "%");
            number(out, battery + "Time remaining", m, 5, 2, false, 1, 0, "min");
            number(out, battery + "Ripple voltage", m, 7, 2, false, 0.001, 0, "V");
            number(out, battery + "Remaining capacity", m, 9, 2, false, 1, 0, "Ah");
        } else if (pgn == 126996 && m.length >= 132) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
            r.message = "product information";
            // Text fields are fixed 32-byte slots; 0xFF padding is turned into spaces and then
            // trimmed.
            r.detail("model", Bytes.ascii(m, 4, 32).replace('\u00FF', ' ').trim());
            r.detail("software version", Bytes.ascii(m, 36, 32).replace('\u00FF', ' ').trim());
            r.detail("serial number", Bytes.ascii(m, 100, 32).replace('\u00FF', ' ').trim());
            r.detail("product code", Bytes.u16le(m, 2));
            out.add(r);
        }
        if (out.isEmpty()) {
            part.message = MESSAGES.get(pgn) + ": nothing readable";
            out.add(part);
        }
        // This line is reached only on completion, and each record carries at most the first 512
        // assembled bytes as hex.
        for (CommonRecord r : out) r.rawHex = Bytes.hex(m, 0, Math.min(m.length, 512));
    }
    /**
     * Decodes one field of width 1 to 8 bytes from an assembled message and appends a reading, or
     * appends nothing when the field is marked unavailable.
     */
    private static void number(List<CommonRecord> out, String name, byte[] m, int at, int bytes, boolean signed,
                               double scale, double offset, String unit) {
        long value = 0;
        // Bytes are folded in from the highest address down, so m[at] ends up in the low byte.
        for (int k = bytes - 1; k >= 0; k--) value = (value << 8) | (m[at + k] & 0xFFL);
        // top pattern of the size and signedness is the not-available sentinel;
        // a range marker one below it is not reported either
        long all = bytes == 8 ? -1L : (1L << (bytes * 8)) - 1;
        // Unsigned fields use all ones as the sentinel and signed fields use the largest positive
        // value: for 2 bytes that is 0xFFFF and 0x7FFF, and 0xFFFE and 0x7FFE are skipped too.
        long sentinel = signed ? all >>> 1 : all;
        // For 8-byte fields only the sentinel itself is skipped.
        if (value == sentinel || (bytes < 8 && value == sentinel - 1)) return;
        // Narrower signed fields are sign-extended here: a 2-byte 0xFF9C becomes 65436 - 65536 =
        // -100, while 8-byte values are already signed longs.
        double raw = signed && bytes < 8 && (value & (1L << (bytes * 8 - 1))) != 0
                ? value - (1L << (bytes * 8)) : value;
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = name;
        r.pointName = name;
        // The result is rounded to seven decimal places after scale and offset are applied.
        r.value = CommonValue.number(Math.round((raw * scale + offset) * 1e7) / 1e7, unit);
        out.add(r);
    }

    /**
     * The position in this array is the temperature source code.
     */
    private static final String[] TEMPERATURE_SOURCES = {
            "Sea Temperature", "Outside Temperature", "Inside Temperature", "Engine Room Temperature",
            "Main Cabin Temperature", "Live Well Temperature", "Bait Well Temperature",
            "Refrigeration Temperature", "Heating System Temperature", "Dew Point Temperature",
            "Apparent Wind Chill Temperature", "Theoretical Wind Chill Temperature", "Heat Index Temperature",
            "Freezer Temperature", "Exhaust Gas Temperature", "Shaft Seal Temperature",
    };
    /**
     * Codes past the table are labelled with their number, so 20 gives Temperature source 20.
     */
    private static String temperatureSource(int source) {
        return source < TEMPERATURE_SOURCES.length ? TEMPERATURE_SOURCES[source] : "Temperature source " + source;
    }
    /**
     * parse() calls this only with a full 8-byte frame, so every index read here exists.
     */
    private static void special(int pgn, byte[] d, List<CommonRecord> out) {
        if (pgn == 130311) {
            // Byte 1 packs the temperature source into its low six bits and the humidity source
            // into its top two.
            number(out, temperatureSource(d[1] & 0x3F),
                    d, 2, 2, false, 0.01, -273.15, "°C");
            // Humidity source 0 is inside, 1 is outside, and 2 or 3 give plain Humidity.
            int humidity = (d[1] & 0xFF) >> 6;
            number(out, humidity == 0 ? "Inside humidity" : humidity == 1 ? "Outside humidity" :
                            "Humidity", d, 4, 2, true, 0.004, 0, "%");
            number(out, "Atmospheric pressure", d, 6, 2, false, 100, 0, "Pa");
        } else if (pgn == 130312) {
            int instance = d[1] & 0xFF;
            // Instances 0 and above 252 are left out of the name, as for batteries.
            String name = temperatureSource(d[2] & 0xFF) + (instance == 0 || instance > 252 ? ""
                            : " " + instance);
            number(out, name, d, 3, 2, false, 0.01, -273.15, "°C");
            number(out, name + " set point", d, 5, 2, false, 0.01, -273.15, "°C");
        } else {
            // PGN 126992 system time: days since 1970 and 0.0001 s since midnight
            long days = Bytes.u16le(d, 2), ticks = Bytes.u32le(d, 4);
            // Days of 0xFFFE or more, and tick counts of a full day (86,400 s in 0.0001 s steps)
            // or more, are not reported.
            if (days >= 0xFFFE || ticks >= 864_000_000L) return;
            // Ticks are divided by 10 to get milliseconds: day 1 with 10,000 ticks gives
            // 86,401,000 ms, which is 1970-01-02T00:00:01Z.
            long millis = days * 86_400_000L + ticks / 10;
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = "System time";
            r.pointName = r.point;
            // The ISO-8601 text of the instant becomes the value, and the same millis become the
            // record's source time.
            r.value = CommonValue.text(Instant.ofEpochMilli(millis).toString());
            r.sourceTime = millis;
            out.add(r);
        }
    }

    @Override public Protocol protocol() { return Protocol.NMEA_2000; }
    @Override public String version() { return "1"; }

    /**
     * Returns at least one record per frame, except when a fast-packet frame is under two bytes.
     */
    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        // Standard 11-bit frames, frames without an identifier and payloads over 8 bytes are
        // refused before any decoding.
        if (!c.canExtended || c.canId == null || c.data.length > 8) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
            r.message = "not a 29-bit CAN frame of at most 8 data bytes";
            out.add(r);
            return out;
        }
        byte[] d = c.data;
        int pgn = Signatures.pgn(c.canId);
        // The source address is the low 8 bits of the identifier.
        int source = c.canId & 0xFF;
        Field[] fields = GROUPS.get(pgn);
        boolean skip = false;
        // skip marks frames fully handled by one of these branches, so neither field decoding nor
        // the not-available fallback runs for them.
        if (MESSAGES.containsKey(pgn)) {
            fast(pgn, source, d, context.conversation(Protocol.NMEA_2000, "bus " + c.sourceHost), out);
            skip = true;
        } else if (pgn == 60928 && d.length == 8) { // address claim
            CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
            // The low 21 bits of the first four bytes hold the unique number and the next 11 bits
            // the manufacturer code; an address claim of any other length falls to the not-read
            // branch below.
            long name = Bytes.u32le(d, 0);
            r.message = "unit claims address " + source;
            r.detail("unique number", name & 0x1FFFFF);
            r.detail("manufacturer code", (name >> 21) & 0x7FF);
            r.detail("device function", d[5] & 0xFF);
            r.detail("device class", (d[6] & 0xFF) >> 1);
            out.add(r);
            skip = true;
        } else if (fields == null) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "parameter group " + pgn + " (not read by this build)";
            r.detail("data", Bytes.hex(d));
            out.add(r);
            skip = true;
        }
        if (!skip) {
            // groups decoded by special() when the frame is complete
            if ((pgn == 130311 || pgn == 130312 || pgn == 126992) && d.length == 8) {
                special(pgn, d, out);
            } else {
                String prefix = "";
                // rudder, tank, engine and battery instances go into the label
                if (pgn == 127245 && d.length > 0) {
                    int rudder = d[0] & 0xFF;
                    // Rudder instances 1 to 252 are named; 0 and 253 to 255 give a bare Rudder
                    // prefix.
                    prefix = rudder > 0 && rudder < 253 ? "Rudder " + rudder + " " : "Rudder ";
                } else if (pgn == 127505 && d.length > 0) {
                    // Byte 0 holds the fluid type in its high nibble and the tank instance in its
                    // low nibble, so 0x12 gives Fresh water tank 2.
                    int type = (d[0] & 0xFF) >> 4;
                    prefix = (type < FLUIDS.length ? FLUIDS[type] : "Fluid " + type) +
                            " tank " + (d[0] & 0xF) + " ";
                } else if ((pgn == 127488 || pgn == 127508) && d.length > 0 && (d[0] & 0xFF) != 0) {
                    // Engine and battery instance 0 adds no prefix.
                    prefix = (pgn == 127488 ? "Engine " : "Battery ") + (d[0] & 0xFF) + ": ";
                }
                for (Field field : fields) {
                    // Fields that do not fit in a short frame are skipped one by one, so a
                    // truncated frame still reports its leading fields.
                    if (d.length < field.at + field.bytes) continue;
                    long raw = field.bytes == 2 ? Bytes.u16le(d, field.at) : Bytes.u32le(d, field.at);
                    long absent = field.bytes == 2 ? 0xFFFFL : 0xFFFFFFFFL;
                    // The sentinels match number(): for 2 bytes 0xFFFF unsigned or 0x7FFF signed,
                    // and the value one below each is skipped as well.
                    long sentinel = field.signed ? absent >> 1 : absent;
                    // value one below the absent sentinel is the range-violation marker
                    if (raw == sentinel || raw == (field.signed ? sentinel - 1 : absent - 1)) continue; // absent or violating
                    // Casting to short or int reinterprets the two's-complement bits: a signed
                    // 2-byte 0xFF9C is -100, so a Roll of -100 is about -0.573 degrees.
                    double value = field.signed ? (double) (field.bytes == 2 ? (int) (short) raw : (int) raw) : raw;
                    CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                    r.point = prefix + field.name;
                    r.pointName = r.point;
                    // Battery temperature raw 29315 gives 29315 * 0.01 - 273.15 = 20.0 °C after
                    // rounding.
                    r.value = CommonValue.number(Math.round((value * field.scale + field.offset) * 1e7) / 1e7, field.unit);
                    out.add(r);
                }
            }
            // Reached when every field was absent, out of range or beyond the frame, or when
            // special() skipped every value.
            if (out.isEmpty()) {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = NAMES.get(pgn) + ": every value is marked not available";
                out.add(r);
            }
        }
        // The device name combines the source address with the capture host.
        for (CommonRecord r : out) {
            r.device = "unit " + source + " on " + c.sourceHost;
            r.deviceReported = "NMEA 2000 address " + source;
            r.address = c.source();
            r.detail("parameter group", pgn + (NAMES.containsKey(pgn) ? " " + NAMES.get(pgn) : ""));
        }
        return out;
    }
    /**
     * Fluid type names, indexed by the high nibble of byte 0; codes 6 to 15 are labelled Fluid
     * with their number.
     */
    private static final String[] FLUIDS = {"Fuel", "Fresh water", "Waste water",
            "Live well", "Oil", "Black water"};
}
