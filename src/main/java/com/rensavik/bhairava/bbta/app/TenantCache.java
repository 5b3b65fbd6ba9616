package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache. One tenant at a time; what is on the device belongs to the tenant the
 * licence names.
 *
 * When the licence's tenant differs from the tenant the device holds, everything the
 * tenant owns is cleared before anything loads. Then the platform is asked for the
 * tenant's layout, and if it has one, that layout is applied.
 */
public final class TenantCache {

    public static final String DEFAULT_URL = "https://api.layout-host.example/tenant/get_tenant_layout.php";

    /** Most recent tenant identifier seen in a licence. */
    public static final String TENANT_KEY = "cache.tenant_id";

    /** What the platform said when the layout was last asked for. */
    static final String LOAD_CODE = "cache.layout_load";

    public static final String KEPT     = "kept";
    public static final String ADOPTED  = "adopted";
    public static final String CLEARED  = "cleared";
    public static final String NO_TENANT = "no_tenant";

    private static final Logger LOG = LoggerFactory.getLogger(TenantCache.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Every table holding data that belongs to the tenant. */
    static final String[] TENANT_TABLES = {
            "master", "seen",
            "controllers", "controller_names", "alarm_sources",
            "place_links", "place_nodes", "place_levels", "place_trees",
            "node_photos",
            "master_discarded", "photo_removals",
            "item_details", "field_items", "field_marks", "phone_positions",
            "packets", "outgoing", "bundle_items", "bundles", "sent_last"};

    /** Prefixes of the settings that describe a tenant. */
    static final String[] TENANT_SETTINGS = {
            "building.", "layout.last_", "layout.next_", "identity.",
            "import.", "cleanup.", "alias.", "removed."};

    public static final class Outcome {
        public String code = "";
        public long tenantId;
        public String previous = "";
        public String load = "";
        public int controllers;
        public int sensors;

        @Override
        public String toString() {
            return code + " (tenant " + tenantId
                    + (previous.isEmpty() ? "" : ", was " + previous)
                    + (load.isEmpty() ? "" : ", platform layout: " + load)
                    + (controllers + sensors > 0
                        ? ", " + controllers + " controllers and " + sensors + " sensors loaded" : "")
                    + ")";
        }
    }

    private final Db db;
    private final MasterStore master;
    private final Supplier<String> key;
    private final java.util.function.LongSupplier tenant;
    private final LayoutSaver.Poster poster;
    private final String url;

    public TenantCache(Db db, MasterStore master, Supplier<String> key,
                       java.util.function.LongSupplier tenant, LayoutSaver.Poster poster,
                       String url) {
        this.db = db;
        this.master = master;
        this.key = key;
        this.tenant = tenant;
        this.poster = poster;
        // A null or empty url falls back to DEFAULT_URL; only the literal value "off" turns
        // platform calls off (see enabled()).
        this.url = (url != null && !url.isEmpty()) ? url : DEFAULT_URL;
    }

    public boolean enabled() {
        return !"off".equals(url);
    }

    public String cachedTenant() {
        return db.get(TENANT_KEY, "");
    }

    /**
     * Does the device hold a layout at all? With no cached tenant to compare, this decides
     * whether there is anything on the device that would have to be cleared.
     */
    boolean holdsLayout() {
        // Checked in this order and stops at the first hit; any controller name, sensor, place
        // node or building name counts as a layout that must be cleared.
        return db.count("SELECT COUNT(*) FROM controller_names") > 0
                || db.count("SELECT COUNT(*) FROM master") > 0
                || db.count("SELECT COUNT(*) FROM place_nodes") > 0
                || !db.get("building.name", "").isEmpty();
    }

    /**
     * Make the device match the tenant, then load the layout.
     */
    public synchronized Outcome sync() {
        Outcome o = new Outcome();
        long t = tenant.getAsLong();
        o.tenantId = t;

        // No usable tenant in the licence, or no licence: touch nothing.
        if (t <= 1L || key.get() == null) {
            o.code = NO_TENANT;
            return o;
        }

        String cached = cachedTenant();
        o.previous = cached;

        // Compared as decimal text. An empty cached tenant never matches, since t is above 1 here.
        if (cached.equals(String.valueOf(t))) {
            o.code = KEPT;
            // Same tenant: the layout stays, only the tenant's details are refreshed.
            refreshIdentity(o);
            LOG.info("Cache: {}", o);
            return o;
        }

        // A different tenant, or the first contact with any. An empty device with no
        // cached tenant is simply adopted; anything else is cleared first.
        if (cached.isEmpty() && !holdsLayout()) {
            o.code = ADOPTED;
        } else {
            clear();
            o.code = CLEARED;
        }
        // Written before the load, so an unreachable or failed load still records this tenant, and
        // the next sync for it takes the KEPT path, which refreshes details but does not load the
        // layout.
        db.set(TENANT_KEY, String.valueOf(t));

        load(o);
        // Fill in the building from the licence where the layout left it incomplete.
        fillBuilding();
        LOG.info("Cache: {}", o);
        return o;
    }

    /**
     * Remove every trace of the tenant the device was holding, leaving the default place
     * tree as on a fresh device.
     */
    void clear() {
        db.write(tx -> {
            // Table names come only from TENANT_TABLES. All deletes and the reseeding below share
            // one transaction.
            for (String t : TENANT_TABLES) tx.exec("DELETE FROM " + t);
            // Restart the place ids from one.
            tx.exec("DELETE FROM sqlite_sequence WHERE name IN ('place_trees', 'place_nodes')");
            // The same default tree and levels a fresh device starts with.
            tx.exec("INSERT INTO place_trees (id, name, position) VALUES (1, 'Where it is', 1)");
            tx.exec("INSERT INTO place_levels (tree_id, depth, label)"
                    + " VALUES (1, 1, 'Floor'), (1, 2, 'Section'), (1, 3, 'Room')");
            return null;
        });

        // Runs after the transaction; if the write throws, the settings are left in place.
        for (String prefix : TENANT_SETTINGS) {
            for (String k : db.keysStartingWith(prefix)) db.remove(k);
        }
        db.remove("tenant.type");
        db.remove("active.reading");

        // The in-memory views are rebuilt after the database changes so they stop showing the
        // cleared rows.
        master.places.refresh();
        master.reload();
        master.namesChanged();
    }

    /** Ask the platform for this tenant's layout, and apply it if it answers. */
    void load(Outcome o) {
        // LOAD_CODE is not written when loading is off.
        if (!enabled()) { o.load = "off"; return; }

        String licence = key.get();
        LayoutSaver.Reply reply;
        try {
            ObjectNode body = JSON.createObjectNode();
            body.put("l", licence);
            reply = poster.post(url, JSON.writeValueAsString(body));
        } catch (IOException e) {
            o.load = "unreachable";
            db.set(LOAD_CODE, o.load);
            return;
        }

        JsonNode j;
        // An unparseable body leaves j null, which later makes identity() fall back to the licence
        // name.
        try { j = JSON.readTree(reply.body); } catch (IOException | RuntimeException e) { j = null; }

        if (reply.status == 200 && j != null && "success".equals(j.path("status").asText())
                && j.path("layout").isObject()) {
            // The tenant supplier is read again here rather than using o.tenantId.
            int[] counts = apply(j.path("layout"), tenant.getAsLong());
            o.controllers = counts[0];
            o.sensors = counts[1];
            // A missing version gives "loaded v0".
            o.load = "loaded v" + j.path("version").asLong(0);
        } else if (reply.status == 404 && j != null && "not_found".equals(j.path("code").asText())) {
            // The tenant has no layout yet.
            o.load = "none yet";
        } else {
            o.load = "failed (" + reply.status + ")";
        }
        db.set(LOAD_CODE, o.load);
        // The reply can describe the tenant even when it carries no layout.
        identity(j == null ? null : j.path("tenant"));
    }

    /**
     * Refresh the tenant's details without touching the layout, from the platform if it
     * answers and otherwise from the licence.
     */
    void refreshIdentity(Outcome o) {
        JsonNode tenant = null;
        if (enabled()) {
            try {
                ObjectNode body = JSON.createObjectNode();
                body.put("l", key.get());
                LayoutSaver.Reply r = poster.post(url, JSON.writeValueAsString(body));
                // The status is not checked; any parseable body with a "tenant" object is used. A
                // missing or null body is caught and falls back to the licence.
                tenant = JSON.readTree(r.body).path("tenant");
            } catch (IOException | RuntimeException e) {
                // Falls back to the licence below.
                tenant = null;
            }
        }
        identity(tenant);
    }

    /**
     * Put the tenant's name, kind, group and type on the device. The platform's details
     * are used where given; the name falls back to the one in the licence.
     */
    void identity(JsonNode t) {
        // Only a JSON object counts as platform details; null, a missing node or a scalar means
        // the licence is used.
        boolean given = t != null && t.isObject();

        String name = given ? text(t.get("name")).trim() : "";
        if (name.isEmpty()) name = TenantClaim.tenantName(key.get());

        Building b = Building.load(db);
        boolean changed = false;
        // An empty name never overwrites the current one.
        if (!name.isEmpty() && !name.equals(b.name)) { b.name = name; changed = true; }
        // The key is generated only when missing, so renaming the building keeps its old key.
        if (b.key.isEmpty() && !b.name.isEmpty()) { b.key = slug(b.name); changed = true; }

        String variant = given ? text(t.get("variant")).trim() : "";
        if (!variant.isEmpty() && !variant.equals(b.kind)) { b.kind = variant; changed = true; }

        // Defaulting the kind does not count as a change, so it is saved only with some other
        // change.
        if (b.kind.isEmpty()) b.kind = "Building";

        // A present but empty subvariant is stored as empty; an absent one leaves the setting
        // alone.
        if (given && t.has("subvariant")) {
            String subvariant = text(t.get("subvariant")).trim();
            if (!subvariant.equals(TenantKinds.subvariantOf(db))) {
                db.set("building.subvariant", subvariant);
                changed = true;
            }
        }

        // The tenant's own groups are preferred over default ones; "tenants" is ignored.
        String own = "";
        String defaults = "";
        if (given) for (JsonNode g : t.path("groups")) {
            String groupName = text(g.get("name")).trim();
            if (groupName.isEmpty() || "tenants".equalsIgnoreCase(groupName)) continue;
            // For groups North, All (is_default) and tenants, own is "North", defaults is "All",
            // and group becomes "North".
            if (g.path("is_default").asBoolean(false)) defaults += (defaults.isEmpty() ? "" : ", ") + groupName;
            else own += (own.isEmpty() ? "" : ", ") + groupName;
        }
        String group = own.isEmpty() ? defaults : own;
        // Default groups only fill a building that has no cluster yet.
        if (!group.isEmpty() && (!own.isEmpty() || b.cluster.isEmpty()) && !group.equals(b.cluster)) {
            b.cluster = group;
            changed = true;
        }

        // A building with a problem is not saved, but namesChanged still fires below when changed
        // is set.
        if (changed && b.problem() == null) b.save(db);

        // Whether this is a fleet or a fixed site.
        String type = given ? text(t.get("type")).trim() : "";
        if (!type.isEmpty()) {
            // Any type other than "Fleet", in any case, is stored as "Fixed".
            String kind = "Fleet".equalsIgnoreCase(type) ? "Fleet" : "Fixed";
            if (!kind.equals(db.get("tenant.type", ""))) { db.set("tenant.type", kind); changed = true; }
        }

        if (changed) {
            LOG.info("Cache: tenant details from {}: {} ({} {}, group {})",
                    given ? "the platform" : "the licence",
                    b.name, type.isEmpty() ? "type unchanged" : type, b.kind,
                    b.cluster.isEmpty() ? "none" : b.cluster);
            master.namesChanged();
        }
    }

    private static String text(JsonNode n) {
        // A null reference, JSON null or missing field all read as "".
        return n == null || n.isNull() || n.isMissingNode() ? "" : n.asText("");
    }

    /**
     * Apply a downloaded layout. Returns the number of controllers and sensors loaded.
     */
    int[] apply(JsonNode layout, long tenantId) {
        // The building first
        JsonNode t = layout.path("tenant");
        // The building is replaced wholesale: absent group or address become empty, and a
        // non-numeric lat or lng becomes null.
        if (!text(t.get("name")).isEmpty()) {
            Building b = Building.load(db);
            b.name = text(t.get("name"));
            b.key = text(t.get("key")).isEmpty() ? slug(b.name) : text(t.get("key"));
            b.kind = text(t.get("variant")).isEmpty() ? "Building" : text(t.get("variant"));
            b.cluster = text(t.get("group"));
            b.address = text(t.get("address"));
            b.lat = t.path("lat").isNumber() ? t.path("lat").asDouble() : null;
            b.lng = t.path("lng").isNumber() ? t.path("lng").asDouble() : null;
            if (b.problem() == null) b.save(db);

            // A missing type is stored as "Fixed".
            db.set("tenant.type",
                    "Fleet".equalsIgnoreCase(text(t.get("type"))) ? "Fleet" : "Fixed");

            Map<String, String> custom = new LinkedHashMap<>();
            // Values are kept as text in the payload's order; object or array values become "".
            Iterator<Map.Entry<String, JsonNode>> it = t.path("custom").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                custom.put(e.getKey(), e.getValue().asText(""));
            }
            Building.saveCustom(db, custom);
        }

        // Places next: a controller cannot be linked to a place that does not exist yet
        Map<String, Integer> nodeOf = elements(layout.path("elements"));

        // Read after elements() so it sees any trees the layout just created. When no tree exists,
        // controllers get no place link.
        int firstTree = master.places.firstTree();
        long now = System.currentTimeMillis();

        // Controllers, keyed by the layout's id so sensors can find their controller number.
        Map<String, Integer> keyOf = new HashMap<>();
        int controllers = 0;
        for (JsonNode c : layout.path("controllers")) {
            // A controller without an integer number is skipped and not counted, and sensors
            // pointing at it are skipped too, since its id never enters keyOf.
            if (!c.path("number").isInt()) continue;
            int number = c.path("number").asInt();
            // A later controller with the same id wins. A controller with no id is keyed by "",
            // which a sensor with no controller field will match.
            keyOf.put(text(c.get("id")), number);

            String address = text(c.get("address"));
            if (c.path("port").isInt() && !address.isEmpty()) {
                address = address + ":" + c.path("port").asInt();
            }

            // The device number is taken from the parameters only when it is numeric.
            String device = text(c.path("params").get("device")).trim();
            // At most nine digits, so Integer.valueOf cannot overflow; "1234567890" gives null.
            Integer reported = device.matches("-?[0-9]{1,9}") ? Integer.valueOf(device) : null;

            // A generated "Controller N" name counts as no name.
            String name = text(c.get("name"));
            // Any name starting with "Controller " is blanked, including a hand-written one such
            // as "Controller Room B".
            if (name.startsWith("Controller ")) name = "";

            // Activity counters start at zero and the controller is marked attached.
            db.update("INSERT OR REPLACE INTO controller_names"
                            + " (controller, name, system, floor, address,"
                            + " first_seen, last_seen, packets, registry_id, reported,"
                            + " maker, model, serial, firmware, own_name, attached)"
                            + " VALUES (?, ?, '', '', ?, 0, 0, 0, ?, ?, ?, ?, ?, ?, '', 1)",
                    number, name, address,
                    MasterStore.isRegistry(number) ? MasterStore.registryId(number) : null, reported,
                    text(c.get("maker")), text(c.get("model")),
                    text(c.get("serial")), text(c.get("firmware")));
            details("c", number, c);

            Integer node = nodeOf.get(text(c.get("element")));
            if (node != null && firstTree > 0) {
                // The tree is taken from the node itself.
                db.update("INSERT OR REPLACE INTO place_links (owner_kind, owner_id, tree_id, node_id)"
                        + " SELECT 'c', ?, tree_id, id FROM place_nodes WHERE id = ?", number, node);
            }
            controllers++;
        }

        // Sensors, each under a controller loaded above.
        int sensors = 0;
        for (JsonNode s : layout.path("sensors")) {
            Integer number = keyOf.get(text(s.get("controller")));
            // A sensor needs a loaded controller, an integer point number and a non-empty point
            // type.
            if (number == null || !s.path("point_number").isInt() || text(s.get("point_type")).isEmpty()) continue;

            // Stored as the JSON array's text, for example ["Off","On"]; an empty or non-array
            // value is stored as "".
            String states = s.path("states").isArray() && s.path("states").size() > 0
                    ? s.path("states").toString() : "";

            long id = db.insert("INSERT OR IGNORE INTO master"
                            + " (controller, point_type, point_instance, name, system, floor, path,"
                            + " address, updated_at, named_by, created_at, registry_id,"
                            + " unit, state_texts, detached)"
                            + " VALUES (?, ?, ?, ?, '', '', '', ?, ?, ?, ?, ?, ?, ?, ?)",
                    number, PointTypes.normalise(text(s.get("point_type"))),
                    s.path("point_number").asInt(), text(s.get("name")),
                    text(s.get("address")), now,
                    text(s.get("name")).isEmpty() ? "" : "file", now,
                    MasterStore.isRegistry(number) ? MasterStore.registryId(number) : null,
                    text(s.get("unit")), states, s.path("detached").asBoolean(false) ? 1 : 0);
            // 0 when the row was ignored
            if (id > 0) { details("s", id, s); sensors++; }
        }

        master.places.refresh();
        master.reload();
        master.namesChanged();
        return new int[] { controllers, sensors };
    }

    /**
     * What the item acts on, and the person responsible for it.
     */
    private void details(String kind, long id, JsonNode item) {
        // Nothing is stored when both are empty.
        String impact = text(item.get("impact"));
        String person = text(item.get("person"));
        if (impact.isEmpty() && person.isEmpty()) return;
        db.update("INSERT OR REPLACE INTO item_details (owner_kind, owner_id, acts_on, person)"
                + " VALUES (?, ?, ?, ?)", kind, id, impact, person);
    }

    /**
     * Create the download's places, parents before children, and return the map from the
     * layout's identifier to the id of the node that was built. Elements with an id starting
     * with "tree:" create trees instead of nodes.
     *
     * Passes are repeated until nothing more can be placed, so the elements may come in any
     * order; elements whose parent never appears are skipped.
     */
    private Map<String, Integer> elements(JsonNode list) {
        Map<String, Integer> nodeOf = new HashMap<>();
        Map<String, Integer> treeOf = new HashMap<>();
        List<JsonNode> left = new ArrayList<>();
        // Copied into a list so placed elements can be removed while iterating.
        for (JsonNode e : list) left.add(e);

        boolean progress = true;
        // Each pass removes at least one element or the loop ends, so it runs at most as many
        // passes as there are elements.
        while (!left.isEmpty() && progress) {
            progress = false;
            Iterator<JsonNode> it = left.iterator();
            while (it.hasNext()) {
                JsonNode e = it.next();
                String id = text(e.get("id"));
                String parent = text(e.get("parent"));

                // Trees are created on the first pass whatever their parent.
                if (id.startsWith("tree:")) {
                    Places.Result r = master.places.addTree(text(e.get("name")));
                    if (r.error == null) treeOf.put(id, r.id);
                    // Removed even when creation failed; children naming that tree then never
                    // resolve and are skipped.
                    it.remove(); progress = true;
                    continue;
                }

                // No parent: top level of the first tree. A tree parent: top level of that
                // tree. A node parent: under it once it exists, in its tree.
                int tree, parentNode;
                if (parent.isEmpty()) {
                    tree = master.places.firstTree(); parentNode = 0;
                } else if (treeOf.containsKey(parent)) {
                    tree = treeOf.get(parent); parentNode = 0;
                } else if (nodeOf.containsKey(parent)) {
                    parentNode = nodeOf.get(parent);
                    Map<String, Object> row = db.one("SELECT tree_id FROM place_nodes WHERE id = ?", parentNode);
                    // If the parent row is gone, the node goes into the first tree.
                    tree = row == null ? master.places.firstTree() : ((Number) row.get("tree_id")).intValue();
                } else {
                    // Left for a later pass, when the parent may have been built.
                    continue;
                }

                Places.Result r = master.places.addNode(tree, parentNode,
                        text(e.get("name")), text(e.get("label")), text(e.get("description")));
                if (r.error == null) nodeOf.put(id, r.id);
                // A node that failed is removed as well, so its children are dropped.
                it.remove(); progress = true;
            }
        }
        return nodeOf;
    }

    /** Complete the building from the name in the licence. */
    void fillBuilding() {
        Building b = Building.load(db);
        // Nothing is touched once the building is complete; only empty fields are filled below.
        if (b.complete()) return;
        String name = TenantClaim.tenantName(key.get());
        if (name.isEmpty()) return;

        b.name = b.name.isEmpty() ? name : b.name;
        b.key  = b.key.isEmpty()  ? slug(b.name) : b.key;
        b.kind = b.kind.isEmpty() ? "Building" : b.kind;
        if (b.problem() == null) {
            b.save(db);
            LOG.info("Cache: tenant details taken from the licence ({})", b.name);
        }
    }

    /** Lower-case key made from a name, "tenant" if nothing is left. */
    static String slug(String name) {
        // "Main St. Depot #2" gives "main-st-depot-2"; non-ASCII letters are dropped, so "Café"
        // gives "caf".
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        return s.isEmpty() ? "tenant" : s;
    }
}
