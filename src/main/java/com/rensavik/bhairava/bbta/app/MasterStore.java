package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The master list of controllers and points. Every controller and point heard
 * on the network gets a row here, which people then name and place.
 */
public final class MasterStore {

    /**
     * The first packet stores packets 1 and first_seen. Later packets add one and move last_seen
     * on. An empty value keeps the previous last_value.
     */
    static final String TOUCH_SEEN = "INSERT INTO seen (controller, point_type, point_instance, first_seen,"
            + " last_seen, packets, last_value, last_kind) VALUES (?, ?, ?, ?, ?, 1, ?, ?)"
            + " ON CONFLICT(controller, point_type, point_instance) DO UPDATE SET"
            + " last_seen = excluded.last_seen, packets = packets + 1, last_kind = excluded.last_kind,"
            + " last_value = CASE WHEN excluded.last_value = '' THEN last_value ELSE excluded.last_value END";

    /**
     * One row per address; a later answer replaces the controller and the time.
     */
    static final String LEARN = "INSERT INTO controllers (address, controller, learned_at) VALUES (?, ?, ?)"
            + " ON CONFLICT(address) DO UPDATE SET controller = excluded.controller,"
            + " learned_at = excluded.learned_at";

    /** A controller in the list. */
    public static final class Controller {
        /**
         * The key the controller is filed under: its own number, or REGISTRY_BASE plus its
         * registry number.
         */
        public int number;
        /** The registry number, when the controller has reported one. */
        public Integer registryId;
        /** The number the controller reports for itself. */
        public Integer reported;
        /** Maker and model as the controller describes itself. */
        public String maker = "";
        public String model = "";
        public String serial = "";
        public String firmware = "";
        /** What the controller calls itself, kept even when we name it otherwise. */
        public String ownName = "";
        public String name = "";
        public String system = "";
        public String floor = "";
        public String address = "";
        public long firstSeen;
        public long testAt;
        public String testStatus = "";
        public String foundBy = "";
        public boolean attached;
        public long lastSeen;
        /**
         * Packets counted since the last flush; flushHeard adds them to the stored count and
         * zeroes them.
         */
        long newPackets;
        /** Set when the controller must be written on the next flush even without new packets. */
        boolean changed;
    }

    /** The name, system and floor shown for a point. */
    public static final class Named {
        public String name = "";
        /** Whether the point has a name of its own rather than one made up from its
         *  controller and number. */
        public boolean named;
        public String system = "";
        public String floor = "";
    }

    private final Db db;

    /** Controllers that report a registry number are filed under this plus that
     *  number; smaller keys are the controllers' own numbers. */
    public static final int REGISTRY_BASE = 1000000000;

    /** The key a controller with the given registry number is filed under. */
    public static int keyOf(int registryId) {
        // Example: registry 42 gives key 1000000042. Registry numbers above 1147483647 overflow
        // the int and give a negative key, which isRegistry does not count as a registry key.
        return REGISTRY_BASE + registryId;
    }

    public static boolean isRegistry(int key) {
        // Controllers' own numbers must stay below REGISTRY_BASE, or they would be read as
        // registry keys.
        return key >= REGISTRY_BASE;
    }

    public static int registryId(int key) {
        return key - REGISTRY_BASE;
    }

    /** How a controller key is shown: a registry key as "r" plus its registry
     *  number, any other key as its number. */
    public static String deviceRef(int key) {
        // Example: key 1000000042 is shown as "r42", key 17 as "17".
        return isRegistry(key) ? "r" + registryId(key) : String.valueOf(key);
    }

    /**
     * Concurrent maps let the unlocked heard* methods and readers work alongside the synchronized
     * reloads.
     */
    private final Map<String, MasterEntry> byKey = new ConcurrentHashMap<>();
    private final Map<Integer, Controller> controllers = new ConcurrentHashMap<>();
    /** Address to the controller last heard answering there. */
    private final Map<String, Integer> learned = new ConcurrentHashMap<>();
    /** Addresses written in the master list to the controller their points belong to. */
    private final Map<String, Integer> masterAddresses = new ConcurrentHashMap<>();
    /**
     * It starts as a no-op, so it can be run before any listener is set. Being volatile, a
     * listener set on one thread is seen by the others.
     */
    private volatile Runnable onNamesChanged = () -> {
    };
    /**
     * Null means it must be rebuilt on the next pointAttached.
     */
    private volatile Set<String> attachedCache;

    /** Named places and the floor each place on the network is placed on. */
    public final Places places;

    /** Photographs against the list's entries. */
    public final Photos photos;

    /**
     * Bumped on each reload and on each pointInfo update. descriptionCounts compares against it to
     * see whether to recount.
     */
    private volatile int masterVersion;

    public MasterStore(Db db) {
        this.db = db;
        this.photos = new Photos(db);
        // Floors set through the places are written back onto the sensor and controller rows
        // through writeFloor.
        this.places = new Places(db, this::writeFloor);
        // A change to places renames what stands under them, so reload and tell the listener.
        places.onChange(() -> {
            reload();
            onNamesChanged.run();
        });
        reload();
        // Learned addresses are read once here. reload does not reread them, so changes made by
        // learn stay in memory.
        this.db.each("SELECT address, controller FROM controllers", rs -> {
            try {
                learned.put(rs.getString(1), rs.getInt(2));
            } catch (SQLException e) {
                // The row callback cannot throw a checked exception, so the SQLException is
                // wrapped.
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** Tells the listener that names have changed. */
    public void namesChanged() {
        onNamesChanged.run();
    }

    /** Sets the single listener called when names change. */
    public void onNamesChanged(Runnable r) {
        this.onNamesChanged = r;
    }

    private static MasterEntry fromResult(ResultSet rs) {
        try {
            MasterEntry e = new MasterEntry();
            e.id = rs.getLong("id");
            e.controller = rs.getInt("controller");
            e.pointType = rs.getString("point_type");
            e.pointInstance = rs.getInt("point_instance");
            e.name = rs.getString("name");
            e.system = rs.getString("system");
            e.floor = rs.getString("floor");
            e.path = rs.getString("path");
            e.address = rs.getString("address");
            e.namedBy = rs.getString("named_by");
            e.unit = rs.getString("unit");
            e.stateTexts = rs.getString("state_texts");
            // The join aliases s.controller as heard, which is null when no seen row matched.
            e.heard = rs.getObject("heard") != null;
            return e;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** Rereads points and controllers from the database, keeping packet counts not yet flushed. */
    public synchronized void reload() {
        this.attachedCache = null;
        Map<String, MasterEntry> fresh = new HashMap<>();
        Map<String, Integer> addresses = new HashMap<>();
        db.each("SELECT m.*, s.controller AS heard FROM master m"
                + " LEFT JOIN seen s ON s.controller = m.controller"
                + " AND s.point_type = m.point_type AND s.point_instance = m.point_instance", rs -> {
            MasterEntry e = fromResult(rs);
            fresh.put(e.key(), e);
            if (!e.address.isEmpty()) addresses.put(e.address, e.controller);
        });
        // The maps are trimmed and refilled rather than swapped, so unlocked readers never see
        // them empty. Entries gone from the database are dropped, and fresh objects replace the
        // old ones, so a MasterEntry held elsewhere stops being updated.
        byKey.keySet().retainAll(fresh.keySet());
        byKey.putAll(fresh);
        masterAddresses.keySet().retainAll(addresses.keySet());
        masterAddresses.putAll(addresses);
        Map<Integer, Controller> list = new HashMap<>();
        db.each("SELECT controller, name, system, floor, address, last_seen,"
                + " registry_id, reported, maker, model, serial, firmware, own_name,"
                + " first_seen, test_at, test_status, found_by, attached FROM controller_names", rs -> {
            try {
                Controller c = new Controller();
                c.number = rs.getInt(1);
                c.name = rs.getString(2);
                c.system = rs.getString(3);
                c.floor = rs.getString(4);
                c.address = rs.getString(5);
                c.lastSeen = rs.getLong(6);
                c.registryId = rs.getObject(7) == null ? null : rs.getInt(7);
                c.reported = rs.getObject(8) == null ? null : rs.getInt(8);
                c.maker = rs.getString(9);
                c.model = rs.getString(10);
                c.serial = rs.getString(11);
                c.firmware = rs.getString(12);
                c.ownName = rs.getString(13);
                c.firstSeen = rs.getLong(14);
                c.testAt = rs.getLong(15);
                c.testStatus = rs.getString(16);
                c.foundBy = rs.getString(17);
                c.attached = rs.getInt(18) != 0;
                list.put(c.number, c);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        this.masterVersion++;
        // Packet counts accumulate between flushes and a reload must not erase them.
        controllers.keySet().retainAll(list.keySet());
        for (Controller c : list.values()) {
            Controller old = controllers.get(c.number);
            if (old != null) {
                c.newPackets = old.newPackets;
                c.changed = old.changed;
                // A later time heard in memory but not yet flushed must win over the stored one.
                c.lastSeen = Math.max(c.lastSeen, old.lastSeen);
                // A stored first_seen of 0 means none, so the one in memory is kept.
                c.firstSeen = c.firstSeen == 0 ? old.firstSeen : c.firstSeen;
            }
            controllers.put(c.number, c);
        }
    }

    public void each(Consumer<MasterEntry> consumer) {
        db.each("SELECT m.*, s.controller AS heard FROM master m"
                + " LEFT JOIN seen s ON s.controller = m.controller"
                + " AND s.point_type = m.point_type AND s.point_instance = m.point_instance"
                + " ORDER BY m.controller, m.point_type, m.point_instance", rs -> consumer.accept(fromResult(rs)));
    }

    /** The list entry for a point, or null. */
    public MasterEntry resolve(int controller, String pointType, int pointInstance) {
        return byKey.get(MasterEntry.key(controller, pointType, pointInstance));
    }

    public List<Controller> all() {
        List<Controller> out = new ArrayList<>(controllers.values());
        // Sorted by key, so registry controllers come after the own-numbered ones.
        out.sort((a, b) -> Integer.compare(a.number, b.number));
        return out;
    }

    /** The controllers filed under common event keys, sorted by number. */
    public List<Controller> foundByProtocol() {
        List<Controller> out = new ArrayList<>();
        for (Map.Entry<Integer, Controller> e : controllers.entrySet()) {
            if (CommonEvents.isCommonKey(e.getKey())) out.add(e.getValue());
        }
        out.sort((a, b) -> Integer.compare(a.number, b.number));
        return out;
    }

    public Controller controller(int number) {
        return controllers.get(number);
    }

    public int size() {
        return byKey.size();
    }

    /** The fallback name for a point: its controller reference, point type and number. */
    public static String neutral(int controller, String pointType, int pointInstance) {
        return "Controller " + deviceRef(controller) + ", " + PointTypes.plain(pointType) + " " + pointInstance;
    }

    /** The registry numbers of the known controllers, sorted. */
    public List<Integer> registryIds() {
        List<Integer> out = new ArrayList<>();
        for (Controller c : controllers.values()) if (c.registryId != null) out.add(c.registryId);
        Collections.sort(out);
        return out;
    }


    /** A controller's name, or its reference when it has none. */
    public String label(int key) {
        Controller c = controllers.get(key);
        // An unknown controller and one without a name both show as "Controller " plus its
        // reference.
        return c == null || c.name.isEmpty() ? "Controller " + deviceRef(key) : c.name;
    }

    /** The name, system and floor shown for a point, falling back to its controller's. */
    public Named name(int controller, String pointType, int pointInstance) {
        Named n = new Named();
        MasterEntry e = resolve(controller, pointType, pointInstance);
        Controller c = controllers.get(controller);
        n.named = e != null && !e.name.isEmpty();
        // An unnamed point on a named registry controller is called after that controller.
        n.name = n.named ? e.name
                : isRegistry(controller) && c != null && !c.name.isEmpty()
                ? c.name + ", " + PointTypes.plain(pointType) + " " + pointInstance
                : neutral(controller, pointType, pointInstance);
        // The point's own system and floor win; the controller's are used only when the point's
        // are empty, and "" when there is neither.
        n.system = e == null || e.system.isEmpty() ? c == null ? "" : c.system : e.system;
        n.floor = e == null || e.floor.isEmpty() ? c == null ? "" : c.floor : e.floor;
        return n;
    }

    /** Notes which controller answers at an address, reporting whether that changed. */
    public boolean learn(String address, int controller) {
        // Compared as int after unboxing. Returns true the first time an address is seen and
        // whenever another controller answers there. Only memory changes here.
        Integer known = learned.put(address, controller);
        return known == null || known != controller;
    }

    /** Finds the controller for an address: the learned ip:port first, then the
     *  master list's ip:port, then its bare ip. */
    public Integer controllerAt(String ip, int port) {
        String full = ip + ":" + port;
        // Addresses are keyed as "ip:port". The bare ip is tried last, for master list rows
        // written without a port.
        Integer c = learned.get(full);
        if (c == null) c = masterAddresses.get(full);
        if (c == null) c = masterAddresses.get(ip);
        return c;
    }

    /** Notes a packet from a controller, adding the controller when it is new. */
    public void heardController(int number, String address, long now) {
        Controller c = controllers.get(number);
        // A new controller is marked changed so the next flush writes its row.
        if (c == null) {
            c = new Controller();
            c.number = number;
            c.changed = true;
            controllers.put(number, c);
        }
        c.lastSeen = now;
        c.newPackets++;
        // A null or empty address keeps the one already known.
        if (address != null && !address.isEmpty() && !address.equals(c.address)) {
            c.address = address;
        }
    }

    /** Notes a packet from a controller that reported its registry number, filing it under that number. */
    public void heardRegistry(int registryId, Integer reported, String address, long now) {
        int key = keyOf(registryId);
        heardController(key, address, now);
        // heardController has just put the entry, so it is present here.
        Controller c = controllers.get(key);
        c.registryId = registryId;
        // A null reported number leaves the one already known.
        if (reported != null && !reported.equals(c.reported)) {
            c.reported = reported;
            c.changed = true;
        }
    }

    /**
     * Own-number controllers get NULL in registry_id.
     */
    private static Object registryOf(int controller) {
        return isRegistry(controller) ? registryId(controller) : null;
    }

    /** Marks a point as heard, creating an empty row for it when it is new. */
    public void heardPoint(Db.Tx t, int controller, String pointType, int pointInstance,
                           long now) throws SQLException {
        // Only the master row and the heard flag change here; seen rows are written elsewhere.
        String key = MasterEntry.key(controller, pointType, pointInstance);
        MasterEntry e = byKey.get(key);
        if (e == null) {
            e = new MasterEntry();
            e.controller = controller;
            e.pointType = pointType;
            e.pointInstance = pointInstance;
            e.id = t.insert("INSERT OR IGNORE INTO master"
                    + " (controller, point_type, point_instance, name, system, floor, path, address,"
                    + " updated_at, named_by, created_at, registry_id, unit, state_texts)"
                    + " VALUES (?, ?, ?, ?, '', '', '', '', ?, ?, ?, ?, ?, ?)",
                    controller, pointType, pointInstance, "", now, "", now, registryOf(controller), "", "");
            byKey.put(key, e);
        }
        // heard is set in memory only; a reload takes it again from the seen join.
        e.heard = true;
    }

    /** Stores the name, unit and state texts a controller gives for a point.
     *  A name from the controller replaces the stored one only when that is empty,
     *  came from the controller too, or the point has aliases. */
    public void pointInfo(Db.Tx t, int controller, String pointType, int pointInstance,
                          String name, String unit, String stateTexts, long now) throws SQLException {
        String key = MasterEntry.key(controller, pointType, pointInstance);
        String given = text(name);
        MasterEntry e = byKey.get(key);
        if (e == null) {
            e = new MasterEntry();
            e.controller = controller;
            e.pointType = pointType;
            e.pointInstance = pointInstance;
            e.name = given;
            e.namedBy = given.isEmpty() ? "" : "controller";
            e.unit = text(unit);
            e.stateTexts = text(stateTexts);
            e.id = t.insert("INSERT OR IGNORE INTO master"
                            + " (controller, point_type, point_instance, name, system, floor, path, address,"
                            + " updated_at, named_by, created_at, registry_id, unit, state_texts)"
                            + " VALUES (?, ?, ?, ?, '', '', '', '', ?, ?, ?, ?, ?, ?)",
                    controller, pointType, pointInstance, e.name, now, e.namedBy, now,
                    registryOf(controller), e.unit, e.stateTexts);
            byKey.put(key, e);
            // A new row returns here before masterVersion is bumped below.
            return;
        }
        masterVersion++;
        // An empty given name never clears a name. A name typed by hand or read from a file gives
        // way to the controller's only when the point has aliases.
        if (!given.isEmpty() && (e.name.isEmpty() || "controller".equals(e.namedBy) || !Aliases.get(db, "s", e.id).isEmpty())) {
            e.name = given;
            e.namedBy = "controller";
        }
        // Unit and state texts are always replaced, even by empty ones.
        e.unit = text(unit);
        e.stateTexts = text(stateTexts);
        t.exec("UPDATE master SET name = ?, named_by = ?, unit = ?, state_texts = ?, updated_at = ?"
                        + " WHERE id = ?",
                e.name, e.namedBy, e.unit, e.stateTexts, now, e.id);
    }

    /** A name made from a controller's model and its own name, leaving out either
     *  when the other already contains it. */
    static String prefill(String model, String ownName) {
        // Compared without regard to case. Examples: model "X200" and own name "X200 Boiler" give
        // "X200 Boiler"; "X200" and "Boiler" give "X200 Boiler"; an empty model gives the own
        // name.
        String m = text(model);
        String o = text(ownName);
        if (m.isEmpty() || o.toLowerCase().contains(m.toLowerCase())) return o.isEmpty() ? m : o;
        if (o.isEmpty() || m.toLowerCase().contains(o.toLowerCase())) return m;
        return m + " " + o;
    }

    /** Stores what a registry controller says about itself and names it when it
     *  still has no name or only an automatic one. Returns false when nothing changed. */
    public synchronized boolean register(int registryId, Integer reported, String address,
                           String maker, String model, String serial, String firmware, String ownName) {
        int key = keyOf(registryId);
        long heard = System.currentTimeMillis();
        Controller c = controllers.get(key);
        String name = autoName(key, model, ownName);
        // Only a name that is empty or automatic is ever replaced. A name typed by someone stays.
        boolean rename = c != null && autoNamed(c) && !c.name.equals(name);
        // When nothing the controller reports has changed, the write is skipped, but same-named
        // controllers are still merged.
        if (c != null && c.registryId != null && Objects.equals(c.reported, reported)
                && c.maker.equals(text(maker)) && c.model.equals(text(model))
                && c.serial.equals(text(serial)) && c.firmware.equals(text(firmware))
                && c.ownName.equals(text(ownName))
                && (text(address).isEmpty() || c.address.equals(text(address)))
                && (!c.name.isEmpty() || name.isEmpty()) && !rename) {
            absorbSameController(key);
            return false;
        }
        // The last parameter (1 when rename) lets an automatic name be replaced. Otherwise the
        // name is only set while empty. An empty address keeps the stored one, and first_seen is
        // only set while it is 0.
        db.update("INSERT INTO controller_names"
                        + " (controller, name, system, floor, address, first_seen, last_seen, packets,"
                        + " registry_id, reported, maker, model, serial, firmware, own_name)"
                        + " VALUES (?, ?, '', '', ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT(controller) DO UPDATE SET"
                        + " address = CASE WHEN excluded.address = '' THEN address ELSE excluded.address END,"
                        + " registry_id = excluded.registry_id, reported = excluded.reported,"
                        + " maker = excluded.maker, model = excluded.model, serial = excluded.serial,"
                        + " firmware = excluded.firmware, own_name = excluded.own_name,"
                        + " name = CASE WHEN name = '' OR ? = 1 THEN excluded.name ELSE name END,"
                        + " first_seen = CASE WHEN first_seen = 0 THEN excluded.first_seen ELSE first_seen END,"
                        + " last_seen = MAX(last_seen, excluded.last_seen)",
                key, name, text(address), heard, heard, registryId, reported, text(maker), text(model),
                text(serial), text(firmware), text(ownName), rename ? 1 : 0);
        // The reload comes before the merges, because they compare maker, model, own name and
        // reported number read from the controllers map.
        reload();
        absorbOverheard(key, reported, text(address));
        absorbSameController(key);
        Controller now = controllers.get(key);
        // Merges reload from the database. flushHeard writes the address in memory over the stored
        // one, so the given address is put back in memory here.
        if (now != null && !text(address).isEmpty()) now.address = text(address);
        onNamesChanged.run();
        return true;
    }

    /** Merges the controller heard under the reported number into the registry
     *  controller when both were heard at the same address. */
    private void absorbOverheard(int key, Integer reported, String address) {
        // A reported number in the registry range cannot be an own-number key, so it is never
        // merged.
        if (reported == null || address.isEmpty() || isRegistry(reported)) return;
        Controller old = controllers.get(reported);
        Controller now = controllers.get(key);
        if (old != null && now != null && old.registryId == null && address.equals(old.address)) {
            merge(old, now, key);
        }
    }

    /** Merges other registry controllers into this one when neither has a serial
     *  and both report the same own name, maker, model and number. */
    private void absorbSameController(int key) {
        Controller now = controllers.get(key);
        // Without a serial, the own name and reported number are what identify the controller, so
        // it needs both. Common event keys are left out on both sides.
        if (now == null || !now.serial.isEmpty()
                || now.ownName.isEmpty() || now.reported == null
                || CommonEvents.isCommonKey(key)) return;
        List<Controller> same = new ArrayList<>();
        for (Controller c : controllers.values()) {
            if (c.number != key && isRegistry(c.number) && !CommonEvents.isCommonKey(c.number)
                    && c.serial.isEmpty()
                    && now.ownName.equals(c.ownName)
                    && now.maker.equals(c.maker) && now.model.equals(c.model)
                    && now.reported.equals(c.reported)) same.add(c);
        }
        // The kept controller is read again on every pass because each merge reloads and replaces
        // the Controller objects in the map.
        for (Controller old : same) merge(old, controllers.get(key), key);
    }

    /** Moves the points, readings, places, photos and details of old onto the
     *  controller filed under key, then deletes old. */
    private void merge(Controller old, Controller now, int key) {
        int oldKey = old.number;
        // Taken before the write, from the kept controller's name as it is now.
        boolean ownName = autoNamed(now);
        db.write(t -> {
            // Places of the kept points that the old controller's points replace are dropped.
            t.exec("DELETE FROM place_links WHERE owner_kind = 's'"
                            + " AND owner_id IN (SELECT n.id FROM master n JOIN master o"
                            + " ON o.controller = ? AND o.point_type = n.point_type"
                            + " AND o.point_instance = n.point_instance WHERE n.controller = ?)",
                    oldKey, key);
            // The old rows take unit and state texts from the kept rows, and their name when they have none.
            t.exec("UPDATE master SET unit = COALESCE((SELECT n.unit FROM master n"
                            + " WHERE n.controller = ? AND n.point_type = master.point_type"
                            + " AND n.point_instance = master.point_instance), unit),"
                            + " state_texts = COALESCE((SELECT n.state_texts FROM master n"
                            + " WHERE n.controller = ? AND n.point_type = master.point_type"
                            + " AND n.point_instance = master.point_instance), state_texts),"
                            + " name = CASE WHEN name = '' THEN COALESCE((SELECT n.name FROM master n"
                            + " WHERE n.controller = ? AND n.point_type = master.point_type"
                            + " AND n.point_instance = master.point_instance), '') ELSE name END,"
                            + " named_by = CASE WHEN name = '' THEN COALESCE((SELECT n.named_by FROM master n"
                            + " WHERE n.controller = ? AND n.point_type = master.point_type"
                            + " AND n.point_instance = master.point_instance), '') ELSE named_by END"
                            + " WHERE controller = ?",
                    key, key, key, key, oldKey);
            // Kept-controller rows that clash with an old row are deleted before the move, because
            // controller, point type and instance form the conflict key and the UPDATE below would
            // otherwise hit it. The old rows survive with their ids, so their places and photos
            // stay attached.
            t.exec("DELETE FROM master WHERE controller = ? AND EXISTS (SELECT 1 FROM master o"
                            + " WHERE o.controller = ? AND o.point_type = master.point_type"
                            + " AND o.point_instance = master.point_instance)",
                    key, oldKey);
            t.exec("UPDATE master SET controller = ?, registry_id = ? WHERE controller = ?",
                    key, registryId(key), oldKey);
            // For readings it is the other way round: the kept controller's seen row wins and the
            // old one's is deleted before the rest move over.
            t.exec("DELETE FROM seen WHERE controller = ? AND EXISTS (SELECT 1 FROM seen n"
                            + " WHERE n.controller = ? AND n.point_type = seen.point_type"
                            + " AND n.point_instance = seen.point_instance)",
                    oldKey, key);
            t.exec("UPDATE seen SET controller = ? WHERE controller = ?", key, oldKey);
            // On each tree the old controller's place wins over the kept one's.
            t.exec("DELETE FROM place_links WHERE owner_kind = 'c' AND owner_id = ?"
                    + " AND EXISTS (SELECT 1 FROM place_links o WHERE o.owner_kind = 'c'"
                    + " AND o.owner_id = ? AND o.tree_id = place_links.tree_id)", key, oldKey);
            t.exec("UPDATE place_links SET owner_id = ? WHERE owner_kind = 'c' AND owner_id = ?",
                    key, oldKey);
            t.exec("UPDATE node_photos SET owner_id = ? WHERE owner_kind = 'c' AND owner_id = ?",
                    key, oldKey);
            // Details go the same way as places: when the old controller has details, the kept
            // controller's are dropped and the old ones move across.
            t.exec("DELETE FROM item_details WHERE owner_kind = 'c' AND owner_id = ?"
                    + " AND EXISTS (SELECT 1 FROM item_details o WHERE o.owner_kind = 'c'"
                    + " AND o.owner_id = ?)", key, oldKey);
            t.exec("UPDATE item_details SET owner_id = ? WHERE owner_kind = 'c' AND owner_id = ?",
                    key, oldKey);
            // Attachment carries over from either controller.
            if (old.attached) t.exec("UPDATE controller_names SET attached = 1 WHERE controller = ?", key);
            // A name given to the old controller replaces an automatic one.
            if (ownName && !old.name.isEmpty())
                t.exec("UPDATE controller_names SET name = ? WHERE controller = ?", old.name, key);
            // System, floor and found_by only fill blanks on the kept row. first_seen takes the
            // old value only when it is positive and earlier, or when the kept row has none.
            t.exec("UPDATE controller_names SET system = CASE WHEN system = '' THEN ? ELSE system END,"
                            + " floor = CASE WHEN floor = '' THEN ? ELSE floor END,"
                            + " found_by = CASE WHEN found_by = '' THEN ? ELSE found_by END,"
                            + " first_seen = CASE WHEN ? > 0 AND (first_seen = 0 OR ? < first_seen)"
                            + " THEN ? ELSE first_seen END WHERE controller = ?",
                    old.system, old.floor, old.foundBy, old.firstSeen, old.firstSeen, old.firstSeen, key);
            t.exec("DELETE FROM controller_names WHERE controller = ?", oldKey);
            t.exec("DELETE FROM controllers WHERE controller = ?", oldKey);
            return null;
        });
        // The old controller leaves memory at once, and addresses learned for it are forgotten, so
        // controllerAt falls back to the master list's addresses.
        controllers.remove(oldKey);
        learned.values().removeIf(v -> v == oldKey);
        // Places are refreshed before the reload because point and controller owners have just
        // moved.
        places.refresh();
        reload();
    }

    /** Writes the packet counts and changes collected since the last flush. */
    public void flushHeard(Db.Tx t) throws SQLException {
        // Runs in the caller's transaction. Only controllers with new packets or a pending change
        // are written.
        for (Controller c : controllers.values()) {
            if (c.newPackets == 0 && !c.changed) continue;
            long n = c.newPackets;
            c.newPackets = 0;
            c.changed = false;
            // Packets are added to the stored count, not replaced. The address, last_seen,
            // registry number and reported number come from memory; null numbers keep the stored
            // ones.
            t.exec("INSERT INTO controller_names"
                            + " (controller, name, system, floor, address, first_seen, last_seen, packets,"
                            + " registry_id, reported)"
                            + " VALUES (?, '', '', '', ?, ?, ?, ?, ?, ?)"
                            + " ON CONFLICT(controller) DO UPDATE SET"
                            + " address = excluded.address, last_seen = excluded.last_seen,"
                            + " packets = packets + excluded.packets,"
                            + " first_seen = CASE WHEN first_seen = 0 THEN excluded.first_seen ELSE first_seen END,"
                            + " registry_id = COALESCE(excluded.registry_id, registry_id),"
                            + " reported = COALESCE(excluded.reported, reported)",
                    c.number, c.address, c.lastSeen, c.lastSeen, n,
                    c.registryId, c.reported);
        }
    }

    /** Trims a text, treating null as empty. */
    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /** Adds a point by hand or changes one already there; returns a problem or null. */
    public synchronized String save(MasterEntry e) {
        // The type is normalised before the key is built, so one point typed two ways gives one
        // key.
        e.pointType = PointTypes.normalise(e.pointType);
        e.name = text(e.name);
        if (Places.nameProblem(e.name) != null) return Places.nameProblem(e.name);
        long now = System.currentTimeMillis();
        if (e.id == 0) {
            // Negative numbers and an empty type are refused; zero is allowed.
            if (e.controller < 0 || e.pointInstance < 0 || e.pointType.isEmpty()) {
                return "Give the controller number, the type of sensor and the sensor number.";
            }
            if (e.name.isEmpty()) return "Give the sensor a name.";
            // Duplicates are caught in memory before the insert, which keeps the check ahead of
            // the database's unique key.
            MasterEntry clash = byKey.get(e.key());
            if (clash != null) {
                return "This sensor is already in the list (" + (clash.name.isEmpty() ? "not yet named"
                        : clash.name) + "). Name it there.";
            }
            e.id = db.insert("INSERT INTO master (controller, point_type, point_instance, name,"
                            + " system, floor, path, address, updated_at, named_by, created_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?, '', '', ?, 'hand', ?)",
                    e.controller, e.pointType, e.pointInstance, e.name, text(e.system),
                    text(e.floor), now, now);
            // A point added by hand gets a controller row if it has none, with the registry number
            // taken from its key.
            ensureController(e.controller);
            places.floorTyped("s", e.id, text(e.floor));
        } else {
            // A changed name is marked as typed by hand; an unchanged one keeps its origin.
            int changed = db.update("UPDATE master SET name = ?, system = ?, floor = ?,"
                            + " named_by = CASE WHEN ? = '' THEN '' WHEN name = ? AND named_by <> ''"
                            + " THEN named_by ELSE 'hand' END,"
                            + " updated_at = ? WHERE id = ?",
                    e.name, text(e.system), text(e.floor), e.name, e.name, now, e.id);
            if (changed == 0) return "This sensor is no longer in the list.";
            places.floorTyped("s", e.id, text(e.floor));
        }
        reload();
        onNamesChanged.run();
        return null;
    }

    /** Makes sure the controller has a row in controller_names. */
    private void ensureController(int number) {
        db.update("INSERT OR IGNORE INTO controller_names (controller, name, system, floor,"
                        + " address, first_seen, last_seen, packets, registry_id)"
                        + " VALUES (?, '', '', '', '', 0, 0, 0, ?)",
                number, registryOf(number));
    }

    public synchronized String saveController(int number, String name, String system, String floor) {
        if (Places.nameProblem(name) != null) return Places.nameProblem(name);
        // The row is created first, so the UPDATE always has a row to change.
        ensureController(number);
        db.update("UPDATE controller_names SET name = ?, system = ?, floor = ? WHERE controller = ?",
                text(name), text(system), text(floor), number);
        places.floorTyped("c", number, text(floor));
        reload();
        onNamesChanged.run();
        return null;
    }

    /** Sets system and floor on many points at once; null leaves that field as it is. */
    public synchronized int setForPoints(List<Long> ids, String system, String floor) {
        // Null means leave the field as it is, so with both null nothing is done.
        if (ids.isEmpty() || (system == null && floor == null)) return 0;
        long now = System.currentTimeMillis();
        // All ids are updated in one transaction; the count is how many rows changed.
        int changed = db.write(t -> {
            int n = 0;
            for (Long id : ids) {
                if (system != null && floor != null) {
                    n += t.exec("UPDATE master SET system = ?, floor = ?, updated_at = ? WHERE id = ?",
                            text(system), text(floor), now, id);
                } else if (system != null) {
                    n += t.exec("UPDATE master SET system = ?, updated_at = ? WHERE id = ?",
                            text(system), now, id);
                } else {
                    n += t.exec("UPDATE master SET floor = ?, updated_at = ? WHERE id = ?",
                            text(floor), now, id);
                }
            }
            return n;
        });
        // The places follow the new floors before memory is reloaded.
        places.followFloors();
        reload();
        onNamesChanged.run();
        return changed;
    }

    /** Named points whose name starts with the prefix, ignoring case. Wildcards
     *  in the prefix are escaped, so they match only themselves. */
    public List<Map<String, Object>> startingWith(String prefix, int limit) {
        return db.query(POINTS + " WHERE m.name <> '' AND lower(m.name) LIKE ? ESCAPE '\\'"
                        + " ORDER BY m.controller, m.point_type, m.point_instance LIMIT ?",
                like(prefix) + "%", limit);
    }

    public long countStartingWith(String prefix) {
        return db.count("SELECT COUNT(*) FROM master m WHERE m.name <> ''"
                + " AND lower(m.name) LIKE ? ESCAPE '\\'", like(prefix) + "%");
    }

    public synchronized int applyStartingWith(String prefix, String system, String floor) {
        long now = System.currentTimeMillis();
        String p = like(prefix) + "%";
        int n = 0;
        if (system != null && floor != null) {
            n = db.update("UPDATE master SET system = ?, floor = ?, updated_at = ?"
                            + " WHERE name <> '' AND lower(name) LIKE ? ESCAPE '\\'",
                    text(system), text(floor), now, p);
        } else if (system != null) {
            n = db.update("UPDATE master SET system = ?, updated_at = ?"
                            + " WHERE name <> '' AND lower(name) LIKE ? ESCAPE '\\'",
                    text(system), now, p);
        } else if (floor != null) {
            n = db.update("UPDATE master SET floor = ?, updated_at = ?"
                            + " WHERE name <> '' AND lower(name) LIKE ? ESCAPE '\\'",
                    text(floor), now, p);
        }
        places.followFloors();
        reload();
        onNamesChanged.run();
        return n;
    }

    private static String like(String text) {
        // Backslashes are escaped first, so the backslashes added for % and _ are not doubled.
        // Example: 50%_a\b becomes 50\%\_a\\b.
        return text(text).toLowerCase().replace("\\", "\\\\")
                .replace("%", "\\%").replace("_", "\\_");
    }

    /** Removes a point added by hand. A point heard on the network stays in the list. */
    public synchronized String remove(long id) {
        Map<String, Object> row = db.one(POINTS + " WHERE m.id = ?", id);
        if (row == null) return null;
        // last_seen comes from the seen join, so it is set only for a point that has been heard.
        if (row.get("last_seen") != null) {
            return "This sensor is heard on the network, so it stays in the list."
                    + " You can clear its name instead.";
        }
        db.update("DELETE FROM master WHERE id = ?", id);
        places.forget("s", id);
        photos.forget("s", id);
        reload();
        return null;
    }

    /** Inserts or updates entries read from a file, marked as named by the file.
     *  Returns how many were added and how many updated. */
    public synchronized int[] upsertAll(List<MasterEntry> entries, boolean reload) {
        int[] counts = new int[] {0, 0};
        long now = System.currentTimeMillis();
        if (!entries.isEmpty()) {
            db.write(t -> {
                for (MasterEntry e : entries) {
                    // Added or updated is decided from memory. Without a reload, memory is not
                    // refreshed, so a later call counts the same points as added again.
                    if (byKey.containsKey(e.key())) counts[1]++;
                    else counts[0]++;
                    t.exec("INSERT INTO master (controller, point_type, point_instance, name,"
                                    + " system, floor, path, address, updated_at, named_by, created_at)"
                                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'file', ?)"
                                    + " ON CONFLICT(controller, point_type, point_instance) DO UPDATE SET"
                                    + " name = excluded.name, system = excluded.system,"
                                    + " floor = excluded.floor, path = excluded.path,"
                                    + " address = excluded.address, updated_at = excluded.updated_at,"
                                    + " named_by = 'file'",
                            e.controller, e.pointType, e.pointInstance, e.name, text(e.system),
                            text(e.floor), text(e.path), text(e.address), now, now);
                    t.exec("INSERT OR IGNORE INTO controller_names"
                            + " (controller, name, system, floor, address, first_seen, last_seen, packets)"
                            + " VALUES (?, '', '', '', '', 0, 0, 0)", e.controller);
                }
                return null;
            });
        }
        // Passing false lets a caller make several calls and reload once at the end.
        if (reload) {
            places.followFloors();
            reload();
            onNamesChanged.run();
        }
        return counts;
    }

    public int[] upsertAll(List<MasterEntry> entries) {
        return upsertAll(entries, true);
    }

    /** How many points have been heard. */
    public long heardCount() {
        return db.count("SELECT COUNT(*) FROM seen");
    }

    /** Counts showing how far the list has been filled in. */
    public Map<String, Object> progress() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("controllers", db.count("SELECT COUNT(*) FROM controller_names"));
        out.put("controllers_identified", db.count(
                "SELECT COUNT(*) FROM controller_names WHERE name <> ''"));
        out.put("points", db.count("SELECT COUNT(*) FROM master"));
        out.put("points_named", db.count(
                "SELECT COUNT(*) FROM master WHERE name <> ''"));
        out.put("duplicates", duplicates());
        out.put("points_waiting", db.count("SELECT COUNT(*) FROM master m"
                + " LEFT JOIN seen s ON s.controller = m.controller AND s.point_type = m.point_type"
                + " AND s.point_instance = m.point_instance WHERE s.controller IS NULL"));
        // Each breakdown is capped at 60 groups. The label falls back to the controller's value,
        // and is empty when neither has one.
        String from = " FROM master m LEFT JOIN controller_names c ON c.controller = m.controller"
                + " GROUP BY 1 ORDER BY 1 LIMIT " + 60;
        out.put("by_system", db.query("SELECT CASE WHEN m.system <> '' THEN m.system"
                + " ELSE COALESCE(c.system, '') END AS label, COUNT(*) AS points,"
                + " SUM(CASE WHEN m.name <> '' THEN 1 ELSE 0 END) AS named" + from));
        out.put("by_floor", db.query("SELECT CASE WHEN m.floor <> '' THEN m.floor"
                + " ELSE COALESCE(c.floor, '') END AS label, COUNT(*) AS points,"
                + " SUM(CASE WHEN m.name <> '' THEN 1 ELSE 0 END) AS named" + from));
        return out;
    }

    /** Systems and floors already used on points or controllers. */
    public Map<String, Object> suggestions() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("systems", column("system"));
        out.put("floors", column("floor"));
        return out;
    }

    /**
     * The column name goes into the SQL text, so only column names are passed.
     */
    private List<String> column(String name) {
        List<String> out = new ArrayList<>();
        db.each("SELECT v FROM (SELECT " + name + " AS v FROM master"
                + " UNION SELECT " + name + " AS v FROM controller_names)"
                + " WHERE v <> '' ORDER BY v LIMIT 300", rs -> {
            try {
                out.add(rs.getString(1));
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        return out;
    }

    /** A page of controllers with their places and state. */
    public Map<String, Object> controllerPage(int page, int size) {
        List<Map<String, Object>> rows = db.query(
                "SELECT c.controller, c.name, c.system, c.floor,"
                        + " c.address, c.first_seen, c.last_seen, c.packets,"
                        + " c.registry_id, c.reported, c.maker, c.model, c.serial, c.firmware, c.own_name, c.test_at, c.test_status,"
                        + " c.found_by, c.found_at,"
                        + " (SELECT COUNT(*) FROM master m WHERE m.controller = c.controller) AS points,"
                        + " (SELECT COUNT(*) FROM master m WHERE m.controller = c.controller AND m.name <> '') AS points_named"
                        + " FROM controller_names c"
                        + " ORDER BY c.controller LIMIT ? OFFSET ?",
                size, (long) page * size);
        for (Map<String, Object> row : rows) {
            int key = ((Number) row.get("controller")).intValue();
            row.put("places", placesOf(0, key));
            row.put("where", placeOf(0, key));
            Controller known = controllers.get(key);
            row.put("identified", isIdentified(known));
            row.put("overheard", !isRegistry(key));
            row.put("named", known != null && !autoNamed(known));
            row.put("attached", controllerAttached(known));
            String directions = SensorCheck.directions(placeOf(0, key), known == null ? "" : known.name);
            row.put("directions", directions);
            row.put("test_next", known == null || known.testStatus.isEmpty()
                            || "answering".equals(known.testStatus) ? ""
                    : SensorCheck.next("no_answer", known.testStatus, known.testAt,
                            System.currentTimeMillis(), directions));
        }
        long total = db.count("SELECT COUNT(*) FROM controller_names");
        return pageOf(rows, total, page, size);
    }

    /** A page of points, filtered and searched. */
    public Map<String, Object> page(String filter, int controller, String q, int page, int size) {
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if ("unnamed".equals(filter)) {
            where.append(" AND m.name = ''");
        } else if ("named".equals(filter)) {
            where.append(" AND m.name <> ''");
        } else if ("waiting".equals(filter)) {
            where.append(" AND s.controller IS NULL");
        }
        if (controller >= 0) {
            where.append(" AND m.controller = ?");
            params.add(controller);
        }
        String text = q == null ? "" : q.trim().toLowerCase();
        if (!text.isEmpty()) {
            // The text is matched in five columns. The controller is matched as its raw key, so a
            // registry controller matches on 1000000042, not on "r42".
            String like = "%" + like(text) + "%";
            where.append(" AND (lower(m.name) LIKE ? ESCAPE '\\' OR lower(m.system) LIKE ? ESCAPE '\\'"
                    + " OR lower(m.floor) LIKE ? ESCAPE '\\' OR CAST(m.controller AS TEXT) LIKE ? ESCAPE '\\'"
                    + " OR lower(COALESCE(s.last_value, '')) LIKE ? ESCAPE '\\')");
            for (int i = 0; i < 5; i++) params.add(like);
        }

        String join = " FROM master m LEFT JOIN seen s ON s.controller = m.controller"
                + " AND s.point_type = m.point_type AND s.point_instance = m.point_instance";
        // The count uses the same filter before the limit and offset parameters are added.
        long total = db.count("SELECT COUNT(*)" + join + where, params.toArray());
        params.add(size);
        // The offset is computed as a long so that page times size cannot overflow an int.
        params.add((long) page * size);
        List<Map<String, Object>> rows = db.query(POINTS + where
                + " ORDER BY m.controller, m.point_type, m.point_instance LIMIT ? OFFSET ?",
                params.toArray());
        Map<String, Integer> counts = descriptionCounts();
        for (Map<String, Object> row : rows) {
            row.put("type_label", PointTypes.plain(String.valueOf(row.get("point_type"))));
            row.put("detached", row.get("detached") instanceof Number
                    && ((Number) row.get("detached")).intValue() != 0);
            int key = ((Number) row.get("controller")).intValue();
            long id = ((Number) row.get("id")).longValue();
            String place = placeOf(id, key);
            String group = groupOf(id, key);
            String sku = Places.sku(group, String.valueOf(row.get("name")));
            row.put("places", placesOf(id, key));
            row.put("where", place);
            row.put("group", group);
            row.put("sku", sku);
            row.put("sku_shown", Places.shown(sku));
            // How many sensors share this description, counted with the controller's label.
            row.put("same_sku", sku.isEmpty() ? 0 : counts.getOrDefault(
                    Places.sku(group.isEmpty() ? label(key) : group + "|" + label(key),
                            String.valueOf(row.get("name"))), 0));
            row.put("terminal", PointTypes.terminal(String.valueOf(row.get("point_type")),
                    ((Number) row.get("point_number")).intValue()));
            // A point is identified by itself, or inherits it from its controller.
            boolean ownFound = sensorIdentified(String.valueOf(row.get("named_by")),
                    String.valueOf(row.get("found_by")));
            row.put("identified", ownFound || isIdentified(controllers.get(key)));
            row.put("identified_inherited", !ownFound && isIdentified(controllers.get(key)));
            row.put("overheard", !isRegistry(key));
            row.put("touch", TouchHints.touchHint(String.valueOf(row.get("point_type")),
                    String.valueOf(row.get("unit"))) != null);
            Controller owner = controllers.get(key);
            String status = String.valueOf(row.get("test_status"));
            String directions = SensorCheck.directions(placeOf(0, key), owner == null ? "" : owner.name);
            row.put("test_next", SensorCheck.next(status, owner == null ? "" : owner.testStatus,
                    owner == null ? 0 : owner.testAt, System.currentTimeMillis(), directions));
        }
        return pageOf(rows, total, page, size);
    }

    private static Map<String, Object> pageOf(List<Map<String, Object>> rows, long total, int page, int size) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", rows);
        out.put("total", total);
        out.put("page", page);
        out.put("size", size);
        return out;
    }

    /** Whether a registry controller counts as attached: marked so, given a name
     *  of our own, or placed on the first tree. */
    public boolean controllerAttached(Controller c) {
        // Only registry controllers can be attached. A name of our own, or a place on the first
        // tree, counts as attachment even when the flag is off.
        if (c == null || !isRegistry(c.number)) return false;
        boolean named = !autoNamed(c);
        return c.attached || named || places.placement("c", c.number, places.firstTree()) != 0;
    }

    /** Marks a registry controller as attached or not; returns a problem or null. */
    public synchronized String setAttached(int key, boolean attached) {
        if (!isRegistry(key) || controllers.get(key) == null) {
            return "This controller is not in the list. Press \"Discover sensors\" first.";
        }
        db.update("UPDATE controller_names SET attached = ? WHERE controller = ?", attached ? 1 : 0, key);
        reload();
        return null;
    }

    /** The keys of the attached controllers, sorted. */
    public Set<Integer> attachedControllers() {
        Set<Integer> out = new TreeSet<>();
        for (Controller c : controllers.values()) {
            if (controllerAttached(c)) out.add(c.number);
        }
        return out;
    }

    /** Registry id, numeric point type and instance of every point that is not
     *  detached on an attached controller, leaving out common event keys. */
    public List<int[]> attachedPoints() {
        Set<Integer> attachedControllers = attachedControllers();
        List<int[]> out = new ArrayList<>();
        if (attachedControllers.isEmpty()) return out;
        // The query already skips own-number controllers through the REGISTRY_BASE parameter.
        // Points whose type has no number (toNumber below 0) are also skipped.
        db.each("SELECT controller, point_type, point_instance FROM master"
                        + " WHERE controller >= ? AND detached = 0"
                        + " ORDER BY controller, point_type, point_instance",
                rs -> {
                    try {
                        int key = rs.getInt(1);
                        int type = PointTypes.toNumber(rs.getString(2));
                        if (attachedControllers.contains(key) && type >= 0 && !CommonEvents.isCommonKey(key)) {
                            out.add(new int[]{registryId(key), type, rs.getInt(3)});
                        }
                    } catch (SQLException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }, REGISTRY_BASE);
        return out;
    }

    /** Whether a point's controller is attached and the point itself is not detached. */
    public boolean pointAttached(int controller, String pointType, int pointInstance) {
        // Cached until the next reload or change to attachment.
        Set<String> set = attachedCache;
        // The set holds two kinds of string: bare keys of attached controllers, and
        // "controller|type|instance" for detached points. A bare key has no "|", so the two cannot
        // collide.
        if (set == null) {
            Set<String> fresh = new HashSet<>();
            for (Integer integer : attachedControllers()) {
                int key = integer;
                fresh.add(String.valueOf(key));
            }
            db.each("SELECT controller, point_type, point_instance FROM master WHERE detached <> 0",
                    rs -> {
                        try {
                            fresh.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getInt(3));
                        } catch (SQLException e) {
                            throw new IllegalStateException(e.getMessage(), e);
                        }
                    });
            set = fresh;
            attachedCache = set;
        }
        // Example: controller 1000000042 attached, with point "1000000042|ai|3" detached: point 3
        // is false, any other point on that controller is true.
        return set.contains(String.valueOf(controller))
                && !set.contains(controller + "|" + pointType + "|" + pointInstance);
    }

    /** Detaches a point from its attached controller, or attaches it again. */
    public String setDetached(long id, boolean detached) {
        int changed = db.update("UPDATE master SET detached = ? WHERE id = ?", detached ? 1 : 0, id);
        // The cache must be dropped after every change to detached flags. reload also drops it,
        // which covers setAttached.
        attachedCache = null;
        return changed == 0 ? "This sensor is no longer in the list." : null;
    }

    /** Attaches all points of the given controllers again. */
    public void clearDetached(Collection<Integer> controllerKeys) {
        for (Integer integer : controllerKeys) {
            int key = integer;
            db.update("UPDATE master SET detached = 0 WHERE controller = ? AND detached <> 0", key);
        }
        attachedCache = null;
    }

    /** Whether a controller has been identified: found by someone, or named with
     *  a name of our own, a system or a floor. */
    public static boolean isIdentified(Controller c) {
        if (c == null) return false;
        // Someone finding the controller is enough. Otherwise it needs a name, and an automatic
        // name counts only with a system or floor.
        if (!c.foundBy.isEmpty()) return true;
        if (c.name.isEmpty()) return false;
        return !autoNamed(c) || !c.system.isEmpty() || !c.floor.isEmpty();
    }

    /** Whether a point has been identified: found by someone, or named by hand or by a file. */
    public static boolean sensorIdentified(String namedBy, String foundBy) {
        // A name that came from the controller does not make a point identified.
        return (foundBy != null && !foundBy.isEmpty()) || "hand".equals(namedBy) || "file".equals(namedBy);
    }

    /** The name a controller gets automatically: for a common event key its own
     *  name without an "mqtt client id" prefix, otherwise the prefilled name. */
    static String autoName(int key, String model, String ownName) {
        // Example: a common event key whose own name is "MQTT Client ID sensor-7" is named
        // "sensor-7"; the prefix is matched regardless of case.
        return CommonEvents.isCommonKey(key)
                ? text(ownName).replaceFirst("^(?i)mqtt client id\\s+", "")
                : prefill(model, ownName);
    }

    /** Whether a controller's name is empty or one given automatically. */
    static boolean autoNamed(Controller c) {
        // A name made by either rule counts as automatic, so a name made under the other rule is
        // still replaced by renameAutoNamed.
        return c.name.isEmpty() || c.name.equals(autoName(c.number, c.model, c.ownName))
                || c.name.equals(prefill(c.model, c.ownName));
    }

    /** Updates automatically given controller names to the current automatic name. */
    public void renameAutoNamed() {
        List<Object[]> fixes = new ArrayList<>();
        for (Controller c : controllers.values()) {
            String auto = autoName(c.number, c.model, c.ownName);
            if (autoNamed(c) && !c.name.equals(auto)) {
                fixes.add(new Object[]{auto, c.number});
            }
        }
        if (fixes.isEmpty()) return;
        db.write(t -> {
            for (Object[] f : fixes) {
                t.exec("UPDATE controller_names SET name = ? WHERE controller = ?", f[0], f[1]);
            }
            return null;
        });
        reload();
        onNamesChanged.run();
    }

    /** Everything the tree view shows: controllers, sensors, trees and counts. */
    public Map<String, Object> treeData() {
        Map<String, Object> out = new LinkedHashMap<>();
        // The tree view is capped at 500 controllers and 5000 sensors.
        Map<String, Object> controllersPage = controllerPage(0, 500);
        out.put("controllers", controllersPage.get("rows"));
        out.put("sensors", page("all", -1, "", 0, 5000).get("rows"));
        out.put("trees", places.describe());
        out.put("duplicates", duplicates());
        out.put("progress", progress());
        out.put("photos", photos.all());
        out.put("discarded", db.count("SELECT COUNT(*) FROM master_discarded"));
        return out;
    }

    /** The path from the root through places and controller down to a sensor or
     *  controller on the first tree, each step with its photos. */
    public List<Map<String, Object>> trail(String kind, long id, String rootName) {
        List<Map<String, Object>> out = new ArrayList<>();
        MasterEntry sensor = null;
        int key;
        if ("s".equals(kind)) {
            for (MasterEntry e : byKey.values()) if (e.id == id) sensor = e;
            if (sensor == null) return out;
            key = sensor.controller;
        } else {
            key = (int) id;
        }
        out.add(step("r", 0, rootName));
        int tree = places.firstTree();
        int controllerNode = places.placement("c", key, tree);
        int ownNode = sensor == null ? 0 : places.placement("s", sensor.id, tree);
        // The sensor's own place is used, otherwise its controller's.
        for (int node : places.pathIds(ownNode != 0 ? ownNode : controllerNode)) {
            out.add(step("p", node, places.nodeName(node)));
        }
        if (controllers.get(key) != null) out.add(step("c", key, label(key)));
        if (sensor != null) out.add(step("s", sensor.id,
                sensor.name.isEmpty() ? PointTypes.terminal(sensor.pointType, sensor.pointInstance) : sensor.name));
        return out;
    }

    private Map<String, Object> step(String kind, long id, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("id", id);
        m.put("name", name);
        m.put("photos", photos.of(kind, id));
        return m;
    }

    public Db db() {
        return db;
    }

    /** Places sensors by their given paths, except where the path is the one
     *  they already inherit from their controller. */
    public void placeByPaths(List<Object[]> given) {
        for (Object[] g : given) {
            MasterEntry now = (MasterEntry) g[0];
            int tree = (Integer) g[1];
            @SuppressWarnings("unchecked") List<String> names = (List<String>) g[2];
            MasterEntry saved = resolve(now.controller, now.pointType, now.pointInstance);
            if (saved == null) continue;
            String inherited = places.group(places.placement("c", saved.controller, tree));
            // A path equal to the inherited group, ignoring case, is not written as a placement of
            // its own.
            if (String.join("|", names).equalsIgnoreCase(inherited)) continue;
            places.placeByPath("s", saved.id, tree, names);
        }
        if (!given.isEmpty()) {
            reload();
            onNamesChanged.run();
        }
    }

    /** Writes a floor set through the places back onto the sensor or controller row. */
    private void writeFloor(String kind, long id, String floor) {
        if ("s".equals(kind)) {
            db.update("UPDATE master SET floor = ? WHERE id = ?", text(floor), id);
        } else {
            db.update("UPDATE controller_names SET floor = ? WHERE controller = ?", text(floor), (int) id);
        }
    }

    /** Where a sensor or controller stands on the first tree. */
    public String placeOf(long sensorId, int controller) {
        return places.where(sensorId, controller, places.firstTree());
    }

    public String placeOf(MasterEntry e) {
        return placeOf(e.id, e.controller);
    }

    /** The group a sensor or controller stands under on the first tree. */
    public String groupOf(long sensorId, int controller) {
        int tree = places.firstTree();
        return places.group(places.effective(sensorId, controller, tree));
    }

    public String skuOf(MasterEntry e) {
        return Places.sku(groupOf(e.id, e.controller), e.name);
    }

    /** The SKU of a sensor that is both named and placed in a group, otherwise empty. */
    public String identityOf(MasterEntry e) {
        String group = groupOf(e.id, e.controller);
        return group.isEmpty() || e.name.isEmpty() ? ""
                : Places.sku(group, e.name);
    }

    /**
     * Starting at -1 makes the first call count.
     */
    private volatile int countsMaster = -1;
    private volatile int countsDetails = -1;
    private volatile Map<String, Integer> descriptionCounts = new HashMap<>();

    /** How deeply identity changes are nested; nested ones skip the bookkeeping. */
    private int identityDepth;

    public static final String AFRESH_MOVE
            = "Moving this creates it afresh at the new place."
            + " Its past readings stay under the old place.";
    public static final String AFRESH_RENAME
            = "Renaming this creates it afresh under the new name."
            + " Its past readings stay under the old name.";

    public static final class Identity {
        /** The problem the change reported, or null. */
        public String error;
        /** The batch the re-added sensors were archived under, for undoing. */
        public long batch;
        /** How many sensors were re-added. */
        public int reAdded;
    }

    /** Runs a change and re-adds every sensor whose identity it changed as a new
     *  row, archiving the old row under a new batch number. */
    public synchronized Identity identityChange(String reason, Supplier<String> op) {
        Identity out = new Identity();
        // A change run inside another identity change, or inside an undo, is only carried out. The
        // outer call does the archiving.
        if (identityDepth > 0) {
            out.error = op.get();
            return out;
        }
        // Identities are taken before the change, so that each sensor can be compared afterwards.
        Map<String, String> before = new HashMap<>();
        for (MasterEntry e : byKey.values()) {
            String identity = identityOf(e);
            if (!identity.isEmpty()) before.put(e.key(), identity);
        }
        Map<Long, Map<String, Object>> rows = new HashMap<>();
        if (!before.isEmpty()) {
            // Whole rows are kept so the archived copy holds every column, including the test
            // results the new row leaves out.
            for (Map<String, Object> row : db.query("SELECT * FROM master")) {
                rows.put(((Number) row.get("id")).longValue(), row);
            }
        }
        // The depth is raised while the change runs, so identity changes it makes itself skip this
        // bookkeeping.
        identityDepth++;
        try {
            out.error = op.get();
        } finally {
            identityDepth--;
        }
        if (out.error != null || before.isEmpty()) return out;
        reload();
        List<Object[]> retire = new ArrayList<>();
        for (Map.Entry<String, String> b : before.entrySet()) {
            MasterEntry e = byKey.get(b.getKey());
            // A point that is now missing, or whose row was not in the snapshot, is not re-added.
            if (e == null || !rows.containsKey(e.id)) continue;
            if (!identityOf(e).equals(b.getValue()))
                retire.add(new Object[]{e, b.getValue(), rows.get(e.id)});
        }
        if (retire.isEmpty()) return out;

        long now = System.currentTimeMillis();
        // The batch counter lives in the database settings and goes up once per change that
        // re-adds anything.
        long batch = db.getLong("identity.batch", 0) + 1;
        db.set("identity.batch", String.valueOf(batch));
        db.write(t -> {
            for (Object[] r : retire) {
                MasterEntry e = (MasterEntry) r[0];
                String sku = (String) r[1];
                @SuppressWarnings("unchecked") Map<String, Object> old =
                        (Map<String, Object>) r[2];
                String json;
                try {
                    json = new ObjectMapper().writeValueAsString(old);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
                // The group is the part of the description before its last "|". With no "|", the
                // group is empty; "A|B" gives group "A".
                int cut = sku.lastIndexOf("|");
                long archive = t.insert("INSERT INTO master_discarded (batch, discarded_at, reason,"
                                + " sku, grp, old_id, controller, point_type, point_instance, name, row_json)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        batch, now, reason, sku, cut < 0 ? "" : sku.substring(0, cut), e.id,
                        e.controller, e.pointType, e.pointInstance, String.valueOf(old.get("name")), json);
                // The old row is deleted before the new one is inserted, so the new row gets a new
                // id under the same key.
                t.exec("DELETE FROM master WHERE id = ?", e.id);
                // The new row keeps name, place, photos and attachment, but not the old id or test results.
                long fresh = t.insert("INSERT INTO master (controller, point_type, point_instance, name,"
                                + " system, floor, path, address, updated_at, named_by, created_at, registry_id,"
                                + " unit, state_texts, found_by, found_at, detached)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        e.controller, e.pointType, e.pointInstance, e.name, e.system, e.floor, e.path,
                        e.address, now, e.namedBy, now, registryOf(e.controller), e.unit, e.stateTexts,
                        old.get("found_by"), old.get("found_at"),
                        old.get("detached") instanceof Number ? old.get("detached") : 0);
                t.exec("UPDATE place_links SET owner_id = ? WHERE owner_kind = 's' AND owner_id = ?",
                        fresh, e.id);
                t.exec("UPDATE node_photos SET owner_id = ? WHERE owner_kind = 's' AND owner_id = ?",
                        fresh, e.id);
                // The archive row records the new id, so an undo can find it and give back the old
                // id.
                t.exec("UPDATE master_discarded SET new_id = ? WHERE id = ?", fresh, archive);
            }
            return null;
        });
        places.refresh();
        reload();
        out.batch = batch;
        out.reAdded = retire.size();
        return out;
    }

    /** Reverses a change, then puts back the rows archived under the batch with
     *  their old ids, moving places and photos back onto them. */
    public synchronized String identityUndo(long batch, Supplier<String> reverse) {
        // The reversal runs at raised depth, so identity changes it makes are not archived again.
        identityDepth++;
        String problem;
        try {
            problem = reverse.get();
        } finally {
            identityDepth--;
        }
        if (problem != null) return problem;
        List<Map<String, Object>> archived =
                db.query("SELECT * FROM master_discarded WHERE batch = ?", batch);
        if (!archived.isEmpty()) {
            db.write(t -> {
                for (Map<String, Object> a : archived) {
                    JsonNode old;
                    try {
                        old = new ObjectMapper()
                                .readTree(String.valueOf(a.get("row_json")));
                    } catch (IOException ex) {
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                    long fresh = ((Number) a.get("new_id")).longValue();
                    long oldId = ((Number) a.get("old_id")).longValue();
                    // The re-added row is deleted, and the archived one comes back under its old
                    // id with its test results.
                    t.exec("DELETE FROM master WHERE id = ?", fresh);
                    t.exec("INSERT INTO master (id, controller, point_type, point_instance, name,"
                                    + " system, floor, path, address, updated_at, named_by, created_at, registry_id,"
                                    + " unit, state_texts, test_at, test_status, test_text,"
                                    + " found_by, found_at, detached)"
                                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            oldId, a.get("controller"), a.get("point_type"), a.get("point_instance"),
                            old.path("name").asText(""), old.path("system").asText(""),
                            old.path("floor").asText(""), old.path("path").asText(""),
                            old.path("address").asText(""), old.path("updated_at").asLong(0),
                            old.path("named_by").asText(""), old.path("created_at").asLong(0),
                            old.path("registry_id").isNumber() ? old.path("registry_id").asInt() : null,
                            old.path("unit").asText(""), old.path("state_texts").asText(""),
                            old.path("test_at").asLong(0), old.path("test_status").asText(""),
                            old.path("test_text").asText(""), old.path("found_by").asText(""),
                            old.path("found_at").asLong(0), old.path("detached").asInt(0));
                    t.exec("UPDATE place_links SET owner_id = ? WHERE owner_kind = 's' AND owner_id = ?",
                            oldId, fresh);
                    t.exec("UPDATE node_photos SET owner_id = ? WHERE owner_kind = 's' AND owner_id = ?",
                            oldId, fresh);
                }
                // An undone batch is removed, so it cannot be undone twice.
                t.exec("DELETE FROM master_discarded WHERE batch = ?", batch);
                return null;
            });
        }
        places.refresh();
        reload();
        onNamesChanged.run();
        return null;
    }

    /** How many sensors with an identity stand inside the node on the first tree. */
    public int fusedUnder(int node) {
        int n = 0;
        int tree = places.firstTree();
        for (MasterEntry e : byKey.values()) {
            if (identityOf(e).isEmpty()) continue;
            if (places.isInside(places.effective(e.id, e.controller, tree), node)) n++;
        }
        return n;
    }

    /** How many sensors with an identity on the controller have no place of their own. */
    public int fusedWith(int controller) {
        int n = 0;
        int tree = places.firstTree();
        for (MasterEntry e : byKey.values()) {
            // Sensors placed on their own are not counted with the controller.
            if (e.controller != controller || places.placement("s", e.id, tree) != 0) continue;
            if (!identityOf(e).isEmpty()) n++;
        }
        return n;
    }

    /** How many sensors have an identity. */
    public int fusedCount() {
        int n = 0;
        for (MasterEntry e : byKey.values()) {
            if (!identityOf(e).isEmpty()) n++;
        }
        return n;
    }

    /** Whether the sensor has an identity. */
    public boolean fused(long sensorId) {
        for (MasterEntry e : byKey.values()) {
            if (e.id == sensorId) return !identityOf(e).isEmpty();
        }
        return false;
    }

    public String nameOf(long sensorId) {
        for (MasterEntry e : byKey.values()) {
            if (e.id == sensorId) return e.name;
        }
        return "";
    }

    /** The latest archived rows, newest first. */
    public List<Map<String, Object>> discarded() {
        List<Map<String, Object>> rows = db.query("SELECT id, batch, discarded_at, reason, sku, grp,"
                + " name, controller, point_type, point_instance FROM master_discarded ORDER BY id DESC LIMIT 300");
        for (Map<String, Object> row : rows) {
            row.put("sku_shown", Places.shown(String.valueOf(row.get("sku"))));
            row.put("terminal", PointTypes.terminal(String.valueOf(row.get("point_type")),
                    ((Number) row.get("point_instance")).intValue()));
            row.put("controller_name", label(((Number) row.get("controller")).intValue()));
        }
        return rows;
    }

    /** Per tree, the node a sensor or controller stands on, whether that placement
     *  is its own rather than its controller's, and the node's path. */
    public Map<String, Object> placesOf(long sensorId, int controller) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Integer integer : places.treeIds()) {
            int tree = integer;
            int own = sensorId > 0 ? places.placement("s", sensorId, tree)
                    : places.placement("c", controller, tree);
            int node = own != 0 ? own : sensorId > 0
                    ? places.placement("c", controller, tree) : 0;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("node", node);
            m.put("own", own != 0);
            m.put("path", node == 0 ? "" : places.path(node));
            out.put(String.valueOf(tree), m);
        }
        return out;
    }

    /** How many sensors share each description, recomputed only when the list or the places changed. */
    public synchronized Map<String, Integer> descriptionCounts() {
        if (countsMaster != masterVersion || countsDetails != places.version()) {
            int m = masterVersion;
            int d = places.version();
            Map<String, Integer> counts = new HashMap<>();
            for (MasterEntry e : byKey.values()) {
                if (identityOf(e).isEmpty()) continue;
                String g = groupOf(e.id, e.controller);
                counts.merge(Places.sku(g.isEmpty() ? label(e.controller)
                                : g + "|" + label(e.controller), e.name),
                        1, Integer::sum);
            }
            descriptionCounts = counts;
            // The versions read before counting, so a change during the count triggers another.
            countsMaster = m;
            countsDetails = d;
        }
        return descriptionCounts;
    }

    /** Descriptions shared by more than one sensor, with up to ten examples, most shared first. */
    public Map<String, Object> duplicates() {
        int groups = 0;
        int sensors = 0;
        List<Map<String, Object>> examples = new ArrayList<>();
        List<Map.Entry<String, Integer>> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : descriptionCounts().entrySet()) {
            if (e.getValue() > 1) {
                groups++;
                sensors += e.getValue();
                list.add(e);
            }
        }
        // Most shared first; ties are ordered by description.
        list.sort((a, b) -> !b.getValue().equals(a.getValue())
                ? b.getValue() - a.getValue() : a.getKey().compareTo(b.getKey()));
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(10, list.size()))) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("sku", e.getKey());
            x.put("sku_shown", Places.shown(e.getKey()));
            x.put("count", e.getValue());
            examples.add(x);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("groups", groups);
        out.put("sensors", sensors);
        out.put("examples", examples);
        return out;
    }

    /** Stores the result of testing a point. */
    public void saveTest(long id, long at, String status, String text) {
        db.update("UPDATE master SET test_at = ?, test_status = ?, test_text = ? WHERE id = ?",
                at, text(status), text(text), id);
    }

    /** Stores the result of testing a controller; one that answered counts as seen. */
    public void saveControllerTest(int controller, long at, String status) {
        db.update("UPDATE controller_names SET test_at = ?, test_status = ?,"
                        + " last_seen = CASE WHEN ? = 'answering' THEN MAX(last_seen, ?) ELSE last_seen END"
                        + " WHERE controller = ?",
                at, text(status), text(status), at, controller);
        Controller c = controllers.get(controller);
        if (c != null) {
            c.testAt = at;
            c.testStatus = text(status);
            if ("answering".equals(status)) c.lastSeen = Math.max(c.lastSeen, at);
        }
    }

    /** The columns shown for points, joined with what was heard and with their controller. */
    private static final String POINTS = "SELECT m.id, m.controller, m.point_type,"
            + " m.point_instance AS point_number, m.name, m.system, m.floor, m.named_by,"
            + " m.unit, m.state_texts, m.address,"
            + " m.registry_id, c.reported AS controller_reported,"
            + " c.maker AS controller_maker, c.model AS controller_model,"
            + " s.last_value, s.last_seen, s.first_seen, s.packets,"
            + " c.name AS controller_name, c.system AS controller_system, c.floor AS controller_floor,"
            + " m.test_at, m.test_status, m.test_text, m.found_by, m.found_at,"
            + " s.alarm_state, s.alarm_priority, s.alarm_at, m.detached"
            + " FROM master m LEFT JOIN seen s"
            + " ON s.controller = m.controller AND s.point_type = m.point_type"
            + " AND s.point_instance = m.point_instance"
            + " LEFT JOIN controller_names c ON c.controller = m.controller";

}
