package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Turns the listener's {@code common} records, from every protocol other than BACnet/IP, into
 * the shape of a BACnet event, so the rest of the event path treats them alike.
 *
 * <p>Each protocol and device gets a registry number of its own in a reserved range, and each
 * point of it a type and number, kept in the settings so they stay the same across restarts.</p>
 */
public final class CommonEvents {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Registry numbers handed out to devices heard through common records start here. Their keys
     * (REGISTRY_BASE plus the number) start at 2,000,000,000, above every BACnet registry key,
     * and the 147,483,647 numbers up to Integer.MAX_VALUE never overflow.
     */
    static final int FIRST_ID = 1_000_000_000;
    private static final int FIRST_KEY = MasterStore.REGISTRY_BASE + FIRST_ID;

    /** Settings: the registry number given to a protocol and device ("common.device." + protocol|device). */
    static final String DEVICE_PREFIX = "common.device.";
    /** Settings: the type and number given to a point ("common.point." + protocol|device|point), as "type:instance". */
    static final String POINT_PREFIX = "common.point.";
    /** Settings: the next registry number to hand out. */
    static final String NEXT_ID = "common.next_id";
    /** Settings: the next point number of a device ("common.next_point." + registry number). */
    static final String NEXT_POINT_PREFIX = "common.next_point.";

    /** The state of the listener's notice that a protocol's decryption key was refused. */
    static final String KEY_NOT_ACCEPTED = "decryption key not accepted";

    /** BACnet object types the points take: numbers, on/off states, and everything else. */
    private static final int ANALOG_INPUT = 0;
    private static final int BINARY_INPUT = 3;
    private static final int MULTI_STATE_INPUT = 13;

    private final Db db;
    private final MasterStore master;
    /** What is already read from or written to the settings, so most packets cost no query. */
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private final Map<String, int[]> points = new ConcurrentHashMap<>();

    public CommonEvents(Db db, MasterStore master) {
        this.db = db;
        this.master = master;
    }

    /** Whether a controller key lies in the range reserved for devices heard through common records. */
    public static boolean isCommonKey(int key) {
        // Every such key is also a registry key, as FIRST_KEY is above REGISTRY_BASE.
        return key >= FIRST_KEY;
    }

    /**
     * The listener event of kind {@code common} as a BACnet-shaped event: its registry number,
     * device, object, value or event, with seq, received_at, source, raw_hex and the common record
     * kept. A device heard for the first time is put in the master, attached, so its packets are
     * read. The notice that a protocol's key was refused also goes to {@code severe}. A
     * {@code bacnet-ip} record gives null: the BACnet event of the same datagram is filed already.
     */
    public JsonNode translate(JsonNode raw, long now, BiConsumer<String, String> severe) {
        JsonNode c = raw.path("common");
        String protocol = text(c.get("protocol"));
        String kind = text(c.get("kind"));
        if (severe != null && KEY_NOT_ACCEPTED.equalsIgnoreCase(text(c.get("state")))) {
            severe.accept(protocol, text(c.get("message")));
        }
        if ("bacnet-ip".equals(protocol)) return null;
        ObjectNode out = JSON.createObjectNode();
        out.put("seq", raw.path("seq").asLong(0));
        out.put("received_at", raw.path("received_at").asLong(c.path("heard_at").asLong(now)));
        out.set("source", raw.path("source").isObject() ? raw.get("source").deepCopy() : JSON.createObjectNode());
        if (raw.path("destination").isObject()) out.set("destination", raw.get("destination").deepCopy());
        out.put("raw_hex", text(raw.get("raw_hex")));
        // As the vehicle profiles do, a record naming no device is about the address it came from.
        String device = text(c.get("device"));
        if (device.isEmpty()) device = text(c.get("address"));
        if (protocol.isEmpty() || device.isEmpty()) {
            // Nothing to file it under, such as a protocol's own notice: shown only.
            out.put("kind", "other");
            out.set("common", c);
            return out;
        }
        int registryId = registryId(protocol, device);
        register(registryId, protocol, device, c);
        out.put("kind", kindOf(kind));
        out.put("registry_id", registryId);
        out.put("device", device);
        JsonNode value = c.path("value");
        // Only readings and events are about a point; an announcement or request names none.
        if ("reading".equals(kind) || "event".equals(kind)) {
            int[] point = point(protocol + "|" + device + "|" + text(c.get("point")), registryId, value);
            out.set("object", JSON.createObjectNode().put("type", point[0])
                    .put("type_name", PointTypes.fromNumber(point[0])).put("instance", point[1]));
        }
        if (value.isObject()) out.set("value", value(value));
        else out.putNull("value");
        if ("event".equals(kind)) {
            ObjectNode event = out.putObject("event");
            String state = text(c.get("state"));
            String severity = text(c.get("severity"));
            event.put("from_state", text(c.path("previous").get("text")));
            // A state of "normal" clears the alarm; without a state the severity says what it is.
            event.put("to_state", !state.isEmpty() ? state : severity.isEmpty() ? "event" : severity);
            event.put("priority", severity);
            event.put("message", text(c.get("message")));
            if (c.path("source_time").isNumber()) event.put("timestamp", c.get("source_time").asLong());
            else event.putNull("timestamp");
        } else {
            out.putNull("event");
        }
        out.set("common", c);
        return out;
    }

    /** The BACnet kind of event each common kind is handled as. */
    private static String kindOf(String kind) {
        switch (kind) {
            case "reading": return "cov";
            case "event": return "event";
            case "presence": return "i-am";
            case "request": return "request";
            case "unreadable": return "malformed";
            // other, recognised, unknown: shown only
            default: return "other";
        }
    }

    /** The common value in BACnet's value shape: on/off as active or inactive, so changes count. */
    private static ObjectNode value(JsonNode v) {
        ObjectNode out = JSON.createObjectNode();
        if (v.path("number").isNumber()) {
            out.put("type", "real");
            out.set("value", v.get("number"));
            out.put("text", text(v.get("text")));
        } else if (v.path("on").isBoolean()) {
            boolean on = v.get("on").asBoolean();
            out.put("type", "enumerated");
            out.put("value", on ? 1 : 0);
            out.put("text", on ? "active" : "inactive");
        } else {
            out.put("type", "string");
            out.put("value", text(v.get("text")));
            out.put("text", text(v.get("text")));
        }
        return out;
    }

    /** The registry number of a protocol and device, handed out and stored on first sight. */
    private int registryId(String protocol, String device) {
        String key = DEVICE_PREFIX + protocol + "|" + device;
        Integer known = ids.get(key);
        if (known != null) return known;
        int id = db.write(t -> {
            int stored = db.getInt(key, 0);
            if (stored > 0) return stored;
            int next = Math.max(FIRST_ID, db.getInt(NEXT_ID, FIRST_ID));
            db.set(t, key, String.valueOf(next));
            db.set(t, NEXT_ID, String.valueOf(next + 1));
            return next;
        });
        ids.put(key, id);
        return id;
    }

    /**
     * The type and number of a point, handed out and stored on first sight. The type follows the
     * first value heard and then stays, so a point keeps one key in the master.
     */
    private int[] point(String pointKey, int registryId, JsonNode value) {
        String key = POINT_PREFIX + pointKey;
        int[] known = points.get(key);
        if (known != null) return known;
        int type = value.path("number").isNumber() ? ANALOG_INPUT
                : value.path("on").isBoolean() ? BINARY_INPUT : MULTI_STATE_INPUT;
        int[] point = db.write(t -> {
            String stored = db.get(key, "");
            int colon = stored.indexOf(':');
            if (colon > 0) {
                try {
                    return new int[]{Integer.parseInt(stored.substring(0, colon)),
                            Integer.parseInt(stored.substring(colon + 1))};
                } catch (NumberFormatException ignored) {
                    // A damaged entry is handed out afresh below.
                }
            }
            String nextKey = NEXT_POINT_PREFIX + registryId;
            // Points count from 1 on each device.
            int instance = Math.max(1, db.getInt(nextKey, 1));
            db.set(t, key, type + ":" + instance);
            db.set(t, nextKey, String.valueOf(instance + 1));
            return new int[]{type, instance};
        });
        points.put(key, point);
        return point;
    }

    /**
     * Puts the device in the master with the protocol as its maker, so it is not shown as unread.
     * A device new to the master is attached, as there is nothing else that would read it.
     */
    private void register(int registryId, String protocol, String device, JsonNode c) {
        MasterStore.Controller known = master.controller(MasterStore.keyOf(registryId));
        String maker = text(c.get("protocol_name")).isEmpty() ? protocol : text(c.get("protocol_name"));
        // A record that does not say how the device calls itself keeps the name known, so records
        // with and without it do not rewrite the controller in turn.
        String ownName = text(c.get("device_reported"));
        if (ownName.isEmpty()) ownName = known != null && !known.ownName.isEmpty() ? known.ownName : device;
        // An empty address keeps the one the packets give.
        master.register(registryId, null, "", maker, "", "", "", ownName);
        if (known == null) master.setAttached(MasterStore.keyOf(registryId), true);
    }

    private static String text(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? "" : n.asText("");
    }
}
