package com.rensavik.bhairava.bbta.app;

import java.util.List;
import java.util.Map;

/** Alternate names per record: a short label the operator recognises the
 * record by, shown beside its own name. Stored as settings keyed
 * alias.<c|s|p>.<id>. */
public final class Aliases {

    /* The three kinds of record an alternate name can belong to: controllers,
     * sensors and places. */
    public static final String CONTROLLER = "c";
    public static final String SENSOR = "s";
    public static final String PLACE = "p";

    /**
     * Example: the alias of sensor 42 is stored under "alias.s.42".
     */
    static final String KEY = "alias.";

    private Aliases() {}

    public static String get(Db db, String kind, long id) {
        // Stored values are trimmed on read as well.
        return db.get(KEY + kind + "." + id, "").trim();
    }

    /* An empty alias clears it. Returns an error message, or null when stored. */
    public static String set(Db db, String kind, long id, String alias) {
        if (!CONTROLLER.equals(kind) && !SENSOR.equals(kind) && !PLACE.equals(kind)) {
            return "Say what the alternate name is for.";
        }
        String a = Places.clean(alias == null ? "" : alias);
        // The length limit applies after Places.clean, to the value actually stored.
        if (a.length() > 80) return "Use a shorter alternate name.";
        if (a.contains("|")) return "Names cannot contain the | character.";
        if (a.isEmpty()) db.remove(KEY + kind + "." + id);
        else db.set(KEY + kind + "." + id, a);
        return null;
    }

    /* Decorate a master tree in place: an "alias" key on every controller,
     * sensor and place node. */
    @SuppressWarnings("unchecked")
    public static void fill(Db db, Map<String, Object> tree) {
        for (String list : new String[] {"controllers", "sensors"}) {
            Object rows = tree.get(list);
            if (!(rows instanceof List)) continue;
            for (Object o : (List<Object>) rows) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> r = (Map<String, Object>) o;
                // Controller nodes are keyed by their controller number, sensors by their master
                // row id.
                Object id = "controllers".equals(list) ? r.get("controller") : r.get("id");
                if (id instanceof Number) {
                    r.put("alias", get(db, "controllers".equals(list) ? CONTROLLER : SENSOR, ((Number) id).longValue()));
                }
            }
        }
        Object trees = tree.get("trees");
        if (!(trees instanceof List)) return;
        for (Object t : (List<Object>) trees) {
            Object nodes = t instanceof Map ? ((Map<String, Object>) t).get("nodes") : null;
            if (!(nodes instanceof List)) continue;
            for (Object n : (List<Object>) nodes) {
                if (n instanceof Map && ((Map<String, Object>) n).get("id") instanceof Number) {
                    ((Map<String, Object>) n).put("alias", get(db, PLACE, ((Number) ((Map<String, Object>) n).get("id")).longValue()));
                }
            }
        }
    }

    /* Moves typed names into alternate names: a controller name that is neither
     * the automatic nor the prefilled one becomes its alias and the controller
     * falls back to its automatic name; a sensor named by hand or from a file
     * gets that name as its alias. Records that already have an alias are left
     * alone. Returns how many were moved. */
    public static int adoptTypedNames(Db db, MasterStore master) {
        int moved = 0;
        for (MasterStore.Controller c : master.all()) {
            String auto = MasterStore.autoName(c.number, c.model, c.ownName);
            // Empty names, automatic names and prefilled names are not typed names and are
            // skipped.
            if (c.name.isEmpty() || c.name.equals(auto) || c.name.equals(MasterStore.prefill(c.model, c.ownName))) continue;
            // An existing alias wins, and in that case the controller keeps its typed name.
            if (!get(db, CONTROLLER, c.number).isEmpty()) continue;
            db.set(KEY + CONTROLLER + "." + c.number, c.name);
            // The name falls back only after the alias holds the typed text, so nothing is lost.
            db.update("UPDATE controller_names SET name = ? WHERE controller = ?", auto, c.number);
            moved += 1;
        }
        // Sensors keep their name; it is only copied into the alias. A second run moves nothing,
        // because every candidate then has an alias or an automatic name.
        for (Map<String, Object> row : db.query("SELECT id, name FROM master WHERE named_by IN ('hand', 'file') AND name <> ''")) {
            long id = ((Number) row.get("id")).longValue();
            if (!get(db, SENSOR, id).isEmpty()) continue;
            db.set(KEY + SENSOR + "." + id, String.valueOf(row.get("name")));
            moved += 1;
        }
        // Reload and notify only when something changed.
        if (moved > 0) {
            master.reload();
            master.namesChanged();
        }
        return moved;
    }
}
