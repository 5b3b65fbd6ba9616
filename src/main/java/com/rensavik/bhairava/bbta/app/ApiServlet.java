package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's surface: every job of the operator is a route under {@code /api}, JSON in and out.
 *
 * <p>Routes are kept in one table keyed by method and path. Each request passes
 * {@link #guard} first; a handler returns what is sent back as JSON, throws a
 * {@link Problem} for an answer in plain words, or writes a download itself. Every error
 * goes out as {@code {"error": "..."}}.
 */
public final class ApiServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(ApiServlet.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The header that carries {@code --control-token} when the app was started with one. */
    public static final String TOKEN_HEADER = "X-Control-Token";

    /** How many sheet rows the import preview reads; the write reads the whole file. */
    static final int PREVIEW_ROWS = 200;

    /** Where a display option is kept, so it survives a restart. */
    static final String SKIP_LOOPBACK_KEY = "display.skip_loopback";

    /** Uploaded sheets are named so; BbtaApp clears leftovers of this name at start. */
    private static final String UPLOAD_PREFIX = "upload-";

    /** The xlsx content type, for the export and the template. */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** Returned by a handler that wrote its own answer (a download). */
    private static final Object WRITTEN = new Object();

    /** A request refused before its route ran, with the HTTP status to answer. */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A job that could not be done, said in plain words for the operator. */
    static final class Problem extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Problem(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One route's work. */
    private interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** One request as a handler sees it: the query, the JSON body and the response. */
    private static final class Call {
        final HttpServletRequest req;
        final HttpServletResponse resp;
        private JsonNode body;

        Call(HttpServletRequest req, HttpServletResponse resp) {
            this.req = req;
            this.resp = resp;
        }

        /**
         * A query parameter, read from the query string alone: the servlet's own parameter
         * lookup would eat a body sent with curl's default form content type.
         */
        String q(String name, String dflt) {
            String qs = req.getQueryString();
            if (qs == null) return dflt;
            for (String pair : qs.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return dflt;
        }

        boolean has(String name) {
            return q(name, null) != null;
        }

        int qi(String name, int dflt) {
            try {
                return Integer.parseInt(q(name, "").trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        long ql(String name, long dflt) {
            try {
                return Long.parseLong(q(name, "").trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /** The JSON body; an empty body reads as an empty object. */
        JsonNode body() {
            if (body == null) {
                try {
                    byte[] raw = req.getInputStream().readAllBytes();
                    body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
                } catch (IOException e) {
                    throw new Problem(HttpServletResponse.SC_BAD_REQUEST, "The request body is not JSON.");
                }
                if (body == null || body.isMissingNode()) body = JSON.createObjectNode();
            }
            return body;
        }

        String s(String name) {
            return s(name, "");
        }

        /** A text from the body, or the fallback when the body does not give it. */
        String s(String name, String fallback) {
            JsonNode n = body().path(name);
            return n.isNull() || n.isMissingNode() ? fallback : n.asText("");
        }

        /** A whole number from the body; a missing or wrong one is the operator's problem. */
        long n(String name) {
            JsonNode n = body().path(name);
            if (n.canConvertToLong()) return n.asLong();
            if (n.isTextual()) {
                try {
                    return Long.parseLong(n.asText().trim());
                } catch (NumberFormatException e) {
                    // falls through to the problem below
                }
            }
            throw new Problem(HttpServletResponse.SC_BAD_REQUEST, "Give " + name + " as a number.");
        }

        int i(String name) {
            return (int) n(name);
        }

        boolean b(String name) {
            return body().path(name).asBoolean(false);
        }
    }

    private final transient AppContext app;
    private final transient Map<String, Handler> routes = new LinkedHashMap<>();

    /** The reversals of the moves and renames that re-created sensors, by their batch. */
    private final transient Map<Long, Supplier<String>> undos = new ConcurrentHashMap<>();

    public ApiServlet(AppContext app) {
        this.app = app;
        // The stored display option applies from the start, not only after it is next changed.
        app.processor.skipLoopback("1".equals(app.db.get(SKIP_LOOPBACK_KEY, "0")));
        sessionRoutes();
        masterRoutes();
        importRoutes();
        placeRoutes();
        tenantRoutes();
        readerRoutes();
        trafficRoutes();
        sendingRoutes();
        sentinelRoutes();
    }

    /**
     * Lets a request through to its route, or says why not: the wrong method (405), an app that
     * is stopping (503), or a missing or wrong control token when the app has one (403).
     */
    public static void guard(AppContext app, HttpServletRequest req, String method, String path) throws Refused {
        String token = app.controlToken;
        if (token != null && !token.isEmpty()) {
            String given = req.getHeader(TOKEN_HEADER);
            // Compared in constant time, so the answer's timing tells nothing about the token.
            if (given == null || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                    given.getBytes(StandardCharsets.UTF_8))) {
                throw new Refused(HttpServletResponse.SC_FORBIDDEN, "Send the control token in the " + TOKEN_HEADER + " header.");
            }
        }
        if (!method.equals(req.getMethod())) {
            throw new Refused(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Use " + method + " for /api" + path + ".");
        }
        if (app.stopping) throw new Refused(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The app is stopping.");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        String method = req.getMethod();
        Handler h = routes.get(method + " " + path);
        if (h == null) {
            // A known path asked with another method is refused by the guard with 405.
            for (String key : routes.keySet()) {
                if (key.substring(key.indexOf(' ') + 1).equals(path)) method = key.substring(0, key.indexOf(' '));
            }
            if (method.equals(req.getMethod())) {
                send(resp, HttpServletResponse.SC_NOT_FOUND, error("There is no /api" + path + "."));
                return;
            }
        }
        try {
            guard(app, req, method, path);
            Object out = h.handle(new Call(req, resp));
            if (out != WRITTEN) send(resp, HttpServletResponse.SC_OK, out);
        } catch (Refused r) {
            send(resp, r.status, error(r.getMessage()));
        } catch (Problem p) {
            send(resp, p.status, error(p.getMessage()));
        } catch (IllegalArgumentException bad) {
            // The classes behind the routes refuse bad input this way, with words for the operator.
            send(resp, HttpServletResponse.SC_BAD_REQUEST, error(bad.getMessage()));
        } catch (Exception e) {
            LOG.warn("{} /api{} failed", req.getMethod(), path, e);
            send(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    error(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static void send(HttpServletResponse resp, int status, Object body) throws IOException {
        // A download that failed after it began cannot be turned into JSON any more.
        if (resp.isCommitted()) return;
        resp.reset();
        resp.setStatus(status);
        resp.setContentType("application/json; charset=utf-8");
        resp.setHeader("Cache-Control", "no-store");
        JSON.writeValue(resp.getOutputStream(), body);
    }

    private void get(String path, Handler h) {
        routes.put("GET " + path, h);
    }

    private void post(String path, Handler h) {
        routes.put("POST " + path, h);
    }

    /** The answer to a change: {"ok": true}, or the problem it reported as a 400. */
    private static Map<String, Object> done(String problem) {
        if (problem != null) throw new Problem(HttpServletResponse.SC_BAD_REQUEST, problem);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        return m;
    }

    private static Map<String, Object> done(String problem, String key, Object value) {
        Map<String, Object> m = done(problem);
        m.put(key, value);
        return m;
    }

    // ---- session and the app itself ----

    private void sessionRoutes() {
        get("/session", c -> app.session.toMap());
        post("/session/sign-in", c -> {
            try {
                app.session.signIn(c.s("key").trim());
            } catch (LicenceLogin.Failed f) {
                // The licence server's own words; nothing was written.
                throw new Problem(f.unreachable ? HttpServletResponse.SC_BAD_GATEWAY : HttpServletResponse.SC_BAD_REQUEST, f.getMessage());
            }
            return app.session.toMap();
        });
        post("/session/sign-out", c -> {
            app.session.signOut();
            return app.session.toMap();
        });
        post("/shutdown", c -> {
            app.shutdownSoon();
            return done(null);
        });
    }

    // ---- the point list ----

    private void masterRoutes() {
        MasterStore m = app.master;
        get("/master/points", c -> m.page(c.q("filter", "all"), c.qi("controller", -1), c.q("q", ""),
                c.qi("page", 0), c.qi("size", 100)));
        get("/master/controllers", c -> m.controllerPage(c.qi("page", 0), c.qi("size", 100)));
        get("/master/tree", c -> tree());
        get("/master/progress", c -> m.progress());
        get("/master/suggestions", c -> m.suggestions());
        get("/master/duplicates", c -> m.duplicates());
        get("/master/discarded", c -> m.discarded());
        get("/master/trail", c -> m.trail(c.q("kind", "s"), c.ql("id", 0), c.q("root", "")));

        post("/master/point", c -> {
            long id = c.body().path("id").asLong(0);
            if (id == 0) {
                MasterEntry e = new MasterEntry();
                e.controller = c.body().path("controller").asInt(-1);
                e.pointType = c.s("point_type");
                e.pointInstance = c.body().path("point_number").asInt(-1);
                e.name = c.s("name");
                e.system = c.s("system");
                e.floor = c.s("floor");
                return done(m.save(e), "id", e.id);
            }
            // A change keeps what the body leaves out; a rename of a sensor with an identity
            // re-creates it, and the old values undo it.
            MasterEntry old = entry(id);
            if (old == null) throw new Problem(HttpServletResponse.SC_NOT_FOUND, "This sensor is no longer in the list.");
            MasterEntry e = entry(id);
            e.name = c.s("name", old.name);
            e.system = c.s("system", old.system);
            e.floor = c.s("floor", old.floor);
            // The rename re-created the row under a new id, so the undo saves the old values onto the row there now.
            return identity(MasterStore.AFRESH_RENAME, () -> m.save(e), () -> {
                old.id = currentId(old);
                return m.save(old);
            });
        });
        post("/master/point/remove", c -> done(m.remove(c.n("id"))));
        post("/master/controller", c -> {
            int number = c.i("controller");
            MasterStore.Controller old = m.controller(number);
            String name = old == null ? "" : old.name;
            String system = old == null ? "" : old.system;
            String floor = old == null ? "" : old.floor;
            return identity(MasterStore.AFRESH_RENAME,
                    () -> m.saveController(number, c.s("name", name), c.s("system", system), c.s("floor", floor)),
                    () -> m.saveController(number, name, system, floor));
        });
        post("/master/controller/attached", c -> done(m.setAttached(c.i("controller"), c.b("attached"))));
        post("/master/points/set", c -> {
            List<Long> ids = new ArrayList<>();
            for (JsonNode id : c.body().path("ids")) ids.add(id.asLong());
            return done(null, "changed", m.setForPoints(ids, c.s("system", null), c.s("floor", null)));
        });
        get("/master/starting-with", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("rows", m.startingWith(c.q("prefix", ""), c.qi("limit", 50)));
            out.put("count", m.countStartingWith(c.q("prefix", "")));
            return out;
        });
        post("/master/starting-with", c -> done(null, "changed",
                m.applyStartingWith(c.s("prefix"), c.s("system", null), c.s("floor", null))));

        // What a move or rename would re-create, asked before the operator confirms it.
        get("/master/fused", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            long sensor = c.ql("sensor", 0);
            int controller = c.qi("controller", 0);
            int node = c.qi("node", 0);
            int count = sensor > 0 ? (m.fused(sensor) ? 1 : 0)
                    : controller > 0 ? m.fusedWith(controller) : node > 0 ? m.fusedUnder(node) : m.fusedCount();
            out.put("count", count);
            if (sensor > 0) out.put("name", m.nameOf(sensor));
            out.put("move_warning", count > 0 ? MasterStore.AFRESH_MOVE : "");
            out.put("rename_warning", count > 0 ? MasterStore.AFRESH_RENAME : "");
            return out;
        });
        post("/master/undo", c -> {
            long batch = c.n("batch");
            Supplier<String> reverse = undos.remove(batch);
            if (reverse == null) throw new Problem(HttpServletResponse.SC_NOT_FOUND, "This change can no longer be undone.");
            String problem = m.identityUndo(batch, reverse);
            if (problem != null) undos.put(batch, reverse);   // refused: it can be tried again
            return done(problem);
        });

        get("/aliases", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("alias", Aliases.get(app.db, c.q("kind", ""), c.ql("id", 0)));
            return out;
        });
        post("/aliases", c -> done(Aliases.set(app.db, c.s("kind"), c.n("id"), c.s("alias"))));

        get("/removed", c -> Removed.list(app.db));
        post("/removed/controller", c -> done(Removed.removeController(app.db, m, c.i("controller"))));
        post("/removed/sensor", c -> done(Removed.removeSensor(app.db, m, c.n("id"), c.s("name"),
                c.body().path("controller").asInt(0))));
        post("/removed/network", c -> done(Removed.removeNetwork(app.db, m, c.i("branch"))));
        post("/removed/restore", c -> done(Removed.restore(app.db, m, c.s("key"))));
    }

    /** The tree view: controllers, sensors and places, with alternate names, less what is removed from view. */
    private Map<String, Object> tree() {
        Map<String, Object> t = app.master.treeData();
        Aliases.fill(app.db, t);
        Removed.hide(app.db, app.master, t);
        return t;
    }

    /** The id a sensor's row has now; a change that re-created it gave it a new one. */
    private long currentId(MasterEntry e) {
        MasterEntry now = app.master.resolve(e.controller, e.pointType, e.pointInstance);
        return now == null ? e.id : now.id;
    }

    /** A sheet that cannot be read is the operator's input, not the app's fault. */
    private static DumpReader.Table sheet(File f, String name, int rows) {
        try {
            return DumpReader.read(f, name, rows);
        } catch (IOException e) {
            throw new Problem(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /** The sensor's row as a fresh entry of its own (each reads the rows anew), or null. */
    private MasterEntry entry(long id) {
        MasterEntry[] hit = {null};
        app.master.each(e -> {
            if (e.id == id) hit[0] = e;
        });
        return hit[0];
    }

    /**
     * Runs a move or rename that may re-create sensors. When it did, the answer carries the
     * warning and the batch that {@code /master/undo} takes, and the reversal is kept for it.
     */
    private Map<String, Object> identity(String reason, Supplier<String> op, Supplier<String> reverse) {
        MasterStore.Identity r = app.master.identityChange(reason, op);
        Map<String, Object> out = done(r.error);
        out.put("re_added", r.reAdded);
        out.put("batch", r.batch);
        out.put("warning", r.reAdded > 0 ? reason : "");
        if (r.reAdded > 0) undos.put(r.batch, reverse);
        return out;
    }

    // ---- importing and exporting the point list ----

    private void importRoutes() {
        // The sheet comes as the raw body (curl --data-binary), its kind from ?name=.
        post("/import/upload", c -> {
            String name = new File(c.q("name", "")).getName();
            if (!name.toLowerCase().endsWith(".xlsx") && !name.toLowerCase().endsWith(".csv")) {
                throw new Problem(HttpServletResponse.SC_BAD_REQUEST, "Upload an .xlsx or .csv sheet, named with ?name=.");
            }
            File f = new File(app.tmpDir, UPLOAD_PREFIX + UUID.randomUUID() + "-" + name);
            try (InputStream in = c.req.getInputStream()) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            DumpReader.Table t = sheet(f, name, PREVIEW_ROWS);
            MasterImport.Mapping mapping = MasterImport.guess(t, app.db);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("upload", f.getName());
            out.put("columns", t.columns);
            out.put("rows", t.rows);
            out.put("mapping", mapping.toMap());
            out.put("levels", MasterImport.levelSamples(t, mapping));
            return out;
        });
        post("/import/preview", c -> {
            File f = upload(c.s("upload"));
            DumpReader.Table t = sheet(f, original(f), PREVIEW_ROWS);
            MasterImport.Mapping mapping = MasterImport.Mapping.fromJson(c.body().path("mapping"));
            MasterImport.Result r = MasterImport.apply(t, mapping);
            List<Map<String, Object>> lines = new ArrayList<>();
            for (MasterImport.Line l : r.lines) lines.add(line(l));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("valid", r.valid);
            out.put("invalid", r.invalid);
            out.put("lines", lines);
            out.put("levels", MasterImport.levelSamples(t, mapping));
            return out;
        });
        // A dry run unless "write" is true; a written import remembers the columns for next time.
        post("/import", c -> {
            File f = upload(c.s("upload"));
            MasterImport.Mapping mapping = MasterImport.Mapping.fromJson(c.body().path("mapping"));
            boolean write = c.b("write");
            MasterImport.Outcome o;
            try {
                o = MasterImport.importFile(f, original(f), mapping, app.master, c.b("replace_hand"), write);
            } catch (IOException e) {
                throw new Problem(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
            if (write) MasterImport.remember(app.db, sheet(f, original(f), 0).columns, mapping);
            Map<String, Object> out = o.toMap();
            List<Map<String, Object>> problems = new ArrayList<>();
            for (MasterImport.Line l : o.problems) problems.add(line(l));
            out.put("problems", problems);
            out.put("written", write);
            return out;
        });
        get("/export", c -> {
            download(c.resp, "points.xlsx");
            MasterImport.exportXlsx(app.master, c.resp.getOutputStream());
            return WRITTEN;
        });
        get("/template", c -> {
            download(c.resp, "points-template.xlsx");
            MasterImport.templateXlsx(app.db, c.resp.getOutputStream());
            return WRITTEN;
        });
    }

    private static Map<String, Object> line(MasterImport.Line l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("row", l.row);
        m.put("entry", l.entry == null ? null : l.entry.toMap());
        m.put("error", l.error);
        return m;
    }

    /** An uploaded sheet by the name the upload answered with; nothing outside the tmp folder. */
    private File upload(String id) {
        if (!id.startsWith(UPLOAD_PREFIX) || id.contains("/") || id.contains("\\") || id.contains("..")) {
            throw new Problem(HttpServletResponse.SC_BAD_REQUEST, "Upload the sheet first.");
        }
        File f = new File(app.tmpDir, id);
        if (!f.isFile()) throw new Problem(HttpServletResponse.SC_NOT_FOUND, "The uploaded sheet is gone; upload it again.");
        return f;
    }

    /** The file name the sheet was uploaded under: after the prefix and the 36-character id. */
    private static String original(File f) {
        return f.getName().substring(UPLOAD_PREFIX.length() + 37);
    }

    private static void download(HttpServletResponse resp, String fileName) {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(XLSX);
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        resp.setHeader("Cache-Control", "no-store");
    }

    // ---- places, building, tenant kind, layout ----

    private void placeRoutes() {
        Places p = app.master.places;
        get("/places", c -> tree());
        post("/places/tree", c -> result(p.addTree(c.s("name"))));
        post("/places/tree/rename", c -> done(p.renameTree(c.i("tree"), c.s("name"))));
        post("/places/tree/remove", c -> done(p.removeTree(c.i("tree"))));
        get("/places/levels", c -> p.levels(c.qi("tree", p.firstTree())));
        post("/places/level", c -> done(p.addLevel(c.i("tree"), c.s("name"))));
        post("/places/level/rename", c -> done(p.renameLevel(c.i("tree"), c.i("depth"), c.s("name"))));
        post("/places/level/reorder", c -> {
            List<String> order = new ArrayList<>();
            for (JsonNode n : c.body().path("order")) order.add(n.asText(""));
            return done(p.reorderLevels(c.i("tree"), order));
        });
        post("/places/level/remove", c -> done(p.removeLevel(c.i("tree"), c.s("name"))));
        post("/places/node", c -> result(p.addNode(c.i("tree"), c.body().path("parent").asInt(0), c.s("name"),
                c.s("label"), c.s("description"))));
        post("/places/node/rename", c -> {
            int node = c.i("node");
            String old = p.nodeName(node);
            return identity(MasterStore.AFRESH_RENAME, () -> p.renameNode(node, c.s("name")), () -> p.renameNode(node, old));
        });
        post("/places/node/label", c -> done(p.setLabel(c.i("node"), c.s("label"))));
        post("/places/node/description", c -> done(p.setDescription(c.i("node"), c.s("description"))));
        post("/places/node/move", c -> {
            int node = c.i("node");
            List<Integer> path = p.pathIds(node);
            int oldParent = path.size() > 1 ? path.get(path.size() - 2) : 0;
            return identity(MasterStore.AFRESH_MOVE, () -> p.moveNode(node, c.body().path("parent").asInt(0)),
                    () -> p.moveNode(node, oldParent));
        });
        // Puts a controller ("c") or a sensor ("s") in a place; node 0 takes it off the tree.
        post("/places/place", c -> {
            String kind = c.s("kind");
            long id = c.n("id");
            int tree = c.body().path("tree").asInt(p.firstTree());
            int old = p.placement(kind, id, tree);
            MasterEntry sensor = "s".equals(kind) ? entry(id) : null;
            // A moved sensor is re-created under a new id: the undo puts that row back, and the archive
            // then hands its place to the old id.
            return identity(MasterStore.AFRESH_MOVE, () -> p.place(kind, id, tree, c.body().path("node").asInt(0)),
                    () -> p.place(kind, sensor == null ? id : currentId(sensor), tree, old));
        });
    }

    private static Map<String, Object> result(Places.Result r) {
        return done(r.error, "id", r.id);
    }

    private void tenantRoutes() {
        get("/building", c -> {
            Map<String, Object> out = new LinkedHashMap<>(Building.load(app.db).toMap());
            out.put("custom", Building.loadCustom(app.db));
            return out;
        });
        post("/building", c -> {
            Building b = Building.fromJson(c.body());
            String problem = b.problem();
            if (problem == null) b.save(app.db);
            return done(problem);
        });
        // The custom values as a list of {name, value}; the building's own field names are taken.
        post("/building/custom", c -> {
            Building.saveCustom(app.db, Building.customFromJson(c.body().path("custom"), new Building().toMap().keySet()));
            return done(null);
        });

        get("/tenant-kind", c -> {
            Map<String, Object> out = TenantKinds.describe(app.db, app.master.fusedCount());
            out.put("origin", TenantKinds.origin());
            out.put("problem", TenantKinds.problem());
            return out;
        });
        get("/tenant-kind/template", c -> {
            String type = c.q("type", TenantKinds.typeOf(app.db));
            String variant = c.q("variant", TenantKinds.variantOf(app.db));
            List<String> labels = new ArrayList<>();
            for (String l : c.q("labels", "").split(",")) if (!l.trim().isEmpty()) labels.add(l.trim());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("template", TenantKinds.template(type, variant));
            List<Object> tree = new ArrayList<>();
            for (TenantKinds.Level l : TenantKinds.tree(type, variant)) tree.add(l.toMap());
            out.put("tree", tree);
            out.put("offered", TenantKinds.offered(type, variant, labels));
            out.put("variants", TenantKinds.variants());
            return out;
        });
        post("/tenant-kind", c -> done(TenantKinds.save(app.db, app.master.places, c.s("type"), c.s("variant"),
                app.master.fusedCount())));
        post("/tenant-kind/group", c -> done(TenantKinds.saveGroup(app.db, c.s("group"))));
        post("/tenant-kind/fetch", c -> {
            if (!TenantKinds.fetch(app.pathTemplatesUrl, app.pathTemplatesFile, 8)) {
                throw new Problem(HttpServletResponse.SC_BAD_GATEWAY, "The path templates could not be fetched; the list in use is kept.");
            }
            return done(null, "origin", TenantKinds.origin());
        });

        LayoutSaver layout = app.layout;
        get("/layout", c -> {
            Map<String, Object> out = layout.status();
            out.put("override", layout.override());
            out.put("pending", layout.pending());
            return out;
        });
        post("/layout/settings", c -> done(layout.saveSettings(c.body())));
        post("/layout/save", c -> layout.save(false).toMap());
        get("/layout/xml", c -> raw(c.resp, "application/xml; charset=utf-8", built().xml));
        get("/layout/json", c -> raw(c.resp, "application/json; charset=utf-8", built().json));
    }

    private LayoutXml.Built built() {
        return LayoutXml.build(app.master, app.db, BbtaApp.VERSION, System.currentTimeMillis());
    }

    private static Object raw(HttpServletResponse resp, String type, String text) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(type);
        resp.setHeader("Cache-Control", "no-store");
        resp.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        return WRITTEN;
    }

    // ---- reading controllers, networks, vehicle check ----

    private void readerRoutes() {
        ActiveReader a = app.active;
        get("/active", c -> a.status());
        post("/active/find", c -> done(a.find()));
        post("/active/start", c -> {
            List<Integer> ids = new ArrayList<>();
            for (JsonNode n : c.body().path("registry_ids")) ids.add(n.asInt());
            return done(a.start(ids));
        });
        post("/active/stop", c -> done(a.stop()));
        get("/active/settings", c -> a.settings());
        post("/active/settings", c -> done(a.saveSettings(c.body())));
        get("/active/connectors", c -> a.connectors());
        post("/active/capture-check", c -> a.captureCheck());
        post("/active/show", c -> done(a.show(c.i("registry_id"))));
        post("/active/show/stop", c -> {
            a.stopShow();
            return done(null);
        });
        get("/active/sensors", c -> a.sensorsOf(c.qi("registry_id", 0)));
        post("/active/test/controller", c -> tested(a.testController(c.i("registry_id"))));
        post("/active/test/sensor", c -> tested(a.testSensor(c.n("id"))));
        post("/active/touch", c -> done(a.startTouchWatch(c.n("id"))));
        post("/active/touch/stop", c -> {
            a.stopTouchWatch();
            return done(null);
        });

        get("/networks", c -> {
            Object found = app.listener.status().get("networks");
            Map<String, Object> out = NetworkBinding.describe(app.db, found instanceof JsonNode ? (JsonNode) found : null, app.master.all());
            out.put("stored", NetworkSettingsStore.read(app.db));
            out.put("profile", NetworkSettingsStore.profile(app.db));
            return out;
        });
        // One network's fields with its id, or a listener-wide patch (e.g. the profile) without one.
        post("/networks/settings", c -> {
            String id = c.s("id");
            Map<String, Object> patch = id.isEmpty() ? JSON.convertValue(((ObjectNode) c.body().deepCopy()).without("id"), Map.class)
                    : NetworkSettingsStore.forNetwork(id, c.body());
            String problem = NetworkSettingsStore.update(app.db, patch);
            if (problem == null) toListener("/networks/settings", patch);
            return done(problem, "profile", NetworkSettingsStore.profile(app.db));
        });
        post("/networks/scan", c -> {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("id", c.s("id"));
            if (app.client == null || !app.client.alive()) return done(null, "listener", false);
            // The listener's own answer: false when no walk runs on that network.
            return done(null, "listener", app.client.post("/networks/scan", body, 10).path("ok").asBoolean(false));
        });
        // A pause is kept with the network's settings, so it holds when the listener starts again.
        post("/networks/pause", c -> {
            if (c.s("id").isEmpty()) throw new Problem(HttpServletResponse.SC_BAD_REQUEST, "Say which network to pause.");
            ObjectNode fields = JSON.createObjectNode().put("paused", c.b("paused"));
            String problem = NetworkSettingsStore.update(app.db, NetworkSettingsStore.forNetwork(c.s("id"), fields));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("id", c.s("id"));
            body.put("paused", c.b("paused"));
            return done(problem, "listener", problem == null ? toListener("/networks/pause", body) : false);
        });

        // The UDP ports the listener hears beside its capture, as text or a JSON list; Ports refuses a bad list.
        get("/listener/ports", c -> Map.of("ports", app.db.get(ListenerManager.PORTS, "")));
        post("/listener/ports", c -> {
            JsonNode given = c.body().path("ports");
            String ports = Ports.format(Ports.parse(given.isArray() ? Ports.format(Ports.from(given)) : given.asText("")));
            app.db.set(ListenerManager.PORTS, ports);
            app.listener.portsChanged();
            return done(null, "ports", ports);
        });

        get("/vehicle", c -> {
            Map<String, Object> out = app.vehicles.evaluate(TenantKinds.typeOf(app.db), TenantKinds.variantOf(app.db),
                    TenantKinds.subvariantOf(app.db), fromListener("/protocol").path("protocols"));   // the per-protocol counts evaluate reads
            out.put("origin", app.vehicles.origin());
            out.put("problem", app.vehicles.problem());
            return out;
        });
        get("/vehicle/attaches", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("attaches", VehicleFit.attachesByItself(app.db, c.q("protocol", "")));
            return out;
        });
        post("/vehicle/clear", c -> {
            app.vehicles.clear();
            return done(null);
        });
    }

    /** A test's answer, or its refusal (the map's "error") as a 400. */
    private static Map<String, Object> tested(Map<String, Object> r) {
        if (r.containsKey("error")) throw new Problem(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(r.get("error")));
        return r;
    }

    /** Hands a change to the running listener; false when none runs (it reads the store when it starts). */
    private boolean toListener(String path, Map<String, Object> body) {
        if (app.client == null || !app.client.alive()) return false;
        try {
            app.client.post(path, body, 10);
            return true;
        } catch (IOException e) {
            throw new Problem(HttpServletResponse.SC_BAD_GATEWAY, "The listener refused the change: " + e.getMessage());
        }
    }

    /** What the running listener says at a path; a missing node when none runs. */
    private JsonNode fromListener(String path) {
        if (app.client == null) return MissingNode.getInstance();
        try {
            return app.client.get(path, 5);
        } catch (IOException e) {
            return MissingNode.getInstance();
        }
    }

    // ---- live traffic, packet cache, retention, display ----

    private void trafficRoutes() {
        EventProcessor p = app.processor;
        // The plain form; ?port= narrows to one listening port; ?unassigned=true to reports without a target.
        get("/live", c -> {
            long after = c.ql("after", 0);
            int max = c.qi("max", 200);
            String kind = c.q("kind", "");
            boolean unnamed = Boolean.parseBoolean(c.q("unnamed", "false"));
            List<ObjectNode> rows = c.has("unassigned")
                    ? app.live.since(after, max, kind, unnamed, c.qi("port", 0), Boolean.parseBoolean(c.q("unassigned", "false")))
                    : c.has("port") ? app.live.since(after, max, kind, unnamed, c.qi("port", 0))
                    : app.live.since(after, max, kind, unnamed);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("rows", rows);
            out.put("last", app.live.last());
            out.put("size", app.live.size());
            out.put("limit", app.live.limit());
            out.put("outgoing", app.live.outgoingStates());
            return out;
        });
        get("/counters", c -> {
            Map<String, Object> out = new LinkedHashMap<>(p.counters());
            out.put("last_packet_at", p.lastPacketAt());
            return out;
        });
        // Older packets from the cache, newest first, before the id given (0: the newest).
        get("/packets", c -> {
            long before = c.ql("before", 0);
            List<ObjectNode> rows = new ArrayList<>();
            for (Map<String, Object> r : app.db.query(EventProcessor.SELECT_PACKETS + " WHERE (? = 0 OR p.id < ?)"
                    + " ORDER BY p.id DESC LIMIT ?", before, before, Math.max(1, Math.min(c.qi("limit", 100), 1000)))) {
                rows.add(EventProcessor.fromCache(r));
            }
            return rows;
        });

        get("/retention", c -> app.retention.stats());
        post("/retention", c -> {
            app.retention.setDays(c.i("days"));
            return done(null, "days", app.retention.days());
        });
        post("/retention/clear", c -> {
            app.retention.clearPackets();
            return done(null);
        });

        get("/display", c -> display());
        post("/display", c -> {
            if (c.body().has("skip_loopback")) {
                app.db.set(SKIP_LOOPBACK_KEY, c.b("skip_loopback") ? "1" : "0");
                p.skipLoopback(c.b("skip_loopback"));
            }
            if (c.body().has("use_source_time")) {
                app.db.set(EventProcessor.USE_SOURCE_TIME_KEY, c.b("use_source_time") ? "1" : "0");
            }
            return display();
        });
    }

    private Map<String, Object> display() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("skip_loopback", "1".equals(app.db.get(SKIP_LOOPBACK_KEY, "0")));
        out.put("use_source_time", "1".equals(app.db.get(EventProcessor.USE_SOURCE_TIME_KEY, "0")));
        return out;
    }

    // ---- sending and alarm sources ----

    private void sendingRoutes() {
        AlarmSender s = app.sender;
        get("/sending", c -> s.counts());
        post("/sending", c -> {
            if (c.body().has("hold")) s.setHold(c.b("hold"));
            if (c.body().has("send_all")) s.setSendAll(c.b("send_all"));
            return s.counts();
        });
        post("/sending/flush", c -> done(null, "sent", s.flush(System.currentTimeMillis())));
        get("/sending/log", c -> s.log(c.ql("before", 0), c.qi("limit", 50)));
        get("/sending/bundle", c -> {
            Map<String, Object> b = !c.has("limit") ? s.bundle(c.ql("id", 0))
                    : s.bundle(c.ql("id", 0), c.qi("limit", 100), c.qi("offset", 0));
            if (b == null) throw new Problem(HttpServletResponse.SC_NOT_FOUND, "There is no such bundle.");
            return b;
        });
        get("/sending/sensors", c -> s.sensors(c.q("q", ""), c.qi("limit", 50), c.qi("offset", 0)));
        post("/sending/retry", c -> done(s.retry(c.n("id"), System.currentTimeMillis())));
        post("/sending/remove", c -> {
            if (!s.remove(c.n("id"))) throw new Problem(HttpServletResponse.SC_NOT_FOUND, "This item is no longer in the queue.");
            return done(null);
        });
        // A message typed for the tenant: queued, held, or refused with the reason.
        post("/sending/message", c -> {
            List<String> attachments = new ArrayList<>();
            for (JsonNode n : c.body().path("attachments")) attachments.add(n.asText(""));
            String r = s.enqueueForTenant(c.s("variant"), c.s("criticality"), c.s("message"), c.s("user"),
                    c.s("place"), c.s("path"), attachments, System.currentTimeMillis());
            if (!AlarmSender.QUEUED.equals(r) && !"held".equals(r)) throw new Problem(HttpServletResponse.SC_BAD_REQUEST, r);
            return done(null, "status", r);
        });

        AlarmSources sources = app.processor.sources();
        get("/sources", c -> {
            Map<String, Object> out = new LinkedHashMap<>(sources.list());
            out.put("waiting_count", sources.waitingCount());   // beside the list of waiting sources, not over it
            return out;
        });
        post("/sources/assign", c -> done(sources.assign(c.n("id"), c.i("controller"), c.body().path("point_id").asLong(0))));
        post("/sources/unassign", c -> {
            if (!sources.unassign(c.n("id"))) throw new Problem(HttpServletResponse.SC_NOT_FOUND, "This source is not assigned.");
            return done(null);
        });
    }

    // ---- Sentinel, relay, command agent ----

    private void sentinelRoutes() {
        get("/sentinel", c -> {
            SentinelHandler h = app.sentinel;
            SentinelLocation l = h.location();
            Map<String, Object> out = new LinkedHashMap<>(h.status());
            out.put("location_paired", l.isPaired());
            out.put("navigation", l.navigationFor(Building.load(app.db)));
            out.put("pending", l.pending());
            out.put("sent", l.sentCount());
            return out;
        });
        get("/sentinel/paired", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("paired", app.sentinel.paired(c.q("agent", "")));
            return out;
        });
        post("/sentinel/remove", c -> {
            if (!app.sentinel.remove(c.s("agent"), c.s("reason"))) {
                throw new Problem(HttpServletResponse.SC_NOT_FOUND, "This phone is not paired.");
            }
            return done(null);
        });
        get("/relay", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("state", String.valueOf(app.relay.state()));
            out.put("configured", app.relay.configured());
            return out;
        });
        get("/commands", c -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("on", app.commands != null);
            out.put("tenant_lock", app.tenantLock == null ? 0L : app.tenantLock.held());
            if (app.commands == null) return out;
            out.put("state", app.commands.state());
            out.put("stopped", app.commands.isStopped());
            out.put("stopped_reason", app.commands.stoppedReason());
            out.put("queue", app.commands.queueName());
            out.put("agent_id", app.commands.agentId());
            out.put("waiting", app.commands.log().waiting());
            out.put("recent", app.commands.receiver().recent());
            return out;
        });
    }
}
