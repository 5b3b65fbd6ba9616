/*
 * Tracks the devices that send alarms and the controller each one is assigned to. The
 * alarm_sources table is mirrored in a map keyed by address, reported number, point type and
 * instance. note records each sighting in the table and adds new keys to the map, while waiting
 * and target answer from the map alone. assign and unassign write the table and then reload the
 * map. assign then rewrites the queued outgoing alarms of that address under their new controller
 * and wakes the sender. settled checks the master list, so points that already have a name are
 * neither counted nor listed as waiting.
 */
package com.rensavik.bhairava.bbta.app;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AlarmSources {

    /**
     * One alarm_sources row. -1 marks an unknown reported number or instance, and a null
     * targetController means the source is not yet assigned.
     */
    public static final class Source {
        public long id;
        public String address = "";
        public int reported = -1;
        public String pointType = "";
        public int pointInstance = -1;
        public Integer targetController;
        public String targetType = "";
        public int targetInstance = -1;
    }

    /**
     * Where an alarm is redirected to. A null pointInstance means the alarm carried no instance.
     */
    public static final class Target {
        public int controller;
        public String pointType = "";
        public Integer pointInstance;
    }

    private final Db db;
    private final MasterStore master;
    private final AlarmSender sender;
    private final LiveBuffer live;
    /**
     * A concurrent map, so lookups on other threads can run while reload or note change it.
     */
    private final Map<String, Source> byKey = new ConcurrentHashMap<>();

    public AlarmSources(Db db, MasterStore master, AlarmSender sender, LiveBuffer live) {
        this.db = db;
        this.master = master;
        this.sender = sender;
        this.live = live;
        reload();
    }

    private static String key(String address, int reported, String pointType, int pointInstance) {
        return address + "|" + reported + "|" + pointType + "|" + pointInstance;
    }

    /**
     * The fresh map is built completely before byKey changes. Stale keys are then dropped and the
     * rest overwritten, so a key that is still in the table is never missing from byKey.
     * SQLException is rethrown unchecked because the row callback cannot throw it.
     */
    private void reload() {
        Map<String, Source> fresh = new LinkedHashMap<>();
        db.each("SELECT id, address, reported, point_type, point_instance, target_controller, target_type, target_instance FROM alarm_sources", rs -> {
            try {
                Source s = new Source();
                s.id = rs.getLong(1);
                s.address = rs.getString(2);
                s.reported = rs.getInt(3);
                s.pointType = rs.getString(4);
                s.pointInstance = rs.getInt(5);
                // getInt returns 0 for SQL NULL, so getObject is checked first to keep
                // "unassigned" distinct from controller 0.
                s.targetController = rs.getObject(6) == null ? null : rs.getInt(6);
                s.targetType = rs.getString(7);
                s.targetInstance = rs.getInt(8);
                fresh.put(key(s.address, s.reported, s.pointType, s.pointInstance), s);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        byKey.keySet().retainAll(fresh.keySet());
        byKey.putAll(fresh);
    }

    /**
     * Returns false for a key note has never seen, and true only for a known source that is not
     * yet assigned.
     */
    public boolean waiting(String address, int reported, String pointType, int pointInstance) {
        Source s = byKey.get(key(address, reported, pointType, pointInstance));
        return s != null && s.targetController == null;
    }

    /* The controller an alarm belongs to: the exact source's assignment first,
     * otherwise any assigned source with the same address and reported number.
     * Only the exact source's assignment can also redirect type and instance. */
    public Target target(String address, int reported, String pointType, int pointInstance) {
        Source exact = byKey.get(key(address, reported, pointType, pointInstance));
        Source use = exact != null && exact.targetController != null ? exact : null;
        if (use == null) {
            // The fallback takes the first match found while iterating the map, and the map does
            // not fix that order when several sources match.
            for (Source s : byKey.values()) {
                if (s.targetController != null && s.reported == reported && s.address.equals(address)) {
                    use = s;
                    break;
                }
            }
            if (use == null) return null;
        }
        Target t = new Target();
        t.controller = use.targetController;
        // Example: an exact source assigned to controller 12 with target AI 4 yields AI 4. A
        // source matched only by address and reported number keeps the alarm's own type and
        // instance, with -1 becoming null.
        if (use == exact && !use.targetType.isEmpty() && use.targetInstance >= 0) {
            t.pointType = use.targetType;
            t.pointInstance = use.targetInstance;
        } else {
            t.pointType = pointType;
            t.pointInstance = pointInstance < 0 ? null : pointInstance;
        }
        return t;
    }

    /**
     * Runs inside the caller's transaction, and the upsert counts repeated sightings. A map entry
     * is added only for a new key, so an existing entry keeps its assignment.
     */
    public void note(Db.Tx t, String address, int reported, String pointType, int pointInstance, long at, String message, String state) throws SQLException {
        String k = key(address, reported, pointType, pointInstance);
        long id = t.insert("INSERT INTO alarm_sources (address, reported, point_type, point_instance, first_at, last_at, alarms, last_message, last_state) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?) ON CONFLICT(address, reported, point_type, point_instance) DO UPDATE SET last_at = excluded.last_at, alarms = alarms + 1, last_message = excluded.last_message, last_state = excluded.last_state", address, reported, pointType, pointInstance, at, at, message, state);
        if (!byKey.containsKey(k)) {
            Source s = new Source();
            s.id = id;
            s.address = address;
            s.reported = reported;
            s.pointType = pointType;
            s.pointInstance = pointInstance;
            byKey.put(k, s);
        }
    }

    /* A fully known point that already has a name in the master list waits
     * for no assignment. */
    private boolean settled(int reported, String pointType, int pointInstance) {
        // With any part unknown (-1 or an empty type) the point cannot be looked up in the master
        // list, so it counts as unsettled.
        if (reported < 0 || pointInstance < 0 || pointType.isEmpty()) return false;
        MasterEntry e = master.resolve(reported, pointType, pointInstance);
        return e != null && !e.name.isEmpty();
    }

    public long waitingCount() {
        long n = 0;
        // Asks the master list about every unassigned source on each call.
        for (Source s : byKey.values()) if (s.targetController == null && !settled(s.reported, s.pointType, s.pointInstance)) n++;
        return n;
    }

    public Map<String, Object> list() {
        List<Map<String, Object>> waiting = new ArrayList<>();
        List<Map<String, Object>> remembered = new ArrayList<>();
        // Only the 500 most recently seen sources are read, so count here can differ from
        // waitingCount.
        for (Map<String, Object> row : db.query("SELECT * FROM alarm_sources ORDER BY last_at DESC LIMIT 500")) {
            String type = String.valueOf(row.get("point_type"));
            row.put("type_label", type.isEmpty() ? "" : PointTypes.plain(type));
            if (row.get("target_controller") == null) {
                // Unassigned rows that are already settled appear in neither list.
                if (!settled(((Number) row.get("reported")).intValue(), type, ((Number) row.get("point_instance")).intValue())) waiting.add(row);
            } else {
                int controller = ((Number) row.get("target_controller")).intValue();
                row.put("target_name", master.label(controller));
                String targetType = String.valueOf(row.get("target_type"));
                int targetInstance = ((Number) row.get("target_instance")).intValue();
                if (!targetType.isEmpty() && targetInstance >= 0) {
                    row.put("target_point_name", master.name(controller, targetType, targetInstance).name);
                }
                remembered.add(row);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("waiting", waiting);
        out.put("remembered", remembered);
        out.put("count", waiting.size());
        return out;
    }

    /**
     * Synchronized with unassign, so each write is followed by its own reload in order. Returns
     * null on success or a message for the operator. A pointId of 0 or less assigns only the
     * controller.
     */
    public synchronized String assign(long id, int controller, long pointId) {
        Map<String, Object> row = db.one("SELECT * FROM alarm_sources WHERE id = ?", id);
        if (row == null) return "This alarm is no longer in the list.";
        if (master.controller(controller) == null) return "Choose a controller from the list.";
        String targetType = "";
        int targetInstance = -1;
        if (pointId > 0) {
            Map<String, Object> point = db.one("SELECT controller, point_type, point_instance FROM master WHERE id = ?", pointId);
            // The chosen sensor must belong to the chosen controller.
            if (point == null || ((Number) point.get("controller")).intValue() != controller) return "Choose a sensor of the chosen controller.";
            targetType = String.valueOf(point.get("point_type"));
            targetInstance = ((Number) point.get("point_instance")).intValue();
        }
        String address = String.valueOf(row.get("address"));
        int reported = ((Number) row.get("reported")).intValue();
        long now = System.currentTimeMillis();
        String type = targetType;
        int instance = targetInstance;
        db.write(t -> {
            /* The still unassigned sources of the same address and reported
             * number follow the chosen controller, keeping their own points. */
            t.exec("UPDATE alarm_sources SET target_controller = ?, target_type = '', target_instance = -1, assigned_at = ? WHERE address = ? AND reported = ? AND target_controller IS NULL AND id <> ?",
                controller, now, address, reported, id);
            // The chosen source is excluded from the first update by id <> ?, so only this second
            // update sets its target type and instance.
            t.exec("UPDATE alarm_sources SET target_controller = ?, target_type = ?, target_instance = ?, assigned_at = ? WHERE id = ?",
                controller, type, instance, now, id);
            return null;
        });
        // Reload must come before renameWaiting, because target() reads the map and has to see the
        // new assignment.
        reload();
        renameWaiting(address, reported);
        return null;
    }

    public synchronized boolean unassign(long id) {
        // Clears just this one row. Sources that followed it during assign stay assigned.
        int n = db.update("UPDATE alarm_sources SET target_controller = NULL, target_type = '', target_instance = -1, assigned_at = 0 WHERE id = ?", id);
        reload();
        return n > 0;
    }

    private void renameWaiting(String address, int reported) {
        // An outgoing alarm still waiting on its source holds the address in source and the
        // reported number in controller, with a null controller compared as -1.
        List<Map<String, Object>> rows = db.query("SELECT * FROM outgoing WHERE kind = 'alarm' AND source = ? AND COALESCE(controller, -1) = ? ORDER BY id", address, reported);
        for (Map<String, Object> row : rows) {
            Alarm a = AlarmSender.alarmOf(row);
            Target target = target(address, reported, a.pointType, a.pointInstance == null ? -1 : a.pointInstance);
            // Rows whose source still has no assignment are left queued unchanged.
            if (target == null) continue;
            a.controller = target.controller;
            a.pointType = target.pointType;
            a.pointInstance = target.pointInstance;
            a.source = "";
            if (a.pointInstance != null && !a.pointType.isEmpty()) {
                MasterStore.Named n = master.name(a.controller, a.pointType, a.pointInstance);
                a.entity = n.name;
                a.system = n.system;
                a.floor = n.floor;
            }
            // The alarm is prepared again so its payload and status reflect the new controller and
            // names. The reason is cleared when the result is queued.
            AlarmSender.Prepared p = sender.prepare(a);
            long outgoingId = ((Number) row.get("id")).longValue();
            db.update("UPDATE outgoing SET controller = ?, point_type = ?, point_instance = ?, entity = ?, system = ?, floor = ?, payload = ?, status = ?, reason = ?, source = '' WHERE id = ?",
                a.controller, a.pointType, a.pointInstance, a.entity, a.system, a.floor, p.payload, p.status, "queued".equals(p.status) ? "" : p.reason, outgoingId);
            live.markOutgoing(a.listenerRun, a.seq, p.status, "queued".equals(p.status) ? "" : p.reason, ((Number) row.get("attempts")).intValue());
        }
        // Packet flags are cleared only for an "ip:port" address. Integer.parseInt throws if the
        // port is not numeric.
        String[] parts = address.split(":");
        if (parts.length == 2) {
            db.update("UPDATE packets SET unassigned = 0 WHERE unassigned = 1 AND source_ip = ? AND source_port = ? AND COALESCE(controller, -1) = ?", parts[0], Integer.parseInt(parts[1]), reported);
        }
        live.clearUnassigned(address, reported);
        // Wakes the sender so it tries the rewritten rows without waiting for its next round.
        sender.wake();
    }
}
