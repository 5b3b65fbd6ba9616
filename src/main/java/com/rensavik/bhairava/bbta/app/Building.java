package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The building of this setup: key, name, kind, Fixed/Fleet, the cluster path, the address,
 *  coordinates and the custom values. Stored in the key-value table; the type follows the
 *  working path: Fleet iff the path is of the Fleet type. */
public final class Building {

    /**
     * Text fields default to "" so save never writes a null.
     */
    public String key = "";
    public String name = "";
    public String kind = "";
    /**
     * Always overwritten by load from the working path; fromJson leaves it at "Fixed".
     */
    public String type = "Fixed";
    public String cluster = "";
    public String address = "";
    /**
     * null means no coordinate was given.
     */
    public Double lat;
    public Double lng;
    public java.util.Map<String, String> custom = new java.util.LinkedHashMap<>();
    /** The layout sub-variant (empty = main variant). */
    public String subvariant = "";

    /** The custom-values settings key. */
    public static final String CUSTOM_KEY = "building.custom_values";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Holds {raw text, parsed map} in one array, so one volatile read always sees a matching pair.
     */
    private static volatile Object[] lastCustom;

    public static Building load(Db db) {
        Building b = new Building();
        b.key = db.get("building.key", "");
        b.name = db.get("building.name", "");
        b.kind = db.get("building.kind", "");
        // Fixed/Fleet follows the working path, not a stored choice.
        b.type = "Fleet".equals(TenantKinds.typeOf(db)) ? "Fleet" : "Fixed";
        b.cluster = db.get("building.cluster", "");
        b.address = db.get("building.address", "");
        b.lat = number(db.get("building.lat", ""));
        b.lng = number(db.get("building.lng", ""));
        b.custom = loadCustom(db);
        b.subvariant = TenantKinds.subvariantOf(db);
        return b;
    }

    /** Reads the custom values; a damaged setting reads as no values. The last parse is cached,
     *  keyed by the raw text, so it is rebuilt only when the setting itself changes. A copy is
     *  returned, so callers may keep or change their own. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> loadCustom(Db db) {
        var out = new LinkedHashMap<String, String>();
        String text = db.get(CUSTOM_KEY, "");
        // An empty setting means no values and is not cached.
        if (text.isEmpty()) return out;
        Object[] last = lastCustom;
        if (last != null && text.equals(last[0])) {
            Map<String, String> known = (Map<String, String>) last[1];
            // A copy, so a caller changing its map never changes the cache.
            return new LinkedHashMap<>(known);
        }
        try {
            for (JsonNode n : MAPPER.readTree(text)) {
                // Entries without a name are skipped; a repeated name keeps its first position and
                // its last value.
                String name = n.path("name").asText("").trim();
                if (!name.isEmpty()) out.put(name, n.path("value").asText(""));
            }
        } catch (Exception ignored) {
            // Damaged text is not cached, so it is parsed again on every call.
            return new LinkedHashMap<>();
        }
        // The cache keeps its own copy, separate from the map returned.
        lastCustom = new Object[]{text, new LinkedHashMap<>(out)};
        return out;
    }

    /** Parses and validates custom values from an input list: every name given, names unique
     *  ignoring case and trimmed, none of the reserved names, names up to 100 and values up to
     *  1000 characters. Anything that is not a list is rejected. */
    public static Map<String, String> customFromJson(JsonNode list, java.util.Collection<String> reserved) {
        var out = new LinkedHashMap<String, String>();
        var seen = new java.util.HashSet<String>();
        var taken = new java.util.HashSet<String>();
        for (String r : reserved) taken.add(r.toLowerCase(java.util.Locale.ROOT));
        // Missing or null input means no values; any other non-list is rejected.
        if (list != null && !list.isMissingNode() && !list.isNull() && !list.isArray()) {
            throw new IllegalArgumentException("The custom values could not be read.");
        }
        if (list != null && list.isArray()) {
            for (JsonNode n : list) {
                String name = n.path("name").asText("").trim();
                // Values are trimmed too, and both limits apply to the trimmed text.
                String value = n.path("value").asText("").trim();
                if (name.isEmpty()) throw new IllegalArgumentException("Every custom value needs a name.");
                if (name.length() > 100 || value.length() > 1000) {
                    throw new IllegalArgumentException("A name can be up to 100 characters and a value up to 1000.");
                }
                String lower = name.toLowerCase(java.util.Locale.ROOT);
                // Checked before duplicates, so a reserved name given twice is reported as
                // reserved.
                if (taken.contains(lower)) {
                    throw new IllegalArgumentException("The name " + name + " is reserved. Please use another name.");
                }
                // Case-insensitive: "Door" and "door" clash, but the stored name keeps the case
                // given.
                if (!seen.add(lower)) {
                    throw new IllegalArgumentException("The name " + name + " is used more than once. Names must be different.");
                }
                out.put(name, value);
            }
        }
        return out;
    }

    /** Persists validated custom values. */
    public static void saveCustom(Db db, Map<String, String> custom) {
        var list = new ArrayList<Map<String, String>>();
        for (var e : custom.entrySet()) {
            var m = new LinkedHashMap<String, String>();
            m.put("name", e.getKey());
            m.put("value", e.getValue());
            list.add(m);
        }
        try {
            // No values are stored as "", which loadCustom reads back as an empty map.
            db.set(CUSTOM_KEY, list.isEmpty() ? "" : MAPPER.writeValueAsString(list));
        } catch (IOException e) { // unreachable for a list of strings
            throw new IllegalStateException("custom values could not be written", e);
        }
    }

    /**
     * Type, custom values and subvariant are not written here.
     */
    public void save(Db db) {
        db.set("building.key", key);
        db.set("building.name", name);
        db.set("building.kind", kind);
        // type is not written: it is derived from the path.
        db.set("building.cluster", cluster);
        db.set("building.address", address);
        db.set("building.lat", lat == null ? "" : String.valueOf(lat));
        db.set("building.lng", lng == null ? "" : String.valueOf(lng));
    }

    /** Builds from API/UI fields; missing numbers stay null. Type, custom values and subvariant
     *  are not read here. */
    public static Building fromJson(JsonNode n) {
        Building b = new Building();
        b.key = n.path("key").asText("").trim();
        b.name = n.path("name").asText("").trim();
        b.kind = n.path("kind").asText("").trim();
        // type is not taken from the UI: it is derived from the path.
        b.cluster = n.path("cluster").asText("").trim();
        b.address = n.path("address").asText("").trim();
        b.lat = number(n.path("lat").asText(""));
        b.lng = number(n.path("lng").asText(""));
        return b;
    }

    /** Building keys may use letters, digits, dot, dash and underscore only. */
    private static final java.util.regex.Pattern KEY_SHAPE = java.util.regex.Pattern.compile("[A-Za-z0-9._-]+");

    /** The error text to show the user, or null when the building is valid. Cluster, address and
     *  coordinates are optional. */
    public String problem() {
        if (key.isEmpty() || name.isEmpty() || kind.isEmpty()) {
            return "Building key, name and kind are required.";
        }
        if (!KEY_SHAPE.matcher(key).matches()) {
            return "Building key may use letters, digits, dot, dash and underscore only.";
        }
        // Both or neither; the range check below relies on lng being set whenever lat is.
        if ((lat == null) != (lng == null)) {
            return "Give both latitude and longitude, or neither.";
        }
        // Bounds are inclusive: 90 is accepted, 90.5 is not.
        if (lat != null && (lat < -90 || lat > 90 || lng < -180 || lng > 180)) {
            return "Latitude must be between -90 and 90 and longitude between -180 and 180.";
        }
        return null;
    }

    /**
     * Only the required fields; unlike problem(), the key's shape is not checked.
     */
    public boolean complete() {
        return !key.isEmpty() && !name.isEmpty() && !kind.isEmpty();
    }

    /** The shape the UI forms read, in the order of the scalar fields above; custom values and
     *  subvariant are not in it. */
    public Map<String, Object> toMap() {
        var m = new LinkedHashMap<String, Object>();
        m.put("key", key);
        m.put("name", name);
        m.put("kind", kind);
        m.put("cluster", cluster);
        m.put("address", address);
        m.put("lat", lat);
        m.put("lng", lng);
        return m;
    }

    /**
     * Blank or unparseable text reads as null, e.g. "abc" gives no coordinate.
     */
    private static Double number(String text) {
        try {
            return text == null || text.trim().isEmpty() ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
