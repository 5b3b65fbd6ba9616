package com.rensavik.bhairava.bbta.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The machine's limits from {@code shell/config.json}: how much goes in one transmission, how
 * many live rows the screen keeps, where path templates come from and the listener's JVM options.
 * Keys: {@code bundle_cap}, {@code live_rows_on_screen}, {@code path_templates_url},
 * {@code listener_jvm} (a list of options, or one string split at spaces).
 */
public final class Limits {
    /** AlarmSender's own cap (a constant, so the limits load without the sender's classes). */
    static final int BUNDLE_CAP = AlarmSender.BUNDLE_CAP;
    static final int LIVE_ROWS = 500;
    static final List<String> LISTENER_JVM = List.of("-Xmx256m");
    private static final Logger LOG = LoggerFactory.getLogger(Limits.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    public int bundleCap = BUNDLE_CAP;
    public int liveRowsOnScreen = LIVE_ROWS;
    /** Blank: the templates are not fetched. */
    public String pathTemplatesUrl = "";
    /** Options given to the listener child's JVM before {@code -jar}. */
    public List<String> listenerJvm = LISTENER_JVM;
    /** The file the limits came from, or "defaults". */
    public String source = "defaults";

    /** Reads the file; a missing or bad file gives the defaults, never an exception. */
    public static Limits load(File file) {
        Limits l = new Limits();
        if (file == null || !file.isFile()) return l;
        try {
            JsonNode n = JSON.readTree(file);
            if (n == null || !n.isObject()) throw new IllegalArgumentException("not a JSON object");
            l.bundleCap = n.path("bundle_cap").asInt(l.bundleCap);
            l.liveRowsOnScreen = n.path("live_rows_on_screen").asInt(l.liveRowsOnScreen);
            l.pathTemplatesUrl = n.path("path_templates_url").asText("").trim();
            JsonNode jvm = n.path("listener_jvm");
            if (jvm.isArray() || jvm.isTextual()) {
                List<String> opts = new ArrayList<>();
                if (jvm.isArray()) jvm.forEach(o -> { if (!o.asText("").isBlank()) opts.add(o.asText().trim()); });
                else for (String o : jvm.asText().trim().split("\\s+")) if (!o.isEmpty()) opts.add(o);
                l.listenerJvm = List.copyOf(opts);
            }
            l.source = file.getPath();
        } catch (Exception e) {
            // A bad file must not stop the app: it runs on the defaults and says why.
            LOG.warn("Limits file {} not used, defaults apply: {}", file, e.getMessage());
            return new Limits();
        }
        return l;
    }
}
