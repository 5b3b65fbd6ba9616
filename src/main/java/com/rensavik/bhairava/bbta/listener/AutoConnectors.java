/*
 * Two connectors that each run their own daemon poller, started by start() and ended by stop().
 * Each poll calls a synchronized sync() that reconciles what is running with what the machine
 * currently offers. Ports keeps one child connector per port name from the port list and starts or
 * stops children as names appear or vanish. Elm327 scans the host's networks for one whose subnet
 * holds the dongle's address and runs a single ConnectorFactory.Stream through it. Each status()
 * reports a state and message.
 */
package com.rensavik.bhairava.bbta.listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** The connectors that find their device by themselves instead of asking the operator for an address. */
final class AutoConnectors {

    /**
     * Never instantiated; only the nested connectors are used.
     */
    private AutoConnectors() {}

    /**
     * A connector that owns one child connector per device: every port of its kind. Children
     * appear and vanish with the hardware. No port of the kind is a normal state of the machine,
     * and a missing driver is reported in the status.
     */
    static final class Ports implements Connector {
        /**
         * Five seconds in milliseconds; the poller itself sleeps for the pollMs passed to the
         * constructor.
         */
        static final long POLL_MS = 5000L;

        private final String kind;
        private final String what;
        private final ListenerService service;
        /**
         * Called once per sync; the port names are drawn from its result by PortKinds.namesOf.
         */
        private final Supplier<List<PortKinds.Port>> ports;
        /**
         * Builds the child for a newly seen port name; sync starts the child right after storing
         * it.
         */
        private final Function<String, Connector> make;
        /**
         * A concurrent map, because status(), count() and stop() read it without the monitor that
         * sync() holds.
         */
        private final Map<String, Connector> children = new ConcurrentHashMap<>();
        // `started` guards against a second poller.
        private volatile boolean stop;
        /**
         * Set once inside start() and never reset, so start() after stop() returns without a new
         * poller; status() reports "stopped" while it is false.
         */
        private volatile boolean started;
        private final long pollMs;
        /**
         * Written under start()'s monitor and read by stop() without it.
         */
        private Thread thread;

        Ports(String kind, String what, ListenerService service,
                Supplier<List<PortKinds.Port>> ports, Function<String, Connector> make,
                long pollMs) {
            this.kind = kind;
            this.what = what;
            this.service = service;
            this.ports = ports;
            this.make = make;
            this.pollMs = pollMs;
        }

        public String kind() {
            return kind;
        }

        public String name() {
            return what;
        }

        /**
         * If stop() ran first, the new thread sees the flag and ends before its first sync.
         */
        public synchronized void start() {
            if (started) {
                return;
            }
            started = true;
            thread = new Thread(() -> {
                while (!stop) {
                    try {
                        sync();
                    } catch (RuntimeException | LinkageError e) {
                        // A misbehaving driver or scanner must not end the polling.
                        Log.info(kind + " connector: " + e);
                    }
                    try {
                        // An interrupt during the sleep ends the thread, so stop() does not wait
                        // out the rest of the interval.
                        Thread.sleep(pollMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "bbta-ports-" + kind);
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void sync() {
            // With the connector switched off, the list is empty, so the loop below stops and
            // removes every child, as if all ports were unplugged.
            List<String> now = service.policy().connector(kind)
                    ? PortKinds.namesOf(ports.get(), kind.equals("can") ? "can" : "bluetooth") : new ArrayList<>();
            // Iterates over a copy of the keys, so removals during the loop are safe.
            for (String port : new ArrayList<>(children.keySet())) {
                if (!now.contains(port)) {
                    // Removed before it is stopped, so a concurrent status() stops listing it.
                    Connector gone = children.remove(port);
                    gone.stop();
                    Log.info(kind + ": " + port + " is gone");
                }
            }
            for (String port : now) {
                // This check also keeps a name that appears twice in the list down to one child.
                if (!children.containsKey(port)) {
                    Connector c = make.apply(port);
                    children.put(port, c);
                    c.start();
                    Log.info(kind + ": found " + port);
                }
            }
        }

        /**
         * Not synchronized, so a poll in progress is not waited for. The poller is signalled by
         * both the flag and the interrupt.
         */
        public void stop() {
            stop = true;
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
            for (Connector c : children.values()) {
                c.stop();
            }
            children.clear();
        }

        /** The children currently running, one per device. */
        int count() {
            return children.size();
        }

        /**
         * The checks run in order of precedence: off, stopped, no children (needs_driver when
         * PortKinds.problem() reports something), any live child, otherwise waiting. For example,
         * one child "connected" and one "waiting" gives "listening" with an empty message.
         */
        public Map<String, Object> status() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", kind);
            m.put("name", what);
            List<Object> devices = new ArrayList<>();
            String message = "";
            boolean live = false;
            String waiting = "";
            for (Connector c : children.values()) {
                Map<String, Object> s = c.status();
                devices.add(s);
                // A child without a "state" key yields the text "null" and so does not count as
                // live.
                String st = String.valueOf(s.get("state"));
                // Children report either "listening" or "connected" for a live device; both count.
                live |= "listening".equals(st) || "connected".equals(st);
                // The summary shows the first non-empty message of a child.
                if (waiting.isEmpty() && !String.valueOf(s.get("message")).isEmpty()) {
                    waiting = String.valueOf(s.get("message"));
                }
            }
            String state;
            // The policy is read again here, so "off" shows at once, even before the next poll has
            // removed the children.
            if (!service.policy().connector(kind)) {
                state = "off";
                message = "switched off in the settings (connectors)";
            } else if (!started) {
                state = "stopped";
            } else if (children.isEmpty()) {
                String problem = PortKinds.problem();
                state = problem == null ? "no_device" : "needs_driver";
                message = problem == null
                        ? "no " + what + " connected to this PC" : problem;
            } else if (live) {
                state = "listening";
            } else {
                state = "waiting";
                message = waiting;
            }
            m.put("state", state);
            m.put("message", message);
            m.put("devices", devices);
            return m;
        }
    }

    /**
     * A connector that finds the ELM327 WiFi dongle on its own: whenever a network is up that
     * holds the dongle's address, whose SSID looks like an OBD-II dongle or is unknown, and the
     * obd_dongle probe is allowed there, the standard init and a set of bus questions go to the
     * dongle's address. A matching network without the probe allowed is named in the status.
     */
    static final class Elm327 implements Connector {
        static final String HOST = "192.168.0.10";
        static final int PORT = 35000;
        /**
         * Eight seconds in milliseconds; the poller uses the pollMs passed to the constructor.
         */
        static final long POLL_MS = 8000L;
        /**
         * Passed together with ASK to each new ConnectorFactory.Stream.
         */
        static final List<String> SETUP = Arrays.asList("ATZ", "ATE0", "ATL0", "ATH0", "ATSP0");
        static final List<String> ASK = Arrays.asList("010C", "010D", "0105", "0111", "012F",
                "0104", "010F", "0142");
        /**
         * Matched with find(), so a match anywhere in the SSID is enough. For example,
         * "Home_WiFi_5G" matches through "wifi_".
         */
        private static final Pattern DONGLE_NAME =
                Pattern.compile("(?i)(obd|elm|v-?link|viecar|vgate|konnwei|carista|wifi_)");

        private final ListenerService service;
        private final String host;
        private final int port;
        /**
         * Each entry is read for the keys id, ip, subnet, kind, up and name.
         */
        private final Supplier<List<Map<String, Object>>> networks;
        /**
         * Maps the network's "name" to its SSID, as windowsWifiNames() produces.
         */
        private final Supplier<Map<String, String>> wifiNames;
        private final long pollMs;
        /**
         * Volatile, because status() reads it without the monitor that sync() and drop() run
         * under.
         */
        private volatile ConnectorFactory.Stream child;
        /**
         * Empty while there is no child; status() reports it as "network".
         */
        private volatile String childNetwork = "";
        private volatile String state = "stopped";
        private volatile String message = "";
        // Read by the poll thread and written by stop(); `started` guards against a second poller.
        private volatile boolean stop;
        private volatile boolean started;
        private Thread thread;

        Elm327(ListenerService service, String host, int port,
                Supplier<List<Map<String, Object>>> networks,
                Supplier<Map<String, String>> wifiNames, long pollMs) {
            this.service = service;
            this.host = host;
            this.port = port;
            this.networks = networks;
            this.wifiNames = wifiNames;
            this.pollMs = pollMs;
        }

        public String kind() {
            return "elm327";
        }

        public String name() {
            return "ELM327 WiFi dongle (" + host + ":" + port + ")";
        }

        /**
         * Same poller pattern as Ports.start(), but only RuntimeException is caught here.
         */
        public synchronized void start() {
            if (started) {
                return;
            }
            started = true;
            state = "no_device";
            thread = new Thread(() -> {
                while (!stop) {
                    try {
                        sync();
                    } catch (RuntimeException e) {
                        Log.info("elm327 connector: " + e);
                    }
                    try {
                        Thread.sleep(pollMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "bbta-elm327");
            thread.setDaemon(true);
            thread.start();
        }

        /** A dongle SSID (case-insensitive) names OBD hardware. */
        private boolean looksLikeDongle(Map<String, Object> net, Map<String, String> names) {
            String ssid = names.get(String.valueOf(net.get("name")));
            // A network without a known SSID is still a candidate.
            return ssid == null || ssid.isEmpty() || DONGLE_NAME.matcher(ssid).find();
        }

        /** The first usable network whose subnet holds the dongle's address and that allows probing. */
        private Map<String, Object> dongleNetwork(boolean[] blocked) {
            // The SSIDs are fetched lazily: at most once per scan, and only once a network passes
            // the cheap checks. With no candidate, the supplier is never called.
            Map<String, String> names = null;
            for (Map<String, Object> net : networks.get()) {
                String id = String.valueOf(net.get("id"));
                String ip = String.valueOf(net.get("ip"));
                String subnet = String.valueOf(net.get("subnet"));
                if (!"real".equals(String.valueOf(net.get("kind"))) || !Boolean.TRUE.equals(net.get("up"))
                        || !service.policy().enabled(id) || ip.equals(host)
                        || subnet.isEmpty() || !CompositeSource.within(host, subnet)) {
                    continue;
                }
                if (names == null) {
                    names = wifiNames.get();
                }
                if (!looksLikeDongle(net, names)) {
                    continue;
                }
                // Without the obd_dongle probe the network is noted as blocked and skipped.
                if (!service.policy().probe(id, "obd_dongle")) {
                    // The flag goes back through the one-element array because the return value is
                    // the network. Later candidates are still checked, and the first allowed one
                    // wins.
                    blocked[0] = true;
                    continue;
                }
                return net;
            }
            return null;
        }

        synchronized void sync() {
            if (!service.policy().connector("elm327")) {
                // Stops any running stream before the state is set, so switching off also ends the
                // conversation with the dongle.
                drop();
                state = "off";
                message = "switched off in the settings (connectors)";
                return;
            }
            boolean[] blocked = new boolean[1];
            Map<String, Object> net = dongleNetwork(blocked);
            if (net == null) {
                drop();
                state = "no_device";
                // The blocked text is used whenever at least one matching network lacked the probe
                // and none allowed it.
                message = blocked[0] ? "a network with the dongle's address is up, but the "
                        + "obd_dongle probe is not allowed on it"
                        : "no WiFi network of an OBD-II dongle is up on this PC";
                return;
            }
            String id = String.valueOf(net.get("id"));
            // An ELM327 stream does not survive a switch of the network it speaks through.
            if (child != null && !id.equals(childNetwork)) {
                drop();
            }
            // A stream is created only when none runs, so steady polls reuse it. Its label comes
            // from the chosen network.
            if (child == null) {
                ConnectorFactory.Stream s = new ConnectorFactory.Stream("elm327", service,
                        host, port, SETUP, ASK);
                s.label = ListenerService.labelOf(net);
                s.via = "ELM327 WiFi dongle";
                child = s;
                childNetwork = id;
                s.start();
                Log.info("elm327: a dongle network is up (" + id + "), asking " + host + ":" + port);
            }
            // The stream's state is copied each poll, so the connector reports what the stream
            // reports.
            Map<String, Object> st = child.status();
            state = String.valueOf(st.get("state"));
            message = String.valueOf(st.get("message"));
        }

        /**
         * The fields are cleared before the old stream is stopped, so status() no longer reads it.
         * With no child, only the fields are reset.
         */
        private void drop() {
            ConnectorFactory.Stream s = child;
            child = null;
            childNetwork = "";
            if (s != null) {
                s.stop();
            }
        }

        /**
         * drop() runs even if start() was never called, and started stays true.
         */
        public void stop() {
            stop = true;
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
            drop();
        }

        /**
         * Writes the shared state fields outside the monitor; the volatile fields make the new
         * values visible to the poller.
         */
        public Map<String, Object> status() {
            // Refresh from the child so the status is current between polls.
            ConnectorFactory.Stream s = child;
            if (s != null) {
                Map<String, Object> st = s.status();
                state = String.valueOf(st.get("state"));
                message = String.valueOf(st.get("message"));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", "elm327");
            m.put("name", name());
            m.put("state", state);
            m.put("message", message);
            m.put("network", childNetwork);
            return m;
        }

        /**
         * Per-interface SSIDs read from {@code netsh wlan show interfaces} (keyed by adapter
         * description). Best effort: empty on other systems or when the command fails.
         */
        static Map<String, String> windowsWifiNames() {
            Map<String, String> out = new HashMap<>();
            // On a host whose os.name lacks "win", an empty mutable map is returned without
            // running any command.
            if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
                return out;
            }
            Process p = null;
            try {
                p = new ProcessBuilder("netsh", "wlan", "show", "interfaces")
                        .redirectErrorStream(true).start();
                // Nothing is written to the command, so its input is closed right away.
                p.getOutputStream().close();
                String description = "";
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String t = line.trim();
                        // Lines are split at the first colon, so values that contain colons stay
                        // whole.
                        int colon = t.indexOf(':');
                        if (colon < 0) {
                            continue;
                        }
                        String key = t.substring(0, colon).trim();
                        String value = t.substring(colon + 1).trim();
                        // A Description line sets the current adapter, and the next SSID line is
                        // paired with it. "Description : Wireless Adapter" then "SSID : OBDII"
                        // gives {"Wireless Adapter": "OBDII"}. A "BSSID" key is not equal to
                        // "SSID" and is ignored.
                        if (key.equalsIgnoreCase("Description")) {
                            description = value;
                        } else if (key.equalsIgnoreCase("SSID") && !description.isEmpty()) {
                            out.put(description, value);
                        }
                    }
                }
                // Waits at most three seconds after the output ends and ignores the result; the
                // finally block destroys the process either way.
                p.waitFor(3, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException e) {
                // Returns whatever was collected before the failure, possibly nothing.
                return out;
            } finally {
                if (p != null) {
                    p.destroy();
                }
            }
            return out;
        }
    }
}
