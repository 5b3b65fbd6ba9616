package com.rensavik.bhairava.bbta.listener;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The jobs the listener runs on one network it has joined: it walks the subnet for hosts that
 * offer MQTT or Modbus/TCP, subscribes to every MQTT broker found and hands the messages on as
 * heard, and hands Modbus hosts to {@link ModbusIdentify} — each only where the settings allow
 * that probe on this network. On a private network every connection goes through it.
 */
final class NetworkWorker {

    /** Where a message heard from a subscription goes: the MQTT packet as it came off the wire. */
    interface Heard {
        void heard(byte[] payload, String src, int sport, String dst, int dport, String label);
    }

    /** Where brokers and Modbus devices are looked for. */
    static final int MQTT_PORT = 1883;
    static final int MODBUS_PORT = 502;
    /** The unit a Modbus/TCP device answers for itself on a direct connection. */
    static final int MODBUS_UNIT = 1;
    /** How long one host port is given to accept; hosts on a LAN answer far sooner. */
    static final int CONNECT_MS = 400;
    /** How long a broker is given to accept the subscription. */
    static final int MQTT_CONNECT_SECONDS = 5;
    /** Time between walks; a scan request or resume walks at once. */
    static final long WALK_EVERY_MS = 10 * 60 * 1000L;
    /** At most this many addresses are walked (a /22), so a large subnet is not flooded. */
    static final int MAX_HOSTS = 1024;
    /** Host ports tried in parallel during a walk. */
    static final int WALKERS = 32;

    final String id;
    final String subnet;
    final String ownIp;
    private final String name;
    private final String label;
    private final PrivateNetwork network;
    private final Heard heard;
    private final ModbusIdentify modbus;
    private final NetworkSettings settings;

    private final Object wake = new Object();
    private volatile boolean paused;
    private volatile boolean stopped;
    private boolean walkWanted = true;
    private Thread thread;
    private volatile String state = "starting";
    private volatile long walkedAt;
    /** Host -> its open service ports, from the last walk. */
    private volatile Map<String, List<Integer>> hosts = new TreeMap<>();
    /** Broker "host:port" -> its subscription. */
    private final Map<String, MqttClient> brokers = new ConcurrentHashMap<>();
    private final Set<String> modbusAsked = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> relays = new CopyOnWriteArrayList<>();

    NetworkWorker(String id, String name, String subnet, String ownIp, PrivateNetwork network, boolean paused,
                  Heard heard, ModbusIdentify modbus, NetworkSettings settings) {
        this.id = id;
        this.name = name;
        this.subnet = subnet;
        this.ownIp = ownIp;
        this.label = id + " " + subnet;
        this.network = network;
        this.paused = paused;
        this.heard = heard;
        this.modbus = modbus;
        this.settings = settings;
    }

    synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::loop, "bbta-network-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        stopped = true;
        wakeUp(false);
        unsubscribeAll();
        state = "stopped";
    }

    /** Pausing stops this network's jobs (walks and subscriptions); resuming walks at once. */
    void pause(boolean on) {
        if (paused == on) return;
        paused = on;
        if (on) unsubscribeAll();
        wakeUp(!on);
    }

    /** Walk now instead of at the next interval. */
    void scanNow() {
        wakeUp(true);
    }

    /** The worker's part of the network's entry. */
    Map<String, Object> status() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("walk", state);
        out.put("walked_at", walkedAt);
        List<Object> found = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> h : hosts.entrySet()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("ip", h.getKey());
            one.put("ports", h.getValue());
            found.add(one);
        }
        out.put("hosts", found);
        List<String> subscribed = new ArrayList<>();
        for (Map.Entry<String, MqttClient> b : brokers.entrySet())
            if (b.getValue().isConnected()) subscribed.add(b.getKey());
        out.put("mqtt_brokers", subscribed);
        return out;
    }

    private void wakeUp(boolean walk) {
        synchronized (wake) {
            walkWanted |= walk;
            wake.notifyAll();
        }
    }

    private void loop() {
        while (!stopped) {
            synchronized (wake) {
                long until = System.currentTimeMillis() + WALK_EVERY_MS;
                while (!stopped && (paused || !walkWanted)) {
                    state = paused ? "paused" : "idle";
                    long left = until - System.currentTimeMillis();
                    if (!paused && left <= 0) break;
                    try {
                        wake.wait(paused ? 0 : left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                walkWanted = false;
            }
            if (stopped) break;
            try {
                walk();
            } catch (RuntimeException e) {
                Log.info("network " + name + ": the walk failed: " + e);
            }
        }
    }

    /** Walks the subnet once, then starts the probes its findings allow. */
    private void walk() {
        if (!settings.enabled(id) || !settings.probe(id, NetworkSettings.NETWORK_WALK)) return;
        state = "walking";
        int[] ports = {MODBUS_PORT, MQTT_PORT};
        Map<String, List<Integer>> found = new ConcurrentHashMap<>();
        ExecutorService pool = Executors.newFixedThreadPool(WALKERS, r -> {
            Thread t = new Thread(r, "bbta-walk-" + id);
            t.setDaemon(true);
            return t;
        });
        for (String host : addresses(subnet, ownIp)) {
            for (int port : ports) {
                pool.execute(() -> {
                    if (paused || stopped || !open(host, port)) return;
                    found.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>()).add(port);
                });
            }
        }
        pool.shutdown();
        try {
            // Every task gives up within CONNECT_MS, so this bound is only a guard.
            pool.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            return;
        }
        // A walk cut short by a pause or stop leaves the last complete findings in place.
        if (paused || stopped) return;
        Map<String, List<Integer>> sorted = new TreeMap<>();
        for (Map.Entry<String, List<Integer>> e : found.entrySet()) sorted.put(e.getKey(), new ArrayList<>(new TreeSet<>(e.getValue())));
        hosts = sorted;
        walkedAt = System.currentTimeMillis();
        state = "idle";
        Log.info("network " + name + ": walk found " + sorted.size() + " host(s) offering MQTT or Modbus");
        // Subscriptions end once the settings no longer allow them here.
        if (!settings.probe(id, NetworkSettings.MQTT_SUBSCRIBE)) unsubscribeAll();
        for (Map.Entry<String, List<Integer>> h : sorted.entrySet()) {
            if (paused || stopped) return;
            if (h.getValue().contains(MQTT_PORT) && settings.probe(id, NetworkSettings.MQTT_SUBSCRIBE))
                subscribe(h.getKey(), MQTT_PORT);
            // Each Modbus host is asked once for as long as the worker lives.
            if (h.getValue().contains(MODBUS_PORT) && settings.probe(id, NetworkSettings.MODBUS_IDENTIFY)
                    && modbusAsked.add(h.getKey()))
                modbus.ask(h.getKey(), MODBUS_PORT, MODBUS_UNIT);
        }
    }

    /** Whether a host accepts a TCP connection on a port, through the private network if any. */
    private boolean open(String host, int port) {
        if (network != null) {
            try (PrivateNetwork.Stream s = network.connect(host, port, CONNECT_MS)) {
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), CONNECT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The host addresses of a CIDR subnet, the own address left out, at most MAX_HOSTS. */
    static List<String> addresses(String subnet, String ownIp) {
        List<String> out = new ArrayList<>();
        int slash = subnet.indexOf('/');
        if (slash < 0) return out;
        long base = CompositeSource.address(subnet.substring(0, slash));
        int prefix = Integer.parseInt(subnet.substring(slash + 1));
        if (base < 0 || prefix < 0 || prefix > 32) return out;
        long size = 1L << (32 - prefix);
        long first = base & ~(size - 1) & 0xffffffffL;
        // The network and broadcast addresses are no hosts, except on /31 and /32 links.
        long from = size > 2 ? first + 1 : first;
        long to = size > 2 ? first + size - 2 : first + size - 1;
        for (long a = from; a <= to && out.size() < MAX_HOSTS; a++) {
            String ip = RealNetworks.dotted(a);
            if (!ip.equals(ownIp)) out.add(ip);
        }
        return out;
    }

    /** Subscribes to every topic of a broker, unless already subscribed. */
    private void subscribe(String host, int port) {
        String key = host + ":" + port;
        MqttClient old = brokers.get(key);
        if (old != null && old.isConnected()) return;
        if (old != null) close(old);
        try {
            // Through a private network, paho talks to a loopback port that relays into it.
            String uri = network == null ? "tcp://" + key : "tcp://127.0.0.1:" + relay(host, port);
            MqttClient client = new MqttClient(uri, "bbta-listener-" + UUID.randomUUID().toString().substring(0, 8),
                    new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setConnectionTimeout(MQTT_CONNECT_SECONDS);
            // The connection timeout covers the TCP connect only; this bounds the wait for the broker's answer.
            client.setTimeToWait(MQTT_CONNECT_SECONDS * 1000L);
            client.connect(options);
            client.subscribe("#", 0, (topic, message) -> {
                try {
                    heard.heard(publishPacket(topic, message.getPayload(), message.isRetained()),
                            host, port, ownIp, 0, label);
                } catch (RuntimeException e) {
                    // paho drops the connection when a listener throws; one bad message must not.
                    Log.info("network " + name + ": a message from " + key + " was not handled: " + e);
                }
            });
            brokers.put(key, client);
            // A pause or stop while this connected has already let go of every broker: so does this one.
            if (paused || stopped) {
                brokers.remove(key, client);
                close(client);
                return;
            }
            Log.info("network " + name + ": subscribed to the MQTT broker at " + key);
        } catch (MqttException | IOException e) {
            // Tried again at the next walk that finds the broker.
            Log.info("network " + name + ": the MQTT broker at " + key + " refused a subscription: " + e.getMessage());
        }
    }

    private void unsubscribeAll() {
        for (String key : new ArrayList<>(brokers.keySet())) {
            MqttClient c = brokers.remove(key);
            if (c != null) close(c);
        }
        for (ServerSocket r : relays) {
            try {
                r.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        relays.clear();
    }

    private static void close(MqttClient c) {
        try {
            if (c.isConnected()) c.disconnect(1000);
        } catch (MqttException ignored) {
            // the connection is dropped below either way
        }
        try {
            c.close(true);
        } catch (MqttException ignored) {
            // nothing more to release
        }
    }

    /** A loopback port whose connections are carried to host:port through the private network. */
    private int relay(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        relays.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket local = server.accept();
                     PrivateNetwork.Stream remote = network.connect(host, port, CONNECT_MS * 10)) {
                    Thread back = pump(remote.input(), local.getOutputStream());
                    pump(local.getInputStream(), remote.output()).join();
                    back.interrupt();
                } catch (IOException | InterruptedException e) {
                    if (!server.isClosed()) Log.info("network " + name + ": relay to " + host + ":" + port + ": " + e.getMessage());
                }
            }
        }, "bbta-mqtt-relay-" + id);
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Copies one stream into another on its own thread until either ends. */
    private static Thread pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // one side closed: the copy is over
            } finally {
                // The other side learns of the end too, so paho sees a broker that hung up.
                try {
                    out.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "bbta-mqtt-pump");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** An MQTT PUBLISH packet (QoS 0) as a broker sends it, for the protocols to decode. */
    static byte[] publishPacket(String topic, byte[] message, boolean retained) {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30 | (retained ? 1 : 0));
        // The remaining length is a variable-length number, seven bits a byte.
        int remaining = 2 + t.length + message.length;
        do {
            int b = remaining % 128;
            remaining /= 128;
            out.write(remaining > 0 ? b | 0x80 : b);
        } while (remaining > 0);
        out.write(t.length >> 8);
        out.write(t.length & 0xff);
        out.write(t, 0, t.length);
        out.write(message, 0, message.length);
        return out.toByteArray();
    }
}
