/*
 * Generates a simulated BACnet/IP building from a parsed JSON scenario of devices and their
 * points. The simulator turns each tick into a list of encoded datagrams: I-Am plus forced COV at
 * start, then random binary or multi-state flips, analog drifts, or one alarm raised and later
 * cleared. One seeded Random drives every choice, so the same seed and scenario replay the same
 * sequence. run either streams those packets over UDP (optionally with random noise datagrams),
 * writes them to a replay dump with pinned time stamps, or starts a Responder. The Responder
 * answers Who-Is, ReadProperty and SubscribeCOV on loopback while a ticker thread keeps stepping
 * values.
 */
package com.rensavik.bhairava.bbta.listener;

import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulates BACnet/IP building controllers from a JSON scenario: it emits
 * I-Am, COV, ReadProperty-ACK and event notifications, writes replay dumps,
 * or answers requests as a device ({@link Responder}). The byte-level APDU
 * work lives in {@link Codec}.
 */
public final class BuildingSimulator {

    /**
     * The single random stream for every choice in this class, so results depend on the seed and
     * on the exact order of rng calls.
     */
    private final java.util.Random rng;
    /**
     * Passed to Codec.encodePacket for every value and event packet; start() always encodes its
     * I-Am packets as broadcast, whatever this flag says.
     */
    private final boolean broadcast;

    /** One datagram, sent to every configured port. */
    public static final class SimPacket {
        public final int device;          // contributing controller
        public final byte[] payload;
        public final String text;         // the console note for this packet

        SimPacket(int device, byte[] payload, String text) {
            this.device = device; this.payload = payload; this.text = text;
        }
    }

    /**
     * Mutable state of one scenario point: its configuration, its current value and, while it is
     * the alarmed point, the limit it crossed.
     */
    private static final class Point {
        int device;
        String kind;
        String name;
        String unit;
        String typeName;
        int objectType;
        int instance;
        Map<String, Object> sim;
        /**
         * Number of state texts given in the scenario, or 2 when none are; flip keeps multi-state
         * values within 1..states.
         */
        int states;
        List<String> stateTexts = new ArrayList<>();
        String description;
        double value;
        /**
         * Set to 3 or 4 by raiseAlarm and back to 0 by clearAlarm; a nonzero value sets the first
         * status flag and excludes the point from drift.
         */
        int alarmState;   // 0 = normal
        /**
         * Kept so the return-to-normal event reports the same limit as the event that raised the
         * alarm.
         */
        double alarmLimit;

        /**
         * Maps the point kind to its wire type: analog becomes a float real, binary an enumerated
         * and every other kind an unsigned, the last two truncating the double value.
         */
        Codec.Val typed() {
            if ("analog".equals(kind)) return new Codec.Val("real", (float) value);
            return new Codec.Val("binary".equals(kind) ? "enumerated" : "unsigned",
                    (long) value);
        }

        String label() { return typeName + ':' + instance; }

        String shown() {
            return "analog".equals(kind)
                    ? String.valueOf(value) : String.valueOf((long) value);
        }

        /**
         * Reads a numeric entry from the point's "sim" map; a missing or non-numeric entry yields
         * the fallback.
         */
        double number(String key, double fallback) {
            Object v = sim.get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : fallback;
        }
    }

    /**
     * Device instances in scenario order; start() sends one I-Am per entry in this order.
     */
    private final List<Integer> devices = new ArrayList<>();
    private final Map<Integer, String> addresses = new LinkedHashMap<>();
    private final Map<Integer, String> names = new LinkedHashMap<>();
    /**
     * All points of all devices in scenario order; select and the Responder's lookups scan this
     * list.
     */
    private final List<Point> points = new ArrayList<>();
    /**
     * The one point currently in alarm, or null; at most one alarm is active at a time.
     */
    private Point alarmPoint;
    /**
     * The step number at or after which step() clears the active alarm instead of doing anything
     * else.
     */
    private int alarmClearStep;
    private int step;
    private long clock = -1;  // -1 = wall clock, else a pinned epoch millisecond

    @SuppressWarnings("unchecked")
    public BuildingSimulator(Map<String, Object> config, long seed, boolean broadcast) {
        this.rng = new java.util.Random(seed);
        this.broadcast = broadcast;
        List<Object> devs = (List<Object>) config.get("devices");
        if (devs == null) throw new IllegalArgumentException("config has no \"devices\"");
        for (Object dv : devs) {
            Map<String, Object> device = (Map<String, Object>) dv;
            // Every device needs a numeric "instance"; without it the unboxing throws
            // NullPointerException.
            int inst = ((Number) device.get("instance")).intValue();
            Object addr = device.get("address");
            addresses.put(inst, addr != null ? addr.toString()
                    : "192.168.10." + (11 + devices.size()) + ":47808");
            devices.add(inst);
            names.put(inst, device.get("name") == null ? "Controller " + inst
                    : device.get("name").toString());
            List<Object> objects = (List<Object>) device.get("points");
            // A device with no "points" still answers with an I-Am but contributes no values.
            if (objects == null) continue;
            for (Object ov : objects) {
                Map<String, Object> cfg = (Map<String, Object>) ov;
                Point p = new Point();
                p.device = inst;
                p.kind = String.valueOf(cfg.get("kind"));
                p.name = String.valueOf(cfg.get("name"));
                p.unit = cfg.get("unit") == null ? "" : cfg.get("unit").toString();
                p.typeName = String.valueOf(cfg.get("objectType"));
                // The type name string is resolved to its numeric object type here, once, and is
                // kept for labels and rename matching.
                p.objectType = Codec.objectTypeNumber(p.typeName);
                p.instance = ((Number) cfg.get("instance")).intValue();
                p.sim = cfg.get("sim") instanceof Map
                        ? (Map<String, Object>) cfg.get("sim") : new LinkedHashMap<>();
                // states counts the stateTexts entries, so a multi-state point with four texts
                // cycles through values 1..4.
                p.states = cfg.get("stateTexts") instanceof List
                        ? ((List<Object>) cfg.get("stateTexts")).size() : 2;
                if (cfg.get("stateTexts") instanceof List)
                    for (Object st : (List<Object>) cfg.get("stateTexts"))
                        p.stateTexts.add(String.valueOf(st));
                p.description = cfg.get("description") == null ? null
                        : cfg.get("description").toString();
                // Without a "start" entry, analog points begin at 20, binary at 0 and every other
                // kind at 1.
                p.value = p.number("start", "analog".equals(p.kind) ? 20
                        : "binary".equals(p.kind) ? 0 : 1);
                points.add(p);
            }
        }
    }

    public List<Integer> devices() { return devices; }
    public String address(int device) { return addresses.get(device); }

    /**
     * Pin the simulated time for this tick (epoch MILLISECONDS), so dumped
     * events carry deterministic time stamps.
     */
    public void setClock(long epochMs) { this.clock = epochMs; }

    /**
     * Rounds to one decimal place, for example 21.349 → 213.49 → 213 → 21.3.
     */
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    private double uniform(double lo, double hi) {
        return lo + (hi - lo) * rng.nextDouble();
    }

    /**
     * Encodes the point's current value as one packet, usually a COV notification but, when not
     * forced, one time in four a ReadProperty-ACK for present-value (property 85).
     */
    private void value(Point p, boolean forceCov, List<SimPacket> out) {
        boolean asAck = !forceCov && rng.nextDouble() < 0.25;
        // Drawn on every call, even for COV packets that do not use it, so the random sequence
        // does not depend on which packet type was chosen.
        int invoke = rng.nextInt(256);
        byte[] apdu;
        String text;
        if (asAck) {
            apdu = Codec.encodeReadPropertyAck(invoke, p.objectType, p.instance, 85, p.typed());
            text = "ReadProperty-ACK " + p.label() + " = " + p.shown();
        } else {
            // Only the first status flag is ever set, and only while the point is in alarm.
            boolean[] flags = new boolean[]{ p.alarmState != 0, false, false, false };
            apdu = Codec.encodeCov(1, p.device, p.objectType, p.instance, 0, p.typed(),
                    flags, false, 0, 5);
            text = "COV " + p.label() + " = " + p.shown();
        }
        // The unicast or broadcast framing follows the constructor's broadcast flag.
        out.add(new SimPacket(p.device, Codec.encodePacket(apdu, broadcast, null), text));
    }

    /**
     * Encodes an event notification for a state change, time-stamped from the pinned clock when
     * setClock was called, otherwise from the wall clock.
     */
    private void event(Point p, int fromState, int toState, double limit,
                       String message, List<SimPacket> out) {
        java.util.GregorianCalendar now = new java.util.GregorianCalendar();
        if (clock >= 0) now.setTimeInMillis(clock);
        // Calendar numbers Sunday as 1, so Sunday maps to 7 and Monday (2) to 1, giving a
        // Monday-first week.
        int weekday = now.get(java.util.Calendar.DAY_OF_WEEK) == 1 ? 7
                : now.get(java.util.Calendar.DAY_OF_WEEK) - 1;  // 1 = Monday
        int[] date = {now.get(java.util.Calendar.YEAR),
                now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH), weekday};
        // The last field is hundredths of a second, for example 457 ms → 45.
        int[] time = {now.get(java.util.Calendar.HOUR_OF_DAY),
                now.get(java.util.Calendar.MINUTE),
                now.get(java.util.Calendar.SECOND),
                now.get(java.util.Calendar.MILLISECOND) / 10};
        // A transition to any nonzero state is an alarm; this flag also selects the in-alarm
        // status flag and the alarm-versus-normal arguments to encodeEvent.
        boolean alarm = toState != 0;
        // The deadband comes from the point's "sim" map and defaults to 0.5.
        Codec.OutOfRange values = new Codec.OutOfRange((float) p.value,
                new boolean[]{alarm, false, false, false},
                (float) p.number("deadband", 0.5), (float) limit);
        byte[] apdu = Codec.encodeEvent(1, p.device, p.objectType, p.instance,
                date, time, 1, alarm ? 80 : 200, 5, message, 0, alarm,
                fromState, toState, values, false, 0, 5);
        String text = "Event " + p.label() + " " + Codec.eventStateName(fromState)
                + " -> " + Codec.eventStateName(toState) + " (" + message + ")";
        out.add(new SimPacket(p.device, Codec.encodePacket(apdu, broadcast, null), text));
    }

    /** An I-Am from every controller, then the current value of every point. */
    public List<SimPacket> start() {
        List<SimPacket> out = new ArrayList<>();
        // Every controller announces itself first, always as a broadcast.
        for (int device : devices) {
            out.add(new SimPacket(device, Codec.encodePacket(
                    Codec.encodeIAm(device, 1476, 3, 999), true, 0xFFFF), "I-Am"));
        }
        // Forced COV, so the initial snapshot never contains ReadProperty-ACK packets.
        for (Point p : points) value(p, true, out);
        return out;
    }

    /** Advance one tick. */
    public List<SimPacket> step() {
        List<SimPacket> out = new ArrayList<>();
        // A pending alarm clear takes the whole tick; nothing else changes on that step.
        step++;
        if (alarmPoint != null && step >= alarmClearStep) { clearAlarm(out); return out; }
        // One draw picks the action: below 0.10 an alarm (if none is active), below 0.25 a binary
        // flip, below 0.35 a multi-state flip, otherwise an analog drift.
        double r = rng.nextDouble();
        // If no analog point has a highLimit, raiseAlarm returns false, and because r < 0.10 also
        // satisfies r < 0.25 the tick becomes a binary flip instead.
        if (r < 0.10 && alarmPoint == null && raiseAlarm(out)) return out;
        if (r < 0.25) flip("binary", out);
        else if (r < 0.35) flip("multistate", out);
        else drift(out);
        return out;
    }

    /**
     * Filters points by kind; withLimit keeps only those with a "highLimit" in their sim map, and
     * notInAlarm drops the currently alarmed point.
     */
    private List<Point> select(String kind, boolean withLimit, boolean notInAlarm) {
        List<Point> out = new ArrayList<>();
        for (Point p : points) {
            if (!p.kind.equals(kind)) continue;
            if (withLimit && !p.sim.containsKey("highLimit")) continue;
            if (notInAlarm && p.alarmState != 0) continue;
            out.add(p);
        }
        return out;
    }

    /**
     * Puts one analog point with a highLimit into alarm, emitting its new value and then the alarm
     * event, and schedules when it clears.
     */
    private boolean raiseAlarm(List<SimPacket> out) {
        List<Point> candidates = select("analog", true, false);
        if (candidates.isEmpty()) return false;
        Point p = candidates.get(rng.nextInt(candidates.size()));
        // High is chosen 70% of the time and always when the point has no lowLimit; the draw is
        // made even in that case, keeping the stream aligned.
        boolean high = rng.nextDouble() < 0.7 || !p.sim.containsKey("lowLimit");
        double limit = p.number(high ? "highLimit" : "lowLimit", 0);
        double excess = uniform(0.5, 2.0);
        // The value overshoots the limit by 0.5 to 2.0; for example, a highLimit of 26 and an
        // excess of 1.37 give 27.37, rounded to 27.4.
        p.value = round1(high ? limit + excess : limit - excess);
        p.alarmState = high ? 3 : 4;  // HIGH_LIMIT : LOW_LIMIT
        p.alarmLimit = limit;
        String message = p.name + (high ? " above high limit " : " below low limit ")
                + limit + " " + p.unit;
        alarmPoint = p;
        // The alarm clears between 3 and 6 steps after the step that raised it.
        alarmClearStep = step + 3 + rng.nextInt(4);
        value(p, false, out);
        // trim drops the trailing space left when the point has no unit.
        event(p, 0, p.alarmState, limit, message.trim(), out);
        return true;
    }

    /**
     * Returns the alarmed point to a normal value and emits its value and a return-to-normal event
     * from the stored alarm state.
     */
    private void clearAlarm(List<SimPacket> out) {
        Point p = alarmPoint;
        int from = p.alarmState;
        double lo = p.number("min", 0), hi = p.number("max", 100);
        // The new value lies in the middle 40% of the point's range; with the default min 0 and
        // max 100 that is uniform(30, 70), rounded to one decimal.
        p.value = round1(uniform(lo + (hi - lo) * 0.3, hi - (hi - lo) * 0.3));
        p.alarmState = 0;
        alarmPoint = null;
        value(p, false, out);
        event(p, from, 0, p.alarmLimit, p.name + " returned to normal", out);
    }

    /**
     * Moves one random analog point that is not in alarm by up to ±step, clamped to its min/max,
     * and reports it.
     */
    private void drift(List<SimPacket> out) {
        List<Point> candidates = select("analog", false, true);
        if (candidates.isEmpty()) return;
        Point p = candidates.get(rng.nextInt(candidates.size()));
        double ds = p.number("step", 0.5);
        // Missing min or max leave the value effectively unbounded.
        double lo = p.number("min", -1e9);
        double hi = p.number("max", 1e9);
        double v = p.value;
        // Re-drawn until it moves (up to 50 tries), so a drift tick
        // normally reports a changed value.
        for (int i = 0; i < 50 && v == p.value; i++) {
            // For example, at 21.3 with step 0.5 a draw of 0.2 gives 21.5; a clamped or zero move
            // repeats the draw, and after 50 failures the unchanged value is reported.
            v = round1(Math.min(hi, Math.max(lo, p.value + round1(uniform(-ds, ds)))));
        }
        p.value = v;
        value(p, false, out);
    }

    /**
     * Changes one random point of the given kind; with none of that kind, the tick falls back to a
     * drift.
     */
    private void flip(String kind, List<SimPacket> out) {
        List<Point> candidates = select(kind, false, false);
        if (candidates.isEmpty()) { drift(out); return; }
        Point p = candidates.get(rng.nextInt(candidates.size()));
        if ("binary".equals(kind)) {
            // Binary points toggle, treating any nonzero value as on.
            p.value = p.value != 0 ? 0 : 1;
        } else {
            // The pick skips the current value, so a flip always changes the state when that value
            // lies within 1..states. For example, with states 3 and value 2, next is 1 or 2: 1 is
            // below the value and is taken, while 2 becomes min(3, 3) = 3.
            int next = 1 + rng.nextInt(Math.max(1, p.states - 1));
            p.value = next >= p.value ? Math.min(p.states, next + 1) : next;
        }
        value(p, false, out);
    }

    /**
     * Emulates the BACnet device side on a loopback UDP port: answers
     * Who-Is, ReadProperty and SubscribeCOV, and sends COV notifications
     * as values change. Without {@code --controller} every scenario device
     * is a routed unit on network 1; with it, the first device answers
     * directly under the given number.
     */
    public static final class Responder {
        /**
         * Network number that routed units report and that routed requests must target.
         */
        private static final int NET = 1;
        private final BuildingSimulator sim;
        private final java.net.DatagramSocket socket;

        private static final class Unit {   // -- a remote controller
            int number;                     // what I-Am and DeviceIdentifier carry
            int configDevice;               // which scenario device to evolve
            byte[] sadr;                    // null = not routed, answers directly
            String name;
        }

        private static final class Sub {    // -- one active COV subscription
            java.net.SocketAddress to;
            long processId;
            Unit unit;
            Point point;
            long expires;
        }

        /**
         * Units in scenario order; when routed, their one-byte addresses are 1, 2, 3… in this
         * order.
         */
        private final List<Unit> units = new ArrayList<>();
        /**
         * Active COV subscriptions keyed by requester, process id, unit and object, so repeating a
         * subscription replaces the existing one.
         */
        private final Map<String, Sub> subs = new LinkedHashMap<>();
        /**
         * Arrival times of confirmed requests only, which requestTimes() exposes as a copy.
         */
        private final List<Long> requestTimes = new ArrayList<>();
        /**
         * Read by both worker threads without the lock; close() sets it to stop their loops.
         */
        private volatile boolean closed;
        private boolean refuseCov;
        /**
         * 0 disables the limit; a positive value aborts whole-array reads longer than this.
         */
        private int maxListReply;
        private int cancels;
        private String vendorName = "BBTA Simulator";
        private String model = "Java responder";
        private String serial;

        /**
         * Builds its own non-broadcast simulator, one Unit per scenario device (or a single Unit
         * when a controller number is given), and binds a UDP socket on the loopback address.
         */
        public Responder(Map<String, Object> config, long seed, int port,
                         Integer controller) throws java.io.IOException {
            sim = new BuildingSimulator(config, seed, false);
            for (int device : sim.devices) {
                Unit u = new Unit();
                u.configDevice = device;
                // `--controller` replaces the device's own instance number
                // and turns off routing.
                u.number = controller != null ? controller : device;
                // Routed units get single-byte addresses by position; for example, the second
                // device gets address 2.
                u.sadr = controller == null
                        ? new byte[]{(byte) (units.size() + 1)} : null;
                u.name = sim.names.get(device);
                units.add(u);
                if (controller != null) break;   // one controller = one Unit
            }
            socket = new java.net.DatagramSocket(new InetSocketAddress(
                    java.net.InetAddress.getLoopbackAddress(), port));
        }

        /**
         * The actually bound port, which differs from the requested one when 0 was requested.
         */
        public int port() { return socket.getLocalPort(); }
        public synchronized void refuseCov(boolean refuse) { refuseCov = refuse; }
        public synchronized void maxListReply(int max) { maxListReply = max; }
        public synchronized void identity(String vendorName, String model, String serial) {
            this.vendorName = vendorName != null ? vendorName : this.vendorName;
            this.model = model != null ? model : this.model;
            this.serial = serial != null ? serial : this.serial;
        }
        public synchronized List<Long> processIds() {
            List<Long> out = new ArrayList<>();
            for (Sub s : subs.values()) out.add(s.processId);
            return out;
        }
        public synchronized int subscriptions() { return subs.size(); }
        public synchronized int cancels() { return cancels; }
        public synchronized List<Long> requestTimes() { return new ArrayList<>(requestTimes); }

        /**
         * Changes the name of every point with this type name and instance, across all devices, so
         * later object-name reads return it.
         */
        public synchronized void rename(String typeName, int instance, String name) {
            for (Point p : sim.points)
                if (p.typeName.equals(typeName) && p.instance == instance)
                    p.name = name;
        }

        /**
         * Starts two daemon threads: one receives and handles requests, the other calls tick()
         * every interval; handle and tick are synchronized, so they never run at the same time.
         */
        public void start(double intervalSeconds) {
            Thread receiver = new Thread(new Runnable() {
                @Override public void run() {
                    // The buffer is reused for every datagram; the copy below trims it to the
                    // received length before handing it on.
                    byte[] buffer = new byte[2048];
                    while (!closed) {
                        try {
                            java.net.DatagramPacket packet =
                                    new java.net.DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            handle(java.util.Arrays.copyOf(buffer, packet.getLength()),
                                    packet.getSocketAddress());
                        } catch (java.io.IOException e) {
                            // close() makes receive throw; once closed is set the thread ends, and
                            // any other I/O error just retries.
                            if (closed) return;
                        } catch (RuntimeException ignored) {
                            // a malformed request must not kill the loop
                        }
                    }
                }
            }, "bbta-responder");
            receiver.setDaemon(true);
            receiver.start();
            Thread ticker = new Thread(new Runnable() {
                @Override public void run() {
                    while (!closed) {
                        try {
                            // The first tick happens one full interval after start, not
                            // immediately.
                            Thread.sleep((long) (intervalSeconds * 1000));
                        } catch (InterruptedException e) {
                            return;
                        }
                        tick();
                    }
                }
            }, "bbta-responder-values");
            ticker.setDaemon(true);
            ticker.start();
        }

        /**
         * Closing the socket also unblocks the receiver thread waiting in receive.
         */
        public void close() { closed = true; socket.close(); }

        // -- transport ----------------------------------------------------

        private void send(java.net.SocketAddress to, byte[] apdu, Unit unit) {
            // Routed units send with network 1 and their own one-byte address as the source, so
            // replies name the unit that answered; send failures are dropped.
            byte[] packet = Codec.encodeUnicast(apdu, null, null,
                    unit.sadr == null ? null : NET, unit.sadr);
            try {
                socket.send(new java.net.DatagramPacket(packet, packet.length, to));
            } catch (java.io.IOException ignored) {
            }
        }

        /** One value-drift tick; notifies subscribers whose point changed. */
        private synchronized void tick() {
            // Snapshots every point value before the step so that only subscriptions whose point
            // actually changed are notified.
            double[] before = new double[sim.points.size()];
            for (int i = 0; i < before.length; i++) before[i] = sim.points.get(i).value;
            sim.step();
            long now = System.currentTimeMillis();
            for (java.util.Iterator<Sub> it = subs.values().iterator(); it.hasNext();) {
                Sub sub = it.next();
                // Expired subscriptions are removed here, on a tick, rather than when they lapse.
                if (now >= sub.expires) { it.remove(); continue; }
                if (sub.point.value != before[sim.points.indexOf(sub.point)])
                    notify(sub);
            }
        }

        private void notify(Sub sub) {
            Point p = sub.point;
            // An unlimited subscription reports 0 seconds remaining; otherwise the whole seconds
            // left, never below 0.
            long remaining = sub.expires == Long.MAX_VALUE ? 0
                    : Math.max(0, (sub.expires - System.currentTimeMillis()) / 1000);
            send(sub.to, Codec.encodeCov(sub.processId, sub.unit.number,
                    p.objectType, p.instance, remaining, p.typed(),
                    new boolean[]{p.alarmState != 0, false, false, false},
                    false, 0, 5), sub.unit);
        }

        // -- the server's end of the exchange ------------------------------

        private synchronized void handle(byte[] data, java.net.SocketAddress from) {
            // Dispatches one datagram: unparsable frames are ignored, unconfirmed Who-Is gets I-Am
            // replies, and confirmed requests are routed to a unit and answered with an ack,
            // error, reject or abort.
            Codec.Frame f = Codec.parseFrame(data);
            if (f == null) return;
            if (f.pdu == 1) {  // unconfirmed
                if (f.service == 8) {  // who-is
                    Long low = null, high = null;
                    try {
                        Codec.Cursor cur = new Codec.Cursor(f.nodes());
                        low = cur.optionalUnsigned(0);
                        high = cur.optionalUnsigned(1);
                    } catch (Codec.DecodeException e) {
                        return;
                    }
                    // Every unit in range answers; without a range, all do.
                    for (Unit u : units) {
                        // The range filter applies only when both bounds are present; a single
                        // bound alone lets every unit answer.
                        if (low != null && high != null
                                && (u.number < low || u.number > high)) continue;
                        send(from, Codec.encodeIAm(u.number, 1476, 3, 999), u);
                    }
                }
                return;
            }
            // Any PDU type other than unconfirmed (1) and confirmed (0) is ignored.
            if (f.pdu != 0) return;
            requestTimes.add(System.currentTimeMillis());
            Unit unit = null;
            // In routed mode a request carrying a destination network is matched by address; a
            // request without one, or any request in controller mode, goes to the first unit.
            if (units.get(0).sadr != null && f.dnet != null) {
                // Routed request: only a unit on this network with a
                // matching one-byte address resolves.
                if (f.dnet == NET && f.dadr.length == 1)
                    for (Unit u : units)
                        unit = u.sadr[0] == f.dadr[0] ? u : unit;
            } else {
                unit = units.get(0);
            }
            if (unit == null) return;
            byte[] reply;
            try {
                // Segmented requests are never reassembled, only aborted.
                if (f.segmented) {
                    reply = Codec.encodeAbort(f.invokeId, 4);
                } else if (f.service == 12) {
                    reply = readProperty(unit, f);
                } else if (f.service == 5) {
                    reply = subscribe(unit, f, from);
                } else {
                    reply = Codec.encodeReject(f.invokeId, 9);
                }
            } catch (Codec.DecodeException | RuntimeException e) {
                // a malformed request is rejected, never propagated
                reply = Codec.encodeReject(f.invokeId, 4);
            }
            // subscribe returns null because it sends its own ack before the initial notification.
            if (reply != null) send(from, reply, unit);
        }

        /**
         * Only points of the unit's own scenario device are visible, matched by numeric object
         * type and instance.
         */
        private Point find(Unit unit, int[] oid) {
            for (Point p : sim.points)
                if (p.device == unit.configDevice
                        && p.objectType == oid[0] && p.instance == oid[1])
                    return p;
            return null;
        }

        /**
         * Returns a mutable list, so object-list reads can append the point identifiers after the
         * device entry.
         */
        private static List<Codec.Val> one(String type, Object value) {
            List<Codec.Val> out = new ArrayList<>();
            out.add(new Codec.Val(type, value));
            return out;
        }

        /**
         * Builds the ReadProperty reply: it resolves the object to the unit's device object or one
         * of its points, collects the property's values, then applies the array-index and size
         * rules.
         */
        private byte[] readProperty(Unit unit, Codec.Frame f)
                throws Codec.DecodeException {
            Codec.Cursor cur = new Codec.Cursor(f.nodes());
            int[] oid = cur.oid(0);
            int property = (int) cur.unsigned(1);
            // The optional array index, which must be present only for array properties.
            Long at = cur.optionalUnsigned(2);
            Integer index = at == null ? null : (int) (long) at;
            List<Codec.Val> values = null;
            boolean array = false;

            // The device object answers to its own number and also to 0x3FFFFF, which is rewritten
            // below so the ack carries the real number.
            if (oid[0] == 8 && (oid[1] == unit.number || oid[1] == 0x3FFFFF)) {
                oid[1] = unit.number;
                if (property == 76) {  // object-list
                    array = true;
                    // The object-list starts with the device itself, so a device with three points
                    // lists four identifiers.
                    values = one("object-identifier", new int[]{8, unit.number});
                    for (Point p : sim.points)
                        if (p.device == unit.configDevice)
                            values.add(new Codec.Val("object-identifier",
                                    new int[]{p.objectType, p.instance}));
                } else if (property == 77) {  // object-name
                    values = one("character-string", unit.name);
                } else if (property == 121) {  // vendor-name
                    values = one("character-string", vendorName);
                } else if (property == 70) {  // model-name
                    values = one("character-string", model);
                } else if (property == 44) {  // firmware-revision
                    values = one("character-string", "1.0");
                } else if (property == 372 && serial != null) {
                    values = one("character-string", serial);
                }
            } else {
                Point p = find(unit, oid);
                if (p == null)
                    return Codec.encodeError(f.invokeId, f.service, 1, 31);
                boolean analog = "analog".equals(p.kind);
                boolean binary = "binary".equals(p.kind);
                if (property == 77) {  // object-name
                    values = one("character-string", p.name);
                } else if (property == 28 && p.description != null) {
                    values = one("character-string", p.description);
                } else if (property == 117 && analog) {  // units
                    // Units are answered only for analog points, as the enumerated number of the
                    // scenario's unit string.
                    values = one("enumerated", (long) Codec.unitNumber(p.unit));
                } else if ((property == 4 || property == 46) && binary) {
                    // active/inactive-text of a binary point
                    boolean active = property == 4;
                    // The second state text is the active text and the first the inactive text;
                    // with fewer than two texts, fixed defaults are used.
                    values = one("character-string",
                            p.stateTexts.size() >= 2
                                    ? p.stateTexts.get(active ? 1 : 0)
                                    : (active ? "Active" : "Inactive"));
                } else if (property == 110 && !analog && !binary) {
                    // state-text of a multi-state point, an array
                    array = true;
                    values = new ArrayList<>();
                    for (String text : p.stateTexts)
                        values.add(new Codec.Val("character-string", text));
                } else if (property == 85) {  // present-value
                    // Present-value uses the same typing as the simulator's COV packets.
                    values = one(p.typed().type, p.typed().value);
                } else if (property == 111) {  // status-flags
                    values = one("bit-string", new boolean[]
                            {p.alarmState != 0, false, false, false});
                }
            }

            // Object-identifier and object-type are answered for the device and for every point,
            // from the resolved identifier.
            if (values == null && property == 75)  // object-identifier
                values = one("object-identifier", oid);
            else if (values == null && property == 79)  // object-type
                values = one("enumerated", (long) oid[0]);

            // Unknown property first, then an index on a non-array property.
            if (values == null) return Codec.encodeError(f.invokeId, f.service, 2, 32);
            // An index on a non-array property is an error even when the property exists.
            if (!array && index != null)
                return Codec.encodeError(f.invokeId, f.service, 2, 50);
            // A whole array longer than maxListReply (when set) is aborted
            // as if it needed segmentation.
            if (array && index == null && maxListReply > 0
                    && values.size() > maxListReply)
                return Codec.encodeAbort(f.invokeId, 4);
            if (array && index != null) {
                // Valid indexes run from 0 to the array length; negative or larger ones give an
                // error.
                if (index < 0 || index > values.size())
                    return Codec.encodeError(f.invokeId, f.service, 2, 42);
                // Index 0 returns the array length and index n the n-th element (1-based); for
                // example, with an object-list of 4, index 0 gives 4 and index 2 gives the first
                // point.
                values = index == 0 ? one("unsigned", (long) values.size())
                        : values.subList(index - 1, index);
            }
            return Codec.encodeReadPropertyAck(f.invokeId, oid[0], oid[1],
                    property, index, values);
        }

        private byte[] subscribe(Unit unit, Codec.Frame f,
                                 java.net.SocketAddress from)
                throws Codec.DecodeException {
            // Handles subscribe and cancel: the object must belong to the unit, only unconfirmed
            // notifications are accepted, and a new subscription is acknowledged and then notified
            // at once.
            Codec.Cursor cur = new Codec.Cursor(f.nodes());
            long processId = cur.unsigned(0);
            int[] oid = cur.oid(1);
            // Truly absent is not zero: both-absent cancels, so the
            // confirmed flag needs the presence-aware read.
            Long confirmed = (Long) cur.prim(2, "unsigned", false);
            // A lifetime that is absent or 0 makes the subscription unlimited.
            Long lifetime = cur.optionalUnsigned(3);
            Point p = find(unit, oid);
            if (p == null)
                return Codec.encodeError(f.invokeId, f.service, 1, 31);
            // The requester's socket address is part of the key, so the same process id from two
            // clients gives two subscriptions.
            String key = from + "/" + processId + "/" + unit.number + "/"
                    + oid[0] + ":" + oid[1];
            // A cancel removes the subscription if one exists and is counted either way.
            if (confirmed == null && lifetime == null) {
                subs.remove(key);
                cancels++;
                return Codec.encodeSimpleAck(f.invokeId, f.service);
            }
            // refuseCov rejects every new subscription, and a request for confirmed notifications
            // is always refused.
            if (refuseCov || (confirmed != null && confirmed != 0))
                return Codec.encodeError(f.invokeId, f.service, 5, 45);
            Sub sub = new Sub();
            sub.to = from;
            sub.processId = processId;
            sub.unit = unit;
            sub.point = p;
            // For example, a lifetime of 60 expires 60,000 ms after this request.
            sub.expires = lifetime == null || lifetime == 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + lifetime * 1000;
            subs.put(key, sub);
            send(from, Codec.encodeSimpleAck(f.invokeId, f.service), unit);
            // the initial notification follows the ack
            notify(sub);
            return null;
        }
    }

    /**
     * The scenario as PARSED DATA. With no {@code configPath} the JAR's
     * bundled {@code sample_building.json} scenario loads.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadConfig(String configPath) throws java.io.IOException {
        // Reads the given file, or the bundled scenario when no path is given, as UTF-8 and parses
        // it as a JSON object.
        String text;
        if (configPath != null) {
            text = new String(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get(configPath)), StandardCharsets.UTF_8);
        } else {
            try (java.io.InputStream in = BuildingSimulator.class
                    .getResourceAsStream("/sample_building.json")) {
                if (in == null) {
                    throw new java.io.IOException(
                            "sample_building.json is not in the jar; pass --config FILE");
                }
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
                text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        // A leading byte-order mark would otherwise be passed to the JSON parser.
        if (text.startsWith("\uFEFF")) text = text.substring(1);  // strip a BOM
        return (Map<String, Object>) Json.parse(text);
    }

    /** The command line of the simulator. Returns the number of packets produced. */
    public static int run(String[] args) throws java.io.IOException {
        // Parses the options and runs one of three modes: responder, replay dump or live UDP
        // streaming; it returns the packets produced (in responder mode, the count option).
        String host = "127.0.0.1";
        // Sorted sets, so duplicate ports collapse and sends and the dump destination use
        // ascending order.
        java.util.TreeSet<Integer> ports = new java.util.TreeSet<>();
        java.util.TreeSet<Integer> noisePorts = new java.util.TreeSet<>();
        long seed = 1;
        double interval = 1.0;
        int count = -1;
        boolean broadcast = false;
        String dump = null;
        String configPath = null;
        boolean respond = false;
        Integer controller = null;
        String vendor = null, model = null, serial = null;

        for (int i = 0; i < args.length; i++) {
            String flag = args[i];
            if ("--broadcast".equals(flag)) { broadcast = true; continue; }
            if ("--respond".equals(flag)) { respond = true; continue; }
            // Every option except --broadcast and --respond takes a value.
            if (i + 1 >= args.length)
                throw new IllegalArgumentException("missing value for " + flag);
            String value = args[++i];
            if ("--host".equals(flag)) host = value;
            else if ("--port".equals(flag)) ports.addAll(PortList.parse(value));
            else if ("--ports".equals(flag)) ports.addAll(PortList.parse(value));
            else if ("--noise-ports".equals(flag))
                noisePorts.addAll(PortList.parse(value));
            else if ("--seed".equals(flag)) seed = Long.parseLong(value);
            else if ("--interval".equals(flag)) interval = Double.parseDouble(value);
            else if ("--count".equals(flag)) count = Integer.parseInt(value);
            else if ("--dump".equals(flag)) dump = value;
            else if ("--config".equals(flag)) configPath = value;
            else if ("--controller".equals(flag)) controller = Integer.parseInt(value);
            else if ("--vendor-name".equals(flag)) vendor = value;
            else if ("--model".equals(flag)) model = value;
            else if ("--serial".equals(flag)) serial = value;
            else throw new IllegalArgumentException("unknown option " + flag);
        }

        // Responder mode needs exactly one port; the other modes' outputs and the dump are
        // ignored.
        if (respond) {
            if (ports.size() != 1)
                throw new IllegalArgumentException("--respond needs one --port N");
            Responder responder = new Responder(loadConfig(configPath), seed,
                    ports.first(), controller);
            responder.identity(vendor, model, serial);
            // Prints the bound port on its own line and flushes it so a process waiting on
            // standard output can read it before traffic starts.
            System.out.println("PORT=" + responder.port());
            System.out.flush();
            responder.start(interval);
            // With a count, the responder runs for count × interval seconds, for example 10 × 0.5
            // = 5 seconds; without one it runs until interrupted.
            long end = count < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + (long) (count * interval * 1000);
            try {
                while (System.currentTimeMillis() < end) Thread.sleep(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            responder.close();
            return count < 0 ? 0 : count;
        }

        if (ports.isEmpty() && noisePorts.isEmpty())
            throw new IllegalArgumentException(
                    "no UDP port given: pass --ports LIST (and / or --noise-ports LIST)");
        if (dump != null && ports.isEmpty())
            throw new IllegalArgumentException("--dump needs --ports");
        // A dump without --count writes 200 packets.
        if (count < 0 && dump != null) count = 200;

        BuildingSimulator sim = new BuildingSimulator(loadConfig(configPath),
                seed, broadcast);
        long stepMillis = (long) (interval * 1000);
        int produced = 0;

        // Dump mode never touches the network: each packet becomes one line stamped with the
        // pinned simulated time, and the time advances by one interval per step.
        if (dump != null) {
            long time = System.currentTimeMillis();
            try (java.io.Writer out = new OutputStreamWriter(
                    java.nio.file.Files.newOutputStream(java.nio.file.Paths.get(dump)),
                    StandardCharsets.UTF_8)) {
                out.write("# bbta replay file: <epoch_ms> <src_ip>:<src_port> "
                        + "<dst_ip>:<dst_port> <hex>\n");
                sim.setClock(time);
                List<SimPacket> packets = sim.start();
                // A step's batch is cut off mid-way once count packets are written.
                while (produced < count) {
                    for (SimPacket packet : packets) {
                        if (produced >= count) break;
                        produced++;
                        // The source is the device's scenario address and the destination is the
                        // host and the lowest configured port.
                        out.write(time + " " + sim.address(packet.device) + " "
                                + host + ":" + ports.first() + " "
                                + Codec.hex(packet.payload) + "\n");
                        System.out.println("#" + produced + " device "
                                + packet.device + " " + packet.text);
                    }
                    time += stepMillis;
                    sim.setClock(time);
                    packets = sim.step();
                }
            }
            return produced;
        }

        java.net.InetAddress target = java.net.InetAddress.getByName(host);
        Map<Integer, java.net.DatagramSocket> sockets = new LinkedHashMap<>();
        try {
            // One socket per device so that each controller's packets come from a distinct client
            // port.
            for (int device : sim.devices()) {
                // Each controller sends from its own client port.
                java.net.DatagramSocket socket = new java.net.DatagramSocket();
                socket.setBroadcast(broadcast);
                sockets.put(device, socket);
            }
            // Noise gets its own client port and its own random stream.
            java.util.Random noiseRng = new java.util.Random(seed ^ 0x5DEECE66DL);
            java.net.DatagramSocket noiseSocket = new java.net.DatagramSocket();
            sockets.put(-1, noiseSocket);
            // With only noise ports the simulator is never started or stepped, and each round
            // sends noise only.
            List<SimPacket> packets = ports.isEmpty()
                    ? new ArrayList<SimPacket>() : sim.start();
            long rounds = 0;
            while (count < 0 || produced < count) {
                for (SimPacket packet : packets) {
                    if (count >= 0 && produced >= count) break;
                    produced++;
                    // Each packet goes to every configured port but counts once toward --count.
                    for (int port : ports)
                        sockets.get(packet.device).send(new java.net.DatagramPacket(
                                packet.payload, packet.payload.length, target, port));
                    System.out.println("#" + produced + " device " + packet.device
                            + " " + packet.text);
                }
                // --noise-ports: three noise payloads per round to each port.
                for (int port : noisePorts)
                    for (int i = 0; i < 3; i++) {
                        // The running index makes every fourth noise payload, across rounds, a
                        // header-like one.
                        byte[] noise = noisePayload(noiseRng, rounds * 3 + i);
                        noiseSocket.send(new java.net.DatagramPacket(
                                noise, noise.length, target, port));
                    }
                rounds++;
                // In noise-only mode each round counts as one produced unit, so --count limits the
                // number of rounds.
                if (ports.isEmpty()) produced++;  // noise rounds count toward --count
                if (count >= 0 && produced >= count) break;
                // An interrupted sleep ends the loop, and the finally block still closes every
                // socket.
                try { Thread.sleep(stepMillis); } catch (InterruptedException ignored) { break; }
                packets = ports.isEmpty() ? packets : sim.step();
            }
        } finally {
            for (java.net.DatagramSocket socket : sockets.values()) socket.close();
        }
        return produced;
    }

    /**
     * A random noise payload, used only in --noise-ports mode.
     * About 1 in 4 crafts a BACnet/IP header (0x81 + a wrong length).
     */
    static byte[] noisePayload(java.util.Random rng, long index) {
        // Random length from 8 to 63 bytes, filled with random bytes.
        byte[] payload = new byte[8 + rng.nextInt(56)];
        rng.nextBytes(payload);
        // Indexes 3, 7, 11… get a BACnet/IP-style header whose length field claims more bytes than
        // were sent.
        if (index % 4 == 3) {
            payload[0] = (byte) 0x81;
            payload[1] = 0x0A;
            payload[2] = 0x00;
            // Length a little too long.
            payload[3] = (byte) (payload.length + 1 + rng.nextInt(5));
            payload[4] = 0x01;
            payload[5] = 0x00;
        } else if ((payload[0] & 0xFF) == 0x81 || (payload[0] & 0xFF) == 0x82) {
            payload[0] = 0x55;  // plain noise never starts like a BACnet/IP header
        }
        return payload;
    }

    /** Standalone entry point. */
    public static void main(String[] args) {
        // Invalid options, including malformed numbers (NumberFormatException is an
        // IllegalArgumentException), print the usage and exit with 2; I/O failures exit with 1.
        try {
            run(args);
        } catch (IllegalArgumentException e) {
            System.err.println("simulator: " + e.getMessage());
            System.err.println("usage: --host 127.0.0.1 --ports LIST [--noise-ports LIST] --seed 7 "
                    + "--interval 1 [--count N] [--broadcast] [--dump FILE] [--config FILE]\n"
                    + "       --respond --port N [--controller NUMBER] [--vendor-name TEXT] "
                    + "[--model TEXT] [--serial TEXT] [--interval 1] [--count STEPS] [--seed 7] "
                    + "[--config FILE]");
            System.exit(2);
        } catch (java.io.IOException e) {
            System.err.println("simulator: " + e);
            System.exit(1);
        }
    }
}
