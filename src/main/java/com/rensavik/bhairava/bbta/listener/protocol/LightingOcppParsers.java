/*
 * Turns captured Art-Net and sACN lighting packets and OCPP charger traffic into lists of
 * CommonRecord, with one ProtocolParser per protocol. Both lighting parsers pass the DMX slots to
 * the shared levels routine. levels keeps the last frame of each universe in a per-host
 * conversation map from ParseContext and reports only the slots that changed. The OCPP parser
 * keeps its own per-flow map: the HTTP upgrade request stores the charger name and address, and
 * later WebSocket frames on the same flow are labelled with them. Each parse returns at least one
 * record.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Art-Net, sACN, and OCPP text. */
final class LightingOcppParsers {

    /**
     * Caps how many channel records the first frame seen for a universe can yield, so an unseen
     * universe does not flood the output with up to 512 readings.
     */
    static final int FIRST = 64;

    private LightingOcppParsers() { }

    /**
     * DMX level reporting: only changed channels; the first frame of a universe reports its
     * non-zero channels, up to {@value #FIRST}.
     */
    private static void levels(byte[] d, int at, int count, String universe,
                               Map<String, Object> memory, List<CommonRecord> out) {
        // The previous frame for this universe key, or null when none is stored in this map yet;
        // the new frame replaces it before the comparison, so the next call compares against this
        // one.
        byte[] before = (byte[]) memory.get(universe);
        // Clamps the slot count to 512, to the bytes present after at, and to zero when at lies
        // past the end; for example, count 512 with 100 bytes and at 18 gives n = 82.
        int n = Math.max(0, Math.min(Math.min(count, 512), d.length - at));
        byte[] now = Arrays.copyOfRange(d, at, at + n);
        memory.put(universe, now);
        // The cap counts every record already in out, which both callers pass empty; frames after
        // the first may report all 512 slots.
        for (int i = 0; i < n && out.size() < (before == null ? FIRST : 512); i++) {
            // On a first frame only non-zero slots count; after that a slot counts when it differs
            // from before or lies beyond the shorter previous frame.
            if (before == null ? now[i] != 0 : i >= before.length || before[i] != now[i]) {
                // Channels are numbered from 1 and the signed byte is read as a level from 0 to
                // 255, so slot 0 holding 0xFF becomes channel 1 at 255.
                out.add(EnergyTextParsers.reading("channel " + (i + 1), "Channel " + (i + 1), now[i] & 0xFF, ""));
            }
        }
        // Gives the caller one record even when no level changed.
        if (out.isEmpty()) {
            out.add(EnergyTextParsers.record(CommonRecord.Kind.OTHER, "lighting frame without a changed level"));
        }
    }

    /** Art-Net. */
    static final class ArtNet implements ProtocolParser {
        public Protocol protocol() { return Protocol.ARTNET; }
        public String version() { return "1"; }
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<CommonRecord>();
            byte[] d = c.data;
            // The opcode is a little-endian word at offset 8; packets shorter than ten bytes get
            // op 0 and fall to the generic record below.
            int op = d.length >= 10 ? Bytes.u16le(d, 8) : 0;
            String device = "lighting node at " + c.sourceHost;
            if (op == 0x5000 && d.length >= 18) { // OpDmx
                // The universe is read little-endian at 14, the slot count at 16 is read with
                // Bytes.u16, and the slots start at 18.
                int universe = Bytes.u16le(d, 14);
                levels(d, 18, Bytes.u16(d, 16),
                        "universe " + universe, context.conversation(Protocol.ARTNET, c.sourceHost), out);
                device = "universe " + universe + " from " + c.sourceHost;
            } else if (op == 0x2100 && d.length >= 108) { // OpPollReply: a node identifying itself
                // The short name (18 bytes at 26) and the long name (64 bytes at 44), with NUL
                // padding removed, form the reported device.
                CommonRecord r = EnergyTextParsers.record(CommonRecord.Kind.PRESENCE, "lighting node answers a poll");
                r.deviceReported = "Art-Net node "
                        + Bytes.ascii(d, 26, 18).replace("\0", "").trim()
                        + " (" + Bytes.ascii(d, 44, 64).replace("\0", "").trim() + ")";
                out.add(r);
            } else {
                // Opcode 0x2000 is taken as a poll request; any other opcode is shown as four hex
                // digits, so 0x1234 gives "Art-Net message 1234".
                out.add(EnergyTextParsers.record(op == 0x2000 ? CommonRecord.Kind.REQUEST : CommonRecord.Kind.OTHER,
                        op == 0x2000 ? "a controller polls the lighting nodes"
                                : String.format("Art-Net message %04X", op)));
            }
            // This runs last, so the generic records carry the same device label as the level
            // records.
            for (CommonRecord r : out) r.device = device;
            return out;
        }
    }

    /** sACN / E1.31. */
    static final class Sacn implements ProtocolParser {
        public Protocol protocol() { return Protocol.SACN; }
        public String version() { return "1"; }
        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<CommonRecord>();
            byte[] d = c.data;
            // level data only, with start code 0
            if (d.length < 126 || Bytes.u32(d, 18) != 4L || d[125] != 0) {
                out.add(EnergyTextParsers.record(CommonRecord.Kind.OTHER, "sACN message that is not level data"));
                return out;
            }
            int universe = Bytes.u16(d, 113);
            String source = new String(d, 44, 64, StandardCharsets.UTF_8).replace("\0", "").trim();
            // The count at offset 123 includes the start code byte, so 1 is subtracted; a count of
            // 513 yields 512 slots starting at 126.
            levels(d, 126, Bytes.u16(d, 123) - 1,
                    "universe " + universe, context.conversation(Protocol.SACN, c.sourceHost), out);
            for (CommonRecord r : out) {
                r.device = "universe " + universe + " from " + c.sourceHost;
                // An empty source name leaves deviceReported empty rather than a bare prefix.
                r.deviceReported = source.isEmpty() ? "" : "sACN source " + source;
                // The priority byte at offset 108 is attached as an unsigned detail to every
                // record of the packet.
                r.detail("priority", d[108] & 0xFF);
            }
            return out;
        }
    }

    /** OCPP in JSON over WebSocket. */
    static final class Ocpp implements ProtocolParser {
        public Protocol protocol() { return Protocol.OCPP; }
        public String version() { return "1"; }

        /** Extracts the text of a single WebSocket text frame, unmasked; null otherwise. */
        static String frame(byte[] d) {
            // Only a single final text frame is read: the first byte must be exactly 0x81, so
            // continuation, binary and control frames return null.
            if (d.length < 6 || (d[0] & 0xFF) != 0x81) return null; // FIN + text
            boolean masked = (d[1] & 0x80) != 0;
            int length = d[1] & 0x7F;
            int at = 2;
            // A length of 126 means the real length follows as a 16-bit field at offset 2, which
            // moves the key or payload start to 4.
            if (length == 126) { length = Bytes.u16(d, 2); at = 4; }
            else if (length == 127) return null; // 64-bit lengths are not read
            // A masked frame carries a four-byte key before the payload; for example, second byte
            // 0x85 means masked with length 5, key at 2 to 5 and text from 6.
            int data = at + (masked ? 4 : 0);
            // A frame cut short by the capture returns null rather than a partial text.
            if (data + length > d.length) return null;
            byte[] text = Arrays.copyOfRange(d, data, data + length);
            if (masked)
                for (int i = 0; i < text.length; i++) text[i] ^= d[at + (i & 3)];
            return Bytes.utf8OrNull(text, 0, text.length);
        }

        private static String text(Map<String, Object> m, String key) {
            // A missing key and a null map both give the empty string, which the callers treat as
            // absent.
            Object v = m == null ? null : m.get(key);
            return v == null ? "" : String.valueOf(v);
        }

        public List<CommonRecord> parse(Capture c, ParseContext context) {
            List<CommonRecord> out = new ArrayList<CommonRecord>();
            // The state is per flow, so the charger name stored at the handshake is available to
            // later frames of the same connection.
            Map<String, Object> memory = context.conversation(Protocol.OCPP, c.flowKey());
            String head = Bytes.ascii(c.data, 0, Math.min(c.data.length, 600));
            if (head.startsWith("GET ")) {
                // The connection opens here: remember which charger this is
                String path = head.substring(4, Math.max(4, head.indexOf(' ', 4)));
                memory.put("charger", path.substring(path.lastIndexOf('/') + 1));
                memory.put("address", c.source());
                out.add(EnergyTextParsers.record(CommonRecord.Kind.PRESENCE, "charger connects to its management system"));
            } else if (head.startsWith("HTTP/")) {
                out.add(EnergyTextParsers.record(CommonRecord.Kind.OTHER, "management system accepts the charger"));
            } else {
                String text = frame(c.data);
                List<Object> message;
                try {
                    // A JSON value that is not an array also ends up in the catch, because the
                    // cast throws ClassCastException.
                    message = (List<Object>) Json.parse(text == null ? "" : text);
                } catch (RuntimeException e) {
                    out.add(EnergyTextParsers.record(CommonRecord.Kind.UNREADABLE,
                            "message that is not whole (cut by the network) or not JSON"));
                    message = null;
                }
                // Only calls are interpreted: element 0 is 2, the action is at index 2 and an
                // object payload is at 3; results and errors reach the fallback record below.
                if (message != null && message.size() >= 4 && message.get(3) instanceof Map
                        && "2".equals(String.valueOf(message.get(0)))) {
                    String action = String.valueOf(message.get(2));
                    Map<String, Object> p = (Map<String, Object>) message.get(3);
                    // The connector comes from connectorId, else from evse.id, else from evseId,
                    // and it becomes a "Connector n " prefix on names.
                    String connector = !text(p, "connectorId").isEmpty() ? text(p, "connectorId")
                            : p.get("evse") instanceof Map ? text((Map) p.get("evse"), "id") : text(p, "evseId");
                    String where = connector.isEmpty() ? "" : "Connector " + connector + " ";

                    if ("MeterValues".equals(action) || "TransactionEvent".equals(action)) {
                        // A missing or non-list meterValue or sampledValue is treated as empty.
                        for (Object mv : p.get("meterValue") instanceof List ? (List<?>) p.get("meterValue") : new ArrayList<Object>()) {
                            Object sampled = ((Map<?, ?>) mv).get("sampledValue");
                            for (Object sv : sampled instanceof List ? (List<?>) sampled : new ArrayList<Object>()) {
                                Map<String, Object> s = (Map<String, Object>) sv;
                                // A sample without a measurand is taken as
                                // Energy.Active.Import.Register.
                                String measurand = text(s, "measurand").isEmpty() ? "Energy.Active.Import.Register" : text(s, "measurand");
                                String unit = s.get("unitOfMeasure") instanceof Map
                                        ? text((Map) s.get("unitOfMeasure"), "unit") : text(s, "unit");
                                // A value that does not parse as a number is dropped without
                                // stopping the other samples.
                                try {
                                    // The point keeps the dotted measurand plus any phase, e.g.
                                    // "Connector 1 Energy.Active.Import.Register L1", while the
                                    // readable name becomes "Connector 1 energy active import
                                    // register"; energy with no unit gets Wh.
                                    CommonRecord r = EnergyTextParsers.reading(
                                            where + measurand + (text(s, "phase").isEmpty() ? "" : " " + text(s, "phase")),
                                            where + measurand.replace('.', ' ').toLowerCase(),
                                            Double.parseDouble(text(s, "value")),
                                            unit.isEmpty() && measurand.startsWith("Energy") ? "Wh" : unit);
                                    out.add(r);
                                } catch (NumberFormatException ignored) { }
                            }
                        }
                    } else if ("StatusNotification".equals(action)) {
                        // The status comes from status, else from connectorStatus; an errorCode is
                        // appended unless it is empty or NoError.
                        CommonRecord r = EnergyTextParsers.record(CommonRecord.Kind.EVENT,
                                where + "is " + (text(p, "status").isEmpty() ? text(p, "connectorStatus") : text(p, "status"))
                                        + (!text(p, "errorCode").isEmpty() && !"NoError".equals(text(p, "errorCode")) ? ", error " + text(p, "errorCode") : ""));
                        r.point = where + "status";
                        // The lowercased status is the state, so "Charging" becomes "charging".
                        r.state = (text(p, "status").isEmpty() ? text(p, "connectorStatus") : text(p, "status")).toLowerCase();
                        out.add(r);
                    } else if ("BootNotification".equals(action)) {
                        // A nested chargingStation supplies vendorName, model and serialNumber;
                        // otherwise the flat chargePoint keys of the payload are used, chosen by
                        // comparing station with p by reference.
                        Map<String, Object> station = p.get("chargingStation") instanceof Map ? (Map<String, Object>) p.get("chargingStation") : p;
                        CommonRecord r = EnergyTextParsers.record(CommonRecord.Kind.PRESENCE, "charger started");
                        r.deviceReported = ("Charger " + text(station, station == p ? "chargePointVendor" : "vendorName") + " "
                                + text(station, station == p ? "chargePointModel" : "model") + " "
                                + text(station, station == p ? "chargePointSerialNumber" : "serialNumber")).trim();
                        out.add(r);
                    } else if (("StartTransaction".equals(action) || "StopTransaction".equals(action))
                            && p.get(action.startsWith("Start") ? "meterStart" : "meterStop") instanceof Number) {
                        // The meter value, already checked above to be a number, is reported in
                        // Wh.
                        out.add(EnergyTextParsers.reading(where + "meter at " + (action.startsWith("Start") ? "start" : "stop"),
                                where + "meter at transaction " + (action.startsWith("Start") ? "start" : "stop"),
                                ((Number) p.get(action.startsWith("Start") ? "meterStart" : "meterStop")).doubleValue(), "Wh"));
                    } else {
                        out.add(EnergyTextParsers.record(CommonRecord.Kind.OTHER, action));
                    }
                }
                // This is reached for non-call messages and for calls whose samples all failed to
                // parse.
                if (out.isEmpty()) {
                    out.add(EnergyTextParsers.record(CommonRecord.Kind.OTHER, "answer or message without values"));
                }
            }
            // The handshake values are absent when the capture began mid-connection; the host
            // label and this capture's source are then used instead.
            String charger = (String) memory.get("charger");
            String address = memory.get("address") == null ? c.source() : (String) memory.get("address");
            for (CommonRecord r : out) {
                r.device = (charger == null || charger.isEmpty()) ? "charger at " + c.sourceHost : "charger " + charger;
                // Only records without their own reported device get the connection address.
                if (r.deviceReported.isEmpty()) r.deviceReported = "Charger connected from " + address;
            }
            return out;
        }
    }
}
