package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The protocol registry copy: which protocols are marked supported. Without a
 * usable saved copy it falls back to the compiled in statuses (builtIn).
 */
public final class RegistryCopy {

    /**
     * builtIn and parse both put every Protocol in this map; supported still treats a missing
     * entry as off.
     */
    private final Map<Protocol, Boolean> supported;
    private final List<String> unknownCodes;
    private final String origin;
    private final String problem;

    private RegistryCopy(Map<Protocol, Boolean> supported, List<String> unknownCodes, String origin, String problem) {
        this.supported = supported;
        this.unknownCodes = Collections.unmodifiableList(unknownCodes);
        this.origin = origin;
        this.problem = problem;
    }

    public static RegistryCopy builtIn() {
        Map<Protocol, Boolean> m = new EnumMap<>(Protocol.class);
        for (Protocol p : Protocol.values()) {
            // The compiled-in status is each protocol's own reads() flag.
            m.put(p, p.reads());
        }
        return new RegistryCopy(m, new ArrayList<String>(), "built in", "");
    }

    /** Parse a registry copy; protocol codes unknown to this build are kept aside. */
    public static RegistryCopy parse(String json, String origin) {
        Object root = Json.parse(json);
        if (!(root instanceof Map) || !(((Map<?, ?>) root).get("protocols") instanceof List)) {
            throw new IllegalArgumentException("no \"protocols\" list");
        }
        Map<Protocol, Boolean> m = new EnumMap<>(Protocol.class);
        for (Protocol p : Protocol.values()) {
            m.put(p, false); // anything unspecified stays off
        }
        List<String> unknown = new ArrayList<>();
        for (Object row : (List<?>) ((Map<?, ?>) root).get("protocols")) {
            if (!(row instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> r = (Map<String, Object>) row;
            String code = r.get("code") == null ? "" : String.valueOf(r.get("code"));
            Protocol p = Protocol.byCode(code);
            if (p == null) {
                if (!code.isEmpty()) {
                    unknown.add(code);
                }
                continue;
            }
            // A later row for the same protocol overwrites an earlier one. Any status other than
            // SUPPORTED turns the protocol off.
            m.put(p, Protocol.Status.fromCode(r.get("status") == null ? "" : String.valueOf(r.get("status"))) == Protocol.Status.SUPPORTED);
        }
        return new RegistryCopy(m, unknown, origin, "");
    }

    /** The saved copy; no file gives the built in statuses, an unreadable file does too but tells you why. */
    public static RegistryCopy load(File file) {
        // With no file, problem stays empty; only an unreadable file sets it.
        if (file == null || !file.isFile()) {
            return builtIn();
        }
        try {
            return parse(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8), "saved copy " + file.getName());
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so malformed JSON or a missing "protocols" list
            // falls back here instead of throwing. Unknown codes from the bad file are dropped.
            RegistryCopy b = builtIn();
            return new RegistryCopy(b.supported, new ArrayList<String>(), "built in",
                    "saved copy unreadable: " + e.getMessage());
        }
    }

    public boolean supported(Protocol protocol) {
        Boolean b = supported.get(protocol);
        return b != null && b;
    }

    /** Protocol codes in this registry copy that this build does not recognise. */
    public List<String> unknownCodes() {
        return unknownCodes;
    }

    public String origin() {
        return origin;
    }

    /** Why the saved copy could not be used, empty when there was no problem. */
    public String problem() {
        return problem;
    }
}
