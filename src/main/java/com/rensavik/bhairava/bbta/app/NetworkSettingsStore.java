package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-network settings and the tenant's chosen PROFILE of this listener.
 *
 * <p>The settings are kept as one JSON record; patches are validated and
 * merged into it. Which discovery probes run is decided by this record.
 *
 * <p>{@code bacnet_whois} is the broadcast BACnet probe.
 */
public final class NetworkSettingsStore {

    /**
     * The whole settings record lives under this one key.
     */
    public static final String KEY = "network.settings";

    /** Discovery actions the operator can enable, keyed for the wire. */
    public static final List<String> PROBES =
            Arrays.asList("bacnet_whois", "modbus_identify", "mqtt_subscribe", "network_walk", "obd_dongle");
    /** The connection profiles a tenant may choose: full (the
     *  default — probes without an explicit flag run) and listen
     *  (probes without an explicit flag do not run). */
    public static final List<String> PROFILES = Arrays.asList("full", "listen");
    public static final String BACNET_WHOIS = "bacnet_whois";

    private static final ObjectMapper JSON = new ObjectMapper();

    private NetworkSettingsStore() {
    }

    /** The stored settings, parsed; empty when missing or unreadable. */
    public static Map<String, Object> read(Db db) {
        // A missing key reads as empty text, so it gives an empty map.
        String v = db.get(KEY, "");
        if (v.trim().isEmpty())
            return new LinkedHashMap<>();
        try {
            Object o = JSON.readValue(v, Object.class);
            // A stored JSON array or scalar also reads as empty settings.
            return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    private static void write(Db db, Map<String, Object> m) {
        try {
            db.set(KEY, JSON.writeValueAsString(m));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        // A non-map value under the key is overwritten in the parent by a fresh map.
        Object o = parent.get(key);
        if (!(o instanceof Map)) {
            o = new LinkedHashMap<String, Object>();
            parent.put(key, o);
        }
        return (Map<String, Object>) o;
    }

    /** Validate a settings map; returns a reason or null. */
    @SuppressWarnings("unchecked")
    private static String check(Map<String, Object> m) {
        Object p = m.get("profile");
        // A null profile passes, because merging a null removes the stored profile.
        if (p != null && !PROFILES.contains(String.valueOf(p)))
            return "The profile must be full or listen.";
        Object pr = m.get("probes");
        // Only probe names are checked here; their values are not.
        if (pr instanceof Map)
            for (Object k : ((Map<Object, Object>) pr).keySet())
                if (!PROBES.contains(String.valueOf(k)))
                    return "Unknown probe " + k + " (" + PROBES + ").";
        Object ts = m.get("tracker_server");
        if (ts instanceof Map<?, ?>) {
            Map<String, Object> t = (Map<String, Object>) ts;
            // Ports come as a map or a list; any other form is not checked.
            Object ports = t.get("ports");
            Collection<?> portValues = ports instanceof Map ? ((Map<?, ?>) ports).values()
                    : ports instanceof Collection ? (Collection<?>) ports : Collections.emptyList();
            for (Object v : portValues) {
                try {
                    // Numbers are truncated (80.7 is 80) and text is trimmed (" 443 " is 443).
                    int n = v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
                    if (n < 0 || n > 65535)
                        return "A tracker port must be between 0 and 65535.";
                } catch (NumberFormatException e) {
                    return "A tracker port must be a number.";
                }
            }
            // These must already be JSON numbers; the text "10" is refused.
            for (String n : Arrays.asList("max_connections", "idle_seconds", "max_frame_bytes", "max_unrecognised"))
                if (t.get(n) != null && !(t.get(n) instanceof Number))
                    return "The tracker server setting " + n + " must be a number.";
        }
        return null;
    }

    /** Merge a patch into the stored settings. */
    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> into, Map<String, Object> patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            Object v = e.getValue();
            // A null value deletes the key instead of storing null.
            if (v == null)
                into.remove(e.getKey());
            else if (v instanceof Map && !"ports".equals(e.getKey()) && ("probes".equals(e.getKey())
                    || "networks".equals(e.getKey()) || "tracker_server".equals(e.getKey())
                    || "connectors".equals(e.getKey()) || into.get(e.getKey()) instanceof Map))
                mergeInto(child(into, e.getKey()), (Map<String, Object>) v);
            else
                into.put(e.getKey(), v);
        }
    }

    /** Apply a patch; null when valid. */
    @SuppressWarnings("unchecked")
    public static String update(Db db, Map<String, Object> patch) {
        // Every check runs before reading, so a patch with any bad entry writes nothing.
        String bad = check(patch);
        if (bad != null)
            return bad;
        // Each per-network entry is held to the same rules as the top level.
        Object nets = patch.get("networks");
        if (nets instanceof Map)
            for (Object n : ((Map<String, Object>) nets).values())
                if (n instanceof Map && (bad = check((Map<String, Object>) n)) != null)
                    return bad;
        Map<String, Object> now = read(db);
        mergeInto(now, patch);
        // The merged record replaces the stored one in full.
        write(db, now);
        return null;
    }

    /** A settings PATCH body from one network's panel fields. */
    public static Map<String, Object> forNetwork(String id, JsonNode b) {
        Map<String, Object> one = new LinkedHashMap<>();
        // A value that is not boolean true, or the text "true", becomes false.
        for (String k : Arrays.asList("enabled", "paused", "mirror"))
            if (b.has(k))
                one.put(k, b.path(k).asBoolean(false));
        if (b.has("profile"))
            one.put("profile", b.path("profile").isNull() ? null : b.path("profile").asText(""));
        if (b.has("probes"))
            one.put("probes", JSON.convertValue(b.get("probes"), Map.class));
        Map<String, Object> nets = new LinkedHashMap<>();
        // The patch has the form networks.{id}.{fields}, which mergeInto merges per key.
        nets.put(id, one);
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("networks", nets);
        return patch;
    }

    /** The stored settings with the profile defaulted to "full". */
    public static Map<String, Object> forListener(Db db) {
        Map<String, Object> m = read(db);
        // The default goes only into the returned map; it is not written back.
        if (!(m.get("profile") instanceof String))
            m.put("profile", "full");
        return m;
    }

    /** This listener's connection profile — "full" (the default) or "listen". */
    public static String profile(Db db) {
        return String.valueOf(forListener(db).get("profile"));
    }

    /** Whether a probe runs for this listener. A global probe flag
     *  decides; without one the profile decides. */
    public static boolean probe(Db db, String name) {
        Map<String, Object> m = forListener(db);
        Object pr = m.get("probes");
        // Only the listener-wide probes map is consulted; true or "true" in any case enables, any
        // other flag disables.
        if (pr instanceof Map && ((Map<?, ?>) pr).get(name) != null)
            return Boolean.parseBoolean(String.valueOf(((Map<?, ?>) pr).get(name)));
        // Default by profile: full runs it, listen does not.
        return !"listen".equals(m.get("profile"));
    }
}
