/*
 * Keeps a per-tenant list of removed controllers, sensors and network branches as a JSON array in
 * the db setting "removed." plus the tenant id from cache.tenant_id. The remove methods first
 * change MasterStore or Places (detach, unplace, delete branch nodes) and then add a row through
 * add; where those changes return an error message, no row is added. restore drops a row again.
 * controller, network and has answer lookups against the list, and hide uses them to strip removed
 * controllers and their sensors from a map tree.
 */
package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What you have asked this desktop to stop showing. Kept per tenant. */
public final class Removed {
    static final String KEY = "removed.";
    private static final ObjectMapper JSON = new ObjectMapper();
    private Removed() {}

    static String tenant(Db db) { return db.get("cache.tenant_id", ""); }

    /**
     * With no tenant id the list is empty. Each element becomes a map whose numeric fields are
     * read as long and all others as text; unreadable JSON yields an empty or partial list, not an
     * error.
     */
    public static List<Map<String, Object>> list(Db db) {
        List<Map<String, Object>> out = new ArrayList<>();
        String t = tenant(db);
        if (t.isEmpty()) return out;
        try { for (JsonNode e : JSON.readTree(db.get(KEY + t, "[]")))
            { Map<String, Object> row = new LinkedHashMap<>(); e.fields().forEachRemaining(f -> row.put(f.getKey(), f.getValue().isNumber() ? f.getValue().asLong() : f.getValue().asText(""))); out.add(row); } }
        catch (IOException | RuntimeException ignore) {}
        return out;
    }

    /**
     * Rewrites the whole list under the tenant id read at save time; numbers are written as longs,
     * anything else as its string form.
     */
    private static void save(Db db, List<Map<String, Object>> rows) {
        ArrayNode a = JSON.createArrayNode();
        for (Map<String, Object> r : rows) { ObjectNode o = a.addObject(); for (Map.Entry<String, Object> e : r.entrySet())
            if (e.getValue() instanceof Number n) o.put(e.getKey(), n.longValue()); else o.put(e.getKey(), String.valueOf(e.getValue())); }
        db.set(KEY + tenant(db), a.toString());
    }

    /** True when this key is in the removed list. */
    static boolean has(Db db, String key) { for (Map<String, Object> r : list(db)) if (key.equals(r.get("key"))) return true; return false; }

    /** True when this controller is gone: removed by number, or sitting inside a
     *  network you have removed. */
    public static boolean controller(Db db, MasterStore.Controller c) {
        if (c == null) return false;
        for (Map<String, Object> r : list(db)) {
            // A match on the "c:" key is enough, as is any removed network whose subnet
            // NetworkBinding.within reports as holding the controller's address.
            if (("c:" + c.number).equals(r.get("key"))) return true;
            if ("network".equals(r.get("kind")) && NetworkBinding.within(c.address, String.valueOf(r.get("subnet")))) return true;
        }
        return false;
    }

    public static boolean network(Db db, String subnet) {
        // Unlike controller, this compares the subnet text exactly, without asking NetworkBinding.
        for (Map<String, Object> r : list(db))
            if ("network".equals(r.get("kind")) && String.valueOf(r.get("subnet")).equals(subnet)) return true;
        return false;
    }

    private static void add(Db db, String key, String kind, String label, String subnet) { add(db, key, kind, label, subnet, ""); }
    private static void add(Db db, String key, String kind, String label, String subnet, String parent) {
        List<Map<String, Object>> rows = list(db);
        // A key already in the list is replaced, so removing the same thing twice leaves one row,
        // moved to the end with a fresh "at".
        rows.removeIf(r -> key.equals(r.get("key")));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("key", key); row.put("kind", kind); row.put("name", label); row.put("subnet", subnet); row.put("parent", parent);
        row.put("at", System.currentTimeMillis());
        rows.add(row); save(db, rows);
    }

    /** Detach a controller and, if it is placed on the first tree, take it off there. */
    private static void takeOff(MasterStore master, int controller) {
        int tree = master.places.firstTree();
        master.setAttached(controller, false);
        if (master.places.placement("c", controller, tree) != 0)
            master.places.place("c", controller, tree, 0);
    }

    public static String removeController(Db db, MasterStore master, int number) {
        MasterStore.Controller c = master.controller(number);
        if (c == null) return "This controller is no longer in the list.";
        takeOff(master, number);
        // The label falls back from name to ownName to model, and parent holds the controller's
        // address.
        add(db, "c:" + number, "controller", c.name.isEmpty() ? (c.ownName.isEmpty() ? c.model : c.ownName) : c.name, "", c.address);
        return null;
    }

    public static String removeSensor(Db db, MasterStore master, long id, String name, int controller) {
        // If detaching fails, its message is returned and nothing is added to the list.
        String e = master.setDetached(id, true);
        if (e != null) return e;
        // parent records the controller number only when it is positive, else "".
        add(db, "s:" + id, "sensor", name == null ? "" : name, "", controller > 0 ? String.valueOf(controller) : "");
        return null;
    }

    /** Remove a network branch and take off every controller inside it; the subnet
     *  is noted in the removed list. */
    public static String removeNetwork(Db db, MasterStore master, int branch) {
        Places p = master.places;
        if (!p.hasNode(branch) || !"Network".equalsIgnoreCase(p.label(branch)))
            return "This is not a network branch.";
        String name = p.nodeName(branch);
        // The subnet is the last space-separated word of the branch name: "Office lan2" gives
        // "lan2", and a name without a space gives "".
        String subnet = name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : "";
        int tree = p.firstTree();
        for (MasterStore.Controller c : master.all()) {
            int onMap = p.placement("c", c.number, tree);
            // A controller is taken off when its placement on the first tree lies in this branch,
            // or when its address falls within the subnet.
            if ((onMap != 0 && p.networkOf(onMap) == branch) || NetworkBinding.within(c.address, subnet))
                takeOff(master, c.number);
        }
        // Anything else placed underneath is taken off the tree.
        for (Object[] r : p.placedIn(branch, 100000))
            if (r.length > 1 && r[1] instanceof Number id) p.place(String.valueOf(r[0]), id.longValue(), tree, 0);
        // If deleting a node fails, its message is returned and no removed row is written, though
        // controllers and placements have already been taken off.
        String e = removeBranch(p, branch);
        if (e != null) return e;
        add(db, "n:" + subnet, "network", name, subnet);
        return null;
    }

    private static String removeBranch(Places p, int node) {
        // Children are removed depth-first before their parent, and the first failure stops the
        // walk.
        for (int child : p.childrenOf(node)) { String e = removeBranch(p, child); if (e != null) return e; }
        return p.removeNode(node);
    }

    /** Take removed controllers and their sensors out of a tree built for the map. */
    @SuppressWarnings("unchecked")
    public static void hide(Db db, MasterStore master, Map<String, Object> tree) {
        List<Map<String, Object>> rows = list(db);
        if (rows.isEmpty()) return;
        // Controller numbers are kept as text so sensors match by String.valueOf of their own
        // controller field, whether that holds an Integer or a Long.
        Set<String> gone = new HashSet<>();
        Object controllers = tree.get("controllers");
        if (controllers instanceof List) ((List<Object>) controllers).removeIf(o -> {
            if (!(o instanceof Map)) return false;
            Object num = ((Map<?, ?>) o).get("controller");
            MasterStore.Controller c = num instanceof Number n ? master.controller(n.intValue()) : null;
            if (c == null || !controller(db, c)) return false;
            gone.add(String.valueOf(num)); return true;
        });
        // The controller pass must run first, since it fills gone; a sensor is also dropped when
        // its own "s:" key is listed.
        Object sensors = tree.get("sensors");
        if (sensors instanceof List) ((List<Object>) sensors).removeIf(o -> o instanceof Map
            && (gone.contains(String.valueOf(((Map<?, ?>) o).get("controller"))) || has(db, "s:" + ((Map<?, ?>) o).get("id"))));
    }

    /** Bring something back; returns an error message or null. */
    public static String restore(Db db, MasterStore master, String key) {
        List<Map<String, Object>> rows = list(db);
        Map<String, Object> hit = null;
        // The last matching row wins, and key goes through String.valueOf before the comparison.
        for (Map<String, Object> r : rows) if (String.valueOf(key).equals(r.get("key"))) hit = r;
        if (hit == null) return "This is not in the removed list.";
        rows.remove(hit); save(db, rows);
        // Only sensor keys need work beyond the list: the sensor is re-attached and any message
        // from that is returned; other keys just leave the list.
        if (key.startsWith("s:")) return master.setDetached(Long.parseLong(key.substring(2)), false);
        return null;
    }
}
