package com.rensavik.bhairava.bbta.app.command;

import com.rensavik.agent.AgentLog;
import com.rensavik.agent.Instruction;
import com.rensavik.agent.InstructionHandler;
import com.rensavik.bhairava.bbta.app.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Instruction handlers of the Command Agent: protocol keys, protocol
 * registry, layout, layout refresh, breakdown resolve and logout.
 *
 * <p>The key and registry handlers are replacing: the payload is the complete
 * state and is handed to the sink in full.
 */
public final class Handlers {

    private Handlers() { /* static context */ }

    /** What the box holds of the saved layout.
     *  <ul>
     *    <li>{@code sha256()} and {@code version()} of the layout last saved,
     *        empty when not known.</li>
     *    <li>{@code tenantId()} is the tenant served here; 0 or less means
     *        not known, and the tenant check is then skipped.</li>
     *    <li>{@code recheck()} checks the layout again.</li>
     *  </ul> */
    public interface LayoutHeld {
        String sha256();
        String version();
        long tenantId();
        void recheck();
    }

    /** Resolves a single breakdown. */
    public interface BreakdownResolver {
        /** @return the result line; one starting with "not_ready" makes the
         *  instruction retry later */
        String resolve(String tenantId, String breakdownId, String place, long resolvedAt);
    }

    /**
     * Each handler reports one of these names through commandName().
     */
    public static final String SET_TENANT_KEYS = "set_tenant_keys";
    public static final String UPDATE_PROTOCOL_REGISTRY = "update_protocol_registry";
    public static final String LAYOUT = "layout";
    public static final String LOGOUT = "logout";
    public static final String LAYOUT_REFRESH = "layout_refresh";
    public static final String BREAKDOWN_RESOLVE = "breakdown_resolve";

    /**
     * One shared mapper, used only for readTree by all handlers; Jackson's ObjectMapper may be
     * shared across threads once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Builds the layout, writes it into {@code dir} and replies with its size
     * and the counts of path elements, controllers and sensors.
     */
    public static InstructionHandler layout(
            java.util.function.Supplier<com.rensavik.bhairava.bbta.app.LayoutXml.Built> builder,
            java.io.File dir, AgentLog log) {
        return new InstructionHandler() {
            public String commandName() { return LAYOUT; }
            // Parameters of this instruction may be logged; the key handler turns this off.
            public boolean logsParams() { return true; }
            public String apply(Instruction in) throws RetryLater {
                // The layout is built anew for every instruction.
                com.rensavik.bhairava.bbta.app.LayoutXml.Built b = builder.get();
                // format "json" gives the JSON form, anything else the XML form
                boolean json = "json".equalsIgnoreCase(
                    in.params.getOrDefault("format", "xml").trim());
                // The reported size is in UTF-8 bytes, not characters: a two-byte character such
                // as "é" counts 2.
                byte[] bytes = (json ? b.json : b.xml).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                String line = (json ? "layout feed ready, " : "layout ready, ")
                    + bytes.length + " bytes, "
                    + b.pathElements + " path elements, "
                    + b.controllers + " controllers, "
                    + b.sensors + " sensors";
                // a write failure fails the instruction
                try {
                    sendLayout(dir, bytes, json ? ".json" : ".xml");
                } catch (java.io.IOException e) {
                    // Wrapped as IllegalStateException, not RetryLater, so a failed write fails
                    // the instruction rather than asking for a retry.
                    throw new IllegalStateException(
                        "the layout could not be kept: " + e.getMessage());
                }
                // The extras also carry the photo count, which the reply line does not.
                java.util.Map<String, String> extras = new java.util.LinkedHashMap<>();
                extras.put("bytes", String.valueOf(bytes.length));
                extras.put("path_elements", String.valueOf(b.pathElements));
                extras.put("controllers", String.valueOf(b.controllers));
                extras.put("sensors", String.valueOf(b.sensors));
                extras.put("photos", String.valueOf(b.photos));
                log.add("info", "layout_ready", line, extras);
                return line;
            }
        };
    }

    /** Layout refresh: a message for another tenant is left unchanged; a
     *  matching sha256 (or, without one, a matching version) means nothing to
     *  do; otherwise the held layout is rechecked. */
    public static InstructionHandler layoutRefresh(LayoutHeld held, AgentLog log) {
        return new InstructionHandler() {
            public String commandName() { return LAYOUT_REFRESH; }
            public String apply(Instruction in) throws RetryLater {
                String sha = in.params.getOrDefault("sha256", "").trim();
                String version = in.params.getOrDefault("version", "").trim();
                String tenant = in.params.getOrDefault("tenant_id", "").trim();
                // The tenant check runs only when the message names a tenant and the held id is
                // above 0. The comparison is on text, so "007" does not match tenant 7.
                long mine = held.tenantId();
                if (!tenant.isEmpty() && mine > 0 && !tenant.equals(String.valueOf(mine))) {
                    return "unchanged: for tenant " + tenant + ", this Sense serves tenant " + mine;
                }
                String known = held.sha256();
                String held_version = held.version();
                // With a sha256 in the message, the version is ignored and the hashes are compared
                // case-insensitively. Without one, both versions must be non-empty and equal. With
                // neither, the layout is always rechecked.
                boolean same = sha.isEmpty()
                    ? !version.isEmpty() && !held_version.isEmpty() && version.equals(held_version)
                    : !known.isEmpty() && sha.equalsIgnoreCase(known);
                if (same) {
                    return "unchanged: the platform holds the layout this Sense saved"
                        + (held_version.isEmpty() ? "" : " (version " + held_version + ")");
                }
                // The recheck runs on this thread, so the reply comes only after it returns.
                held.recheck();
                String saved = "rechecked: the platform's layout is not the one last saved here"
                    + (version.isEmpty() ? "" : " (version " + version + ")")
                    + "; it is saved again only if the layout here differs";
                // The log may be null here; the line is then skipped.
                if (log != null) log.info("layout_refresh", saved);
                return saved;
            }
        };
    }

    /**
     * Breakdown resolve: needs a breakdown_id; a "not_ready" result turns into RetryLater.
     */
    public static InstructionHandler breakdownResolve(BreakdownResolver resolver,
                                                       AgentLog log,
                                                       java.util.function.LongSupplier clock) {
        return new InstructionHandler() {
            public String commandName() { return BREAKDOWN_RESOLVE; }
            public boolean logsParams() { return true; }
            public String apply(Instruction in) throws RetryLater {
                String id = in.params.getOrDefault("breakdown_id", "").trim();
                // Only the id is trimmed. tenant_id and place reach the resolver as given, or
                // empty when absent.
                if (id.isEmpty()) throw new IllegalArgumentException("no breakdown_id");

                // a given resolved_at is used only within 10 minutes of the clock
                long at = clock.getAsLong();
                try {
                    long given = Long.parseLong(in.params.getOrDefault("resolved_at", "").trim());
                    if (given > 0 && Math.abs(given - at) <= 10 * 60 * 1000L) at = given;
                } catch (NumberFormatException e) { at = clock.getAsLong(); }

                String r = resolver.resolve(in.params.getOrDefault("tenant_id", ""),
                    id, in.params.getOrDefault("place", ""), at);
                // The result text becomes the RetryLater message.
                if (r.startsWith("not_ready")) throw new RetryLater(r);
                // Only results starting with "resolved" are logged; other results are just
                // returned.
                if (log != null && r.startsWith("resolved")) log.info("breakdown_resolved", r);
                return r;
            }
        };
    }

    /** Writes the layout into {@code dir} as layout_&lt;date&gt;&lt;suffix&gt;,
     *  creating the folder when needed. */
    static java.io.File sendLayout(java.io.File dir, byte[] xml, String suffix) throws java.io.IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new java.io.IOException("folder " + dir.getName() + " could not be made");
        // The stamp has one-second precision in the local time zone. Files.write with no options
        // creates or truncates, so two writes with the same suffix within one second leave only
        // the second.
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
        java.io.File file = new java.io.File(dir, "layout_" + stamp + suffix);
        java.nio.file.Files.write(file.toPath(), xml);
        return file;
    }

    public static InstructionHandler tenantKeys(KeySink sink, AgentLog log) {
        return new InstructionHandler() {
            public String commandName() { return SET_TENANT_KEYS; }
            public boolean logsParams() { return false; } // payload carries key material

            public String apply(Instruction in) throws RetryLater {
                JsonNode keys;
                // An absent or empty list does not parse to an array and is refused below.
                try { keys = JSON.readTree(in.params.getOrDefault("keys", "")); }
                catch (Exception e) { throw new IllegalArgumentException("the key list is not JSON"); }
                // An empty array is accepted and replaces all keys with none.
                if (keys == null || !keys.isArray())
                    throw new IllegalArgumentException("no key list");

                List<KeySink.ProtocolKey> list = new ArrayList<>();
                try {
                    for (JsonNode k : keys) {
                        String protocol = k.path("protocol").asText("").trim();
                        if (protocol.isEmpty())
                            throw new IllegalArgumentException("a key without a protocol");
                        // A missing "encrypted" counts as false. Unencrypted entries get an empty
                        // key even if one was sent.
                        boolean encrypted = k.path("encrypted").asBoolean(false);
                        String key = k.path("key").asText("");
                        // One bad entry refuses the whole list before the sink sees any of it.
                        if (encrypted && key.isEmpty())
                            throw new IllegalArgumentException(protocol + " is marked encrypted but has no key");
                        list.add(new KeySink.ProtocolKey(protocol,
                            encrypted, k.path("scope").asText(""),
                            encrypted ? key.toCharArray() : new char[0]));
                    }
                    sink.replaceKeys(list);
                } catch (RetryLater | RuntimeException e) {
                    // on any failure, including in the sink, the key arrays built so far are wiped
                    list.forEach(KeySink.ProtocolKey::wipe);
                    // The same exception is rethrown, so a RetryLater from the sink keeps its
                    // type.
                    throw e;
                }
                // On success the key arrays are not wiped here; the sink now holds them.
                int encrypted_count = 0;
                for (KeySink.ProtocolKey k : list) encrypted_count += k.encrypted ? 1 : 0;
                // only the fact reaches the log
                if (log != null) log.info("keys_accepted", "The corrected decryption keys were accepted");
                return "keys replaced for " + list.size() + " protocol(s), "
                    + encrypted_count + " encrypted";
            }
        };
    }

    public static InstructionHandler protocolRegistry(RegistrySink sink) {
        return new InstructionHandler() {
            public String commandName() { return UPDATE_PROTOCOL_REGISTRY; }

            public String apply(Instruction in) throws RetryLater {
                // The version is not trimmed. When it is empty, the reply is "protocol registry
                // applied"; with "7" it reads "protocol registry 7 applied".
                String version = in.params.getOrDefault("registry_version", "");
                JsonNode registry;
                try { registry = JSON.readTree(in.params.getOrDefault("registry", "")); }
                catch (Exception e) { throw new IllegalArgumentException("registry is not JSON"); }
                // An object or an array is accepted; a scalar, or nothing, is refused.
                if (registry == null || (!registry.isObject() && !registry.isArray()))
                    throw new IllegalArgumentException("no registry");
                sink.replaceRegistry(version, registry);
                return "protocol registry " + (version.isEmpty() ? "" : version + " ") + "applied";
            }
        };
    }

    /** kid claim of a raw JWT, read without a signature check. Any error
     *  yields "". */
    static String keyId(String jwt) {
        if (jwt == null) return "";
        // The limit -1 keeps trailing empty parts, so "h.p." counts as three parts and "h.p" as
        // two.
        String[] parts = jwt.trim().split("\\.", -1);
        if (parts.length != 3 || parts[1].isEmpty()) return "";
        try {
            // Java's URL decoder accepts the unpadded base64 that JWTs use. A decode or parse
            // error, or claims that are not an object, all yield "".
            byte[] raw = java.util.Base64.getUrlDecoder().decode(parts[1]);
            JsonNode claims = JSON.readTree(new String(raw, java.nio.charset.StandardCharsets.UTF_8));
            return claims.path("kid").asText("");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether a logout addresses the key signed in here: empty or matching kid
     * = yes.
     */
    static boolean logoutApplies(String commandKid, String signedInKey) {
        String kid = commandKid == null ? "" : commandKid.trim();
        // A missing or blank kid addresses every key. Otherwise the match is exact and
        // case-sensitive, and a signed-in key without a kid never matches.
        return kid.isEmpty() || kid.equals(keyId(signedInKey));
    }

    // pause before the sign-out runs
    private static final long LOGOUT_DELAY_MS = 500;

    /**
     * The {@code logout} instruction: when it addresses the signed-in key, the
     * session is signed out on a daemon thread after a short pause, then
     * {@code afterLogout} runs if given.
     */
    public static InstructionHandler logout(Session session, Runnable afterLogout) {
        return new InstructionHandler() {
            public String commandName() { return LOGOUT; }

            public String apply(Instruction in) throws RetryLater {
                if (!session.signedIn()) return "not signed in";
                // a logout for another key leaves this session alone
                if (!logoutApplies(in.params.get("kid"), session.key()))
                    return "logout ignored: another key";
                // apply returns before the sign-out runs. An interrupt during the pause skips both
                // the sign-out and afterLogout.
                Thread t = new Thread(() -> {
                    try { Thread.sleep(LOGOUT_DELAY_MS); } catch (InterruptedException e) { return; }
                    session.signOut();
                    // Runs only after signOut has returned normally.
                    if (afterLogout != null) afterLogout.run();
                }, "bbta-logout");
                t.setDaemon(true);
                t.start();
                return "signing out: key removed";
            }
        };
    }

    /** A key input that refuses every key list, for builds without one. */
    public static KeySink keysNotConnected() {
        // Throwing makes set_tenant_keys fail, and the handler then wipes the keys it built.
        return keys -> {
            throw new IllegalStateException(
                "the protocol keys input is not connected in this build");
        };
    }

    /** A registry input that refuses every registry, for builds without one. */
    public static RegistrySink registryNotConnected() {
        return (version, registry) -> {
            throw new IllegalStateException(
                "the protocol registry input is not connected in this build");
        };
    }

    /**
     * Logs a severe line that the decryption key for a protocol was not
     * accepted, with the protocol in the extras.
     */
    public static void keyNotAccepted(AgentLog log, String protocol) {
        java.util.Map<String, String> extras = new java.util.LinkedHashMap<>();
        // A null protocol becomes "" in the extras but shows as "null" in the message text.
        extras.put("protocol", protocol == null ? "" : protocol);
        log.add("severe", "key_not_accepted",
            "The decryption key for " + protocol + " was not accepted. "
                + "Correct the key in the client provisioning and push it again.",
            extras);
    }
}
