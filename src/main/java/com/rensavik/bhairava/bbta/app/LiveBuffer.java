package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/** Newest rows, assigned monotonic numbers for follow mode. */
public final class LiveBuffer {

    private final Deque<ObjectNode> rows = new ArrayDeque<>();
    private final int limit;
    private long last;

    public LiveBuffer(int limit) {
        // Never fewer than 10 rows: a limit of 0 or below keeps 10.
        this.limit = Math.max(10, limit);
    }

    /** Stamps {@code n} (or replaces it) and returns the assigned number. */
    public synchronized long add(ObjectNode row) {
        // Numbers start at 1 and are never reused, even after rows are dropped, so a follower
        // asking since(last) never sees a row twice.
        last++;
        // The row itself is kept, not a copy; any "n" it carried is overwritten.
        row.put("n", last);
        rows.addLast(row);
        while (rows.size() > limit) {
            rows.removeFirst();
        }
        return last;
    }

    public List<ObjectNode> since(long after, int max, String kind, boolean unnamedOnly) {
        return since(after, max, kind, unnamedOnly, 0);
    }

    public List<ObjectNode> since(long after, int max, String kind, boolean unnamedOnly, int port) {
        return since(after, max, kind, unnamedOnly, port, false);
    }

    static boolean unassigned(ObjectNode row) {
        return row.path("detail").path("app").path("unassigned").asBoolean(false);
    }

    /**
     * Marks the buffered unassigned reports from this source address and reported
     * controller as no longer unassigned.
     */
    public synchronized void clearUnassigned(String address, int reported) {
        for (ObjectNode row : rows) {
            if (!unassigned(row)) {
                continue;
            }
            String src = row.path("source").path("ip").asText() + ":" + row.path("source").path("port").asInt();
            // A missing or non-numeric controller reads as -1, which only matches reported -1.
            int rep = row.path("controller").isNumber() ? row.path("controller").asInt() : -1;
            if (address.equals(src) && rep == reported) {
                ((ObjectNode) row.path("detail").path("app")).put("unassigned", false);
            }
        }
    }

    public synchronized List<ObjectNode> since(long after, int max, String kind, boolean unnamedOnly,
            int port, boolean unassignedOnly) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode row : rows) {
            // Port 0 or less means any port; a row without a port reads as 0 and never matches a
            // positive one.
            if (row.path("n").asLong() > after && matches(row, kind, unnamedOnly)
                    && (port <= 0 || row.path("port").asInt(0) == port)
                    && (!unassignedOnly || unassigned(row))) {
                // Copies go out, so callers cannot change buffered rows, and later marks do not
                // reach lists already handed out.
                out.add(row.deepCopy());
            }
        }
        // The newest rows win.
        return out.size() > max ? new ArrayList<>(out.subList(out.size() - max, out.size())) : out;
    }

    private static boolean matches(ObjectNode row, String kind, boolean unnamedOnly) {
        if (kind != null && !kind.isEmpty() && !kind.equals(row.path("kind").asText())) {
            return false;
        }
        // Only rows with in_master explicitly false count as unnamed; a missing or non-boolean
        // in_master is left out.
        return !unnamedOnly || (row.path("in_master").isBoolean() && !row.path("in_master").asBoolean());
    }

    /**
     * The outgoing delivery status of every buffered row that has one, stamped with the
     * row's {@code n} and {@code id}.
     */
    public synchronized List<ObjectNode> outgoingStates() {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode row : rows) {
            if (row.path("outgoing").isObject()) {
                ObjectNode state = ((ObjectNode) row.path("outgoing")).deepCopy();
                state.put("n", row.path("n").asLong());
                state.put("id", row.path("id").asLong());
                out.add(state);
            }
        }
        return out;
    }

    /**
     * Marks the outgoing status of the newest buffered row with this run and sequence number
     * in place. Only buffered rows can be marked; older ones keep whatever they already showed.
     */
    public synchronized void markOutgoing(long run, long seq, String status, String reason, int attempts) {
        // Newest first, so when several rows share run and seq only the newest is marked.
        Iterator<ObjectNode> it = rows.descendingIterator();
        while (it.hasNext()) {
            ObjectNode row = it.next();
            if (row.path("seq").asLong() == seq && row.path("listener_run").asLong() == run
                    && row.path("outgoing").isObject()) {
                ObjectNode o = (ObjectNode) row.path("outgoing");
                o.put("status", status);
                o.put("reason", reason);
                o.put("attempts", attempts);
                return;
            }
        }
    }

    public synchronized long last() {
        return last;
    }

    public synchronized int size() {
        return rows.size();
    }

    public int limit() {
        return limit;
    }
}
