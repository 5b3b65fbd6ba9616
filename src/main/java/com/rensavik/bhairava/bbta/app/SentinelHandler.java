package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sense's side of the Sentinel phone protocol, spoken through the shared relay: pairing, the
 * tenant's item list on request, and entries (location, consumption, messages, SOS and breakdown
 * incidents), each answered with an acknowledgement. A phone resends an entry until it is
 * acknowledged, so entry ids that were already applied are acknowledged again without a second
 * application.
 */
public final class SentinelHandler {

    /** How long applied entry ids and closed incidents are kept (35 days). */
    public static final long KEEP_APPLIED_MS = 35L * 24 * 3_600_000;
    /** How often old rows are purged. */
    static final long PURGE_EVERY_MS = 3_600_000;
    /** The shortest gap between two background item refreshes. */
    static final long ITEMS_FRESH_MS = 60_000;
    public static final String CURRENCY = "INR";
    /** The longest message accepted. */
    public static final int MAX_MESSAGE = 500;
    /** The longest note accepted. */
    public static final int MAX_NOTE = 200;
    /** The longest incident id accepted. */
    public static final int MAX_INCIDENT_ID = 80;

    /** The incident kind of a breakdown. */
    public static final String BREAKDOWN = "breakdown";
    /** The incident kind of an SOS. */
    public static final String SOS = "sos";
    /** The id prefix of the resolution frames sent to a phone. */
    static final String RESOLVED_PREFIX = "res-";
    /** The driver faults: key, label, fault code. The last one is the fallback. */
    static final String[][] FAULTS = {
            {"engine", "Engine", "DRV-ENGINE"},
            {"tyre", "Tyre", "DRV-TYRE"},
            {"accident", "Accident", "DRV-ACCIDENT"},
            {"fuel", "Out of fuel", "DRV-FUEL"},
            {"electrical", "Electrical", "DRV-ELECTRICAL"},
            {"other", "Other", "DRV-OTHER"},
    };

    private static final Logger LOG = LoggerFactory.getLogger(SentinelHandler.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The queue identity of a Sentinel entry. */
    static String uid(String entryId) { return "bbta-sentinel-" + entryId; }

    /** The default route for consumption entries. */
    public static final String SENTINEL_URL = "https://api.sensehub.example/tenant/sentinel.php";

    private final Db db;
    private final SentinelLocation location;
    private final SentinelItems items;
    private final Queue queue;
    private final Supplier<Building> building;
    private final LongSupplier tenantId;
    private final Supplier<String> orgId;
    private final Supplier<String> hubName;
    private final String version;
    private final Executor work;
    private final RelayHandler.Out out;
    private final LongSupplier clock;

    /** Where notifications and incidents are queued for sending; returns "queued", "held" or a reason. */
    public interface Queue { String enqueue(String uid, String variant, String message, String payload, long at); }
    /** The result of applying one entry — the core of the ack frame. */
    private static final class Ack {
        final boolean ok; final boolean retry; final String code; final String error;
        Ack(boolean ok, boolean retry, String code, String error) { this.ok = ok; this.retry = retry; this.code = code; this.error = error; }
        static Ack ok() { return new Ack(true, false, "", ""); }
        static Ack fail(boolean retry, String code, String error) { return new Ack(false, retry, code, error); }
    }

    /** Where consumption entries are posted, with the vehicle's key under "l". null disables
     *  the consumption path. */
    private final LayoutSaver.Poster route;
    private final Supplier<String> key;
    private final String routeUrl;

    // the last purge pass
    private long lastPurge = Long.MIN_VALUE;

    // the last background item refresh
    private volatile long lastRefreshAt = Long.MIN_VALUE;

    public SentinelHandler(Db db, SentinelLocation location, SentinelItems items, Queue queue,
                           Supplier<Building> building, LongSupplier tenantId, Supplier<String> orgId,
                           Supplier<String> hubName, String version, Executor work,
                           RelayHandler.Out out, LongSupplier clock) {
        // The producer slots stay empty: consumption is declined, not billed as a guess.
        this(db, location, items, queue, building, tenantId, orgId, hubName, version, work, out, clock, null, () -> "", SENTINEL_URL);
    }

    /** The full constructor, with the consumption route and the vehicle's key. */
    public SentinelHandler(Db db, SentinelLocation location, SentinelItems items, Queue queue,
                           Supplier<Building> building, LongSupplier tenantId, Supplier<String> orgId,
                           Supplier<String> hubName, String version, Executor work,
                           RelayHandler.Out out, LongSupplier clock,
                           LayoutSaver.Poster route, Supplier<String> key, String routeUrl) {
        this.db = db; this.location = location; this.items = items; this.queue = queue;
        this.route = route; this.key = key; this.routeUrl = routeUrl;
        this.building = building; this.tenantId = tenantId; this.orgId = orgId;
        this.hubName = hubName; this.version = version; this.work = work; this.out = out; this.clock = clock;
    }

    /** The store of the latest phone location. */
    public SentinelLocation location() { return location; }

    /** type starts with "sentinel.". */
    public static boolean handles(String type) { return type != null && type.startsWith("sentinel."); }

    // ---- receive dispatch ---------------------------------------------------------------------------------------

    public void handle(String text) {
        final JsonNode f;
        // A frame that is not JSON is dropped silently; there is no id to acknowledge.
        try { f = JSON.readTree(text); } catch (Exception e) { return; }
        if (f == null || !f.isObject()) return;
        String type = f.path("type").asText("");
        String from = f.path("from").asText("");
        // Without a relay address no answer could be sent, so the frame is dropped without any
        // side effect.
        if (from.isEmpty()) return; // nobody to answer
        try {
            switch (type) {
                case "sentinel.pair" -> pair(f, from);
                case "sentinel.items.request" -> itemsRequest(f, from);
                case "sentinel.unpair", "sentinel.location", "sentinel.consumption", "sentinel.notification",
                        "sentinel.sos", "sentinel.sos_clear", "sentinel.breakdown", "sentinel.breakdown_clear" ->
                        entry(type, f, from);
                case "sentinel.ack" -> phoneAck(f, from);
                default -> { /* not ours */ }
            }
        } catch (RuntimeException e) {
            LOG.warn("could not apply a {} frame: {}", type, e.toString());
            // An entry that could not be applied still gets an answer, so the phone retries it.
            if (!type.equals("sentinel.pair") && !type.equals("sentinel.items.request") && !type.equals("sentinel.ack")
                    && type.startsWith("sentinel.")) {
                // Only entry types get a retryable ack here. Pair, items and ack frames send no
                // answer after an exception, and an unknown "sentinel." type never reaches this
                // point, since the switch ignores it without throwing.
                send(ack(type, f.path("id").asText(""), from, Ack.fail(true, "internal", "Sense could not apply this entry now.")));
            }
        }
    }

    /** One entry frame, end to end: applied check, paired check, application, then the ack,
     *  which goes out whatever the outcome. Synchronized so that a repeated entry id cannot be
     *  applied twice. */
    private synchronized void entry(String type, JsonNode f, String from) {
        String id = f.path("id").asText("").trim();
        String agent = f.path("agent").asText("").trim();
        long now = clock.getAsLong();
        purge(now);
        Ack a;
        if (id.isEmpty() || agent.isEmpty()) {
            a = Ack.fail(false, "bad_frame", "The entry has no id or no agent.");
        } else if (!type.equals("sentinel.location") && applied(id)) {
            a = Ack.ok();
        } else if (!paired(agent)) {
            a = Ack.fail(false, "not_paired", "This phone is not paired with this Sense.");
        } else {
            touch(agent, from, now);
            a = switch (type) {
                case "sentinel.unpair" -> { // the phone takes itself out of this Sense
                    db.update("DELETE FROM sentinel_phones WHERE agent = ?", agent);
                    LOG.info("Sentinel phone unpaired itself");
                    yield Ack.ok();
                }
                case "sentinel.location" -> location(f, agent);
                case "sentinel.consumption" -> consumption(f, id, agent);
                case "sentinel.sos" -> incidentOpen(f, id, agent, true);
                case "sentinel.breakdown" -> incidentOpen(f, id, agent, false);
                case "sentinel.sos_clear" -> incidentClear(f, id, agent, true);
                case "sentinel.breakdown_clear" -> incidentClear(f, id, agent, false);
                default -> notification(f, id, agent, false); // sentinel.notification
            };
            // Only a successful application is recorded. A failed or retryable entry leaves no
            // row, so the phone's resend is applied again from the start.
            if (a.ok && !type.equals("sentinel.location")) { // locations are not deduplicated
                db.update("INSERT OR IGNORE INTO sentinel_applied (id, type, agent, applied_at) VALUES (?, ?, ?, ?)",
                        id, type, agent, now);
            }
        }
        send(ack(type, id, from, a));
        // Every accepted entry frame from a paired phone also carries any pending resolution
        // frames back to it. A phone that missed an operator resolution gets it on its next entry.
        // Unpair is left out because its row was just deleted.
        if (!id.isEmpty() && !agent.isEmpty() && !type.equals("sentinel.unpair") && paired(agent)) tellPhone(agent, from);
    }

    /** At most once per hour: drops applied ids and closed incidents older than the horizon.
     *  Open incidents are never purged. */
    private void purge(long now) {
        // The first call always purges because lastPurge starts at Long.MIN_VALUE. After that it
        // purges at most once per PURGE_EVERY_MS. This runs only inside the synchronized entry(),
        // which keeps lastPurge consistent without volatile.
        if (lastPurge != Long.MIN_VALUE && (now - lastPurge) < PURGE_EVERY_MS) return;
        lastPurge = now;
        long horizon = now - KEEP_APPLIED_MS;
        db.update("DELETE FROM sentinel_applied WHERE applied_at < ?", horizon);
        // closed_at is 0 while an incident is open, so the closed_at > 0 test keeps open incidents
        // however old they are.
        db.update("DELETE FROM sentinel_incidents WHERE closed_at > 0 AND closed_at < ?", horizon);
    }

    /** Whether this entry id was already applied. */
    boolean applied(String id) { return db.count("SELECT COUNT(*) FROM sentinel_applied WHERE id = ?", id) > 0; }

    public boolean paired(String agent) { return db.count("SELECT COUNT(*) FROM sentinel_phones WHERE agent = ?", agent) > 0; }

    /** Records when the phone was last seen and its current relay address. */
    private void touch(String agent, String from, long now) {
        db.update("UPDATE sentinel_phones SET last_seen = ?, relay_from = ? WHERE agent = ?", now, from, agent);
    }

    // ---- entries ------------------------------------------------------------------------------------------------

    /** An ISO 8601 instant in epoch millis, or null when missing or not parseable. */
    private static Long time(String iso) {
        if (iso == null || iso.trim().isEmpty()) return null;
        try { return Instant.parse(iso.trim()).toEpochMilli(); } catch (DateTimeParseException e) { return null; }
    }

    private static Double coordinate(JsonNode n) {
        // Coordinates are accepted as JSON numbers or as numeric text; anything else is treated as
        // missing.
        if (n.isNumber()) return n.asDouble();
        if (n.isTextual()) {
            try { return Double.parseDouble(n.asText().trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /** sentinel.location — hands a valid fix to the location store. */
    private Ack location(JsonNode f, String agent) {
        Double lat = coordinate(f.path("lat")); Double lng = coordinate(f.path("lng"));
        Long at = time(f.path("time").asText(""));
        // "time" comes first and "ts" is the fallback. Either must be a parseable instant or the
        // fix is refused.
        if (at == null) at = time(f.path("ts").asText(""));
        if (!Outgoing.inRange(lat, lng) || at == null) {
            return Ack.fail(false, "bad_frame", "The fix has no valid lat, lng or time.");
        }
        Double accuracy = f.path("accuracy_m").isNumber() ? f.path("accuracy_m").asDouble() : null;
        location.update(new SentinelLocation.Position(lat, lng, at, accuracy, agent));
        return Ack.ok();
    }

    /** Queue result → acknowledgement: "queued" is done, anything else is retried later. */
    private Ack queued(String result) {
        if ("queued".equals(result)) return Ack.ok();
        if ("held".equals(result)) return Ack.fail(true, "not_ready", "Sending to Bhairava is on hold on this Sense.");
        return Ack.fail(true, "not_ready", "Sense cannot send this yet: " + result + ".");
    }

    /** sentinel.consumption — checks the entry against the tenant's cached item list and
     *  routes it on. */
    private Ack consumption(JsonNode f, String id, String agent) {
        Building b = building.get();
        if (b == null || !b.complete()) return Ack.fail(true, "not_ready", "The building details are not filled in on Sense.");
        Long at = time(f.path("ts").asText(""));
        double qty;
        JsonNode qtyNode = f.path("qty");
        if (qtyNode.isNumber()) qty = qtyNode.asDouble();
        else qty = Double.NaN;
        JsonNode item = f.path("item");
        String itemId = item.path("id").asText("").trim();
        String itemName = item.path("name").asText("").trim();
        // qty must be a JSON number. Text, NaN, infinity, zero and negative values are all refused
        // without retry, as is an item object that has neither id nor name.
        if (at == null || Double.isNaN(qty) || Double.isInfinite(qty) || qty <= 0 || !item.isObject() || (itemId.isEmpty() && itemName.isEmpty())) {
            return Ack.fail(false, "bad_frame", "The entry needs a time, an item and a quantity above 0.");
        }
        long tenant = tenantId.getAsLong();
        List<Outgoing.StockItem> list = items.cached(tenant);
        // A tenant whose list was never loaded gets a retryable answer, and a background refresh
        // starts so a resend can succeed.
        if (list == null) { refreshLater(); return Ack.fail(true, "not_ready", "Sense has not loaded the items of this tenant yet."); }
        Outgoing.StockItem found = SentinelItems.find(list, itemId, itemName);
        // An item missing from a loaded list is final, so the phone stops resending.
        if (found == null) return Ack.fail(false, "unknown_item", "This item is not in the tenant's item list.");
        Outgoing.StockItem it = new Outgoing.StockItem();
        it.id = found.id; it.name = found.name; it.group = found.group; it.rate = found.rate;
        // The phone's unit is used only when the stored item has none.
        it.unit = found.unit.isEmpty() ? item.path("unit").asText("").trim() : found.unit;
        String note = f.path("note").asText("").trim();
        if (note.length() > MAX_NOTE) note = note.substring(0, MAX_NOTE);
        return routeConsumption(f, it, qty, note, id, agent);
    }

    /** Posts one consumption entry with the vehicle's key and turns the first result into
     *  the acknowledgement. */
    private Ack routeConsumption(JsonNode f, Outgoing.StockItem it, double qty, String note, String id, String agent) {
        // With the short constructor the key is always "", so every consumption entry is answered
        // not_ready with retry.
        String k = key == null ? "" : key.get();
        if (route == null || k == null || k.isEmpty()) return Ack.fail(true, "not_ready", "Sense is not signed in with the vehicle's key.");
        ObjectNode body = JSON.createObjectNode();
        body.put("l", k);
        body.put("action", "send");
        body.put("agent", agent);
        body.put("version", version);
        body.put("device", "Bhairava Sense " + hubName.get());
        ObjectNode fr = body.putArray("frames").addObject();
        fr.put("type", "sentinel.consumption");
        fr.put("v", 1);
        fr.put("id", id);
        fr.put("ts", f.path("ts").asText(""));
        fr.put("agent", agent);
        ObjectNode item = fr.putObject("item");
        item.put("id", it.id); item.put("name", it.name); item.put("unit", it.unit);
        fr.put("qty", qty);
        if (!note.isEmpty()) fr.put("note", note);
        LayoutSaver.Reply r;
        try { r = route.post(routeUrl, body.toString()); }
        catch (Exception e) { return Ack.fail(true, "unavailable", "Bhairava could not be reached now."); }
        JsonNode j = null;
        try { j = JSON.readTree(r.body); } catch (Exception ignored) { }
        // A refused key is not retried. The code comes from the reply body when it parses,
        // otherwise "unauthorized".
        if (r.status == 401 || r.status == 403) return Ack.fail(false, j == null ? "unauthorized" : j.path("code").asText("unauthorized"), "The vehicle's key was refused.");
        // Only a 200 reply is read, and only its first result, because the body carries a single
        // frame.
        JsonNode res = r.status == 200 && j != null ? j.path("results").path(0) : null;
        // Any other status, an unreadable body or an empty results array is retryable.
        if (res == null || res.isMissingNode()) return Ack.fail(true, "unavailable", "Bhairava could not take this now.");
        if (res.path("ok").asBoolean(false)) {
            LOG.info("Sentinel consumption {} x {} went through the transaction API (bill {})", it.name, qty, res.path("bill_id").asText(""));
            return Ack.ok();
        }
        // A result that does not say otherwise is retried.
        return Ack.fail(res.path("retry").asBoolean(true), res.path("code").asText("unavailable"), res.path("error").asText("Bhairava could not take this now."));
    }

    /** sentinel.notification → one notification built by NotificationBuilder and queued. */
    private Ack notification(JsonNode f, String id, String agent, boolean sos) {
        Long at = time(f.path("ts").asText(""));
        String message = f.path("message").asText("").trim();
        // With sos set, an empty message becomes "SOS" rather than being refused.
        if (sos && message.isEmpty()) message = "SOS";
        if (at == null || message.isEmpty() || message.length() > MAX_MESSAGE) {
            return Ack.fail(false, "bad_frame", "The message must have a time and 1 to 500 characters.");
        }
        String severity = f.path("severity").asText("").trim().toLowerCase(Locale.ROOT);
        // Any severity other than the three listed, including none, becomes info.
        if (!severity.equals("info") && !severity.equals("warning") && !severity.equals("danger")) severity = "info";
        JsonNode loc = f.path("location");
        Double lat = loc.isObject() ? coordinate(loc.path("lat")) : null;
        Double lng = loc.isObject() ? coordinate(loc.path("lng")) : null;
        // A fix with either half missing or out of range is dropped as a whole.
        if (!Outgoing.inRange(lat, lng)) { lat = null; lng = null; }
        Map<String, String> context = new LinkedHashMap<>();
        context.put("origin", "sentinel");
        context.put("sentinel", agent);
        context.put("entry", id);
        String payload;
        try {
            payload = NotificationBuilder.buildForTenant(building.get(), sos ? "SOS" : "Message",
                    sos ? "severe" : severity, message, "", null, at, context, null, lat, lng);
        } catch (NotificationBuilder.NotReady e) {
            return Ack.fail(true, "not_ready", "Sense cannot send this yet: " + e.getMessage() + ".");
        }
        if (sos) LOG.warn("SOS from a Sentinel phone: {}", message);
        // The queue uid comes from the entry id, so each entry id maps to one queue identity.
        return queued(queue.enqueue(uid(id), sos ? "SOS" : "Message", message, payload, at));
    }

    // ---- incidents ----------------------------------------------------------------------------------------------

    /** The fault row of a key; an unknown key falls back to the last row. */
    static String[] fault(String f) {
        // A null, empty or unknown key falls back to the last row, "other".
        String v = f == null ? "" : f.trim().toLowerCase(Locale.ROOT);
        for (String[] k : FAULTS) if (k[0].equals(v)) return k;
        return FAULTS[FAULTS.length - 1];
    }

    /** The incident note, trimmed and bounded. */
    private static String note(JsonNode f) {
        String n = f.path("note").asText("").trim();
        return n.length() > MAX_NOTE ? n.substring(0, MAX_NOTE) : n;
    }

    /** The fix given with an incident frame.
     *  @return [lat, lng], or [null, null] when missing or out of range. */
    private static Double[] place(JsonNode f) {
        JsonNode loc = f.path("location");
        Double lat = loc.isObject() ? coordinate(loc.path("lat")) : null;
        Double lng = loc.isObject() ? coordinate(loc.path("lng")) : null;
        return Outgoing.inRange(lat, lng) ? new Double[]{lat, lng} : new Double[]{null, null};
    }

    private static Double dbl(Object o) { return o instanceof Number n ? n.doubleValue() : null; }

    private static long lng(Object o) { return o instanceof Number n ? n.longValue() : 0L; }

    /** Builds the SOS or breakdown incident: variant, entity, severity, message and the state
     *  and note metadata. Pure, so it can be tested on its own.
     *  clear: false = open, true = resolution. */
    static Outgoing.Incident incident(boolean sos, boolean clear, String incident, String faultKey,
                                      String note, String phoneMessage, long at, long downS, String reason, String place,
                                      String agent, String entry, Double lat, Double lng) {
        Outgoing.Incident in = new Outgoing.Incident();
        // An SOS uses a fixed fault row, so FAULTS never has to hold one.
        String[] fault = sos ? new String[]{"sos", "SOS", "SOS"} : fault(faultKey);
        in.variant = sos ? (clear ? "SOSClear" : "SOS") : (clear ? "BreakdownClear" : "Breakdown");
        in.at = at; in.lat = lat; in.lng = lng;
        in.entity = sos ? "Driver" : fault[1];
        in.group = sos ? "Crew" : "Vehicle";
        boolean operator = "operator".equals(reason); // resolved by the operator
        String what = sos ? "SOS" : fault[1] + " breakdown";
        // A phone message of just "SOS" adds nothing and is left out. A breakdown always shows the
        // note.
        String extra = sos && phoneMessage != null && !phoneMessage.isEmpty() && !"SOS".equalsIgnoreCase(phoneMessage)
                ? phoneMessage : (note == null ? "" : note); // an SOS shows the phone's own message, otherwise the note
        if (!clear) {
            in.message = what + " reported by driver" + (extra.isEmpty() ? "" : " — " + extra);
        } else if (operator) {
            in.message = what + " resolved by the operator"
                    + (place.isEmpty() ? "" : " at " + place) + (sos ? "" : " — back in service");
        } else {
            in.message = what + " resolved by driver" + (sos ? " — driver is safe" : " — back in service")
                    + (extra.isEmpty() ? "" : ": " + extra);
        }
        // Truncating here keeps a long note or place within MAX_MESSAGE.
        if (in.message.length() > MAX_MESSAGE) in.message = in.message.substring(0, MAX_MESSAGE);
        in.severity = clear ? "info" : (sos ? "severe" : "danger");

        Map<String, Object> sm = in.stateMeta;
        sm.put("state", clear ? "resolved" : "severe");
        sm.put("generation.type", "manual");
        // breakdown_id is set for SOS incidents too, so readers that only know breakdown_id still
        // find the id.
        sm.put("breakdown_id", incident);
        if (sos) sm.put("sos_id", incident);
        sm.put("fault", fault[0]);
        sm.put("fault_code", fault[2]);
        sm.put("reported_by", "sentinel");
        if (clear) {
            // down_s, reason and place appear only on a resolution. An opening carries none of
            // them.
            sm.put("down_s", downS);
            sm.put("reason", reason);
            if (operator && !place.isEmpty()) sm.put("place", place);
        }
        Map<String, Object> nm = in.noteMeta;
        nm.put("notify_type", "alarm");
        nm.put("event_type", sos ? (clear ? "sos-clear" : "sos") : (clear ? "breakdown-clear" : "breakdown"));
        nm.put("state", clear ? "resolved" : (sos ? "severe" : "breakdown"));
        nm.put("fault", fault[0]);
        nm.put("fault_code", fault[2]);
        nm.put("breakdown_id", incident);
        if (sos) nm.put("sos_id", incident);
        nm.put("reported_by", "sentinel");
        if (clear) {
            nm.put("down_s", downS);
            nm.put("reason", reason);
            if (operator && !place.isEmpty()) nm.put("place", place);
        }
        if (note != null && !note.isEmpty()) nm.put("note", note);
        nm.put("origin", "sentinel");
        nm.put("sentinel", agent == null ? "" : agent);
        if (entry != null && !entry.isEmpty()) nm.put("entry", entry);
        return in;
    }

    /** Queues one incident; without complete building details nothing is queued. */
    private String enqueueIncident(String uid, Outgoing.Incident in) {
        Building b = building.get();
        if (b == null || !b.complete()) return "building details are not filled in";
        // The "in.at" timestamp is the entry's own time, not the time it was received.
        return queue.enqueue(uid, in.variant, in.message, Outgoing.incident(b, in), in.at);
    }

    /** sentinel.sos / sentinel.breakdown — opens an incident. An id that is already known is
     *  acknowledged without a second incident. */
    private Ack incidentOpen(JsonNode f, String id, String agent, boolean sos) {
        Long at = time(f.path("ts").asText(""));
        String incident = (sos ? f.path("sos_id") : f.path("breakdown_id")).asText("").trim();
        // Only an SOS may fall back to the entry id. A breakdown without breakdown_id fails
        // incidentId() and is refused as bad_frame.
        if (sos && incident.isEmpty()) incident = id; // an SOS without its own id takes the entry id
        String message = f.path("message").asText("").trim();
        if (at == null || !incidentId(incident) || message.length() > MAX_MESSAGE) {
            return Ack.fail(false, "bad_frame", sos ? "The SOS needs a time and a valid sos_id." : "The breakdown needs a time and a valid breakdown_id.");
        }
        Map<String, Object> row = db.one("SELECT kind FROM sentinel_incidents WHERE id = ?", incident);
        // Any stored row, open or closed, ends the work here. A resent SOS or breakdown therefore
        // never queues a second incident, even when its entry id is new.
        if (row != null) return Ack.ok(); // already open or closed — never twice
        String faultKey = sos ? "sos" : fault(f.path("fault").asText(""))[0];
        String note = note(f);
        Double[] p = place(f);
        Outgoing.Incident in = incident(sos, false, incident, faultKey, note, message, at, 0, "", "", agent, id, p[0], p[1]);
        // The incident row is written only when the queue says "queued". On "held" or any other
        // result nothing is stored, so the phone's retry goes through the whole opening again.
        Ack a = queued(enqueueIncident(uid(id), in));
        if (a.ok) {
            db.update("INSERT INTO sentinel_incidents (id, kind, agent, fault, note, opened_at, lat, lng) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    incident, sos ? SOS : BREAKDOWN, agent, faultKey, note, at, p[0], p[1]);
            if (sos) LOG.warn("SOS from a Sentinel phone: {}", in.message); else LOG.info("Breakdown reported on a Sentinel phone: {}", in.message);
        }
        return a;
    }

    /** sentinel.sos_clear / sentinel.breakdown_clear — resolves an incident by the driver.
     *  down_s counts from the stored opening; fault and fix fall back to the stored row. A clear
     *  for an unknown id is recorded as an incident opened and closed at once. */
    private Ack incidentClear(JsonNode f, String id, String agent, boolean sos) {
        Long at = time(f.path("ts").asText(""));
        String incident = (sos ? f.path("sos_id") : f.path("breakdown_id")).asText("").trim();
        if (at == null || !incidentId(incident)) {
            return Ack.fail(false, "bad_frame", sos ? "The SOS clear needs a time and a valid sos_id." : "The breakdown clear needs a time and a valid breakdown_id.");
        }
        Map<String, Object> row = db.one("SELECT * FROM sentinel_incidents WHERE id = ?", incident);
        String kind = sos ? SOS : BREAKDOWN;
        // A clear for an id stored as the other kind is refused without retry, so an SOS clear
        // cannot close a breakdown and the reverse.
        if (row != null && !kind.equals(String.valueOf(row.get("kind")))) {
            return Ack.fail(false, "bad_frame", "This id is not a " + (sos ? "SOS" : "breakdown") + ".");
        }
        if (row != null && lng(row.get("closed_at")) > 0) return Ack.ok(); // closed already
        String faultKey = row != null ? String.valueOf(row.get("fault")) : (sos ? "sos" : fault(f.path("fault").asText(""))[0]);
        long opened = row != null ? lng(row.get("opened_at")) : at; // without an opening: down_s 0
        // Seconds down, truncated. For example, opened at 1_000_000 ms and cleared at 1_125_500 ms
        // gives 125. A clear stamped before its opening gives 0, not a negative value.
        long downS = Math.max(0, (at - opened) / 1000);
        Double[] p = place(f);
        // Only a missing fix on the clear falls back to the stored one. place() returns both
        // halves null together, so testing p[0] is enough.
        if (p[0] == null && row != null) p = new Double[]{dbl(row.get("lat")), dbl(row.get("lng"))}; // no fix on the clear — the open fix counts
        Outgoing.Incident in = incident(sos, true, incident, faultKey, note(f), "", at, downS, "driver", "", agent, id, p[0], p[1]);
        Ack a = queued(enqueueIncident(uid(id), in));
        if (a.ok) {
            if (row == null) {
                // A clear for an unknown id still stores a row. opened_at and closed_at are both
                // the clear time, which keeps a later resend or an operator resolve from reporting
                // it again.
                db.update("INSERT INTO sentinel_incidents (id, kind, agent, fault, note, opened_at, closed_at, reason, lat, lng, phone_told) VALUES (?, ?, ?, ?, '', ?, ?, 'driver', ?, ?, 1)",
                        incident, kind, agent, faultKey, at, at, p[0], p[1]);
            } else { // the phone resolved it itself, so it needs no resolution frame
                // phone_told = 1 keeps tellPhone() from sending this incident back to the phone
                // that cleared it.
                db.update("UPDATE sentinel_incidents SET closed_at = ?, reason = 'driver', phone_told = 1 WHERE id = ?", at, incident);
            }
        }
        return a;
    }

    /** Resolution by the operator in Bhairava. The incident is closed and the phone is told
     *  through the relay when its address is known.
     *  @param tenant the tenant id the resolution is meant for; another tenant's id is ignored.
     *  @return a human line: the resolution message, or why there was none. */
    public synchronized String operatorResolve(String tenant, String incident, String place, long at) {
        long mine = tenantId.getAsLong(); // 0 when the tenant id is unknown
        String t = tenant == null ? "" : tenant.trim();
        // The tenant check runs only when both ids are known. An empty tenant, or a Sense whose
        // tenant id is 0, resolves anything it has stored.
        if (!t.isEmpty() && mine > 0 && !t.equals(String.valueOf(mine))) {
            return "ignored: for tenant " + t + ", this Sense serves tenant " + mine;
        }
        String id = incident == null ? "" : incident.trim();
        Map<String, Object> row = incidentId(id) ? db.one("SELECT * FROM sentinel_incidents WHERE id = ?", id) : null;
        if (row == null || lng(row.get("closed_at")) > 0) {
            return "ignored: " + (row == null ? "breakdown " + id + " is not known on this Sense" : "breakdown " + id + " is already resolved");
        }
        String where = limited(place, 120);
        boolean sos = SOS.equals(String.valueOf(row.get("kind")));
        long opened = lng(row.get("opened_at"));
        long downS = Math.max(0, (at - opened) / 1000);
        String agent = String.valueOf(row.get("agent"));
        Outgoing.Incident in = incident(sos, true, id, String.valueOf(row.get("fault")), "", "", at, downS, "operator", where, agent, "", dbl(row.get("lat")), dbl(row.get("lng")));
        // The "operator-" uid keeps this queue entry apart from the phone's own entries, whose
        // uids are built from entry ids.
        String r = enqueueIncident(uid("operator-" + id), in);
        // Nothing is recorded when the queue does not take it, so the same resolution can be tried
        // again later.
        if (!"queued".equals(r)) return "not_ready: " + r; // nothing recorded
        db.update("UPDATE sentinel_incidents SET closed_at = ?, reason = 'operator', place = ?, phone_told = 0 WHERE id = ?", at, where, id);
        LOG.info("{} resolved by the operator in Bhairava", sos ? "SOS" : "Breakdown");
        Map<String, Object> phone = db.one("SELECT relay_from FROM sentinel_phones WHERE agent = ?", agent);
        // The phone is told right away only if it is still paired. Otherwise phone_told stays 0,
        // and the frame goes out from line 201 once a phone with this agent sends an entry again.
        if (phone != null) tellPhone(agent, String.valueOf(phone.get("relay_from")));
        return "resolved: " + in.message;
    }

    /** Sends the phone every closed incident it has not acknowledged yet, at most ten at a
     *  time. Nothing to do without an address. */
    private void tellPhone(String agent, String to) {
        // The address may come from String.valueOf on a null column, which yields the text "null".
        if (to == null || to.isEmpty() || "null".equals(to)) return;
        // At most ten frames go per call, oldest closure first. The rest wait for a later entry or
        // resolution, because a row stays pending until the phone acknowledges it.
        List<Map<String, Object>> rows = db.query(
                "SELECT id, kind, reason, place, closed_at FROM sentinel_incidents "
                        + "WHERE agent = ? AND phone_told = 0 AND closed_at > 0 ORDER BY closed_at LIMIT 10", agent);
        for (Map<String, Object> r : rows) {
            String id = String.valueOf(r.get("id"));
            String kind = String.valueOf(r.get("kind"));
            ObjectNode n = JSON.createObjectNode();
            n.put("type", "sentinel.resolved");
            n.put("v", 1);
            n.put("id", RESOLVED_PREFIX + id);
            n.put("kind", kind);
            n.put(SOS.equals(kind) ? "sos_id" : "breakdown_id", id);
            n.put("reason", String.valueOf(r.get("reason")));
            String place = r.get("place") == null ? "" : String.valueOf(r.get("place"));
            if (!place.isEmpty()) n.put("place", place);
            n.put("ts", Instant.ofEpochMilli(lng(r.get("closed_at"))).toString());
            n.put("to", to);
            send(n.toString());
        }
    }

    /** The phone's ack of a resolution frame: marks the incident as told. */
    private synchronized void phoneAck(JsonNode f, String from) {
        String id = f.path("id").asText("").trim();
        String agent = f.path("agent").asText("").trim();
        if (!"sentinel.resolved".equals(f.path("for").asText("")) || !id.startsWith(SentinelHandler.RESOLVED_PREFIX) || agent.isEmpty()) {
            return; // not an ack of ours
        }
        // The prefix is stripped to get the incident id back. The agent must match the row, so one
        // phone cannot mark another phone's incident as told.
        db.update("UPDATE sentinel_incidents SET phone_told = 1 WHERE id = ? AND agent = ?", id.substring(RESOLVED_PREFIX.length()), agent);
    }

    /** Open incidents. */
    public List<Map<String, Object>> openIncidents() {
        return db.query("SELECT id, kind, agent, fault, note, opened_at FROM sentinel_incidents WHERE closed_at = 0 ORDER BY opened_at");
    }

    // ---- items --------------------------------------------------------------------------------------------------

    /** Refreshes the item list in the background, at most once a minute. */
    private void refreshLater() {
        long now = clock.getAsLong();
        // The first call always runs. After a refresh at 10_000 ms, a call at 50_000 is skipped
        // and one at 70_000 runs again.
        if (lastRefreshAt != Long.MIN_VALUE && now - lastRefreshAt < ITEMS_FRESH_MS) return;
        lastRefreshAt = now;
        // The refresh runs on the worker so that entry(), which holds the lock, never waits on a
        // remote read. This call only starts it; the current entry is still answered not_ready.
        work.execute(() -> {
            try { items.refresh(orgId.get(), tenantId.getAsLong(), clock.getAsLong()); }
            catch (Exception e) { LOG.info("Stock items could not be read: {}", e.getMessage()); }
        });
    }

    // ---- pairing ---------------------------------------------------------------------------------------------------

    /** The tenant key from a pairing code: "sentinel-pair:" followed by the key, or "sentinel1:"
     *  followed by URL-safe base64 of raw-deflated JSON with tenant.key. Any other text that is
     *  not JSON is taken as the key itself; an unreadable code gives "". */
    static String keyOf(String code) {
        String c = code == null ? "" : code.trim();
        try {
            if (c.startsWith("sentinel-pair:")) return c.substring("sentinel-pair:".length()).trim();
            if (c.startsWith("sentinel1:")) {
                byte[] packed = Base64.getUrlDecoder().decode(c.substring("sentinel1:".length()).trim());
                // Raw deflate, without zlib or gzip header.
                Inflater inflater = new Inflater(true);
                inflater.setInput(packed);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    // Truncated input stops the loop instead of spinning. Whatever was inflated so
                    // far is then parsed, and usually yields no key.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                    raw.write(buf, 0, n);
                    // The check comes after the write, so output can pass 8 MiB by at most one
                    // buffer of 8192 bytes.
                    if (raw.size() > 8 * 1024 * 1024) break; // a pairing code is small — stop larger expansions
                }
                inflater.end();
                c = new String(raw.toByteArray(), StandardCharsets.UTF_8).trim();
            }
            // Text that does not start with "{" is taken as the key itself. This covers the
            // "sentinel1:" payload as well as a bare code.
            if (!c.startsWith("{")) return c;
            return JSON.readTree(c).path("tenant").path("key").asText("").trim();
        } catch (Exception e) {
            return "";
        }
    }

    private synchronized void pair(JsonNode f, String from) {
        String id = f.path("id").asText("").trim();
        // A request without req is answered with its id as req.
        String req = f.path("req").asText(id);
        String agent = f.path("agent").asText("").trim();
        ObjectNode r = JSON.createObjectNode();
        r.put("type", "sentinel.paired");
        r.put("v", 1);
        r.put("req", req);
        r.put("id", id);
        Building b = building.get();
        String code = f.path("code").asText("").trim();
        if (agent.isEmpty()) {
            fail(r, "bad_frame", "The pairing request has no agent.");
        } else if (b == null || b.key.isEmpty()) {
            fail(r, "not_ready", "This Sense has no tenant yet: sign in and fill in the building details.");
        } else if (code.isEmpty()) {
            fail(r, "bad_frame", "The pairing request has no code.");
        } else if (!b.key.equals(keyOf(code))) {
            fail(r, "wrong_tenant", "This code is for another tenant.");
        } else {
            long now = clock.getAsLong();
            String device = limited(f.path("device").asText(""), 100);
            String appVersion = limited(f.path("app_version").asText(""), 40);
            // Pairing the same agent again refreshes its row.
            db.update("INSERT INTO sentinel_phones (agent, device, app_version, relay_from, paired_at, last_seen) VALUES (?, ?, ?, ?, ?, ?) "
                            + "ON CONFLICT(agent) DO UPDATE SET device = excluded.device, app_version = excluded.app_version, "
                            + "relay_from = excluded.relay_from, paired_at = excluded.paired_at, last_seen = excluded.last_seen",
                    agent, device, appVersion, from, now, now);
            LOG.info("Sentinel phone paired: {}", device.isEmpty() ? "(no device name)" : device);
            r.put("ok", true);
            ObjectNode hub = r.putObject("hub");
            hub.put("name", hubName.get());
            hub.put("version", version);
            ObjectNode t = r.putObject("tenant");
            long tid = tenantId.getAsLong();
            t.put("id", tid > 0 ? String.valueOf(tid) : "");
            t.put("key", b.key);
            t.put("name", b.name);
            // Any building type other than "Fleet", including empty, is reported as Facility.
            t.put("type", "Fleet".equals(b.type) ? "Fleet" : "Facility");
        }
        r.put("to", from);
        send(r.toString());
    }

    private static String limited(String s, int max) {
        String t = s == null ? "" : s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    private static void fail(ObjectNode r, String code, String error) {
        r.put("ok", false); r.put("code", code); r.put("error", error);
    }

    /** A valid incident id: 1 to 80 characters of letters, digits and . _ : -. */
    static boolean incidentId(String id) {
        // matches() tests the whole string, so one character outside the class, a space for
        // example, fails the id.
        return id != null && !id.isEmpty() && id.length() <= MAX_INCIDENT_ID && id.matches("[A-Za-z0-9._:-]+");
    }

    private void itemsRequest(JsonNode f, String from) {
        String id = f.path("id").asText("").trim();
        String req = f.path("req").asText(id);
        String agent = f.path("agent").asText("").trim();
        if (agent.isEmpty() || !paired(agent)) {
            ObjectNode r = itemsHead(req, id);
            fail(r, "not_paired", "This phone is not paired with this Sense.");
            r.put("to", from);
            send(r.toString());
            return;
        }
        touch(agent, from, clock.getAsLong());
        // The answer may need a remote read, so it is built on the worker.
        work.execute(() -> send(itemsAnswer(req, id, from)));
    }

    private static ObjectNode itemsHead(String req, String id) {
        ObjectNode r = JSON.createObjectNode();
        r.put("type", "sentinel.items");
        r.put("v", 1);
        r.put("req", req);
        r.put("id", id);
        return r;
    }

    /** The items answer: a refreshed list, or the cached one when the read fails; without
     *  either the phone gets a not_ready answer. */
    String itemsAnswer(String req, String id, String from) {
        long tenant = tenantId.getAsLong();
        long now = clock.getAsLong();
        List<Outgoing.StockItem> list;
        try { list = items.refresh(orgId.get(), tenant, now); }
        catch (Exception e) { LOG.info("Stock items could not be read: {}", e.getMessage()); list = items.cached(tenant); }
        ObjectNode r = itemsHead(req, id);
        if (list == null) {
            fail(r, "not_ready", "Sense could not read the items of this tenant yet.");
        } else {
            r.put("ok", true);
            Building b = building.get();
            ObjectNode t = r.putObject("tenant");
            t.put("id", tenant > 0 ? String.valueOf(tenant) : ""); // the tenant id when known, else empty
            t.put("name", b == null ? "" : b.name);
            ArrayNode a = r.putArray("items");
            for (Outgoing.StockItem it : list) a.add(SentinelItems.json(it));
        }
        r.put("to", from);
        return r.toString();
    }

    private static String ack(String type, String id, String to, Ack a) {
        ObjectNode n = JSON.createObjectNode();
        n.put("type", "sentinel.ack");
        n.put("v", 1);
        n.put("for", type);
        n.put("id", id);
        n.put("ok", a.ok);
        if (!a.ok) { n.put("retry", a.retry); n.put("code", a.code); n.put("error", a.error); }
        n.put("to", to);
        return n.toString();
    }

    private void send(String text) {
        // A failed send is only logged. The phone gets no ack and resends, and a dedup row already
        // written turns that resend into a plain ok.
        try { out.send(text); } catch (RuntimeException e) { LOG.debug("relay send failed: {}", e.toString()); }
    }

    // ---- state -------------------------------------------------------------------------------------------------

    public List<Map<String, Object>> phones() {
        return db.query("SELECT agent, device, app_version, paired_at, last_seen FROM sentinel_phones ORDER BY paired_at DESC");
    }

    /** Unpairs a phone on Sense: removes the row and tells the phone once over the relay. */
    public synchronized boolean remove(String agent, String reason) {
        // A null agent is looked up as "", which finds no row, so the call returns false.
        Map<String, Object> row = db.one("SELECT relay_from FROM sentinel_phones WHERE agent = ?", agent == null ? "" : agent);
        if (row == null) return false;
        db.update("DELETE FROM sentinel_phones WHERE agent = ?", agent);
        String to = String.valueOf(row.get("relay_from"));
        // No unpaired frame goes out when the stored address is empty or was NULL. The row is
        // deleted either way.
        if (!to.isEmpty() && !"null".equals(to)) {
            ObjectNode n = JSON.createObjectNode();
            n.put("type", "sentinel.unpaired");
            n.put("v", 1);
            n.put("reason", reason == null || reason.trim().isEmpty() ? "Removed on Sense" : reason.trim());
            n.put("to", to);
            send(n.toString());
        }
        LOG.info("Sentinel phone removed on Sense");
        return true;
    }

    /** Status: paired phones, last location, open incidents, item state. */
    public Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> phones = phones();
        m.put("paired", !phones.isEmpty());
        m.put("phones", phones);
        SentinelLocation.Position p = location.latestLocation();
        if (p != null) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("lat", p.lat); l.put("lng", p.lng); l.put("time", p.at); l.put("accuracy_m", p.accuracy);
            m.put("location", l);
        }
        m.put("incidents", openIncidents());
        List<Outgoing.StockItem> list = items.cached(tenantId.getAsLong());
        m.put("items", list == null ? 0 : list.size());
        // items_at is reported even when no list is cached.
        m.put("items_at", items.fetchedAt());
        return m;
    }

}
