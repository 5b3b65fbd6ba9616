package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the site layout for the Sense App, both as an XML document and as a
 * compact JSON bundle: the tenant, its paths and elements, and every
 * controller and sensor with their details and photos.
 */
public final class LayoutXml {

    /** What was built and how many of each part it contains. */
    public static final class Built {
        /**
         * Each count goes up as the XML is written, so the counts describe the XML, not the
         * bundle.
         */
        public int pathElements;
        public int controllers;
        public int sensors;
        public int photos;

        /** The layout as an XML document. */
        public String xml = "";

        /** The same layout as a compact JSON bundle. */
        public String json = "";
    }

    private LayoutXml() {}

    /** Settings for a build. */
    public static final class Options {
        /**
         * Which controllers to include. null = the whole site.
         */
        public java.util.Set<String> only;

        /**
         * Leaves the generation time out of the JSON, and the port off every
         * common controller's address, so the same site always gives the same
         * bundle.
         */
        public boolean stable;

        /**
         * Written to the JSON as {@code tenant.id} when it is greater than zero.
         */
        public long tenantId;
    }

    /**
     * Builds with default options: the whole site, with the generation time and every port kept,
     * and no tenant id.
     */
    public static Built build(MasterStore master, Db db, String senseVersion, long now) {
        return build(master, db, senseVersion, now, new Options());
    }

    /**
     * Aliases.fill must run before anything reads tree, so both the XML and the bundle carry the
     * renamed names. Photos go only into the XML; the bundle has none.
     */
    public static Built build(MasterStore master, Db db, String senseVersion, long now, Options options) {
        Built out = new Built();
        Map<String, Object> tree = master.treeData();
        Aliases.fill(db, tree); // surface the user's overrides so the renames ship as well

        Building site = Building.load(db);

        /*
         * Photos, collected once and keyed by owner ("p:", "c:", "s:" plus
         * the id).
         */
        Map<String, List<Map<String, Object>>> photos = new HashMap<>();
        // A photos value that is not a Map is ignored, and so is any entry whose value is not a
        // List.
        Object masterPhotos = tree.get("photos");
        if (masterPhotos instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) masterPhotos).entrySet()) {
                if (e.getValue() instanceof List) photos.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
            }
        }

        /*
         * Impact and person for every item that has them, keyed by
         * "owner_kind:owner_id".
         */
        Map<String, String[]> details = new HashMap<>();
        // There is one entry per owner, and a later row for the same owner replaces an earlier
        // one. Index 0 holds acts_on (impact) and index 1 holds person.
        for (Map<String, Object> r : db.query(
                "SELECT owner_kind, owner_id, acts_on, person FROM item_details")) {
            details.put(r.get("owner_kind") + ":" + r.get("owner_id"),
                    new String[]{text(r.get("acts_on")), text(r.get("person"))});
        }

        List<Map<String, Object>> controllers = list(tree.get("controllers"));
        List<Map<String, Object>> sensors = list(tree.get("sensors"));

        // Keep only the requested controllers and their sensors.
        if (options.only != null) {
            // The copies keep removeIf from emptying the lists held inside tree, since list()
            // hands back the tree's own list.
            controllers = new ArrayList<>(controllers);
            // Keys are compared as text, so controller 12 matches "12" in options.only.
            controllers.removeIf(c -> !options.only.contains(text(c.get("controller"))));
            sensors = new ArrayList<>(sensors);
            sensors.removeIf(s -> !options.only.contains(text(s.get("controller"))));
        }

        // The LinkedHashMap keeps each controller's sensors in tree order. It is keyed by the
        // controller key as text.
        Map<String, List<Map<String, Object>>> sensorsOf = new LinkedHashMap<>();
        for (Map<String, Object> s : sensors)
            sensorsOf.computeIfAbsent(text(s.get("controller")), k -> new ArrayList<>()).add(s);

        // 64 KiB is only a starting capacity; the builder grows past it.
        StringBuilder x = new StringBuilder(64 * 1024);
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The layout carries the version of the Sense that wrote it.
        x.append("<layout");
        // The XML always carries the raw epoch millis, even for a stable build. The bundle writes
        // an ISO instant instead.
        attr(x, "generated-at", String.valueOf(now));
        attr(x, "sense-version", senseVersion);
        x.append(">\n");

        x.append("  <tenant");
        if (site != null) {
            // Any type other than Fleet is written as Facility.
            attr(x, "type", "Fleet".equals(site.type) ? "Fleet" : "Facility");
            attr(x, "variant", site.kind);
            attr(x, "name", site.name);
            attr(x, "group", site.cluster);
        }
        x.append(">\n");
        // The location is written when there is an address or both coordinates. attr drops
        // whichever of them is blank.
        if (site != null && (!site.address.isEmpty() || (site.lat != null && site.lng != null))) {
            x.append("    <location");
            attr(x, "address", site.address);
            attr(x, "lat", site.lat == null ? "" : String.valueOf(site.lat));
            attr(x, "lng", site.lng == null ? "" : String.valueOf(site.lng));
            x.append("/>\n");
        }
        if (site != null && !site.custom.isEmpty()) {
            x.append("    <meta>\n");
            for (Map.Entry<String, String> e : site.custom.entrySet()) {
                x.append("      <value");
                attr(x, "name", e.getKey());
                x.append('>').append(esc(e.getValue())).append("</value>\n");
            }
            x.append("    </meta>\n");
        }
        x.append("  </tenant>\n");

        /*
         * Controllers that sit on a node in some path; the rest are written
         * under <unplaced>.
         */
        Set<String> placed = new HashSet<>();

        // placed collects over every path, so a controller placed in any path is left out of
        // <unplaced>.
        for (Map<String, Object> t : list(tree.get("trees"))) {
            String treeId = text(t.get("id"));
            List<Map<String, Object>> nodes = list(t.get("nodes"));

            // Top-level nodes are the ones whose parent is "0".
            Map<String, List<Map<String, Object>>> children = new LinkedHashMap<>();
            for (Map<String, Object> n : nodes)
                children.computeIfAbsent(text(n.get("parent")), k -> new ArrayList<>()).add(n);

            Set<String> ids = new HashSet<>();
            for (Map<String, Object> n : nodes) ids.add(text(n.get("id")));

            Map<String, List<Map<String, Object>>> controllersAt = new LinkedHashMap<>();
            for (Map<String, Object> c : controllers) {
                String node = nodeOf(c, treeId);
                // Both "0" and "" mean the controller has no place in this path, and so does a
                // node this path does not list.
                if (node.equals("0") || node.isEmpty() || !ids.contains(node)) continue;
                controllersAt.computeIfAbsent(node, k -> new ArrayList<>()).add(c);
                placed.add(text(c.get("controller")));
            }

            x.append("  <path");
            attr(x, "name", text(t.get("name")));
            // For example, levels ["Building", "Floor"] become "Building / Floor".
            Object levels = t.get("levels");
            if (levels instanceof List) {
                List<String> names = new ArrayList<>();
                for (Object l : (List<?>) levels) names.add(text(l));
                attr(x, "levels", String.join(" / ", names));
            }
            x.append(">\n");

            for (Map<String, Object> n : children.getOrDefault("0", new ArrayList<>())) {
                element(x, n, 2, children, controllersAt, sensorsOf, photos, details, out, treeId);
            }
            x.append("  </path>\n");
            // This counts every node the path lists.
            out.pathElements += nodes.size();
        }

        x.append("  <unplaced>\n");
        // Unplaced controllers get an empty tree id, so their sensors never write own-path.
        for (Map<String, Object> c : controllers) {
            if (!placed.contains(text(c.get("controller"))))
                controller(x, c, 2, sensorsOf, photos, details, out, "");
        }
        x.append("  </unplaced>\n");
        x.append("</layout>\n");

        out.xml = x.toString();
        // The bundle gets the already filtered controllers, but it reads every path and element
        // from tree.
        out.json = bundle(tree, site, controllers, sensorsOf, details,
                controllerAddresses(db), senseVersion, now, options);
        return out;
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The host is either a bracketed IPv6 address or a name with no colons or brackets, followed
     * by 1 to 5 port digits. For example, "[fd12::1]:8080" gives "[fd12::1]" and "8080".
     */
    private static final Pattern HOST_PORT =
            Pattern.compile("^(\\[[^\\]]+\\]|[^:\\[\\]]+):(\\d{1,5})$");

    /**
     * Every controller's last learned address, used in the bundle when a
     * controller has no address of its own. Rows are read oldest first, so the
     * latest learned address wins.
     */
    private static Map<String, String> controllerAddresses(Db db) {
        Map<String, String> out = new HashMap<>();
        for (Map<String, Object> r : db.query(
                "SELECT controller, address FROM controllers ORDER BY learned_at")) {
            out.put(text(r.get("controller")), text(r.get("address")));
        }
        return out;
    }

    /**
     * The protocol of a controller: for a common controller its maker, or
     * "Other" when it has none; every other controller is BACnet/IP.
     */
    static String protocolOf(Map<String, Object> c) {
        // The controller key must be a Number; any other value throws here.
        int key = ((Number) c.get("controller")).intValue();
        if (CommonEvents.isCommonKey(key)) {
            String maker = text(c.get("maker"));
            return maker.isEmpty() ? "Other" : maker;
        }
        return "BACnet/IP";
    }

    /**
     * Splits an address into host and port. Only a trailing {@code :n} with a
     * port from 1 to 65535 is taken as a port - a bare IPv6 like
     * {@code fd12::1} stays whole - and any path after the first slash stays
     * with the host. Returns the host and the port, the port "" when there is
     * none.
     */
    static String[] splitPort(String address) {
        // null is treated as "", and surrounding blanks are trimmed.
        String a = address == null ? "" : address.trim();
        String lower = a.toLowerCase(java.util.Locale.ROOT);
        if (a.isEmpty() || lower.startsWith("usb:") || lower.startsWith("bt:")
                || lower.startsWith("ble:") || lower.startsWith("serial:")
                || lower.contains("://")) {
            return new String[]{a, ""}; // a non-IP address, or one with its own scheme
        }
        // Only the part before the first slash is split; the rest rides along.
        int slash = a.indexOf('/');
        String host = slash < 0 ? a : a.substring(0, slash);
        String rest = slash < 0 ? "" : a.substring(slash);
        Matcher m = HOST_PORT.matcher(host);
        if (m.matches()) {
            // Five digits can exceed the range, as with 70000 or 0. Such an address is returned
            // whole with no port.
            int port = Integer.parseInt(m.group(2));
            if (port >= 1 && port <= 65535) return new String[]{m.group(1) + rest, String.valueOf(port)};
        }
        return new String[]{a, ""};
    }

    /** The stored lines of one detail joined by newlines; "" when there are
     * no details. */
    private static String joined(String[] d, int i) {
        // i is 0 for impact and 1 for person.
        return d == null ? "" : String.join("\n", Outgoing.lines(d[i]));
    }

    /**
     * The same layout as a JSON bundle: tenant, elements, controllers and
     * sensors.
     */
    private static String bundle(Map<String, Object> tree, Building site,
                                 List<Map<String, Object>> controllers,
                                 Map<String, List<Map<String, Object>>> sensorsOf,
                                 Map<String, String[]> details, Map<String, String> learned,
                                 String senseVersion, long now, Options options) {
        ObjectNode root = JSON.createObjectNode();
        root.put("format", "bhairava.sense.layout");
        root.put("version", 1);
        // A stable bundle leaves out generated_at so that repeated builds match.
        if (!options.stable) root.put("generated_at", Instant.ofEpochMilli(now).toString());

        ObjectNode source = root.putObject("source");
        source.put("app", "sense-desktop");
        source.put("version", senseVersion);

        ObjectNode t = root.putObject("tenant");
        // A zero or negative tenantId is left out.
        if (options.tenantId > 0) t.put("id", options.tenantId);
        t.put("key", site == null ? "" : site.key);
        t.put("name", site == null ? "" : site.name);
        t.put("variant", site == null ? "" : site.kind);
        // Like the XML, any type other than Fleet is written as Facility.
        t.put("type", site != null && "Fleet".equals(site.type) ? "Fleet" : "Facility");
        t.put("group", site == null ? "" : site.cluster);
        t.put("address", site == null ? "" : site.address);
        // Coordinates are left out unless both are known.
        if (site != null && site.lat != null && site.lng != null) {
            t.put("lat", site.lat);
            t.put("lng", site.lng);
        }
        // custom is always present; it is an empty object when there is no site.
        ObjectNode custom = t.putObject("custom");
        if (site != null) for (Map.Entry<String, String> e : site.custom.entrySet()) custom.put(e.getKey(), e.getValue());

        ArrayNode elements = root.putArray("elements");
        Map<String, String> elementOf = new HashMap<>();
        Map<String, String> pathOf = new HashMap<>();

        List<Map<String, Object>> trees = list(tree.get("trees"));
        for (int i = 0; i < trees.size(); i++) {
            Map<String, Object> tr = trees.get(i);
            String treeId = text(tr.get("id"));
            String treeName = text(tr.get("name"));

            /*
             * Every path after the first gets an element of its own above its
             * top level; the first path's top nodes have no parent.
             */
            String top = "";
            if (i > 0) {
                // For example, the third path with no name gets id "tree:2" and name "Path 3".
                top = "tree:" + (treeName.isEmpty() ? String.valueOf(i) : treeName);
                ObjectNode e = elements.addObject();
                e.put("id", top);
                e.put("parent", "");
                e.put("name", treeName.isEmpty() ? "Path " + (i + 1) : treeName);
                e.put("label", "Path");
                e.put("description", "");
            }

            Map<String, Map<String, Object>> byId = new HashMap<>();
            List<Map<String, Object>> nodes = list(tr.get("nodes"));
            for (Map<String, Object> n : nodes) byId.put(text(n.get("id")), n);

            for (Map<String, Object> n : nodes) {
                String parent = text(n.get("parent"));
                ObjectNode e = elements.addObject();
                e.put("id", "p" + text(n.get("id")));
                // A top node hangs under the path's own element. On the first path, top is "", so
                // the node has no parent.
                e.put("parent", parent.equals("0") || parent.isEmpty() ? top : "p" + parent);
                e.put("name", text(n.get("name")));
                if (!text(n.get("alias")).isEmpty()) e.put("alias", text(n.get("alias")));
                e.put("label", text(n.get("label")));
                e.put("description", text(n.get("description")));
            }

            for (Map<String, Object> c : controllers) {
                String key = text(c.get("controller"));
                String nodeId = nodeOf(c, treeId);
                // As in the XML, the node must exist in this path's own nodes.
                if (nodeId.equals("0") || nodeId.isEmpty() || !byId.containsKey(nodeId)) continue;
                /* First path wins, to match the XML, which places a controller
                 * once. */
                if (elementOf.containsKey(key)) continue;
                elementOf.put(key, "p" + nodeId);
                List<String> names = new ArrayList<>();
                Map<String, Object> n = byId.get(nodeId);
                // The walk climbs through parents until it reaches an id outside byId, such as
                // "0". It builds names like "Site / Floor 1 / Room".
                while (n != null) {
                    names.add(0, text(n.get("name")));
                    n = byId.get(text(n.get("parent")));
                }
                pathOf.put(key, String.join(" / ", names));
            }
        }

        // Every controller, whether or not it sits on an element.
        ArrayNode cs = root.putArray("controllers");
        ArrayNode ss = root.putArray("sensors");
        for (Map<String, Object> c : controllers) {
            String key = text(c.get("controller"));
            String id = "c" + key;

            String address = text(c.get("address"));
            // Without an address of its own, use the one Sense learned.
            if (address.isEmpty()) address = text(learned.get(key));

            // Address and port are written separately.
            String[] split = splitPort(address);

            ObjectNode o = cs.addObject();
            o.put("id", id);
            o.put("number", ((Number) c.get("controller")).intValue());
            o.put("name", text(c.get("name")).isEmpty() ? "Controller " + key : text(c.get("name")));
            if (!text(c.get("alias")).isEmpty()) o.put("alias", text(c.get("alias")));
            o.put("protocol", protocolOf(c));
            o.put("address", split[0]);
            // A stable bundle leaves the port off common controllers.
            boolean passingPort = options.stable && CommonEvents.isCommonKey(((Number) c.get("controller")).intValue());
            // parseInt cannot fail here, because splitPort returns only digits in the range 1 to
            // 65535 or "".
            if (!split[1].isEmpty() && !passingPort) o.put("port", Integer.parseInt(split[1]));
            /* "" when the controller sits on no element. */
            o.put("element", elementOf.getOrDefault(key, ""));
            o.put("element_path", pathOf.getOrDefault(key, ""));
            o.put("maker", text(c.get("maker")));
            o.put("model", text(c.get("model")));
            o.put("serial", text(c.get("serial")));
            o.put("firmware", text(c.get("firmware")));

            String[] d = details.get("c:" + key);
            o.put("impact", joined(d, 0));
            o.put("person", joined(d, 1));

            /* What the controller itself reported as its device. */
            ObjectNode params = o.putObject("params");
            // params is always present; it is empty when nothing was reported.
            if (!text(c.get("reported")).isEmpty()) params.put("device", text(c.get("reported")));

            for (Map<String, Object> s : sensorsOf.getOrDefault(key, new ArrayList<>())) {
                ObjectNode so = ss.addObject();
                so.put("id", "s" + text(s.get("id")));
                so.put("controller", id);
                so.put("point_type", text(s.get("point_type")));
                // point_number must be a Number, or the cast throws.
                so.put("point_number", ((Number) s.get("point_number")).intValue());
                so.put("kind", text(s.get("type_label")));
                // When the sensor has no name, its terminal is used instead.
                so.put("name", text(s.get("name")).isEmpty() ? text(s.get("terminal")) : text(s.get("name")));
                if (!text(s.get("alias")).isEmpty()) so.put("alias", text(s.get("alias")));
                so.put("unit", text(s.get("unit")));
                so.put("address", text(s.get("address")));

                /* Each stored state text on its own; none when they do not
                 * parse. */
                ArrayNode states = so.putArray("states");
                String words = text(s.get("state_texts"));
                if (!words.isEmpty()) {
                    try {
                        JsonNode w = JSON.readTree(words);
                        // Non-text items are written via asText(""). A parsed value that is not an
                        // array leaves states empty.
                        if (w.isArray()) for (JsonNode word : w) states.add(word.asText(""));
                    } catch (IOException badJson) {
                        // Anything added before the parse failed is cleared, so bad text always
                        // gives [].
                        states.removeAll();
                    }
                }

                String[] sd = details.get("s:" + text(s.get("id")));
                so.put("impact", joined(sd, 0));
                so.put("person", joined(sd, 1));
                // Only a Boolean TRUE counts as detached.
                so.put("detached", Boolean.TRUE.equals(s.get("detached")));
            }
        }

        try {
            return JSON.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            // The failure is rethrown unchecked so that build needs no throws clause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Writes an element, then its photos, then its controllers, then its child elements, recursing
     * downwards. Each depth step adds two spaces.
     */
    private static void element(StringBuilder x, Map<String, Object> n, int depth,
                                Map<String, List<Map<String, Object>>> children,
                                Map<String, List<Map<String, Object>>> controllersAt,
                                Map<String, List<Map<String, Object>>> sensorsOf,
                                Map<String, List<Map<String, Object>>> photos,
                                Map<String, String[]> details, Built out, String treeId) {
        String id = text(n.get("id"));
        pad(x, depth).append("<element");
        attr(x, "id", id);
        attr(x, "name", text(n.get("name")));
        attr(x, "label", text(n.get("label")));
        attr(x, "description", text(n.get("description")));
        x.append(">\n");

        // Photos of the element itself.
        photos(x, photos.get("p:" + id), depth + 1, out);

        for (Map<String, Object> c : controllersAt.getOrDefault(id, new ArrayList<>()))
            controller(x, c, depth + 1, sensorsOf, photos, details, out, treeId);
        for (Map<String, Object> child : children.getOrDefault(id, new ArrayList<>()))
            element(x, child, depth + 1, children, controllersAt, sensorsOf, photos, details, out, treeId);

        pad(x, depth).append("</element>\n");
    }

    /**
     * The XML shows the controller's own address only; the learned fallback is used only in the
     * bundle.
     */
    private static void controller(StringBuilder x, Map<String, Object> c, int depth,
                                   Map<String, List<Map<String, Object>>> sensorsOf,
                                   Map<String, List<Map<String, Object>>> photos,
                                   Map<String, String[]> details, Built out, String treeId) {
        String key = text(c.get("controller"));
        out.controllers++;
        pad(x, depth).append("<controller");
        attr(x, "id", key);
        attr(x, "name", text(c.get("name")));
        attr(x, "own-name", text(c.get("own_name")));
        attr(x, "maker", text(c.get("maker")));
        attr(x, "model", text(c.get("model")));
        attr(x, "serial", text(c.get("serial")));
        attr(x, "firmware", text(c.get("firmware")));
        attr(x, "address", text(c.get("address")));
        attr(x, "protocol", protocolOf(c));
        // A missing port is "", so attr leaves the attribute off.
        attr(x, "port", splitPort(text(c.get("address")))[1]);
        // The device the controller reported; absent when it reported none.
        attr(x, "device", text(c.get("reported")));
        attr(x, "identified", text(c.get("identified")));
        attr(x, "found-by", text(c.get("found_by")));
        attr(x, "test-status", text(c.get("test_status")));
        x.append(">\n");

        // Impact and actor, one element per stored line.
        String[] d = details.get("c:" + key);
        named(x, "impact", d == null ? "" : d[0], depth + 1);
        named(x, "actor", d == null ? "" : d[1], depth + 1);
        photos(x, photos.get("c:" + key), depth + 1, out);

        for (Map<String, Object> s : sensorsOf.getOrDefault(key, new ArrayList<>()))
            sensor(x, s, depth + 1, photos, details, out, treeId);

        pad(x, depth).append("</controller>\n");
    }

    private static void sensor(StringBuilder x, Map<String, Object> s, int depth,
                               Map<String, List<Map<String, Object>>> photos,
                               Map<String, String[]> details, Built out, String treeId) {
        String id = text(s.get("id"));
        out.sensors++;
        pad(x, depth).append("<sensor");
        attr(x, "id", id);
        attr(x, "name", text(s.get("name")));
        attr(x, "point-type", text(s.get("point_type")));
        attr(x, "point-number", text(s.get("point_number")));
        attr(x, "kind", text(s.get("type_label")));
        attr(x, "terminal", text(s.get("terminal")));
        attr(x, "unit", text(s.get("unit")));
        attr(x, "named-by", text(s.get("named_by")));
        attr(x, "identified", text(s.get("identified")));
        attr(x, "found-by", text(s.get("found_by")));
        attr(x, "test-status", text(s.get("test_status")));
        attr(x, "test-result", text(s.get("test_text")));

        /*
         * The sensor's own path in this tree, written only when the sensor
         * has a place of its own there.
         */
        Object places = s.get("places");
        // An empty treeId marks an unplaced sensor, which has no path to write.
        if (places instanceof Map && !treeId.isEmpty()) {
            Object p = ((Map<?, ?>) places).get(treeId);
            if (p instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) p).get("own"))) {
                // The " › " separator is turned into " / " to match the levels attribute.
                attr(x, "own-path", text(((Map<?, ?>) p).get("path"))
                        .replace(" › ", " / "));
            }
        }
        x.append(">\n");

        // Each stored state on its own; the raw text when it does not parse.
        String states = text(s.get("state_texts"));
        if (!states.isEmpty()) {
            try {
                JsonNode words = new ObjectMapper().readTree(states);
                // An empty array writes nothing. Text that does not parse is written raw below,
                // whereas the bundle writes [] for it.
                if (words.isArray() && words.size() > 0) {
                    pad(x, depth + 1).append("<states>\n");
                    for (JsonNode w : words)
                        pad(x, depth + 2).append("<state>").append(esc(w.asText(""))).append("</state>\n");
                    pad(x, depth + 1).append("</states>\n");
                }
            } catch (IOException badJson) {
                pad(x, depth + 1).append("<states>").append(esc(states)).append("</states>\n");
            }
        }
        String[] d = details.get("s:" + id);
        named(x, "impact", d == null ? "" : d[0], depth + 1);
        named(x, "actor", d == null ? "" : d[1], depth + 1);
        photos(x, photos.get("s:" + id), depth + 1, out);
        pad(x, depth).append("</sensor>\n");
    }

    /** One element per stored line, with the line as its name. */
    private static void named(StringBuilder x, String tag, String stored, int depth) {
        for (String v : Outgoing.lines(stored)) {
            pad(x, depth).append('<').append(tag);
            attr(x, "name", v);
            x.append("/>\n");
        }
    }

    private static void photos(StringBuilder x, List<Map<String, Object>> list, int depth, Built out) {
        // A null list writes nothing. Photos without a url are neither written nor counted.
        if (list == null) return;
        for (Map<String, Object> p : list) {
            String url = text(p.get("url"));
            if (url.isEmpty()) continue;
            out.photos++;
            pad(x, depth).append("<photo");
            attr(x, "url", url);
            attr(x, "thumb-url", text(p.get("thumb_url")));
            attr(x, "caption", text(p.get("caption")));
            x.append("/>\n");
        }
    }

    /** Where an item sits - under one path, "0" when it is under none. */
    private static String nodeOf(Map<String, Object> item, String treeId) {
        Object places = item.get("places");
        if (places instanceof Map) {
            Object p = ((Map<?, ?>) places).get(treeId);
            // This fallback covers places keyed by non-String values such as Integer, compared by
            // their text.
            if (p == null) for (Map.Entry<?, ?> e : ((Map<?, ?>) places).entrySet())
                if (String.valueOf(e.getKey()).equals(treeId)) p = e.getValue();

            // A place with no node gives "", which callers treat the same as "0".
            if (p instanceof Map) return text(((Map<?, ?>) p).get("node"));
        }
        return "0";
    }

    private static List<Map<String, Object>> list(Object o) {
        // Only the outer type is checked; the elements are assumed to be maps.
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static StringBuilder pad(StringBuilder x, int depth) {
        for (int i = 0; i < depth; i++) x.append("  ");
        return x;
    }

    /** A blank or missing value is left off the element entirely. */
    private static void attr(StringBuilder x, String name, String value) {
        // Because blank values are skipped, "" and absent read the same in the XML.
        if (value == null || value.isEmpty()) return;
        x.append(' ').append(name).append("=\"").append(esc(value)).append('"');
    }

    /** Escaped so a name or a note can never break the document. Control
     * characters below 0x20 other than tab, newline and carriage return are
     * dropped, as XML 1.0 does not allow them. */
    static String esc(String s) {
        // The 8 extra characters are headroom for escapes.
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> {
                    // break leaves the switch, so the character is dropped.
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') break; // drop: not legal in XML
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
