/*
 * Turns items relayed from phones into local database rows: check results, position marks, phone
 * positions and photos. Check results, marks and photos are skipped when known reports their uid.
 * Otherwise their target node is looked up with resolve, any status, mark or photo change is
 * applied, and record files the raw item in field_items. The owner is left empty, with a reason,
 * when the node could not be found or the item was turned away. Stamps arrive as text and go
 * through t, and free text is shortened with cap.
 */
package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.SQLException;
import java.time.Instant;

/** Save what the registered phones send back into local storage. A check result
 *  stamps a sensor's status only when it is the newer answer; the item itself is
 *  always on record, once per uid, so a resend is ignored. Pictures are shrunk,
 *  capped, and held on this laptop. */
public final class RelayStore {
    private final Db db;
    private final MasterStore master;

    public RelayStore(Db db, MasterStore master) { this.db = db; this.master = master; }

    /**
     * Pairs a one-letter kind with a numeric id; the "r" kind is only ever built with id 0.
     */
    static final class Owner { final String kind; final long id; Owner(String kind, long id){this.kind=kind; this.id=id;} }

    /** True when an item with this uid has already been recorded. */
    public boolean known(String uid) {
        // An empty uid returns false without querying; every caller here already returns early on
        // an empty uid.
        return !uid.isEmpty() && db.count("SELECT COUNT(*) FROM field_items WHERE uid = ?", uid) > 0;
    }

    /** Which node your tree has for this reference, or null if there is none. A stale or
     *  unreadable reference simply finds no node. */
    Owner resolve(JsonNode n) {
        String kind = n.path("kind").asText("");
        String id = n.path("id").asText("");
        try {
            if ("tenant".equals(kind)) return new Owner("r", 0);
            if ("place".equals(kind)) {
                // The id may carry its kind letter as a prefix: "p12" and "12" both give 12, while
                // an empty or non-numeric id throws and ends in null below.
                long nid = Long.parseLong(id.substring(id.startsWith("p") ? 1 : 0));
                return db.count("SELECT COUNT(*) FROM place_nodes WHERE id = ?", nid) > 0 ? new Owner("p", nid) : null;
            }
            if ("controller".equals(kind)) {
                long num = Long.parseLong(id.substring(id.startsWith("c") ? 1 : 0));
                // A controller counts as present when it has a name row or appears on any master
                // row.
                boolean found = db.count("SELECT COUNT(*) FROM controller_names WHERE controller = ?", num) > 0
                    || db.count("SELECT COUNT(*) FROM master WHERE controller = ?", num) > 0;
                return found ? new Owner("c", num) : null;
            }
            if ("sensor".equals(kind)) {
                long sid = Long.parseLong(id.substring(id.startsWith("s") ? 1 : 0));
                return db.count("SELECT COUNT(*) FROM master WHERE id = ?", sid) > 0 ? new Owner("s", sid) : null;
            }
        } catch (RuntimeException ignore) {} // a reference we can no longer read resolves to nothing
        return null;
    }

    /**
     * Parses an ISO-8601 instant into epoch milliseconds; empty or malformed text gives 0, which
     * callers read as having no stamp.
     */
    private static long t(String iso) { try { return Instant.parse(iso).toEpochMilli(); } catch (RuntimeException e) { return 0; } }

    /**
     * INSERT OR IGNORE leaves a row already stored for this uid untouched. A null owner is stored
     * as kind "", id 0 and resolved 0.
     */
    private void record(Db.Tx t, String uid, String kind, Owner o, String reason, String phone, JsonNode raw) throws SQLException {
        t.exec("INSERT OR IGNORE INTO field_items (uid, kind, owner_kind, owner_id, resolved, note, phone, payload, received_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            uid, kind, o == null ? "" : o.kind, o == null ? 0 : o.id, o == null ? 0 : 1, reason, phone, raw.toString(), System.currentTimeMillis());
    }

    /**
     * Null becomes "", the text is trimmed, then cut to n characters: cap("  hello  ", 3) gives
     * "hel".
     */
    private static String cap(String s, int n) { s = s == null ? "" : s.trim(); return s.length() > n ? s.substring(0, n) : s; }

    /** A newer check outcome restamps the sensor's or controller's last check. */
    public void verification(String phone, JsonNode v) {
        String uid = v.path("uid").asText("");
        if (uid.isEmpty() || known(uid)) return;
        Owner o = resolve(v.path("node"));
        String status = v.path("status").asText("");
        long at = t(v.path("timestamp").asText(""));
        // A missing or unreadable timestamp falls back to the time of arrival, so such a result
        // competes as the newest.
        if (at == 0) at = System.currentTimeMillis();
        String reason = o == null ? "node not on this desktop" : "";
        if (o != null && "s".equals(o.kind)) {
            var cur = db.one("SELECT test_at FROM master WHERE id = ?", o.id);
            // The sensor is restamped only when its stored test_at is strictly older than this
            // result; an equal stamp, or a sensor with no master row, changes nothing.
            if (cur != null && ((Number) cur.get("test_at")).longValue() < at) {
                String reading = v.path("value").asText("") + " " + v.path("units").asText("");
                String note;
                switch (status) {
                    case "verified" -> note = "Checked by phone: " + reading.trim();
                    case "value_mismatch" -> note = "Checked by phone: answered " + reading.trim() + ", differs from the plan";
                    case "unreachable" -> note = "Checked by phone: no answer";
                    default -> note = "Checked by phone: " + cap(v.path("error").asText(status), 120);
                }
                // verified and value_mismatch both count as working; unreachable becomes
                // no_answer, and every other status, including an empty one, becomes unreadable.
                String result = "verified".equals(status) || "value_mismatch".equals(status) ? "working"
                    : "unreachable".equals(status) ? "no_answer" : "unreadable";
                master.saveTest(o.id, at, result, cap(note, 200));
            }
        } else if (o != null && "c".equals(o.kind)) {
            MasterStore.Controller c = master.controller((int) o.id);
            // A controller with no stored entry, or with an older testAt, takes the result, but
            // only the three known statuses write anything.
            if (c == null || c.testAt < at) {
                if ("verified".equals(status) || "unreachable".equals(status) || "value_mismatch".equals(status))
                    master.saveControllerTest((int) o.id, at, "unreachable".equals(status) ? "not_answering" : "answering");
            }
        }
        // The item is recorded on every path that passed the uid check, in its own write after any
        // status change.
        db.write(t -> { record(t, uid, "verification", o, reason, phone, v); return null; });
    }

    /** A position mark is kept only when its stamp is not older than the mark
     *  already stored for the node; an out-of-range position is recorded but not kept. */
    public void mark(String phone, JsonNode m) {
        String uid = m.path("uid").asText("");
        if (uid.isEmpty() || known(uid)) return;
        Owner o = resolve(m.path("node"));
        double lat = m.path("lat").asDouble(Double.NaN), lng = m.path("lng").asDouble(Double.NaN);
        // Both coordinates must be present, latitude within ±90 and longitude within ±180; NaN
        // marks a missing field.
        boolean sane = !Double.isNaN(lat) && !Double.isNaN(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
        String at = m.path("ts").asText("");
        long ms = t(at);
        // -1 stands for an absent accuracy and is stored as null.
        var acc = m.path("accuracy_m").asDouble(-1);
        db.write(t -> {
            String reason = o == null ? "node not on this desktop" : (sane ? "" : "position out of range");
            if (o != null && sane)
                // The comparison is on marked_ms, guarded against the row being overwritten.
                t.exec("INSERT INTO field_marks (owner_kind, owner_id, lat, lng, accuracy_m, marked_at, marked_ms, phone, received_at) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                     + "ON CONFLICT(owner_kind, owner_id) DO UPDATE SET lat = excluded.lat, lng = excluded.lng, "
                     + "accuracy_m = excluded.accuracy_m, marked_at = excluded.marked_at, marked_ms = excluded.marked_ms, "
                     + "phone = excluded.phone, received_at = excluded.received_at WHERE excluded.marked_ms >= field_marks.marked_ms",
                    o.kind, o.id, lat, lng, acc < 0 ? null : acc, at, ms, phone, System.currentTimeMillis());
            // An out-of-range mark is filed with no owner, so it shows as unresolved along with
            // its reason.
            record(t, uid, "mark", sane ? o : null, reason, phone, m);
            return null;
        });
    }

    /** Only the latest position is kept, one row per phone; rows older than a week are dropped. */
    public void position(String phone, JsonNode fix) {
        double lat = fix.path("lat").asDouble(Double.NaN), lng = fix.path("lng").asDouble(Double.NaN);
        // Missing or out-of-range coordinates are dropped silently; positions carry no uid and
        // never reach field_items.
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return;
        var acc = fix.path("accuracy_m").asDouble(-1);
        String at = fix.path("ts").asText("");
        db.write(t -> {
            // Unlike marks, this upsert keyed on phone always overwrites, whatever stamp ts holds.
            t.exec("INSERT INTO phone_positions (phone, lat, lng, accuracy_m, seen_at, received_at) VALUES (?, ?, ?, ?, ?, ?) "
                 + "ON CONFLICT(phone) DO UPDATE SET lat = excluded.lat, lng = excluded.lng, accuracy_m = excluded.accuracy_m, "
                 + "seen_at = excluded.seen_at, received_at = excluded.received_at",
                phone, lat, lng, acc < 0 ? null : acc, at, System.currentTimeMillis());
            // 7 × 86400000 ms is one week; the sweep covers every phone's row, not only this one.
            t.exec("DELETE FROM phone_positions WHERE received_at < ?", System.currentTimeMillis() - 7L * 86400000L);
            return null;
        });
    }

    /**
     * Stores a picture sent for a node as a shrunk copy plus a thumbnail made from that copy. A
     * null array, or one over 12582912 bytes, is never shrunk, and a failed shrink also leaves
     * shrunk null. Apart from null bytes, these cases are filed as "not a picture".
     */
    public void photo(String phone, JsonNode p, byte[] jpg) {
        String uid = p.path("uid").asText("");
        if (uid.isEmpty() || known(uid)) return;
        Owner o = resolve(p.path("node"));
        String caption = cap(p.path("caption").asText(""), 80);
        byte[] shrunk = jpg == null || jpg.length > 12582912 ? null : Photos.shrink(jpg, 1600, 0.8F);
        byte[] thumb = shrunk == null ? null : Photos.shrink(shrunk, 320, 0.75F);
        db.write(t -> {
            String reason = "";
            Owner keep = o;
            // At most ten photos per node; a full node turns the new one away.
            if (o == null) reason = "node not on this desktop";
            else if (jpg == null) { reason = "no picture bytes"; keep = null; }
            else if (shrunk == null || thumb == null) { reason = "not a picture"; keep = null; }
            else {
                long now = System.currentTimeMillis();
                // The INSERT ... SELECT adds a row only while the node has fewer than 10 photos,
                // and numbers it one past the current count. With 9 stored, the new photo gets
                // position 10 and placed is 1; with 10 stored, nothing is inserted and placed is
                // 0.
                int placed = t.exec("INSERT INTO node_photos (owner_kind, owner_id, position, caption, mime, bytes, created_at, data, thumb, url, thumb_url, uploaded_at, attempts, next_attempt_at, last_error) "
                        + "SELECT ?, ?, (SELECT COUNT(*) + 1 FROM node_photos WHERE owner_kind = ? AND owner_id = ?), ?, 'image/jpeg', ?, ?, ?, ?, '', '', 0, 0, ?, 'kept on this laptop (from a phone)' "
                        + "WHERE (SELECT COUNT(*) FROM node_photos WHERE owner_kind = ? AND owner_id = ?) < ?",
                    o.kind, o.id, o.kind, o.id, caption, shrunk.length, now, shrunk, thumb,
                    4611686018427387903L, o.kind, o.id, 10);
                if (placed == 0) { reason = "node already has 10 photos"; keep = null; }
            }
            record(t, uid, "photo", keep, reason, phone, p);
            return null;
        });
    }
}
