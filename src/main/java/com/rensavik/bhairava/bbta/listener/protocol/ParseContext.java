package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// Memory that parsers keep from one capture to the next, one map per protocol and key.
public final class ParseContext {

    // Kept conversations over all protocols together; the least recently used one falls off.
    static final int CONVERSATIONS = 4096;

    /**
     * The limit counts conversations, not the entries inside them. An evicted conversation loses
     * its memory, such as an unfinished answer in several frames.
     */
    private final Map<String, Map<String, Object>> conversations =
            new LinkedHashMap<String, Map<String, Object>>(256, 0.75f, true) {
                private static final long serialVersionUID = 1L;
                @Override protected boolean removeEldestEntry(Map.Entry<String, Map<String, Object>> e) {
                    return size() > CONVERSATIONS; }
            };

    // The memory of one conversation of one protocol; it is created on first access.
    public Map<String, Object> conversation(Protocol protocol, String host) {
        String key = protocol.code + " " + host;
        Map<String, Object> m = conversations.get(key);
        // get refreshes the order. A new map is kept under the protocol code and the host.
        if (m == null) { m = new HashMap<>(); conversations.put(key, m); }
        return m;
    }
}
