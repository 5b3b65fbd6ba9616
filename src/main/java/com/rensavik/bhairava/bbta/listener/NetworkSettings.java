package com.rensavik.bhairava.bbta.listener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/// The scanner settings: which networks are on, paused or mirrored, their per-probe overrides and
/// profiles, connector switches and tracker-server settings. A profile names a default row of which
/// probes may run on a network; explicit per-probe settings override it. Private networks start off
/// until explicitly enabled.
public final class NetworkSettings {

    /// Probes settable per network.
    public static final String BACNET_WHOIS = "bacnet_whois";
    public static final String MODBUS_IDENTIFY = "modbus_identify";
    public static final String MQTT_SUBSCRIBE = "mqtt_subscribe";
    public static final String NETWORK_WALK = "network_walk";
    public static final String OBD_DONGLE = "obd_dongle";
    /// The fixed probe set.
    public static final List<String> PROBES = Collections.unmodifiableList(Arrays.asList(
            BACNET_WHOIS, MODBUS_IDENTIFY, MQTT_SUBSCRIBE, NETWORK_WALK, OBD_DONGLE));

    /// Profiles: names for the default row of which probes may run on a network. Per-probe overrides,
    /// global or per-network, win over it.
    public static final String FULL = "full";
    public static final String LISTEN = "listen";
    public static final List<String> PROFILES = Collections.unmodifiableList(
            Arrays.asList(FULL, LISTEN));

    private static final class Entry {
        volatile Boolean enabled;
        volatile Boolean paused;
        volatile Boolean mirror;
        volatile String profile;
        final Map<String, Boolean> probes = new ConcurrentHashMap<>();
    }

    /// Tells whether a network is private.
    public interface Kinds { boolean isPrivate(String networkId); }

    public static boolean privateId(String id) { return id != null && id.startsWith("private:"); }

    /// Runs on every settings change.
    private volatile Runnable onChange;
    public void onChange(Runnable r) { onChange = r; }
    /// Whether a name is one of the known probes.
    public static boolean probeKnown(String name) { return PROBES.contains(name); }
    /// Whether a profile honors a probe: its own row, nothing beside. Explicit per-probe settings
    /// override it at the lookup, not here.
    public static boolean profileAllows(String profile, String probe) {
        // Unknown probe names are false before any profile row is consulted.
        return PROBES.contains(probe) && ProbeDefaults.row(profile).allows(probe);
    }
    /// Whether a named connector is switched on.
    public boolean connector(String kind) {
        Boolean set = connectors.get(kind);
        // Only an explicit false switches a connector off.
        return set == null || set;
    }

    /// The tracker-server settings. Replaced whole, never edited in place.
    private volatile TrackerConfig tracker = TrackerConfig.defaults();

    private final Map<String, Entry> networks = new ConcurrentHashMap<>();
    private final Map<String, Boolean> probes = new ConcurrentHashMap<>();
    /// Global connector switches by name. Absent means on.
    private final Map<String, Boolean> connectors = new ConcurrentHashMap<>();
    private volatile String profile = FULL;

    public TrackerConfig tracker() { return tracker; }

    /// The global default profile: a network with no profile of its own leans on it.
    public String profile() { return profile; }

    /// Whether a network is on. Explicit choices win; an unset private id is off, the rest on.
    public boolean enabled(String networkId) {
        Entry e = networks.get(networkId);
        if (e != null && e.enabled != null) return e.enabled;
        // Unset private ids ("private:" prefix) are off and all others are on, even with no entry
        // at all.
        return !privateId(networkId);
    }
    public boolean explicitlyEnabled(String networkId) { Entry e = networks.get(networkId); return e != null && e.enabled != null; }
    public boolean paused(String networkId) { Entry e = networks.get(networkId); return e != null && e.paused != null && e.paused; }
    /**
     * Mirror is on unless explicitly set false.
     */
    public boolean mirror(String networkId) { Entry e = networks.get(networkId); return e == null || e.mirror == null || e.mirror; }

    /// Whether a named probe may run on a network: the network's own flag, then the network's profile,
    /// then the global flag, then the global profile.
    public boolean probe(String networkId, String name) {
        // Lookup order. A network flag wins outright. Next, a network profile decides without
        // consulting global flags. Then the global flag, then the global profile.
        Entry e = networks.get(networkId);
        if (e != null) {
            Boolean v = e.probes.get(name);
            if (v != null) return v;
            // With a profile set, global per-probe flags are never reached for this network.
            if (e.profile != null) return profileAllows(e.profile, name);
        }
        Boolean g = probes.get(name);
        if (g != null) return g;
        return profileAllows(profile, name);
    }

    /// True when the probe may run on any enabled network among the given ones.
    public boolean probeAnywhere(Iterable<String> networkIds, String name) {
        for (String id : networkIds) if (enabled(id) && probe(id, name)) return true;
        return false;
    }
    /// Every probe with its effective value for a network.
    public Map<String, Boolean> probes(String networkId) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (String p : PROBES) out.put(p, probe(networkId, p));
        return out;
    }

    private Entry entry(String networkId) {
        Entry e = networks.get(networkId);
        if (e == null) { e = new Entry(); networks.put(networkId, e); }
        return e;
    }
    public void setEnabled(String networkId, boolean on) { entry(networkId).enabled = on; changed(); }
    public void setPaused(String networkId, boolean on) { entry(networkId).paused = on; changed(); }
    public void setMirror(String networkId, boolean on) { entry(networkId).mirror = on; changed(); }

    /// Sets the global default profile after checking it is known.
    public void setProfile(String p) {
        if (!PROFILES.contains(p)) throw new IllegalArgumentException("unknown profile " + p + " (full or listen)");
        this.profile = p; changed();
    }

    /**
     * Runs on the caller's thread after the change is stored. With no listener set it does
     * nothing.
     */
    private void changed() { Runnable r = onChange; if (r != null) r.run(); }

    /**
     * Maps Boolean true, "true" and "1" to true, and any other non-null value to false. Null stays
     * null, meaning unset.
     */
    private static Boolean flag(Object v) { return v == null ? null : (Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v))); }

    /// Applies a map of probe flags: an explicit null clears an override. Unknown probe names are
    /// rejected, naming the set.
    private static void probeMap(Object o, Map<String, Boolean> into) {
        if (!(o instanceof Map)) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            String name = String.valueOf(e.getKey());
            if (!probeKnown(name))
                throw new IllegalArgumentException("unknown probe " + name + " (" + PROBES + ")");
            if (e.getValue() == null) into.remove(name);
            else into.put(name, Boolean.TRUE.equals(e.getValue()) || "true".equals(String.valueOf(e.getValue())) || "1".equals(String.valueOf(e.getValue())));
        }
    }

    /// Applies a partial settings map: {profile, probes, connectors, tracker_server, networks:{id:{enabled,
    /// paused,mirror,profile,probes}}}. Absent keys keep their values.
    public void merge(Map<String, Object> m) {
        // A non-string profile value is ignored rather than rejected.
        if (m.get("profile") instanceof String) {
            String p = (String) m.get("profile");
            if (!PROFILES.contains(p)) throw new IllegalArgumentException("unknown profile " + p + " (full or listen)");
            this.profile = p;
        }
        // An unknown probe or profile throws partway through. Keys applied before it stay applied,
        // and changed() does not run.
        probeMap(m.get("probes"), probes);
        if (m.get("connectors") instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) m.get("connectors")).entrySet()) {
                // A null switch removes the entry, returning the connector to on.
                if (e.getValue() == null) connectors.remove(String.valueOf(e.getKey()));
                else connectors.put(String.valueOf(e.getKey()), flag(e.getValue()));
            }
        if (m.get("tracker_server") instanceof Map)
            tracker = tracker.with((Map<String, Object>) m.get("tracker_server"));
        if (m.get("networks") instanceof Map) {
            for (Map.Entry<String, Object> n : ((Map<String, Object>) m.get("networks")).entrySet()) {
                // Non-map values are skipped without creating an entry.
                if (!(n.getValue() instanceof Map)) continue;
                Map<String, Object> em = (Map<String, Object>) n.getValue();
                // Even an empty map creates the entry, so the network then shows in known() and
                // toMap().
                Entry e = entry(n.getKey());
                if (em.containsKey("enabled")) e.enabled = flag(em.get("enabled"));
                if (em.containsKey("paused")) e.paused = flag(em.get("paused"));
                if (em.containsKey("mirror")) e.mirror = flag(em.get("mirror"));
                if (em.containsKey("profile")) {
                    // An explicit null clears the network's profile, so lookup falls through to
                    // the global flag and profile.
                    String p = em.get("profile") == null ? null : String.valueOf(em.get("profile"));
                    if (p != null && !PROFILES.contains(p)) throw new IllegalArgumentException("unknown profile " + p + " (full or listen)");
                    e.profile = p;
                }
                probeMap(em.get("probes"), e.probes);
            }
        }
        changed();
    }

    /// Loads settings from a JSON settings document and merges them in.
    public void load(File file) throws IOException {
        Object parsed = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) throw new IOException("not a JSON object");
        Map<String, Object> m = (Map<String, Object>) parsed;
        merge(m);
    }

    /**
     * A copy, so later additions do not show through.
     */
    public Set<String> known() { return new LinkedHashSet<>(networks.keySet()); }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("profile", profile);
        out.put("probes", new LinkedHashMap<>(probes));
        out.put("tracker_server", tracker.toMap());
        out.put("connectors", new LinkedHashMap<>(connectors));
        Map<String, Object> nets = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> n : networks.entrySet()) {
            Entry e = n.getValue();
            Map<String, Object> m = new LinkedHashMap<>();
            if (e.enabled != null) m.put("enabled", e.enabled);
            if (e.paused != null) m.put("paused", e.paused);
            if (e.mirror != null) m.put("mirror", e.mirror);
            if (e.profile != null) m.put("profile", e.profile);
            if (!e.probes.isEmpty()) m.put("probes", new LinkedHashMap<>(e.probes));
            // Networks with no explicit fields are still written, as an empty map.
            nets.put(n.getKey(), m);
        }
        out.put("networks", nets);
        return out;
    }
    public List<String> enabledIds() {
        List<String> out = new ArrayList<>();
        // Only an explicit true counts. Public networks that are on by default are not listed.
        for (Map.Entry<String, Entry> n : networks.entrySet()) if (Boolean.TRUE.equals(n.getValue().enabled)) out.add(n.getKey());
        return out;
    }
}
