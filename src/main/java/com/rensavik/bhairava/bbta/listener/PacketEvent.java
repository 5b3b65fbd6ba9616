package com.rensavik.bhairava.bbta.listener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One decoded event as the listener publishes it: its fields in order, with {@code seq} and {@code kind}. */
public final class PacketEvent {

    private final Map<String, Object> fields;

    public PacketEvent(Map<String, Object> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public long seq() {
        Object seq = fields.get("seq");
        return seq instanceof Number ? ((Number) seq).longValue() : 0L;
    }

    public String kind() {
        Object kind = fields.get("kind");
        return kind == null ? "" : kind.toString();
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public String toJson() {
        return Json.write(fields);
    }
}
