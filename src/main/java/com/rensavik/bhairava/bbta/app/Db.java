package com.rensavik.bhairava.bbta.app;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * The app's SQLite database: one connection shared by every thread, the settings table,
 * plain statements and write transactions. Every method throws unchecked exceptions only.
 */
public final class Db implements AutoCloseable {
    /** The schema version written to user_version when the file is made. */
    static final int SCHEMA_VERSION = 1;

    /** One piece of work done in a single write transaction. */
    public interface Work<T> {
        T run(Tx t) throws SQLException;
    }

    /**
     * The tables, made once when the file is new. Text columns default to '' because the code
     * reads them with isEmpty(); times are epoch milliseconds with 0 for none.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT DEFAULT '')",

        // The point list: one row per controller, point type and instance.
        "CREATE TABLE master (id INTEGER PRIMARY KEY, controller INTEGER,"
            + " point_type TEXT, point_instance INTEGER,"
            + " name TEXT DEFAULT '', system TEXT DEFAULT '', floor TEXT DEFAULT '',"
            + " path TEXT DEFAULT '', address TEXT DEFAULT '',"
            + " updated_at INTEGER DEFAULT 0, named_by TEXT DEFAULT '',"
            + " created_at INTEGER DEFAULT 0, registry_id INTEGER,"
            + " unit TEXT DEFAULT '', state_texts TEXT DEFAULT '',"
            + " test_at INTEGER DEFAULT 0, test_status TEXT DEFAULT '',"
            + " test_text TEXT DEFAULT '', found_by TEXT DEFAULT '',"
            + " found_at INTEGER DEFAULT 0, detached INTEGER DEFAULT 0,"
            + " UNIQUE (controller, point_type, point_instance))",
        "CREATE TABLE seen (controller INTEGER, point_type TEXT, point_instance INTEGER,"
            + " first_seen INTEGER DEFAULT 0, last_seen INTEGER DEFAULT 0,"
            + " packets INTEGER DEFAULT 0, last_value TEXT DEFAULT '',"
            + " last_kind TEXT DEFAULT '', alarm_state TEXT DEFAULT '',"
            + " alarm_priority INTEGER, alarm_at INTEGER DEFAULT 0,"
            + " PRIMARY KEY (controller, point_type, point_instance))",
        "CREATE TABLE controller_names (controller INTEGER PRIMARY KEY, name TEXT DEFAULT '',"
            + " system TEXT DEFAULT '', floor TEXT DEFAULT '', address TEXT DEFAULT '',"
            + " first_seen INTEGER DEFAULT 0, last_seen INTEGER DEFAULT 0,"
            + " packets INTEGER DEFAULT 0, registry_id INTEGER, reported INTEGER,"
            + " maker TEXT DEFAULT '', model TEXT DEFAULT '', serial TEXT DEFAULT '',"
            + " firmware TEXT DEFAULT '', own_name TEXT DEFAULT '',"
            + " test_at INTEGER DEFAULT 0, test_status TEXT DEFAULT '',"
            + " found_by TEXT DEFAULT '', found_at INTEGER DEFAULT 0,"
            + " attached INTEGER DEFAULT 0)",
        // Addresses learned from traffic, one row per address.
        "CREATE TABLE controllers (address TEXT PRIMARY KEY, controller INTEGER,"
            + " learned_at INTEGER DEFAULT 0)",
        "CREATE TABLE master_discarded (id INTEGER PRIMARY KEY, batch INTEGER,"
            + " discarded_at INTEGER DEFAULT 0, reason TEXT DEFAULT '',"
            + " sku TEXT DEFAULT '', grp TEXT DEFAULT '', old_id INTEGER DEFAULT 0,"
            + " new_id INTEGER DEFAULT 0, controller INTEGER, point_type TEXT DEFAULT '',"
            + " point_instance INTEGER, name TEXT DEFAULT '', row_json TEXT DEFAULT '')",

        // Places: AUTOINCREMENT so TenantCache can restart the ids through sqlite_sequence.
        "CREATE TABLE place_trees (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
            + " position INTEGER DEFAULT 0)",
        "CREATE TABLE place_nodes (id INTEGER PRIMARY KEY AUTOINCREMENT, tree_id INTEGER,"
            + " parent_id INTEGER DEFAULT 0, depth INTEGER DEFAULT 1, name TEXT,"
            + " label TEXT DEFAULT '', description TEXT DEFAULT '')",
        "CREATE TABLE place_levels (tree_id INTEGER, depth INTEGER, label TEXT)",
        // One place per owner and tree.
        "CREATE TABLE place_links (owner_kind TEXT, owner_id INTEGER, tree_id INTEGER,"
            + " node_id INTEGER, PRIMARY KEY (owner_kind, owner_id, tree_id))",
        "CREATE TABLE item_details (owner_kind TEXT, owner_id INTEGER,"
            + " acts_on TEXT DEFAULT '', person TEXT DEFAULT '',"
            + " PRIMARY KEY (owner_kind, owner_id))",
        "CREATE TABLE node_photos (id INTEGER PRIMARY KEY, owner_kind TEXT, owner_id INTEGER,"
            + " position INTEGER DEFAULT 0, caption TEXT DEFAULT '',"
            + " mime TEXT DEFAULT 'image/jpeg', bytes INTEGER DEFAULT 0,"
            + " created_at INTEGER DEFAULT 0, data BLOB, thumb BLOB,"
            + " url TEXT DEFAULT '', thumb_url TEXT DEFAULT '',"
            + " uploaded_at INTEGER DEFAULT 0, attempts INTEGER DEFAULT 0,"
            + " next_attempt_at INTEGER DEFAULT 0, last_error TEXT DEFAULT '')",
        // Uploaded photos removed here, whose copies on the platform are still to be dropped.
        "CREATE TABLE photo_removals (id INTEGER PRIMARY KEY, url TEXT DEFAULT '',"
            + " thumb_url TEXT DEFAULT '', removed_at INTEGER DEFAULT 0,"
            + " attempts INTEGER DEFAULT 0, next_attempt_at INTEGER DEFAULT 0,"
            + " last_error TEXT DEFAULT '')",

        // What phones sent through the relay.
        "CREATE TABLE field_items (id INTEGER PRIMARY KEY, uid TEXT UNIQUE, kind TEXT DEFAULT '',"
            + " owner_kind TEXT DEFAULT '', owner_id INTEGER DEFAULT 0,"
            + " resolved INTEGER DEFAULT 0, note TEXT DEFAULT '', phone TEXT DEFAULT '',"
            + " payload TEXT DEFAULT '', received_at INTEGER DEFAULT 0)",
        "CREATE TABLE field_marks (owner_kind TEXT, owner_id INTEGER, lat REAL, lng REAL,"
            + " accuracy_m REAL, marked_at TEXT DEFAULT '', marked_ms INTEGER DEFAULT 0,"
            + " phone TEXT DEFAULT '', received_at INTEGER DEFAULT 0,"
            + " PRIMARY KEY (owner_kind, owner_id))",
        "CREATE TABLE phone_positions (phone TEXT PRIMARY KEY, lat REAL, lng REAL, accuracy_m REAL,"
            + " seen_at TEXT DEFAULT '', received_at INTEGER DEFAULT 0)",

        // Sentinel.
        "CREATE TABLE sentinel_phones (agent TEXT PRIMARY KEY, device TEXT DEFAULT '',"
            + " app_version TEXT DEFAULT '', relay_from TEXT DEFAULT '',"
            + " paired_at INTEGER DEFAULT 0, last_seen INTEGER DEFAULT 0)",
        "CREATE TABLE sentinel_applied (id TEXT PRIMARY KEY, type TEXT DEFAULT '',"
            + " agent TEXT DEFAULT '', applied_at INTEGER DEFAULT 0)",
        "CREATE TABLE sentinel_incidents (id TEXT PRIMARY KEY, kind TEXT DEFAULT '',"
            + " agent TEXT DEFAULT '', fault TEXT DEFAULT '', note TEXT DEFAULT '',"
            + " opened_at INTEGER DEFAULT 0, closed_at INTEGER DEFAULT 0,"
            + " reason TEXT DEFAULT '', place TEXT DEFAULT '',"
            + " phone_told INTEGER DEFAULT 0, lat REAL, lng REAL)",

        // The packet cache; a packet of one listener run is stored once.
        "CREATE TABLE packets (id INTEGER PRIMARY KEY, stored_at INTEGER DEFAULT 0,"
            + " listener_run INTEGER DEFAULT 0, seq INTEGER DEFAULT 0,"
            + " received_at INTEGER DEFAULT 0, source_ip TEXT DEFAULT '',"
            + " source_port INTEGER DEFAULT 0, kind TEXT DEFAULT '', controller INTEGER,"
            + " controller_from_address INTEGER DEFAULT 0, point_type TEXT DEFAULT '',"
            + " point_instance INTEGER, value_text TEXT DEFAULT '', in_master INTEGER DEFAULT 0,"
            + " entity TEXT DEFAULT '', system TEXT DEFAULT '', floor TEXT DEFAULT '',"
            + " building TEXT DEFAULT '', action_state TEXT DEFAULT '',"
            + " action_text TEXT DEFAULT '', dim INTEGER DEFAULT 0,"
            + " raw_hex TEXT DEFAULT '', detail TEXT DEFAULT '', port INTEGER DEFAULT 0,"
            + " registry_id INTEGER, unassigned INTEGER DEFAULT 0)",
        "CREATE UNIQUE INDEX packets_run_seq ON packets (listener_run, seq) WHERE seq > 0",

        // Transmissions: items waiting or failed, the bundles sent, and what each bundle held.
        "CREATE TABLE outgoing (id INTEGER PRIMARY KEY, uid TEXT UNIQUE, kind TEXT DEFAULT '',"
            + " created_at INTEGER DEFAULT 0, occurred_at INTEGER DEFAULT 0,"
            + " listener_run INTEGER DEFAULT 0, seq INTEGER DEFAULT 0,"
            + " controller INTEGER, point_type TEXT DEFAULT '', point_instance INTEGER,"
            + " entity TEXT DEFAULT '', system TEXT DEFAULT '', floor TEXT DEFAULT '',"
            + " from_state TEXT DEFAULT '', to_state TEXT DEFAULT '',"
            + " variant TEXT DEFAULT '', priority INTEGER, message TEXT DEFAULT '',"
            + " status TEXT DEFAULT '', reason TEXT DEFAULT '',"
            + " next_attempt_at INTEGER DEFAULT 0, attempts INTEGER DEFAULT 0,"
            + " payload TEXT DEFAULT '', source TEXT DEFAULT '',"
            + " bundle_id INTEGER DEFAULT 0)",
        "CREATE TABLE bundles (id INTEGER PRIMARY KEY, uid TEXT, created_at INTEGER DEFAULT 0,"
            + " trigger TEXT DEFAULT '', outcome TEXT DEFAULT '', reason TEXT DEFAULT '',"
            + " entities INTEGER DEFAULT 0, alarms INTEGER DEFAULT 0,"
            + " attempts INTEGER DEFAULT 0, last_attempt_at INTEGER DEFAULT 0,"
            + " next_attempt_at INTEGER DEFAULT 0, sent_at INTEGER DEFAULT 0,"
            + " closed_at INTEGER DEFAULT 0, raw_bytes INTEGER DEFAULT 0,"
            + " sent_bytes INTEGER DEFAULT 0)",
        "CREATE TABLE bundle_items (bundle_id INTEGER, position INTEGER, uid TEXT DEFAULT '',"
            + " kind TEXT DEFAULT '', occurred_at INTEGER DEFAULT 0, controller INTEGER,"
            + " point_type TEXT DEFAULT '', point_instance INTEGER, entity TEXT DEFAULT '',"
            + " system TEXT DEFAULT '', floor TEXT DEFAULT '',"
            + " from_state TEXT DEFAULT '', to_state TEXT DEFAULT '',"
            + " variant TEXT DEFAULT '', priority INTEGER, message TEXT DEFAULT '')",
        "CREATE INDEX bundle_items_bundle ON bundle_items (bundle_id)",
        // The last value sent per point, and the count sent per day.
        "CREATE TABLE sent_last (controller INTEGER, point_type TEXT, point_instance INTEGER,"
            + " entity TEXT DEFAULT '', system TEXT DEFAULT '', floor TEXT DEFAULT '',"
            + " value TEXT DEFAULT '', occurred_at INTEGER DEFAULT 0,"
            + " sent_at INTEGER DEFAULT 0, bundle_id INTEGER DEFAULT 0,"
            + " sent_count INTEGER DEFAULT 0, PRIMARY KEY (controller, point_type, point_instance))",
        "CREATE TABLE sent_days (day TEXT PRIMARY KEY, sent INTEGER DEFAULT 0)",
        // Alarms heard from senders not in the master, and where the operator pointed them.
        "CREATE TABLE alarm_sources (id INTEGER PRIMARY KEY, address TEXT, reported INTEGER,"
            + " point_type TEXT, point_instance INTEGER,"
            + " first_at INTEGER DEFAULT 0, last_at INTEGER DEFAULT 0,"
            + " alarms INTEGER DEFAULT 0, last_message TEXT DEFAULT '',"
            + " last_state TEXT DEFAULT '', target_controller INTEGER,"
            + " target_type TEXT DEFAULT '', target_instance INTEGER DEFAULT -1,"
            + " assigned_at INTEGER DEFAULT 0,"
            + " UNIQUE (address, reported, point_type, point_instance))",

        // The default place tree and levels a new device starts with, as TenantCache.clear
        // re-seeds them.
        "INSERT INTO place_trees (id, name, position) VALUES (1, 'Where it is', 1)",
        "INSERT INTO place_levels (tree_id, depth, label) VALUES (1, 1, 'Floor'), (1, 2, 'Section'), (1, 3, 'Room')",
    };

    private final File file;
    private final Connection conn;
    // Re-entrant because callers read through get() while they hold write().
    private final ReentrantLock lock = new ReentrantLock();
    /** True while write() holds an open transaction; guarded by the lock. */
    private boolean inTx;

    /** Opens the file, making it and its tables when it is new. */
    public Db(File file) {
        this.file = file;
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement s = conn.createStatement()) {
                // auto_vacuum only takes effect before the first table, so it is set first.
                s.executeUpdate("PRAGMA auto_vacuum = INCREMENTAL");
                s.execute("PRAGMA journal_mode = WAL");
                s.executeUpdate("PRAGMA busy_timeout = 5000");
                // A table of this connection only, written by insert() to reset last_insert_rowid.
                s.executeUpdate("CREATE TEMP TABLE IF NOT EXISTS rowid_zero(x)");
            }
            if (schemaVersion() == 0) {
                write(t -> {
                    for (String sql : SCHEMA) t.run(sql);
                    t.run("PRAGMA user_version = " + SCHEMA_VERSION);
                    return null;
                });
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + file + ": " + e.getMessage(), e);
        }
    }

    // ---- settings ----

    public String get(String key, String def) {
        Map<String, Object> r = one("SELECT value FROM settings WHERE key = ?", key);
        return r == null || r.get("value") == null ? def : r.get("value").toString();
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(get(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void set(String key, String value) {
        write(t -> { set(t, key, value); return null; });
    }

    public void set(Tx t, String key, String value) throws SQLException {
        t.exec("INSERT INTO settings(key, value) VALUES(?, ?)"
            + " ON CONFLICT(key) DO UPDATE SET value = excluded.value", key, value);
    }

    public void remove(String key) {
        update("DELETE FROM settings WHERE key = ?", key);
    }

    public void remove(Tx t, String key) throws SQLException {
        t.exec("DELETE FROM settings WHERE key = ?", key);
    }

    /** Keys that begin with the prefix taken literally: keys hold '_', which LIKE would match as any character. */
    public List<String> keysStartingWith(String prefix) {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> r : query("SELECT key FROM settings WHERE substr(key, 1, ?) = ? ORDER BY key",
                prefix.length(), prefix)) {
            keys.add((String) r.get("key"));
        }
        return keys;
    }

    // ---- statements ----

    public List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        each(sql, rs -> rows.add(row(rs)), params);
        return rows;
    }

    /** The first row, or null when there is none. */
    public Map<String, Object> one(String sql, Object... params) {
        List<Map<String, Object>> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row as a number; 0 when there is no row. */
    public long count(String sql, Object... params) {
        lock.lock();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            lock.unlock();
        }
    }

    public int update(String sql, Object... params) {
        return write(t -> t.exec(sql, params));
    }

    /** The new rowid, or 0 when nothing was inserted. */
    public long insert(String sql, Object... params) {
        return write(t -> t.insert(sql, params));
    }

    /** Calls the consumer once per row with the cursor on that row. */
    public void each(String sql, Consumer<ResultSet> row, Object... params) {
        lock.lock();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) row.accept(rs);
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            lock.unlock();
        }
    }

    /** Runs the work in one transaction: committed when it returns, rolled back when it throws. */
    public <T> T write(Work<T> work) {
        lock.lock();
        try {
            // A nested write joins the transaction already open on this thread.
            if (inTx) return work.run(new Tx());
            exec("BEGIN IMMEDIATE");
            inTx = true;
            try {
                T result = work.run(new Tx());
                exec("COMMIT");
                return result;
            } catch (Throwable e) {
                // SQLite may have rolled back already after some errors; the first error is the
                // one to report.
                try {
                    exec("ROLLBACK");
                } catch (SQLException r) {
                    e.addSuppressed(r);
                }
                throw e;
            } finally {
                inTx = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /** Statements inside a write transaction. */
    public final class Tx {
        private Tx() {
        }

        public int exec(String sql, Object... params) throws SQLException {
            try (PreparedStatement ps = prepare(sql, params)) {
                return ps.executeUpdate();
            }
        }

        /** The new rowid, or 0 when INSERT OR IGNORE or an upsert inserted nothing. */
        public long insert(String sql, Object... params) throws SQLException {
            // An upsert that updates counts as a change but leaves last_insert_rowid as it was,
            // so the rowid is first set to 0 by a write to a per-connection temp table.
            try (Statement s = conn.createStatement()) {
                s.executeUpdate("INSERT OR REPLACE INTO temp.rowid_zero(rowid) VALUES(0)");
            }
            try (PreparedStatement ps = prepare(sql, params)) {
                if (ps.executeUpdate() == 0) return 0;
            }
            return lastRowid();
        }

        /** Runs a statement without parameters, such as a PRAGMA. */
        public void run(String sql) throws SQLException {
            try (Statement s = conn.createStatement()) {
                s.executeUpdate(sql);
            }
        }

        public void batch(String sql, List<Object[]> rows) throws SQLException {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] r : rows) {
                    bind(ps, r);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }

        private long lastRowid() throws SQLException {
            try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT last_insert_rowid()")) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    // ---- upkeep, for Retention ----

    /** Writes the write-ahead log into the file and truncates it. */
    public void checkpoint() {
        lock.lock();
        try (Statement s = conn.createStatement()) {
            s.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (SQLException e) {
            throw fail("checkpoint", e);
        } finally {
            lock.unlock();
        }
    }

    public int schemaVersion() {
        return (int) count("PRAGMA user_version");
    }

    public long sizeBytes() {
        return file.length();
    }

    public long walBytes() {
        return new File(file.getPath() + "-wal").length();
    }

    @Override
    public void close() {
        lock.lock();
        try {
            conn.close();
        } catch (SQLException e) {
            throw fail("close", e);
        } finally {
            lock.unlock();
        }
    }

    // ---- helpers ----

    private void exec(String sql) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) return;
        // A single Object[] given as the only argument is already the parameter list.
        if (params.length == 1 && params[0] instanceof Object[]) params = (Object[]) params[0];
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
    }

    private static Map<String, Object> row(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnLabel(i), rs.getObject(i));
            return m;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static IllegalStateException fail(String sql, SQLException e) {
        return new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
    }
}
