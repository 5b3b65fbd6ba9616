package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Assembles the JSON payloads sent to the portal: readings, navigation,
 * alarms, incidents, consumption entries and free-text messages. Each payload
 * is wrapped in a transmission envelope with one tenant per building.
 * Callers pass typed values (a Reading/Alarm/Incident/StockItem) and never deal
 * with field names. The static helpers (group/network/alias/lines) expose the
 * shared lookups used while forming those payloads.
 */
public final class Outgoing {

    private Outgoing() {}

    private static final ObjectMapper JSON = new ObjectMapper();

    // ===== Shared envelope: one tenant per building ==========================

    static ObjectNode tenant(Building b) {
        ObjectNode t = JSON.createObjectNode();
        // Any type other than exactly "Fleet", null included, is sent as "Facility".
        t.put("@type", "Fleet".equals(b.type) ? "Fleet" : "Facility");
        t.put("@variant", b.kind);
        t.put("@name", b.name);
        if (!b.cluster.isEmpty()) {
            t.put("@group", b.cluster);
        }
        // A "subvariant" key already present in the custom meta wins over the building's own
        // subvariant, which is then not written. The meta object exists only when there is at
        // least one key to put in it.
        boolean subvariant = !b.subvariant.isEmpty() && !b.custom.containsKey(SUBVARIANT_META);
        if (!b.custom.isEmpty() || subvariant) {
            ObjectNode meta = t.putObject("meta");
            for (Map.Entry<String, String> e : b.custom.entrySet()) {
                meta.put(e.getKey(), e.getValue());
            }
            if (subvariant) {
                meta.put(SUBVARIANT_META, b.subvariant);
            }
        }
        return t;
    }

    // ===== Shared derivations =================================================

    public static final String TYPE_FLEET = "Fleet";
    public static final String TYPE_FACILITY = "Facility";
    public static final String PATH_SEPARATOR = " / ";

    /** Where a point sits as a name path: its place-tree location names followed
     * by the label of the controller that carries it. */
    static String group(MasterStore master, long sensorId, int controller) {
        List<String> names = new ArrayList<>();
        // A node of 0 means no place was found in the first tree for this sensor or controller.
        int node = master.places.effective(sensorId, controller, master.places.firstTree());
        if (node != 0) {
            names.addAll(master.places.locationNames(node));
        }
        // The controller label is always the last element, so with no place node the group is just
        // the label. For example, places ["Site", "Floor 2"] and label "AHU-1" give "Site / Floor
        // 2 / AHU-1".
        names.add(master.label(controller));
        return String.join(PATH_SEPARATOR, names);
    }

    /** Attach the operator's entity alias (s: keyed by sensor, c: by controller) to meta. */
    static void aliasMeta(Db db, ObjectNode meta, long sensorId, int controller) {
        // A sensorId of 0 or less means the point did not resolve, so only the controller alias is
        // looked up.
        String s = sensorId > 0 ? Aliases.get(db, "s", sensorId) : "";
        String c = Aliases.get(db, "c", controller);
        if (!s.isEmpty()) {
            meta.put("alias", s);
        }
        if (!c.isEmpty()) {
            meta.put("controller.alias", c);
        }
    }

    /** The network a point runs on, as a place-tree name. Empty when unknown. */
    static String network(MasterStore master, long sensorId, int controller) {
        int node = master.places.effective(sensorId, controller, master.places.firstTree());
        // A network of 0 means none, just as a node of 0 does, and both give the empty string.
        int net = node == 0 ? 0 : master.places.networkOf(node);
        return net == 0 ? "" : master.places.nodeName(net);
    }

    /**
     * Impact and operators for one point as name lists: the sensor's own
     * stored lines when present, or else the owning controller's.
     * Element 0 is impact (acts_on), element 1 operators (person).
     */
    static java.util.List<java.util.List<String>> details(Db db, long sensorId, int controller) {
        Map<String, Object> row = sensorId > 0
                ? db.one("SELECT acts_on, person FROM item_details WHERE owner_kind = 's' AND owner_id = ?", sensorId)
                : null;
        Map<String, Object> ctl =
                db.one("SELECT acts_on, person FROM item_details WHERE owner_kind = 'c' AND owner_id = ?", controller);
        List<List<String>> out = new ArrayList<>();
        for (String column : new String[]{"acts_on", "person"}) {
            List<String> own = row == null ? new ArrayList<String>()
                    : lines(java.util.Objects.toString(row.get(column), null));
            // The fallback is decided per column. A sensor with its own acts_on but no person
            // sends its own impact and the controller's operators.
            out.add(own.isEmpty() && ctl != null ? lines(java.util.Objects.toString(ctl.get(column), null)) : own);
        }
        return out;
    }

    /** A stored newline-separated list as the ordered, de-duplicated names it holds. */
    static List<String> lines(String stored) {
        List<String> out = new ArrayList<>();
        // Entries are trimmed before both the empty check and the duplicate check, and the first
        // occurrence keeps its place. For example "a\n b\na\n\n" gives [a, b]. A trailing "\r"
        // from CRLF text is removed by the trim.
        for (String v : String.valueOf(stored == null ? "" : stored).split("\n")) {
            if (!v.trim().isEmpty() && !out.contains(v.trim())) out.add(v.trim());
        }
        return out;
    }

    /** Name-members array ({name} per entry). */
    private static com.fasterxml.jackson.databind.node.ArrayNode named(java.util.List<String> names) {
        com.fasterxml.jackson.databind.node.ArrayNode a = JSON.createArrayNode();
        for (String n : names) a.addObject().put("name", n);
        return a;
    }

    /**
     * Every parsed key:value a packet carries, as meta text,
     * flattening one object level as dotted keys.
     */
    static ObjectNode packetMeta(JsonNode detail) {
        ObjectNode meta = JSON.createObjectNode();
        if (detail == null || !detail.isObject()) return meta;
        java.util.Iterator<Map.Entry<String, JsonNode>> it = detail.fields();
        while (it.hasNext()) {
            java.util.Map.Entry<String, JsonNode> f = it.next();
            String key = f.getKey();
            // These keys are never copied into meta, whatever they hold.
            if (key.equals("layers") || key.equals("destination") || key.equals("app")
                    || key.equals("value") || key.equals("event") || key.equals("info")
                    || key.equals("note") || key.equals("registry_id")) continue;
            JsonNode v = f.getValue();
            // Scalars are sent as text and JSON nulls are dropped. Arrays are dropped too. Nested
            // objects give one dotted level: {"dev":{"id":5}} becomes "dev.id":"5", and anything
            // deeper is discarded.
            if (v.isValueNode() && !v.isNull()) {
                meta.put(key, v.asText());
            } else if (v.isObject()) {
                java.util.Iterator<Map.Entry<String, JsonNode>> inner = v.fields();
                while (inner.hasNext()) {
                    java.util.Map.Entry<String, JsonNode> g = inner.next();
                    if (g.getValue().isValueNode() && !g.getValue().isNull()) {
                        meta.put(key + "." + g.getKey(), g.getValue().asText());
                    }
                }
            }
        }
        return meta;
    }

    /** One reading as a state entity. Null when the value is empty or an on/off
     * value is non-numeric, so a caller can skip it and keep the rest of a batch. */
    static ObjectNode readingEntity(MasterStore master, Db db, int controller, String pointType, int instance,
                                    String name, String text, JsonNode detail, long capturedAt) {
        String value = text == null ? "" : text.trim();
        // A value that is only whitespace counts as empty.
        if (value.isEmpty()) return null;
        // An unresolved point gets sensorId 0. The group, alias, network and details lookups then
        // fall back to the controller alone, and no unit is used.
        MasterEntry e = master.resolve(controller, pointType, instance);
        long sensorId = e == null ? 0 : e.id;
        ObjectNode entity = JSON.createObjectNode();
        entity.put("@variant", "sensor");
        entity.put("@con", capturedAt);
        entity.put("name", name);
        entity.put("group", group(master, sensorId, controller));
        // The order matters here. Packet keys go in first, then aliases, then network, so "alias",
        // "controller.alias" and "network" replace any packet key with the same name.
        ObjectNode meta = packetMeta(detail);
        aliasMeta(db, meta, sensorId, controller);
        String network = network(master, sensorId, controller);
        if (!network.isEmpty()) {
            meta.put("network", network);
        }
        if (meta.size() > 0) {
            entity.set("meta", meta);
        }
        // On/off points map to an active/inactive status without a unit.
        // Everything else is sent as "value / unit" when a unit is known,
        // except multistate points, which keep the bare value.
        if (ChangeBuilder.onOff(pointType)) {
            Double n = ChangeBuilder.number(value);
            // The partly built entity is discarded here, so one bad on/off value drops only this
            // reading.
            if (n == null) return null;
            // Only exactly 1.0 is active. Every other number, 2 included, is inactive.
            entity.put("status", n.doubleValue() == 1.0 ? "active" : "inactive");
        } else {
            String unit = e == null ? "" : e.unit.trim();
            // For example "21.5" with unit "°C" is sent as "21.5 / °C". Multistate values never
            // get a unit.
            entity.put("presentValue", unit.isEmpty() || ChangeBuilder.multiStep(pointType)
                    ? value : value + " / " + unit);
        }
        java.util.List<java.util.List<String>> d = details(db, sensorId, controller);
        if (!d.get(0).isEmpty()) entity.set("impactEntities", named(d.get(0)));
        if (!d.get(1).isEmpty()) entity.set("actors", named(d.get(1)));
        return entity;
    }

    /** Wrap state entities (one or many) into a "fixedread" state envelope. */
    static String fixedRead(Building b, ArrayNode entities, long sentAt) {
        ObjectNode root = JSON.createObjectNode();
        ObjectNode tenant = tenant(b);
        ObjectNode read = tenant.putObject("fixedread");
        read.put("@type", "state");
        read.put("@variant", "sensor");
        // The envelope time is the caller's sentAt. reading() passes the capture time for both
        // this and the entity.
        read.put("@con", sentAt);
        read.set("entities", entities);
        // The tenants array always holds exactly this one tenant, the same envelope wrap() builds.
        root.putObject("transmission").putArray("tenants").add(tenant);
        return root.toString();
    }

    /** The building's position as a navigation location. */
    public static String navigation(Building b, double lat, double lng) {
        ObjectNode tenant = tenant(b);
        ObjectNode location = tenant.putObject("navigation").putObject("location");
        location.put("@lat", lat);
        location.put("@lng", lng);
        return wrap(tenant);
    }

    /**
     * One point reading as a single-entity fixedread message.
     *
     * Null when the value cannot be represented (empty, or non-numeric on/off).
     */
    public static String reading(Building b, MasterStore master, Db db, int controller,
                                 String pointType, int instance, String name, String text, JsonNode detail,
                                 long capturedAt) {
        ObjectNode entity = readingEntity(master, db, controller, pointType, instance, name, text, detail,
                capturedAt);
        if (entity == null) return null;
        ArrayNode entities = JSON.createArrayNode();
        entities.add(entity);
        return fixedRead(b, entities, capturedAt);
    }

    // ===== Notifications / change records =====================================

    public static final String INFO = "info";
    public static final String WARNING = "warning";
    public static final String DANGER = "danger";
    public static final String SEVERE = "severe";
    public static final String SUBVARIANT_META = "subvariant";

    /**
     * Priority as one of four severities. Numeric priorities are lower-is-more-urgent
     * (0-63 severe, 64-127 danger, 128-191 warning, above that info); a few words are
     * accepted too. Empty or unknown input maps to warning.
     */
    public static String severity(String priority) {
        // ROOT locale keeps the word matching independent of the JVM's default locale.
        String p = priority == null ? "" : priority.trim().toLowerCase(java.util.Locale.ROOT);
        if (p.isEmpty()) return WARNING;
        try {
            int n = Integer.parseInt(p);
            // Lower numbers are more urgent, and negatives count as severe. For example "100"
            // gives danger and "200" gives info. A number outside int range fails parseInt, falls
            // to the word checks and ends as warning.
            return n <= 63 ? SEVERE : n <= 127 ? DANGER : n <= 191 ? WARNING : INFO;
        } catch (NumberFormatException ignored) {
            // Word form: mapped below.
        }
        if (p.equals(SEVERE) || p.equals("critical") || p.equals("emergency")) return SEVERE;
        if (p.equals("alarm") || p.equals("high") || p.equals("danger")) return DANGER;
        if (p.equals("low") || p.equals(INFO) || p.equals("normal")) return INFO;
        return WARNING;
    }

    /**
     * Every key:value an event carries, as notification meta text, one object
     * level flattened as dotted keys. The core event fields
     * (message/priority/timestamp) travel as message, severity and @con, so
     * they are not repeated here.
     */
    static ObjectNode alarmContents(JsonNode event) {
        ObjectNode meta = JSON.createObjectNode();
        if (event == null || !event.isObject()) return meta;
        java.util.Iterator<Map.Entry<String, JsonNode>> it = event.fields();
        while (it.hasNext()) {
            java.util.Map.Entry<String, JsonNode> f = it.next();
            String key = f.getKey();
            // Only these three keys are excluded. The flattening works as in packetMeta.
            if (key.equals("message") || key.equals("priority") || key.equals("timestamp")) continue;
            JsonNode v = f.getValue();
            if (v.isValueNode() && !v.isNull()) {
                meta.put(key, v.asText());
            } else if (v.isObject()) {
                java.util.Iterator<Map.Entry<String, JsonNode>> inner = v.fields();
                while (inner.hasNext()) {
                    java.util.Map.Entry<String, JsonNode> g = inner.next();
                    if (g.getValue().isValueNode() && !g.getValue().isNull()) {
                        meta.put(key + "." + g.getKey(), g.getValue().asText());
                    }
                }
            }
        }
        return meta;
    }

    // Queue form of an alarm's contents and properties, so they survive a restart.
    static String pending(Alarm a) {
        ObjectNode root = JSON.createObjectNode();
        ObjectNode p = root.putObject("pending");
        // Null parts are left out, and restore then leaves the matching alarm field as it is.
        if (a.contents != null) p.set("contents", a.contents);
        if (a.properties != null) p.set("properties", a.properties);
        return root.toString();
    }
    /**
     * Restore structured contents from a queued payload.
     *
     * Reads pending/{contents,properties} as written by #pending(Alarm),
     * and transmission/tenants/0/notification/{meta,entities/0/meta} in transport-shaped JSON.
     */
    static void restore(Alarm a, String payload) {
        try {
            // A null or empty payload is read as {} and leaves the alarm unchanged.
            JsonNode root = JSON.readTree(payload == null || payload.isEmpty() ? "{}" : payload);
            JsonNode contents = root.path("pending").path("contents");
            JsonNode properties = root.path("pending").path("properties");
            JsonNode n = root.path("transmission").path("tenants").path(0).path("notification");
            // If the payload has the transport shape, it takes priority over any pending/ block in
            // the same payload.
            if (n.isObject()) {
                contents = n.path("meta");
                properties = n.path("entities").path(0).path("meta");
            }
            // Missing paths resolve to non-object nodes, so the alarm keeps whatever contents or
            // properties it already had.
            if (contents.isObject()) a.contents = (ObjectNode) contents;
            if (properties.isObject()) a.properties = (ObjectNode) properties;
        } catch (IOException ignored) {
            // A damaged queue row leaves the alarm unchanged.
        }
    }

    /** The notification node every notification-bearing message carries. */
    private static ObjectNode notificationNode(ObjectNode tenant, Building b, String message, String severity,
                                               long at) {
        ObjectNode n = tenant.putObject("notification");
        n.put("message", message);
        n.put("severity", severity);
        n.put("@con", at);
        return n;
    }

    /**
     * Whether a coordinate pair may be written as a {@code location}.
     *
     * <p>A pair is used all-or-nothing and only within range: one without the
     * other, or a {@code NaN} value, is not written.
     */
    public static boolean inRange(Double lat, Double lng) {
        // The bounds are inclusive, so ±90 and ±180 pass. Infinite values fail the range checks.
        return lat != null && lng != null && !lat.isNaN() && !lng.isNaN()
                && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    // ===== Inventory / consumption ===========================================

    /** A tracked stock item. */
    public static final class StockItem {
        public String id = "";
        public String name = "", group = "", unit = "";
        public double rate;
    }

    static double round2(double v) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 rounds
        // HALF_UP to 2.68. Built from the raw binary value, it would give 2.67.
        return java.math.BigDecimal.valueOf(v).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** A manual sentinel consumption entry as a change record. */
    public static String consumption(Building b, StockItem item, double qty, String currency, long at,
                                     String agent, String entry, String note) {
        ObjectNode tenant = tenant(b);
        ObjectNode sc = tenant.putObject("statechange");
        // A rate of zero or below sends an amount of 0 rather than a negative or unpriced total.
        // For example, qty 3 at rate 0.125 gives 0.375, which rounds to 0.38.
        double amount = item.rate > 0 ? round2(qty * item.rate) : 0;
        double sum = round2(amount);
        sc.put("@type", "change");
        sc.put("@variant", "Consumption");
        sc.put("@con", at);
        // The currency is written only when there is a nonzero total to price. The actors entry
        // below follows the same rule.
        if (sum != 0) {
            sc.put("@currency", currency);
        }
        ObjectNode sm = sc.putObject("meta");
        sm.put("source", "client");
        sm.put("origin", "sentinel");
        sm.put("sentinel", agent == null ? "" : agent);
        sm.put("entry", entry == null ? "" : entry);
        if (note != null && !note.trim().isEmpty()) {
            sm.put("note", note.trim());
        }
        ObjectNode cr = sc.putObject("changerecord");
        ObjectNode e = cr.putArray("entities").addObject();
        e.put("@variant", "item");
        e.put("name", item.name);
        e.put("group", item.group == null ? "" : item.group);
        e.put("changeType", "DECAY");
        // The volume is the quantity as entered, without rounding. Only money amounts are rounded.
        e.put("changeVolume", qty);
        e.put("changeAmount", amount);
        ObjectNode em = e.putObject("meta");
        em.put("unit", item.unit == null ? "" : item.unit);
        em.put("source", "client");
        ObjectNode manager = cr.putObject("entityManager");
        manager.put("@variant", "fleet");
        manager.put("name", b.name);
        manager.put("changeType", "DECAY");
        manager.put("changeAmount", sum);
        if (sum != 0) {
            ObjectNode a = cr.putArray("actors").addObject();
            a.put("@variant", "consumption");
            a.put("name", "Sentinel manual entry");
            a.put("changeType", "GROWTH");
            a.put("changeAmount", sum);
        }
        return wrap(tenant);
    }

    // ===== Incidents: one primitive, only the field sets differ =============

    /**
     * The slot fields of one incident packet. Only the variant, meta keys and
     * entity name differ per kind of incident; every slot gets the same
     * treatment (meta values typed, optional lat/lng location).
     */
    public static final class Incident {
        public String variant = "";
        public String message = "";
        public String severity = INFO;
        public long at;
        public final Map<String, Object> stateMeta = new LinkedHashMap<>();
        public final Map<String, Object> noteMeta = new LinkedHashMap<>();
        public String entity = "", group = "";
        // nullable: a typed Double, or null = no coordinate
        public Double lat, lng;
    }

    private static void putAll(ObjectNode n, Map<String, Object> m) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v == null) continue;
            // Only Long and Integer are written as integers. Any other Number, Short and Byte
            // included, is written as a double, so 3 becomes 3.0. Null values are skipped, and
            // anything that is neither a number nor a boolean is written as text.
            if (v instanceof Long || v instanceof Integer) n.put(e.getKey(), ((Number) v).longValue());
            else if (v instanceof Number) n.put(e.getKey(), ((Number) v).doubleValue());
            else if (v instanceof Boolean) n.put(e.getKey(), (Boolean) v);
            else n.put(e.getKey(), String.valueOf(v));
        }
    }

    public static String incident(Building b, Incident in) {
        ObjectNode tenant = tenant(b);
        ObjectNode sc = tenant.putObject("statechange");
        sc.put("@type", "notification");
        sc.put("@variant", in.variant);
        sc.put("@con", in.at);
        // Unlike alarms and messages, incidents always carry a meta object, even an empty one. The
        // notification meta below does the same.
        putAll(sc.putObject("meta"), in.stateMeta);
        ObjectNode cr = sc.putObject("changerecord");
        ObjectNode e = cr.putArray("entities").addObject();
        e.put("name", in.entity);
        e.put("group", in.group);
        e.put("changeType", "DECAY");
        e.put("changeVolume", 0);
        e.put("changeAmount", 0);
        e.putObject("meta").put("message", in.message);
        ObjectNode manager = cr.putObject("entityManager");
        manager.put("@variant", "fleet");
        manager.put("name", b.name);
        manager.put("changeType", "DECAY");
        manager.put("changeAmount", 0);
        // This is created after the statechange, so it follows it in the tenant's key order.
        ObjectNode n = notificationNode(tenant, b, in.message, in.severity, in.at);
        // Where it happened, as a numeric `location` point; only written when
        // the pair passes inRange.
        if (inRange(in.lat, in.lng)) {
            ObjectNode geo = n.putObject("location");
            geo.put("@lat", in.lat);
            geo.put("@lng", in.lng);
        }
        // Context values keep their types, so numbers stay numbers.
        putAll(n.putObject("meta"), in.noteMeta);
        ObjectNode ne = n.putArray("entities").addObject();
        ne.put("name", in.entity);
        ne.put("group", in.group);
        return wrap(tenant);
    }

    private static String wrap(ObjectNode tenant) {
        ObjectNode root = JSON.createObjectNode();
        root.putObject("transmission").putArray("tenants").add(tenant);
        return root.toString();
    }

    // ===== Alarms ==============================================================

    /** An entity a message refers to, with optional meta. */
    public static final class ContextEntity {
        public String name = "", group = "";
        public final Map<String, String> meta = new LinkedHashMap<>();
    }

    /**
     * A point alarm as a notification. Meta comes from the event's own
     * contents (or, failing that, its from/to states); the entity carries the
     * point's own properties, or its object type and instance when none are
     * known, plus operator aliases, impact and operators.
     */
    public static String alarm(Building b, MasterStore master, Db db, Alarm a) {
        ObjectNode tenant = tenant(b);
        ObjectNode n = notificationNode(tenant, b, a.message == null ? "" : a.message,
                severity(a.priority), a.occurredAt);
        // Copied for the same reason: the message may gain from_state/to_state, but the alarm's
        // stored contents must stay as the event gave them.
        ObjectNode meta = a.contents != null && a.contents.size() > 0 ? a.contents.deepCopy()
                : JSON.createObjectNode();
        // Fallback only: alarms without structured contents still carry a
        // from/to state movement.
        if (meta.size() == 0) {
            // Fallback only: this runs only when the alarm brought no contents at all.
            if (a.fromState != null && !a.fromState.isEmpty()) meta.put("from_state", a.fromState);
            if (a.toState != null && !a.toState.isEmpty()) meta.put("to_state", a.toState);
        }
        if (meta.size() > 0) {
            n.set("meta", meta);
        }
        MasterEntry e = master.resolve(a.controller, a.pointType, a.pointInstance);
        long sensorId = e == null ? 0 : e.id;
        ObjectNode entity = n.putArray("entities").addObject();
        entity.put("name", a.entity.trim());
        entity.put("group", group(master, sensorId, a.controller));
        ObjectNode em;
        if (a.properties != null && a.properties.size() > 0) {
            // The point's own properties, exactly as the device reported them.
            em = a.properties.deepCopy();
            entity.set("meta", em);
        } else {
            // Without known properties, identity is the object type and instance.
            em = entity.putObject("meta");
            // The instance is sent as text, just like every other meta value here.
            em.put("object.type_name", a.pointType);
            em.put("object.instance", String.valueOf(a.pointInstance));
        }
        // Operator context the controller has no way to know rides in the same object.
        aliasMeta(db, em, sensorId, a.controller);
        java.util.List<java.util.List<String>> d = details(db, sensorId, a.controller);
        if (!d.get(0).isEmpty()) entity.set("impactEntities", named(d.get(0)));
        // Operators go on the notification itself, while impact stays on the entity. readingEntity
        // puts both on the entity.
        if (!d.get(1).isEmpty()) n.set("actors", named(d.get(1)));
        return wrap(tenant);
    }

    // ===== Messages: operator free text =======================================

    /**
     * A free-text message as a notification, optionally with chosen context
     * meta, the entities it describes, an SOS type, a drill path, attachment
     * names and a location.
     */
    public static String message(Building b, String message, String severity, String sosType,
                                 String path, List<String> attachments, long at) {
        return message(b, message, severity, sosType, path, attachments, at, null, null);
    }

    public static String message(Building b, String message, String severity, String sosType,
                                 String path, List<String> attachments, long at,
                                 Map<String, String> context, List<ContextEntity> entities) {
        // The shorter overloads pass null, which means no context, no entities and no location.
        return message(b, message, severity, sosType, path, attachments, at, context, entities, null, null);
    }

    public static String message(Building b, String message, String severity, String sosType,
                                 String path, List<String> attachments, long at,
                                 Map<String, String> context, List<ContextEntity> entities,
                                 Double lat, Double lng) {
        ObjectNode tenant = tenant(b);
        ObjectNode n = notificationNode(tenant, b, message, severity, at);
        // Same numeric `location` point as an incident, all-or-nothing via inRange.
        if (inRange(lat, lng)) {
            ObjectNode geo = n.putObject("location");
            geo.put("@lat", lat);
            geo.put("@lng", lng);
        }
        // Root meta: the context the caller chose, keys and values as given.
        ObjectNode meta = JSON.createObjectNode();
        if (context != null) {
            // Context keys are written first, so any "sos_type", "path" or "attachments" key in
            // the context is replaced by the values set below.
            for (Map.Entry<String, String> e : context.entrySet()) meta.put(e.getKey(), e.getValue());
        }
        if (entities != null && !entities.isEmpty()) {
            ArrayNode list = n.putArray("entities");
            for (ContextEntity ce : entities) {
                ObjectNode o = list.addObject();
                o.put("name", ce.name);
                o.put("group", ce.group);
                if (!ce.meta.isEmpty()) {
                    ObjectNode em = o.putObject("meta");
                    for (Map.Entry<String, String> e : ce.meta.entrySet()) em.put(e.getKey(), e.getValue());
                }
            }
        }
        if (sosType != null && !sosType.isEmpty()) {
            meta.put("sos_type", sosType);
        }
        // The drill path to the selected item, carried whether or not an entity was chosen.
        if (path != null && !path.trim().isEmpty()) {
            meta.put("path", path.trim());
        }
        // Attachments travel as a comma-separated list of names.
        if (attachments != null && !attachments.isEmpty()) {
            // For example ["a.jpg", "b.pdf"] is sent as "a.jpg, b.pdf".
            meta.put("attachments", String.join(", ", attachments));
        }
        // The root meta is left out entirely when nothing was added.
        if (meta.size() > 0) {
            n.set("meta", meta);
        }
        return wrap(tenant);
    }
}
