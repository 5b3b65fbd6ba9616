/*
 * Keeps a set of listening TCP sockets in line with the tracker settings and the networks that are
 * up, and reads every connection accepted on them. A daemon thread calls sync every SYNC_MS, or
 * sooner when syncNow wakes it. sync works out the wanted sockets, closes those no longer wanted
 * and binds the missing ones, starting one accept thread per bound socket. Each accepted socket
 * gets its own reader thread, which cuts the bytes into frames, hands each frame to the service
 * and writes back any reply. The maps and counters are shared by these threads and read by status;
 * stop sets a one-way flag and closes everything.
 */
package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.TrackerAcks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Accepts TCP connections from trackers on the configured ports of every
 * enabled network that is up, hands each message to the service and writes
 * back the reply the tracker protocol expects, if there is one.
 */
public final class TrackerServer implements Connector {

    public static final String KIND = "tracker-server";
    /** How often the listener set is reconciled. */
    static final long SYNC_MS = 3_000L;
    /** Silence after which a partly read message is flushed as one frame. */
    static final int QUIET_FLUSH_MS = 500;

    /** One accepting socket. */
    private final class Listening {
        /**
         * key is the same string the listening map uses; configured is the port number taken from
         * the settings.
         */
        final String key, networkId, label, ip, name;
        final int configured;
        final ServerSocket socket;
        /**
         * Built from the bound local port rather than the configured one, and passed to the
         * service when the socket opens and closes.
         */
        final String endpoint;

        Listening(String key, String networkId, String label, String ip, String name, int configured, ServerSocket socket) {
            this.key = key; this.networkId = networkId; this.label = label; this.ip = ip;
            this.name = name; this.configured = configured; this.socket = socket;
            this.endpoint = ip + ":" + socket.getLocalPort();
        }
    }

    private final ListenerService service;
    /**
     * Suppliers are called on each use, so a settings change reaches the next sync, accept or idle
     * check without a restart.
     */
    private final Supplier<TrackerConfig> config;
    private final Supplier<List<Map<String, Object>>> networks;
    private final NetworkSettings policy;

    /**
     * Keyed by "networkId|ip|name|port"; only sync and stop add or remove entries.
     */
    private final Map<String, Listening> listening = new ConcurrentHashMap<>();
    /**
     * Last bind error for each key that could not be opened; it is cleared once that key binds and
     * is reported by status.
     */
    private final Map<String, String> problems = new ConcurrentHashMap<>();
    /**
     * Live connections; each one leaves the set in the finally block of its own run.
     */
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong closedCount = new AtomicLong();
    private final AtomicLong messages = new AtomicLong();
    private final AtomicLong replies = new AtomicLong();

    /**
     * stop is never reset, so a stopped server cannot be restarted; started makes a second start a
     * no-op.
     */
    private volatile boolean stop, started;
    private Thread thread;
    private final Object wake = new Object();

    TrackerServer(ListenerService service,
                  Supplier<TrackerConfig> config,
                  Supplier<List<Map<String, Object>>> networks,
                  NetworkSettings policy) {
        this.service = service;
        this.config = config;
        this.networks = networks;
        this.policy = policy;
    }

    public TrackerServer(ListenerService service) {
        // The tracker settings are looked up on every call, but the per-network switch uses the
        // policy object fetched once here.
        this(service, () -> service.policy().tracker(), service::networksNow, service.policy());
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String name() {
        return "trackers that connect to this Sense";
    }

    @Override
    public synchronized void start() {
        if (started) return;
        started = true;
        // A RuntimeException from sync is logged so the loop survives; an interrupt during the
        // wait ends the thread.
        thread = new Thread(() -> {
            while (!stop) {
                try {
                    sync();
                } catch (RuntimeException e) {
                    Log.info("tracker server: " + e);
                }
                synchronized (wake) {
                    try {
                        // Waits at most SYNC_MS; syncNow or stop cuts the wait short.
                        wake.wait(SYNC_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "bbta-tracker-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Wakes the sync thread so the listener set is reconciled now. */
    void syncNow() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    /** Bring the listener set in line: open what it is missing, close what fell away. */
    synchronized void sync() {
        TrackerConfig cfg = config.get();
        Map<String, String[]> wanted = new LinkedHashMap<>(); // key -> {networkId, ip, name, port, label}
        // When the server is off or stopping, wanted stays empty, so the loop below closes every
        // socket.
        if (cfg.enabled && !stop) {
            for (Map<String, Object> net : networks.get()) {
                String id = String.valueOf(net.get("id"));
                String ip = String.valueOf(net.get("ip"));
                if (!"real".equals(String.valueOf(net.get("kind")))) continue;
                if (!Boolean.TRUE.equals(net.get("up"))) continue;
                // String.valueOf turns a missing ip into "null", which is skipped like an empty
                // one.
                if (ip.isEmpty() || "null".equals(ip)) continue;
                if (!policy.enabled(id)) continue; // the per-network switch
                for (Map.Entry<String, Integer> p : cfg.ports.entrySet())
                    wanted.put(id + "|" + ip + "|" + p.getKey() + "|" + p.getValue(),
                            new String[]{id, ip, p.getKey(), String.valueOf(p.getValue()), ListenerService.labelOf(net)});
            }
        }
        // Close sockets whose network (or port) is gone; their connections follow.
        for (String key : new ArrayList<>(listening.keySet())) {
            // remove returns the socket being dropped; close also ends the connections that came
            // through it.
            if (!wanted.containsKey(key)) close(listening.remove(key));
        }
        for (Map.Entry<String, String[]> w : wanted.entrySet()) {
            // Keys already open are left alone, so their connections survive each sync.
            if (listening.containsKey(w.getKey())) continue;
            String[] v = w.getValue();
            try {
                // Created unbound so that a failed bind can still close it; the backlog is 64.
                ServerSocket s = new ServerSocket();
                try {
                    s.bind(new InetSocketAddress(InetAddress.getByName(v[1]), Integer.parseInt(v[3])), 64);
                } catch (IOException | RuntimeException e) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    throw e;
                }
                // v holds {networkId, ip, name, port, label}.
                Listening l = new Listening(w.getKey(), v[0], v[4], v[1], v[2], Integer.parseInt(v[3]), s);
                listening.put(w.getKey(), l);
                problems.remove(w.getKey());
                service.leaveToConnector(l.endpoint);
                // Only started after the socket is in the map, so close can always find it.
                Thread t = new Thread(() -> accept(l), "bbta-tracker-accept-" + l.endpoint);
                t.setDaemon(true);
                t.start();
                Log.info("tracker server: accepting " + v[2] + " connections on " + l.endpoint + " (" + v[0] + ")");
            } catch (IOException | RuntimeException e) {
                // Some exceptions carry no message, so their toString is used instead.
                String why = e.getMessage() == null ? e.toString() : e.getMessage();
                // put returns the previous reason, so a port that keeps failing the same way is
                // logged once rather than every sync.
                if (!why.equals(problems.put(w.getKey(), why)))
                    Log.info("tracker server: cannot accept on " + v[1] + ":" + v[3] + ": " + why);
            }
        }
        // Also ends any connection still open once the server is switched off.
        if (!cfg.enabled) {
            for (Connection c : new ArrayList<>(connections)) c.close("the tracker server was switched off");
        }
    }

    private void close(Listening l) {
        if (l == null) return;
        // Done before the socket closes, pairing the leaveToConnector call made when it opened.
        service.stopLeavingToConnector(l.endpoint);
        try {
            l.socket.close();
        } catch (IOException e) {
            Log.info("tracker server: " + e);
        }
        // Connections accepted on this socket end with it.
        for (Connection c : new ArrayList<>(connections)) if (c.via == l) c.close("the network or the port is no longer served");
    }

    /**
     * One thread per socket; closing the socket makes accept throw, which ends the thread.
     */
    private void accept(Listening l) {
        while (!stop && !l.socket.isClosed()) {
            Socket s;
            try {
                s = l.socket.accept();
            } catch (IOException e) {
                return;
            }
            // The limit is read fresh for each connection; a socket over the limit is accepted and
            // closed at once and counted as rejected.
            if (connections.size() >= config.get().maxConnections) {
                rejected.incrementAndGet();
                try {
                    s.close();
                } catch (IOException e) {
                    Log.info("tracker server: " + e);
                }
                continue;
            }
            accepted.incrementAndGet();
            // Added to the set before its thread starts, so a close sweep running at the same time
            // still reaches it.
            Connection c = new Connection(s, l);
            connections.add(c);
            Thread t = new Thread(c, "bbta-tracker-" + c.remoteIp + ":" + c.remotePort);
            t.setDaemon(true);
            t.start();
        }
    }

    @Override
    public void stop() {
        // Set first so the woken sync thread, the accept loops and the readers all see it and
        // stop.
        stop = true;
        syncNow();
        for (String key : new ArrayList<>(listening.keySet())) close(listening.remove(key));
        for (Connection c : new ArrayList<>(connections)) c.close("stopped");
    }

    /** ip:port of every socket currently accepting. */
    List<String> endpoints() {
        List<String> out = new ArrayList<>();
        for (Listening l : listening.values()) out.add(l.endpoint);
        return out;
    }

    int connectionCount() {
        return connections.size();
    }

    @Override
    public Map<String, Object> status() {
        TrackerConfig cfg = config.get();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", KIND);
        m.put("name", name());
        String state, message;
        // Checked in order: off, then listening (with any failed ports noted), then waiting when
        // every bind failed, then no_network.
        if (!cfg.enabled) {
            state = "off";
            message = "switched off in the network settings (tracker_server)";
        } else if (!listening.isEmpty()) {
            state = "listening";
            message = problems.isEmpty() ? "" : "some ports could not be opened: " + problems.values();
        } else if (!problems.isEmpty()) {
            state = "waiting";
            message = "cannot open the ports: " + problems.values();
        } else {
            state = "no_network";
            message = "no enabled network of this PC is up to accept trackers on";
        }
        m.put("state", state);
        m.put("message", message);
        List<Object> where = new ArrayList<>();
        for (Listening l : listening.values()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("network", l.networkId);
            one.put("address", l.ip);
            one.put("port", l.socket.getLocalPort());
            one.put("name", l.name);
            where.add(one);
        }
        m.put("listening", where);
        List<Object> now = new ArrayList<>();
        for (Connection c : connections) {
            // The list is capped at 50 entries; connection_count still gives the full number.
            if (now.size() >= 50) break;
            now.add(c.toMap());
        }
        m.put("connections", now);
        m.put("connection_count", connections.size());
        m.put("accepted", accepted.get());
        m.put("rejected", rejected.get());
        m.put("closed", closedCount.get());
        m.put("messages", messages.get());
        m.put("replies", replies.get());
        m.put("config", cfg.toMap());
        return m;
    }

    // ------------------------------------------------------- the connection

    /**
     * One connection. Reads for as long as it lives, closes it when it idles
     * out, sends too long a message or too many unrecognised ones in a row,
     * and hands every frame to the service, answering it where a reply exists.
     */
    private final class Connection implements Runnable {
        final Socket socket;
        final Listening via;
        final String remoteIp;
        final int remotePort;
        final long since = System.currentTimeMillis();
        /**
         * Updated only when data arrives; the idle check measures from it.
         */
        volatile long last = since;
        /**
         * Written only by the reader thread; volatile so that status, on another thread, sees
         * recent values.
         */
        volatile long frames, bytes, acks;
        /**
         * Empty means open; the first reason given is kept.
         */
        volatile String closed = "";

        Connection(Socket socket, Listening via) {
            this.socket = socket;
            this.via = via;
            this.remoteIp = socket.getInetAddress().getHostAddress();
            this.remotePort = socket.getPort();
        }

        void close(String why) {
            // Closing from another thread makes the pending read throw, and the catch below then
            // keeps this first reason.
            if (closed.isEmpty()) closed = why;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            // A snapshot for frame size and the unrecognised limit; the idle time is read live on
            // each check.
            TrackerConfig cfg = config.get();
            TrackerAcks.Framer framer = new TrackerAcks.Framer(cfg.maxFrameBytes);
            int unrecognised = 0;
            long quietSince = 0;
            try {
                // The 250 ms read timeout lets the loop check stop, idle time and the quiet flush
                // about four times a second.
                socket.setSoTimeout(250);
                // Turns off Nagle's algorithm so that short replies go out without delay.
                socket.setTcpNoDelay(true);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[4096];
                while (!stop && closed.isEmpty()) {
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        // A timeout counts as a read of zero bytes; a real end of stream returns
                        // -1.
                        n = 0;
                    }
                    long now = System.currentTimeMillis();
                    List<byte[]> ready;
                    if (n > 0) {
                        last = now;
                        quietSince = now;
                        bytes += n;
                        // feed returns only the complete frames; any partial message stays inside
                        // the framer.
                        ready = framer.feed(buffer, n);
                    } else {
                        ready = new ArrayList<>();
                        // A silent tracker is closed after the configured idle time.
                        if (n == 0 && now - last > config.get().idleSeconds * 1000L) {
                            close("idle for " + config.get().idleSeconds + " s");
                            break;
                        }
                        // quietSince is set on every read with data. After 500 ms of silence the
                        // framer's leftover bytes go out as one frame. For example, 20
                        // unterminated bytes at t are flushed at t+500. Resetting it to 0 flushes
                        // once per silence. A tracker that closes its side flushes them at once.
                        if (n < 0 || quietSince != 0 && now - quietSince >= QUIET_FLUSH_MS) {
                            byte[] rest = framer.flush();
                            if (rest != null) ready.add(rest);
                            quietSince = 0;
                        }
                    }
                    // Checked after every read or flush, so a message that grows past the limit
                    // ends the connection.
                    if (framer.tooLong()) {
                        close("a message larger than " + cfg.maxFrameBytes + " bytes");
                        break;
                    }
                    for (byte[] frame : ready) {
                        // The tracker's own address and port are the source of this leg.
                        Capture capture = Capture.tcp(frame, remoteIp, remotePort,
                                via.ip, via.socket.getLocalPort(), System.currentTimeMillis());
                        // known tells whether the service recognised the frame; every frame is
                        // counted either way.
                        boolean known = service.emitCommon(capture, via.label, "tracker server");
                        count(1);
                        byte[] reply = TrackerAcks.reply(frame);
                        // An empty reply means the protocol expects no answer, so nothing is
                        // written.
                        if (reply.length > 0) {
                            out.write(reply);
                            out.flush();
                            acks++;
                            replies.incrementAndGet();
                        }
                        // Any recognised frame resets the run; with maxUnrecognised 3, the fourth
                        // unknown frame in a row closes the connection.
                        unrecognised = known ? 0 : unrecognised + 1;
                        if (unrecognised > cfg.maxUnrecognised) {
                            close("not a tracker protocol this Sense reads (" + unrecognised + " messages in a row)");
                            // This only leaves the frame loop; the outer loop then ends because
                            // closed is no longer empty.
                            break;
                        }
                    }
                    // Placed after the frame loop so that bytes flushed at end of stream are still
                    // handed on before closing.
                    if (n < 0) { close("the tracker closed the connection"); break; }
                }
            } catch (IOException | RuntimeException e) {
                close(e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                // Runs on every exit path, so the counters and the connection set stay in step.
                closedCount.incrementAndGet();
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.info("tracker server: " + e);
                }
            }
        }

        private void count(int n) {
            frames += n;
            messages.addAndGet(n);
        }

        /**
         * A snapshot for status; fields are read one by one, so they may differ slightly in time.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("remote", remoteIp + ":" + remotePort);
            m.put("network", via.label);
            m.put("port", via.socket.getLocalPort());
            m.put("since", since);
            m.put("last", last);
            m.put("messages", frames);
            m.put("bytes", bytes);
            m.put("replies", acks);
            return m;
        }
    }
}
