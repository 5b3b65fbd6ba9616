package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads what is claimed about the tenant out of an activation key.
 *
 * The key has three dot-separated parts, the middle one a base64url-encoded JSON payload
 * that anyone holding the key can read. The signature is not checked here, so what is
 * read is only used as a label.
 */
public final class TenantClaim {

    private static final ObjectMapper JSON = new ObjectMapper();

    private TenantClaim() {}

    /** The tenant id from the key. 0 means the key did not give a usable one. */
    public static long tenantId(String key) {
        JsonNode p = payload(key);
        if (p == null) return 0;
        // Ids of 1 and below are not treated as tenants.
        long id = p.path("tenant_ref").asLong(0);
        return id > 1 ? id : 0;
    }

    /** Empty if the key does not carry a name. */
    public static String tenantName(String key) {
        JsonNode p = payload(key);
        if (p == null) return "";
        // "tnn" wins over "business_name"; whitespace-only values are skipped.
        for (String k : new String[]{"tnn", "business_name"}) {
            if (!p.path(k).asText("").trim().isEmpty()) return p.path(k).asText("").trim();
        }
        return "";
    }

    /**
     * The application the key was made for, or "" if it doesn't say.
     */
    public static String app(String key) {
        JsonNode p = payload(key);
        if (p == null) return "";
        for (String k : new String[]{"app_name", "app"}) {
            // A present but null field is skipped and the next name is tried.
            if (p.hasNonNull(k)) return p.path(k).asText("");
        }
        return "";
    }

    /**
     * The payload as a JSON object, or null for anything that is not one. Never throws.
     */
    static JsonNode payload(String key) {
        if (key == null) return null;
        // The -1 limit keeps empty trailing parts, so "a.b." still has three parts while "a.b" is
        // rejected.
        String[] parts = key.trim().split("\\.", -1);
        if (parts.length != 3 || parts[1].isEmpty()) return null;
        try {
            // Standard base64 characters such as '+' or '/' fail to decode, and the key is treated
            // as unreadable.
            byte[] raw = Base64.getUrlDecoder().decode(parts[1]);
            JsonNode n = JSON.readTree(new String(raw, StandardCharsets.UTF_8));
            // A JSON array or scalar payload is treated as no payload.
            return (n != null && n.isObject()) ? n : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }
}
