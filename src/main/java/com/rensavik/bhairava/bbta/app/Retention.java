/*
 * Prunes the packets table on a background thread. pruneOnce deletes in batches of at most 1000
 * rows: first by age, then down to a row cap, or everything while a clear is requested. It then
 * returns free pages and checkpoints a large write-ahead log. start runs pruneOnce in a loop that
 * waits on this object's monitor, so setDays, clearPackets and stop reach the loop early through
 * wake.
 */
package com.rensavik.bhairava.bbta.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the working database small: old and excess packets are pruned in
 *  bounded batches on a background thread. */
public final class Retention {
    static final int DEFAULT_DAYS = 2;          // packets are kept one or two days
    static final long ROW_CAP = 500_000;
    static final int BATCH = 1000;
    static final long MAX_WAL_BYTES = 32L << 20; // above this: checkpoint the write-ahead log
    private static final long DAY_MS = 86400000L;
    private static final Logger LOG = LoggerFactory.getLogger(Retention.class);

    private final Db db;
    private volatile boolean running, clearing;
    private Thread thread;

    public Retention(Db db) { this.db = db; }

    /**
     * Any stored value other than 1, or none, reads as 2 days.
     */
    public int days() { int d = db.getInt("retention.days", DEFAULT_DAYS); return d == 1 ? 1 : 2; }
    public void setDays(int days) { db.set("retention.days", days == 1 ? "1" : "2"); wake(); }
    public boolean clearing() { return clearing; }
    public void clearPackets() { clearing = true; wake(); }

    /** One bounded batch, oldest first. Bounded so it never holds the database. */
    private int deleteBatch(String filter, Object... params) {
        // Only the lowest ids matching the filter go, at most BATCH per call; the filter text is
        // appended to the SQL and its values are bound as parameters.
        return db.update("DELETE FROM packets WHERE id IN (SELECT id FROM packets" + filter
            + " ORDER BY id LIMIT " + BATCH + ")", params);
    }

    /** Hand freed pages back to the operating system, at most 2000 per call. */
    private void reclaim() {
        long free = db.count("PRAGMA freelist_count");
        if (free > 0) db.write(t -> { t.run("PRAGMA incremental_vacuum(" + Math.min(free, 2000) + ")"); return null; });
    }

    /** One maintenance pass; the background thread calls it. */
    public long pruneOnce(long now, int maxBatches) {
        long pruned = 0;
        int done = 0;
        // Both loops share done, so a pass runs at most maxBatches deletes in all: twenty full age
        // batches leave no room for the cap loop.
        if (!clearing) {
            long cutoff = now - days() * DAY_MS;
            int n;
            while (done++ < maxBatches && (n = deleteBatch(" WHERE stored_at < ?", cutoff)) > 0) pruned += n;
            long excess = db.count("SELECT COUNT(*) FROM packets") - ROW_CAP;
            // The cap is trimmed in whole batches: with 500,300 rows the excess is 300, and one
            // batch of 1000 leaves 499,300.
            while (excess > 0 && done++ < maxBatches && (n = deleteBatch("")) > 0) { pruned += n; excess -= n; }
        } else {
            int n;
            while (done++ < maxBatches && (n = deleteBatch("")) > 0) pruned += n;
            // The LIMIT 1 probe only asks whether any row is left; clearing stays on until the
            // table is empty.
            if (db.count("SELECT COUNT(*) FROM (SELECT 1 FROM packets LIMIT 1)") == 0) clearing = false;
        }
        // More than 200 free pages triggers a reclaim even when nothing was pruned.
        if (pruned > 0 || db.count("PRAGMA freelist_count") > 200) reclaim();
        if (db.walBytes() > MAX_WAL_BYTES) db.checkpoint();
        return pruned;
    }

    public Map<String, Object> stats() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("size_bytes", db.sizeBytes());
        s.put("packets", db.count("SELECT COUNT(*) FROM packets"));
        s.put("outgoing", db.count("SELECT COUNT(*) FROM outgoing"));
        s.put("master", db.count("SELECT COUNT(*) FROM master"));
        s.put("last_values", db.count("SELECT COUNT(*) FROM seen"));
        s.put("days", days());
        s.put("clearing", clearing);
        s.put("schema_version", db.schemaVersion());
        return s;
    }

    public synchronized void start() {
        if (thread != null) return;
        running = true;
        thread = new Thread(() -> {
            while (running) {
                long pruned = 0;
                // A failed pass is logged and the loop carries on.
                try { pruned = pruneOnce(System.currentTimeMillis(), 20); }
                catch (RuntimeException e) { LOG.error("Cache pruning failed: {}", e.getMessage()); }
                synchronized (this) {
                    // A pass that pruned 20,000 rows (twenty full batches), or a running clear,
                    // retries after 200 ms; otherwise the thread waits 20 s unless wake notifies
                    // it.
                    try { wait(pruned >= 20_000 || clearing ? 200 : 20_000); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
        }, "bbta-retention");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public synchronized void wake() { notifyAll(); }
    public void stop() { running = false; wake(); }
}
