/*
 * Turns BACnet/IP captures into common records by handing the bytes to PacketDecoder.decode and
 * mapping each returned event through record. record picks the record kind from the event's kind
 * string and fills value, state, device and point from the event's nested maps. It then adds
 * status flags as quality entries and protocol layer details through layers. value and text
 * convert loosely typed map entries, with text turning null into an empty string.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.PacketDecoder;
import com.rensavik.bhairava.bbta.listener.PacketEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * BACnet/IP translation.
 *
 * <p>The bytes are decoded by {@link com.rensavik.bhairava.bbta.listener.PacketDecoder};
 * this class turns each decoded event into a record.</p>
 *
 * <p>One datagram can carry several events, so one capture can give
 * several records.</p>
 */
final class BacnetIpParser implements ProtocolParser {

    @Override
    public Protocol protocol() {
        return Protocol.BACNET_IP;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
        // A missing source port is passed as 0 and an empty destination host as null; the records
        // are collected into an ArrayList, which is mutable.
        return PacketDecoder.decode(c.data, c.sourceHost, number(c.sourcePort),
                c.destinationHost.isEmpty() ? null : c.destinationHost, c.destinationPort, c.heardAt, 1L)
                .stream().map(e -> record(e, c)).collect(Collectors.toCollection(ArrayList::new));
    }

    private static int number(Integer p) {
        return p == null ? 0 : p;
    }

    @SuppressWarnings("unchecked")
    private static CommonRecord record(PacketEvent e, Capture c) {
        String kind = e.kind();
        // The device instance is used only when it is numeric; otherwise the address fallback
        // below applies.
        Integer device = e.get("device") instanceof Number ? ((Number) e.get("device")).intValue() : null;
        Map<String, Object> object = (Map<String, Object>) e.get("object");
        Map<String, Object> value = (Map<String, Object>) e.get("value");
        Map<String, Object> flags = (Map<String, Object>) e.get("status_flags");
        Map<String, Object> event = (Map<String, Object>) e.get("event");
        String note = e.get("note") == null ? "" : String.valueOf(e.get("note"));

        CommonRecord r;
        // Each known kind string selects a record kind; request, malformed and unrecognised kinds
        // keep only the decoder's note as their message.
        if ("i-am".equals(kind)) {
            r = new CommonRecord(CommonRecord.Kind.PRESENCE);
            r.message = "controller announced itself";
        } else if ("cov".equals(kind) || "read-ack".equals(kind)) {
            r = new CommonRecord(CommonRecord.Kind.READING);
            r.value = value(value, object);
            r.detail("reported by", "cov".equals(kind) ? "change-of-value notification" : "read reply");
        } else if ("event".equals(kind)) {
            r = new CommonRecord(CommonRecord.Kind.EVENT);
            // For an event, both state and value come from to_state; from_state becomes the
            // previous value only when present, and the timestamp is kept only when it is numeric.
            r.state = text(event.get("to_state"));
            if (event.get("from_state") != null) {
                r.previous = CommonValue.state(text(event.get("from_state")));
            }
            r.value = CommonValue.state(text(event.get("to_state")));
            r.message = text(event.get("message"));
            r.sourceTime = event.get("timestamp") instanceof Number
                    ? ((Number) event.get("timestamp")).longValue() : null;
            r.detail("priority", event.get("priority"));
            r.detail("event type", event.get("event_type"));
            r.detail("notify type", event.get("notify_type"));
            r.detail("acknowledgement required", event.get("ack_required"));
            Object values = event.get("values");
            if (values instanceof Map && !((Map<?, ?>) values).isEmpty()) {
                r.detail("event values", values);
            }
        } else if ("request".equals(kind)) {
            r = new CommonRecord(CommonRecord.Kind.REQUEST);
            r.message = note;
        } else if ("malformed".equals(kind)) {
            r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
            r.message = note;
        } else {
            r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = note;
        }

        // A record names a BACnet device instance when the message carried one; otherwise the
        // sending address stands in, and a detail explains why.
        if (device != null) {
            r.device = "device " + device;
            r.deviceReported = "BACnet device instance " + device;
        } else {
            r.device = "at " + c.source();
            r.detail("device", "not named in this message; known from the address it was heard from");
        }
        if (object != null) {
            // The point is the object's type name and instance joined by a space; a missing part
            // shows as empty text.
            r.point = text(object.get("type_name")) + " " + text(object.get("instance"));
        }

        if (flags != null) {
            boolean any = false;
            // Every flag whose value is true becomes a quality entry with underscores turned into
            // spaces, so in_alarm is listed as "in alarm".
            for (Map.Entry<String, Object> f : flags.entrySet()) {
                if (Boolean.TRUE.equals(f.getValue())) {
                    r.quality.add(f.getKey().replace('_', ' '));
                    any = true;
                }
            }
            // Only readings get a state from the flags: fault wins over in alarm, and any other
            // true flag gives "normal, flagged".
            if (r.kind == CommonRecord.Kind.READING) {
                r.state = flags.get("fault") == Boolean.TRUE ? "fault"
                        : flags.get("in_alarm") == Boolean.TRUE ? "in alarm"
                        : any ? "normal, flagged" : "normal";
            }
        }

        layers(r, (Map<String, Object>) e.get("layers"));
        if (!note.isEmpty()) {
            r.detail("note", note);
        }
        r.rawHex = String.valueOf(e.get("raw_hex"));
        return r;
    }

    /**
     * Chooses the value form from the decoded type: numeric types become unitless numbers,
     * enumerations and booleans become on/off or states, and anything else keeps its text; a
     * missing value map gives a none value.
     */
    private static CommonValue value(Map<String, Object> value, Map<String, Object> object) {
        if (value == null) {
            return CommonValue.none("no value");
        }
        String type = text(value.get("type"));
        Object v = value.get("value");
        String shown = text(value.get("text"));
        // A numeric type whose value is not a Number falls through to the text form at the end.
        if (("real".equals(type) || "unsigned".equals(type) || "signed".equals(type)) && v instanceof Number) {
            return CommonValue.number(((Number) v).doubleValue(), "");
        }
        if ("enumerated".equals(type)) {
            // active/inactive is read as on/off; any other enumeration is kept as a state
            if ("active".equals(shown) || "inactive".equals(shown)) {
                return CommonValue.onOff("active".equals(shown), shown);
            }
            return CommonValue.state(shown);
        }
        if ("boolean".equals(type) && v instanceof Boolean) {
            return CommonValue.onOff((Boolean) v, shown);
        }
        return CommonValue.text(shown);
    }

    /**
     * Adds one detail per protocol layer found in the layers map: the BVLC function, NPDU version
     * and control, and the APDU type with its service and invoke id; a missing map adds nothing.
     */
    @SuppressWarnings("unchecked")
    private static void layers(CommonRecord r, Map<String, Object> layers) {
        if (layers == null) return;
        Map<String, Object> bvlc = (Map<String, Object>) layers.get("bvlc");
        Map<String, Object> npdu = (Map<String, Object>) layers.get("npdu");
        Map<String, Object> apdu = (Map<String, Object>) layers.get("apdu");
        if (bvlc != null) {
            r.detail("BVLC", bvlc.get("function_name"));
        }
        if (npdu != null) {
            r.detail("NPDU", "version " + npdu.get("version") + ", control " + npdu.get("control"));
        }
        if (apdu != null) {
            String service = apdu.get("service_name") == null ? "" : " " + apdu.get("service_name");
            r.detail("APDU", text(apdu.get("pdu_type")) + service);
            if (apdu.get("invoke_id") != null) {
                r.detail("invoke id", apdu.get("invoke_id"));
            }
        }
    }

    /**
     * Null becomes an empty string, so a missing entry shows as empty rather than as "null".
     */
    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
