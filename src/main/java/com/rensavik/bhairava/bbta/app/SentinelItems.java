package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The items Sentinel knows, fetched from the platform's stock-item list and
 * remembered.
 *
 * <p>The last list is kept in the settings store rather than only in memory, so
 * it survives a restart and an offline site still has its items.
 */
public final class SentinelItems {

    private static final Logger LOG = LoggerFactory.getLogger(SentinelItems.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The platform's stock-item list endpoint. */
    public static final String DEFAULT_URL = "https://api.platform.example/api/org/fleetfeed/stock_item_list.php";

    /** The page size asked of the platform. */
    public static final int PAGE = 200;

    /** Ten pages at most; items past this are not kept. */
    public static final int MAX_ITEMS = PAGE * 10;

    static final String CACHE_KEY = "sentinel.items";

    private final Db db;
    private final LayoutSaver.Poster poster;
    private final String url;
    private List<Outgoing.StockItem> items;
    private long tenant;
    private long fetchedAt;

    public SentinelItems(Db db, LayoutSaver.Poster poster, String url) {
        this.db = db;
        this.poster = poster;
        this.url = url;
        load();
    }

    /** The items known for this tenant, or null when none are known yet. */
    public synchronized List<Outgoing.StockItem> cached(long tenantId) {
        // A list stored for another tenant is never handed out, and a tenant id of 0 or below
        // never matches.
        return items != null && tenant == tenantId && tenantId > 0 ? items : null;
    }

    public synchronized long fetchedAt() {
        // Returns 0 whenever no list is held, whatever time was last recorded.
        return items == null ? 0 : fetchedAt;
    }

    /**
     * Fetch every item the organisation keeps, page by page. Any failed page
     * fails the whole refresh and the stored list stays as it was.
     */
    public List<Outgoing.StockItem> refresh(String orgId, long tenantId, long now) throws IOException {
        // These checks run before any request is sent.
        if (orgId == null || orgId.trim().isEmpty() || tenantId <= 0) {
            throw new IOException("the organisation or the tenant is not known yet");
        }
        String source = url;
        if (source == null || source.isEmpty() || "off".equals(source)) {
            throw new IOException("reading items is switched off");
        }

        List<Outgoing.StockItem> list = new ArrayList<>();
        // Offsets are 0, 200, … 1800, so at most ten requests are made.
        for (int offset = 0; offset < MAX_ITEMS; offset += PAGE) {
            ObjectNode body = JSON.createObjectNode();
            // An all-digit organisation id is sent as a number.
            String org = orgId.trim();
            // Up to 18 digits always fits in a long; longer ids stay text.
            if (org.matches("\\d{1,18}")) {
                body.put("oid", Long.parseLong(org));
            } else {
                body.put("oid", org);
            }
            body.put("tenant_ref", String.valueOf(tenantId));
            body.put("limit", PAGE);
            body.put("offset", offset);
            LayoutSaver.Reply r = poster.post(source, body.toString());
            JsonNode j;
            try {
                // A body that is not JSON counts as a failed page, the same as a non-2xx status.
                j = JSON.readTree(r.body);
            } catch (IOException e) {
                j = null;
            }
            if (r.status < 200 || r.status >= 300 || j == null || !j.isObject()) {
                throw new IOException("the platform answered " + r.status);
            }
            JsonNode page = j.path("items");
            if (!page.isArray()) {
                throw new IOException("the platform sent no item list");
            }
            for (JsonNode i : page) {
                Outgoing.StockItem it = item(i);
                // Items without a name are dropped, and the list never grows past MAX_ITEMS.
                if (!it.name.isEmpty() && list.size() < MAX_ITEMS) {
                    list.add(it);
                }
            }
            // A short page is the last one. A tenth full page ends the loop anyway.
            if (page.size() < PAGE) break;
        }
        // This is reached only after every page succeeded, so a throw above leaves both the
        // database and memory untouched.
        store(tenantId, list, now);
        LOG.info("Stock items of tenant {}: {}", tenantId, list.size());
        // The unmodifiable copy made by store is returned, not the working list.
        return items;
    }

    /**
     * One item from the platform's fields. The id falls back to the name, and
     * the rate and unit are taken from the first field that has one.
     */
    static Outgoing.StockItem item(JsonNode i) {
        Outgoing.StockItem it = new Outgoing.StockItem();
        it.name = i.path("name").asText("").trim();
        String id = i.path("id").asText("").trim();
        // An id that is missing, blank or the text "null" is replaced by the name.
        it.id = id.isEmpty() || "null".equals(id) ? it.name : id;
        it.group = i.path("parent_name").asText("").trim();
        if ("null".equals(it.group)) it.group = "";
        it.rate = 0;
        // The first non-zero rate wins. A zero or unreadable sale_rate falls through to rate, then
        // to purchase_rate.
        for (String k : new String[]{"sale_rate", "rate", "purchase_rate"}) {
            double v = number(i.path(k));
            if (v != 0) {
                it.rate = v;
                break;
            }
        }
        // Never invented: a unit that was not sent is left blank.
        it.unit = "";
        for (String k : new String[]{"unit", "base_unit", "uom", "unit_name"}) {
            // Only scalar values count; an object or array under a unit key is ignored.
            String v = i.path(k).isValueNode() && !i.path(k).isNull() ? i.path(k).asText("").trim() : "";
            if (!v.isEmpty()) {
                it.unit = v;
                break;
            }
        }
        return it;
    }

    private static double number(JsonNode n) {
        if (n.isNumber()) return n.asDouble();
        try {
            double d = Double.parseDouble(n.asText("").trim());
            // The text "NaN" or "Infinity" would parse, so it is mapped to 0 like unreadable text.
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    synchronized void store(long tenantId, List<Outgoing.StockItem> list, long now) {
        ObjectNode n = JSON.createObjectNode();
        n.put("tenant", tenantId);
        n.put("at", now);
        ArrayNode a = n.putArray("items");
        for (Outgoing.StockItem it : list) a.add(json(it));
        // The database is written before memory, so a throw here leaves the held list as it was.
        db.set(CACHE_KEY, n.toString());
        items = Collections.unmodifiableList(new ArrayList<>(list));
        tenant = tenantId;
        fetchedAt = now;
    }

    private void load() {
        String text = db.get(CACHE_KEY, "");
        if (text.isEmpty()) return;
        try {
            JsonNode n = JSON.readTree(text);
            List<Outgoing.StockItem> list = new ArrayList<>();
            for (JsonNode i : n.path("items")) {
                Outgoing.StockItem it = new Outgoing.StockItem();
                it.id = i.path("id").asText("");
                it.name = i.path("name").asText("");
                it.group = i.path("group").asText("");
                it.unit = i.path("unit").asText("");
                it.rate = i.path("rate").asDouble(0);
                list.add(it);
            }
            // A cache without a tenant loads as tenant 0, which cached() never serves.
            tenant = n.path("tenant").asLong(0);
            fetchedAt = n.path("at").asLong(0);
            items = Collections.unmodifiableList(list);
        } catch (IOException e) {
            // Text that is not JSON leaves no list at all.
            items = null; // a broken cache is a missing cache
        }
    }

    static ObjectNode json(Outgoing.StockItem it) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", it.id);
        o.put("name", it.name);
        o.put("group", it.group);
        o.put("unit", it.unit);
        o.put("rate", it.rate);
        return o;
    }

    /** By id when one was given, else by name ignoring case. */
    public static Outgoing.StockItem find(List<Outgoing.StockItem> list, String id, String name) {
        if (list == null) return null;
        String i = id == null ? "" : id.trim();
        if (!i.isEmpty()) {
            // Ids match exactly, case included; the first match wins.
            for (Outgoing.StockItem it : list) if (it.id.equals(i)) return it;
        }
        // Locale.ROOT keeps case folding the same whatever the device language.
        String n = name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT);
        if (!n.isEmpty()) {
            for (Outgoing.StockItem it : list) {
                if (it.name.toLowerCase(java.util.Locale.ROOT).equals(n)) return it;
            }
        }
        return null;
    }
}
