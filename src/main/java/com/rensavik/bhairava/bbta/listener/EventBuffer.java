package com.rensavik.bhairava.bbta.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * A bounded ring of published {@link PacketEvent}s ordered by their {@code seq}.
 * Capacity is fixed: old events drop when the buffer is full, and a consumer
 * that falls too far behind learns it via {@link Slice#dropped}. Every read
 * through {@link #read(long, int, long)} is bounded and non-destructive.
 */
public final class EventBuffer {

    /**
     * The answer of one read. lastSeq and oldestSeq are taken under the same lock as the events,
     * so a caller can resume from lastSeq. dropped is true only when some seq after the caller's
     * position was overwritten before this read.
     */
    public static final class Slice {
        public final List<PacketEvent> events = new ArrayList<PacketEvent>();
        public long lastSeq;
        public long oldestSeq;
        public boolean dropped;
    }

    private final PacketEvent[] ring;
    private int start;
    private int size;
    private long lastSeq;
    private boolean closed;

    public EventBuffer(int capacity) {
        // A capacity of zero or less still gets one slot, so the modulo arithmetic in add and read
        // never divides by zero.
        ring = new PacketEvent[Math.max(1, capacity)];
    }

    /** The seq of the newest event added so far (0 when nothing was added yet). */
    public synchronized long lastSeq() {
        return lastSeq;
    }

    /** The oldest seq still held, or 0 when the buffer is empty. */
    public synchronized long oldestSeq() {
        return size == 0 ? 0 : ring[start].seq();
    }

    public synchronized void add(List<PacketEvent> batch) {
        for (PacketEvent event : batch) {
            if (size == ring.length) {    // full: overwrite the oldest slot
                // With capacity 3, start 0 and size 3, start becomes 1 and size 2. The new event
                // is then written to slot (1 + 2) % 3 = 0.
                start = (start + 1) % ring.length;
                size--;
            }
            ring[(start + size) % ring.length] = event;
            size++;
            lastSeq = event.seq();
        }
        // Wakes long-polling readers even for an empty batch; they recheck lastSeq themselves.
        notifyAll();
    }

    /** Mark closed so a blocked long-polling {@link #read} returns immediately. */
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * Up to {@code limit} events with {@code seq > afterSeq}, waiting up to
     * {@code waitMs} for new ones when none are buffered yet.
     */
    public synchronized Slice read(long afterSeq, int limit, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMs;
        while (!closed && lastSeq <= afterSeq) {
            long remaining = deadline - System.currentTimeMillis();
            // This exit on a non-positive remainder is needed because wait(0) would block until
            // notified, with no time limit. A waitMs of 0 therefore never waits.
            if (remaining <= 0) {
                break;
            }
            wait(remaining);
        }
        Slice slice = new Slice();
        slice.lastSeq = lastSeq;
        // With afterSeq 5 and oldest 7, seq 6 was lost, so dropped is true. With afterSeq 6 and
        // oldest 7, it is not.
        slice.oldestSeq = size == 0 ? 0 : ring[start].seq();
        // Events with seq in (afterSeq, oldestSeq) were dropped before this read.
        slice.dropped = size > 0 && afterSeq < slice.oldestSeq - 1;
        if (size > 0 && afterSeq < lastSeq) {
            // This relies on add receiving seqs that rise by one with no gaps. With afterSeq 3 and
            // oldest 7, first is 7 and the index starts at 0. With afterSeq 9 and oldest 7, it
            // starts at 3.
            long first = Math.max(afterSeq + 1, slice.oldestSeq);
            // seq is contiguous across the live slots, so the offset is arithmetic.
            for (int index = (int) (first - slice.oldestSeq); index < size && slice.events.size() < limit; index++) {
                slice.events.add(ring[(start + index) % ring.length]);
            }
        }
        return slice;
    }
}
