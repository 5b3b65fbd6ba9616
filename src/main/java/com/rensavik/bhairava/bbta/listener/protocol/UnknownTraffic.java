package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Traffic nothing identified, kept for the monitor: counts per link, per reason and per source,
 * and the last few captures as samples, so unknown traffic is seen rather than hidden. Bounded in
 * size and safe to use from several threads.
 */
public final class UnknownTraffic {

    /** Samples kept, the newest last. */
    static final int SAMPLES = 20;
    /** Bytes of each sample shown in hex. */
    static final int SAMPLE_BYTES = 64;
    /** Distinct reasons and sources counted; later ones are counted under "other". */
    static final int KEYS = 100;
    private static final String OTHER = "other";

    private long total;
    private final Map<String, Long> byLink = new LinkedHashMap<>();
    private final Map<String, Long> byReason = new LinkedHashMap<>();
    private final Map<String, Long> bySource = new LinkedHashMap<>();
    private final Deque<Map<String, Object>> samples = new ArrayDeque<>();

    /** Count one capture nothing identified, and why. */
    public synchronized void add(Capture capture, String reason) {
        total++;
        count(byLink, capture.link.name().toLowerCase());
        count(byReason, reason == null ? "" : reason);
        count(bySource, capture.source());
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("heard_at", capture.heardAt);
        s.put("link", capture.link.label);
        s.put("source", capture.source());
        s.put("destination", capture.destination());
        s.put("bytes", capture.data.length);
        s.put("hex", Bytes.hex(capture.data, 0, SAMPLE_BYTES));
        s.put("reason", reason);
        samples.addLast(s);
        if (samples.size() > SAMPLES) samples.removeFirst();
    }

    private static void count(Map<String, Long> m, String key) {
        String k = m.containsKey(key) || m.size() < KEYS ? key : OTHER;
        Long n = m.get(k);
        m.put(k, n == null ? 1L : n + 1L);
    }

    /** The counts and samples, copied. */
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("by_link", new LinkedHashMap<>(byLink));
        out.put("by_reason", new LinkedHashMap<>(byReason));
        out.put("by_source", new LinkedHashMap<>(bySource));
        List<Object> copy = new ArrayList<>();
        for (Map<String, Object> s : samples) copy.add(new LinkedHashMap<>(s));
        out.put("samples", copy);
        return out;
    }
}
