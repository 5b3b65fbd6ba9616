// STAND-IN for the maker's platform and its licence server (not to be had here); see the class comment below.
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's platform and its licence server, which cannot be
 * had here: a plain HTTP server on 127.0.0.1 that lets the app's calls run.
 * It is not the platform; it keeps just enough to answer in the shapes the
 * app reads.
 *
 * <pre>
 * java -cp target/bbta-app.jar stubs/platform/PlatformStub.java PORT DATA_DIR \
 *      [items=FILE.json] [registry=FILE.json] [templates=FILE.md]
 * </pre>
 * Port 0 picks a free one; the line {@code PLATFORM-STUB READY http=N} tells which.
 * The app's options then name its paths, e.g. with P the port:
 * <pre>
 * --login-url             http://127.0.0.1:P/extn/org/bizl.php        (always refuses)
 * --agent-api-url         http://127.0.0.1:P                          (register, hb, is_registered, npersist)
 * --layout-url            http://127.0.0.1:P/tenant/set_tenant_layout.php
 * --tenant-layout-url     http://127.0.0.1:P/tenant/get_tenant_layout.php
 * --stock-items-url       http://127.0.0.1:P/api/org/fleetfeed/stock_item_list.php
 * --protocol-registry-url http://127.0.0.1:P/extn/org/bbta_protocols.php
 * --path-templates-url    http://127.0.0.1:P/path-templates.md
 * --photo-upload-url      http://127.0.0.1:P/extn/org/bbta_photo.php
 * Sentinel route          http://127.0.0.1:P/tenant/sentinel.php
 * </pre>
 * Requests are read as JSON whatever their content type, since the app sends
 * some JSON bodies with a form content type. Layouts, uploads and Sentinel
 * frames are kept under DATA_DIR.
 */
public final class PlatformStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** What LicenceLogin reads as an invalid key, and AgentPlatform as a refusal. */
    static final String REFUSED = "The provided license is not valid";

    private final Path data;
    private final Map<String, Path> files;
    private final AtomicLong nextAid = new AtomicLong(1000);
    private final Set<Long> agents = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextUpload = new AtomicLong(1);
    private final AtomicLong nextBill = new AtomicLong(1);
    private String base;

    PlatformStub(Path data, Map<String, Path> files) {
        this.data = data;
        this.files = files;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PlatformStub PORT DATA_DIR [items=FILE] [registry=FILE] [templates=FILE]");
            System.exit(2);
        }
        Path data = Path.of(args[1]);
        Files.createDirectories(data.resolve("uploads"));
        Map<String, Path> files = new ConcurrentHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) files.put(args[i].substring(0, eq), Path.of(args[i].substring(eq + 1)));
        }
        PlatformStub stub = new PlatformStub(data, files);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        stub.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("PLATFORM-STUB READY http=" + server.getAddress().getPort());
        System.out.flush();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/files/")) {
                serveUpload(ex, name);
                return;
            }
            JsonNode in = readJson(raw);
            switch (name) {
                case "bizl.php" -> answer(ex, 401, obj().put("status", "error").put("msg", REFUSED));
                case "register.php" -> register(ex, in);
                case "hb.php" -> {
                    System.out.println("heartbeat agent " + in.path("aid").asText());
                    answer(ex, 200, obj().put("status", "success"));
                }
                case "is_registered.php" -> answer(ex, 200,
                        obj().put("status", agents.contains(in.path("aid").asLong(-1)) ? 1 : 0));
                case "npersist.php" -> {
                    System.out.println("notify " + in.path("notif"));
                    answer(ex, 200, obj().put("status", "success"));
                }
                case "set_tenant_layout.php" -> saveLayout(ex, in);
                case "get_tenant_layout.php" -> getLayout(ex, in);
                case "stock_item_list.php" -> items(ex, in);
                case "bbta_protocols.php" -> serveFile(ex, "registry", "application/json");
                case "path-templates.md" -> serveFile(ex, "templates", "text/markdown; charset=UTF-8");
                case "bbta_photo.php" -> upload(ex, raw);
                case "sentinel.php" -> sentinel(ex, in);
                default -> answer(ex, 404, obj().put("status", "error").put("code", "not_found"));
            }
        } catch (RuntimeException e) {
            System.err.println("platform stub: " + e);
        }
    }

    private void register(HttpExchange ex, JsonNode in) throws IOException {
        long aid = nextAid.getAndIncrement();
        agents.add(aid);
        System.out.println("registered agent " + aid + " for business " + in.path("oid").asText());
        answer(ex, 200, obj().put("status", "success").put("aid", aid));
    }

    /** The layout store is one file per tenant; the tenant is the licence key's tenant_ref. */
    private Path layoutFile(JsonNode in) {
        String key = in.path("l").asText("");
        JsonNode claim = claim(key);
        String tenant = claim.path("tenant_ref").asText("");
        if (tenant.isEmpty()) tenant = sha256(key).substring(0, 16);
        return data.resolve("layout-" + tenant.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    private void saveLayout(HttpExchange ex, JsonNode in) throws IOException {
        if (!in.path("layout").isObject()) {
            answer(ex, 400, obj().put("status", "error").put("code", "bad_request"));
            return;
        }
        Path f = layoutFile(in);
        String layout = in.path("layout").toString();
        JsonNode old = Files.exists(f) ? JSON.readTree(f.toFile()) : obj();
        String sha = sha256(layout);
        boolean unchanged = sha.equals(old.path("sha256").asText(""));
        long version = old.path("version").asLong(0) + (unchanged ? 0 : 1);
        ObjectNode kept = obj().put("status", "success").put("sha256", sha).put("version", version);
        kept.set("layout", in.path("layout"));
        Files.writeString(f, kept.toString());
        answer(ex, 200, obj().put("status", "success").put("sha256", sha).put("version", version)
                .put("unchanged", unchanged));
    }

    private void getLayout(HttpExchange ex, JsonNode in) throws IOException {
        Path f = layoutFile(in);
        if (!Files.exists(f)) {
            answer(ex, 404, obj().put("status", "error").put("code", "not_found"));
            return;
        }
        answer(ex, 200, (ObjectNode) JSON.readTree(f.toFile()));
    }

    /** One page of the items file (a JSON array, or an object with "items"), as SentinelItems asks. */
    private void items(HttpExchange ex, JsonNode in) throws IOException {
        Path f = files.get("items");
        JsonNode all = f == null ? JSON.createArrayNode() : JSON.readTree(f.toFile());
        if (all.isObject()) all = all.path("items");
        int offset = Math.max(0, in.path("offset").asInt(0));
        int limit = Math.max(0, in.path("limit").asInt(200));
        ObjectNode out = obj().put("status", "success");
        ArrayNode page = out.putArray("items");
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(all.get(i));
        answer(ex, 200, out);
    }

    private void serveFile(HttpExchange ex, String which, String type) throws IOException {
        Path f = files.get(which);
        if (f == null || !Files.exists(f)) {
            answer(ex, 404, obj().put("status", "error").put("code", "not_found"));
            return;
        }
        send(ex, 200, type, Files.readAllBytes(f));
    }

    /** Keeps Photos' picture (base64 under image) and its thumbnail beside it, and answers with their addresses. */
    private void upload(HttpExchange ex, byte[] raw) throws IOException {
        JsonNode j = readJson(raw);
        String url = keep(base64(j.path("image").asText("")));
        String thumbUrl = j.path("thumb").isTextual() ? keep(base64(j.path("thumb").asText())) : url;
        answer(ex, 200, obj().put("status", "success").put("url", url).put("thumb_url", thumbUrl));
    }

    /** Keeps one uploaded file and gives its address. */
    private String keep(byte[] body) throws IOException {
        String name = "upload-" + nextUpload.getAndIncrement() + (isJpeg(body) ? ".jpg" : ".bin");
        Files.write(data.resolve("uploads").resolve(name), body);
        return base + "/files/" + name;
    }

    private static byte[] base64(String b64) {
        // A data: address carries its base64 after the comma.
        return java.util.Base64.getMimeDecoder().decode(b64.substring(b64.indexOf(',') + 1));
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        Path f = data.resolve("uploads").resolve(name.replaceAll("[^A-Za-z0-9_.-]", "_"));
        if (!Files.exists(f)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f));
    }

    /** Records each consumption frame and gives each a result that went through. */
    private void sentinel(HttpExchange ex, JsonNode in) throws IOException {
        ObjectNode out = obj().put("status", "success");
        ArrayNode results = out.putArray("results");
        for (JsonNode frame : in.path("frames")) {
            Files.writeString(data.resolve("sentinel-frames.jsonl"), frame + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            results.addObject().put("id", frame.path("id").asText("")).put("ok", true)
                    .put("bill_id", "bill-" + nextBill.getAndIncrement());
        }
        answer(ex, 200, out);
    }

    // ---- helpers ----

    private static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    private static JsonNode readJson(byte[] raw) {
        try {
            JsonNode n = JSON.readTree(raw);
            return n == null ? obj() : n;
        } catch (IOException e) {
            return obj();
        }
    }

    /** The payload of a JWT-shaped licence key, read without checking it; empty when it has none. */
    private static JsonNode claim(String key) {
        String[] parts = key.split("\\.", -1);
        if (parts.length != 3) return obj();
        try {
            return JSON.readTree(java.util.Base64.getUrlDecoder().decode(parts[1]));
        } catch (IOException | IllegalArgumentException e) {
            return obj();
        }
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isJpeg(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    private static void answer(HttpExchange ex, int status, ObjectNode body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
