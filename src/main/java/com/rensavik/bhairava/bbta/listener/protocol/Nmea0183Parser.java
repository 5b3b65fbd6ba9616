package com.rensavik.bhairava.bbta.listener.protocol;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses NMEA 0183 text into records, one sentence per line; every sentence yields at least one
 * record, and an unreadable one yields an UNREADABLE record.
 */
final class Nmea0183Parser implements ProtocolParser {

    @Override
    public Protocol protocol() {
        return Protocol.NMEA_0183;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture capture, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        // Both CRLF and LF line ends are accepted; surrounding whitespace is trimmed and blank
        // lines give no record.
        for (String raw : Bytes.ascii(capture.data, 0, capture.data.length).split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Marks where this line's records start, so the device and sentence detail below touch
            // only them.
            int at = out.size();
            if (!Signatures.nmeaValid(line)) {
                CommonRecord unreadable = new CommonRecord(CommonRecord.Kind.UNREADABLE);
                unreadable.message = "sentence with a wrong checksum or shape";
                out.add(unreadable);
            } else if (line.startsWith("!") && line.length() > 6 && line.startsWith("VD", 3)) {
                // The checksum is cut off, and the -1 limit keeps empty trailing fields. The AIS
                // conversation is per source host.
                MoreParsers.Ais.read(line.substring(0, line.lastIndexOf('*')).split(",", -1),
                        context.conversation(Protocol.NMEA_0183, "ais " + capture.sourceHost), out);
            } else {
                sentence(line, out);
            }
            // The talker id from the address field names the device of records that have none.
            String address = line.length() > 6 && line.indexOf(',') > 0
                    ? line.substring(1, line.indexOf(',')) : "";
            // For example "GPGGA" gives talker "GP"; any address starting with "P" counts as
            // proprietary.
            String talker = address.startsWith("P") ? "proprietary"
                    : address.length() >= 2 ? address.substring(0, 2) : "";
            for (CommonRecord record : out.subList(at, out.size())) {
                // A device already set by a parser is kept.
                if (record.device.isEmpty()) {
                    record.device = "talker " + talker + " at " + capture.sourceHost;
                    record.deviceReported = "NMEA talker " + talker;
                }
                record.detail("sentence", line);
            }
        }
        return out;
    }

    private static void sentence(String line, List<CommonRecord> out) {
        // Drops the leading '$' or '!' and the "*hh" checksum.
        String body = line.substring(1, line.lastIndexOf('*'));
        // The -1 limit keeps trailing empty fields so field indices stay fixed.
        String[] f = body.split(",", -1);
        // The last three letters of an address of five or more, so "GPGGA" gives "GGA"; shorter
        // addresses are used whole.
        String type = f[0].length() >= 5 ? f[0].substring(f[0].length() - 3) : f[0];
        if ("GGA".equals(type) && f.length >= 10) {
            number(out, "GGA latitude", latitude(f[2], f[3]), "degrees");
            number(out, "GGA longitude", longitude(f[4], f[5]), "degrees");
            number(out, "GGA fix quality", parse(f[6]), "");
            number(out, "GGA satellites", parse(f[7]), "");
            number(out, "GGA altitude", parse(f[9]), "m");
            number(out, "GGA HDOP", parse(f[8]), "");
            if (f.length >= 12) {
                number(out, "GGA geoid separation", parse(f[11]), "m");
            }
        } else if ("RMC".equals(type) && f.length >= 9) {
            // An invalid fix is still read; the status record carries its validity.
            int first = out.size();
            CommonRecord status = new CommonRecord(CommonRecord.Kind.READING);
            status.point = "RMC status";
            status.pointName = status.point;
            // Only "A" is valid; any other letter, or none, gives a warning.
            status.value = CommonValue.state("A".equals(f[2]) ? "valid" : "warning");
            out.add(status);
            number(out, "RMC latitude", latitude(f[3], f[4]), "degrees");
            number(out, "RMC longitude", longitude(f[5], f[6]), "degrees");
            number(out, "RMC speed", parse(f[7]), "knots");
            number(out, "RMC course", parse(f[8]), "degrees");
            // RMC carries both date and time, so a valid fix gets a sourceTime.
            Long time = "A".equals(f[2]) && f.length >= 10 ? utc(f[1], f[9]) : null;
            for (CommonRecord record : out.subList(first, out.size())) {
                record.sourceTime = time;
            }
        } else if ("VTG".equals(type) && f.length >= 8) {
            number(out, "VTG course", parse(f[1]), "degrees");
            number(out, "VTG speed", parse(f[7]), "km/h");
        } else if ("HDT".equals(type) && f.length >= 2) {
            number(out, "HDT heading", parse(f[1]), "degrees");
        } else if ("DPT".equals(type) && f.length >= 2) {
            number(out, "DPT depth", parse(f[1]), "m");
            if (f.length >= 3) {
                number(out, "DPT offset", parse(f[2]), "m");
            }
        } else if ("MWV".equals(type) && f.length >= 6) {
            // Wind angle and speed are read only from a valid report with a known
            // reference (true or apparent) and values in range.
            boolean valid = "A".equals(f[5]);
            // The status record is written even when the report is invalid.
            status(out, "MWV status", valid);
            // Any reference letter other than T or R drops both angle and speed.
            String wind = "T".equals(f[2]) ? "true" : "R".equals(f[2]) ? "apparent" : null;
            Double angle = parse(f[1]);
            Double speed = parse(f[3]);
            String unit = windUnit(f[4]);
            if (valid && wind != null) {
                if (angle != null && angle >= 0 && angle <= 360) {
                    number(out, "MWV " + wind + " wind angle", angle, "degrees");
                }
                if (speed != null && speed >= 0 && unit != null) {
                    // The unit is the one the sentence states (K/M/N/S field).
                    number(out, "MWV " + wind + " wind speed", speed, unit);
                }
            }
        } else if ("VHW".equals(type) && f.length >= 8) {
            // Speed through water and the heading, true and magnetic.
            int before = out.size();
            Double trueHeading = parse(f[1]);
            Double magneticHeading = parse(f[3]);
            Double knots = parse(f[5]);
            Double kmh = parse(f[7]);
            if (trueHeading != null && trueHeading >= 0 && trueHeading <= 360) {
                number(out, "VHW heading true", trueHeading, "degrees");
            }
            if (magneticHeading != null && magneticHeading >= 0 && magneticHeading <= 360) {
                number(out, "VHW heading magnetic", magneticHeading, "degrees");
            }
            // Knots win; km/h is used only when knots are absent or negative.
            if (knots != null && knots >= 0) {
                number(out, "VHW speed through water", knots, "knots");
            } else if (kmh != null && kmh >= 0) {
                number(out, "VHW speed through water", kmh, "km/h");
            }
            // A sentence with no usable value still leaves one record behind.
            if (out.size() == before) {
                CommonRecord empty = new CommonRecord(CommonRecord.Kind.OTHER);
                empty.message = f[0] + " sentence without values";
                out.add(empty);
            }
        } else if ("ROT".equals(type) && f.length >= 3) {
            // Rate of turn in degrees per minute. Only a status-A sentence carries a
            // measurement; anything else gives just the status record.
            boolean valid = "A".equals(f[2]);
            status(out, "ROT status", valid);
            if (valid) {
                number(out, "ROT rate of turn", parse(f[1]), "degrees/min");
            }
        } else if ("HDG".equals(type) && f.length >= 6) {
            // Compass heading with deviation and variation. Each of the latter is
            // read only when its direction letter is there.
            int before = out.size();
            Double heading = parse(f[1]);
            if (heading != null && heading >= 0 && heading <= 360) {
                number(out, "HDG heading", heading, "degrees");
            }
            number(out, "HDG deviation", signed(parse(f[2]), f[3]), "degrees");
            number(out, "HDG variation", signed(parse(f[4]), f[5]), "degrees");
            if (out.size() == before) {
                CommonRecord empty = new CommonRecord(CommonRecord.Kind.OTHER);
                empty.message = f[0] + " sentence without values";
                out.add(empty);
            }
        } else if ("XDR".equals(type) && f.length >= 5) {
            // Transducer measurements: a stream of quadruples (type, value, unit, name).
            // Each quadruple becomes one point named as the device names it, or by its
            // position when the name is empty.
            int before = out.size();
            // Fields 1–4, 5–8, and so on; an incomplete trailing quadruple is ignored. For example
            // i = 5 is "transducer 2".
            for (int i = 1; i + 3 < f.length; i += 4) {
                String name = f[i + 3].trim().isEmpty()
                        ? "transducer " + (1 + (i - 1) / 4) : f[i + 3].trim();
                // A quadruple whose value does not parse gives no record.
                number(out, "XDR " + name, parse(f[i + 1]), xdrUnit(f[i], f[i + 2]));
            }
            if (out.size() == before) {
                CommonRecord empty = new CommonRecord(CommonRecord.Kind.OTHER);
                empty.message = f[0] + " sentence without values";
                out.add(empty);
            }
        } else {
            // Any other sentence, AIS included, is recorded by name only.
            CommonRecord other = new CommonRecord(CommonRecord.Kind.OTHER);
            other.message = f[0].startsWith("AIVD") ? "AIS message (payload not decoded yet)"
                    : f[0] + " sentence";
            out.add(other);
        }
        // UTC time HH:MM:SS as a readable detail on the last record.
        if (f.length > 1 && f[1].matches("\\d{6}(\\.\\d+)?") && !out.isEmpty()) {
            out.get(out.size() - 1).detail("UTC time",
                    f[1].substring(0, 2) + ":" + f[1].substring(2, 4) + ":" + f[1].substring(4));
        }
    }

    /** A validity record for a sentence's status field. */
    private static void status(List<CommonRecord> out, String point, boolean valid) {
        CommonRecord record = new CommonRecord(CommonRecord.Kind.READING);
        record.point = point;
        record.pointName = point;
        record.value = CommonValue.state(valid ? "valid" : "warning");
        out.add(record);
    }

    /** The unit the MWV sentence itself states, or null for an unknown letter. */
    private static String windUnit(String letter) {
        switch (letter) {
            case "K":
                return "km/h";
            case "M":
                return "m/s";
            case "N":
                return "knots";
            case "S":
                return "mph";
            default:
                return null;
        }
    }

    /** A compass value that is only meaningful with its direction letter: east is
     *  positive, west negative. */
    private static Double signed(Double value, String direction) {
        // A missing or other direction letter drops the value, even when it parsed.
        if (value == null || !("E".equals(direction) || "W".equals(direction))) {
            return null;
        }
        return "W".equals(direction) ? -value : value;
    }

    /**
     * UTC epoch milliseconds from a sentence time HHMMSS(.sss) and date DDMMYY.
     * Null when either is malformed or not a valid date and time.
     */
    static Long utc(String time, String date) {
        // Each part must be exactly six digits; a fraction is allowed only on the time.
        if (!time.matches("\\d{6}(\\.\\d+)?") || !date.matches("\\d{6}")) {
            return null;
        }
        try {
            // The year is 2000 + YY, so only 2000–2099 can result. A fraction ".5" adds 500 ms
            // below.
            long ms = LocalDateTime
                    .of(2000 + Integer.parseInt(date.substring(4, 6)),
                            Integer.parseInt(date.substring(2, 4)),
                            Integer.parseInt(date.substring(0, 2)),
                            Integer.parseInt(time.substring(0, 2)),
                            Integer.parseInt(time.substring(2, 4)),
                            Integer.parseInt(time.substring(4, 6)))
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
            // Fractional seconds (HHMMSS.sss) carry to the millisecond.
            return time.length() > 7
                    ? ms + Math.round(Double.parseDouble("0" + time.substring(6)) * 1000) : ms;
        } catch (DateTimeException e) {
            // Out-of-range fields such as month 13, hour 24 or day 30 of February end here.
            return null;
        }
    }

    private static void number(List<CommonRecord> out, String point, Double value, String unit) {
        // Absent or unparsable fields produce no record at all.
        if (value == null) {
            return;
        }
        CommonRecord record = new CommonRecord(CommonRecord.Kind.READING);
        record.point = point;
        record.pointName = point;
        record.value = CommonValue.number(value, unit);
        out.add(record);
    }

    /** The unit symbol for an XDR unit letter; the type letter tells pressure from
     *  percent and volume from length. Unknown letters are returned as they are. */
    static String xdrUnit(String type, String code) {
        switch (code) {
            case "C":
                return "°C";
            case "B":
                return "bar";
            case "P":
                // Pressure in pascals for type P, percent for any other type.
                return "P".equals(type) ? "Pa" : "%";
            case "H":
                return "Hz";
            case "R":
                return "rpm";
            case "D":
                return "degrees";
            case "A":
                return "A";
            case "V":
                return "V";
            case "M":
                // Cubic metres for a volume type V, metres otherwise.
                return "V".equals(type) ? "m³" : "m";
            case "L":
                return "l";
            default:
                return code;
        }
    }

    private static Double parse(String s) {
        try {
            // An empty field or non-numeric text gives null.
            return s.isEmpty() ? null : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double latitude(String v, String hemisphere) {
        return degrees(v, 2, "S".equals(hemisphere));
    }

    private static Double longitude(String v, String hemisphere) {
        return degrees(v, 3, "W".equals(hemisphere));
    }

    /**
     * Converts ddmm.mmmm (or dddmm.mmmm), for example "4807.038" → 48 + 7.038/60 = 48.1173, and
     * "01131.000" → 11.516667. S or W makes it negative; any other letter leaves it positive.
     */
    private static Double degrees(String v, int digits, boolean negative) {
        // An empty value, or one holding degrees only, gives null.
        if (v.length() <= digits) {
            return null;
        }
        try {
            double d = Integer.parseInt(v.substring(0, digits))
                    + Double.parseDouble(v.substring(digits)) / 60.0;
            // Rounded to six decimals of a degree.
            d = Math.round(d * 1_000_000) / 1_000_000.0;
            return negative ? -d : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
