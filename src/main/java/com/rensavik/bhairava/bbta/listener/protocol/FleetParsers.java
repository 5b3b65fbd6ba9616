/*
 * Decodes captured traffic of several vehicle and vessel tracking protocols into CommonRecord
 * lists of positions, sensor readings, presence and catch-all records. Each nested parser takes a
 * Capture and a ParseContext; Teltonika, GT06 and Wialon store the tracker id from a login in the
 * per-flow conversation map, so records from later captures on that flow carry the id. Shared
 * helpers build readings through EnergyTextParsers, append position readings that carry the
 * message's time, and finish a result with named, which guarantees at least one record and sets
 * the device labels. The unit tables are filled once when the class loads and are only read
 * afterwards, by wialonUnit when Wialon sensor lists are decoded.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The small fleet protocols — who reported, where, and how the vehicle
 * or vessel was: Teltonika, GT06, the text trackers (TK103, Queclink,
 * Wialon, OsmAnd), J1708 and SeaTalk.
 */
final class FleetParsers
{
    /**
     * Holds only static helpers and nested parser classes, so no instance is ever made.
     */
    private FleetParsers()
    {
    }

    // ---- shared ----

    /** Wialon timestamps are DDMMYY + HHMMSS in UTC; out-of-range parts are
     *  a malformed frame, not an exception. */
    static Long wialonTime(String ddmmyy, String hhmmss)
    {
        // Both parts must be exactly six digits; a null, shorter, longer or non-numeric part
        // yields null before any parsing.
        if (ddmmyy == null || hhmmss == null
            || !ddmmyy.matches("\\d{6}") || !hhmmss.matches("\\d{6}"))
        {
            return null;
        }
        try
        {
            // The two-digit year is read as 2000 to 2099 and the result is UTC epoch milliseconds;
            // a month of 13 or a day past the month's end makes LocalDateTime.of throw, which
            // becomes null below.
            return LocalDateTime.of(
                    2000 + Integer.parseInt(ddmmyy.substring(4, 6)),
                    Integer.parseInt(ddmmyy.substring(2, 4)),
                    Integer.parseInt(ddmmyy.substring(0, 2)),
                    Integer.parseInt(hhmmss.substring(0, 2)),
                    Integer.parseInt(hhmmss.substring(2, 4)),
                    Integer.parseInt(hhmmss.substring(4, 6)))
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeException e)
        {
            return null;
        }
    }

    /**
     * Lower-cased Wialon sensor name to unit string, filled by the static block below; a name
     * missing here falls through to the other checks in wialonUnit.
     */
    private static final Map<String, String> WIALON_UNITS = new HashMap<>();

    static
    {
        // Each row is a unit followed by every reading id it describes.
        String[][] table = {
                {"V", "pwr_ext", "pack_v", "cell_vmax", "cell_vmin", "house_v"},
                {"km", "odometer"}, {"dBm", "gsm_rsrp"}, {"dB", "gsm_rsrq", "gsm_sinr"},
                {"s", "link_down_s"}, {"min", "drive_min", "drive_day_min", "idle_min"},
                {"%", "soc", "soh", "regen_pct", "dpf_soot", "brake_lining", "rf_hum",
                        "rf_fuel", "cot_batt", "monitor_batt", "spo2", "vent_fio2", "cpr_frac"},
                {"A", "pack_i", "lightbar_a"},
                {"°C", "cabin_temp", "ac_setpoint", "cell_tmax", "cell_tmin",
                        "cell_tavg", "coolant_in", "coolant_out", "motor_temp", "trans_oil_t",
                        "egt", "brake_t", "rf_set", "rf_rat", "rf_sat", "rf_p1", "rf_p2",
                        "rf_p3", "rf_evap", "tk_temp", "fridge_temp", "drug_box_t", "pt_temp"},
                {"ohm", "iso_res", "defib_ohm"},
                {"kW", "hvac_kw", "chg_limit_kw", "dis_limit_kw", "charger_kw", "rf_power"},
                {"rpm", "motor_rpm"}, {"Nm", "motor_nm"}, {"kWh/km", "kwh_km"},
                {"kg", "gcw_kg", "axle_steer", "axle_drive", "axle_trl", "cargo_kg", "cot_kg"},
                {"kPa", "boost_kpa", "dpf_dp", "trl_ebs_kpa", "tk_press",
                        "tpms_1", "tpms_2", "tpms_3", "tpms_4"},
                {"L", "fuel_l", "tk_total_l"}, {"h", "rf_hours"},
                {"L/min", "tk_flow", "o2_flow"}, {"degrees", "tk_tilt"},
                {"g", "tk_lat_g"}, {"beats/min", "hr"},
                {"/min", "resp_rate", "vent_rr", "cpr_rate"},
                {"mmHg", "nibp_sys", "nibp_dia", "nibp_map", "etco2"},
                {"bar", "o2_bar"}, {"s", "nibp_age_s"}, {"mL", "vent_vt"},
                {"cmH2O", "vent_peep", "vent_paw"}, {"mL/h", "pump1_mlh", "pump2_mlh"},
                {"J", "defib_j"}, {"cm", "cpr_depth"}
        };
        for (String[] row : table)
        {
            // Column 0 is the unit, so every id from column 1 on maps to it; an id listed in two
            // rows would keep the unit of the later row.
            for (int i = 1; i < row.length; i++)
            {
                WIALON_UNITS.put(row[i], row[0]);
            }
        }
    }

    /**
     * Vessel reading names to units, consulted only after the vehicle table and the tk_c rule have
     * found nothing.
     */
    private static final Map<String, String> SHIP_UNITS = new HashMap<>();
    /**
     * Units keyed by the part of an engine reading name after e<n>_, such as scav_bar in
     * e2_scav_bar.
     */
    private static final Map<String, String> SHIP_ENGINE_UNITS = new HashMap<>();

    static
    {
        String[][] ship = {
                {"knots", "sog_kn", "stw_kn", "tgt_kn", "cur_kn", "aw_kn", "tw_kn", "noon_wind_kn"},
                {"degrees", "cog", "hdg", "cur_deg", "aw_deg", "tw_deg", "rudder",
                        "stab_deg", "roll_max", "pitch_max", "pod_az1", "pod_az2"},
                {"degrees/min", "rot_dpm"},
                {"m", "depth_m", "hs_m", "heave_max", "draft_f", "draft_a",
                        "draft_m", "trim_m", "gm_m", "noon_hs_m"},
                {"s", "tp_s"}, {"nm", "leg_nm", "leg_done_nm", "dist_run_nm", "noon_dist_nm"},
                {"°C", "air_t", "sea_t", "sterntube_t", "ct_t", "pod_t1", "pod_t2"},
                {"hPa", "baro_hpa"}, {"kPa", "ct_kpa", "ig_kpa"},
                {"kW", "shaft_kw", "elec_kw", "hotel_kw", "galley_kw",
                        "prop_kw", "pod_kw1", "pod_kw2", "thr_kw1", "thr_kw2", "thr_kw3"},
                {"kNm", "shaft_knm"},
                {"rpm", "shaft_rpm", "pod_rpm1", "pod_rpm2"}, {"t/day", "fuel_t_day"},
                {"t", "fuel_t_run", "noon_fuel_t", "noon_rob_t"},
                {"%", "fw1_pct", "fw2_pct", "grey_pct", "lube_pct", "black_pct",
                        "lf_pct", "ig_o2", "lel"},
                {"mm", "bilge_mm"}, {"ppm", "ows_ppm"}, {"m³/h", "bw_flow_m3h", "cargo_m3h", "fw_prod_m3h"},
                {"m³", "ct_total_m3"}, {"microstrain", "hull_ue"},
                {"dB-Hz", "sat_cn0"}, {"ms", "link_rtt_ms"}, {"kg", "waste_kg"},
                {"g", "acc_g"}, {"h", "patrol_h"},
                {"persons", "pax_on", "crew_on", "pax_ashore", "gang_in", "gang_out"},
                {"vehicles", "veh_on"}
        };
        for (String[] row : ship)
        {
            for (int i = 1; i < row.length; i++)
            {
                SHIP_UNITS.put(row[i], row[0]);
            }
        }
        // Engine readings are named e<n>_<key>; the key carries the unit
        // (keys t<n> are temperatures).
        String[][] engine = {
                {"°C", "tc_in", "tc_out", "mb_t", "wind_t", "egt"},
                {"bar", "scav_bar", "jw_bar", "air_bar", "ctl_bar"},
                {"kW", "kw"}, {"rpm", "tc_rpm"}, {"V", "volt"}, {"Hz", "hz"}, {"A", "amps"},
                {"kg/h", "fuel_kgh"}, {"g/kWh", "sfoc"}, {"mm/s", "vib"}, {"mg/l", "mist"},
                {"h", "hrs"}
        };
        for (String[] row : engine)
        {
            for (int i = 1; i < row.length; i++)
            {
                SHIP_ENGINE_UNITS.put(row[i], row[0]);
            }
        }
    }

    /**
     * Returns the unit for a Wialon sensor name by trying, in order, the vehicle table, the
     * tk_c<n> rule, the vessel table, the ct/bw/fo<n> rule and the engine-name rule; the first hit
     * wins.
     */
    static String wialonUnit(String name)
    {
        // Lookups ignore case and surrounding blanks, so " SOC " becomes soc and finds %.
        String key = name.trim().toLowerCase(Locale.ROOT);
        String unit = WIALON_UNITS.get(key);
        // Numbered tk_c readings have no table rows; tk_c followed only by digits, such as tk_c3,
        // is a percentage.
        if (unit == null && key.matches("tk_c\\d+"))
        {
            unit = "%";
        }
        if (unit == null)
        {
            unit = SHIP_UNITS.get(key);
        }
        // ct, bw or fo followed only by digits, such as fo2, is a percentage; names like ct_t were
        // already found in SHIP_UNITS.
        if (unit == null && key.matches("(ct|bw|fo)\\d+"))
        {
            unit = "%";
        }
        // Example: e1_t4 leaves rest = t4 and gives °C, e1_scav_bar gives bar, and e1_foo finds
        // nothing and ends as the empty string.
        if (unit == null && key.matches("e\\d+_.+"))
        {
            // indexOf takes the first underscore, so rest keeps any underscores inside the key, as
            // in scav_bar.
            String rest = key.substring(key.indexOf('_') + 1);
            unit = rest.matches("t\\d+") ? "°C" : SHIP_ENGINE_UNITS.get(rest);
        }
        // An unknown name gets an empty unit rather than null.
        return unit == null ? "" : unit;
    }

    /**
     * The point id doubles as the display name of the reading.
     */
    private static CommonRecord reading(String point, double value, String unit)
    {
        return EnergyTextParsers.reading(point, point, value, unit);
    }

    private static CommonRecord record(CommonRecord.Kind kind, String message)
    {
        return EnergyTextParsers.record(kind, message);
    }

    /**
     * Appends Latitude and Longitude, then Speed and Heading only when given, and stamps just
     * these new readings with time, which may be null.
     */
    private static void position(List<CommonRecord> out, double lat, double lon,
                                 Double speed, Double heading, Long time)
    {
        // Marks where this position starts, so readings already in out keep their own time.
        int from = out.size();
        out.add(FleetParsers.reading("Latitude", lat, "degrees"));
        out.add(FleetParsers.reading("Longitude", lon, "degrees"));
        if (speed != null)
        {
            out.add(FleetParsers.reading("Speed", speed, "km/h"));
        }
        if (heading != null)
        {
            out.add(FleetParsers.reading("Heading", heading, "degrees"));
        }
        // Every reading of the position carries the message's own time,
        // if it has one.
        for (CommonRecord r : out.subList(from, out.size()))
        {
            r.sourceTime = time;
        }
    }

    /**
     * Finishes a parser's result by labelling every record with the tracker id, or with the source
     * host when no id is known.
     */
    private static List<CommonRecord> named(List<CommonRecord> out, String id,
                                            String host, String protocol)
    {
        // An empty result becomes one OTHER record, so every parser using this helper returns at
        // least one record.
        if (out.isEmpty())
        {
            out.add(record(CommonRecord.Kind.OTHER, protocol + " message without a position"));
        }
        for (CommonRecord r : out)
        {
            // Without an id the host stands in for the device name and deviceReported stays empty;
            // with one, both name the tracker.
            r.device = (id == null || id.isEmpty()) ? "tracker at " + host : "tracker " + id;
            r.deviceReported = (id == null || id.isEmpty()) ? "" : protocol + " tracker " + id;
        }
        return out;
    }

    /** Converts a degrees+minutes field to decimal degrees. */
    private static double degrees(String ddmm, int degDigits, boolean negate)
    {
        // degDigits says how many leading characters are whole degrees: "4807.0380" with 2 gives
        // 48 + 7.038 / 60 = 48.1173.
        double min = Double.parseDouble(ddmm.substring(degDigits));
        double d = Integer.parseInt(ddmm.substring(0, degDigits)) + min / 60.0;
        // negate carries the S or W hemisphere into the sign.
        return negate ? -d : d;
    }

    /**
     * Teltonika Codec 8 — the handshake presents the IMEI, and each data
     * frame carries timestamped AVL records with their IO elements.
     */
    static final class Teltonika implements ProtocolParser
    {
        @Override
        public Protocol protocol()
        {
            return Protocol.TELTONIKA;
        }

        @Override
        public String version()
        {
            return "1";
        }

        /**
         * A login frame is exactly 17 bytes: 0, 15, then fifteen ASCII digits that become the
         * tracker id.
         */
        static boolean login(byte[] d)
        {
            if (d.length == 17 && d[0] == 0 && d[1] == 15)
            {
                for (int i = 2; i < 17; i++)
                {
                    // Any byte outside '0'..'9' means this is not a login frame.
                    if (d[i] < '0' || d[i] > '9')
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Maps the few IO element ids handled here to readings; any other id adds nothing.
         */
        private static void element(List<CommonRecord> out, int id, long value)
        {
            if (id == 239)
            {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                r.point = "Ignition";
                r.pointName = r.point;
                // Any nonzero value is on.
                r.value = CommonValue.onOff(value != 0, null);
                out.add(r);
            }
            else if (id == 240)
            {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                r.point = "Movement";
                r.pointName = r.point;
                // Movement adds a word to the on/off value: nonzero gives "moving", zero
                // "standing".
                r.value = CommonValue.onOff(value != 0, value != 0 ? "moving" : "standing");
                out.add(r);
            }
            else if (id == 66)
            {
                // The raw value is thousandths of a volt, e.g. 12450 becomes 12.45 V.
                out.add(FleetParsers.reading("External voltage", value / 1000.0, "V"));
            }
            else if (id == 67)
            {
                out.add(FleetParsers.reading("Battery voltage", value / 1000.0, "V"));
            }
            else if (id == 16)
            {
                // Divided by 1000 into km, so 123456 becomes 123.456 km.
                out.add(FleetParsers.reading("Odometer", value / 1000.0, "km"));
            }
            else if (id == 21)
            {
                // The raw value is kept with no unit.
                out.add(FleetParsers.reading("Mobile signal", value, ""));
            }
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context)
        {
            List<CommonRecord> out = new ArrayList<>();
            byte[] d = c.data;
            // Per-flow memory keeps the id from the login frame for the data frames that follow on
            // the same flow.
            Map<String, Object> memory = context.conversation(Protocol.TELTONIKA, c.flowKey());
            if (login(d))
            {
                // Bytes 2 to 16 are the fifteen digits that login checked.
                memory.put("id", Bytes.ascii(d, 2, 15));
                out.add(record(CommonRecord.Kind.PRESENCE, "tracker logs in"));
            }
            else if (d.length >= 45 && Bytes.u32(d, 0) == 0)
            {
                // A data frame starts with four zero bytes; byte 8 selects the codec, and 0x8e
                // switches to the extended layout in which IO ids and counts are two bytes wide.
                boolean c8ext = (d[8] & 0xff) == 0x8e;
                // Byte 9 is the record count, 0 to 255.
                int count = d[9] & 0xff;

                int p = 10;
                // cw is the width of each IO id and count field: 1 byte normally, 2 in the
                // extended layout.
                int cw = c8ext ? 2 : 1;
                // A record is read only while its fixed 24 bytes and two cw-wide fields fit, so a
                // truncated frame ends the loop instead of throwing.
                for (int r = 0; r < count && p + 24 + 2 * cw <= d.length; r++)
                {
                    // Eight bytes of big-endian epoch milliseconds, joined from two 32-bit halves.
                    long timestamp = (Bytes.u32(d, p) << 32) | Bytes.u32(d, p + 4);
                    // The cast to int makes values with the top bit set negative, placing them
                    // south or west; 545000000 becomes 54.5 degrees.
                    double longitude = (int) Bytes.u32(d, p + 9) * 1e-7;
                    double latitude = (int) Bytes.u32(d, p + 13) * 1e-7;
                    // With a satellite count of zero no location readings are made for the record,
                    // though its IO elements are still decoded.
                    int gps = d[p + 21] & 0xff;
                    // Index of this record's first output, used after the IO elements to stamp all
                    // of its readings.
                    int clock = out.size();
                    if (gps > 0)
                    {
                        // Speed comes from the two bytes at offset 22 and heading from those at
                        // offset 19.
                        position(out, latitude, longitude, (double) Bytes.u16(d, p + 22),
                                (double) Bytes.u16(d, p + 19), timestamp);
                        // The cast to short lets altitudes below zero come out negative.
                        out.add(FleetParsers.reading("Altitude", (short) Bytes.u16(d, p + 17), "m"));
                        out.add(FleetParsers.reading("Satellites", gps, ""));
                    }
                    // Moves past the fixed part and the two cw-wide fields, which are not read.
                    p += 24 + 2 * cw;
                    // IO elements come in four groups whose values are 1, 2, 4 and 8 bytes wide,
                    // each group led by its own cw-wide count.
                    for (int size = 1; size <= 8; size *= 2)
                    {
                        // A frame cut off before a group's count stops the grouping; the remaining
                        // groups are not read.
                        if (p + cw > d.length)
                        {
                            break;
                        }
                        int n = c8ext ? Bytes.u16(d, p) : d[p] & 0xff;
                        p += cw;
                        // Each element is a cw-wide id followed by size bytes of value; the bound
                        // stops at the frame's end if the count overstates it.
                        for (int k = 0; k < n && p + cw + size <= d.length; k++)
                        {
                            int id = c8ext ? Bytes.u16(d, p) : d[p] & 0xff;
                            long value = 0;
                            for (int b = 0; b < size; b++)
                            {
                                // Builds the value big-endian, e.g. bytes 30 A2 give 0x30A2 =
                                // 12450.
                                value = (value << 8) | (d[p + cw + b] & 0xff);
                            }
                            element(out, id, value);
                            p += cw + size;
                        }
                    }
                    // The extended layout adds a group of variable-length elements, each a
                    // two-byte id and a two-byte length followed by that many bytes; they are
                    // skipped so p reaches the next record.
                    if (c8ext && p + 2 <= d.length)
                    {
                        int nx = Bytes.u16(d, p);
                        p += 2;
                        for (int k = 0; k < nx && p + 4 <= d.length; k++)
                        {
                            p += 4 + Bytes.u16(d, p + 2);
                        }
                    }
                    // Every reading from one AVL record was taken on one
                    // clock — the only per-record timestamp the frame has.
                    for (CommonRecord cr : out.subList(clock, out.size()))
                    {
                        cr.sourceTime = timestamp;
                    }
                }
            }
            else if (d.length == 4)
            {
                // A bare four-byte frame is read as the server's acknowledgment carrying a record
                // count.
                out.add(record(CommonRecord.Kind.OTHER, "the server confirms "
                        + Bytes.u32(d, 0) + " record(s)"));
            }
            // Until a login has been seen on the flow, memory holds no id and the records are
            // labelled by host.
            return named(out, (String) memory.get("id"), c.sourceHost, "Teltonika");
        }
    }

    /**
     * GT06 — the handshake presents the IMEI, and the status message
     * carries the timestamped GPS position with flag-encoded hemispheres.
     */
    static final class Gt06 implements ProtocolParser
    {
        @Override
        public Protocol protocol()
        {
            return Protocol.GT06;
        }

        @Override
        public String version()
        {
            return "1";
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context)
        {
            List<CommonRecord> out = new ArrayList<>();
            byte[] d = c.data;
            // Per-flow memory carries the id from a login frame to later captures on the same
            // flow.
            Map<String, Object> memory = context.conversation(Protocol.GT06, c.flowKey());
            int i = 0;
            // Frames sit back to back, each opening with two 0x78 bytes; parsing stops at the
            // first place that does not, or when fewer than five bytes remain.
            while (i + 5 <= d.length && d[i] == 0x78 && d[i + 1] == 0x78)
            {
                // The frame occupies 5 + length bytes in all, which is also how far i moves to
                // reach the next frame.
                int length = d[i + 2] & 0xff;
                int type = d[i + 3] & 0xff;
                int body = i + 4;
                // A frame running past the buffer ends the loop, keeping what earlier frames
                // produced.
                if (i + 5 + length > d.length)
                {
                    break;
                }
                if (type == 0x01 && length >= 13)
                {
                    // Eight bytes as hex give sixteen digits and one leading zero is dropped, so
                    // 0123456789012345 becomes 123456789012345.
                    memory.put("id", Bytes.hex(d, body, 8).replaceFirst("^0", ""));
                    out.add(record(CommonRecord.Kind.PRESENCE, "tracker logs in"));
                }
                else if ((type == 0x12 || type == 0x22) && length >= 21)
                {
                    int b = body;
                    // Coordinates are unsigned counts of 1/1800000 degree, so 54000000 gives 30.0;
                    // the sign comes from the status flags below.
                    double latitude = Bytes.u32(d, b + 7) / 1800000.0;
                    double longitude = Bytes.u32(d, b + 11) / 1800000.0;
                    // The low ten bits hold the heading, 0 to 1023, and the bits above hold flags.
                    int courseStatus = Bytes.u16(d, b + 16);
                    Long timestamp = null;
                    try
                    {
                        // The first six body bytes are year past 2000, month, day, hour, minute
                        // and second as binary numbers; a negative byte or an impossible value
                        // makes Instant.parse throw.
                        timestamp = Instant
                                .parse(String.format("20%02d-%02d-%02dT%02d:%02d:%02dZ",
                                d[b], d[b + 1], d[b + 2], d[b + 3], d[b + 4], d[b + 5]))
                                .toEpochMilli();
                    }
                    catch (RuntimeException ignore)
                    {
                        // A malformed stamp leaves the time unset; the fix
                        // is still kept.
                    }
                    // Bit 0x1000 marks a positioned report; without it no coordinates are emitted.
                    if ((courseStatus & 0x1000) != 0)
                    {
                        // Bit 0x0400 set means north and bit 0x0800 set means west; e.g. 0x1C5A
                        // has both set and low ten bits 0x05A, giving north, west and heading 90.
                        boolean north = (courseStatus & 0x0400) != 0;
                        boolean east = (courseStatus & 0x0800) == 0;
                        // Speed is the byte at offset 15, labelled km/h.
                        position(out, north ? latitude : -latitude, east ? longitude : -longitude,
                                (double) (d[b + 15] & 0xff), (double) (courseStatus & 0x03ff), timestamp);
                        // The satellite count is the low four bits of byte 6.
                        out.add(FleetParsers.reading("Satellites", d[b + 6] & 0x0f, ""));
                    }
                    else
                    {
                        out.add(record(CommonRecord.Kind.OTHER, "location message without a satellite fix"));
                    }
                }
                else if (type == 0x13 && length >= 8)
                {
                    CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                    r.point = "Ignition";
                    r.pointName = r.point;
                    // Ignition is bit 0x02 of the first body byte.
                    r.value = CommonValue.onOff((d[body] & 0x02) != 0, null);
                    out.add(r);
                    // Battery and signal are small scales, kept as raw steps with "of 6" and "of
                    // 4" as units.
                    out.add(FleetParsers.reading("Battery level", d[body + 1] & 0xff, "of 6"));
                    out.add(FleetParsers.reading("Mobile signal", d[body + 2] & 0xff, "of 4"));
                }
                else
                {
                    // Any other type is kept as an OTHER record naming the type in hex, e.g. 0x23
                    // gives "tracker message 23".
                    out.add(record(CommonRecord.Kind.OTHER,
                            String.format("tracker message %02X", type)));
                }
                i = i + 5 + length;
            }
            return named(out, (String) memory.get("id"), c.sourceHost, "GT06");
        }
    }

    /**
     * The trackers that speak readable lines or URLs: TK103, Queclink,
     * Wialon and OsmAnd.
     */
    static final class TextTrackers implements ProtocolParser
    {
        /**
         * One class serves TK103, Queclink, Wialon and OsmAnd; this field picks the branch used
         * for every line.
         */
        private final Protocol protocol;

        TextTrackers(Protocol protocol)
        {
            this.protocol = protocol;
        }

        @Override
        public Protocol protocol()
        {
            return protocol;
        }

        @Override
        public String version()
        {
            return "1";
        }

        /**
         * Groups: 1 the 12-digit id, 4 the A/V validity flag, 5 and 6 latitude and hemisphere, 7
         * and 8 longitude and hemisphere, 9 speed, 11 heading.
         */
        static final Pattern TK103 = Pattern.compile(
                "\\((\\d{12})(B[A-Z]\\d\\d)(\\d{6})([AV])(\\d{4}\\.\\d{4})([NS])"
                        + "(\\d{5}\\.\\d{4})([EW])(\\d{3}\\.\\d)(\\d{6})(\\d{3}\\.\\d{2})");
        /**
         * Group 2 is the 15-digit id; DOTALL lets the middle span any characters.
         */
        static final Pattern QUECLINK = Pattern.compile(
                "^\\+(RESP|BUFF):GT[A-Z]{3},[0-9A-F]{6},(\\d{15}),.*\\$?$",
                Pattern.DOTALL);
        /**
         * Group 1 is the message type and group 2 the semicolon-separated body.
         */
        static final Pattern WIALON = Pattern.compile(
                "^#(L|D|SD|P|B|M)#(.*)$");
        /**
         * The query string must contain an id= parameter to match.
         */
        static final Pattern OSMAND = Pattern.compile(
                "^(?:GET|POST) /\\?(\\S*\\bid=[^&\\s]+\\S*) HTTP/1\\.[01]");

        /**
         * Returns null for a null, empty, "NA" or unparsable field, so callers test a single null
         * instead of catching.
         */
        private static Double number(String s)
        {
            try
            {
                return s == null || s.isEmpty() || "NA".equals(s) ? null : Double.valueOf(s);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context)
        {
            List<CommonRecord> out = new ArrayList<>();
            Map<String, Object> memory = context.conversation(protocol, c.flowKey());
            // Starts from the id remembered for this flow; each matching line may replace it for
            // this capture.
            String id = (String) memory.get("id");
            String what = protocol.displayName;
            // The payload is read as ASCII and split on LF or CRLF, and each branch sees one
            // trimmed, non-empty line.
            for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n"))
            {
                String line = raw.trim();
                if (line.isEmpty())
                {
                    continue;
                }
                if (protocol == Protocol.TK103)
                {
                    Matcher m = TK103.matcher(line);
                    // find accepts the frame anywhere in the line, and every match replaces the
                    // id.
                    if (m.find())
                    {
                        id = m.group(1);
                        // Only A lines give coordinates; V lines still set the id.
                        if ("A".equals(m.group(4)))
                        {
                            // Latitude has two degree digits and longitude three; the position
                            // gets no time.
                            position(out, degrees(m.group(5), 2, "S".equals(m.group(6))),
                                    degrees(m.group(7), 3, "W".equals(m.group(8))),
                                    number(m.group(9)), number(m.group(11)), null);
                        }
                    }
                }
                else if (protocol == Protocol.QUECLINK)
                {
                    // The GNSS block (speed, heading, altitude, longitude,
                    // latitude, 14-digit time) is searched for field by
                    // field; the coordinates count only inside their ranges.
                    Matcher m = QUECLINK.matcher(line);
                    // The whole line must match, unlike TK103.
                    if (m.matches())
                    {
                        id = m.group(2);
                        // The -1 limit keeps trailing empty fields, so field positions stay
                        // stable.
                        String[] f = line.split(",", -1);
                        // Tries each window of six fields from field 6 on, reading them as speed,
                        // heading, altitude, longitude, latitude and time.
                        for (int i = 6; i + 6 < f.length; i++)
                        {
                            Double lo = number(f[i + 4]), la = number(f[i + 5]);
                            // Example: 12.3, 90, 35.0, 121.5, 31.2 and a 14-digit field give
                            // latitude 31.2 and longitude 121.5; 200.1 as longitude would skip
                            // that window.
                            if (f[i + 6].matches("\\d{14}") && f[i + 4].contains(".")
                                    && f[i + 5].contains(".") && lo != null && la != null
                                    && Math.abs(lo) <= 180 && Math.abs(la) <= 90)
                            {
                                position(out, la, lo, number(f[i + 1]), number(f[i + 2]), null);
                                Double alt = number(f[i + 3]);
                                if (alt != null)
                                {
                                    out.add(FleetParsers.reading("Altitude", alt, "m"));
                                }
                                // The first window that qualifies wins.
                                break;
                            }
                        }
                    }
                }
                else if (protocol == Protocol.WIALON)
                {
                    Matcher m = WIALON.matcher(line);
                    if (m.matches())
                    {
                        String[] f = m.group(2).split(";", -1);
                        if ("L".equals(m.group(1)))
                        {
                            id = f[0];
                            // Only this branch writes back to memory, so later Wialon captures on
                            // the flow keep the id.
                            memory.put("id", id);
                            out.add(record(CommonRecord.Kind.PRESENCE, "tracker logs in"));
                        }
                        else if (("D".equals(m.group(1)) || "SD".equals(m.group(1)))
                                && f.length >= 10 && f[2].length() > 4 && f[4].length() > 5)
                        {
                            // Record fields: date,time,lat1,lat2(NS),lon1,
                            // lon2(EW),speed,course,height,satellites,…;
                            // the sensor list, if any, is field 15
                            // (counting from 0).
                            int from = out.size();
                            // Null when the date or time field is malformed; the readings then
                            // carry no time.
                            Long timestamp = wialonTime(f[0], f[1]);
                            // Latitude has two degree digits and longitude three, as checked by
                            // the length tests above.
                            position(out, degrees(f[2], 2, "S".equals(f[3])),
                                    degrees(f[4], 3, "W".equals(f[5])),
                                    number(f[6]), number(f[7]), timestamp);
                            // Altitude is added only when field 8 is numeric.
                            if (number(f[8]) != null)
                            {
                                out.add(FleetParsers.reading("Altitude", number(f[8]), "m"));
                            }
                            for (String p : f.length >= 16 ? f[15].split(",") : new String[0])
                            {
                                // Each entry is name:type:value; e.g. soc:1:87 gives a reading soc
                                // = 87 with unit %.
                                String[] kv = p.split(":");
                                // Entries without exactly three parts or with a non-numeric value
                                // are dropped.
                                if (kv.length == 3 && number(kv[2]) != null)
                                {
                                    // Entries whose type is 3 are skipped.
                                    if (!"3".equals(kv[1]))
                                    {
                                        out.add(FleetParsers.reading(kv[0], number(kv[2]),
                                                wialonUnit(kv[0])));
                                    }
                                }
                            }
                            // The record's own date-time travels with every
                            // reading it produced, not just the location.
                            for (CommonRecord r : out.subList(from, out.size()))
                            {
                                r.sourceTime = timestamp;
                            }
                        }
                    }
                }
                else
                {
                    // find locates the request line, whose group 1 is the raw query string.
                    Matcher m = OSMAND.matcher(line);
                    if (m.find())
                    {
                        Map<String, String> q = new HashMap<>();
                        // Each pair splits at its first '='; pairs without one or with an empty
                        // name are dropped, and a repeated name keeps its last value.
                        for (String pair : m.group(1).split("&"))
                        {
                            int eq = pair.indexOf('=');
                            if (eq > 0)
                            {
                                q.put(pair.substring(0, eq), pair.substring(eq + 1));
                            }
                        }
                        id = q.get("id");
                        Double latitude = number(q.get("lat")), longitude = number(q.get("lon"));
                        if (latitude != null && longitude != null)
                        {
                            Double speed = number(q.get("speed"));
                            // Speed is multiplied by 1.852, treating it as knots: 10 becomes 18.52
                            // km/h; bearing is preferred, with heading used when bearing is
                            // absent.
                            position(out, latitude, longitude, speed == null ? null
                                            : Double.valueOf(speed * 1.852),
                                    number(q.get("bearing") == null ? q.get("heading") : q.get("bearing")),
                                    null);
                            if (number(q.get("altitude")) != null)
                            {
                                out.add(FleetParsers.reading("Altitude", number(q.get("altitude")), "m"));
                            }
                            if (number(q.get("batt")) != null)
                            {
                                out.add(FleetParsers.reading("Battery", number(q.get("batt")), "%"));
                            }
                        }
                        // Only the first request line in a capture is handled, even when it has no
                        // coordinates.
                        break;
                    }
                }
            }
            // what keeps the protocol's display name in the labels applied by named.
            return named(out, id, c.sourceHost, what);
        }
    }

    /**
     * SAE J1587 engine/vehicle messages on the J1708 wire — unit byte,
     * PID/value fields, checksum.
     */
    static final class J1708 implements ProtocolParser
    {
        @Override
        public Protocol protocol()
        {
            return Protocol.J1708;
        }

        @Override
        public String version()
        {
            return "1";
        }

        /**
         * Walks the PID fields between the unit byte and the final checksum byte, adding readings
         * when out is not null; with null it only checks the layout.
         */
        static boolean walk(byte[] d, List<CommonRecord> out)
        {
            int p = 1;                                 // unit byte; checksum last
            while (p < d.length - 1)
            {
                int pid = d[p] & 0xff;
                int size;
                // PIDs below 0x80 carry one data byte and those below 0xc0 carry two.
                if (pid < 0x80)
                {
                    size = 1;
                }
                else if (pid < 0xc0)
                {
                    size = 2;
                }
                else if (pid < 0xfe && p + 1 < d.length - 1)
                {
                    // Length-prefixed PIDs: the next byte is the data count, and size includes
                    // that count byte.
                    size = 1 + (d[p + 1] & 0xff);
                }
                else
                {
                    // 0xfe and 0xff, or a count byte that would be the checksum, end the walk as
                    // malformed.
                    return false;
                }
                // A field reaching into the checksum byte is malformed.
                if (p + 1 + size > d.length - 1)
                {
                    return false;
                }
                // One-byte values are taken as is, two-byte values little-endian, and
                // length-prefixed fields get 0.
                int v = pid < 0x80 ? (d[p + 1] & 0xff)
                        : pid < 0xc0 ? Bytes.u16le(d, p + 1) : 0;  // long PIDs
                if (out != null)
                {
                    if (pid == 0x54)
                    {
                        // Half-mile-per-hour steps to km/h: 110 gives 55 mph, about 88.51 km/h.
                        out.add(FleetParsers.reading("Road speed", v * 0.5 * 1.609344, "km/h"));
                    }
                    else if (pid == 0xbe)
                    {
                        // Quarter-rpm steps, so 6000 gives 1500 rpm.
                        out.add(FleetParsers.reading("Engine speed", v * 0.25, "rpm"));
                    }
                    else if (pid == 0x6e)
                    {
                        // Fahrenheit to °C to one decimal: 200 gives 168 × 50 / 9 = 933.3, rounded
                        // to 933, so 93.3 °C.
                        out.add(FleetParsers.reading("Coolant temperature", Math.round((v - 32) * 50.0 / 9.0) / 10.0, "°C"));
                    }
                    else if (pid == 0x64)
                    {
                        // Half-psi steps to kPa to one decimal: 80 gives 40 psi, 275.79, kept as
                        // 275.8.
                        out.add(FleetParsers.reading("Engine oil pressure",
                                Math.round(v * 0.5 * 6.894757 * 10) / 10.0, "kPa"));
                    }
                    else if (pid == 0x60)
                    {
                        // Half-percent steps, so 200 gives 100 %.
                        out.add(FleetParsers.reading("Fuel level", v * 0.5, "%"));
                    }
                    else if (pid == 0x5b)
                    {
                        // 0.4 % steps, so 250 gives 100 %.
                        out.add(FleetParsers.reading("Throttle position", v * 0.4, "%"));
                    }
                    else if (pid == 0xa8)
                    {
                        // 0.05 V steps, so 280 gives 14.0 V.
                        out.add(FleetParsers.reading("Battery voltage", v * 0.05, "V"));
                    }
                    else if (pid == 0xf5 && size == 5)
                    {
                        // Size 5 is the count byte plus four data bytes, read little-endian from p
                        // + 2 as tenths of a mile and turned into km.
                        out.add(FleetParsers.reading("Total distance",
                                Bytes.u32le(d, p + 2) * 0.1 * 1.609344, "km"));
                    }
                }
                p = p + 1 + size;
            }
            // True only when the fields end exactly at the checksum byte.
            return p == d.length - 1;
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context)
        {
            List<CommonRecord> out = new ArrayList<>();
            // The first byte names the sending unit and labels every record.
            int unit = c.data[0] & 0xff;
            // The walk's result is not used here, so readings decoded before a malformed field are
            // still returned.
            walk(c.data, out);
            if (out.isEmpty())
            {
                out.add(record(CommonRecord.Kind.OTHER, "message without a value this build reads"));
            }
            for (CommonRecord r : out)
            {
                r.device = "unit " + unit + " on " + c.sourceHost;
                // Four unit numbers get a named part; any other shows only its number.
                r.deviceReported = unit == 0x80 ? "Engine (J1708 unit 128)"
                        : unit == 0x82 ? "Transmission (J1708 unit 130)"
                        : unit == 0x88 ? "Brakes (J1708 unit 136)"
                        : unit == 0x8c ? "Instrument cluster (J1708 unit 140)"
                        : "J1708 unit " + unit;
            }
            return out;
        }
    }

    /**
     * Raymarine SeaTalk 1 — proprietary instrument datagrams: command,
     * attribute, data.
     */
    static final class SeaTalk implements ProtocolParser
    {
        @Override
        public Protocol protocol()
        {
            return Protocol.SEATALK;
        }

        @Override
        public String version()
        {
            return "1";
        }

        /**
         * Counts the datagrams that fill d exactly, adding readings when out is not null; a short
         * tail or an unlisted command makes the whole buffer count as 0.
         */
        static int messages(byte[] d, List<CommonRecord> out)
        {
            int p = 0;
            int n = 0;
            while (p + 3 <= d.length)
            {
                int command = d[p] & 0xff;
                // The low nibble of the second byte counts the bytes beyond three, so 0x01 makes a
                // four-byte datagram.
                int length = 3 + (d[p + 1] & 0x0f);
                // Only commands 0x00, 0x10, 0x11, 0x20 and 0x27 are accepted; a listed command
                // with any other length is stepped over without a reading.
                if (p + length > d.length || (command != 0x00 && command != 0x10
                        && command != 0x11 && command != 0x20 && command != 0x27))
                {
                    return 0;
                }
                if (out != null)
                {
                    if (command == 0x00 && length == 5)
                    {
                        // Tenths of a foot to metres in tenths: 100 gives 30.48, rounded to 30, so
                        // 3.0 m.
                        out.add(FleetParsers.reading("Water depth",
                                Math.round(Bytes.u16le(d, p + 3) * 0.3048) / 10.0, "m"));
                    }
                    else if (command == 0x10 && length == 4)
                    {
                        // Big-endian half-degrees, so bytes 00 B4 give 180 / 2 = 90 degrees.
                        out.add(FleetParsers.reading("Apparent wind angle", Bytes.u16(d, p + 2) / 2.0, "degrees"));
                    }
                    else if (command == 0x11 && length == 4)
                    {
                        // Whole knots in the low seven bits of one byte and tenths in the low
                        // nibble of the next: 0C 05 gives 12.5 kt.
                        out.add(FleetParsers.reading("Apparent wind speed", (d[p + 2] & 0x7f) + (d[p + 3] & 0x0f) / 10.0, "kt"));
                    }
                    else if (command == 0x20 && length == 4)
                    {
                        // Little-endian tenths of a knot, so 65 gives 6.5 kt.
                        out.add(FleetParsers.reading("Speed through water", Bytes.u16le(d, p + 2) / 10.0, "kt"));
                    }
                    else if (command == 0x27 && length == 4)
                    {
                        // Offset by 100 tenths: 250 gives 15.0 °C.
                        out.add(FleetParsers.reading("Water temperature", (Bytes.u16le(d, p + 2) - 100) / 10.0, "°C"));
                    }
                }
                p = p + length;
                n++;
            }
            // A buffer with bytes left over after the last whole datagram counts as 0.
            return p == d.length ? n : 0;
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context)
        {
            List<CommonRecord> out = new ArrayList<>();
            // The count is not used here; any readings added are kept.
            messages(c.data, out);
            if (out.isEmpty())
            {
                out.add(record(CommonRecord.Kind.OTHER, "instrument message this build does not read"));
            }
            for (CommonRecord r : out)
            {
                // Every record gets the same host-based name; the bus carries no per-instrument id
                // here.
                r.device = "instruments on " + c.sourceHost;
            }
            return out;
        }
    }

}
