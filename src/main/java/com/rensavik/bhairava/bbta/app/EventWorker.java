package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the listener's packet events into the event processor: a daemon loop
 * that long-polls the listener's /events from the processor's cursor.
 */
public final class EventWorker {

    private static final Logger LOG = LoggerFactory.getLogger(EventWorker.class);

    /** The most events asked for at once. */
    static final int LIMIT = 500;
    /** How long the listener may hold a poll open when it has nothing new. */
    static final int WAIT_SECONDS = 5;
    /** The pause before trying again when the listener is down or a read failed. */
    static final long BACKOFF_MS = 1_000;

    private final ListenerClient client;
    private final EventProcessor processor;
    private volatile boolean running;
    private Thread thread;

    public EventWorker(ListenerClient client, EventProcessor processor) {
        this.client = client;
        this.processor = processor;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "bbta-event-worker");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the loop without waiting for it: a poll in progress is interrupted. */
    public synchronized void stop() {
        running = false;
        if (thread != null) thread.interrupt();
        thread = null;
    }

    private void loop() {
        String lastProblem = null;
        while (running) {
            try {
                // Asked each time the listener is reached again: a restarted listener counts
                // its packets from the start, and the processor must know the new run.
                processor.listenerRun(client.get("/stats", 5).path("started_at").asLong(0));
                lastProblem = null;
                while (running) {
                    JsonNode body = client.get("/events?after=" + processor.cursor() + "&limit=" + LIMIT
                            + "&wait=" + WAIT_SECONDS, WAIT_SECONDS + 10);
                    long before = processor.cursor();
                    processor.handle(body);
                    // A listener that restarted between two polls counts from 0 again: its new run is
                    // read from /stats before its events, so they are not taken for the old run's.
                    if (processor.cursor() < before) break;
                }
            } catch (IOException e) {
                // The listener is down, restarting or stopping (503): back off and try again.
                // The same problem is logged once, not on every try.
                if (running && !String.valueOf(e.getMessage()).equals(lastProblem)) {
                    lastProblem = String.valueOf(e.getMessage());
                    LOG.debug("Reading the listener's events: {}", lastProblem);
                }
            } catch (RuntimeException e) {
                // The events could not be stored; they are read again after the pause.
                LOG.warn("Taking in the listener's events failed: {}", e.toString());
            }
            try {
                Thread.sleep(BACKOFF_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
