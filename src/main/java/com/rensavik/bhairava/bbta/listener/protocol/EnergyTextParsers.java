package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The line-based energy dialogues: meter reading over IEC 62056-21, the
 * syslogs the units themselves write, the UPS status queries and Modbus ASCII. */
final class EnergyTextParsers {

    private EnergyTextParsers() {
    }

    static CommonRecord reading(String point, String name, double value, String unit) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point;
        r.pointName = name;
        r.value = CommonValue.number(Math.round(value * 1_000_000) / 1_000_000.0, unit);
        return r;
    }

    static CommonRecord record(CommonRecord.Kind kind, String message) {
        CommonRecord r = new CommonRecord(kind);
        r.message = message;
        return r;
    }

    /** Short names for the common OBIS codes; anything else gives an empty name. */
    static String obisName(String code) {
        String[] p = code.split("\\.");
        if (p.length < 2) {
            return "";
        }
        String tariff = p.length > 2 && !"0".equals(p[2]) ? " tariff " + p[2] : "";
        switch (p[0] + "." + p[1]) {
            case "1.8":
                return "Energy imported" + tariff;
            case "2.8":
                return "Energy exported" + tariff;
            case "1.7":
                return "Power imported";
            case "2.7":
                return "Power exported";
            case "16.7":
                return "Power";
            case "14.7":
                return "Frequency";
            case "32.7":
                return "Voltage phase 1";
            case "52.7":
                return "Voltage phase 2";
            case "72.7":
                return "Voltage phase 3";
            case "31.7":
                return "Current phase 1";
            case "51.7":
                return "Current phase 2";
            case "71.7":
                return "Current phase 3";
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------------
    // IEC 62056-21: meter readout lines
    // ---------------------------------------------------------------------

    /** 1-0:1.8.0(0012345.678*kWh). A line can hold a second value; when that
     *  one is a number it is taken instead of the first. */
    static final class Iec62056 implements ProtocolParser {

        static final Pattern LINE = Pattern
                .compile("^(?:\\d+-\\d+:)?(\\d+\\.\\d+(?:\\.\\d+)?)(?:\\*\\d+)?\\(([^)]*)\\)(?:\\(([^)]*)\\))?.*$");
        static final Pattern IDENT = Pattern.compile("^/[A-Za-z]{3}\\d.*$");
        private static final Pattern VALUE = Pattern.compile("^\\s*([+-]?\\d+(?:\\.\\d+)?)(?:\\*(.+))?$");

        @Override
        public Protocol protocol() {
            return Protocol.IEC62056_21;
        }

        @Override
        public String version() {
            return "1";
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<>();
            String meter = "";
            for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n")) {
                String line = raw.replace("\u0002", "").replace("\u0003", "").trim();
                if (IDENT.matcher(line).matches()) {
                    meter = line.substring(1);
                    out.add(record(CommonRecord.Kind.PRESENCE, "meter identifies itself: " + meter));
                    continue;
                }
                Matcher m = LINE.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                // the second value when it is a number, otherwise the first
                Matcher v = VALUE.matcher(m.group(3) != null && VALUE.matcher(m.group(3)).matches()
                        ? m.group(3) : m.group(2));
                if (!v.matches()) {
                    continue;
                }
                String name = obisName(m.group(1));
                CommonRecord r = reading(m.group(1), name.isEmpty() ? m.group(1) : name,
                        Double.parseDouble(v.group(1)), v.group(2) == null ? "" : v.group(2));
                r.detail("line", line);
                out.add(r);
            }
            if (out.isEmpty()) {
                out.add(record(CommonRecord.Kind.OTHER, "meter line without a value"));
            }
            for (CommonRecord r : out) {
                r.device = "meter at " + c.sourceHost;
                r.deviceReported = meter.isEmpty() ? "" : "Meter " + meter;
            }
            return out;
        }
    }

    // ---------------------------------------------------------------------
    // UPS status lines
    // ---------------------------------------------------------------------

    /** The Q1 and QPIGS status answers, and the Q queries that ask for them. */
    static final class Ups implements ProtocolParser {

        static final Pattern Q1 = Pattern
                .compile("^\\((\\d+\\.\\d) (\\d+\\.\\d) (\\d+\\.\\d) (\\d{3}) (\\d+\\.\\d) (\\d+\\.\\d+) (\\d+\\.\\d) ([01]{8})$");
        static final Pattern QPIGS = Pattern
                .compile("^\\((\\d+\\.\\d) (\\d+\\.\\d) (\\d+\\.\\d) (\\d+\\.\\d) (\\d{4}) (\\d{4}) (\\d{3}) "
                        + "(\\d{3}) (\\d+\\.\\d+) (\\d{3}) (\\d{3}) (\\d{4}) (\\d+(?:\\.\\d+)?) (\\d+\\.\\d) "
                        + "(\\d+\\.\\d+) (\\d{5}) ([01]{8}).*$");

        @Override
        public Protocol protocol() {
            return Protocol.UPS_TEXT;
        }

        @Override
        public String version() {
            return "1";
        }

        private static void add(List<CommonRecord> out, String name, String value, String unit) {
            out.add(reading(name, name, Double.parseDouble(value), unit));
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<>();
            for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r|\n")) {
                String line = raw.trim();
                Matcher q = Q1.matcher(line);
                Matcher p = QPIGS.matcher(line);
                if (q.matches()) {
                    add(out, "Input voltage", q.group(1), "V");
                    add(out, "Output voltage", q.group(3), "V");
                    add(out, "Load", q.group(4), "%");
                    add(out, "Input frequency", q.group(5), "Hz");
                    add(out, "Battery voltage", q.group(6), "V");
                    add(out, "Temperature", q.group(7), "°C");
                    // first flag on battery, second battery low, fourth UPS fault
                    String bits = q.group(8);
                    CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                    r.point = "Power source";
                    r.pointName = r.point;
                    r.value = CommonValue.state(bits.charAt(0) == '1' ? "on battery" : "mains");
                    out.add(r);
                    if (bits.charAt(1) == '1' || bits.charAt(3) == '1') {
                        CommonRecord e = record(CommonRecord.Kind.EVENT,
                                bits.charAt(3) == '1' ? "UPS reports a fault" : "UPS battery is low");
                        e.state = bits.charAt(3) == '1' ? "fault" : "in alarm";
                        e.point = bits.charAt(3) == '1' ? "UPS fault" : "Battery low";
                        out.add(e);
                    }
                } else if (p.matches()) {
                    add(out, "Grid voltage", p.group(1), "V");
                    add(out, "Grid frequency", p.group(2), "Hz");
                    add(out, "Output voltage", p.group(3), "V");
                    add(out, "Output frequency", p.group(4), "Hz");
                    add(out, "Output apparent power", p.group(5), "VA");
                    add(out, "Output power", p.group(6), "W");
                    add(out, "Load", p.group(7), "%");
                    // group 8 is not published
                    add(out, "Battery voltage", p.group(9), "V");
                    add(out, "Battery charging current", p.group(10), "A");
                    add(out, "Battery charge", p.group(11), "%");
                    add(out, "Heat sink temperature", p.group(12), "°C");
                    add(out, "Solar current", p.group(13), "A");
                    add(out, "Solar voltage", p.group(14), "V");
                    // groups 15 and 17 are not published
                    add(out, "Battery discharge current", p.group(16), "A");
                } else if (line.matches("Q[A-Z0-9]{1,8}.*")) {
                    out.add(record(CommonRecord.Kind.REQUEST, "status asked: " + line.replaceAll("[^A-Z0-9]", "")));
                }
            }
            if (out.isEmpty()) {
                out.add(record(CommonRecord.Kind.OTHER, "UPS line that is not a status"));
            }
            for (CommonRecord r : out) {
                r.device = "power supply on " + c.sourceHost;
            }
            return out;
        }
    }

    // ---------------------------------------------------------------------
    // Syslog
    // ---------------------------------------------------------------------

    /** RFC 3164/5424 framing plus the key=value payload a power unit writes
     *  into it. The body is free text, so extraction is by pattern with a
     *  budget; a line without values becomes a record carrying the text. */
    static final class Syslog implements ProtocolParser {

        static final Pattern HEAD = Pattern
                .compile("^<(\\d{1,3})>(?:(\\d) (\\S+) (\\S+) |([A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d) (\\S+) )(.*)$",
                        Pattern.DOTALL);
        /** name=value, name: value, name=value unit — tolerant, capped. */
        private static final Pattern PAIR = Pattern
                .compile("([A-Za-z_][\\w.\\-/]{0,40})[=:]\\s?\"?([+-]?\\d+(?:\\.\\d+)?)\\s?([%A-Za-z°/]{0,8})\"?"
                        + "(?=[\\s,;]|$)");

        @Override
        public Protocol protocol() {
            return Protocol.SYSLOG;
        }

        @Override
        public String version() {
            return "1";
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<>();
            String text = Bytes.utf8OrNull(c.data, 0, c.data.length);
            Matcher h = HEAD.matcher(text == null ? "" : text.trim());
            if (!h.matches()) {
                out.add(record(CommonRecord.Kind.UNREADABLE, "not a log line"));
                return out;
            }
            String host = h.group(4) != null ? h.group(4) : h.group(6);
            Matcher p = PAIR.matcher(h.group(7));
            while (p.find() && out.size() < 50) {
                out.add(reading(p.group(1), p.group(1), Double.parseDouble(p.group(2)), p.group(3)));
            }
            int severity = Integer.parseInt(h.group(1)) & 7;
            if (out.isEmpty()) {
                CommonRecord e = record(severity <= 3 ? CommonRecord.Kind.EVENT : CommonRecord.Kind.OTHER,
                        h.group(7).length() > 300 ? h.group(7).substring(0, 300) : h.group(7));
                e.state = severity <= 3 ? "in alarm" : "";
                out.add(e);
            }
            for (CommonRecord r : out) {
                r.device = host + " at " + c.sourceHost;
                r.deviceReported = "Log sender " + host;
                r.detail("severity", severity);
            }
            return out;
        }
    }

    // ---------------------------------------------------------------------
    // Modbus ASCII: the same PDU behind a CR/LF text frame
    // ---------------------------------------------------------------------

    /** ':' hex hex ... LRC CR LF. Decoded by converting to the RTU framing the
     *  binary parser already understands; the LRC and an appended zero byte
     *  stand where the two CRC bytes would be. */
    static final class ModbusAscii implements ProtocolParser {

        private final ProtocolParser rtu = ModbusParser.rtu();

        @Override
        public Protocol protocol() {
            return Protocol.MODBUS_ASCII;
        }

        @Override
        public String version() {
            return "1";
        }

        /** The binary frame for one ':'…CRLF text frame, or null if malformed. */
        static byte[] frame(String line) {
            String t = line.trim();
            if (t.length() < 9 || t.charAt(0) != ':' || t.length() % 2 == 0
                    || !t.substring(1).matches("[0-9A-Fa-f]+")) {
                return null;
            }
            byte[] b = Bytes.unhex(t.substring(1));
            int sum = 0;
            for (byte x : b) {
                sum += x;
            }
            return (sum & 0xFF) == 0 ? b : null;
        }

        @Override
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<>();
            for (String line : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n")) {
                byte[] b = frame(line);
                if (b != null) {
                    byte[] asRtu = Arrays.copyOf(b, b.length + 1);
                    out.addAll(rtu.parse(c.withData(asRtu), context));
                }
            }
            if (out.isEmpty()) {
                out.add(record(CommonRecord.Kind.UNREADABLE, "line with a wrong check"));
            }
            return out;
        }
    }
}
