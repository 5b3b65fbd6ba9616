package com.rensavik.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What an agent has seen and done, as lines that go to the platform.
 *
 * <p>A line goes out with a level (info, warning, severe), an event, free
 * parameters and the moment it was made.
 *
 * <p>Lines wait on a list that is kept in the store and sent in order; a
 * line that does not send stays at the front and is tried again, with
 * growing waits, until the platform has it. Beyond {@link #MAX_WAITING}
 * waiting lines, the oldest is dropped.
 */
public class AgentLog {

    public static final String INFO   = "info";
    public static final String WARN   = "warning";
    public static final String SEVERE = "severe";

    /** Beyond this many waiting lines, the oldest is dropped. */
    static final int MAX_WAITING = 1_000;

    /** First wait after a failed send, and the longest wait between two. */
    static final long RETRY_MS     = 5_000;
    static final long MAX_RETRY_MS = 300_000;

    /** Where the lines that still wait are kept between runs. */
    static final String STORE_KEY = "agent.log.waiting";

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final Logger LOG = LoggerFactory.getLogger(AgentLog.class);

    /** One line, with the moment it was made fixed in it, so a retry does
        not date it anew. */
    private static final class Line {
        final String              msg;
        final Map<String, String> params;
        final long                at;
        Line(String msg, Map<String, String> params, long at) {
            this.msg = msg; this.params = params; this.at = at;
        }
    }

    /** What sends a line on to the platform. {@code at} is when the line was
        made, so its time is the moment it happened and not the moment it
        got there. */
    public interface Sender {
        void send(long orgId, long agentId, String agentName, String msg,
                  Map<String, String> params, long at) throws Exception;
    }

    private final Deque<Line>   waiting = new ArrayDeque<>();
    private final Sender        sender;
    private final String        agentName;
    private final LongSupplier  oid;
    private final LongSupplier  aid;

    /** Held while a line is sent, so the sender thread and a flush never both send the same line. */
    private final Object        sending = new Object();
    private volatile boolean    running;
    private Thread              thread;
    private volatile long       retryMs = RETRY_MS;
    private volatile InstructionReceiver.Store store;

    public AgentLog(Sender sender, String agentName, LongSupplier oid, LongSupplier aid) {
        this.sender    = sender;
        this.agentName = agentName;
        this.oid       = oid;
        this.aid       = aid;
    }

    /** First wait after a failed send, in milliseconds. */
    public void setRetryMs(long ms) { this.retryMs = ms; }

    /**
     * Keeps what waits on the {@link InstructionReceiver.Store}, so a line
     * survives a restart, and reads back what an earlier run left waiting.
     */
    public void persistIn(InstructionReceiver.Store s) {
        synchronized (waiting) {
            this.store = s;
            try {
                JsonNode a = JSON.readTree(s.get(STORE_KEY, "[]"));
                List<Line> kept = new ArrayList<>();
                for (JsonNode n : a) {
                    Map<String, String> p = new LinkedHashMap<>();
                    Iterator<Map.Entry<String, JsonNode>> it = n.path("params").fields();
                    while (it.hasNext()) {
                        Map.Entry<String, JsonNode> e = it.next();
                        // A parameter value that is not text still becomes a string, never null.
                        p.put(e.getKey(), e.getValue().asText(""));
                    }
                    kept.add(new Line(n.path("msg").asText(""), p,
                            n.path("at").asLong(System.currentTimeMillis())));
                }
                // These are OLDER than anything made this run: ahead of it.
                for (int i = kept.size() - 1; i >= 0; i--) waiting.addFirst(kept.get(i));
            } catch (Exception e) {
                // A store that cannot be read is not a reason not to work.
                LOG.warn("Waiting agent log lines could not be read back: {}", e.getMessage());
            }
            waiting.notifyAll();
        }
    }

    /** What waits, down to the store, so it is still there next run. */
    private void save() {
        InstructionReceiver.Store s = store;
        // Before persistIn there is no store, and lines live only in memory.
        if (s == null) return;
        try {
            ArrayNode a = JSON.createArrayNode();
            for (Line l : waiting) {
                ObjectNode o = a.addObject();
                o.put("msg", l.msg);
                o.put("at", l.at);
                ObjectNode p = o.putObject("params");
                for (Map.Entry<String, String> e : l.params.entrySet()) p.put(e.getKey(), e.getValue());
            }
            s.set(STORE_KEY, JSON.writeValueAsString(a));
        } catch (Exception e) {
            LOG.warn("Waiting agent log lines could not be kept: {}", e.getMessage());
        }
    }

    // ── What is recorded ──────────────────────────────────────────────────────

    public void info(String event, String msg)   { add(INFO,   event, msg, null); }
    public void warn(String event, String msg)   { add(WARN,   event, msg, null); }
    public void severe(String event, String msg) { add(SEVERE, event, msg, null); }

    /** Records a line, with extra parameters if given. The event, {@code msg}
        and every extra parameter are cleaned with {@link #clean(String)}
        before they travel. */
    public void add(String level, String event, String msg, Map<String, String> extra) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("level", level);
        p.put("event", clean(event));
        // Only the values are cleaned, not the keys. An extra key named level or event replaces
        // the one set above.
        if (extra != null) extra.forEach((k, v) -> p.put(k, clean(v)));
        synchronized (waiting) {
            while (waiting.size() >= MAX_WAITING) waiting.pollFirst();
            waiting.addLast(new Line(clean(msg), p, System.currentTimeMillis()));
            // The whole list is written to the store on every add.
            save();
            waiting.notifyAll();
        }
        // Also in this side's own log.
        LOG.info("Agent log: {} {}", clean(msg), p);
    }

    /** Replaces quotes, backslashes and control characters, and cuts the text
        to 400 characters; {@code null} becomes empty. */
    static String clean(String s) {
        if (s == null) return "";
        String t = s
                .replace('\'', '\u2019')   // ’
                .replace('"',  '\u201D')   // ”
                .replace('\\', '/')
                .replaceAll("[\\p{Cntrl}]", " ");
        // For example, a"b\c followed by a newline becomes a”b/c followed by a space.
        return t.length() > 400 ? t.substring(0, 400) : t;
    }

    /** Drops every waiting line, also from the store. */
    public void clear() {
        synchronized (waiting) { waiting.clear(); save(); }
    }

    /** How much waits on its way to the platform. */
    public int waiting() { synchronized (waiting) { return waiting.size(); } }

    // ── Sending ───────────────────────────────────────────────────────────────

    public synchronized void start() {
        // A second start while the sender runs adds no second thread.
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "bbta-agent-log");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops sending. What waits stays, and stays kept. */
    public synchronized void stop() {
        // Wakes the sender so it sees the stop without waiting out its 5 s.
        running = false;
        synchronized (waiting) { waiting.notifyAll(); }
    }

    /**
     * Sends what waits, right here, until all is sent or a send fails,
     * without the waits the sender thread makes between tries.
     */
    public void flush() {
        Line l;
        // Stops at the first failure, so a later line is never sent before an earlier one.
        while ((l = peekFirst()) != null && sendOne(l)) { }
    }

    private Line peekFirst() { synchronized (waiting) { return waiting.peekFirst(); } }

    private boolean sendOne(Line l) {
        long o = oid.getAsLong();
        long a = aid.getAsLong();
        // Without both ids the line is not sent and stays first; flush then stops, and the loop
        // waits.
        if (o <= 0 || a <= 0) return false; // no business or agent id yet
        synchronized (sending) {
            // A line no longer first was sent by the other while this one waited, or dropped.
            if (peekFirst() != l) return true;
            try {
                sender.send(o, a, agentName, l.msg, l.params, l.at);
                // Removes the line only if it is still first; a clear or an overflow drop may have
                // taken it while it was being sent.
                synchronized (waiting) { if (waiting.peekFirst() == l) { waiting.pollFirst(); save(); } }
                return true;
            } catch (Exception e) {
                LOG.debug("Agent log line not sent yet: {}", e.getMessage());
                return false;
            }
        }
    }

    private void loop() {
        int failed = 0;
        while (running) {
            Line l;
            synchronized (waiting) {
                while (running && waiting.isEmpty()) {
                    // The timed wait also ends early on the notify from add, stop or persistIn.
                    try { waiting.wait(5_000); } catch (InterruptedException e) { return; }
                }
                l = waiting.peekFirst();
            }
            if (!running || l == null) return;
            if (sendOne(l)) { failed = 0; continue; }

            // Not sent: this one stays at the front and is tried again, with a
            // wait that grows as the platform stays away. Nothing else goes
            // ahead of it, so the order of the lines is kept.
            long base   = retryMs;
            // With retryMs 5000: 5, 10, 20, 40, 80, 160 s, then capped at 300 s. The shift stops
            // at 10, so base times 1024 at most, which keeps the shift from overflowing. A base
            // above MAX_RETRY_MS becomes the cap itself.
            long pauseMs = Math.min(base << Math.min(failed++, 10), Math.max(MAX_RETRY_MS, base));
            long until  = System.currentTimeMillis() + pauseMs;
            while (running && System.currentTimeMillis() < until) {
                // Sleeps at most 200 ms at a time, so a stop is seen soon even during a long wait.
                try { Thread.sleep(Math.min(200, retryMs)); } catch (InterruptedException e) { return; }
            }
        }
    }
}
