/*
 * Turns captured TCP data into MQTT records. Signatures.mqttPackets splits the data into whole
 * packets, or fails, and each packet is then dispatched by type. A per-flow conversation map
 * carries the protocol level and client id from CONNECT to later SUBSCRIBE and PUBLISH packets on
 * the same flow, so a CONNECT must be seen first for MQTT 5 property blocks to be skipped and for
 * records to name the client. A PUBLISH payload becomes readings: one per JSON field, or one whole
 * value. The topic conventions then refine these readings, and common details are added to each.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MQTT on the wire: client ids, topics, publishes and subscriptions.
 * A published payload is read as JSON fields, a number, a switch word or
 * text, and then passed through the topic conventions.
 */
final class MqttParser implements ProtocolParser {

    @Override public Protocol protocol() { return Protocol.MQTT; }
    @Override public String version() { return "1"; }

    /**
     * If the data does not split into whole packets, the result is a single UNREADABLE record.
     * Otherwise every packet adds zero or more records, in wire order.
     */
    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<CommonRecord>();
        List<Signatures.MqttPacket> packets = Signatures.mqttPackets(c.data);
        if (packets == null) {
            CommonRecord u = new CommonRecord(CommonRecord.Kind.UNREADABLE);
            u.message = "the data is not a whole number of MQTT packets "
                + "(a TCP piece that starts or ends inside a packet)";
            out.add(u);
            return out;
        }
        // This map lives across captures of the same flow, so what CONNECT stores here is still
        // there for packets in later TCP pieces.
        Map<String, Object> memory = context.conversation(Protocol.MQTT, c.flowKey());
        for (Signatures.MqttPacket p : packets) packet(c, p, memory, out);
        return out;
    }

    /** Most readings taken from one JSON payload. */
    static final int MAX_FIELDS = 64;
    /**
     * Each case checks bounds against p.end before reading and stops with a cut-short record
     * rather than reading past the packet.
     */
    private void packet(final Capture c, Signatures.MqttPacket p, Map<String, Object> memory,
                        List<CommonRecord> out) {
        byte[] d = c.data;
        switch (p.type) {
            case 1: { // CONNECT
                int i = p.body;
                if (i + 2 > p.end) { out.add(cutShort("MQTT CONNECT cut short")); break; }
                // Skips the length-prefixed protocol name. For example, a name of length 4 moves i
                // forward by 6.
                int nameLength = Bytes.u16(d, i); i += 2 + nameLength;
                // Level, connect flags and the two-byte keep-alive take four bytes together.
                if (i + 4 > p.end) { out.add(cutShort("MQTT CONNECT cut short")); break; }
                int level = d[i] & 0xff;
                int flags = d[i + 1] & 0xff;
                int keepAlive = Bytes.u16(d, i + 2);
                i += 4;
                if (level == 5) {
                    int[] props = varint(d, i);
                    // props[0] is the property length and props[1] is the number of bytes its own
                    // varint used, so the block ends at i + props[0] + props[1].
                    if (props == null || i + props[0] + props[1] > p.end) {
                        out.add(cutShort("MQTT 5 properties cut short"));
                        break;
                    }
                    i += props[0] + props[1];
                }
                if (i + 2 > p.end) { out.add(cutShort("MQTT CONNECT cut short")); break; }
                int idLength = Bytes.u16(d, i);
                if (i + 2 + idLength > p.end) { out.add(cutShort("MQTT CONNECT cut short")); break; }
                String clientId = Bytes.utf8OrNull(d, i + 2, idLength);
                // Stored so that later SUBSCRIBE and PUBLISH packets on this flow know whether to
                // skip MQTT 5 properties.
                memory.put("level", level);
                memory.put("client", clientId == null ? "" : clientId);
                CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.device = "client " + (clientId == null ? "" : clientId);
                r.deviceReported = "MQTT client id " + (clientId == null || clientId.isEmpty() ? "(empty)" : clientId);
                r.message = "client connected to the broker";
                // Any level other than 5 or 4 is reported as 3.1.
                r.detail("protocol level", level == 5 ? "5" : level == 4 ? "3.1.1" : "3.1");
                r.detail("keep alive", keepAlive + " s");
                // Only whether a user name is present is recorded; the name itself is not read.
                r.detail("user name given", (flags & 0x80) != 0 ? "yes (not kept)" : "no");
                r.detail("clean session", (flags & 0x02) != 0 ? "yes" : "no");
                out.add(r);
                break;
            }
            case 3: { // PUBLISH
                publish(c, p, memory, out);
                break;
            }
            case 8: { // SUBSCRIBE
                CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
                StringBuilder topics = new StringBuilder();
                // Skips the two-byte packet identifier.
                int i = p.body + 2;
                if (Integer.valueOf(5).equals(memory.get("level"))) {
                    int[] props = varint(d, i);
                    if (props == null || i + props[0] + props[1] > p.end) {
                        out.add(cutShort("MQTT 5 properties cut short"));
                        break;
                    }
                    i += props[0] + props[1];
                }
                // Each topic filter is a two-byte length, the name and one options byte. For
                // example, "a/b" moves i forward by 2 + 3 + 1 = 6.
                while (i + 2 <= p.end) {
                    int n = Bytes.u16(d, i);
                    // Math.min keeps a length that overruns the packet inside p.end, so the last
                    // name may come out shortened.
                    String t = Bytes.utf8OrNull(d, i + 2, Math.min(n, p.end - i - 2));
                    topics.append(topics.length() == 0 ? "" : ", ").append(t);
                    i += 2 + n + 1;
                }
                r.message = "subscribe to " + topics;
                r.device = client(memory);
                out.add(r);
                break;
            }
            default: {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = typeName(p.type);
                r.device = client(memory);
                out.add(r);
            }
        }
    }

    /**
     * Builds the readings for one PUBLISH and appends them to out. Fields that conventions leave
     * unset are filled in afterwards.
     */
    private void publish(Capture c, Signatures.MqttPacket p, Map<String, Object> memory,
                         List<CommonRecord> out) {
        byte[] d = c.data;
        int i = p.body;
        if (i + 2 > p.end) { out.add(cutShort("MQTT PUBLISH cut short")); return; }
        int topicLength = Bytes.u16(d, i);
        if (i + 2 + topicLength > p.end) { out.add(cutShort("MQTT PUBLISH cut short")); return; }
        String topic = Bytes.utf8OrNull(d, i + 2, topicLength);
        i += 2 + topicLength;
        // QoS sits in bits 1 and 2 of the fixed-header flags. QoS 1 or 2 places a two-byte packet
        // identifier after the topic.
        int qos = (p.flags >> 1) & 3;
        if (qos > 0) i += 2;
        if (Integer.valueOf(5).equals(memory.get("level"))) {
            int[] props = varint(d, i);
            if (props == null) {
                CommonRecord u = new CommonRecord(CommonRecord.Kind.UNREADABLE);
                u.message = "MQTT 5 properties cut short";
                out.add(u);
                return;
            }
            i += props[0] + props[1];
        }
        // Math.max stops a negative length when the skipped properties run past the packet end.
        int payloadLength = Math.max(0, p.end - i);
        String payload = Bytes.utf8OrNull(d, i, payloadLength);

        String device = topic;
        // The device is the topic without its last segment, so "plant/boiler/temp" gives
        // "plant/boiler". With no slash, or a slash only at index 0, the whole topic is used.
        int slash = topic.lastIndexOf('/');
        if (slash > 0) device = topic.substring(0, slash);

        List<CommonRecord> readings = new ArrayList<CommonRecord>();
        // A JSON object payload becomes one reading per field; if it does
        // not parse, the payload is read as a single value instead.
        if (payload != null && payload.trim().startsWith("{")) {
            try {
                Object json = Json.parse(payload.trim());
                // A JSON value that is not an object leaves readings empty, so the single-value
                // path below handles it.
                if (json instanceof Map) flatten(topic, "", json, 0, readings);
            } catch (RuntimeException bad) {
                // Clearing partial readings makes a payload that fails to parse fall back to one
                // whole value.
                readings.clear();
            }
        }
        if (readings.isEmpty()) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = topic;
            // A payload that is not readable UTF-8 is kept as hex text.
            r.value = payload == null
                ? CommonValue.text(Bytes.hex(d, i, payloadLength))
                : value(payload.trim());
            if (payload == null) r.detail("payload", "binary, shown as hex");
            readings.add(r);
        }
        // Topic conventions may refine the readings.
        conventions.apply(topic, payload, readings);
        for (CommonRecord r : readings) {
            // Only readings that the conventions left without a device get the topic-derived one.
            if (r.device.isEmpty()) r.device = "topic " + device;
            r.detail("topic", topic);
            r.detail("QoS", qos);
            r.detail("retained", (p.flags & 0x01) != 0 ? "yes" : "no");
            Object client = memory.get("client");
            if (client != null && !String.valueOf(client).isEmpty()) r.detail("connection client id", client);
            // The note is added when the value is missing or carries an empty unit.
            if (r.value == null || r.value.unit.isEmpty()) r.detail("unit", "not carried by MQTT; needs a topic profile");
            out.add(r);
        }
    }

    /**
     * Leaves one reading per JSON number, switch, ON/OFF or string where
     * the payload carries the value, and a single readable value for
     * anything the payload keeps whole (arrays, nested objects).
     */
    private static void flatten(String topic, String path, Object node, int depth,
                                List<CommonRecord> out) {
        // Stop once MAX_FIELDS readings have been taken.
        if (out.size() >= MAX_FIELDS) return;
        // Objects are expanded only up to depth 3. In {"a":{"b":{"c":{"d":1}}}}, path "a.b.c"
        // holds {"d":1} at depth 3, which is written whole as JSON text. Arrays are always written
        // whole.
        if (node instanceof Map && depth < 3) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>)node).entrySet())
                flatten(topic, path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue(), depth + 1, out);
            return;
        }
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = topic + " > " + path;
        r.pointName = path;
        // JSON numbers get an empty unit, which publish later marks as not carried.
        if (node instanceof Number) r.value = CommonValue.number(((Number)node).doubleValue(), "");
        else if (node instanceof Boolean) r.value = CommonValue.onOff((Boolean)node, null);
        else if (node == null) r.value = CommonValue.none("null");
        else if (node instanceof String) r.value = value((String)node);
        else r.value = CommonValue.text(Json.write(node));
        out.add(r);
    }

    /** A payload is a number, a switch word or text -- the bytes decide, not a topic. */
    private static CommonValue value(String s) {
        String t = s.trim();
        // A value is a number only if it LOOKS like one. A bare parse
        // would also accept "1d", "NaN" and "Infinity".
        if (t.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?"))
            return CommonValue.number(Double.parseDouble(t), "");
        // The check ignores case, but the original spelling t is passed along with the switch
        // value.
        String l = t.toLowerCase();
        if (l.equals("true") || l.equals("on")) return CommonValue.onOff(true, t);
        if (l.equals("false") || l.equals("off")) return CommonValue.onOff(false, t);
        return CommonValue.text(t);
    }

    private static CommonRecord cutShort(String why) {
        CommonRecord u = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        u.message = why;
        return u;
    }

    /**
     * Returns an empty string when no CONNECT has been seen on this flow.
     */
    private static String client(Map<String, Object> memory) {
        Object c = memory.get("client");
        return c == null ? "" : "client " + c;
    }

    /** MQTT 5 properties start with a variable-length count. */
    static int[] varint(byte[] d, int i) {
        // Reads an MQTT variable-length integer: 7-bit groups, least significant first, with 0x80
        // marking a continuation, up to four bytes. The bytes 0x80 0x01 give 0 + 1*128 = 128 in 2
        // bytes, so the result is {128, 2}. The method returns null if the data ends first or if a
        // fourth byte still continues.
        int value = 0, multiplier = 1;
        for (int k = 0; k < 4; k++) {
            if (i + k >= d.length) return null;
            int b = d[i + k] & 0xff;
            value += (b & 0x7f) * multiplier;
            multiplier *= 128;
            if ((b & 0x80) == 0) return new int[] {value, k + 1};
        }
        return null;
    }

    /**
     * One instance per parser, shared by every publish it handles.
     */
    private final IotParsers.MqttConventions conventions = new IotParsers.MqttConventions();

    /**
     * Types 1, 3 and 8 never reach here because packet handles them in their own cases.
     */
    private static String typeName(int type) {
        switch (type) {
            case 2: return "connection accepted (CONNACK)";
            case 4: return "publish acknowledged (PUBACK)";
            case 5: return "publish received (PUBREC)";
            case 6: return "publish release (PUBREL)";
            case 7: return "publish complete (PUBCOMP)";
            case 9: return "subscription acknowledged (SUBACK)";
            case 10: return "unsubscribe";
            case 11: return "unsubscribe acknowledged";
            case 12: return "ping request";
            case 13: return "ping response";
            case 14: return "disconnect";
            default: return "MQTT packet type " + type;
        }
    }
}
