package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The vehicle diagnostics protocol (OBD-II). A tester asks for a value and the vehicle's control unit
// answers. On a CAN bus the control units answer on 7E8-7EF; everything else is taken for a tester.
// Otherwise the capture is the plain text of an adapter ("SEARCHING...", "41 0D 28", ">").
final class Obd2Parser implements ProtocolParser {

    // A parameter the vehicle reports: what it is called, on how many bytes it is sent, how the sent
    // number becomes the named value (value times factor, plus addition) and what the value is measured in.
    private static final class Value {
        final String name; final int bytes; final double scale, offset; final String unit;
        Value(String n, int b, double s, double o, String u) {
            name = n; bytes = b; scale = s; offset = o; unit = u; } }

    private static final String CELSIUS = "\u00b0C";
    private static final Map<Integer, Value> VALUES = new HashMap<>();
    static {
        // The current values this parser reads, by PID.
        v(0x04, "Engine load", 1, 100.0 / 255, 0, "%");
        v(0x05, "Coolant temperature", 1, 1, -40, CELSIUS);
        v(0x0A, "Fuel pressure", 1, 3, 0, "kPa");
        v(0x0B, "Intake manifold pressure", 1, 1, 0, "kPa");
        v(0x0C, "Engine speed", 2, 0.25, 0, "rpm");
        v(0x0D, "Vehicle speed", 1, 1, 0, "km/h");
        v(0x0E, "Timing advance", 1, 0.5, -64, "degrees");
        v(0x0F, "Intake air temperature", 1, 1, -40, CELSIUS);
        v(0x10, "Air flow", 2, 0.01, 0, "g/s");
        v(0x11, "Throttle position", 1, 100.0 / 255, 0, "%");
        v(0x1F, "Run time since engine start", 2, 1, 0, "s");
        v(0x21, "Distance with warning lamp on", 2, 1, 0, "km");
        v(0x2F, "Fuel level", 1, 100.0 / 255, 0, "%");
        v(0x31, "Distance since codes cleared", 2, 1, 0, "km");
        v(0x33, "Barometric pressure", 1, 1, 0, "kPa");
        v(0x42, "Control module voltage", 2, 0.001, 0, "V");
        v(0x46, "Ambient air temperature", 1, 1, -40, CELSIUS);
        v(0x5C, "Engine oil temperature", 1, 1, -40, CELSIUS);
        v(0x5E, "Fuel rate", 2, 0.05, 0, "L/h");
    }
    private static void v(int pid, String name, int b, double s, double o, String u) {
        VALUES.put(pid, new Value(name, b, s, o, u)); }

    @Override public Protocol protocol() { return Protocol.OBD2; }
    @Override public String version() { return "1"; }

    @Override
    public List<CommonRecord> parse(Capture capture, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();

        if (capture.link == Link.CAN) {
            // One CAN frame. The side is told by the identifier alone: 7E8-7EF are the control
            // units that answer, anything else is a tester.
            byte[] f = capture.data;
            // A missing identifier becomes 0. That lies outside 7E8-7EF, so such a frame is taken
            // as a tester's.
            int id = capture.canId == null ? 0 : capture.canId.intValue();
            boolean fromECU = id >= 0x7E8 && id <= 0x7EF;
            // The low nibble of the first byte is the single-frame length and the high nibble the
            // frame type. An empty frame gets type -1, matches no branch and ends in the last one.
            int n = f.length > 0 ? f[0] & 0x0F : 0;
            int pci = f.length > 0 ? f[0] & 0xF0 : -1;
            // There is one memory per source host. Each answering identifier holds at most one
            // message being reassembled, and a new first frame replaces an unfinished one.
            Map<String, Object> incomplete = context.conversation(Protocol.OBD2, "bus "
                    + capture.sourceHost);
            String open = "answer " + id;

            if (pci == 0x10 && f.length == 8 && fromECU) {
                // The first frame of a message in several frames: it announces the length and
                // carries the first six bytes.
                int need = ((f[0] & 0x0F) << 8) | (f[1] & 0xFF);
                byte[] whole = new byte[need];
                // Math.min keeps an announced length under six from writing past the buffer.
                System.arraycopy(f, 2, whole, 0, Math.min(6, need));
                // Buffer, bytes filled so far, and the sequence number expected next (the first
                // following frame is 21).
                incomplete.put(open, new Object[] {whole, 6, 1});
                out.add(other(CommonRecord.Kind.OTHER,
                        "start of an answer in several frames (" + need + " bytes)"));
            } else if (pci == 0x20 && fromECU && incomplete.get(open) != null) {
                // The following frames of that message. A frame out of sequence drops the message.
                Object[] part = (Object[]) incomplete.get(open);
                byte[] whole = (byte[]) part[0];
                int filled = (int) part[1];
                // Only the low nibble is compared, so the expected count wraps after 2F to 20, as
                // the frames do.
                if ((f[0] & 0x0F) != ((int) part[2] & 0x0F)) {
                    incomplete.remove(open);
                    out.add(other(CommonRecord.Kind.UNREADABLE,
                            "an answer in several frames lost a frame and is dropped"));
                } else {
                    // Each frame gives at most seven bytes, and the padding of the last one is cut
                    // at the announced length. 20 bytes arrive as 6 + 7 + 7.
                    int copy = Math.min(f.length - 1, whole.length - filled);
                    System.arraycopy(f, 1, whole, filled, copy);
                    part[1] = filled + copy;
                    part[2] = (int) part[2] + 1;
                    if (filled + copy >= whole.length) {
                        incomplete.remove(open);
                        message(whole, out);
                    } else
                        out.add(other(CommonRecord.Kind.OTHER, "part of an answer in several frames"));
                }
            } else if (pci == 0x30) {
                // Flow control: the tester lets the control unit send the following frames.
                out.add(other(CommonRecord.Kind.OTHER, "the tester lets the control unit go on sending"));
            } else if (f.length >= 2 && pci == 0 && n >= 1 && n <= 7 && 1 + n <= f.length) {
                if (!fromECU) {
                    out.add(other(CommonRecord.Kind.REQUEST,
                            "a tester asks: service " + String.format("%02X", f[1] & 0xFF)
                                    + (n >= 2 ? String.format(", value %02X", f[2] & 0xFF) : "")));
                } else {
                    message(Arrays.copyOfRange(f, 1, 1 + n), out);
                }
            } else {
                out.add(other(CommonRecord.Kind.OTHER,
                        "part of a message in several frames whose start was not heard"));
            }
            // This runs over every record of the frame, including those that message() added.
            for (CommonRecord r : out) {
                r.device = (fromECU ? "control unit " + Integer.toHexString(id).toUpperCase()
                        : "tester") + " on " + capture.sourceHost;
                r.deviceReported = fromECU ? "OBD-II control unit answering on "
                        + Integer.toHexString(id).toUpperCase() : "";
            }
            return out;
        }

        // Not CAN: the text lines of an adapter, with the prompt removed.
        String txt = Bytes.ascii(capture.data, 0, capture.data.length).replace(">", "");
        for (String raw : txt.split("\r\n|\r|\n")) {
            String line = raw.trim().toUpperCase();
            if (line.isEmpty()) continue;
            int before = out.size();
            // "SEARCHING...41 0D 28" becomes "410D28".
            String hex = line.replace("SEARCHING...", "").replaceAll("\\s", "");
            // This is checked first, so an identification line is never read as hex.
            if (line.contains("ELM327")) {
                out.add(other(CommonRecord.Kind.PRESENCE, "OBD-II adapter: " + line));
            } else if (hex.matches("(7E[89A-F])?([0-9A-F]{2})+")) {
                // An answer in hex, possibly led by the three-digit CAN header; up to two further
                // leading bytes before the service byte are skipped.
                byte[] b = Bytes.unhex(hex.length() % 2 == 1 ? hex.substring(3) : hex);
                int from = 0;
                // "7E8 03 41 0D 28" leaves 03 41 0D 28 and starts at 41. The search stops at index
                // 2 even when no service byte was found.
                while (from < b.length && (b[from] & 0xFF) != 0x41 && (b[from] & 0xFF) != 0x43
                        && (b[from] & 0xFF) != 0x49 && (b[from] & 0xFF) != 0x62
                        && (b[from] & 0xFF) != 0x59 && (b[from] & 0xFF) != 0x7F
                        && from < 2) from++;
                message(Arrays.copyOfRange(b, from, b.length), out);
            } else {
                out.add(other(CommonRecord.Kind.OTHER, "adapter line " + line));
            }
            // Only the records this line added are labelled.
            for (CommonRecord r : out.subList(before, out.size())) {
                r.device = "vehicle on " + capture.sourceHost;
                r.detail("line", line);
            }
        }
        return out;
    }

    // One complete message of the vehicle diagnostics protocol, starting with its service byte.
    private static void message(byte[] msg, List<CommonRecord> out) {
        int service = msg.length > 0 ? msg[0] & 0xFF : 0;
        if (service == 0x41 && msg.length >= 3) {
            int pid = msg[1] & 0xFF;
            Value spec = VALUES.get(pid);
            // An answer too short for the width of its PID is reported as not read, like an
            // unknown PID.
            if (spec == null || msg.length < 2 + spec.bytes) {
                out.add(other(CommonRecord.Kind.OTHER, String.format(
                        "current data value %02X (not read by this build)", pid)));
                return;
            }
            // Coolant raw 90 gives 90 - 40 = 50 °C; engine speed raw 6904 gives 6904 × 0.25 = 1726
            // rpm.
            int raw = spec.bytes == 1 ? msg[2] & 0xFF : Bytes.u16(msg, 2);
            double valueOut = raw * spec.scale + spec.offset;
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = spec.name;
            r.pointName = spec.name;
            // Rounded to three decimal places.
            r.value = CommonValue.number(Math.round(valueOut * 1000.0) / 1000.0, spec.unit);
            r.detail("PID", String.format("%02X", pid));
            out.add(r);
        } else if (service == 0x43) {
            // Stored fault codes: two bytes per code; a pair of zero bytes is no code.
            int before = out.size();
            // With an even length, one byte between the service and the first pair is skipped: 43
            // 01 01 33 reads 01 33. With an odd length, 43 01 33 reads from index 1.
            for (int k = (msg.length % 2 == 0 ? 2 : 1); k + 1 < msg.length; k += 2) {
                int a = msg[k] & 0xFF, b = msg[k + 1] & 0xFF;
                if (a == 0 && b == 0) continue;
                // The top two bits pick the letter, the next two the first digit, and the low
                // nibble plus the second byte the rest. 01 33 gives P0133; 41 33 gives C0133.
                String code = "PCBU".charAt(a >> 6) + String.format("%d%X%02X", (a >> 4) & 3, a & 0x0F, b);
                CommonRecord r = other(CommonRecord.Kind.EVENT, "Stored fault code " + code);
                r.point = "fault " + code;
                r.pointName = "Fault code " + code;
                r.state = "fault";
                out.add(r);
            }
            // Exactly one record is added when the answer holds no code.
            if (out.size() == before) out.add(other(CommonRecord.Kind.OTHER, "no stored fault codes"));
        } else if (service == 0x49 && msg.length >= 20 && (msg[1] & 0xFF) == 2) {
            // The last 17 bytes are the vehicle identification number.
            CommonRecord r = other(CommonRecord.Kind.PRESENCE,
                    "vehicle identification number " + Bytes.ascii(msg, msg.length - 17, 17).trim());
            r.detail("VIN", Bytes.ascii(msg, msg.length - 17, 17).trim());
            out.add(r);
        } else if (service == 0x62 && msg.length >= 4) {
            // Answer to a read of a data item by identifier; F190 is the vehicle identification number.
            int ident = Bytes.u16(msg, 1);
            CommonRecord r = other(
                    ident == 0xF190 ? CommonRecord.Kind.PRESENCE : CommonRecord.Kind.OTHER,
                    ident == 0xF190
                            ? "vehicle identification number "
                                    + Bytes.ascii(msg, 3, msg.length - 3).trim()
                            : String.format("data item %04X (its meaning is the vehicle maker's)", ident));
            r.detail(ident == 0xF190 ? "VIN" : "data",
                    ident == 0xF190 ? Bytes.ascii(msg, 3, msg.length - 3).trim()
                            : Bytes.hex(msg, 3, msg.length - 3));
            out.add(r);
        } else if (service == 0x59 && msg.length >= 7 && msg[1] == 2) {
            // Fault codes under the newer service: from the fourth byte on, 4 bytes per code --
            // three code bytes and a status byte.
            for (int k = 3; k + 4 <= msg.length; k += 4) {
                int a = msg[k] & 0xFF;
                // The third code byte follows a dash and the status byte is not read: 01 33 00 xx
                // gives P0133-00.
                String code = "PCBU".charAt(a >> 6) + String.format("%d%X%02X-%02X", (a >> 4) & 3,
                        a & 0x0F, msg[k + 1] & 0xFF, msg[k + 2] & 0xFF);
                CommonRecord r = other(CommonRecord.Kind.EVENT, "Fault code " + code);
                r.point = "fault " + code;
                r.pointName = "Fault code " + code;
                r.state = "fault";
                out.add(r);
            }
        } else if (service == 0x7F) {
            // A negative answer.
            out.add(other(CommonRecord.Kind.OTHER, "the control unit refused a request"));
        } else {
            // A positive answer carries the request's service plus 0x40, so this names the service
            // asked for: 42 gives 02.
            out.add(other(CommonRecord.Kind.OTHER, String.format(
                    "answer to service %02X", (service - 0x40) & 0xFF)));
        }
    }

    private static CommonRecord other(CommonRecord.Kind kind, String message) {
        CommonRecord r = new CommonRecord(kind);
        r.message = message;
        return r;
    }
}
