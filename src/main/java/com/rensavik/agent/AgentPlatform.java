package com.rensavik.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plain HTTPS calls from an agent to the platform - sign-in,
 * registration, the heartbeat, the registration check, and the
 * notifications an agent reports to the business.
 *
 * <p>Every call posts JSON and reads JSON back. A 401 or 403 answer
 * raises {@link Refused}, carrying whatever message the platform gave;
 * any other answer than 200 is a plain {@link IOException}.
 */
public class AgentPlatform {

    public static final String DEFAULT_BASE = "https://api.platform.example";

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The platform refused the call, and said why. */
    public static final class Refused extends IOException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Refused(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    /** The business as the platform tells it back once the licence signs in. */
    public static final class Business {
        public long id = -1;
        public String name = "";
    }

    /** The things an agent reports at registration. */
    public static final class Registration {
        public long oid;
        public String name = "";
        public String status = "active";
        public String hostname = "localhost";
        public String mcn = "";
        public String mcc = "";      // sent only when not empty
        public String type = "";     // sent only when not empty
        public String version = "";  // sent only when not empty
    }

    private final String base;

    public AgentPlatform(String base) {
        this.base = (base != null && !base.trim().isEmpty())
                ? base.trim().replaceAll("/+$", "") : DEFAULT_BASE;
    }

    public String base() {
        return base;
    }

    /** Posts {@code body} as JSON to {@code path} (a platform path such
     *  as {@code /extn/org/bizl.php}, or a full URL) and returns what
     *  came back as JSON. */
    protected JsonNode post(String path, Map<String, Object> body) throws IOException {
        // A path that starts with "http" is used as it stands and does not go through base.
        var c = (HttpURLConnection) new URL(
                path.startsWith("http") ? path : base + path).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            try (var out = c.getOutputStream()) {
                out.write(JSON.writeValueAsBytes(body));
            }
            int code = c.getResponseCode();
            // HttpURLConnection hands out the body of a 4xx or 5xx answer only through
            // getErrorStream, which can be null; read turns null into "".
            String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());

            if (code == 401 || code == 403) {
                String msg = "";
                try {
                    // A body with no "msg" field gives "" here, so the refusal falls back to the
                    // text "refused".
                    msg = JSON.readTree(text).path("msg").asText("");
                } catch (Exception ignored) {
                    // an unreadable answer leaves the message empty
                }
                throw new Refused(code, msg.isEmpty() ? "refused" : msg);
            }
            if (code != 200) {
                throw new IOException(path + " answered " + code);
            }
            // An empty 200 body reads as an empty object, so callers' path(...) lookups see
            // missing fields instead of a null tree.
            return text.trim().isEmpty() ? JSON.createObjectNode() : JSON.readTree(text);
        } finally {
            // Runs on every exit, including the Refused and IOException throws.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (in) {
            var out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops at end of stream, where read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The answer is decoded as UTF-8 whatever charset the platform declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the licence in ({@code bizl.php}). A refusal carries what
     *  the platform wrote; no business in the answer is a refusal too. */
    public Business signIn(String licence) throws IOException {
        var b = new LinkedHashMap<String, Object>();
        b.put("l", licence);
        JsonNode org = post("/extn/org/bizl.php", b).path("org");
        // An answer with no org object, or with a null id, is turned into a 401 Refused, so
        // callers handle it like a refusal from the platform.
        if (!org.isObject() || !org.hasNonNull("id")) {
            throw new Refused(401, "The provided license is not valid");
        }
        var biz = new Business();
        biz.id = org.path("id").asLong(-1);
        biz.name = org.path("name").asText("");
        return biz;
    }

    /** Registers the agent and returns the aid the platform handed back. */
    public long register(Registration r) throws IOException {
        var b = new LinkedHashMap<String, Object>();
        b.put("oid", r.oid);
        b.put("status", r.status);
        b.put("name", r.name);
        b.put("hostname", r.hostname);
        b.put("mcn", r.mcn);
        // Empty mcc, type and version are left out of the body rather than sent as "".
        if (!r.mcc.isEmpty()) {
            b.put("mcc", r.mcc);
        }
        if (!r.type.isEmpty()) {
            b.put("type", r.type);
        }
        if (!r.version.isEmpty()) {
            b.put("version", r.version);
        }
        long aid = post("/api/org/profile/business_agent/register.php", b)
                .path("aid").asLong(-1);
        // A missing or unreadable aid comes back as -1. Zero or below counts as no id at all.
        if (aid <= 0) {
            throw new IOException("no agent id in the answer");
        }
        return aid;
    }

    /** One keep-alive to the platform for this agent. */
    public void heartbeat(long aid) throws IOException {
        var b = new LinkedHashMap<String, Object>();
        b.put("aid", aid);
        post("/api/org/profile/business_agent/hb.php", b);
    }

    /** Whether the platform still has a registration for this agent. */
    public boolean isRegistered(long aid) throws IOException {
        var b = new LinkedHashMap<String, Object>();
        b.put("aid", aid);
        JsonNode r = post("/api/org/profile/business_agent/is_registered.php", b);
        if (!r.has("status")) {
            throw new IOException("no answer on whether the agent is registered");
        }
        // Any status that converts to an int above 0 means registered. For example, 1 gives true,
        // while 0 or non-numeric text gives false.
        return r.path("status").asInt(0) > 0;
    }

    /**
     * Has the platform note a notification for the business: "msg" with
     * its "params", the agent's name and id, and the time.
     */
    public void notify(long oid, long aid, String agentName, String msg,
                       Map<String, String> params, long at) throws IOException {
        var n = new LinkedHashMap<String, Object>();
        n.put("msg", msg);
        n.put("params", params);
        n.put("an", agentName);
        n.put("aid", aid);
        n.put("ntime", at);
        var b = new LinkedHashMap<String, Object>();
        b.put("oid", oid);
        b.put("notif", n);
        post("/api/agent/npersist.php", b);
    }
}
