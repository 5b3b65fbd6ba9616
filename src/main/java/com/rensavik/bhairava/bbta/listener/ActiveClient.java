/*
 * Runs the active side of a BACnet/IP listener over the listener's UDP socket. discover() sweeps
 * ports with WhoIs, and packet() sends each I-Am to heard(), which identifies a new controller by
 * reading its device details and then registers it. packet() also completes requests waiting in
 * the pending map by invoke id. start() gives each registered controller a thread running run(),
 * which inventories its point objects and then subscribes or polls each attached point until
 * stop() sets its stop flag. Each confirmed request goes through request(), which reserves an
 * invoke id, paces sends globally and counts silence per controller, while registry entries and
 * COV process ids persist in a JSON state file.
 */
package com.rensavik.bhairava.bbta.listener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The active half of the listener: it discovers BACnet controllers with WhoIs, identifies them
 * with ReadProperty, inventories their point objects and keeps the point values current with
 * SubscribeCOV, polling the points whose subscription is refused.
 *
 * Every started controller runs its own loop that sends a request, waits for the answer by
 * invoke id and paces the next send. The registry of identified controllers and the COV
 * process ids of their points are kept in a state file and survive restarts.
 *
 * Received frames are handed in through packet(), which completes waiting requests and
 * delivers I-Am and notification contents.
 */
public final class ActiveClient {

    /**
     * Upper bound on the port set accepted by discover(); a larger set is rejected before any
     * WhoIs is sent.
     */
    static final int MAX_SEARCH_PORTS = 2000;
    /**
     * The standard BACnet/IP UDP port; it is passed as the first argument of each
     * DatagramPort.send call made here.
     */
    static final int BACNET_PORT = 47808;
    static volatile int httpDiscoverPort = BACNET_PORT;
    /**
     * Resolved inside the directory given to the constructor; save() writes a sibling file with
     * ".tmp" appended and moves it over this one.
     */
    static final String STATE_FILE = "bbta-active-state.json";

    /**
     * Object types treated as points; inventory() relies on their values when it picks texts:
     * types up to 2 are analog, 3 to 5 binary, and the rest multi-state.
     */
    private static final int[] POINT_TYPES = {0, 1, 2, 3, 4, 5, 13, 14, 19};

    /**
     * Pairs of detail name and device property id, read in this order at identification and copied
     * by describe(); the loops step by two, so the array needs a String at each even index
     * followed by its Integer id.
     */
    private static final Object[] DETAILS = {
        "vendor_name", 121, "model_name", 70, "firmware_revision", 44,
        "serial_number", 372, "object_name", 77, "location", 58, "description", 28};

    /** What packet() learned about a frame's sender. device is set only for answers to a
        pending request. */
    static final class Hint {
        /**
         * Set only in the answer branch of packet(), from the controller of the pending request
         * that matched.
         */
        Integer device;
        /**
         * Registry id of the sender when it is known, null otherwise; a saved COV subscription is
         * consulted before the address lookup.
         */
        Integer registryId;
    }

    /** A confirmed request waiting for its answer; packet() fills in the answering frame. */
    private static final class Pending {
        final Controller controller;
        /**
         * Written once by packet() under this object's monitor, which then notifies the request()
         * waiting on it.
         */
        Codec.Frame frame;
        /**
         * Hex of the answering payload; request() copies it to Controller.lastRaw when the request
         * completes.
         */
        String rawHex = "";

        Pending(Controller controller) {
            this.controller = controller;
        }

        /**
         * Only an unsegmented answer of the given PDU type matches, so callers treat a segmented
         * answer like a refusal; is(3) accepts a complex ack and is(2) a simple ack.
         */
        boolean is(int pdu) {
            return frame != null && frame.pdu == pdu && !frame.segmented;
        }
    }

    // ------------------------------------------------------------ state model
    private static final class Point {
        final int type;
        final int instance;
        /**
         * Taken from the persisted table, so after a restart the controller sees the same
         * subscriber process id again.
         */
        long processId;
        volatile String name;
        volatile String description;
        volatile String unit;
        volatile List<String> stateTexts;
        volatile Map<String, Object> value;
        volatile boolean subscribed;
        volatile boolean engaged; // handled by the loop (attached, or engaged before a release)
        /**
         * Checked by run() only while the point is subscribed; reaching it triggers a renewal.
         */
        long renewAt;             // millis
        /**
         * Checked by run() only while the point is engaged and not subscribed; reaching it
         * triggers a present-value read.
         */
        long nextPollAt;          // millis

        Point(int type, int instance) {
            this.type = type;
            this.instance = instance;
        }

        /**
         * For type 0 and instance 12 this gives Codec's name for type 0 followed by ":12".
         */
        String label() {
            return Codec.objectTypeName(type) + ":" + instance;
        }
    }

    private static final class Controller {
        final int device;
        final String ip;
        final int port;
        final String route; // network route suffix, "" for a local controller
        /**
         * Copied from the I-Am frame and handed to each unicast encoding, so requests reach a
         * routed controller through its network; null for a local one.
         */
        Integer snet;      // source network and address of a routed controller
        byte[] sadr;
        /**
         * Vendor id from the I-Am; register() compares it in each of its match rules.
         */
        long vendor;
        /**
         * Detail name to text, filled by the identification thread and read by describe() and
         * register(); a property the controller refused stays absent.
         */
        final Map<String, Object> details = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Copy-on-write, so status() and covValue() can iterate on other threads while the loop
         * appends during inventory.
         */
        final List<Point> points = new CopyOnWriteArrayList<>();
        /**
         * Zero until register() has run; start() skips controllers still at zero and
         * Discovery.done() keeps waiting for them.
         */
        volatile int registryId;
        volatile String state = "discovered"; // discovered | inventory | active | error | stopped
        volatile String lastError;
        volatile boolean stop;
        volatile boolean inventoryDone;
        volatile Thread thread;
        /**
         * Poll period in milliseconds, set by start(); also bounds the delay before a point whose
         * subscription failed is read again.
         */
        long pollMillis;
        int silent;          // consecutive unanswered requests
        String refusal;      // last reject/abort/error reason
        String lastRaw = ""; // hex of the last answer frame

        Controller(int device, String ip, int port, String route) {
            this.device = device;
            this.ip = ip;
            this.port = port;
            this.route = route;
        }

        String address() {
            return ip + ":" + port;
        }
    }

    /** A remembered controller — survives restarts; the live controller is linked once identified. */
    private static final class Entry {
        int id;
        String serial;
        long vendor;
        String model;
        /**
         * Device instance the entry was last registered with; the address and object-name rules
         * both require it to match.
         */
        int controller;
        /**
         * ip:port followed by the route suffix, as compared by the first match rule when there is
         * no serial number.
         */
        String address;
        String name;
        /**
         * The live controller linked to this entry; register() skips entries linked to a different
         * live controller, so two live controllers never share an id.
         */
        Controller live;
    }

    private static final class Discovery {
        /**
         * Controllers heard during this discovery, keyed like the known map; heard() may add the
         * same controller to several open discoveries.
         */
        final Map<String, Controller> found = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Set by the sweep thread once the reply window has passed; from then on heard() adds
         * nothing to this discovery.
         */
        volatile boolean windowOver;
        /**
         * Set by stop(); it ends the sweep and window early and lets done() stop waiting for
         * identifications.
         */
        volatile boolean cancel;

        /**
         * Done needs the window to be over and then a registry id on each found controller, unless
         * cancelled; a controller still being identified keeps the discovery "running" after the
         * window closes.
         */
        boolean done() {
            if (!windowOver) {
                return false;
            }
            synchronized (found) {
                for (Controller c : found.values()) {
                    if (c.registryId == 0 && !cancel) {
                        return false; // still identifying
                    }
                }
            }
            return true;
        }
    }

    // ------------------------------------------------------------ fields
    private final ListenerService service;
    private final File stateFile;
    /**
     * Requests waiting for an answer, keyed by invoke id 0..255; request() reserves an id under
     * this map's lock and frees it in its finally block.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Each controller heard during a discovery, keyed "device@ip:port" plus route; entries are
     * never removed here and are what start() chooses from.
     */
    private final Map<String, Controller> known = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Controllers given a loop by start(), keyed by registry id; stop(), status() and packet()
     * read it.
     */
    private final Map<Integer, Controller> started = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Discovery tokens in creation order, open and finished, capped at ten by discover().
     */
    private final Map<Integer, Discovery> discoveries = new LinkedHashMap<>();
    private final Map<String, String> announced = new ConcurrentHashMap<>(); // pointKey → announced name
    /**
     * Guarded by synchronized(registry), which register() and processId() also hold while touching
     * processIds and the id counters, so save() sees a consistent state.
     */
    private final List<Entry> registry = new ArrayList<>();
    /**
     * Insertion-ordered, so save() lists subscriptions in the order their ids were allocated.
     */
    private final Map<String, Long> processIds = new LinkedHashMap<>(); // pointKey → process id
    /**
     * Concurrent because packet() reads it on the receiving thread while processId() adds to it.
     */
    private final Map<Long, int[]> subscriptions = new ConcurrentHashMap<>(); // process id → registryId,type,instance
    /**
     * Guards only nextSendAt; pace() computes its wait under it and sleeps outside it.
     */
    private final Object paceLock = new Object();
    private int nextRegistryId = 1;
    private long nextProcessId = 1;
    private int lastDiscoveryId;
    /**
     * Last invoke id handed out; read and written only under the pending map's lock.
     */
    private int nextInvoke;
    /**
     * Earliest time the next send may go out, shared across all controllers and the rhythm thread.
     */
    private long nextSendAt; // global pacing of all sends
    private volatile int timeoutMillis = 3000;
    private volatile int lifetimeSeconds = 300;
    private volatile int gapMillis = 50;
    /**
     * Replaced as a whole by attach() and attachAll() rather than modified, so each reader works
     * from one snapshot.
     */
    private volatile Set<String> attached = Collections.emptySet(); // "reg/type:instance"; null = all
    /** Timing diagnostic (one at a time): bursts of device object-name reads, each followed by
     *  a rest. */
    private volatile Thread rhythmThread;
    /**
     * Registry id of the running rhythm, reported by rhythmStatus(); reset to 0 when the run ends
     * or is stopped.
     */
    private volatile int rhythmId;
    /**
     * End time of the current rhythm in milliseconds, used for "seconds_left".
     */
    private volatile long rhythmUntil;

    /**
     * A null directory means the current directory; load() runs before anything else, so ids
     * allocated later continue after the loaded ones.
     */
    ActiveClient(ListenerService service, File stateDir) {
        this.service = service;
        this.stateFile = new File(stateDir == null ? new File(".") : stateDir, STATE_FILE);
        load();
    }

    /** Sets the request timeout, the COV subscription lifetime and the gap between sends. */
    void tune(int timeoutMillis, int lifetimeSeconds, int gapMillis) {
        this.timeoutMillis = timeoutMillis;
        this.lifetimeSeconds = lifetimeSeconds;
        this.gapMillis = gapMillis;
    }

    // ------------------------------------------------------------ engagement
    private static String pointKey(int registryId, int type, int instance) {
        return registryId + "/" + type + ":" + instance;
    }

    /**
     * A null set engages every point; otherwise membership of the point's key decides, which needs
     * the controller's registry id to be set.
     */
    private boolean attached(Controller c, Point p) {
        Set<String> set = attached;
        return set == null || set.contains(pointKey(c.registryId, p.type, p.instance));
    }

    /** Engages exactly this point set, replacing the previous one. */
    public void attach(Collection<int[]> points) {
        Set<String> set = new HashSet<>();
        for (int[] p : points) {
            set.add(pointKey(p[0], p[1], p[2]));
        }
        attached = Collections.unmodifiableSet(set);
        wake();
    }

    /** Engages every point. */
    void attachAll() {
        attached = null;
        wake();
    }

    /**
     * Returns -1 while every point is engaged, otherwise the size of the explicit selection.
     */
    public int attachedCount() {
        Set<String> set = attached;
        return set == null ? -1 : set.size();
    }

    /**
     * Copies the started controllers under that map's lock, then notifies each controller's
     * monitor, where run() waits between passes; the two locks are never held together.
     */
    private void wake() {
        List<Controller> all;
        synchronized (started) {
            all = new ArrayList<>(started.values());
        }
        for (Controller c : all) {
            synchronized (c) {
                c.notifyAll();
            }
        }
    }

    // ------------------------------------------------------------ registry
    @SuppressWarnings("unchecked")
    private void load() {
        // Without a state file the registry starts empty and both id counters start at 1.
        if (!stateFile.isFile()) {
            return;
        }
        try {
            // Expects {"controllers": [...], "subscriptions": [...]}; a missing list or field
            // throws, which is logged below while entries read before it are kept.
            Map<String, Object> state = (Map<String, Object>) Json.parse(
                    new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            for (Object item : (List<Object>) state.get("controllers")) {
                Map<String, Object> m = (Map<String, Object>) item;
                Entry e = new Entry();
                e.id = ((Number) m.get("registry_id")).intValue();
                e.serial = (String) m.get("serial_number");
                e.vendor = ((Number) m.get("vendor")).longValue();
                e.model = (String) m.get("model_name");
                e.controller = ((Number) m.get("controller")).intValue();
                e.address = (String) m.get("address");
                e.name = (String) m.get("object_name");
                registry.add(e);
                // Keeps the counter past the highest loaded id; loaded ids 1 and 4 leave
                // nextRegistryId at 5, so a new entry never takes a saved id.
                nextRegistryId = Math.max(nextRegistryId, e.id + 1);
            }
            for (Object item : (List<Object>) state.get("subscriptions")) {
                Map<String, Object> m = (Map<String, Object>) item;
                long processId = ((Number) m.get("process_id")).longValue();
                int[] target = {((Number) m.get("registry_id")).intValue(),
                    ((Number) m.get("type")).intValue(), ((Number) m.get("instance")).intValue()};
                // Same key format as pointKey(), so processId() finds the loaded id for that
                // point.
                processIds.put(target[0] + "/" + target[1] + ":" + target[2], processId);
                subscriptions.put(processId, target);
                nextProcessId = Math.max(nextProcessId, processId + 1);
            }
        } catch (IOException | RuntimeException e) {
            Log.info("cannot read " + stateFile + " (starting with an empty registry): " + e);
        }
    }

    /**
     * Writes the whole registry and subscription table each time; register() and processId() call
     * it while holding the registry lock.
     */
    private void save() {
        Map<String, Object> state = new LinkedHashMap<>();
        List<Object> controllers = new ArrayList<>();
        for (Entry entry : registry) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("registry_id", entry.id);
            m.put("serial_number", entry.serial);
            m.put("vendor", entry.vendor);
            m.put("model_name", entry.model);
            m.put("controller", entry.controller);
            m.put("address", entry.address);
            if (entry.name != null) {
                m.put("object_name", entry.name);
            }
            controllers.add(m);
        }
        state.put("controllers", controllers);
        List<Object> subs = new ArrayList<>();
        for (Map.Entry<String, Long> item : processIds.entrySet()) {
            int[] target = subscriptions.get(item.getValue());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("process_id", item.getValue());
            m.put("registry_id", target[0]);
            m.put("type", target[1]);
            m.put("instance", target[2]);
            subs.add(m);
        }
        state.put("subscriptions", subs);
        // The content goes to a temporary file first and is then moved over the state file in one
        // step rather than rewritten in place.
        try {
            File dir = stateFile.getAbsoluteFile().getParentFile();
            // A directory that cannot be created shows up as an IOException from the write below,
            // which is logged.
            dir.mkdirs();
            File temp = new File(dir, STATE_FILE + ".tmp");
            Files.write(temp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), stateFile.getAbsoluteFile().toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.info("cannot write " + stateFile + ": " + e);
        }
    }

    /**
     * Null-tolerant equality: two nulls count as equal, a null and a value do not.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Finds this controller's registry entry — by vendor and serial number, otherwise by model,
        device number and address, otherwise by model, device number and object name — or
        appends a new one, then links the live controller and persists. */
    private void register(Controller c) {
        // Each detail is null when the controller did not answer that property during
        // identification.
        String serial = (String) c.details.get("serial_number");
        String model = (String) c.details.get("model_name");
        String address = c.address() + c.route;
        String name = (String) c.details.get("object_name");
        // The registry lock serialises matching, appending and saving against concurrent
        // identification threads and processId().
        synchronized (registry) {
            Entry match = null;
            for (Entry entry : registry) {
                // First rule: same vendor and an entry free or already linked to this controller;
                // with a serial number the serial alone decides, without one the entry must also
                // lack a serial and match model, device number and address with route. match ==
                // null keeps the first hit in registry order.
                if (match == null && entry.vendor == c.vendor && (entry.live == null || entry.live == c)
                        && (serial != null ? serial.equals(entry.serial)
                            : entry.serial == null && same(model, entry.model)
                                && entry.controller == c.device && address.equals(entry.address))) {
                    match = entry;
                }
            }
            for (Entry entry : registry) {
                // Second rule, only without a serial number and with a non-blank object name: the
                // address may differ, so model, device number and object name decide instead.
                if (match == null && serial == null && name != null && !name.trim().isEmpty()
                        && entry.serial == null && entry.vendor == c.vendor
                        && (entry.live == null || entry.live == c)
                        && (same(model, entry.model) && entry.controller == c.device && name.equals(entry.name))) {
                    match = entry;
                }
            }
            // No rule matched, so the controller gets the next unused registry id.
            if (match == null) {
                match = new Entry();
                match.id = nextRegistryId++;
                registry.add(match);
            }
            // Overwriting the fields keeps the entry current, so a later restart matches on the
            // latest address and name.
            match.serial = serial;
            match.vendor = c.vendor;
            match.model = model;
            match.controller = c.device;
            match.address = address;
            match.name = name;
            match.live = c;
            save();
            // Set last and still under the lock, so start() and Discovery.done() see the id only
            // after the entry has been saved.
            c.registryId = match.id;
        }
    }

    /** The persisted COV process id of a point, allocated and saved on first use. */
    private long processId(int registryId, int type, int instance) {
        String key = registryId + "/" + type + ":" + instance;
        synchronized (registry) {
            Long id = processIds.get(key);
            if (id == null) {
                // With ids up to 7 already allocated, the first new point gets 8, and save()
                // writes it before any subscription using it is sent.
                id = nextProcessId++;
                processIds.put(key, id);
                subscriptions.put(id, new int[] {registryId, type, instance});
                save();
            }
            return id;
        }
    }

    // ------------------------------------------------------------ send, wait, memory
    private void send(String ip, int port, byte[] payload) throws IOException {
        // The socket is null when the listener is not in socket mode.
        DatagramPort socket = service.socket();
        if (socket == null) {
            throw new IOException("the listener is not in socket mode");
        }
        socket.send(BACNET_PORT, new InetSocketAddress(InetAddress.getByName(ip), port), payload);
    }

    /**
     * A negative delay becomes zero; an interrupt ends the sleep early and is re-flagged on the
     * thread so outer loops can see it.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The WhoIs destinations: the socket's own broadcast addresses when it has them, otherwise
        the global broadcast plus every up, non-loopback interface's broadcast (unless the socket
        is loopback-only) and the loopback address. */
    private List<String> broadcastTargets() {
        // A LinkedHashSet drops duplicate addresses while keeping their first order.
        Set<String> out = new LinkedHashSet<>();
        DatagramPort socket = service.socket();
        // When the socket reports its own broadcast addresses they are used as they are, without
        // adding the loopback address.
        if (socket != null && socket.broadcastAddresses() != null) {
            return new ArrayList<>(socket.broadcastAddresses());
        }
        if (socket != null && !socket.loopbackOnly()) {
            // The limited broadcast address reaches the local segment on any interface.
            out.add("255.255.255.255");
            try {
                Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
                while (nics != null && nics.hasMoreElements()) {
                    NetworkInterface nic = nics.nextElement();
                    if (nic.isUp() && !nic.isLoopback()) {
                        for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                            if (address.getBroadcast() != null) {
                                out.add(address.getBroadcast().getHostAddress());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.info("cannot list the network interfaces: " + e);
            }
        }
        // Added in every case that reaches here, including a loopback-only socket or one that
        // could not list interfaces.
        out.add("127.0.0.1"); // controllers on this host
        return new ArrayList<>(out);
    }

    // ------------------------------------------------------------ discovery
    /** Sweeps the ports with WhoIs and returns a token; the replies arrive asynchronously
        via packet(). Needs --mode socket (the WhoIs goes out on the listener's socket). */
    public int discover(final Set<Integer> ports, final double seconds) {
        if (service.socket() == null) {
            throw new IllegalStateException("active mode needs --mode socket");
        }
        // Zero is not a usable port; an empty set or one with 2001 ports is refused.
        if (ports.isEmpty() || ports.contains(0) || ports.size() > MAX_SEARCH_PORTS) {
            throw new IllegalArgumentException(
                "\"ports\" must list between 1 and " + MAX_SEARCH_PORTS + " UDP ports");
        }
        // Written as a negated range so that NaN is refused too.
        if (!(seconds >= 0.2 && seconds <= 60)) {
            throw new IllegalArgumentException("\"seconds\" must be between 0.2 and 60");
        }
        final Discovery discovery = new Discovery();
        final List<Integer> list = new ArrayList<>(ports); // keeps the given order
        final int id;
        synchronized (discoveries) {
            // Tokens start at 1 and only grow, so an evicted token is never handed out again.
            id = ++lastDiscoveryId;
            discoveries.put(id, discovery);
            // Removes the oldest token by insertion order; creating token 11 evicts token 1, after
            // which discovery(1) returns null.
            if (discoveries.size() > 10) {
                discoveries.remove(discoveries.keySet().iterator().next());
            }
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The WhoIs frame is encoded once and reused for each target and port.
                byte[] whoIs = Codec.encodePacket(Codec.encodeWhoIs(), true, 0xFFFF);
                List<String> targets = broadcastTargets();
                // Each port gets one WhoIs per target followed by a 3 ms pause; 100 ports with
                // three targets send 300 datagrams over at least 0.3 s.
                for (int port : list) {
                    for (String target : targets) {
                        try {
                            send(target, port, whoIs);
                        } catch (IOException ignored) {
                            // the sweep continues
                        }
                    }
                    if (discovery.cancel) {
                        break; // stopped
                    }
                    sleep(3); // pacing between ports
                }
                // The reply window starts after the sweep ends, so the total time is the sweep
                // plus the requested seconds.
                long end = System.currentTimeMillis() + (long) (seconds * 1000);
                while (!discovery.cancel && System.currentTimeMillis() < end) {
                    sleep(50);
                }
                // From here heard() ignores this discovery, and done() only waits for
                // identifications still under way.
                discovery.windowOver = true;
            }
        }, "bbta-discover");
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private Map<String, Object> describe(Controller c) {
        Map<String, Object> item = new LinkedHashMap<>();
        // A null registry id marks a controller that is not yet registered.
        item.put("registry_id", c.registryId == 0 ? null : c.registryId);
        item.put("controller", c.device);
        item.put("address", c.address());
        item.put("port", c.port);
        item.put("vendor", c.vendor);
        // Walks the name/id pairs; a detail the controller did not answer shows as null.
        for (int i = 0; i < DETAILS.length; i += 2) {
            item.put((String) DETAILS[i], c.details.get(DETAILS[i]));
        }
        return item;
    }

    /** Discovery state ({ "state": "running"|"done", "controllers": [...] });
        null for an unknown or evicted token. */
    public Map<String, Object> discovery(int id) {
        Discovery discovery;
        synchronized (discoveries) {
            discovery = discoveries.get(id);
        }
        if (discovery == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The state comes from done(), so "done" also covers a cancelled discovery.
        out.put("state", discovery.done() ? "done" : "running");
        List<Object> controllers = new ArrayList<>();
        // Copied under the map's lock because heard() may add to it on another thread.
        synchronized (discovery.found) {
            for (Controller c : discovery.found.values()) {
                controllers.add(describe(c));
            }
        }
        out.put("controllers", controllers);
        return out;
    }

    // ------------------------------------------------------------ receive-side correlation
    private static String route(Codec.Frame f) {
        // A routed frame with source network 5 gives "/5:" followed by its source address in hex;
        // a local one gives "", so the same ip:port can hold distinct local and routed
        // controllers.
        return f.snet == null ? "" : "/" + f.snet + ":" + Codec.hex(f.sadr);
    }

    /**
     * Same key format as heard(); a controller not heard during any discovery gives null.
     */
    private Controller find(String ip, int port, String route, int device) {
        synchronized (known) {
            return known.get(device + "@" + ip + ":" + port + route);
        }
    }

    /** An I-Am during an open discovery: records the controller in every open discovery and,
        the first time it is heard, identifies and registers it on its own thread. */
    private void heard(Codec.IAm iam, String ip, int port, Codec.Frame f) {
        // Only discoveries whose window is still open take new controllers.
        List<Discovery> open = new ArrayList<>();
        synchronized (discoveries) {
            for (Discovery discovery : discoveries.values()) {
                if (!discovery.windowOver) {
                    open.add(discovery);
                }
            }
        }
        if (open.isEmpty()) {
            return; // nobody sweeps -> no identification either
        }
        final String key = iam.device + "@" + ip + ":" + port + route(f);
        final Controller c;
        final boolean fresh;
        // Check and insert under the known map's lock, so repeated I-Ams create one Controller and
        // start at most one identification thread.
        synchronized (known) {
            Controller found = known.get(key);
            if (found == null) {
                found = new Controller(iam.device, ip, port, route(f));
                found.snet = f.snet;
                found.sadr = f.sadr;
                found.vendor = iam.vendorId;
                known.put(key, found);
                fresh = true;
            } else {
                fresh = false;
            }
            c = found;
        }
        // A controller already known from an earlier sweep is still listed in each open discovery,
        // but it is not identified again.
        for (Discovery discovery : open) {
            discovery.found.put(key, c);
        }
        if (fresh) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Reads the details in DETAILS order; the silence test ends identification
                    // after the first read that got no answer at all, while a refused property is
                    // just skipped.
                    for (int i = 0; i < DETAILS.length && c.silent == 0; i += 2) {
                        List<Codec.Val> value = readSync(
                            c, 8, c.device, (Integer) DETAILS[i + 1], null);
                        if (value != null && value.size() == 1 && value.get(0).value != null) {
                            c.details.put((String) DETAILS[i], String.valueOf(value.get(0).value));
                        }
                    }
                    c.silent = 0; // identification must not feed the inventory's death count
                    register(c);  // assign or reclaim the registry id
                }
            }, "bbta-identify-" + c.device);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Correlates a received frame: I-Am and notifications update the known controllers and
        point values, answers complete their pending requests. Returns null for frames that
        cannot be decoded or used. */
    Hint packet(String ip, int port, byte[] payload) {
        // A payload that does not parse as a frame is dropped.
        Codec.Frame f = Codec.parseFrame(payload);
        if (f == null) {
            return null;
        }
        // A forwarded frame names its original sender; from here on that address is used for
        // lookups and for matching answers to pending requests.
        if (f.forwardedIp != null) {
            ip = f.forwardedIp; // the original sender of a forwarded frame
            port = f.forwardedPort;
        }
        Hint hint = new Hint();
        try {
            // PDU type 1 is an unconfirmed request and 0 a confirmed one; a segmented confirmed
            // request skips this branch and ends in the final null.
            boolean unconfirmed = f.pdu == 1;
            if (unconfirmed || f.pdu == 0 && !f.segmented) {
                Integer device = null;
                // Service 0 of an unconfirmed request is I-Am, which also drives discovery and
                // identification through heard().
                if (unconfirmed && f.service == 0) {
                    Codec.IAm iam = Codec.decodeIAm(f.nodes());
                    heard(iam, ip, port, f);
                    device = iam.device;
                } else if (f.service == (unconfirmed ? 2 : 1)) {
                    Codec.Cov cov = Codec.decodeCov(f.nodes());
                    device = cov.device;
                    // COV process ids are scoped per controller: the saved subscription (which knows
                    // its controller) wins; unknown ids fall back to the address.
                    int[] target = subscriptions.get(cov.processId);
                    Controller c;
                    // The saved subscription is used only when its object matches the
                    // notification; a process id saved for type 0 instance 12 but reporting
                    // another object falls back to the address lookup.
                    if (target != null && target[1] == cov.object[0] && target[2] == cov.object[1]) {
                        hint.registryId = target[0];
                        // started is keyed by registry id, so a controller without a loop gives
                        // null and the value is dropped.
                        c = started.get(target[0]);
                    } else {
                        c = find(ip, port, route(f), cov.device);
                    }
                    if (c != null) {
                        covValue(c, cov);
                    }
                } else if (f.service == (unconfirmed ? 3 : 2)) {
                    device = Codec.decodeEvent(f.nodes()).device;
                }
                // Fills in the registry id from the address when no subscription supplied it; an
                // unregistered controller leaves it null.
                if (hint.registryId == null && device != null) {
                    Controller c = find(ip, port, route(f), device);
                    hint.registryId = c != null && c.registryId != 0 ? c.registryId : null;
                }
                return hint;
            }
        } catch (Codec.DecodeException | RuntimeException e) {
            return null;
        }
        // PDU types 0 and 4 are not answers; acks and the error, reject and abort types are
        // matched by invoke id.
        if (f.pdu != 0 && f.pdu != 4) {
            // An answer: the invoke id and the sender must match a pending request.
            Pending p = pending.get(f.invokeId);
            // A late answer whose request already gave up finds no entry, and an answer from
            // another address carrying an in-use invoke id is ignored.
            if (p == null || !p.controller.ip.equals(ip) || p.controller.port != port) {
                return null;
            }
            synchronized (p) {
                // Only the first answer is kept, so a duplicate caused by a resend does not
                // replace it.
                if (p.frame == null) {
                    p.frame = f;
                    p.rawHex = Codec.hex(payload);
                    p.notifyAll();
                }
            }
            hint.device = p.controller.device;
            hint.registryId = p.controller.registryId != 0 ? p.controller.registryId : null;
            return hint;
        }
        return null;
    }

    /**
     * Matches the point by type and instance; only the whole present value (property 85 without an
     * array index) replaces the stored value, and other properties in the notification are
     * ignored.
     */
    private void covValue(Controller c, Codec.Cov cov) {
        for (Point p : c.points) {
            if (p.type != cov.object[0] || p.instance != cov.object[1]) {
                continue;
            }
            for (Codec.PropertyValue value : cov.values) {
                if (value.property == 85 && value.index == null) {
                    p.value = PacketDecoder.valueMap(value.values, p.type);
                }
            }
        }
    }

    // ------------------------------------------------------------ requests
    private void pace() {
        // With a 50 ms gap and three sends requested at the same instant, they wait 0, 50 and 100
        // ms, and nextSendAt ends 150 ms ahead.
        long wait;
        synchronized (paceLock) {
            long now = System.currentTimeMillis();
            long at = Math.max(now, nextSendAt);
            nextSendAt = at + gapMillis;
            wait = at - now;
        }
        sleep(wait);
    }

    /**
     * Receives the reserved invoke id so the encoded request carries the id that packet() will
     * match.
     */
    private interface Builder {
        byte[] build(int invokeId);
    }

    /** One confirmed request: sends are repeated while the controller is silent, any answer
        ends the wait. On return the controller's silence counter and refusal text reflect
        the result. */
    private Pending request(Controller c, int waitMillis, int tries, boolean stopping, Builder builder) {
        // The Pending is registered before the first send, so an answer arriving at once still
        // finds it.
        Pending p = new Pending(c);
        int id = -1;
        while (id < 0) {
            synchronized (pending) {
                // Tries at most all 256 ids, starting after the last one used; after 255 the next
                // candidate is 0.
                for (int i = 0; i < 256 && id < 0; i++) {
                    nextInvoke = (nextInvoke + 1) & 0xFF;
                    if (!pending.containsKey(nextInvoke)) {
                        id = nextInvoke;
                        pending.put(id, p);
                    }
                }
            }
            if (id < 0) {
                // Every invoke id is in use, so the request waits and searches again until one is
                // freed.
                sleep(50); // all invoke ids in flight
            }
        }
        try {
            // Encoded once with the reserved id; each retry resends identical bytes, so an answer
            // to any attempt completes the same Pending.
            byte[] packet = Codec.encodeUnicast(
                builder.build(id), c.snet, c.sadr, null, null);
            // stopping lets shutdown-time requests ignore c.stop; otherwise a stop ends the
            // retries.
            for (int attempt = 0; attempt < tries && (stopping || !c.stop); attempt++) {
                pace();
                try {
                    send(c.ip, c.port, packet);
                } catch (IOException e) {
                    // A failed send ends the retries at once and is counted as silence below.
                    c.lastError = "cannot send: " + e.getMessage();
                    break;
                }
                // Each attempt gets the full wait; three tries at 3000 ms can take about 9 s plus
                // pacing.
                long end = System.currentTimeMillis() + waitMillis;
                synchronized (p) {
                    long remaining;
                    while (p.frame == null && (stopping || !c.stop)
                            && (remaining = end - System.currentTimeMillis()) > 0) {
                        try {
                            // Waits in slices of at most 100 ms, because stop() notifies the
                            // controller, not this Pending, and c.stop must still be noticed.
                            p.wait(Math.min(remaining, 100));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // On interrupt the silence and refusal fields are left unchanged, and
                            // the finally block still frees the invoke id.
                            return p;
                        }
                    }
                    if (p.frame != null) {
                        break;
                    }
                }
            }
        } finally {
            pending.remove(id);
        }
        // Silence is counted per request, not per attempt: three unanswered attempts of one
        // request add 1.
        if (p.frame == null) {
            c.silent++;
        } else {
            c.silent = 0;
            c.lastRaw = p.rawHex;
            // Error, reject and abort answers (PDU types 5, 6 and 7) record their text; any other
            // answer clears the last refusal.
            c.refusal = p.frame.pdu == 5 || p.frame.pdu == 6
                || p.frame.pdu == 7 ? Codec.refusalText(p.frame) : null;
        }
        return p;
    }

    /** ReadProperty with three tries; null on failure or silence (the failure kind is in
        the controller's silent counter and last refusal). */
    private List<Codec.Val> readSync(final Controller c, final int type, final int instance,
            final int property, final Integer index) {
        final Pending p = request(c, timeoutMillis, 3, false, new Builder() {
            public byte[] build(int invokeId) {
                return Codec.encodeReadProperty(invokeId, type, instance, property, index);
            }
        });
        if (p.frame == null) {
            // During a stop the missing answer is expected, so the previous error text is kept.
            if (!c.stop) {
                c.lastError = "no answer reading " + Codec.propertyName(property)
                    + " of " + Codec.objectTypeName(type) + ":" + instance;
            }
            return null;
        }
        // Any answer other than an unsegmented complex ack yields null with silent at 0, which
        // lets callers tell a refusal from silence.
        if (!p.is(3)) {
            return null;
        }
        try {
            // Takes the values of the first property of the first result; a malformed ack throws
            // and is turned into null.
            return Codec.decodeReadPropertyAck(p.frame.nodes()).get(0).values.get(0).values;
        } catch (Codec.DecodeException | RuntimeException e) {
            return null;
        }
    }

    /**
     * answered false means no frame arrived; answered with null values means a refusal or an
     * answer that could not be decoded.
     */
    private static final class Reading {
        boolean answered;
        String refusal;
        List<Codec.Val> values;
    }

    /** Diagnostic ReadProperty with two tries: whether the controller answered, its refusal,
        or the values. */
    private Reading ask(Controller c, final int type, final int instance, final int property) {
        final Reading r = new Reading();
        // Two tries; unlike readSync() it never sets the controller's lastError.
        Pending p = request(c, timeoutMillis, 2, false, new Builder() {
            public byte[] build(int invokeId) {
                return Codec.encodeReadProperty(invokeId, type, instance, property, null);
            }
        });
        if (p.frame == null) {
            return r;
        }
        r.answered = true;
        if (p.frame.pdu == 5 || p.frame.pdu == 6
                || p.frame.pdu == 7) {
            r.refusal = Codec.refusalText(p.frame);
        } else if (p.is(3)) {
            try {
                r.values = Codec.decodeReadPropertyAck(p.frame.nodes()).get(0).values.get(0).values;
            } catch (Codec.DecodeException | RuntimeException e) {
                r.values = null;
            }
        }
        return r;
    }

    /**
     * Indexed by the reliability value; 12 gives "communication-failure".
     */
    private static final String[] RELIABILITY = {"no-fault-detected", "no-sensor", "over-range",
        "under-range", "open-loop", "shorted-loop", "no-output", "unreliable-other", "process-error",
        "multi-state-fault", "configuration-error", "reserved", "communication-failure",
        "member-fault"};

    /**
     * Diagnostic for one started controller: without a type it only checks that the device answers
     * a read of its object name; with one it reads present value, status flags, reliability and
     * out-of-service.
     */
    public Map<String, Object> test(int registryId, Integer type, Integer instance) {
        Controller c = startedById(registryId);
        Map<String, Object> out = new LinkedHashMap<>();
        if (type == null) {
            out.put("answered", ask(c, 8, c.device, 77).answered);
            return out;
        }
        // When the present-value read gets no answer, the other properties are not tried.
        Reading value = ask(c, type, instance, 85);
        out.put("answered", value.answered);
        if (!value.answered) {
            return out;
        }
        out.put("refusal", value.refusal);
        out.put("value", value.values == null
            ? null : PacketDecoder.valueMap(value.values, type));
        // Each later read stands alone; a refused or silent one leaves its field null.
        Reading flags = ask(c, type, instance, 111);
        Map<String, Object> flagMap = null;
        if (flags.values != null && flags.values.size() == 1
                && "bit-string".equals(flags.values.get(0).type)) {
            flagMap = PacketDecoder.flagsMap((boolean[]) flags.values.get(0).value);
        }
        out.put("status_flags", flagMap);
        Reading reliability = ask(c, type, instance, 103);
        if (reliability.values != null && reliability.values.size() == 1
                && reliability.values.get(0).value instanceof Number) {
            int n = ((Number) reliability.values.get(0).value).intValue();
            // A value outside the table is reported as text, such as "reliability-20".
            out.put("reliability", n >= 0 && n < RELIABILITY.length
                ? RELIABILITY[n] : "reliability-" + n);
        } else {
            out.put("reliability", null);
        }
        Reading service = ask(c, type, instance, 81);
        // Only a single Boolean answer is reported; anything else gives null.
        out.put("out_of_service", service.values != null && service.values.size() == 1
            && service.values.get(0).value instanceof Boolean ? service.values.get(0).value : null);
        return out;
    }

    /**
     * Searches the started loops, running or stopped, by registry id and throws when none has it;
     * the public diagnostics pass that exception on.
     */
    private Controller startedById(int registryId) {
        Controller c = null;
        synchronized (started) {
            for (Controller x : started.values()) {
                if (x.registryId == registryId) {
                    c = x;
                }
            }
        }
        if (c == null) {
            throw new IllegalStateException("this controller is not being read");
        }
        return c;
    }

    /** Reads the present values of [type, instance] pairs; stops at the first object that
        does not answer. answered is true only when every queried object answered. */
    public Map<String, Object> values(int registryId, List<int[]> objects) {
        Controller c = startedById(registryId);
        List<Object> list = new ArrayList<>();
        boolean answered = true;
        for (int[] o : objects) {
            Reading r = ask(c, o[0], o[1], 85);
            // Silence ends the whole query, so later objects are not asked and answered turns
            // false.
            if (!r.answered) {
                answered = false;
                break;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("type", o[0]);
            item.put("instance", o[1]);
            // A refused object is still listed with a null value and counts as answered.
            item.put("value", r.values == null
                ? null : PacketDecoder.valueMap(r.values, o[0]));
            list.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("answered", answered);
        out.put("values", list);
        return out;
    }

    /** Timing diagnostic: two-second bursts of device object-name reads, each followed by two
        seconds of rest, for the given number of seconds (clamped to 4..120); at most one per
        listener, replaced on a new start. Runs on a daemon thread and ends by itself. */
    public synchronized void rhythm(int registryId, int seconds) {
        // Throws before any running rhythm is touched when the controller was never started.
        final Controller c = startedById(registryId);
        rhythmStop();
        // Clamps the duration: 1 becomes 4 and 500 becomes 120.
        final int duration = Math.max(4, Math.min(120, seconds));
        final long until = System.currentTimeMillis() + duration * 1000L;
        rhythmId = registryId;
        rhythmUntil = until;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The identity check ends this loop once rhythmStop() or a newer rhythm has
                    // replaced rhythmThread, even if the interrupt was missed.
                    while (System.currentTimeMillis() < until && rhythmThread == Thread.currentThread()) {
                        long burstEnd = Math.min(until, System.currentTimeMillis() + 2000);
                        while (System.currentTimeMillis() < burstEnd && rhythmThread == Thread.currentThread()) {
                            int before = c.silent;
                            // One try with a 120 ms wait and stopping set, so the reads still go
                            // out after the controller's loop stopped; pace() puts them in the
                            // same global queue as other sends.
                            Pending p = request(c, 120, 1, true, new Builder() {
                                public byte[] build(int invokeId) {
                                    return Codec.encodeReadProperty(invokeId, 8,
                                        c.device, 77, null);
                                }
                            });
                            if (p.frame == null) {
                                // Restoring the counter keeps rhythm timeouts from making the
                                // inventory or readArray give up on the controller.
                                c.silent = before; // silence here does not count against the controller
                            }
                            // The 60 ms gap alone limits a two-second burst to about 33 reads,
                            // fewer when answers or pacing take time.
                            Thread.sleep(60); // gap between reads within a burst
                        }
                        Thread.sleep(2000); // rest between bursts
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Only the current rhythm clears the fields, so a replaced thread cannot wipe
                    // its successor's state.
                    if (rhythmThread == Thread.currentThread()) {
                        rhythmThread = null;
                        rhythmId = 0;
                    }
                }
            }
        }, "bbta-rhythm-" + registryId);
        thread.setDaemon(true);
        rhythmThread = thread;
        thread.start();
    }

    /**
     * Synchronized with rhythm(); the interrupt wakes the thread from its sleeps so it ends
     * promptly.
     */
    public synchronized void rhythmStop() {
        Thread t = rhythmThread;
        rhythmThread = null;
        rhythmId = 0;
        if (t != null) {
            t.interrupt();
        }
    }

    public Map<String, Object> rhythmStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        Thread t = rhythmThread;
        // Reports an active rhythm only while its thread is alive.
        boolean on = t != null && t.isAlive();
        out.put("registry_id", on ? rhythmId : 0);
        // Whole seconds, rounded down: 2500 ms left gives 2.
        out.put("seconds_left", on
            ? Math.max(0, (rhythmUntil - System.currentTimeMillis()) / 1000) : 0);
        return out;
    }

    /** Reads an array whole; when that is refused, reads its length at index 0 and then each
        element. */
    private List<Codec.Val> readArray(Controller c, int type, int instance, int property) {
        List<Codec.Val> all = readSync(c, type, instance, property, null);
        // Returns the whole-array read when it worked, or when it failed through silence or a
        // stop; only a refusal from an answering controller leads to element reads.
        if (all != null || c.silent > 0 || c.stop) {
            return all;
        }
        List<Codec.Val> count = readSync(c, type, instance, property, 0);
        // Index 0 holds the array length, which must decode as a Long.
        if (count == null || count.size() != 1 || !(count.get(0).value instanceof Long)) {
            return null;
        }
        List<Codec.Val> out = new ArrayList<>();
        // Caps the element reads; a reported length of 250000 reads 100000 elements.
        long n = Math.min((Long) count.get(0).value, 100000);
        // Stops once three element reads in a row get no answer; failed elements are skipped, so
        // the result can be shorter than the reported length.
        for (int i = 1; i <= n && !c.stop && c.silent < 3; i++) {
            List<Codec.Val> item = readSync(c, type, instance, property, i);
            if (item != null && item.size() == 1) {
                out.add(item.get(0));
            }
        }
        return out;
    }

    private static String text(List<Codec.Val> values) {
        // Text only when the answer is exactly one String value; anything else gives null.
        return values != null && values.size() == 1 && values.get(0).value instanceof String
            ? (String) values.get(0).value : null;
    }

    private static boolean isPoint(int type) {
        for (int t : POINT_TYPES) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ inventory + subscriptions
    /** Reads the object list and the details of every point object; returns false when the
        object list cannot be read or the controller stopped answering. */
    private boolean inventory(Controller c) {
        // Reads the device object's object list (property 76), whole or element by element.
        List<Codec.Val> objects = readArray(c, 8, c.device, 76);
        if (objects == null) {
            // When the controller fell silent, run() writes the silence message instead.
            if (c.silent == 0) {
                c.lastError = "the object list cannot be read"
                    + (c.refusal == null ? "" : " (" + c.refusal + ")");
            }
            return false;
        }
        for (Codec.Val object : objects) {
            // A stop returns true so run() does not mark the controller as failed; its loop then
            // ends because stop is set.
            if (c.stop) {
                return true;
            }
            // Three consecutive unanswered requests end the inventory as a failure.
            if (c.silent >= 3) {
                return false;
            }
            // Object identifiers decode as int[]{type, instance}; other values and non-point types
            // are skipped.
            if (!(object.value instanceof int[]) || !isPoint(((int[]) object.value)[0])) {
                continue;
            }
            int[] oid = (int[]) object.value;
            Point p = new Point(oid[0], oid[1]);
            // A process id is allocated and saved for each point found, whether or not it is
            // attached.
            p.processId = processId(c.registryId, p.type, p.instance);
            p.name = p.label(); // fallback; the object name is asked below
            // Added before its details are read, so status() already shows the point under its
            // label.
            c.points.add(p);
            // The texts: units for analog types, inactive/active text for binaries, the state
            // text array for multi-state types.
            String n = text(readSync(c, p.type, p.instance, 77, null));
            p.name = n != null ? n : p.label();
            p.description = text(readSync(c, p.type, p.instance, 28, null));
            if (p.type <= 2) {
                List<Codec.Val> units = readSync(c, p.type, p.instance, 117, null);
                // The units enumeration must decode as a Long before Codec turns it into text.
                if (units != null && units.size() == 1 && units.get(0).value instanceof Long) {
                    p.unit = Codec.unitText((Long) units.get(0).value);
                }
            } else if (p.type <= 5) {
                String inactive = text(readSync(c, p.type, p.instance, 46, null));
                String active = text(readSync(c, p.type, p.instance, 4, null));
                // Both texts are needed; the list holds the inactive text first and the active
                // text second.
                if (inactive != null && active != null) {
                    p.stateTexts = Arrays.asList(inactive, active);
                }
            } else {
                List<Codec.Val> texts = readArray(c, p.type, p.instance, 110);
                if (texts != null) {
                    List<String> list = new ArrayList<>();
                    for (Codec.Val value : texts) {
                        // Each element becomes its string form, whatever type it decoded as.
                        list.add(String.valueOf(value.value));
                    }
                    p.stateTexts = list;
                }
            }
            // Announced after the texts are read, so the emitted information includes them.
            announce(c, p);
            // Status flags are read once; the answer is not used.
            readSync(c, p.type, p.instance, 111, null);
            poll(c, p); // a start value
            // Attached points are engaged right away; the others are engaged later by run() if
            // attach() selects them.
            if (attached(c, p)) {
                p.engaged = true;
                subscribe(c, p);
            }
        }
        // Succeeds unless the controller fell silent during the object loop.
        return c.silent < 3;
    }

    /** Reports a point's details to the service whenever its announced name changes. */
    private void announce(Controller c, Point p) {
        String key = c.registryId + "/" + p.type + ":" + p.instance;
        // put returns the previous name; an equal one means nothing changed. The first call sees
        // null and emits, and since announced is never cleared, a restarted loop does not
        // re-announce unchanged names.
        if (p.name.equals(announced.put(key, p.name))) {
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", p.name);
        info.put("description", p.description);
        info.put("unit", p.unit);
        info.put("state_texts", p.stateTexts);
        // lastRaw is the hex of the most recent answer from this controller, sent along with the
        // point details.
        service.emitPointInfo(c.ip, c.port, c.lastRaw, c.device, c.registryId,
            new int[] {p.type, p.instance}, info);
    }

    private void poll(Controller c, Point p) {
        // A failed read keeps the previous value.
        List<Codec.Val> value = readSync(c, p.type, p.instance, 85, null);
        if (value != null) {
            p.value = PacketDecoder.valueMap(value, p.type);
        }
        // Rescheduled whatever the outcome; with a 5 s period the next read is due 5000 ms later.
        p.nextPollAt = System.currentTimeMillis() + c.pollMillis;
    }

    private void subscribe(Controller c, final Point p) {
        // Captured once, so the request and renewAt use the same lifetime even if tune() changes
        // it meanwhile.
        final long lifetime = lifetimeSeconds;
        Pending r = request(c, timeoutMillis, 3, false, new Builder() {
            public byte[] build(int invokeId) {
                return Codec.encodeSubscribeCov(invokeId, p.processId, p.type, p.instance,
                    Boolean.FALSE, lifetime);
            }
        });
        long now = System.currentTimeMillis();
        // A simple ack (PDU type 2) accepts the subscription.
        if (r.is(2)) {
            p.subscribed = true;
            // With a 300 s lifetime the renewal is due 180000 ms later, at 180 s.
            p.renewAt = now + lifetime * 600; // renewal at 60% of the lifetime
        } else if (!c.stop) {
            p.subscribed = false;
            // Keeps an earlier scheduled read; a poll already due in 1 s stays at 1 s.
            p.nextPollAt = Math.min(p.nextPollAt, now + c.pollMillis);
            c.lastError = "no subscription for " + p.label() + " ("
                + (r.frame == null ? "no answer" : c.refusal) + "); polling it";
        }
    }

    private void cancel(Controller c, final Point p) {
        // Omitting the confirmed flag and lifetime makes this the cancelling form of SubscribeCOV;
        // one try with a 300 ms wait, sent even while stopping.
        request(c, 300, 1, true, new Builder() {
            public byte[] build(int invokeId) {
                return Codec.encodeSubscribeCov(invokeId, p.processId, p.type, p.instance, null, null);
            }
        });
    }

    /** Releases one point: cancels its subscription (best effort) and stops handling it. */
    private void release(Controller c, Point p) {
        // Only a subscribed point sends a cancellation; a polled point simply stops being read.
        if (p.subscribed) {
            cancel(c, p);
        }
        p.subscribed = false;
        p.engaged = false;
    }

    private void run(Controller c) {
        try {
            // The inventory runs on the loop's own thread, so all reads for one controller go out
            // one at a time.
            boolean ok = inventory(c);
            c.state = ok ? "active" : "error";
            // A refusal keeps the specific message set by inventory(); silence replaces it with
            // this one.
            if (!ok && c.silent > 0) {
                c.lastError = "the controller does not answer";
            }
            // Set even after a failed inventory, so inventoryDone() counts this controller as
            // finished.
            c.inventoryDone = true;
            // Steady state: handle the first point that needs an engagement change, a renewal
            // or a poll; otherwise wait briefly.
            while (ok && !c.stop) {
                long now = System.currentTimeMillis();
                Point due = null;
                Point engage = null;
                Point release = null;
                // Takes the first point in list order that needs action, handles just that point
                // and rescans, so engagement changes are handled before renewals and polls of
                // later points.
                for (Point p : c.points) {
                    boolean wanted = attached(c, p);
                    if (wanted && !p.engaged) {
                        engage = p;
                        break;
                    }
                    if (!wanted && p.engaged) {
                        release = p;
                        break;
                    }
                    if (!p.engaged) {
                        continue;
                    }
                    // A subscribed point is due at its renewal time, an unsubscribed one at its
                    // next poll.
                    if (p.subscribed ? now >= p.renewAt : now >= p.nextPollAt) {
                        due = p;
                        break;
                    }
                }
                if (engage != null) {
                    engage.engaged = true;
                    subscribe(c, engage);
                    continue;
                }
                if (release != null) {
                    release(c, release);
                    continue;
                }
                if (due == null) {
                    synchronized (c) {
                        if (!c.stop) {
                            // Waits on the controller's monitor for at most 100 ms; wake() and
                            // stop() notify it to end the wait early.
                            c.wait(100);
                        }
                    }
                    continue;
                }
                if (due.subscribed) {
                    subscribe(c, due); // renewal is itself a check
                } else {
                    poll(c, due);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.info("active client, controller " + c.device + ": " + e);
            c.lastError = String.valueOf(e);
            c.state = "error";
        } finally {
            // Also set here for a loop that ended through an exception before its inventory
            // finished.
            c.inventoryDone = true;
            // One 6-second budget for all cancellations; once it passes, remaining subscribed
            // points only have their flags cleared.
            long deadline = System.currentTimeMillis() + 6000;
            for (Point p : c.points) {
                if (p.subscribed && System.currentTimeMillis() < deadline) {
                    cancel(c, p); // cancel on the way out, bounded by the deadline
                }
                p.subscribed = false;
                p.engaged = false;
            }
            // "error" stays visible in status; any other state becomes "stopped".
            if (!"error".equals(c.state)) {
                c.state = "stopped";
            }
        }
    }

    // ------------------------------------------------------------ lifecycle
    /** Starts one loop per identified known controller matching the request (all of them when
        both id sets are null). Returns the [registryId, controllerNumber] pairs matched,
        including those already running. */
    public List<int[]> start(Collection<Integer> numbers, Collection<Integer> registryIds,
            double pollSeconds) {
        if (service.socket() == null) {
            throw new IllegalStateException("active mode needs --mode socket");
        }
        // Written as a negated range so that NaN is refused; 0.05 is refused too.
        if (!(pollSeconds >= 0.1 && pollSeconds <= 86400)) {
            throw new IllegalArgumentException("\"poll_seconds\" must be between 0.1 and 86400");
        }
        List<Controller> all;
        synchronized (known) {
            all = new ArrayList<>(known.values());
        }
        List<int[]> out = new ArrayList<>();
        for (Controller c : all) {
            // A controller is wanted when no filter is given, or when its device number or
            // registry id is listed.
            boolean wanted = (numbers == null && registryIds == null)
                || (numbers != null && numbers.contains(c.device))
                || (registryIds != null && registryIds.contains(c.registryId));
            if (!wanted || c.registryId == 0) {
                continue; // not identified yet
            }
            // The returned pairs include controllers whose loop is already running.
            out.add(new int[] {c.registryId, c.device});
            // Locking the controller serialises a restart with stop(), which sets the stop flag
            // under the same monitor.
            synchronized (c) {
                if (c.thread != null && c.thread.isAlive()) {
                    continue; // already running
                }
                c.stop = false;
                c.inventoryDone = false;
                c.silent = 0;
                c.lastError = null;
                // Points are rebuilt by the new inventory; their process ids are persisted, so the
                // same ids are reused.
                c.points.clear();
                // Seconds to milliseconds, truncated: 2.5 becomes 2500.
                c.pollMillis = (long) (pollSeconds * 1000);
                c.state = "inventory";
                // Keyed by registry id, so restarting a controller replaces its own entry.
                started.put(c.registryId, c);
                c.thread = new Thread(new Runnable() {
                    public void run() {
                        ActiveClient.this.run(c);
                    }
                }, "bbta-active-" + c.registryId);
                c.thread.setDaemon(true);
                c.thread.start();
            }
        }
        return out;
    }

    /** Stops the rhythm, the discoveries and the loops (which cancel their subscriptions as
        they end) and waits, bounded, for the loops to run down. */
    public void stop(long waitMillis) {
        rhythmStop();
        synchronized (discoveries) {
            for (Discovery discovery : discoveries.values()) {
                // Cancelling ends running sweeps and lets done() report "done" without waiting for
                // identifications.
                discovery.cancel = true;
            }
        }
        List<Controller> all;
        synchronized (started) {
            all = new ArrayList<>(started.values());
        }
        for (Controller c : all) {
            synchronized (c) {
                // Set under the controller's monitor so a loop waiting there wakes at once.
                c.stop = true;
                c.notifyAll();
            }
        }
        // One deadline for all joins: with 5000 ms and three loops the total wait is at most about
        // 5 s; a loop still cancelling after that finishes on its own.
        long end = System.currentTimeMillis() + waitMillis;
        for (Controller c : all) {
            Thread t = c.thread;
            long remaining = end - System.currentTimeMillis();
            // The calling thread is never joined, which would only wait out the timeout.
            if (t != null && remaining > 0 && t != Thread.currentThread()) {
                try {
                    t.join(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt stops waiting for the remaining loops and leaves the flag set
                    // for the caller.
                    return;
                }
            }
        }
    }

    /** True when every started controller has finished its inventory (also when none is
        started). */
    public boolean inventoryDone() {
        // With no started controllers the loop finds nothing, so the answer is true.
        synchronized (started) {
            for (Controller c : started.values()) {
                if (!c.inventoryDone) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A snapshot of the started controllers and their points, values and errors. */
    public Map<String, Object> status() {
        List<Controller> all;
        synchronized (started) {
            all = new ArrayList<>(started.values());
        }
        boolean active = false;
        int total = 0;
        List<Object> controllers = new ArrayList<>();
        for (Controller c : all) {
            Thread t = c.thread;
            // The service counts as active while any loop thread is alive.
            active |= t != null && t.isAlive();
            Map<String, Object> item = describe(c);
            item.put("state", c.state);
            List<Object> points = new ArrayList<>();
            int subscribed = 0;
            int polled = 0;
            int attachedPoints = 0;
            for (Point p : c.points) {
                Map<String, Object> point = new LinkedHashMap<>();
                point.put("type", p.type);
                point.put("type_name", Codec.objectTypeName(p.type));
                point.put("instance", p.instance);
                point.put("name", p.name);
                point.put("description", p.description);
                point.put("unit", p.unit);
                point.put("state_texts", p.stateTexts);
                point.put("value", p.value);
                point.put("subscribed", p.subscribed);
                point.put("process_id", p.processId);
                point.put("attached", attached(c, p));
                subscribed += p.subscribed ? 1 : 0;
                // Polled points are engaged without a subscription, including those whose
                // subscription was refused.
                polled += p.engaged && !p.subscribed ? 1 : 0;
                // Counts the selection, which can run ahead of engagement until the loop's next
                // pass.
                attachedPoints += attached(c, p) ? 1 : 0;
                points.add(point);
            }
            total += points.size();
            item.put("points_found", points.size());
            item.put("subscribed", subscribed);
            item.put("polled", polled);
            item.put("attached", attachedPoints);
            item.put("last_error", c.lastError);
            item.put("points", points);
            controllers.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", active);
        out.put("points", total);
        out.put("state_file", stateFile.getAbsolutePath());
        // -1 here means every point is engaged.
        out.put("attached_points", attachedCount());
        out.put("controllers", controllers);
        return out;
    }

}
