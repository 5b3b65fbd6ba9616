package com.rensavik.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A command as read from the agent's command queue:
 *
 * <pre>{"oid":1,"aid":2,"command_name":"upgrade",
 *  "command_id":"cmd_1","params":{"to":"2.8.0"}}</pre>
 *
 * <p>{@code command_name} picks the handler, and must be
 * {@code [a-z0-9_]{1,64}}. {@code params}, when present, must be an
 * object with simple key names; only its string values are kept.
 * {@code command_id} is kept when usable, otherwise a local one is made
 * up from the time and the body's hash.
 *
 * <p>A document that is not a JSON object carrying a usable
 * {@code command_name}, or whose params break those rules, raises
 * {@link Malformed}.
 */
public final class Command {

    /**
     * InstructionRegistry.register checks handler names against this same pattern, so any
     * registered handler can be named by a command.
     */
    static final Pattern NAME = Pattern.compile("^[a-z0-9_]{1,64}$");
    static final Pattern PARAM = Pattern.compile("^[A-Za-z0-9_.-]{1,64}$");
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Why a document is not usable as a command. */
    public static final class Malformed extends Exception {
        private static final long serialVersionUID = 1L;

        Malformed(String why) {
            super(why);
        }
    }

    public long oid;
    public long aid;
    public String name = "";
    public String id = "";
    public Map<String, String> params = new LinkedHashMap<>();

    public static Command parse(byte[] body) throws Malformed {
        JsonNode n;
        try {
            // Any parse failure becomes "not JSON". An empty body does not yield an object, so the
            // next check refuses it.
            n = JSON.readTree(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Malformed("not JSON");
        }
        if (n == null || !n.isObject()) {
            throw new Malformed("not a JSON object");
        }
        var c = new Command();
        JsonNode cn = n.get("command_name");
        if (cn == null || !cn.isTextual() || !NAME.matcher(cn.textValue()).matches()) {
            throw new Malformed("no usable command_name");
        }
        c.name = cn.textValue();
        // A missing or non-numeric oid or aid reads as -1. The receiver treats values at or below
        // 0 as not addressed.
        c.oid = n.path("oid").asLong(-1);
        c.aid = n.path("aid").asLong(-1);

        JsonNode id = n.get("command_id");
        // asText keeps a numeric id as its digits, so 42 becomes "42".
        String given = id == null || id.isNull() ? "" : id.asText("").trim();
        // A made-up id reads "local-<millis in base 36>-<body hash in hex>". For example, a time
        // of 1000 ms gives "rs". Equal bodies in the same millisecond get the same id.
        c.id = given.matches("^[A-Za-z0-9_.:-]{1,64}$") ? given
                : "local-" + Long.toString(System.currentTimeMillis(), 36)
                        + "-" + Integer.toHexString(Arrays.hashCode(body));

        JsonNode p = n.get("params");
        if (p != null && !p.isNull()) {
            if (!p.isObject()) {
                throw new Malformed("params is not an object");
            }
            for (Iterator<String> it = p.fieldNames(); it.hasNext(); ) {
                String k = it.next();
                JsonNode val = p.get(k);
                // Every key is checked, including keys whose non-string values would be dropped.
                // One bad key refuses the whole command.
                if (!PARAM.matcher(k).matches()) {
                    throw new Malformed("params must use simple names");
                }
                if (val.isTextual()) {
                    c.params.put(k, val.textValue());
                }
                // non-string values are ignored
            }
        }
        return c;
    }

    /** The document shape, without the command id. */
    public String toJson() {
        var m = new LinkedHashMap<String, Object>();
        m.put("oid", oid);
        m.put("aid", aid);
        m.put("command_name", name);
        m.put("params", params);
        try {
            return JSON.writeValueAsString(m);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
