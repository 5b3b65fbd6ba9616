package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where Sentinel's agent is, turned into navigation messages.
 *
 * <p>The newest accepted position is stored, and a navigation message for it
 * is sent at most once per {@link #WINDOW_MS}.
 */
public final class SentinelLocation {

    /** The least time between two navigation messages that were queued. */
    public static final long WINDOW_MS = 10_000;

    static final String LATEST_KEY = "sentinel.location";

    private static final Logger LOG = LoggerFactory.getLogger(SentinelLocation.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Where navigation messages leave. */
    public interface Send {
        /** Hand the text on; returns a status word, "queued" when accepted. */
        String send(String id, String text, long at);
    }

    /** One fix, stamped with when it was taken — never with when it arrived. */
    public static final class Position {
        public final double lat;
        public final double lng;
        /** The timestamp the device sent, not the time it was received. */
        public final long at;
        /** The device's own estimate, in metres, when it gave one. */
        public final Double accuracy;
        public final String agent;

        public Position(double lat, double lng, long at) {
            this(lat, lng, at, null, "");
        }

        public Position(double lat, double lng, long at, Double accuracy, String agent) {
            this.lat = lat;
            this.lng = lng;
            this.at = at;
            this.accuracy = accuracy;
            this.agent = agent == null ? "" : agent;
        }
    }

    private final Db db;
    private final Supplier<Building> building;
    private final Send send;
    private final LongSupplier clock;

    /**
     * MIN_VALUE means never sent. It is tested by name, because now minus MIN_VALUE would
     * overflow.
     */
    private long lastSentAt = Long.MIN_VALUE;
    private Position pending;
    private int sent;

    private Thread timer;
    private volatile boolean running;

    public SentinelLocation(Db db, Supplier<Building> building, Send send, LongSupplier clock) {
        this.db = db;
        this.building = building;
        this.send = send;
        this.clock = clock;
    }

    /** Paired when any Sentinel phone is on record. */
    public boolean isPaired() {
        return db.count("SELECT COUNT(*) FROM sentinel_phones") > 0;
    }

    /** The newest accepted fix, or null when there is none. */
    public Position latestLocation() {
        String text = db.get(LATEST_KEY, "");
        if (text.isEmpty()) return null;
        try {
            JsonNode n = JSON.readTree(text);
            Double accuracy = n.path("accuracy_m").isNumber()
                    ? Double.valueOf(n.path("accuracy_m").asDouble()) : null;
            return new Position(n.path("lat").asDouble(), n.path("lng").asDouble(),
                    n.path("time").asLong(), accuracy, n.path("agent").asText(""));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The navigation line for {@code b}, or null when not paired or no fix is
     * known.
     */
    public String navigationFor(Building b) {
        if (!isPaired()) return null;
        Position p = latestLocation();
        return p == null ? null : Outgoing.navigation(b, p.lat, p.lng);
    }

    /**
     * Accept a fix. A fix no newer than the newest already accepted is
     * refused.
     */
    public synchronized boolean update(Position p) {
        Position latest = latestLocation();
        // Order is by device time, not arrival. A fix with the same timestamp as the stored one is
        // refused as well.
        if (latest != null && p.at <= latest.at) return false;
        ObjectNode n = JSON.createObjectNode();
        n.put("lat", p.lat);
        n.put("lng", p.lng);
        n.put("time", p.at);
        if (p.accuracy != null) n.put("accuracy_m", p.accuracy);
        n.put("agent", p.agent);
        // Arrival time is stored beside the fix but never read back by latestLocation.
        n.put("received_at", clock.getAsLong());
        db.set(LATEST_KEY, n.toString());
        // Any fix still unsent is replaced by this one.
        pending = p;
        tick();
        return true;
    }

    /**
     * One decision, run by the timer and after each update. A fix arriving
     * while one is still unsent replaces it: only the current position is
     * worth sending.
     */
    public synchronized void tick() {
        if (pending == null) return;
        long now = clock.getAsLong();
        // A message queued at 1000 ms lets the next go at 11000 ms at the earliest.
        if (lastSentAt != Long.MIN_VALUE && now - lastSentAt < WINDOW_MS) return;
        Building b = building.get();
        if (b == null || !b.complete()) return; // keep the fix until the building is complete
        Position p = pending;
        String id = "bbta-nav-" + UUID.randomUUID();
        String result = send.send(id, Outgoing.navigation(b, p.lat, p.lng), p.at);
        // The fix is dropped whatever the result. A message that was not queued is not retried,
        // and it leaves the window as it was.
        pending = null;
        // Only a queued message opens the next window.
        if ("queued".equals(result)) {
            lastSentAt = now;
            sent++;
        } else {
            LOG.debug("navigation not queued: {}", result);
        }
    }

    public synchronized Position pending() {
        return pending;
    }

    public synchronized int sentCount() {
        return sent;
    }

    public synchronized void start() {
        if (timer != null) return; // already running
        running = true;
        timer = new Thread(() -> {
            while (running) {
                try {
                    // Checked once a second, so a held fix goes out within about a second of the
                    // window closing.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    tick();
                } catch (RuntimeException e) {
                    LOG.warn("navigation pass failed: {}", e.toString());
                }
            }
        }, "bbta-sentinel-navigation");
        timer.setDaemon(true);
        timer.start();
    }

    public synchronized void stop() {
        // The loop reads running without the lock, which is why it is volatile.
        running = false;
        if (timer != null) {
            timer.interrupt();
            timer = null;
        }
    }
}
