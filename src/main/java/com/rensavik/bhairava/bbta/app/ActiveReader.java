package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongConsumer;

/**
 * Finding and reading the controllers on the network through the listener.
 * The dialog shows this object's {@link #status()} directly.
 *
 * <ul>
 *   <li>Wanting to read survives a restart (set key {@code active.reading}).</li>
 *   <li>A controller that answers under several addresses is shown <em>once</em>:
 *       {@link #foundOnce()} collapses the answers by serial number and remembers
 *       the other addresses.</li>
 * </ul>
 */
public final class ActiveReader {

    /** The default seconds between reads of one object. */
    public static final int DEFAULT_POLL_SECONDS = 60;

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String NOT_SOCKET =
            "Asking who is there needs the listener in its normal mode "
            + "(it is not, for example, replaying a recording).";

    private final Db db;
    private final ListenerClient client;
    private final ListenerManager listener;
    private final MasterStore master;

    /** What has been seen, one answer per real controller per address. */
    private final Map<String, Map<String, Map<String, Object>>> found =
            java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    /** The addresses that are this computer's own, read once from its network
     *  interfaces. */
    private volatile Set<String> ownAddresses;

    private volatile long discoverId = -1L;
    private volatile String discoverState = "none";
    private volatile String discoverError = "";

    /** What to do once a search has finished. */
    private volatile LongConsumer onDiscoveryDone = id -> { };

    /** Set the hook called with the search id when a search has finished.
     *  Pass null to do nothing. */
    public void onDiscoveryDone(LongConsumer hook) {
        onDiscoveryDone = hook == null ? id -> { } : hook;
    }

    private volatile boolean autoRead;

    private volatile long showUntil;
    /** The state of the running touch watch, and what has moved since it began. */
    private volatile Map<String, Object> watch;
    private Thread watchThread;
    /** How long one rhythm lasts. */
    static final int SHOW_SECONDS = 30;
    /** How long one watch lasts, and how many points it may watch at once. */
    static final int WATCH_SECONDS = 60;
    static final int WATCH_MAX = 40;

    /** Every how many watch ticks the attached points are sent again regardless. */
    static final int ATTACHED_REFRESH_TICKS = 12;
    /** The controllers last seen as attached, and the body last sent, so a
     *  changed list can be noticed. */
    private final Object attachLock = new Object();
    private Set<Integer> attachedControllers;
    private String attachedSent;

    public ActiveReader(Db db, ListenerClient client, ListenerManager listener, MasterStore master) {
        this.db = db;
        this.client = client;
        this.listener = listener;
        this.master = master;
        attachedControllers = master.attachedControllers();
    }


    // ---- what may be found ----

    /**
     * Tell the listener which points are attached to this adaptor — unless the
     * same list was already sent. Nothing is sent while the listener is not
     * answering.
     *
     * @param force to send it again although nothing has changed
     * @return how many points were sent, or -1 when nothing was sent
     */
    public int syncAttached(boolean force) {
        synchronized (attachLock) {
            Set<Integer> now = master.attachedControllers();
            // Controllers that have newly joined the attached set get their
            // detached readings cleared.
            Set<Integer> fresh = new TreeSet<>(now);
            // Only controllers new to the attached set since the last call have their detached
            // readings cleared. This runs even when nothing is sent afterwards.
            fresh.removeAll(attachedControllers);
            if (!fresh.isEmpty()) master.clearDetached(fresh);
            attachedControllers = now;
            List<Map<String, Object>> points = new ArrayList<>();
            for (int[] p : master.attachedPoints()) {
                Map<String, Object> point = new LinkedHashMap<>();
                point.put("registry_id", p[0]);
                point.put("point_type", p[1]);
                point.put("point_number", p[2]);
                points.add(point);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("points", points);
            String text;
            try {
                text = JSON.writeValueAsString(body);
            } catch (IOException e) {
                return -1;
            }
            // The body is built from LinkedHashMaps, so the same points in the same order give the
            // same text. That lets a plain string compare detect an unchanged list.
            if (!force && text.equals(attachedSent)) return -1;
            if (!client.alive()) return -1;
            try {
                client.post("/active/attached", body, 10);
                // Remembered only after the listener accepted it, so a failed or skipped send is
                // retried on the next call.
                attachedSent = text;
                return points.size();
            } catch (IOException e) {
                // Nothing was confirmed, so the next attempt sends again.
                attachedSent = null;
                return -1;
            }
        }
    }

    // ---- settings ----

    public int pollSeconds() { return db.getInt("active.poll_seconds", DEFAULT_POLL_SECONDS); }

    public boolean readingWanted() { return "1".equals(db.get("active.reading", "0")); }

    public Map<String, Object> settings() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("poll_seconds", pollSeconds());
        return m;
    }

    /** @return an English error message, or null on success. */
    public String saveSettings(JsonNode n) {
        if (n.has("poll_seconds")) {
            // A missing or non-numeric value reads as -1 and is rejected. The upper bound 86400 is
            // one day in seconds.
            int seconds = n.path("poll_seconds").asInt(-1);
            if (seconds < 1 || seconds > 86400) {
                return "The reading interval must be between 1 and 86400 seconds.";
            }
            db.set("active.poll_seconds", String.valueOf(seconds));
        }
        // Without a poll_seconds field nothing is changed and the call counts as success.
        return null;
    }

    private static String plain(IOException e) {
        String text = String.valueOf(e.getMessage());
        // A null message becomes the text "null". The listener's complaint about its mode is
        // replaced by a message a user can act on.
        return text.contains("needs --mode socket") ? NOT_SOCKET : text;
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        // A missing field and a JSON null both read as an empty string.
        return v == null || v.isNull() ? "" : v.asText("");
    }

    /** The addresses that belong to this computer, read once. */
    private Set<String> ownAddresses() {
        Set<String> own = ownAddresses;
        // Two threads may both read the interfaces on first use. Each builds a full set, so
        // whichever is stored last is used.
        if (own != null) return own;
        own = new HashSet<>();
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    own.add(a.getHostAddress());
                }
            }
        } catch (SocketException | RuntimeException ignore) {
            // If the interfaces cannot be read, only the IPv4 loopback address counts as this
            // computer's own.
            own.add("127.0.0.1");
        }
        return ownAddresses = own;
    }

    /** The key under which answers are held as one controller: the serial
     *  number, where there is one, kept apart by vendor and controller. An
     *  answer from this computer is held under a key of its own. */
    private String sameController(JsonNode c) {
        String address = text(c, "address");
        int colon = address.lastIndexOf(':');
        String ip = colon < 0 ? address : address.substring(0, colon);
        String what = text(c, "vendor") + "|" + text(c, "controller");
        if (ownAddresses().contains(ip) || ip.startsWith("127.")) {
            return "this-pc|" + (colon < 0 ? "" : address.substring(colon + 1)) + "|" + what;
        }
        String key = address + "|" + what;
        // synchronized: Collections.synchronizedMap guards one call, not this
        // check-then-act sequence.
        synchronized (found) {
            // Answers without a serial number stay under their address key and are never merged
            // with others.
            if (text(c, "serial_number").isEmpty()) return key;
            String serial = "serial|" + text(c, "serial_number") + "|" + what;
            // If this controller had already been held under its address, lift
            // those answers into the serial entry.
            Map<String, Map<String, Object>> early = found.remove(key);
            if (early != null) {
                found.computeIfAbsent(serial, k -> new LinkedHashMap<>()).putAll(early);
            }
            return serial;
        }
    }

    private void keep(JsonNode controllers) {
        for (JsonNode c : controllers) {
            Map<String, Object> item = JSON.convertValue(c,
                    JSON.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
            // Each answer is stored under its address within the controller's entry, so a later
            // answer from the same address replaces the earlier one.
            item.remove("points");   // the point cache is the master store's job
            synchronized (found) {
                found.computeIfAbsent(sameController(c), k -> new LinkedHashMap<>())
                        .put(text(c, "address"), item);
            }
        }
    }

    /** A controller record's registry id, or MAX when it has none yet. */
    private static int idOf(Map<String, Object> c) {
        // Integer.MAX_VALUE is the "no id" marker, so it also sorts last in foundOnce and is
        // skipped by start.
        return c.get("registry_id") instanceof Number
                ? ((Number) c.get("registry_id")).intValue() : Integer.MAX_VALUE;
    }

    /** Collapse several answers from one controller to one, and say where the
     *  others were found. A registered controller is preferred, then the lowest
     *  registry id. */
    private List<Map<String, Object>> foundOnce() {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (found) {
            for (Map<String, Map<String, Object>> answers : found.values()) {
                Map<String, Object> best = null;
                for (Map<String, Object> c : answers.values()) {
                    boolean registered = idOf(c) != Integer.MAX_VALUE
                            && master.controller(MasterStore.keyOf(idOf(c))) != null;
                    boolean bestRegistered = best != null && idOf(best) != Integer.MAX_VALUE
                            && master.controller(MasterStore.keyOf(idOf(best))) != null;
                    // A registered answer beats an unregistered one, and between two of the same
                    // kind the lower id wins. For example, registered id 7 beats unregistered id
                    // 3, while registered 7 and registered 3 give 3.
                    if (best == null || (registered && !bestRegistered)
                            || (registered == bestRegistered
                                && idOf(c) < idOf(best))) {
                        best = c;
                    }
                }
                Map<String, Object> one = new LinkedHashMap<>(best);
                List<String> others = new ArrayList<>(answers.keySet());
                // The chosen answer's own address is taken out, so other_addresses lists only the
                // remaining ones.
                others.remove(String.valueOf(best.get("address")));
                one.put("other_addresses", others);
                out.add(one);
            }
        }
        return out;
    }

    private volatile boolean watching;

    /**
     * Start the background watch: every five seconds the attached points are
     * synced, and when reading is wanted but the listener reads no controller,
     * the registered controllers are found and read again.
     */
    public synchronized void startWatch() {
        if (watching) return;
        watching = true;
        Thread t = new Thread(() -> {
            int tick = 0;
            while (watching) {
                try {
                    Thread.sleep(5000);
                    tick++;
                    // Every 12th tick is forced. At 5 s per tick, the attached list is resent at
                    // least once a minute even when unchanged.
                    syncAttached(tick % ATTACHED_REFRESH_TICKS == 0);
                    if (readingWanted() && client.alive()) {
                        JsonNode a = client.get("/active", 5);
                        // Reading is wanted but the listener reads nothing, for example after the
                        // listener restarted, so the controllers are found again and reading is
                        // restarted.
                        if (a.path("controllers").size() == 0) resume();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (IOException | RuntimeException ignore) {
                    // tried again on the next tick
                }
            }
        }, "bbta-active-watch");
        t.setDaemon(true);
        t.start();
    }

    public void stopWatch() { watching = false; }

    /** Find the registered controllers again and carry on reading them. */
    private synchronized void resume() throws IOException, InterruptedException {
        List<Integer> ids = master.registryIds();
        // Nothing is searched when no controller is registered or when stop was called meanwhile.
        if (ids.isEmpty() || !readingWanted()) return;
        long id = discover(5);
        // Polls for at most 100 × 300 ms, about 30 s. After that, reading is started with whatever
        // was found, even if the search has not reported done.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(300);
            JsonNode d = client.get("/discover/" + id, 5);
            keep(d.path("controllers"));
            if ("done".equals(d.path("state").asText())) break;
        }
        // Start is given the registered ids, not what the search found, so only known controllers
        // are read again.
        start(ids);
    }

    // ---- discovery ----

    private long discover(double seconds) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("seconds", seconds);
        return client.post("/discover", body, 10).path("discover_id").asLong(-1);
    }

    /**
     * Start a search for controllers through this adaptor.
     *
     * @return an English error message, or null when the search started
     */
    public synchronized String find() {
        String problem = listener.ensureRunning();
        if (problem != null) return problem;
        db.set("active.used", "1");
        try {
            // The old list is cleared before the new search starts, so a search that fails to
            // start leaves an empty list.
            found.clear();
            autoRead = true;   // what this search finds is read once it is done
            discoverError = "";
            discoverId = discover(5);
            discoverState = "running";
            return null;
        } catch (IOException e) {
            discoverState = "failed";
            return discoverError = "The search could not be started: " + plain(e);
        }
    }

    /** Same as {@link #find()}. */
    public synchronized String findEverywhere() { return find(); }

    /** Whether a search is still looking for controllers. */
    public boolean searching() { return "running".equals(discoverState); }

    /**
     * Read what a search found, once, in the background. {@code autoRead} is
     * cleared before anything is attempted, so it is tried only once per search.
     */
    private void readWhatWasFound() {
        // Without anything found, autoRead stays set and nothing is tried.
        if (!autoRead || foundOnce().isEmpty()) return;
        // Cleared before the thread starts, so a second status call that sees the same finished
        // search does not start reading twice.
        autoRead = false;
        Thread t = new Thread(() -> {
            String problem = start(null);
            if (problem != null) discoverError = problem;
        }, "bbta-read-found");
        t.setDaemon(true);
        t.start();
    }

    /** Put a controller into the master store. */
    private void register(Map<String, Object> c) {
        Object id = c.get("registry_id");
        if (!(id instanceof Number)) return;
        Object number = c.get("controller");
        master.register(((Number) id).intValue(),
                number instanceof Number ? ((Number) number).intValue() : null,
                str(c.get("address")), str(c.get("vendor_name")),
                str(c.get("model_name")), str(c.get("serial_number")),
                str(c.get("firmware_revision")), str(c.get("object_name")));
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /** Start reading. {@code registryIds} null or empty means every controller found. */
    public synchronized String start(List<Integer> registryIds) {
        Map<String, Object> body = new LinkedHashMap<>();
        List<Map<String, Object>> all = foundOnce();
        List<Integer> wanted = new ArrayList<>();
        if (registryIds != null) wanted.addAll(registryIds);
        // An empty list given by the caller also falls back to every found controller that has a
        // registry id.
        if (wanted.isEmpty()) {
            for (Map<String, Object> c : all) {
                if (idOf(c) != Integer.MAX_VALUE) wanted.add(idOf(c));   // without a registry id it cannot be read
            }
        }
        if (wanted.isEmpty()) {
            return "No controller has been found yet. Press \"Discover sensors\" first.";
        }
        body.put("registry_ids", wanted);
        body.put("poll_seconds", pollSeconds());
        for (Map<String, Object> c : all) {
            // Controllers are put into the master store before the start request, so they are
            // registered even if the request fails.
            if (wanted.contains(idOf(c))) register(c);
        }
        try {
            // What this adaptor is allowed to find must be in force before the read begins.
            syncAttached(true);
            client.post("/active/start", body, 15);
            // Reading is recorded as wanted only after the listener accepted the start, so the
            // watch does not keep retrying a start that failed.
            db.set("active.reading", "1");
            return null;
        } catch (IOException e) {
            String why = plain(e);
            // A listener error mentioning "discovered" means the chosen controllers are not among
            // what it found, so the user is told to search again.
            return why.contains("discovered")
                    ? "These controllers are no longer answering. Press \"Discover sensors\" again."
                    : "Reading could not be started: " + why;
        }
    }

    /** Stop reading now and after every restart. */
    public synchronized String stop() {
        // Recorded first, so even when the listener is down the watch stops restarting reading and
        // a restart does not resume it.
        db.set("active.reading", "0");
        if (!client.alive()) return null;
        try {
            client.post("/active/stop", null, 20);
            return null;
        } catch (IOException e) {
            return "Reading could not be stopped: " + plain(e);
        }
    }

    /**
     * Everything the find & read dialog needs in one call: the list, the reading
     * status, whether reading is wanted, the rhythm, the watch and the capture.
     *
     * <p>When a running search is seen to be done, what it found is read and
     * {@code onDiscoveryDone} is called.</p>
     */
    public Map<String, Object> status() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("settings", settings());
        boolean alive = client.alive();
        out.put("listener_running", alive);

        long id = discoverId;
        // Only a search started here and still running is polled. After it is seen done, later
        // calls stop asking the listener about it.
        if (alive && id >= 0 && "running".equals(discoverState)) {
            try {
                JsonNode d = client.get("/discover/" + id, 5);
                keep(d.path("controllers"));
                if ("done".equals(d.path("state").asText())) {
                    discoverState = "done";
                    readWhatWasFound();
                    // Called after the found controllers have been handed to the background read,
                    // once per search that this object sees finish.
                    onDiscoveryDone.accept(id);
                }
            } catch (IOException e) {
                discoverState = "failed";
                discoverError = "The search result could not be read: " + plain(e);
            }
        }

        Map<String, Map<String, Object>> reading = new LinkedHashMap<>();
        boolean active = false;
        if (alive) {
            try {
                JsonNode a = client.get("/active", 5);
                active = a.path("active").asBoolean(false);
                for (JsonNode c : a.path("controllers")) {
                    Map<String, Object> item = JSON.convertValue(c,
                            JSON.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
                    item.remove("points");
                    if (item.get("registry_id") instanceof Number) {
                        // Keyed by the id as text so it matches String.valueOf of the found
                        // records' registry_id.
                        reading.put(String.valueOf(item.get("registry_id")), item);
                        // A controller being read is kept in the master store.
                        register(item);
                    }
                }
            } catch (IOException ignore) {
                active = false;   // fail soft: the list stays, the "reading" badges do not
            }
        }
        List<Map<String, Object>> controllers = foundOnce();
        for (Map<String, Object> c : controllers) {
            Map<String, Object> r = reading.remove(String.valueOf(c.get("registry_id")));
            if (r != null) c.putAll(r);
        }
        // Controllers being read that no search in this session has found are still listed.
        for (Map<String, Object> r : reading.values()) {
            controllers.add(r);
        }
        // Controllers the master store knows from a protocol browse that are not
        // in the list yet are added to it as "found".
        java.util.Set<String> listed = new java.util.HashSet<>();
        // A record without a registry id is listed under the text "null".
        for (Map<String, Object> c : controllers) listed.add(String.valueOf(c.get("registry_id")));
        for (MasterStore.Controller f : master.foundByProtocol()) {
            String key = String.valueOf(MasterStore.registryId(f.number));
            if (listed.contains(key)) continue;
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("registry_id", MasterStore.registryId(f.number));
            c.put("controller", f.number);
            c.put("address", f.address);
            c.put("vendor_name", f.maker);
            c.put("model_name", f.model);
            c.put("serial_number", f.serial);
            c.put("object_name", f.ownName.isEmpty() ? f.model : f.ownName);
            c.put("state", "found");
            controllers.add(c);
        }
        // What the master store holds for each controller, by registry id.
        for (Map<String, Object> c : controllers) {
            // Only records with a numeric registry id get the master store's details, so these
            // keys are absent on the others.
            if (c.get("registry_id") instanceof Number) {
                MasterStore.Controller known =
                        master.controller(MasterStore.keyOf(((Number) c.get("registry_id")).intValue()));
                c.put("registered", known != null);
                c.put("name", known == null ? "" : known.name);
                boolean identified = MasterStore.isIdentified(known);
                c.put("identified", identified);
                c.put("given_name", identified ? known.name : "");
                c.put("system", known == null ? "" : known.system);
                c.put("floor", known == null ? "" : known.floor);
                c.put("first_seen", known == null ? 0L : known.firstSeen);
                c.put("last_seen", known == null ? 0L : known.lastSeen);
                c.put("controller_key", MasterStore.keyOf(((Number) c.get("registry_id")).intValue()));
                c.put("points_known", db.count("SELECT COUNT(*) FROM master WHERE controller = ?",
                        MasterStore.keyOf(((Number) c.get("registry_id")).intValue())));
                c.put("points_named", db.count(
                        "SELECT COUNT(*) FROM master WHERE controller = ? AND name <> ''",
                        MasterStore.keyOf(((Number) c.get("registry_id")).intValue())));
            }
        }

        out.put("state", discoverState);
        out.put("error", discoverError);
        out.put("active", active);
        out.put("reading_wanted", readingWanted());
        out.put("controllers", controllers);
        out.put("showing", showing(alive));
        out.put("watch", watchStatus());
        out.put("capture", capture(alive));
        return out;
    }

    /** What the two connectors (network and cable) are doing right now, or both
     *  "off" when the listener is not answering. */
    private Map<String, Object> capture(boolean alive) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> off = new LinkedHashMap<>();
        off.put("state", "off");
        out.put("network", off);
        // The same "off" map stands for both connectors.
        out.put("cable", off);
        if (!alive) return out;
        try {
            return JSON.convertValue(client.get("/capture", 3),
                    JSON.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
        } catch (IOException | RuntimeException ignore) {
            // Any failure, including a body that is not a JSON object, shows both connectors as
            // off.
            return out;   // fail soft: both shown as off
        }
    }

    /** What the two connectors are doing right now. */
    public Map<String, Object> connectors() { return capture(client.alive()); }

    /** Have the listener check the connectors now ({@code POST /capture/check}). */
    public Map<String, Object> captureCheck() {
        if (client.alive()) {
            try {
                return JSON.convertValue(client.post("/capture/check", null, 20),
                        JSON.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
            } catch (IOException | RuntimeException ignored) {
                // fall through — fail soft
            }
        }
        // On any failure both connectors are shown as off instead of raising an error.
        return capture(false);
    }

    /** Which controller is showing its rhythm, and how long is left. */
    private Map<String, Object> showing(boolean alive) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("registry_id", 0);
        out.put("seconds_left", 0);
        // The listener is asked only while a rhythm started here may still run. Otherwise no
        // controller is reported as showing.
        if (!alive || System.currentTimeMillis() >= showUntil) return out;
        try {
            JsonNode r = client.get("/active/rhythm", 5);
            out.put("registry_id", r.path("registry_id").asInt(0));
            out.put("seconds_left", r.path("seconds_left").asInt(0));
        } catch (IOException ignore) {
            out.put("registry_id", 0);
        }
        return out;
    }

    /**
     * Ask the controller to show its rhythm for {@link #SHOW_SECONDS} seconds.
     * Returns an English error or null.
     */
    public String show(int registryId) {
        if (master.controller(MasterStore.keyOf(registryId)) == null) {
            return "This controller is not in the list. Press \"Discover sensors\" first.";
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("registry_id", registryId);
        body.put("seconds", SHOW_SECONDS);
        try {
            client.post("/active/rhythm", body, 10);
            // Five seconds longer than the rhythm asked for, that is 35 s, so the end of the
            // rhythm can still be seen in status.
            showUntil = System.currentTimeMillis() + (SHOW_SECONDS + 5) * 1000L;
            return null;
        } catch (IOException e) {
            return notRead(e);
        }
    }

    /** Stop the rhythm, at the controller as well as here. */
    public void stopShow() {
        // Cleared before asking the controller, so status stops showing the rhythm even if the
        // stop request fails.
        showUntil = 0;
        if (!client.alive()) return;
        try { client.post("/active/rhythm/stop", null, 10); } catch (IOException ignore) {
            showUntil = 0;
        }
    }

    private Map<String, Object> watchStatus() {
        Map<String, Object> w = watch;
        Map<String, Object> out = new LinkedHashMap<>();
        if (w == null) {
            out.put("running", false);
            out.put("changed", new ArrayList<>());
            return out;
        }
        synchronized (w) {
            // Copied under the lock, together with a copy of the changed list, so the caller gets
            // a snapshot that the watch thread does not change afterwards.
            out.putAll(w);
            out.put("changed", new ArrayList<>((List<?>) w.get("changed")));
        }
        // Whole seconds rounded down. For example, 59 999 ms left gives 59, and a finished watch
        // shows 0.
        long until = ((Number) out.get("until")).longValue();
        out.put("seconds_left", Boolean.TRUE.equals(out.get("running"))
                ? Math.max(0, (until - System.currentTimeMillis()) / 1000) : 0);
        return out;
    }

    /**
     * Watch the sensors that can be changed by hand while the technician changes
     * things, and report each one whose value moves.
     *
     * <p>Up to {@link #WATCH_MAX} points are watched for {@link #WATCH_SECONDS}
     * seconds, the clicked sensor's controller first. Their values are read about
     * every 700 ms; the first value read is the baseline.</p>
     */
    public synchronized String startTouchWatch(long sensorId) {
        // Any earlier watch is ended first, so at most one watch thread runs at a time.
        stopTouchWatch();
        Map<String, Object> subject = db.one("SELECT controller FROM master WHERE id = ?", sensorId);
        if (subject == null) return "This sensor is no longer in the list.";
        int first = ((Number) subject.get("controller")).intValue();
        Map<Integer, List<Object[]>> byController = new LinkedHashMap<>();
        int total = 0;
        // The clicked point's controller first, then the others in order.
        for (Map<String, Object> row : db.query(
                "SELECT id, controller, point_type, point_instance, unit FROM master "
                + "WHERE controller >= ? "
                + "ORDER BY CASE WHEN controller = ? THEN 0 ELSE 1 END, "
                + "controller, point_type, point_instance",
                1000000000, first)) {
            String type = String.valueOf(row.get("point_type"));
            // Points without a touch hint or without a known type number are skipped and do not
            // count towards the limit of 40.
            if (total >= WATCH_MAX || TouchHints.touchHint(type, String.valueOf(row.get("unit"))) == null
                    || PointTypes.toNumber(type) < 0) continue;
            total++;
            byController.computeIfAbsent(((Number) row.get("controller")).intValue(), k -> new ArrayList<>())
                    .add(new Object[]{((Number) row.get("id")).longValue(), type,
                            ((Number) row.get("point_instance")).intValue()});
        }
        // The sensor checks come before the listener check, so a missing sensor is reported even
        // while the listener is down.
        if (total == 0) return "There is no sensor here that you can change by hand.";
        if (!client.alive()) {
            return "The adaptor is not reading the sensors right now. Press \"Discover sensors\" first.";
        }
        Map<String, Object> state = new LinkedHashMap<>();
        List<Map<String, Object>> changed = new ArrayList<>();
        long until = System.currentTimeMillis() + WATCH_SECONDS * 1000L;
        state.put("running", true);
        state.put("sensor", sensorId);
        state.put("watching", total);
        state.put("until", until);
        state.put("changed", changed);
        watch = state;
        Thread t = new Thread(() -> {
            Map<Long, String> baseline = new HashMap<>();
            Map<Long, Map<String, Object>> noted = new HashMap<>();   // one line per sensor
            try {
                // The loop also ends when watch no longer holds this state, which happens when
                // stopTouchWatch clears it or a newer watch replaces it. An old thread therefore
                // stops on its own even if the interrupt arrives between reads.
                while (System.currentTimeMillis() < until && watch == state) {
                    for (Map.Entry<Integer, List<Object[]>> e : byController.entrySet()) {
                        Map<String, Object> body = new LinkedHashMap<>();
                        List<Object> objects = new ArrayList<>();
                        for (Object[] pointRef : e.getValue()) {
                            objects.add(Arrays.asList(PointTypes.toNumber((String) pointRef[1]),
                                    pointRef[2]));
                        }
                        // One request per controller per round. With a timeout of up to 60 s each,
                        // a round can take far longer than the 700 ms pause.
                        body.put("registry_id", MasterStore.registryId(e.getKey()));
                        body.put("objects", objects);
                        JsonNode answer;
                        try {
                            answer = client.post("/active/values", body, 60);
                        } catch (IOException ex) {
                            // A failed read for one controller skips only that controller for this
                            // round.
                            continue;   // the watch does not stop on one bad read
                        }
                        int i = 0;
                        for (JsonNode v : answer.path("values")) {
                            // Values are matched to the requested points by position, so the
                            // answer must list them in the same order and number as the objects
                            // sent for this controller.
                            Object[] entry = e.getValue().get(i++);
                            String text = v.path("value").path("text").asText("");
                            if (text.isEmpty()) continue;
                            Long id = (Long) entry[0];
                            // The first value read for a point becomes its baseline and is never
                            // replaced, so every later value is compared with that baseline, not
                            // with the previous read. "from" therefore always holds the baseline
                            // and "to" the latest moved value.
                            String before = baseline.putIfAbsent(id, text);
                            if (before != null && TouchHints.moved((String) entry[1], before, text)) {
                                // Locked on state because watchStatus copies the same map and list
                                // from the caller's thread while this thread adds and updates
                                // items.
                                synchronized (state) {
                                    Map<String, Object> item = noted.get(id);
                                    if (item == null) {
                                        item = new LinkedHashMap<>();
                                        item.put("id", id);
                                        item.put("from", before);
                                        noted.put(id, item);
                                        changed.add(item);
                                    }
                                    item.put("to", text);
                                    item.put("at", System.currentTimeMillis());
                                }
                            }
                        }
                    }
                    Thread.sleep(700);
                }
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            } finally {
                // Always marked as not running when the thread ends, whether by timeout, stop,
                // interrupt or an error.
                synchronized (state) { state.put("running", false); }
            }
        }, "bbta-touch-watch");
        t.setDaemon(true);
        watchThread = t;
        t.start();
        return null;
    }

    public synchronized void stopTouchWatch() {
        Map<String, Object> w = watch;
        // Marking the state not running before clearing it means a status read in between already
        // shows the watch as stopped.
        if (w != null) synchronized (w) { w.put("running", false); }
        watch = null;
        Thread t = watchThread;
        watchThread = null;
        // The interrupt wakes the watch thread from its 700 ms sleep or a pending request, so it
        // ends without waiting for its next round.
        if (t != null) t.interrupt();
    }

    /** The sensors of one controller, first page of up to 500. Each row's own
     *  name comes from what the controller reports, or else from a name the
     *  controller gave earlier. */
    public Map<String, Object> sensorsOf(int registryId) {
        Map<String, Object> page = master.page("all", MasterStore.keyOf(registryId), "", 0, 500);
        Map<String, String> own = new HashMap<>();
        if (client.alive()) {
            try {
                for (JsonNode c : client.get("/active", 5).path("controllers")) {
                    if (c.path("registry_id").asInt(-1) != registryId) continue;
                    for (JsonNode p : c.path("points")) {
                        // Type names are normalised on both sides, so the listener's point names
                        // match master rows whatever their spelling of the type.
                        own.put(PointTypes.normalise(text(p, "type_name")) + "#"
                                + p.path("instance").asInt(-1), text(p, "name"));
                    }
                }
            } catch (IOException | RuntimeException ignore) {
                // A partial map could name only some rows, so on any failure all of the listener's
                // names are dropped.
                own.clear();   // fail soft: the master names stand
            }
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("rows");
        for (Map<String, Object> row : rows) {
            String given = own.get(PointTypes.normalise(String.valueOf(row.get("point_type")))
                    + "#" + row.get("point_number"));
            // Only a name the controller itself gave counts as its own.
            if (given == null || given.isEmpty()) {
                // A stored name counts only when the controller gave it, not a name given by hand.
                given = "controller".equals(row.get("named_by")) ? str(row.get("name")) : "";
            }
            row.put("own_name", given);
        }
        return page;
    }



    /**
     * Testing a whole controller: does it answer at all? The result is saved
     * with the controller and comes with directions to it.
     */
    public Map<String, Object> testController(int registryId) {
        Map<String, Object> out = new LinkedHashMap<>();
        int key = MasterStore.keyOf(registryId);
        MasterStore.Controller known = master.controller(key);
        if (known == null) {
            out.put("error", "This controller is not in the list. "
                    + "Press \"Discover sensors\" first.");
            return out;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("registry_id", registryId);
        JsonNode answer;
        try {
            answer = client.post("/active/test", body, 40);
        } catch (IOException e) {
            // While reading is wanted, a "not being read" failure is counted as a controller that
            // did not answer and is saved as such. Every other failure is returned as an error and
            // nothing is saved.
            if (!goneQuiet(e)) {
                out.put("error", notRead(e));
                return out;
            }
            // An answer with answered set to false lets the controller's status be judged and
            // saved as "not answering".
            answer = JSON.createObjectNode().put("answered", false);
        }
        long now = System.currentTimeMillis();
        String status = SensorCheck.controllerStatus(answer);
        master.saveControllerTest(key, now, status);
        String directions = SensorCheck.directions(master.placeOf(0L, key),
                                                   known.name);
        out.put("status", status);
        // Only the status "answering" gives the "Answering" text, and every other status reads as
        // not answering.
        out.put("text", "answering".equals(status) ? "Answering" : "Not answering");
        out.put("at", now);
        // A controller that answers needs no next step.
        out.put("next",
                "answering".equals(status) ? ""
                : SensorCheck.next("no_answer", status, now, now, directions));
        out.put("directions", directions);
        return out;
    }

    /** Whether a failed test only means the controller is not being read while
     *  reading is wanted; that is treated as no answer, not as an error. */
    private boolean goneQuiet(IOException e) {
        // Only when reading is wanted. Otherwise "not being read" is reported to the user as an
        // error.
        return readingWanted() && plain(e).contains("not being read");
    }

    /** The error text for a test that could not be done. */
    private static String notRead(IOException e) {
        String why = plain(e);
        return why.contains("not being read")
                ? "The adaptor is not reading this controller right now. "
                  + "Press \"Discover sensors\" first, then test again."
                : "The test could not be done: " + why;
    }

    /**
     * Testing one sensor: the adaptor reads the point, and the answer is judged
     * against its type, unit and state texts. The result is saved with the
     * sensor and comes with directions to its controller.
     */
    public Map<String, Object> testSensor(long sensorId) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> row = db.one("SELECT controller, point_type, point_instance, unit, "
                + "state_texts FROM master WHERE id = ?", sensorId);
        if (row == null) {
            out.put("error", "This sensor is no longer in the list.");
            return out;
        }
        int key = ((Number) row.get("controller")).intValue();
        String type = String.valueOf(row.get("point_type"));
        int number = PointTypes.toNumber(type);
        // Only points on a controller key of the registry kind, with a known type number, can be
        // sent to the listener to test.
        if (!MasterStore.isRegistry(key) || number < 0) {
            out.put("error", "This sensor cannot be tested: the adaptor did not "
                    + "find its controller itself. Press \"Discover sensors\" first.");
            return out;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("registry_id", MasterStore.registryId(key));
        body.put("type", number);
        body.put("instance", ((Number) row.get("point_instance")).intValue());
        JsonNode answer;
        try {
            answer = client.post("/active/test", body, 60);
        } catch (IOException e) {
            if (!goneQuiet(e)) {
                out.put("error", notRead(e));
                return out;
            }
            answer = JSON.createObjectNode().put("answered", false);
        }
        long now = System.currentTimeMillis();
        Map<String, Object> verdict = SensorCheck.verdict(answer, type, String.valueOf(row.get("unit")),
                                                           String.valueOf(row.get("state_texts")));
        String status = String.valueOf(verdict.get("status"));
        master.saveTest(sensorId, now, status, String.valueOf(verdict.get("text")));
        MasterStore.Controller known = master.controller(key);
        String directions = SensorCheck.directions(master.placeOf(0L, key),
                                                   known == null ? "" : known.name);
        out.putAll(verdict);
        out.put("at", now);
        out.put("directions", directions);
        out.put("next", SensorCheck.next(status,
                known == null ? "" : known.testStatus,
                known == null ? 0 : known.testAt, now, directions));
        return out;
    }
}
