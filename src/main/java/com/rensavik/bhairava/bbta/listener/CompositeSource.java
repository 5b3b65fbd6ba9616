package com.rensavik.bhairava.bbta.listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * The sources the listener actually runs: the host's own socket source, plus one source per
 * private network that is offered by an endpoint and enabled in the settings.
 *
 * <p>Destination addresses are checked against the joined networks' subnets and broadcasts: a
 * match is sent through that private network, anything else through the host's sockets.
 */
public final class CompositeSource implements PacketSource, DatagramPort {
    private final SocketSource real;
    private final PrivateNetworks discovery;
    private final NetworkSettings settings;
    private final long pollMs;
    /**
     * Keyed by the raw id. The settings use privateId(raw) instead.
     */
    private final Map<String, PrivateSource> joined = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> offered = new ConcurrentHashMap<>();
    /**
     * The "host:port" endpoint each joined network came through, so a later look keeps using the
     * same endpoint.
     */
    private final Map<String, String> via = new ConcurrentHashMap<>();
    /** The last mirror state actually applied per private network (absent = never applied). */
    private final Map<String, Boolean> spanned = new ConcurrentHashMap<>();
    /** "id@endpoint" duplicate offers already reported, so each is logged once. */
    private final Set<String> duplicates = ConcurrentHashMap.newKeySet();
    private final Object wake = new Object();
    /**
     * Guarded by `wake`. It keeps a wake() that arrives while look() runs from being lost before
     * the wait.
     */
    private boolean woken;
    private volatile Set<Integer> ports;
    private volatile Sink sink;
    private volatile AtomicBoolean stopFlag;
    private volatile BiConsumer<String, PrivateNetwork> onJoin;
    // Invoked after each look for private networks.
    private volatile Runnable onLook;

    public CompositeSource(SocketSource real, Set<Integer> ports, PrivateNetworks discovery,
                           NetworkSettings settings, long pollMs) {
        this.real = real;
        this.ports = new TreeSet<>(ports);
        this.discovery = discovery;
        this.settings = settings == null ? new NetworkSettings() : settings;
        this.pollMs = pollMs;
        // Any settings change triggers an immediate look.
        this.settings.onChange(this::wake);
    }

    public NetworkSettings settings() {
        return settings;
    }

    public void onJoin(BiConsumer<String, PrivateNetwork> f) {
        this.onJoin = f;
    }

    public void onLook(Runnable r) {
        this.onLook = r;
    }

    /** Look again without waiting for the poll interval. */
    public void wake() {
        synchronized (wake) {
            woken = true;
            wake.notifyAll();
        }
    }

    /** IPv4 as a number, or -1 when the text is not an address. */
    static long address(String ip) {
        String[] p = ip.split("\\.");
        if (p.length != 4) return -1;
        long a = 0;
        for (String x : p) {
            int v;
            try {
                v = Integer.parseInt(x);
            } catch (NumberFormatException e) {
                return -1;
            }
            if (v < 0 || v > 255) return -1;
            a = (a << 8) | v;
        }
        return a;
    }

    /** Is this address inside this CIDR? */
    static boolean within(String ip, String subnet) {
        int slash = subnet.indexOf('/');
        if (slash < 0) return false;
        long a = address(ip);
        long n = address(subnet.substring(0, slash));
        int prefix = Integer.parseInt(subnet.substring(slash + 1));
        long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        return a >= 0 && n >= 0 && (a & mask) == (n & mask);
    }

    /** The private network a destination address belongs to, or null for the host's networks. */
    public PrivateNetwork networkFor(String ip) {
        PrivateSource v = sourceFor(ip);
        return v == null ? null : v.network();
    }

    private PrivateSource sourceFor(String ip) {
        for (PrivateSource v : joined.values()) {
            // The first joined network that matches wins. Its lease broadcast is routed there even
            // when it lies outside the subnet.
            if (within(ip, v.network().lease().subnet) || ip.equals(v.network().lease().broadcast)) {
                return v;
            }
        }
        return null;
    }

    /** The id a private network wears toward the web console and the settings. */
    public static String privateId(String rawId) {
        return "private:" + rawId;
    }

    /** Everything the host has and every private network offered, with the state behind each line. */
    public List<Map<String, Object>> networks() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : RealNetworks.list()) {
            String id = String.valueOf(m.get("id"));
            // "excluded" is always the negation of "enabled".
            m.put("enabled", settings.enabled(id));
            m.put("excluded", !settings.enabled(id));
            m.put("paused", settings.paused(id));
            // A mirror only exists on private networks.
            m.put("mirror", false);
            m.put("probes", settings.probes(id));
            out.add(m);
        }
        for (Map<String, Object> o : offered.values()) {
            String raw = String.valueOf(o.get("id"));
            String id = privateId(raw);
            PrivateSource v = joined.get(raw);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("kind", "private");
            m.put("name", o.get("name") != null && !String.valueOf(o.get("name")).isEmpty()
                    ? String.valueOf(o.get("name")) : raw);
            m.put("ip", v == null ? "" : v.network().lease().ip);
            m.put("subnet", String.valueOf(o.get("subnet")));
            m.put("broadcast", String.valueOf(o.get("broadcast")));
            m.put("up", v != null && !v.network().down());
            m.put("enabled", settings.enabled(id));
            m.put("excluded", !settings.enabled(id));
            m.put("paused", settings.paused(id));
            m.put("joined", v != null);
            m.put("mirror_offered", Boolean.TRUE.equals(o.get("mirror")));
            m.put("mirror", Boolean.TRUE.equals(spanned.get(raw)));
            m.put("endpoint", String.valueOf(o.get("endpoint")));
            m.put("probes", settings.probes(id));
            out.add(m);
        }
        return out;
    }

    /**
     * Synchronized so that overlapping looks cannot join the same network twice.
     */
    synchronized void look() {
        List<Map<String, Object>> list = discovery == null ? new ArrayList<>() : discovery.discover();
        // One private network can be offered by more than one endpoint. Only one offer is used:
        // the one of the endpoint already in use, otherwise the first; the others are logged once.
        Map<String, List<Map<String, Object>>> offers = new LinkedHashMap<>();
        for (Map<String, Object> n : list) {
            List<Map<String, Object>> same = offers.get(String.valueOf(n.get("id")));
            if (same == null) {
                same = new ArrayList<>();
                offers.put(String.valueOf(n.get("id")), same);
            }
            same.add(n);
        }
        Set<String> present = new LinkedHashSet<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : offers.entrySet()) {
            String id = entry.getKey();
            Map<String, Object> n = entry.getValue().get(0);
            String held = via.get(id);
            for (Map<String, Object> other : entry.getValue()) {
                // The offer from the endpoint already in use replaces the first one.
                if (held != null && held.equals(String.valueOf(other.get("endpoint")))) {
                    n = other;
                }
            }
            for (Map<String, Object> other : entry.getValue()) {
                // Identity comparison. Each ignored "id@endpoint" is logged once for the life of
                // this source.
                if (other != n && duplicates.add(id + "@" + other.get("endpoint"))) {
                    Log.info("private network " + id + " is also offered by endpoint " + other.get("endpoint")
                            + "; the offer of endpoint " + n.get("endpoint") + " is used and this one is ignored");
                }
            }
            present.add(id);
            // Disabled networks are still recorded as offered, so networks() lists them.
            offered.put(id, n);

            String key = privateId(id);
            PrivateSource now = joined.get(id);
            if (!settings.enabled(key)) {
                if (now != null) leave(id);
                continue;
            }
            if (now != null) {
                applySpan(id, now, n);
                continue;
            }
            String up = String.valueOf(n.get("endpoint"));
            // The port is taken after the last colon. An endpoint without a colon throws here, is
            // logged, and is tried again on the next look.
            int colon = up.lastIndexOf(':');
            try {
                PrivateNetwork net = PrivateNetwork.join(up.substring(0, colon),
                        Integer.parseInt(up.substring(colon + 1)), id, 3000);
                PrivateSource v = new PrivateSource(net, ports);
                joined.put(id, v);
                via.put(id, up);
                Log.info("joined private network " + n.get("name") + " " + net.lease().subnet
                        + " as " + net.lease().ip + " through endpoint " + up);
                BiConsumer<String, PrivateNetwork> f = onJoin;
                if (f != null) f.accept(id, net);
                applySpan(id, v, n);
                Thread t = new Thread(() -> {
                    try {
                        Sink s = sink;
                        AtomicBoolean stop = stopFlag;
                        // Before run() has set the sink, the thread ends at once, and the network
                        // is removed and joined again on a later look.
                        if (s != null && stop != null) v.run(s, stop);
                    } catch (java.io.IOException e) {
                        Log.info("private network " + id + ": " + e.getMessage());
                    }
                    // Conditional remove, so a newer join under the same id is not undone.
                    if (joined.remove(id, v)) {
                        via.remove(id, up);
                        spanned.remove(id);
                    }
                }, "bbta-private-" + id);
                t.setDaemon(true);
                t.start();
            } catch (java.io.IOException | RuntimeException e) {
                Log.info("private network " + id + " could not be joined: " + e.getMessage());
            }
        }
        // Networks that are no longer offered are left.
        for (String id : new ArrayList<>(offered.keySet())) {
            if (!present.contains(id)) {
                offered.remove(id);
                leave(id);
            }
        }
        Runnable r = onLook;
        if (r != null) r.run();
    }

    private void leave(String id) {
        PrivateSource v = joined.remove(id);
        via.remove(id);
        spanned.remove(id);
        if (v != null) {
            v.close();
            Log.info("left private network " + id);
        }
    }

    /**
     * Switches the mirror of a private network to the effective value (the endpoint's offer AND
     * the operator's setting) when it differs from what was last applied; a network never
     * switched is left alone while the mirror is not wanted.
     */
    private void applySpan(String id, PrivateSource v, Map<String, Object> offer) {
        boolean offeredSpan = Boolean.TRUE.equals(offer.get("mirror"))
                || v.network().lease().mirror;
        boolean want = offeredSpan && settings.mirror(privateId(id));
        Boolean now = spanned.get(id);
        // Never applied and not wanted: no call. Otherwise the mirror is switched only when the
        // wanted state differs from the last applied one.
        if (now == null ? !want : now.booleanValue() == want) {
            return;
        }
        try {
            v.network().span(want);
            // Recorded only on success, so a failed switch is retried on the next look.
            spanned.put(id, want);
        } catch (java.io.IOException e) {
            Log.info("the mirror of private network " + id + " could not be switched "
                    + (want ? "on" : "off") + ": " + e.getMessage());
        }
    }

    @Override
    public void run(Sink s, AtomicBoolean stop) throws java.io.IOException {
        this.sink = s;
        this.stopFlag = stop;
        Thread looker = new Thread(() -> {
            while (!stop.get()) {
                try {
                    look();
                } catch (RuntimeException e) {
                    Log.info("looking for private networks failed: " + e.getMessage());
                }
                synchronized (wake) {
                    try {
                        if (!woken) {
                            // Sleeps up to pollMs; wake() ends the wait early.
                            wake.wait(pollMs);
                        }
                        woken = false;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "bbta-network-sources");
        looker.setDaemon(true);
        looker.start();
        // Blocks this thread until the host source returns. The looker runs beside it.
        real.run(s, stop);
    }

    @Override
    public List<Integer> ports() {
        return real.ports();
    }

    @Override
    public void setPorts(Set<Integer> wanted) throws java.io.IOException {
        real.setPorts(wanted);
        // Updated only after the host's sockets accepted the ports. If that call throws, the
        // private sources keep their old ports.
        this.ports = new TreeSet<>(wanted);
        for (PrivateSource v : joined.values()) {
            v.setPorts(wanted);
        }
    }

    @Override
    public int send(Integer fromPort, InetSocketAddress to, byte[] payload) throws java.io.IOException {
        PrivateSource v = sourceFor(to.getHostString());
        if (v != null) {
            return v.send(fromPort, to, payload);
        }
        return real.send(fromPort, to, payload);
    }

    @Override
    public boolean loopbackOnly() {
        return real.loopbackOnly();
    }

    @Override
    public List<String> broadcastAddresses() {
        // Probes go to the subnet broadcast of every enabled network that allows bacnet_whois,
        // plus the limited broadcast when any of the host's networks did; a loopback-only host
        // probes 127.0.0.1.
        Set<String> out = new LinkedHashSet<>();
        if (!real.loopbackOnly()) {
            boolean any = false;
            for (Map<String, Object> m : RealNetworks.list()) {
                String id = String.valueOf(m.get("id"));
                if (settings.enabled(id) && settings.probe(id, "bacnet_whois")) {
                    out.add(String.valueOf(m.get("broadcast")));
                    any = true;
                }
            }
            if (any) {
                // The limited broadcast is added only when some host network allows the probe.
                out.add("255.255.255.255");
            }
        }
        if (real.loopbackOnly() && settings.probe("loopback", "bacnet_whois")) {
            out.add("127.0.0.1");
        }
        for (Map.Entry<String, PrivateSource> v : joined.entrySet()) {
            String id = privateId(v.getKey());
            if (settings.enabled(id) && settings.probe(id, "bacnet_whois")) {
                out.add(v.getValue().network().lease().broadcast);
            }
        }
        return new ArrayList<>(out);
    }

    @Override
    public void close() {
        for (PrivateSource v : joined.values()) {
            v.close();
        }
        joined.clear();
        real.close();
    }
}
