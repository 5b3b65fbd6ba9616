package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outgoing queue and the sender. Alarms and readings are queued in the
 * outgoing table; readings are packed into bundles every
 * {@value #BUNDLE_EVERY_MS} ms (or when the cap is reached), alarms are sent
 * by themselves right away. Every bundle is kept in the transmission log.
 */
public final class AlarmSender {

    /** Item and bundle states. */
    public static final String QUEUED  = "queued";
    public static final String FAILED  = "failed";
    public static final String SENT    = "sent";
    /** A bundle in the log, not yet sent or being retried. */
    public static final String WAITING = "waiting";

    /** What sets a bundle going. */
    public static final String TRIGGER_TIMER = "timer";   // the gap came up
    public static final String TRIGGER_FULL  = "full";    // the cap was reached
    public static final String TRIGGER_ALARM = "alarm";   // an alarm is outgoing

    /**
     * Readings are packed into bundles and fired on a fixed beat instead of
     * opening a connection per item. Alarms are never held for this beat.
     */
    public static final long BUNDLE_EVERY_MS = 30_000;
    /**
     * 500 readings per bundle by default. setBundleCap changes it only for this running instance.
     */
    public static final int BUNDLE_CAP = 500;

    /** The transmission log keeps what the last {@value #KEEP_LOG_MS} ms sent. */
    public static final long KEEP_LOG_MS = 24L * 3600 * 1000;
    /** How often past that period is cleared. */
    static final long CLEANUP_EVERY_MS = 60_000;
    /** Content encoding of a published bundle. */
    static final String CONTENT_ENCODING = "gzip";
    /** Setting: while on, nothing is queued or sent. */
    static final String HOLD_KEY = "transmit.hold";
    /** Send every reading instead of one per point (default off). */
    public static final String SEND_ALL_KEY = "transmit.all";
    /** Newest item rows kept on disk for the transmission log (0 = none). */
    public static final String LOG_ITEMS_KEY = "transmit.log_items";
    public static final int KEEP_LOG_ITEMS = 20_000;
    /** Most readings kept waiting (0 = no limit). */
    public static final String QUEUE_MAX_KEY = "transmit.queue_max";
    /**
     * 0 by default, so the queue is not capped unless the setting is changed.
     */
    public static final int QUEUE_MAX = 0;
    /** How far the id-space trim has reached; survives restarts. */
    static final String ITEMS_TRIMMED_KEY = "bundle.items_trimmed_to";
    /** The trim deletes at most this many ids per write - one short lock each. */
    static final int TRIM_BUNDLES_PER_WRITE = 100;

    // Keeps each point's last send in one bounded table; the bundle view is
    // history, not a search index.
    static final String SENT_LAST_UPSERT =
        "INSERT INTO sent_last (controller, point_type, point_instance,"
      + " entity, system, floor, value, occurred_at, sent_at, bundle_id, sent_count)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
      + " ON CONFLICT(controller, point_type, point_instance) DO UPDATE SET"
      + " entity = excluded.entity, system = excluded.system, floor = excluded.floor,"
      + " value = excluded.value, occurred_at = excluded.occurred_at,"
      + " sent_at = excluded.sent_at, bundle_id = excluded.bundle_id,"
      + " sent_count = sent_count + excluded.sent_count";

    // The on-disk transmission log, split to one item row per message. These
    // copy a sent bundle's rows into the split table, numbered in the bundle's
    // send order, and remove them and their packets from the queue.
    static final String BUNDLE_ITEMS_COPY =
        "INSERT INTO bundle_items (bundle_id, position, uid, kind,"
      + " occurred_at, controller, point_type, point_instance, entity, system, floor,"
      + " from_state, to_state, variant, priority, message)"
      + " SELECT bundle_id, ROW_NUMBER() OVER (ORDER BY id),"
      + " uid, kind, occurred_at, controller, point_type, point_instance,"
      + " entity, system, floor, from_state, to_state, variant, priority, message"
      + " FROM outgoing WHERE bundle_id = ? AND bundle_id > 0 AND status = '" + QUEUED + "' ORDER BY id";
    /**
     * The seq > 0 guard keeps items with no source packet from matching any packet. Tenant and
     * standalone items are stored with seq 0.
     */
    static final String PACKETS_DELETE_OF_BUNDLE =
        "DELETE FROM packets WHERE seq > 0 AND (listener_run, seq) IN"
      + " (SELECT listener_run, seq FROM outgoing WHERE bundle_id = ? AND bundle_id > 0"
      + " AND status = '" + QUEUED + "' AND seq > 0)";
    static final String OUTGOING_DELETE_OF_BUNDLE =
        "DELETE FROM outgoing WHERE bundle_id = ? AND bundle_id > 0 AND status = '" + QUEUED + "'";

    /** Setting key prefix of a sent bundle's tenant meta, followed by the bundle id. */
    static final String TENANT_META_KEY = "bundle.tenant_meta.";

    private static final Logger LOG = LoggerFactory.getLogger(AlarmSender.class);

    /** Holds what the item status cannot: why, and the finished payload. */
    public static final class Prepared {
        /**
         * QUEUED when the payload was built, FAILED with a reason otherwise.
         */
        public String status;
        public String reason  = "";
        public String payload = "";
        public String uid;
    }

    /** JSON reader and writer for payloads and bundles. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Deletes one stored packet. */
    static final String PACKET_DELETE =
        "DELETE FROM packets WHERE listener_run = ? AND seq = ? AND seq > 0";

    private final Db db;
    private final MasterStore master;
    private final AlarmPublisher publisher;
    private final Supplier<String> licenceKey;
    private final LiveBuffer live;

    /**
     * The sender thread checks this on each loop; stop sets it false.
     */
    private volatile boolean running;
    /** 0 = no cap: every reading ready at a beat goes into that one bundle. */
    private volatile int bundleCap = BUNDLE_CAP;
    /** When the last bundle was fired; -1 until the first pass has run. */
    private volatile long lastBundleAt = -1;
    /** Cached trim position; -1 until read from the settings. */
    private volatile long itemsTrimmed = -1;
    /** Woken directly by enqueue and the settings that unblock sending. */
    private final Object wakeLock = new Object();
    private long lastCleanupAt;
    private Thread thread;
    /** Test seam: run after a successful publish, before the bundle is recorded as sent. */
    Runnable afterPublish;

    public AlarmSender(Db db, MasterStore master, AlarmPublisher publisher,
                       Supplier<String> licenceKey, LiveBuffer live) {
        this.db         = db;
        this.master     = master;
        this.publisher  = publisher;
        this.licenceKey = licenceKey;
        this.live       = live;
    }

    public void disconnect() {
        publisher.close();
        wake();
    }

    /**
     * Once: remove the waiting items of sensors that are not attached to a
     * registered controller in the master. Runs one time per installation;
     * after the sweep is recorded it never runs again.
     */
    public int dropUnattachedOnce() {
        if ("1".equals(db.get("cleanup.unattached_queue", "0"))) return 0;   // the one sweep already ran
        int removed = 0;
        for (Map<String, Object> row : db.query(
                "SELECT id, controller, point_type, point_instance FROM outgoing"
              + " WHERE status = ? AND controller IS NOT NULL AND point_instance IS NOT NULL", QUEUED)) {
            int controller = ((Number) row.get("controller")).intValue();
            int instance   = ((Number) row.get("point_instance")).intValue();
            // leave what the master has not loaded or has not registered - absence only counts against a registered controller
            if (!MasterStore.isRegistry(controller) || master.controller(controller) == null) continue;
            if (!master.pointAttached(controller, String.valueOf(row.get("point_type")), instance))
                removed += db.update("DELETE FROM outgoing WHERE id = ? AND status = ?", row.get("id"), QUEUED);
        }
        // recorded even when nothing was removed: the sweep has run, never again
        db.update("DELETE FROM settings WHERE key IN ('sending.on', 'sending.changes')");
        db.set("cleanup.unattached_queue", "1");
        LOG.info("Queue cleanup: removed {} waiting item(s) of sensors that are not attached", removed);
        return removed;
    }

    /** Stores a query-poller change inside the packet-commit transaction. */
    public void enqueueChange(Db.Tx t, long listenerRun, long seq, long occurredAt,
                              int controller, String pointType, int pointInstance,
                              String entity, String system, String floor,
                              String from, String to, String payload, long now) throws SQLException {
        // While sending is held, nothing is queued.
        if (held()) return;
        // With OR IGNORE, SQLite drops a row that breaks a table constraint instead of failing, so
        // the packet-commit transaction still goes through.
        t.exec(INSERT,
            uid(listenerRun, seq), "change", now, occurredAt, listenerRun, seq,
            controller, pointType, pointInstance, entity, system, floor,
            from, to, "Reading", "", "",
            QUEUED, "", now, payload, "");
    }

    /**
     * How long a failed bundle waits before the next attempt: 5 s, then
     * doubling, flat at 5 min. Nothing is ever given up on - the bundle
     * stays ready to be sent once whatever was wrong is repaired.
     */
    static long waitAfter(int attempts) {
        // The shift is capped at 10 so it cannot overflow: 5 000 << 10 is 5 120 000. Attempts 1 to
        // 7 give 5 s, 10 s, 20 s, 40 s, 80 s, 160 s, then 320 s clipped to 300 s. An attempt count
        // of 0 or below also gives 5 s.
        long wait = FIRST_WAIT_MS << Math.min(Math.max(attempts - 1, 0), 10);
        return Math.min(wait, MAX_WAIT_MS);
    }

    static final long FIRST_WAIT_MS = 5_000;
    static final long MAX_WAIT_MS   = 5 * 60_000L;

    static final String INSERT =
        "INSERT OR IGNORE INTO outgoing (uid, kind, created_at, occurred_at,"
      + " listener_run, seq, controller, point_type, point_instance,"
      + " entity, system, floor, from_state, to_state, variant, priority, message,"
      + " status, reason, next_attempt_at, payload, source)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** uid per source packet. */
    public static String uid(long listenerRun, long seq) {
        // Example: run 7 and seq 42 give "bbta-7-42".
        return "bbta-" + listenerRun + "-" + seq;
    }

    /**
     * Prepares one alarm: builds its notification payload, or marks it failed
     * with the reason when it cannot be built yet.
     */
    public Prepared prepare(Alarm a) {
        Prepared p = new Prepared();
        p.uid = uid(a.listenerRun, a.seq);
        try {
            p.payload = NotificationBuilder.build(Building.load(db), master, db, a);
            p.status  = QUEUED;
        } catch (NotificationBuilder.NotReady e) {
            p.status  = FAILED;
            p.reason  = e.getMessage();
            // The failed item is still stored with this placeholder payload so it can be retried.
            // Failed rows are never gathered into a bundle.
            p.payload = Outgoing.pending(a);
        }
        return p;
    }

    /** Stores a prepared alarm inside the packet-commit transaction. */
    public void enqueue(Db.Tx t, Alarm a, Prepared p, long now) throws SQLException {
        // While sending is held, nothing is queued.
        if (held()) return;
        t.exec(INSERT,
            p.uid, "alarm", now, a.occurredAt, a.listenerRun, a.seq,
            a.controller, a.pointType, a.pointInstance,
            a.entity, a.system, a.floor, a.fromState, a.toState,
            a.variant(), a.priority, a.message,
            p.status, p.reason, now, p.payload, a.source);
    }

    /**
     * Queues a notification typed by the operator, addressed to the tenant,
     * for sending on the alarms path. Not tied to a sensor, so there is no
     * point attachment to reconcile.
     */
    public String enqueueForTenant(String variant, String criticality, String message,
                                   String user, String place,
                                   String path, List<String> attachments, long now) {
        return enqueueForTenant(variant, criticality, message, user, place, path, attachments,
                                now, null, null);
    }

    /**
     * @param context  optional key/value pairs passed to the notification builder
     * @param entities optional context entities passed to the notification builder
     */
    public String enqueueForTenant(String variant, String criticality, String message,
                                   String user, String place,
                                   String path, List<String> attachments, long now,
                                   java.util.Map<String, String> context,
                                   List<Outgoing.ContextEntity> entities) {
        // Returns "held", QUEUED, or the builder's reason; callers tell them apart by value.
        if (held()) return "held";
        final String payload;
        try {
            payload = NotificationBuilder.buildForTenant(
                Building.load(db), variant, criticality, message, path, attachments, now,
                context, entities);
        } catch (NotificationBuilder.NotReady e) {
            return e.getMessage();
        }
        // A random uid, so two identical operator messages never collide. Run and seq are 0, so no
        // packet is tied to it.
        String uid = "bbta-tenant-" + java.util.UUID.randomUUID();
        db.write(t -> {
            // Not tied to a sensor: no controller and no point.
            t.exec(INSERT,
                uid, "alarm", now, now, 0L, 0L,
                null, "", null,
                "", "", path == null ? "" : path, "", "",
                variant, criticality, message,
                QUEUED, "", now, payload, "");
            return null;
        });
        wake();
        return QUEUED;
    }

    /**
     * Whether a tenant object is a complete payload on its own: exactly one
     * notification, navigation, statechange or fixedread node, or a
     * notification-typed statechange together with its notification.
     */
    static boolean readableAlone(JsonNode tenant) {
        int nodes = 0;
        for (String n : new String[] { "notification", "navigation", "statechange", "fixedread" })
            if (tenant.has(n)) nodes++;
        // Two nodes are accepted only as this pair; any other pair fails the single-node check
        // below.
        if (nodes == 2 && tenant.path("statechange").isObject() && tenant.path("notification").isObject()) {
            // A statechange of type notification, sent with the notification it carries.
            JsonNode sc = tenant.path("statechange");
            return "notification".equals(sc.path("@type").asText(""))
                && sc.path("changerecord").isObject()
                && !tenant.path("notification").path("message").isMissingNode();
        }
        if (nodes != 1) return false;
        JsonNode n = tenant.path("notification");
        if (n.isObject()) return !n.path("message").isMissingNode();
        JsonNode nav = tenant.path("navigation");
        if (nav.isObject()) // a navigation needs a numeric location
            return nav.path("location").path("@lat").isNumber() && nav.path("location").path("@lng").isNumber();
        if (tenant.path("fixedread").isObject()) return tenant.path("fixedread").path("entities").size() > 0;
        JsonNode sc = tenant.path("statechange");
        return sc.isObject() && !sc.path("@type").asText("").isEmpty() && sc.path("changerecord").isObject();
    }

    /** Queues a payload that is sent by itself, never gathered into a bundle. */
    public String enqueueAlone(String uid, String variant, String message,
                               String payload, long occurredAt, long now) {
        if (held()) return "held";
        db.write(t -> {
            t.exec(INSERT,
                uid, "alarm", now, occurredAt, 0L, 0L,
                null, "", null, "", "", "", "", "",
                variant, "", message == null ? "" : message,
                QUEUED, "", now, payload, "sentinel");
            return null;
        });
        wake();
        return QUEUED;
    }

    // ---- "send all readings" -----------------------------------------------

    public boolean sendAll() {
        // Only the value "1" turns it on.
        return "1".equals(db.get(SEND_ALL_KEY, "0"));
    }

    public void setSendAll(boolean on) {
        db.set(SEND_ALL_KEY, on ? "1" : "0");
        wake();
    }

    // ---- the hold switch ---------------------------------------------------

    /** Whether nothing is sent: default on - a fresh install never transmits. */
    public boolean held() {
        // A missing setting, or any value other than "0", counts as held.
        return !"0".equals(db.get(HOLD_KEY, "1"));
    }

    /**
     * Holding empties the queue and clears the waiting bundles, so releasing
     * starts from now with no backlog.
     */
    public void setHold(boolean on) {
        db.set(HOLD_KEY, on ? "1" : "0");
        // Releasing the hold clears nothing; only turning it on empties the queue.
        if (on) clearWaiting();
        wake();
    }

    /**
     * Deletes the queue and every bundle that has not been sent. Held under the
     * run lock, so a bundle already in flight leaves first - an item can never
     * fall between the form and the removal.
     */
    private synchronized void clearWaiting() {
        db.write(t -> {
            // Every waiting row is gone, so every waiting bundle is empty too.
            t.exec("DELETE FROM outgoing");
            t.exec("DELETE FROM bundles WHERE outcome = ?", WAITING);
            return null;
        });
    }

    // ---- bundles --------------------------------------------------------------

    public long nextBundleAt() {
        long last = lastBundleAt;
        // Before the first pass this reports 0.
        return last < 0 ? 0 : last + BUNDLE_EVERY_MS;
    }

    public void setBundleCap(int cap) {
        // A negative cap is clamped to 0, which means no cap.
        bundleCap = Math.max(0, cap);
    }

    public int bundleCap() {
        return bundleCap;
    }

    /** One regular pass of the sender. */
    public int runOnce(long now) {
        return pass(now, false);
    }

    /** Sends whatever is ready right away, without waiting for the beat. */
    public int flush(long now) {
        return pass(now, true);
    }

    /**
     * One firing: retries first, then forms the due bundle. Held under an
     * object lock: the sender thread and a direct flush must never race.
     */
    private synchronized int pass(long now, boolean flush) {
        // The first pass only starts the clock. The first timed bundle goes out one full gap after
        // start, not at once.
        if (lastBundleAt < 0) lastBundleAt = now;   // the first pass starts the beat
        cleanup(now);
        if (held()) return 0;   // only the cleanup runs while sending is off
        int sent = 0;
        while (true) {
            // A failed bundle comes first, and holds its place in line: the
            // retry goes out whole, and nothing written after it rides along.
            Map<String, Object> waiting = db.one(
                "SELECT * FROM bundles WHERE outcome = ? ORDER BY id LIMIT 1", WAITING);
            if (waiting != null) {
                // While the oldest waiting bundle is not yet due, the pass ends here. Nothing new
                // is formed, not even an alarm, until that retry has gone out.
                if (((Number) waiting.get("next_attempt_at")).longValue() > now) return sent;
                int n = attempt(waiting, now);
                if (n < 0) return sent;   // the sink is down; keep the order
                sent += n;
                continue;
            }
            // Alarms are never held for a beat: a pending alarm is sent right
            // away; readings wait their turn.
            boolean alarm = db.count(
                "SELECT COUNT(*) FROM (SELECT 1 FROM outgoing WHERE status = ?"
              + " AND bundle_id = 0 AND kind = 'alarm' LIMIT 1)", QUEUED) > 0;
            // With a cap, the count stops at the cap, which is enough to tell "full". With no cap
            // it stops at 1 and only says whether any reading waits, so "full" is never true then.
            long readings = db.count(
                "SELECT COUNT(*) FROM (SELECT 1 FROM outgoing WHERE status = ?"
              + " AND bundle_id = 0 AND kind <> 'alarm' LIMIT ?)",
                QUEUED, bundleCap > 0 ? bundleCap : 1);
            boolean timeUp = now - lastBundleAt >= BUNDLE_EVERY_MS;
            // Nothing to send.
            if (!alarm && readings == 0) {
                if (timeUp) lastBundleAt = now;   // an idle beat starts the next quiet gap now
                return sent;
            }
            boolean full = bundleCap > 0 && readings >= bundleCap;
            // Readings alone go out only on a flush, a full cap or an elapsed gap. An alarm or a
            // flush sends at once.
            if (!alarm && !flush && !full && !timeUp) return sent;
            // An alarm wins: this round forms a one-alarm bundle, and the readings wait for a
            // later turn of the loop.
            String trigger = alarm ? TRIGGER_ALARM : full ? TRIGGER_FULL : TRIGGER_TIMER;
            long id = form(now, trigger);
            // Only the regular beat moves the clock; an alarm between fires
            // does not steal the time from the next gap.
            if (!alarm) lastBundleAt = now;
            // The loop then looks again. Queued alarms go out one by one, and a due reading bundle
            // follows in the same pass.
            int n = attempt(db.one("SELECT * FROM bundles WHERE id = ?", id), now);
            if (n < 0) return sent;
            sent += n;
        }
    }

    /** Forms a bundle from the items that are ready. */
    private long form(long now, String trigger) {
        boolean alarm = TRIGGER_ALARM.equals(trigger);
        // A limit of -1 means no limit in SQLite, so an uncapped bundle takes every ready reading.
        // An alarm bundle takes exactly one alarm.
        int limit = alarm ? 1 : (bundleCap > 0 ? bundleCap : -1);
        String which = alarm ? "kind = 'alarm'" : "kind <> 'alarm'";
        return db.write(t -> {
            long id = t.insert(
                "INSERT INTO bundles (uid, created_at, trigger, outcome) VALUES (?, ?, ?, ?)",
                "bbta-bundle-" + UUID.randomUUID(), now, trigger, WAITING);
            // Only still-queued rows not yet in a bundle are taken, oldest id first. Failed rows
            // are never gathered.
            t.exec("UPDATE outgoing SET bundle_id = ? WHERE id IN"
                 + " (SELECT id FROM outgoing WHERE status = ? AND bundle_id = 0 AND "
                 + which + " ORDER BY id LIMIT ?)", id, QUEUED, limit);
            return id;
        });
    }

    /**
     * Sends one waiting bundle: an alarm by itself, or readings merged into one
     * fixedread. Returns the items sent, or -1 when the send failed.
     */
    private int attempt(Map<String, Object> bundle, long now) {
        long bundleId    = ((Number) bundle.get("id")).longValue();
        String bundleUid = String.valueOf(bundle.get("uid"));

        // This attempt is counted too, so the first send records 1.
        int attempts = ((Number) bundle.get("attempts")).intValue() + 1;
        // A bundle's items keep its id, so the marks of items that have already
        // left - sent on their own, or removed - must not be mistaken for items
        // of this bundle. Only the still-queued ones are gathered.
        db.update("UPDATE outgoing SET bundle_id = 0 WHERE bundle_id = ?"
                + " AND bundle_id > 0 AND status <> ?", bundleId, QUEUED);

        List<Map<String, Object>> items = new ArrayList<>();
        ObjectNode root = null;    // the first usable payload is the one sent
        ObjectNode read = null;    // its fixedread, when it holds readings
        ArrayNode entities = null;
        boolean alone = false;     // an alarm is sent by itself
        int alarms = 0;
        // An item that cannot be read is set apart from the bundle and
        // marked failed.
        for (Map<String, Object> row : db.query(
                "SELECT * FROM outgoing WHERE bundle_id = ? AND bundle_id > 0 AND status = ? ORDER BY id", bundleId, QUEUED)) {
            JsonNode parsed;
            try {
                parsed = MAPPER.readTree(String.valueOf(row.get("payload")));
            } catch (IOException e) {
                parsed = null;
            }
            boolean isAlarm = "alarm".equals(String.valueOf(row.get("kind")));
            JsonNode tenants = parsed == null ? null : parsed.path("transmission").path("tenants");
            // A payload must carry exactly one tenant; any other count makes it unreadable.
            JsonNode tenant = tenants != null && tenants.isArray() && tenants.size() == 1 ? tenants.get(0) : null;
            JsonNode node = tenant == null ? null : tenant.path(isAlarm ? "notification" : "fixedread");
            // An alarm must be a complete payload on its own; a reading needs a
            // fixedread with at least one entity and no statechange.
            boolean readable = isAlarm ? tenant != null && readableAlone(tenant)
                                    : node != null && node.isObject()
                                   && !tenant.has("statechange")
                                   && node.path("entities").isArray() && node.path("entities").size() > 0;
            if (!readable) {
                db.update("UPDATE outgoing SET status = ?, reason = ?, bundle_id = 0 WHERE id = ?",
                    FAILED, UNREADABLE, row.get("id"));
                live.markOutgoing(((Number) row.get("listener_run")).longValue(),
                    ((Number) row.get("seq")).longValue(), FAILED, UNREADABLE, 0);
                continue;
            }
            // Once the bundle holds an alarm, or when this row is an alarm and something is
            // already gathered, the row goes back to the queue (bundle id 0) for a later bundle.
            if (root != null && (alone || isAlarm)) {
                db.update("UPDATE outgoing SET bundle_id = 0 WHERE id = ?", row.get("id"));
                continue;
            }
            if (root == null) {
                // The first row's whole payload becomes the body. Later readings add only their
                // entities to its fixedread array, so any other fields they carry are not sent.
                root = (ObjectNode) parsed;
                alone = isAlarm;
                if (!isAlarm) {
                    read = (ObjectNode) node;
                    entities = (ArrayNode) read.path("entities");
                }
            } else {
                // Merge the reading's entities into the first fixedread.
                for (JsonNode entity : node.path("entities")) entities.add(entity);
            }
            if (isAlarm) alarms++;
            items.add(row);
        }

        if (items.isEmpty()) {   // every gathered item has left since the form
            // The bundle is closed as failed, so it no longer holds the line, and cleanup removes
            // it once it is older than the log period.
            db.update("UPDATE bundles SET outcome = ?, reason = ?, entities = 0, alarms = 0,"
                    + " attempts = ?, last_attempt_at = ?, closed_at = ? WHERE id = ?",
                FAILED, "Nothing left to send: the items in it were removed or could not be read.",
                attempts, now, now, bundleId);
            return 0;
        }
        // This is set on every attempt, because the root is rebuilt from the rows each time. A
        // retried bundle carries the time of the attempt that sent it.
        if (read != null) read.put("@con", now);   // con is when the packet is sent
        // Tenant meta is kept with the bundle for display in the log.
        String tenantMeta = tenantMeta((ArrayNode) root.path("transmission").path("tenants")).toString();

        // The bundle leaves gzip-compressed; both the raw and the sent size
        // are recorded in the log.
        byte[] raw;
        byte[] body;
        try {
            raw  = MAPPER.writeValueAsBytes(root);
            body = gzip(raw);
        } catch (IOException e) {
            // Writing into memory does not fail in practice.
            throw new IllegalStateException("bundle could not be packed", e);
        }
        int rawBytes  = raw.length;
        int sentBytes = body.length;

        int entityCount = items.size();
        int alarmCount  = alarms;
        // A failed send leaves the whole bundle behind as one bundle to
        // retry, ahead of anything queued after it.
        String problem = null;
        // With no licence key nothing is published. The bundle stays waiting with reason "not
        // signed in" and is retried on the same back-off.
        String key = licenceKey.get();
        if (key != null && !key.isEmpty()) {
            try {
                publisher.publish(bundleUid, key, body, CONTENT_ENCODING);
            } catch (Exception e) {
                problem = "the connection could not be made";
                LOG.warn("Bundle {} ({} items) was not sent: {}",
                    bundleId, entityCount, e.getClass().getSimpleName());
            }
        } else {
            problem = "not signed in";
        }

        if (problem != null) {
            String reason = problem;
            long next = now + waitAfter(attempts);
            db.write(t -> {
                // The outcome stays waiting, so the next pass picks this bundle first, ahead of
                // anything queued later.
                t.exec("UPDATE bundles SET outcome = ?, reason = ?, entities = ?, alarms = ?,"
                     + " attempts = ?, last_attempt_at = ?, next_attempt_at = ?,"
                     + " raw_bytes = ?, sent_bytes = ? WHERE id = ?",
                    WAITING, reason, entityCount, alarmCount,
                    attempts, now, next, rawBytes, sentBytes, bundleId);
                // Every item carries the failure, so opening the bundle leads
                // to the reason wherever one is selected.
                t.exec("UPDATE outgoing SET reason = ?, attempts = attempts + 1,"
                     + " next_attempt_at = ? WHERE bundle_id = ? AND bundle_id > 0 AND status = ?",
                    reason, next, bundleId, QUEUED);
                return null;
            });
            // Items are reported back as still queued, with the failure reason and their new
            // attempt count.
            for (Map<String, Object> row : items)
                live.markOutgoing(((Number) row.get("listener_run")).longValue(),
                    ((Number) row.get("seq")).longValue(), QUEUED, reason,
                    ((Number) row.get("attempts")).intValue() + 1);
            return -1;
        }

        // Runs only after a successful publish. If it throws, nothing below is recorded and the
        // bundle stays waiting.
        if (afterPublish != null) afterPublish.run();

        /*
         * "Sent" = handed over. Each point keeps a single sent_last row with
         * its last sent value and how many messages went out for it.
         */
        String day = LocalDate.now().toString();
        int changeCount = 0;
        Map<String, Object[]> lastSent = new LinkedHashMap<>();
        for (Map<String, Object> row : items) {
            // Only readings tied to a controller go into sent_last. Alarms and tenant items count
            // in the totals but not per point.
            if (!"change".equals(String.valueOf(row.get("kind"))) || row.get("controller") == null) continue;
            changeCount++;
            String sensor = row.get("controller") + "|" + row.get("point_type") + "|" + row.get("point_instance");
            Object[] known = lastSent.get(sensor);
            // The same point seen twice in one bundle keeps one entry: the later row's value wins
            // and its count carries on. Example: three readings of one point give one row with
            // sent_count 3, and the upsert adds those 3 to the stored count.
            lastSent.put(sensor, new Object[] {
                row.get("controller"), row.get("point_type"), row.get("point_instance"),
                row.get("entity"), row.get("system"), row.get("floor"),
                row.get("to_state"), row.get("occurred_at"), now, bundleId,
                known == null ? 1 : ((Number) known[10]).intValue() + 1 });
        }
        // The sent items move from the queue into the transmission log, and
        // the counters are updated, in one write.
        int changes = changeCount;
        List<Object[]> lastRows = new ArrayList<>(lastSent.values());
        db.write(t -> {
            // Order matters here. The copy and the packet delete both read this bundle's queued
            // rows from outgoing, so they must run before the next statement deletes those rows.
            t.exec(BUNDLE_ITEMS_COPY, bundleId);
            t.exec(PACKETS_DELETE_OF_BUNDLE, bundleId);   // held only until it leaves
            t.exec(OUTGOING_DELETE_OF_BUNDLE, bundleId);
            t.batch(SENT_LAST_UPSERT, lastRows);
            if (changes > 0)
                db.set(t, "sent.changes", String.valueOf(db.getLong("sent.changes", 0) + changes));
            t.exec("INSERT INTO sent_days (day, sent) VALUES (?, ?) ON CONFLICT(day)"
                 + " DO UPDATE SET sent = sent + excluded.sent", day, entityCount);
            // Only the rolling window, so the numbers cannot grow without bound.
            t.exec("DELETE FROM sent_days WHERE day < ?", LocalDate.now().minusDays(30).toString());
            db.set(t, "sent.total", String.valueOf(db.getLong("sent.total", 0) + entityCount));
            db.set(t, "sent.last_at", String.valueOf(now));
            // Kept per bundle so cleanup can find what nothing references
            // without reading the rows.
            db.set(t, TENANT_META_KEY + bundleId, tenantMeta);
            t.exec("UPDATE bundles SET outcome = ?, reason = '', entities = ?, alarms = ?,"
                 + " attempts = ?, last_attempt_at = ?, next_attempt_at = 0,"
                 + " sent_at = ?, closed_at = ?, raw_bytes = ?, sent_bytes = ? WHERE id = ?",
                SENT, entityCount, alarmCount, attempts, now, now, now, rawBytes, sentBytes, bundleId);
            return null;
        });
        for (Map<String, Object> row : items)
            live.markOutgoing(((Number) row.get("listener_run")).longValue(),
                ((Number) row.get("seq")).longValue(), SENT, "",
                ((Number) row.get("attempts")).intValue() + 1);
        return entityCount;
    }

    /** Reason given to an item whose payload cannot be read. */
    static final String UNREADABLE = "it could not be read for sending";

    /** Compresses a bundle body with gzip. */
    static byte[] gzip(byte[] raw) throws IOException {
        // The buffer starts at a quarter of the raw size, at least 64 bytes, and grows if needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
        // Closing the stream writes the gzip trailer, so the bytes are read only after this block
        // ends.
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(raw);
        }
        return out.toByteArray();
    }

    /**
     * Housekeeping, at most once per {@value #CLEANUP_EVERY_MS} ms: removes
     * bundles closed more than a day ago with their items and tenant meta,
     * detaches queue rows from bundles that no longer wait, drops old
     * sent_last rows, trims the item log and caps the queue.
     */
    void cleanup(long now) {
        // lastCleanupAt starts at 0, so the first call always runs.
        if (lastCleanupAt > 0 && now - lastCleanupAt < CLEANUP_EVERY_MS) return;
        lastCleanupAt = now;
        long before = now - KEEP_LOG_MS;
        // What is about to be removed is found first, so the tenant-meta
        // settings keyed by these ids leave with them.
        List<Long> old = new ArrayList<>();
        // Collected first so their tenant-meta settings can be removed in the same write.
        for (Map<String, Object> row : db.query(
                "SELECT id FROM bundles WHERE closed_at > 0 AND closed_at < ?", before))
            old.add(((Number) row.get("id")).longValue());
        int removed = db.write(t -> {
            int n = 0;
            if (!old.isEmpty()) {
                // the split rows leave with their bundles, one statement
                t.exec("DELETE FROM bundle_items"
                     + " WHERE bundle_id IN (SELECT id FROM bundles"
                     + " WHERE closed_at > 0 AND closed_at < ?)", before);
                n = t.exec("DELETE FROM bundles WHERE closed_at > 0 AND closed_at < ?", before);
                // the setting rows leave with their bundles
                for (Long id : old) db.remove(t, TENANT_META_KEY + id);
            }
            // Detach queue rows from every bundle that no longer waits.
            t.exec("UPDATE outgoing SET bundle_id = 0 WHERE bundle_id > 0"
                 + " AND bundle_id NOT IN (SELECT id FROM bundles WHERE outcome = ?)", WAITING);
            // The send-last table keeps a week: a point not sent for that long drops out.
            t.exec("DELETE FROM sent_last WHERE sent_at < ?", now - 7L * 24 * 3600 * 1000);
            return n;
        });
        if (removed > 0) LOG.info("Transmission log: removed {} bundle(s) older than a day", removed);
        trimItems();
        capQueue();
        // Tenant-meta settings that no sent bundle needs any more are released.
        List<String> metaKeys = db.keysStartingWith(TENANT_META_KEY);
        if (!metaKeys.isEmpty()) {
            Set<String> kept = new HashSet<>();
            for (Map<String, Object> row : db.query(
                    "SELECT id FROM bundles WHERE outcome = ?", SENT))
                kept.add(TENANT_META_KEY + row.get("id"));
            // Waiting bundles have no meta key yet, since the key is written only on a successful
            // send.
            for (String key : metaKeys) if (!kept.contains(key)) db.remove(key);
        }
    }

    /**
     * Drops waiting readings while sending cannot keep up, oldest first. Alarms
     * and bundles under way are left untouched.
     *
     * @return the readings actually removed
     */
    int capQueue() {
        int max = db.getInt(QUEUE_MAX_KEY, QUEUE_MAX);
        // The default of 0 leaves the queue uncapped.
        if (max <= 0) return 0;
        long excess = db.count(
            "SELECT COUNT(*) FROM outgoing WHERE status = ? AND bundle_id = 0 AND kind = 'change'", QUEUED) - max;
        int dropped = 0;
        while (excess > 0) {
            // Rows are removed in steps of at most 5 000, each its own write, so the lock is never
            // held for the whole excess. Example: 12 000 over the limit are removed as 5 000, 5
            // 000, then 2 000.
            long step = Math.min(excess, 5_000);
            int n = db.write(t -> t.exec(
                "DELETE FROM outgoing WHERE id IN (SELECT id FROM outgoing"
              + " WHERE status = ? AND bundle_id = 0 AND kind = 'change' ORDER BY id LIMIT ?)", QUEUED, step));
            // Stops once nothing more could be removed, so the loop cannot spin while the counted
            // rows are being taken into a bundle.
            if (n == 0) break;
            dropped += n;
            excess -= n;
        }
        if (dropped > 0) {
            db.set("sent.dropped", String.valueOf(db.getLong("sent.dropped", 0) + dropped));
            LOG.warn("Sending is behind: {} waiting reading(s) were dropped, the oldest first (more than {} were waiting)",
                dropped, max);
        }
        return dropped;
    }

    /**
     * The id the trim has reached; bundles at or below it have had their
     * reading rows removed. Cached.
     */
    public long itemsTrimmedTo() {
        long known = itemsTrimmed;
        if (known < 0) {
            // -1 marks "not read yet". Once read, the cached value is used, and the trim keeps it
            // current.
            known = db.getLong(ITEMS_TRIMMED_KEY, 0);
            itemsTrimmed = known;
        }
        return known;
    }

    /** 0 means: keep no item rows. */
    public int logItemsBudget() {
        // A negative setting counts as 0.
        return Math.max(0, db.getInt(LOG_ITEMS_KEY, KEEP_LOG_ITEMS));
    }

    /**
     * Removes the stored reading rows of the oldest bundles beyond the budget:
     * one short write per step, resuming from where the last trim got to.
     */
    int trimItems() {
        int budget = logItemsBudget();
        // Keep the newest `budget` readings: walk the bundles newest first and
        // draw the line at the id where the kept total exceeds the budget.
        long cut = 0;
        long sum = 0;
        // Readings only: alarm rows are never trimmed.
        for (Map<String, Object> row : db.query(
                "SELECT id, entities - alarms AS n FROM bundles WHERE outcome = ?"
              + " ORDER BY id DESC LIMIT 100000", SENT)) {
            sum += ((Number) row.get("n")).longValue();
            // A budget of 0 draws the line at the newest sent bundle, so every reading row is
            // trimmed. Example: with a budget of 20 000 and bundles of 500 readings each, the 41st
            // bundle from the top brings the sum to 20 500. Its id becomes the cut, and it is
            // trimmed whole along with everything older.
            if (sum > budget || budget == 0) {
                cut = ((Number) row.get("id")).longValue();
                break;
            }
        }
        long done = itemsTrimmedTo();
        // The cut only ever moves forward. A budget raised later does not bring back rows already
        // removed.
        if (cut <= done) return 0;
        // Start at the oldest bundle that still has item rows.
        Map<String, Object> low = db.one("SELECT MIN(bundle_id) AS m FROM bundle_items");
        // This skips the empty id range below the oldest stored bundle. Starting at MIN - 1 makes
        // the range (from, hi] include that bundle. With no item rows at all, from jumps to the
        // cut and no delete runs.
        long from = Math.max(done, low == null || low.get("m") == null
            ? cut : ((Number) low.get("m")).longValue() - 1);
        int removed = 0;
        // At most 50 writes of 100 ids each, so one cleanup covers at most 5 000 bundle ids. The
        // rest resumes from the saved position next time.
        for (int steps = 0; from < cut && steps++ < 50; ) {
            long lo = from;
            long hi = Math.min(cut, from + TRIM_BUNDLES_PER_WRITE);
            // alarm rows stay; only readings count against the budget
            removed += db.write(t -> t.exec("DELETE FROM bundle_items"
                 + " WHERE bundle_id > ? AND bundle_id <= ? AND kind <> 'alarm'", lo, hi));
            from = hi;
        }
        // The counter is the truth for what is available - written after the
        // deletes, so a crash in between can only delete twice, never hide.
        db.set(ITEMS_TRIMMED_KEY, String.valueOf(from));
        itemsTrimmed = from;
        if (removed > 0)
            LOG.info("Transmission log: {} item row(s) of readings trimmed (the newest {} are kept)",
                removed, budget);
        return removed;
    }

    /** The distinct meta objects of the tenants array (an empty object where one has none). */
    static ArrayNode tenantMeta(ArrayNode tenants) {
        ArrayNode out = MAPPER.createArrayNode();
        Set<String> seen = new HashSet<>();
        for (JsonNode tenant : tenants) {
            JsonNode meta = tenant.path("meta");
            JsonNode one = meta.isObject() ? meta : MAPPER.createObjectNode();
            if (seen.add(one.toString())) out.add(one);
        }
        return out;
    }

    /**
     * What the transmission log shows, one row per bundle, newest first, with
     * the number of readings and whether its items can still be opened.
     *
     * @param before bundle ID right older than the ones shown (0 = newest)
     * @param limit  size of the page
     */
    public List<Map<String, Object>> bundles(long before, int limit) {
        List<Map<String, Object>> rows = db.query(
            "SELECT id, uid, created_at, trigger, entities, alarms, outcome, reason,"
          + " attempts, last_attempt_at, next_attempt_at, sent_at, raw_bytes, sent_bytes"
          + " FROM bundles WHERE (? = 0 OR id < ?) ORDER BY id DESC LIMIT ?", before, before, limit);
        long trimmed = itemsTrimmedTo();
        for (Map<String, Object> row : rows) {
            long id = ((Number) row.get("id")).longValue();
            long alarms = ((Number) row.get("alarms")).longValue();
            row.put("readings", Math.max(0, ((Number) row.get("entities")).longValue() - alarms));
            // Alarms are never trimmed: a window can always be opened.
            row.put("items_kept", id > trimmed || alarms > 0);
        }
        return rows;
    }

    /**
     * The whole transmission-log view in one read: a page of bundles, the
     * countdown to the next bundle, the settings and the totals.
     */
    public Map<String, Object> log(long before, int limit) {
        List<Map<String, Object>> rows = bundles(before, limit);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bundles", rows);
        // one page arrived full: there may be older bundles behind it
        out.put("more", rows.size() == limit);
        out.put("every_seconds", BUNDLE_EVERY_MS / 1000);
        out.put("next_at", nextBundleAt());
        out.put("now", System.currentTimeMillis());
        out.put("cap", bundleCap());
        out.put("keep_hours", KEEP_LOG_MS / 3_600_000);
        out.put("held", held());
        out.put("send_all", sendAll());
        // the on-disk trimming policy and its current storage, so the view can
        // say *why* something can no longer be opened instead of staying vague
        out.put("log_items_max", logItemsBudget());
        out.put("log_items_kept",
            db.count("SELECT COUNT(*) FROM bundle_items WHERE kind <> 'alarm'"));
        out.put("bundles_kept", db.count("SELECT COUNT(*) FROM bundles"));
        out.put("counts", counts());
        return out;
    }

    /** One bundle's schedule and items; null if there is no such bundle. */
    public Map<String, Object> bundle(long id) {
        return bundle(id, 500, 0);
    }

    /**
     * A page of a bundle's items. Sent bundles read from the split log; a
     * bundle not yet sent has nothing stored but its queue rows, so its items
     * are read there, by id order.
     *
     * @param limit  page size
     * @param offset rows to skip
     */
    public Map<String, Object> bundle(long id, int limit, int offset) {
        Map<String, Object> b = db.one(
            "SELECT id, uid, created_at, trigger, entities, alarms, outcome, reason,"
          + " attempts, last_attempt_at, next_attempt_at, sent_at, raw_bytes, sent_bytes"
          + " FROM bundles WHERE id = ?", id);
        if (b == null) return null;
        String cols = "uid, kind, occurred_at, controller, point_type, point_instance,"
            + " entity, system, floor, from_state, to_state, variant, priority, message";
        boolean sent = SENT.equals(b.get("outcome"));
        long total = sent
            ? db.count("SELECT COUNT(*) FROM bundle_items WHERE bundle_id = ?", id)
            // still waiting: the queue rows are the only copy
            : db.count("SELECT COUNT(*) FROM outgoing WHERE bundle_id = ?"
                + " AND bundle_id > 0 AND status = ?", id, QUEUED);
        b.put("items", sent
            ? db.query("SELECT " + cols + " FROM bundle_items WHERE bundle_id = ?"
                + " ORDER BY position LIMIT ? OFFSET ?", id, limit, offset)
            : db.query("SELECT " + cols + " FROM outgoing WHERE bundle_id = ?"
                + " AND bundle_id > 0 AND status = ? ORDER BY id LIMIT ? OFFSET ?",
                id, QUEUED, limit, offset));
        b.put("items_total", total);
        b.put("items_offset", offset);
        // True when fewer item rows are stored than the bundle sent, which is how a trimmed bundle
        // shows.
        b.put("items_trimmed", sent && total < ((Number) b.get("entities")).longValue());
        JsonNode meta = null;
        if (sent) {
            try {
                String text = db.get(TENANT_META_KEY + id, "");
                meta = text.isEmpty() ? null : MAPPER.readTree(text);
            } catch (IOException e) {
                meta = null;
            }
        } else {
            // not sent yet: the meta is rebuilt from the queued payloads, the
            // same way as for a sent bundle
            ArrayNode tenants = MAPPER.createArrayNode();
            for (Map<String, Object> row : db.query(
                    "SELECT payload FROM outgoing WHERE bundle_id = ?"
                  + " AND bundle_id > 0 AND status = ? ORDER BY id LIMIT 200", id, QUEUED)) {
                try {
                    for (JsonNode tenant : MAPPER.readTree(String.valueOf(row.get("payload")))
                            .path("transmission").path("tenants")) tenants.add(tenant);
                } catch (IOException ignored) {
                    // one unreadable payload cannot spoil the view
                }
            }
            meta = tenants.size() == 0 ? null : tenantMeta(tenants);
        }
        if (meta != null) b.put("tenant_meta", meta);
        return b;
    }

    /**
     * What each sensor had last sent, ordered by name, optionally filtered by
     * a substring of its name. Paged, like the log.
     */
    public Map<String, Object> sensors(String q, int limit, int offset) {
        String text = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        // ! is the escape character, so it is doubled first; then % and _ are escaped so they
        // match literally. Example: "50%_a" becomes "%50!%!_a%".
        String like = "%" + text.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> rows = db.query(
            "SELECT controller, point_type, point_instance, entity, system, floor,"
          + " value, occurred_at, sent_at, bundle_id, sent_count FROM sent_last"
          + " WHERE lower(entity) LIKE ? ESCAPE '!'"
          + " ORDER BY lower(entity), controller, point_type, point_instance LIMIT ? OFFSET ?",
            like, limit, offset);
        out.put("sensors", rows);
        out.put("total", db.count(
            "SELECT COUNT(*) FROM sent_last WHERE lower(entity) LIKE ? ESCAPE '!'", like));
        out.put("offset", offset);
        out.put("limit", limit);
        // a full page: there may be more rows behind it
        out.put("more", rows.size() == limit);
        out.put("send_all", sendAll());
        return out;
    }

    /**
     * Retries one item. An alarm whose payload is not a transmission yet, or
     * whose names changed in the master, is rebuilt first.
     *
     * @return null = queued; otherwise the reason
     */
    public String retry(long id, long now) {
        Map<String, Object> row = db.one("SELECT * FROM outgoing WHERE id = ?", id);
        if (row == null) return "This item is no longer waiting (it was sent or removed).";
        Alarm a = alarmOf(row);
        String payload = String.valueOf(row.get("payload"));
        // An alarm is rebuilt from the master when it has no finished payload
        // or when its entity, system or floor changed; otherwise the stored
        // payload is sent as it is.
        if ("alarm".equals(String.valueOf(row.get("kind")))
            && (!payload.contains("\"transmission\"") || rename(a))) {
            Prepared p = prepare(a);
            // The item is marked failed but keeps its bundle id. That mark is cleared by the
            // bundle's next attempt or by cleanup.
            if (!QUEUED.equals(p.status)) {
                db.update("UPDATE outgoing SET status = ?, reason = ? WHERE id = ?",
                    FAILED, p.reason, id);
                return "Cannot send yet: " + p.reason + ".";
            }
            payload = p.payload;
        }
        // The item stays in its bundle if that bundle is still waiting, and
        // that bundle is retried now; otherwise the item returns to the queue.
        db.update("UPDATE outgoing SET status = ?, reason = '', next_attempt_at = ?,"
                + " payload = ?, entity = ?, system = ?, floor = ?,"
                + " bundle_id = CASE WHEN bundle_id IN (SELECT id FROM bundles WHERE outcome = ?)"
                + " THEN bundle_id ELSE 0 END WHERE id = ?",
            QUEUED, now, payload, a.entity, a.system, a.floor, WAITING, id);
        // The waiting bundle is made due now, so the next pass retries it without waiting out its
        // back-off.
        db.update("UPDATE bundles SET next_attempt_at = ? WHERE outcome = ?"
                + " AND id = (SELECT bundle_id FROM outgoing WHERE id = ?)", now, WAITING, id);
        live.markOutgoing(a.listenerRun, a.seq, QUEUED, "", ((Number) row.get("attempts")).intValue());
        wake();
        return null;
    }

    /**
     * Re-reads the entity, system and floor of the alarm's point from the
     * master; true if any of them changed.
     */
    private boolean rename(Alarm a) {
        // Items without a controller or point are never renamed. Otherwise the master's names are
        // written into the alarm whether they changed or not.
        if (a.controller == null || a.pointInstance == null) return false;
        MasterStore.Named n = master.name(a.controller, a.pointType, a.pointInstance);
        boolean changed = !n.name.equals(a.entity)
            || !n.system.equals(a.system)
            || !n.floor.equals(a.floor);
        a.entity = n.name;
        a.system = n.system;
        a.floor = n.floor;
        return changed;
    }

    /** Rebuilds every queued alarm whose names changed in the master. */
    public int refreshNames() {
        int renamed = 0;
        long after = 0;
        while (true) {
            // Paged by id, remembering the last row seen.
            List<Map<String, Object>> rows = db.query(
                "SELECT * FROM outgoing WHERE id > ? AND kind = 'alarm' ORDER BY id LIMIT 200", after);
            if (rows.isEmpty()) return renamed;
            for (Map<String, Object> row : rows) {
                after = ((Number) row.get("id")).longValue();
                Alarm a = alarmOf(row);
                if (!rename(a)) continue;
                Prepared p = prepare(a);
                // An alarm that still cannot be built is left as it is.
                if (!QUEUED.equals(p.status)) continue;
                // A row that failed only with reason 'not in master' returns to queued. Other
                // failed rows keep their status but get the new payload and names.
                renamed += db.update("UPDATE outgoing SET payload = ?, entity = ?, system = ?,"
                        + " floor = ?, status = CASE WHEN status = ? AND reason = 'not in master'"
                        + " THEN ? ELSE status END WHERE id = ?",
                    p.payload, a.entity, a.system, a.floor, FAILED, QUEUED, after);
            }
        }
    }

    /** Rebuilds an alarm from its queue row. */
    static Alarm alarmOf(Map<String, Object> row) {
        Alarm a = new Alarm();
        a.listenerRun  = ((Number) row.get("listener_run")).longValue();
        a.seq          = ((Number) row.get("seq")).longValue();
        a.occurredAt   = ((Number) row.get("occurred_at")).longValue();
        // Tenant and standalone items have no controller or point; those stay null here.
        a.controller   = row.get("controller") == null ? null : ((Number) row.get("controller")).intValue();
        a.pointType    = String.valueOf(row.get("point_type"));
        a.pointInstance = row.get("point_instance") == null ? null : ((Number) row.get("point_instance")).intValue();
        a.fromState    = String.valueOf(row.get("from_state"));
        a.toState      = String.valueOf(row.get("to_state"));
        a.priority     = String.valueOf(row.get("priority"));
        a.message      = String.valueOf(row.get("message"));
        a.entity       = String.valueOf(row.get("entity"));
        a.system       = String.valueOf(row.get("system"));
        a.floor        = String.valueOf(row.get("floor"));
        a.source       = row.get("source") == null ? "" : String.valueOf(row.get("source"));
        // What only the stored payload carries is restored from it.
        Outgoing.restore(a, row.get("payload") == null ? "" : String.valueOf(row.get("payload")));
        return a;
    }

    /** Removes one item and reports the removal on the live channel. */
    public boolean remove(long id) {
        Map<String, Object> row = db.one("SELECT listener_run, seq FROM outgoing WHERE id = ?", id);
        if (row == null) return false;
        db.update("DELETE FROM outgoing WHERE id = ?", id);
        live.markOutgoing(((Number) row.get("listener_run")).longValue(),
            ((Number) row.get("seq")).longValue(), "removed", "", 0);
        return true;
    }

    // ---- Read side ---------------------------------------------------------

    public Map<String, Object> counts() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("queued", db.count("SELECT COUNT(*) FROM outgoing WHERE status = ?", QUEUED));
        out.put("failed", db.count("SELECT COUNT(*) FROM outgoing WHERE status = ?", FAILED));
        out.put("sent_total", db.getLong("sent.total", 0));
        out.put("sent_changes", db.getLong("sent.changes", 0));
        out.put("sent_today", db.count("SELECT COALESCE(SUM(sent), 0) FROM sent_days WHERE day = ?",
            LocalDate.now().toString()));
        out.put("last_sent_at", db.getLong("sent.last_at", 0));
        out.put("held", held());
        out.put("send_all", sendAll() );
        out.put("dropped", db.getLong("sent.dropped", 0));   // readings shed to keep up
        out.put("bundles_waiting", db.count("SELECT COUNT(*) FROM bundles WHERE outcome = ?", WAITING));
        return out;
    }

    // ---- Lifecycle ----------------------------------------------------------

    public synchronized void start() {
        // A second start is ignored while the thread exists. stop does not clear the field, so the
        // sender cannot be started again.
        if (thread != null) return;
        running = true;
        // When started while held, the queue and waiting bundles are emptied first, as
        // setHold(true) would do.
        if (held()) clearWaiting();
        thread = new Thread(() -> {
            while (running) {
                try {
                    runOnce(System.currentTimeMillis());
                } catch (RuntimeException e) {
                    LOG.error("Outgoing pass failed: {}", e.getMessage());
                }
                synchronized (wakeLock) {
                    // Waits a second, or until woken.
                    try { wakeLock.wait(1_000); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "bbta-outgoing");
        // A daemon thread never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void wake() {
        synchronized (wakeLock) { wakeLock.notifyAll(); }
    }

    public void stop() {
        // The thread is not joined. A pass under way finishes, then the loop sees running is false
        // and ends.
        running = false;
        wake();
        publisher.close();
    }
}
