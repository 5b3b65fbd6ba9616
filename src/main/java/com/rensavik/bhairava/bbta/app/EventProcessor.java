/*
 * Turns each response from the listener into cache rows and queued follow-up work. handle checks
 * event sequence numbers against a persisted cursor, and process classifies one event into a
 * Pending holder. store then writes the whole batch in one database transaction and afterwards
 * gives the rows to the live buffer. The cursor, the run and the last-value map change only under
 * this object's monitor, through the synchronized listenerRun and handle. The counters are atomic
 * and can be read without that lock. Common packets go through CommonEvents first, and events that
 * come back null are consumed without a row.
 */
package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Reads the listener's packets, resolves controller and point against the master, counts them,
 * queues alarms and value changes, and stores each packet in the cache and the live buffer.
 * The cursor and listener run persist across restarts.
 */
public final class EventProcessor {
    /**
     * Shared mapper used to build rows, to parse state-text arrays in shown, and to parse stored
     * detail JSON in fromCache.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Setting whose value "1" lets readings take their change time from the packet's source time
     * (see contentTime). It defaults to "0" and is read again for every reading.
     */
    static final String USE_SOURCE_TIME_KEY = "common.use_source_time";
    /**
     * Each name gets its AtomicLong in the constructor, in this order, and counters() reports them
     * in the same order. count only works with these names, because any other name finds no
     * AtomicLong in the map.
     */
    private static final String[] COUNTERS = {"packets", "readings", "alarms", "announcements", "requests", "ignored",
            "malformed", "not_in_master", "unknown_controller", "gaps", "missed", "not_attached"};

    private final Db db;
    private final MasterStore master;
    private final AlarmSender sender;
    private final LiveBuffer live;
    private final AlarmSources sources;
    private final CommonEvents commons;
    /**
     * Handed to CommonEvents.translate for each Common packet. It is volatile because it is set
     * from outside the synchronized handle.
     */
    private volatile BiConsumer<String, String> severe; // optional protocol problem sink
    private volatile Consumer<JsonNode> commonHeard; // receives the common part of every Common packet heard

    /** One cache row awaiting insert, plus its queued alarm (if any). */
    private static final class Pending {
        /**
         * The row destined for the packets table and the live buffer; store adds its cache id
         * under "id" after the insert.
         */
        ObjectNode row;
        Alarm alarm;
        /**
         * Result of sender.prepare for the alarm, set only together with alarm; its status and
         * reason are copied into the row's "outgoing".
         */
        AlarmSender.Prepared prepared;
        String learnAddress;   // set when this packet proves an address belongs to a controller
        /**
         * Paired with learnAddress and written to the controllers table in store.
         */
        Integer learnController;
        boolean touch;         // true when the packet names a point: count it as heard here
        String changePayload;  // queued for sending as an object change, when this reading changed
        /**
         * Text of the previous reading, or empty when this is the first value sent for the point.
         */
        String changeFrom;
        String changeTo;
        /**
         * Milliseconds chosen by contentTime: either the time heard or the packet's source time.
         */
        long changeAt;
        String infoName;       // point name from the controller: applied to the master with the batch
        /**
         * The unit and state texts travel with infoName and are passed to master.pointInfo
         * together.
         */
        String infoUnit;
        String infoStates;
        String sourceAddress;  // an unassigned alarm to remember as a source candidate
        /**
         * Device number the alarm reported, or -1 when it carried none.
         */
        int sourceReported;
        String sourceType;
        /**
         * Point instance of the alarm, or -1 when it had none.
         */
        int sourceInstance;
        long sourceAt;
        String sourceMessage;
        String sourceState;
    }

    /**
     * Counters by name. They are incremented during process, before the batch is stored.
     */
    private final Map<String, AtomicLong> counters = new LinkedHashMap<>();
    /**
     * Time of the last handle call that processed at least one event.
     */
    private volatile long lastPacketAt;
    /**
     * Read in handle for every event, so a change applies from the next event on.
     */
    private volatile boolean skipLoopback;

    /** Last value per (controller,point), for change decisions. */
    private static final class Last { double value; String text = ""; }
    /**
     * Keyed by MasterEntry.key. The map lives in memory only, and each key is seeded from the seen
     * table the first time change meets it.
     */
    private final Map<String, Last> lastValues = new HashMap<>();
    /**
     * Separate monitor for waiters, so awaitPackets never holds this object's lock while handle
     * runs.
     */
    private final Object pulse = new Object();
    /**
     * Highest sequence number consumed in the current run. It is saved as worker.cursor in the
     * same transaction as the rows it covers.
     */
    private long cursor;
    private long run; // the listener run (ms) the cursor belongs to; 0 = none yet seen

    /**
     * Creates AlarmSources and CommonEvents over the same store, then restores the cursor and run
     * from the database. Both default to 0 on first start.
     */
    public EventProcessor(Db db, MasterStore master, AlarmSender sender, LiveBuffer live) {
        this.db = db;
        this.master = master;
        this.sender = sender;
        this.live = live;
        this.sources = new AlarmSources(db, master, sender, live);
        this.commons = new CommonEvents(db, master);
        // Every counter exists from the start, so count and packets() never look up a missing
        // entry.
        for (String c : COUNTERS) counters.put(c, new AtomicLong());
        this.cursor = db.getLong("worker.cursor", 0);
        this.run = db.getLong("worker.run", 0);
    }

    /**
     * Exposes the AlarmSources instance this processor writes source candidates to.
     */
    public AlarmSources sources() { return sources; }

    /** Where protocol problems get reported. */
    public void onProtocolSevere(BiConsumer<String, String> sink) { severe = sink; }

    /** Receives the common part of every Common packet heard. */
    public void onCommonHeard(Consumer<JsonNode> sink) { commonHeard = sink; }

    /** The last packet number read. */
    public synchronized long cursor() { return cursor; }

    /**
     * Snapshot for reporting: each value is read on its own, so the numbers need not come from the
     * same instant.
     */
    public Map<String, Long> counters() {
        Map<String, Long> out = new LinkedHashMap<>();
        for (var e : counters.entrySet()) out.put(e.getKey(), e.getValue().get());
        return out;
    }

    /**
     * Running total of kept events. awaitPackets compares it with the caller's last known count.
     */
    public long packets() { return counters.get("packets").get(); }
    public long alarms() { return counters.get("alarms").get(); }

    /** Leave packets from loopback addresses (127.x) out of the dashboard. */
    public void skipLoopback(boolean on) { skipLoopback = on; }

    /** When packets were last read. */
    public long lastPacketAt() { return lastPacketAt; }

    /** Block until a packet arrives or the timeout passes. */
    public void awaitPackets(long known, long millis) throws InterruptedException {
        // The check and the wait happen under the pulse lock, and handle notifies under the same
        // lock. A packet counted before the wait therefore returns at once instead of being
        // missed.
        synchronized (pulse) {
            // Example: a caller passes known = 40 while packets() is already 42, and it returns
            // without waiting.
            if (packets() > known) return;
            // Returns on notify, on timeout or spuriously; callers must compare packets() again.
            pulse.wait(millis);
        }
    }

    /**
     * Releases all waiters without a new packet; they return as though their wait had ended.
     */
    public void wakeWaiters() { synchronized (pulse) { pulse.notifyAll(); } }

    /**
     * Throws NullPointerException for names not listed in COUNTERS.
     */
    private void count(String name, long by) { counters.get(name).addAndGet(by); }

    /** A gap row with the given text, counted as a gap. */
    private Pending note(String text) {
        // A gap row has the same shape as a packet row, so store, the live buffer and fromCache
        // handle it unchanged. Its seq is 0, and its controller and point fields are empty.
        ObjectNode row = JSON.createObjectNode();
        row.put("listener_run", run).put("seq", 0).put("kind", "gap").put("port", 0)
                .put("received_at", System.currentTimeMillis())
                .set("source", JSON.createObjectNode().put("ip", "").put("port", 0));
        // Null here keeps in_master, resolved and outgoing as SQL NULL in store and as nulls in
        // fromCache.
        row.putNull("controller").putNull("in_master").putNull("resolved").putNull("outgoing");
        row.put("point_type", "").put("value_text", "").put("raw_hex", "");
        row.set("action", JSON.createObjectNode().put("state", "gap").put("text", text));
        row.put("dim", false).set("detail", JSON.createObjectNode());
        // Every gap note counts once, whatever its text says.
        count("gaps", 1);
        Pending p = new Pending();
        p.row = row;
        return p;
    }

    /**
     * First contact with a listener run. A new run leaves a row saying so (when a run was known
     * before) and resets the cursor; a run we already know just keeps the persisted cursor.
     */
    public synchronized void listenerRun(long startedAt) {
        // Repeated calls with the same start time do nothing, so callers may report the run on
        // every contact.
        if (startedAt == run) return;
        List<Pending> notes = new ArrayList<>();
        // Run 0 means no run has been seen yet, so the very first contact leaves no note.
        if (run != 0) notes.add(note("The listener was restarted. Packets it received before the restart and that were not yet read are lost."));
        run = startedAt;
        // A new run numbers its packets from the start again, so the old cursor would skip them.
        cursor = 0;
        // Called even with no notes, so that the new run and cursor 0 are saved.
        store(notes, System.currentTimeMillis());
    }

    /**
     * Process one events response from the listener.
     * @return the number of events processed.
     */
    public synchronized int handle(JsonNode body) {
        // Missing fields read as 0, so an empty response with cursor 0 passes the restart check
        // below.
        long lastSeq = body.path("last_seq").asLong(0);
        long oldestSeq = body.path("oldest_seq").asLong(0);
        JsonNode events = body.path("events");
        long now = System.currentTimeMillis();
        List<Pending> batch = new ArrayList<>();

        // A last_seq below the cursor means the numbering restarted. Example: cursor 500 and
        // last_seq 20 give a gap note, cursor 0 and a return of 0. The events in this response are
        // left for a later call.
        if (lastSeq < cursor) {
            batch.add(note("The listener's packet numbers started again (it was restarted). Reading from its beginning."));
            cursor = 0;
            store(batch, now);
            return 0;
        }

        // Example: cursor 100 and first event seq 150 give 49 missed. With no events, oldest_seq
        // stands in for the first seq. When first is at most cursor + 1 the count is 0 and the
        // note has no number.
        if (body.path("dropped").asBoolean(false)) {
            long first = events.size() > 0 ? events.get(0).path("seq").asLong(oldestSeq) : oldestSeq;
            long missed = Math.max(0, first - cursor - 1);
            count("missed", missed);
            batch.add(note(missed > 0
                    ? missed + " packets were dropped by the listener before they could be read (its buffer was full)."
                    : "Some packets were dropped by the listener before they could be read (its buffer was full)."));
        }

        int done = 0;
        boolean skipped = false;
        if (events.isArray()) {
            for (JsonNode ev : events) {
                long seq = ev.path("seq").asLong(0);
                // Events at or below the cursor were consumed by an earlier call and are passed
                // over, so overlapping responses add no rows twice.
                if (seq <= cursor) continue;
                // Loopback events move the cursor but make no row and do not count toward done.
                if (skipLoopback && ev.path("source").path("ip").asText("").startsWith("127.")) {
                    cursor = seq; // consumed, not stored
                    skipped = true;
                    continue;
                }
                Pending one = process(ev, now);
                // A null from process means the packet was dropped (not attached, or a BACnet/IP
                // datagram's common record, filed with its BACnet event). It still moves
                // the cursor and counts as processed, so it is not read again.
                if (one != null) batch.add(one); else skipped = true;
                // done counts both stored and dropped events, and it drives the wake-up below.
                cursor = seq;
                done++;
            }
        }
        // A batch holding only skipped events is still stored, so that the moved cursor is saved.
        if (!batch.isEmpty() || skipped) store(batch, now);
        // Waiters and the sender are woken only when some event was processed in this call.
        if (done > 0) {
            lastPacketAt = now;
            synchronized (pulse) { pulse.notifyAll(); }
            // Lets the sender act on the alarms and changes queued in the transaction just
            // written.
            sender.wake();
        }
        return done;
    }

    /** Write a batch in one transaction and keep the cursor consistent with it. */
    private void store(List<Pending> batch, long now) {
        // Run and cursor are copied before the write, and the callers hold this object's lock. The
        // saved values therefore match the batch being written.
        long runNow = run, cursorNow = cursor;
        db.write(t -> {
            for (Pending p : batch) {
                ObjectNode r = p.row;
                JsonNode re = r.path("resolved");
                // Turns the three-state JSON value into 1, 0 or SQL NULL.
                Object inMaster = r.path("in_master").isBoolean() ? (r.path("in_master").asBoolean() ? 1 : 0) : null;
                // Fields missing from the row fall back to empty text, 0, or now for received_at.
                // The controller, point instance and registry id stay NULL unless they are
                // numbers.
                long id = t.insert("INSERT OR IGNORE INTO packets (stored_at, listener_run, seq, received_at, "
                                + "source_ip, source_port, kind, controller, controller_from_address, point_type, "
                                + "point_instance, value_text, in_master, entity, system, floor, building, action_state, "
                                + "action_text, dim, raw_hex, detail, port, registry_id, unassigned) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        now, runNow, r.path("seq").asLong(0), r.path("received_at").asLong(now),
                        r.path("source").path("ip").asText(""), r.path("source").path("port").asInt(0),
                        r.path("kind").asText(""),
                        r.path("controller").isNumber() ? r.path("controller").asInt() : null,
                        r.path("controller_from_address").asBoolean(false) ? 1 : 0, r.path("point_type").asText(""),
                        r.path("point_instance").isNumber() ? r.path("point_instance").asInt() : null,
                        r.path("value_text").asText(""), inMaster, re.path("entity").asText(""), re.path("system").asText(""),
                        re.path("floor").asText(""), re.path("building").asText(""), r.path("action").path("state").asText(""),
                        r.path("action").path("text").asText(""), r.path("dim").asBoolean(false) ? 1 : 0,
                        r.path("raw_hex").asText(""), r.path("detail").toString(), r.path("port").asInt(0),
                        r.path("registry_id").isNumber() ? r.path("registry_id").asInt() : null, LiveBuffer.unassigned(r) ? 1 : 0);
                // Putting the id back into the row lets the live-buffer copy refer to its cache
                // row.
                r.put("id", id);
                // Upsert on address: learning the same address again replaces its controller and
                // learned time.
                if (p.learnAddress != null) {
                    t.exec("INSERT INTO controllers (address, controller, learned_at) VALUES (?, ?, ?) "
                                    + "ON CONFLICT(address) DO UPDATE SET controller = excluded.controller, learned_at = excluded.learned_at",
                            p.learnAddress, p.learnController, now);
                }
                // Only rows with a full point identity set touch. The CASE keeps the earlier
                // last_value when this packet brought empty value text, as alarm rows do.
                if (p.touch) {
                    master.heardPoint(t, r.path("controller").asInt(), r.path("point_type").asText(),
                            r.path("point_instance").asInt(), now);
                    t.exec("INSERT INTO seen (controller, point_type, point_instance, first_seen, last_seen, packets, last_value, last_kind) "
                                    + "VALUES (?, ?, ?, ?, ?, 1, ?, ?) ON CONFLICT(controller, point_type, point_instance) DO UPDATE SET "
                                    + "last_seen = excluded.last_seen, packets = packets + 1, last_kind = excluded.last_kind, "
                                    + "last_value = CASE WHEN excluded.last_value = '' THEN last_value ELSE excluded.last_value END",
                            r.path("controller").asInt(), r.path("point_type").asText(), r.path("point_instance").asInt(),
                            r.path("received_at").asLong(now), r.path("received_at").asLong(now), r.path("value_text").asText(""), r.path("kind").asText(""));
                }
                // Name, unit and state texts reach the master inside the batch's transaction.
                if (p.infoName != null) {
                    master.pointInfo(t, r.path("controller").asInt(), r.path("point_type").asText(),
                            r.path("point_instance").asInt(), p.infoName, p.infoUnit, p.infoStates, now);
                }
                // Stores the unassigned alarm as a source candidate with its address, reported
                // number, point, time, message and target state.
                if (p.sourceAddress != null) {
                    sources.note(t, p.sourceAddress, p.sourceReported, p.sourceType, p.sourceInstance,
                            p.sourceAt, p.sourceMessage, p.sourceState);
                }
                // A cleared alarm stores empty state and priority, so seen shows no active alarm
                // for the point. alarm_at still records when it occurred.
                if (p.alarm != null) {
                    // Remember the alarm state each point is in.
                    if (p.alarm.controller != null && p.alarm.pointInstance != null) {
                        t.exec("UPDATE seen SET alarm_state = ?, alarm_priority = ?, alarm_at = ?"
                                        + " WHERE controller = ? AND point_type = ? AND point_instance = ?",
                                p.alarm.cleared() ? "" : p.alarm.toState,
                                p.alarm.cleared() ? "" : p.alarm.priority,
                                p.alarm.occurredAt,
                                p.alarm.controller, p.alarm.pointType, p.alarm.pointInstance);
                    }
                    // Queued inside the same transaction as its packet row, so both commit or
                    // neither does.
                    sender.enqueue(t, p.alarm, p.prepared, now);
                }
                // The change is keyed by the run and seq of its packet and carries the resolved
                // names of the point.
                if (p.changePayload != null) {
                    sender.enqueueChange(t, runNow, r.path("seq").asLong(0), p.changeAt, r.path("controller").asInt(),
                            r.path("point_type").asText(), r.path("point_instance").asInt(), re.path("entity").asText(""),
                            re.path("system").asText(""), re.path("floor").asText(""), p.changeFrom, p.changeTo,
                            p.changePayload, now);
                }
            }
            // Heard points gathered while rows were processed are written before the cursor is
            // saved.
            master.flushHeard(t);
            // Run and cursor are saved with the rows, so a failed transaction leaves both at their
            // earlier values.
            db.set(t, "worker.run", String.valueOf(runNow));
            db.set(t, "worker.cursor", String.valueOf(cursorNow));
            return null;
        });

        // Rows reach the live buffer only after the write returns, so they already carry their
        // ids.
        boolean named = false;
        // A batch whose applied names are all empty does not trigger namesChanged.
        for (Pending p : batch) { live.add(p.row); named |= p.infoName != null && !p.infoName.isEmpty(); }
        if (named) master.namesChanged();
    }

    /**
     * Takes a Common packet's point name and unit for the master when they differ from what is
     * known and the known name may be replaced.
     */
    private void commonInfo(Pending p, JsonNode event, int controller, String pointType, int instance) {
        // Only raw Common packets carry the common record read here.
        if (!"common".equals(event.path("kind").asText(""))) return;
        JsonNode common = event.path("common");
        // Missing or null fields read as "", and with neither a name nor a unit there is nothing
        // to apply.
        String name = text(common.get("point_name"));
        String unit = text(common.path("value").get("unit"));
        if (name.isEmpty() && unit.isEmpty()) return;
        MasterEntry known = master.resolve(controller, pointType, instance);
        // This is true when there is no entry yet, or when the name differs and the known name may
        // be replaced: it is empty, named by the controller, or has entries from Aliases.get(db,
        // "s", known.id). Example: known name "Supply" with namedBy "user", no such entries, and
        // incoming "AI-3" gives false.
        boolean nameNew = !name.isEmpty() && (known == null || (known.name.isEmpty()
                || "controller".equals(known.namedBy) || !Aliases.get(db, "s", known.id).isEmpty())
                && !known.name.equals(name));
        // With no entry yet, any non-empty unit is new; otherwise it must differ from the known
        // unit.
        boolean unitNew = known == null ? !unit.isEmpty() : !unit.isEmpty() && !unit.equals(known.unit);
        if (nameNew || unitNew) {
            p.infoName = name;
            // Keeps the known unit when the packet has none, so that applying a new name does not
            // blank it.
            p.infoUnit = unit.isEmpty() && known != null ? known.unit : unit;
            // The known state texts are passed through unchanged, because pointInfo receives all
            // three values together.
            p.infoStates = known == null ? "" : known.stateTexts;
        }
    }

    /**
     * True when the event carries a numeric device number.
     */
    private static boolean device(JsonNode e) { return e.path("device").isNumber(); }

    /**
     * Non-numeric values count as absent, so a textual instance yields null.
     */
    private static Integer intOrNull(JsonNode n) {
        return n != null && n.isNumber() ? n.asInt() : null;
    }

    /**
     * Missing, null and absent nodes all read as "", so callers can test isEmpty alone.
     */
    private static String text(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? "" : n.asText("");
    }

    /**
     * Prefers the decoded text; a bare numeric value is used when there is no text.
     */
    private static String valueText(JsonNode value) {
        if (value == null || !value.isObject()) return "";
        String text = text(value.get("text"));
        return text.isEmpty() ? text(value.get("value")) : text;
    }

    /**
     * The state is the machine-readable outcome, text is the line shown, and dim marks a row shown
     * only.
     */
    private static void action(ObjectNode row, String state, String text, boolean dim) {
        row.set("action", JSON.createObjectNode().put("state", state).put("text", text));
        row.put("dim", dim);
    }

    /** Is this a reading or alarm from a known registry controller for a point not attached to it? */
    private boolean notAttached(JsonNode event) {
        String kind = event.path("kind").asText("");
        Integer registryId = intOrNull(event.get("registry_id"));
        JsonNode object = event.path("object");
        Integer instance = intOrNull(object.get("instance"));
        // Only readings and alarms with both a registry id and an instance are checked.
        if (registryId == null || instance == null || (!"cov".equals(kind) && !"event".equals(kind)))
            return false;
        int controller = MasterStore.keyOf(registryId);
        if (master.controller(controller) == null) return false; // unknown controller: the packet is kept
        String pointType = PointTypes.of(intOrNull(object.get("type")), text(object.get("type_name")));
        // An empty point type cannot be checked against the master, so such packets are kept.
        return !pointType.isEmpty() && !master.pointAttached(controller, pointType, instance);
    }

    /** Normalize one event and produce (row, alarm?). */
    private Pending process(JsonNode raw, long now) {
        // The volatile sink is read once, so one packet sees one consistent sink.
        Consumer<JsonNode> heard = commonHeard;
        // The sink gets the raw common part before translation, even when translation then yields
        // nothing.
        if (heard != null && "common".equals(raw.path("kind").asText(""))) heard.accept(raw.path("common"));
        // translate may return null, and the packet is then consumed without a row.
        JsonNode e = "common".equals(raw.path("kind").asText(""))
                ? commons.translate(raw, now, severe)
                : raw;
        if (e == null) return null;
        // Packets for points not attached to their controller are not kept.
        if (notAttached(e)) { count("not_attached", 1); return null; }
        Pending p = new Pending();
        ObjectNode row = JSON.createObjectNode();
        p.row = row;
        // A missing kind is treated as "ignored" and so falls into the shown-only branch.
        String kind = e.path("kind").asText("ignored");
        String ip = text(e.path("source").get("ip"));
        int port = e.path("source").path("port").asInt(0);
        // Falls back to now when the listener gave no receive time.
        long receivedAt = e.path("received_at").asLong(now);

        // Counted only for kept events, so the null returns above add nothing here.
        count("packets", 1);
        row.put("listener_run", run);
        row.put("seq", e.path("seq").asLong(0));
        row.put("received_at", receivedAt);
        row.set("source", JSON.createObjectNode().put("ip", ip).put("port", port));
        row.put("kind", kind);
        row.put("port", e.path("destination").path("port").asInt(0));
        row.put("raw_hex", text(e.get("raw_hex")));

        // The decoded packet without its envelope keys.
        ObjectNode detail = e.isObject() ? ((ObjectNode) e).deepCopy() : JSON.createObjectNode();
        detail.remove("raw_hex");
        detail.remove("seq");
        detail.remove("received_at");
        detail.remove("source");
        detail.remove("kind");
        row.set("detail", detail);

        // cov and read-ack carry values; event is an alarm; point-info carries a name and units
        // without a value.
        boolean reading = "cov".equals(kind) || "read-ack".equals(kind);
        boolean alarm = "event".equals(kind);
        boolean pointInfo = "point-info".equals(kind);

        // A registry number, when present, takes precedence over the reported device number below.
        Integer registryId = intOrNull(e.get("registry_id"));
        Integer reported = intOrNull(e.get("device"));
        Integer controller = reported;
        boolean fromAddress = false;
        // app is nested in detail, so these notes are stored with the detail JSON and come back
        // through fromCache.
        ObjectNode app = detail.putObject("app");
        // Whether the active search has been used.
        boolean activeUsed = "1".equals(db.get("active.used", "0"));

        // The controller: from the registry number, the reported device number, or else the
        // address it spoke from.
        boolean unread = registryId != null && master.controller(MasterStore.keyOf(registryId)) == null;
        // The answer to the search returns early: no address learning, no heard mark, and no point
        // fields.
        if (registryId == null && activeUsed && "i-am".equals(kind) && controller != null
                && master.controller(controller) == null) {
            // An announcement from a controller not yet known, answering the active search.
            row.put("controller", controller);
            row.put("controller_from_address", false);
            row.put("point_type", "").put("point_label", "").putNull("point_instance");
            row.put("value_text", "").putNull("resolved").putNull("in_master").putNull("outgoing");
            app.put("reported", controller);
            count("announcements", 1);
            action(row, "noted", "A controller answered the search", true);
            return p;
        }
        // The controller key comes from the registry number; the device number the packet reported
        // is kept in app only.
        if (registryId != null) {
            controller = MasterStore.keyOf(registryId);
            row.put("registry_id", registryId);
            app.put("registry_id", registryId);
            if (reported != null) app.put("reported", reported);
        } else if (controller != null && ("i-am".equals(kind) || "cov".equals(kind) || alarm)) {
            // learn returns whether the address mapping should be recorded. The row for it is
            // written later, in store.
            if (master.learn(ip + ":" + port, controller)) {
                p.learnAddress = ip + ":" + port;
                p.learnController = controller;
            }
        } else if (controller == null && (reading || alarm)) {
            // Readings and alarms without a device number fall back to the controller last known
            // at this address, and the row is marked as resolved from the address.
            controller = master.controllerAt(ip, port);
            fromAddress = controller != null;
        }
        if (controller != null) row.put("controller", controller); else row.putNull("controller");
        row.put("controller_from_address", fromAddress);

        JsonNode obj = e.path("object");
        Integer instance = intOrNull(obj.get("instance"));
        // An event with no object gets an empty point type, which later keeps it out of naming and
        // touching.
        String pointType = obj.isObject() ? PointTypes.of(intOrNull(obj.get("type")), text(obj.get("type_name"))) : "";

        // An alarm without a registry number may be assigned to a point by its source;
        // otherwise it waits unassigned.
        boolean waiting = false;
        // -1 stands for an unknown controller or instance when looking up the source.
        if (alarm && registryId == null) {
            String address = ip + ":" + port;
            int from = controller == null ? -1 : controller;
            int inst = instance == null ? -1 : instance;
            AlarmSources.Target target = sources.target(address, from, pointType, inst);
            // A matching source decides the controller and point, replacing what the packet said.
            if (target != null) {
                controller = target.controller;
                pointType = target.pointType;
                instance = target.pointInstance;
                fromAddress = false;
                row.put("controller", controller);
                row.put("controller_from_address", false);
                // With from = 12 the text is the address followed by ", reports number 12"; with
                // no number it is the address alone.
                app.put("assigned_from", from < 0 ? address : address + ", reports number " + from);
                if (from >= 0) app.put("reported", from);
            } else if (controller == null || instance == null || pointType.isEmpty()
                    || master.resolve(controller, pointType, instance) == null
                    || (sources.waiting(address, from, pointType, inst)
                        && master.resolve(controller, pointType, instance).name.isEmpty())) {
                // Kept, but marked unassigned and remembered as a source candidate.
                waiting = true;
                // Reached when the controller, instance or point type is missing, when the master
                // does not know the point, or when this source is already waiting and the point
                // has no name yet.
                app.put("unassigned", true);
                p.sourceAddress = address;
                p.sourceReported = from;
                p.sourceType = pointType;
                p.sourceInstance = inst;
                p.sourceAt = receivedAt;
                p.sourceMessage = text(e.path("event").get("message"));
                p.sourceState = text(e.path("event").get("to_state"));
            }
        }

        // Controllers that were found but are not read are never marked as heard.
        if (registryId != null) {
            if (!unread) {
                // A packet relayed by a broker carries the broker's address, not the controller's.
                boolean viaBroker = !text(raw.path("common").path("details").get("heard via")).isEmpty();
                // The address is left out when it is empty or belongs to a broker, so only a
                // direct address is recorded.
                master.heardRegistry(registryId, reported,
                        ip.isEmpty() || viaBroker ? null : ip + ":" + port, now);
            }
        } else if (controller != null && (!waiting || !activeUsed)) {
            // Unassigned alarms do not count as hearing the controller once the active search is used.
            master.heardController(controller,
                    device(e) && !MasterStore.isRegistry(controller) ? ip + ":" + port : null, now);
        }
        // Registry controllers get their name, maker and model added. A reported number from the
        // master is used only when the packet gave none.
        if (controller != null && MasterStore.isRegistry(controller)) {
            MasterStore.Controller known = master.controller(controller);
            if (known != null) {
                app.put("controller_name", known.name);
                app.put("maker", known.maker);
                app.put("model", known.model);
                app.put("registry_id", MasterStore.registryId(controller));
                if (known.reported != null && !app.has("reported")) app.put("reported", known.reported);
            }
        }

        // Point fields are written after the source lookup above, which may have replaced them.
        row.put("point_type", pointType);
        row.put("point_label", PointTypes.plain(pointType));
        if (instance != null) row.put("point_instance", instance); else row.putNull("point_instance");
        // Only readings carry value text; alarms and announcements store "".
        row.put("value_text", reading ? valueText(e.get("value")) : "");

        // The reading in the controller's own words, when known.
        if (reading && controller != null && instance != null) {
            // Adds the controller's own wording for the value when shown finds something better
            // than the bare number.
            MasterEntry known = master.resolve(controller, pointType, instance);
            String shown = known == null ? "" : shown(known, pointType,
                    row.path("value_text").asText(""), e.path("value").path("value"));
            if (!shown.isEmpty()) app.put("value_shown", shown);
        }

        // Set to null first, so the early returns below still produce rows with these keys.
        row.putNull("resolved");
        row.putNull("in_master");
        row.putNull("outgoing");

        // Packets from a controller that was found but is not being read are shown only.
        if (unread && !"i-am".equals(kind)) {
            // Counted as ignored, although the controller may have been marked as learned above.
            count("ignored", 1);
            action(row, "shown", "From a controller that was found but is not being read: shown only", true);
            return p;
        }

        // Everything else is noted or shown, and never queues an alarm or a change.
        if (!reading && !alarm) {
            if (pointInfo) {
                // The controller telling us a point's name and units. No value, so this is not
                // counted as a reading; it is recorded on the point instead.
                count("announcements", 1);
                JsonNode info = e.path("info");
                // Only registry controllers with a full point identity pass the name on for the
                // master.
                if (registryId != null && instance != null && !pointType.isEmpty()) {
                    p.infoName = text(info.get("name"));
                    p.infoUnit = text(info.get("unit"));
                    // An empty array is stored as "", the same as no state texts.
                    p.infoStates = info.path("state_texts").isArray() && info.path("state_texts").size() > 0
                            ? info.path("state_texts").toString() : "";
                }
                action(row, "noted", "Sensor details from the controller noted", false);
            } else if ("i-am".equals(kind)) {
                count("announcements", 1);
                // The controller's label comes from the master, followed by the address it spoke
                // from.
                action(row, "noted", controller == null ? "Controller announcement"
                        : master.label(controller) + " at " + ip + ":" + port + " noted", false);
            } else if ("request".equals(kind)) {
                count("requests", 1);
                action(row, "shown", "Request: shown only", true);
            } else if ("malformed".equals(kind)) {
                count("malformed", 1);
                action(row, "shown", "Malformed: shown only", true);
            } else {
                count("ignored", 1);
                action(row, "shown", "Ignored: shown only", true);
            }
            return p;
        }

        // From here on the event is either a reading or an alarm.
        count(reading ? "readings" : "alarms", 1);
        MasterStore.Named named = null;
        // Naming needs all three of controller, type and instance; otherwise the packet counts as
        // unknown_controller.
        if (controller != null && instance != null && !pointType.isEmpty()) {
            // Unassigned alarms are not recorded as heard once the active search is used.
            p.touch = !waiting || !activeUsed;
            named = master.name(controller, pointType, instance);
            row.put("in_master", named.named);
            if (!named.named) count("not_in_master", 1);
            // The building name comes from the settings; the system, floor and entity come from
            // the master's naming.
            row.set("resolved", JSON.createObjectNode().put("building", db.get("building.name", ""))
                    .put("system", named.system).put("floor", named.floor).put("entity", named.name)
                    .put("named", named.named));
        } else {
            // This is also counted when the controller is known but the instance or point type is
            // missing.
            count("unknown_controller", 1);
        }

        // A Common packet's point name and unit, for registry controllers; applied with the batch.
        if ((reading || alarm) && registryId != null && instance != null && !pointType.isEmpty())
            commonInfo(p, raw, controller, pointType, instance);

        if (reading) {
            // The action texts say whether the sending controller is known and whether the point
            // is named.
            if (named == null) action(row, "unknown", "Reading: it is not known which controller sent it; counted", false);
            else if (!named.named) action(row, "unnamed", "Reading: not yet named; counted", false);
            else action(row, "named", "Reading: named, counted", false);
            // Readings with no naming are not considered for changes. The time comes from
            // contentTime, using the setting read for each reading.
            if (named != null) change(p, controller, pointType, instance, named,
                    row.path("value_text").asText(""),
                    contentTime(receivedAt, e.path("common").path("source_time"), now,
                            "1".equals(db.get(USE_SOURCE_TIME_KEY, "0"))));
        } else {
            // The alarm is built from the event payload and the point resolved above.
            JsonNode payload = e.path("event");
            Alarm a = new Alarm();
            a.listenerRun = run;
            a.seq = e.path("seq").asLong(0);
            long ts = payload.path("timestamp").asLong(0);
            // A missing or zero timestamp falls back to the receive time.
            a.occurredAt = ts > 0 ? ts : receivedAt;
            a.controller = controller;
            a.pointType = pointType;
            a.pointInstance = instance;
            a.fromState = text(payload.get("from_state")); a.toState = text(payload.get("to_state"));
            a.priority = text(payload.get("priority")); a.message = text(payload.get("message"));
            // Only unassigned alarms carry their source address.
            a.source = waiting ? p.sourceAddress : "";
            // Outgoing builds both the alarm contents and the packet metadata from the stored
            // detail.
            a.contents = Outgoing.alarmContents(payload);
            a.properties = Outgoing.packetMeta(row.path("detail"));
            if (named != null) {
                // An unnamed point takes the name the controller sent with it, when there is one.
                a.entity = named.named || p.infoName == null || p.infoName.isEmpty()
                        ? named.name : p.infoName;
                // Without naming, entity, system and floor stay unset.
                a.system = named.system; a.floor = named.floor;
            }
            p.alarm = a;
            // Prepared now, so the row can show its status before the transaction commits.
            p.prepared = sender.prepare(a);
            row.set("outgoing", JSON.createObjectNode().put("status", p.prepared.status).put("reason", p.prepared.reason).put("attempts", 0));
            action(row, "alarm", a.cleared() ? "Back to normal" : "Alarm", false);
        }
        return p;
    }

    /**
     * Uses the source time only when enabled and it is more than a minute older than when the
     * packet was heard, not in the future, and at most a week old.
     */
    static long contentTime(long heard, JsonNode source, long now, boolean enabled) {
        // Example: heard 1,000,000,000, now 1,000,005,000 and source 999,000,000 returns the
        // source, being 1,000,000 ms older and within a week. A source of 999,950,000 is only
        // 50,000 ms older, so heard is kept.
        if (!enabled || source == null || !source.isNumber()) return heard;
        long value = source.asLong();
        return value < heard - 60_000L && value <= now && value >= now - 604_800_000L ? value : heard;
    }

    /**
     * Decides whether this reading is sent as a change. Last is updated whenever a change is
     * queued or cannot be built, but not when volume reports 0. Small moves are therefore measured
     * against the last value that was sent or could not be, not against the previous packet.
     */
    private void change(Pending p, int controller, String pointType, int instance, MasterStore.Named named,
                        String text, long at) {
        // Readings that do not parse as a number never make a change.
        Double value = ChangeBuilder.number(text);
        if (value == null) return;
        boolean all = sender.sendAll();
        boolean first = false;
        // The same key form as the master uses for points.
        String key = MasterEntry.key(controller, pointType, instance);
        Last last = lastValues.get(key);
        if (last == null) {
            last = new Last();
            lastValues.put(key, last);
            // This runs before the batch's own seen upsert, so it sees the value from earlier
            // batches, including those from before a restart.
            Map<String, Object> seen = db.one("SELECT last_value FROM seen WHERE controller = ? AND "
                    + "point_type = ? AND point_instance = ?", controller, pointType, instance);
            Double known = seen == null ? null : ChangeBuilder.number(String.valueOf(seen.get("last_value")));
            if (known == null) {
                last.value = value;
                last.text = text;
                // Without send-all, the first value only seeds the comparison; with it, the first
                // value goes out with an empty from.
                if (!all) return;
                first = true;
            } else {
                last.value = known;
                last.text = String.valueOf(seen.get("last_value"));
            }
        }
        // Loaded for each candidate. While the building is incomplete, values are tracked but
        // nothing is queued.
        Building building = Building.load(db);
        if (building == null || !building.complete()) {
            last.value = value;
            last.text = text;
            return;
        }
        // Send-all skips the volume test, so every numeric reading is queued.
        if (!all && ChangeBuilder.volume(pointType, last.value, value) == 0) return;
        String payload = Outgoing.reading(building, master, db, controller, pointType, instance,
                named.name, text, p.row.path("detail"), at);
        // A null payload means Outgoing could not build a message; the value is still remembered.
        if (payload == null) {
            last.value = value;
            last.text = text;
            return;
        }
        p.changePayload = payload;
        // The first value sent has no previous text.
        p.changeFrom = first ? "" : last.text;
        p.changeTo = text;
        p.changeAt = at;
        // Marks the row as queued; store then enqueues the change with the packet.
        p.row.set("outgoing", JSON.createObjectNode().put("status", "queued").put("reason", "").put("attempts", 0));
        last.value = value;
        last.text = text;
    }

    /**
     * The controller's own words for a reading, or the number with its unit. Returns "" when
     * there is nothing better than the number it already shows.
     */
    static String shown(MasterEntry e, String pointType, String text, JsonNode raw) {
        // Empty text has nothing to show.
        if (text.isEmpty()) return "";
        // State texts are a JSON array of labels, one per state.
        if (!e.stateTexts.isEmpty()) {
            try {
                JsonNode names = JSON.readTree(e.stateTexts);
                Double number = ChangeBuilder.number(text);
                // When the text is not a number, the raw numeric value picks the label instead.
                if (number == null && raw != null && raw.isNumber()) number = raw.asDouble();
                if (number != null && names.isArray()) {
                    // On/off points count from zero, the others from one.
                    int index = ChangeBuilder.onOff(pointType) ? number.intValue() : number.intValue() - 1;
                    // Indexes out of range or blank labels fall through to the unit rule.
                    if (index >= 0 && index < names.size() && !names.get(index).asText("").isEmpty())
                        return names.get(index).asText();
                }
            } catch (IOException ignored) {}
        }
        // A number on a point with a unit is shown with that unit.
        return !e.unit.isEmpty() && ChangeBuilder.number(text) != null && !ChangeBuilder.onOff(pointType)
                ? text + " " + e.unit : "";
    }

    /** A live-buffer row rebuilt from cache columns. */
    public static ObjectNode fromCache(Map<String, Object> r) {
        // Reverses the mapping in store, using the columns of SELECT_PACKETS. Columns such as id,
        // listener_run, seq and dim must be present and non-null, since they are cast to Number.
        ObjectNode row = JSON.createObjectNode();
        row.put("id", ((Number) r.get("id")).longValue());
        row.put("listener_run", ((Number) r.get("listener_run")).longValue());
        row.put("seq", ((Number) r.get("seq")).longValue());
        row.put("received_at", ((Number) r.get("received_at")).longValue());
        row.set("source", JSON.createObjectNode().put("ip", String.valueOf(r.get("source_ip")))
                .put("port", ((Number) r.get("source_port")).intValue()));
        row.put("kind", String.valueOf(r.get("kind")));
        // A null port becomes 0, the same default that store writes.
        row.put("port", r.get("port") == null ? 0 : ((Number) r.get("port")).intValue());
        row.put("raw_hex", String.valueOf(r.get("raw_hex")));
        if (r.get("controller") == null) row.putNull("controller"); else row.put("controller", ((Number) r.get("controller")).intValue());
        row.put("controller_from_address", ((Number) r.get("controller_from_address")).intValue() == 1);
        if (r.get("registry_id") != null)
            row.put("registry_id", ((Number) r.get("registry_id")).intValue());
        row.put("point_type", String.valueOf(r.get("point_type")));
        row.put("point_label", PointTypes.plain(String.valueOf(r.get("point_type"))));
        if (r.get("point_instance") == null) row.putNull("point_instance"); else row.put("point_instance", ((Number) r.get("point_instance")).intValue());
        row.put("value_text", String.valueOf(r.get("value_text")));
        // A null in_master leaves resolved null too, as in rows whose point identity was
        // incomplete.
        if (r.get("in_master") == null) { row.putNull("in_master"); row.putNull("resolved"); }
        else {
            boolean in = ((Number) r.get("in_master")).intValue() == 1;
            row.put("in_master", in);
            row.set("resolved", JSON.createObjectNode().put("building", String.valueOf(r.get("building")))
                    .put("system", String.valueOf(r.get("system"))).put("floor", String.valueOf(r.get("floor")))
                    .put("entity", String.valueOf(r.get("entity"))).put("named", in));
        }
        row.set("action", JSON.createObjectNode().put("state", String.valueOf(r.get("action_state"))).put("text", String.valueOf(r.get("action_text"))));
        row.put("dim", ((Number) r.get("dim")).intValue() == 1);
        // An unparsable detail becomes an empty object, so the row is still shown.
        try { row.set("detail", JSON.readTree(String.valueOf(r.get("detail")))); } catch (IOException e) { row.set("detail", JSON.createObjectNode()); }
        // The unassigned column decides the flag and overwrites any value held in the stored
        // detail.
        if (row.path("detail").path("app").isObject())
            ((ObjectNode) row.path("detail").path("app")).put("unassigned",
                    r.get("unassigned") != null && ((Number) r.get("unassigned")).intValue() == 1);
        // o_id comes from the left join, so only rows with an outgoing record get a status.
        if (r.get("o_id") != null) {
            row.set("outgoing", JSON.createObjectNode().put("status", String.valueOf(r.get("o_status")))
                    .put("reason", String.valueOf(r.get("o_reason"))).put("attempts", ((Number) r.get("o_attempts")).intValue()));
        } else row.putNull("outgoing");
        return row;
    }

    /**
     * One minute and seven days in milliseconds, the same spans that contentTime checks.
     */
    static final long SOURCE_TIME_MIN_AGE_MS = 60_000L, SOURCE_TIME_MAX_AGE_MS = 7L * 86_400_000L;

    /**
     * The same columns, order and 25 placeholders as the insert written out in store.
     */
    private static final String INSERT_PACKET = "INSERT OR IGNORE INTO packets (stored_at, listener_run, seq, received_at, "
            + "source_ip, source_port, kind, controller, controller_from_address, point_type, "
            + "point_instance, value_text, in_master, entity, system, floor, building, action_state, "
            + "action_text, dim, raw_hex, detail, port, registry_id, unassigned) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** The packets query, joined with the outgoing row of each alarm. */
    static final String SELECT_PACKETS = "SELECT p.*, o.id AS o_id, o.status AS o_status, o.reason AS o_reason, o.attempts AS o_attempts "
            + "FROM packets p LEFT JOIN outgoing o ON p.kind = 'event' AND o.listener_run = p.listener_run AND o.seq = p.seq";
}
