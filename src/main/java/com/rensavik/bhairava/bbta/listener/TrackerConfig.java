/*
 * Holds the tracker TCP server settings as an immutable value. The constructor copies the port map
 * into an unmodifiable, insertion-ordered map, and defaults() builds the stock configuration.
 * with() returns a new instance with chosen keys replaced from a loosely typed map, checking each
 * number through number(), which throws IllegalArgumentException naming the key. toMap() writes
 * the same keys with() reads, so with(toMap()) reproduces any settings that lie within those
 * ranges.
 */
package com.rensavik.bhairava.bbta.listener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings for the tracker TCP server.
 */
public final class TrackerConfig {
    /** The default port for each protocol. */
    public static final Map<String, Integer> DEFAULT_PORTS;

    static {
        // Insertion order is kept so iteration over the ports follows this listing; the wrapper
        // below rejects any change.
        final Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        m.put("wialon", 20332);
        m.put("teltonika", 5027);
        m.put("gt06", 5023);
        m.put("queclink", 5004);
        m.put("tk103", 5002);
        m.put("osmand", 5055);
        m.put("nmea", 10110);
        DEFAULT_PORTS = Collections.unmodifiableMap(m);
    }

    /** Default cap on at-once tracker connections. */
    public static final int DEFAULT_MAX_CONNECTIONS = 200;
    /** Default idle time, in seconds. */
    public static final int DEFAULT_IDLE_SECONDS = 300;
    /** Default largest accepted frame, in bytes. */
    public static final int DEFAULT_MAX_FRAME_BYTES = 16 * 1024;
    /** Default limit on unrecognised frames. */
    public static final int DEFAULT_MAX_UNRECOGNISED = 8;

    public final boolean enabled;
    /** Protocol name to port. Port 0 means any free port (OS-assigned). */
    public final Map<String, Integer> ports;
    public final int maxConnections;
    public final int idleSeconds;
    public final int maxFrameBytes;
    public final int maxUnrecognised;

    public TrackerConfig(final boolean enabled, final Map<String, Integer> ports,
                         final int maxConnections, final int idleSeconds, final int maxFrameBytes,
                         final int maxUnrecognised) {
        this.enabled = enabled;
        // The copy keeps the caller's order but is cut off from later changes to the caller's map.
        this.ports = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(ports));
        this.maxConnections = maxConnections;
        this.idleSeconds = idleSeconds;
        this.maxFrameBytes = maxFrameBytes;
        this.maxUnrecognised = maxUnrecognised;
    }

    public static TrackerConfig defaults() {
        return new TrackerConfig(true, DEFAULT_PORTS, DEFAULT_MAX_CONNECTIONS,
                DEFAULT_IDLE_SECONDS, DEFAULT_MAX_FRAME_BYTES, DEFAULT_MAX_UNRECOGNISED);
    }

    /** One value to an int within range; bad values say so instead of vanishing. */
    private static int number(final Object v, final String name, final int min, final int max) {
        final int n;
        try {
            // Numbers are truncated by intValue, so 5027.9 becomes 5027. Anything else is turned
            // to text and trimmed, so " 5004 " parses, while null becomes "null" and fails as not
            // a number.
            n = v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("tracker_server: " + name + " is not a number");
        }
        // Both bounds are inclusive.
        if (n < min || n > max) {
            throw new IllegalArgumentException("tracker_server: " + name + " must be between " + min + " and " + max);
        }
        return n;
    }

    /** A copy with the given keys replaced; absent ones stay. */
    public TrackerConfig with(final Map<String, Object> in) {
        boolean on = enabled;
        Map<String, Integer> p = new LinkedHashMap<String, Integer>(ports);
        int connections = maxConnections;
        int idle = idleSeconds;
        int frame = maxFrameBytes;
        int unrecognised = maxUnrecognised;
        if (in.containsKey("enabled")) {
            final Object v = in.get("enabled");
            // Any other value, including null, false or "yes", turns the server off.
            on = Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v));
        }
        if (in.containsKey("ports")) {
            // Supplying ports replaces the whole map rather than merging into it; a null value
            // leaves it empty.
            p = new LinkedHashMap<String, Integer>();
            final Object v = in.get("ports");
            if (v instanceof Map) {
                final Set<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) v).entrySet();
                for (final Map.Entry<?, ?> e : entries) {
                    // Keys become strings and each value must be a port from 0 to 65535.
                    p.put(String.valueOf(e.getKey()), number(e.getValue(), "port " + e.getKey(), 0, 65535));
                }
            } else if (v instanceof List) {
                for (final Object o : (List<?>) v) {
                    final int port = number(o, "port", 0, 65535);
                    // List entries get generated names, so 5027 becomes "port-5027". Each 0 is
                    // named from the current map size, so [0, 0] gives "port-any-0" and
                    // "port-any-1" and both survive. A repeated nonzero port overwrites its
                    // earlier entry.
                    p.put("port-" + (port == 0 ? "any-" + p.size() : String.valueOf(port)), port);
                }
            } else if (v != null) {
                throw new IllegalArgumentException("tracker_server: ports is a list of numbers or an object name: number");
            }
        }
        if (in.containsKey("max_connections")) {
            connections = number(in.get("max_connections"), "max_connections", 1, 100000);
        }
        if (in.containsKey("idle_seconds")) {
            idle = number(in.get("idle_seconds"), "idle_seconds", 1, 86400);
        }
        if (in.containsKey("max_frame_bytes")) {
            // Frame limits below 64 bytes are refused.
            frame = number(in.get("max_frame_bytes"), "max_frame_bytes", 64, 1048576);
        }
        if (in.containsKey("max_unrecognised")) {
            unrecognised = number(in.get("max_unrecognised"), "max_unrecognised", 1, 100000);
        }
        // Any validation failure above throws before this point, so the instance it was called on
        // is never affected.
        return new TrackerConfig(on, p, connections, idle, frame, unrecognised);
    }

    /** The settings as a map, under the keys with() reads. */
    public Map<String, Object> toMap() {
        final Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("enabled", enabled);
        // This copy is mutable, unlike ports, so a caller can edit it and pass the map back
        // through with().
        m.put("ports", new LinkedHashMap<String, Integer>(ports));
        m.put("max_connections", maxConnections);
        m.put("idle_seconds", idleSeconds);
        m.put("max_frame_bytes", maxFrameBytes);
        m.put("max_unrecognised", maxUnrecognised);
        return m;
    }
}
