package com.rensavik.bhairava.bbta.app.command;

import com.rensavik.agent.Agent;
import com.rensavik.agent.AgentLog;
import com.rensavik.agent.AgentPlatform;
import com.rensavik.agent.AgentProfile;
import com.rensavik.agent.InstructionReceiver;
import com.rensavik.agent.InstructionRegistry;
import com.rensavik.agent.QueueConnectors;
import com.rensavik.bhairava.bbta.app.Db;
import com.rensavik.bhairava.bbta.app.Session;

/**
 * Assembles the Command Agent: store, profile, platform, instruction
 * registry and the link to the sign-in.
 */
public final class CommandSetup {

    /**
     * Handed to the AMQP queue connector as its retry pause: 10_000 ms, i.e. 10 s.
     */
    static final long RETRY_PAUSE_MS = 10_000L;

    private CommandSetup() { /* static context */ }

    /**
     * The agent's store, backed by the local database.
     */
    public static InstructionReceiver.Store store(Db db) {
        // Every get and set goes straight to the database, so a value set here is seen by the next
        // get.
        return new InstructionReceiver.Store() {
            public String get(String key, String dflt) { return db.get(key, dflt); }
            public void set(String key, String value) { db.set(key, value); }
        };
    }

    /**
     * An instruction registry with the protocol-key input and the protocol
     * registry handlers.
     */
    public static InstructionRegistry registry(KeySink keys, RegistrySink registry, AgentLog log) {
        return new InstructionRegistry()
            .register(Handlers.tenantKeys(keys, log))
            .register(Handlers.protocolRegistry(registry));
    }

    /**
     * The org id kept in the store under "session.org_id"; -1 when it is unset
     * or not a number.
     */
    public static long orgId(InstructionReceiver.Store store) {
        try {
            // The empty default and any non-numeric value both fail to parse and give -1;
            // surrounding spaces are trimmed, so " 42 " gives 42.
            return Long.parseLong(store.get("session.org_id", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Creates the agent with the protocol-key and registry inputs not connected.
     */
    public static Agent create(Db db, Session session, String apiBase, String version) {
        // Each overload passes null for the arguments it lacks and ends in the last one, where a
        // null skips that optional handler.
        return create(db, session, apiBase, version,
            Handlers.keysNotConnected(), Handlers.registryNotConnected());
    }

    /**
     * Creates the agent with the given protocol-key input and registry input.
     */
    public static Agent create(Db db, Session session, String apiBase, String version,
                               KeySink keys, RegistrySink protocols) {
        return create(db, session, apiBase, version, keys, protocols, null, null);
    }

    /**
     * The layout handler is registered when both a builder and a layout
     * folder are given.
     */
    public static Agent create(Db db, Session session, String apiBase, String version,
                               KeySink keys, RegistrySink protocols,
                               java.util.function.Supplier<com.rensavik.bhairava.bbta.app.LayoutXml.Built> layout,
                               java.io.File layoutDir) {
        return create(db, session, apiBase, version, keys, protocols, layout, layoutDir, null);
    }

    /**
     * @param afterLogout run after a logout instruction has signed the session
     *                    out; may be null.
     */
    public static Agent create(Db db, Session session, String apiBase, String version,
                               KeySink keys, RegistrySink protocols,
                               java.util.function.Supplier<com.rensavik.bhairava.bbta.app.LayoutXml.Built> layout,
                               java.io.File layoutDir, Runnable afterLogout) {
        return create(db, session, apiBase, version, keys, protocols, layout, layoutDir, afterLogout, null);
    }

    public static Agent create(Db db, Session session, String apiBase, String version,
                               KeySink keys, RegistrySink protocols,
                               java.util.function.Supplier<com.rensavik.bhairava.bbta.app.LayoutXml.Built> layout,
                               java.io.File layoutDir, Runnable afterLogout,
                               Handlers.LayoutHeld held) {
        return create(db, session, apiBase, version, keys, protocols, layout, layoutDir, afterLogout, held, null);
    }

    /**
     * Creates the agent; the layout refresh and breakdown resolve handlers are
     * registered only when their inputs are given.
     */
    public static Agent create(Db db, Session session, String apiBase, String version,
                               KeySink keys, RegistrySink protocols,
                               java.util.function.Supplier<com.rensavik.bhairava.bbta.app.LayoutXml.Built> layout,
                               java.io.File layoutDir, Runnable afterLogout,
                               Handlers.LayoutHeld held,
                               Handlers.BreakdownResolver breakdowns) {
        InstructionReceiver.Store store = store(db);
        // When the local host name cannot be looked up, "localhost" is reported instead.
        AgentProfile profile = AgentProfile.forProduct("sense");
        profile.version = version;
        try { profile.hostname = java.net.InetAddress.getLocalHost().getHostName(); }
        catch (Exception e) { profile.hostname = "localhost"; }

        // The registry starts empty because the handlers below need agent.log(), which exists only
        // once the agent does. They are registered afterwards on this same instance.
        InstructionRegistry registry = new InstructionRegistry();
        Agent agent = new Agent(profile, store,
            new AgentPlatform(apiBase),
            registry,
            session::key,
            // the org id is read from the store each time it is asked for
            () -> orgId(store),
            QueueConnectors.amqp(RETRY_PAUSE_MS));
        // The key, registry and logout handlers are always registered. The remaining three depend
        // on their inputs.
        registry
            .register(Handlers.tenantKeys(keys, agent.log()))
            .register(Handlers.protocolRegistry(protocols))
            .register(Handlers.logout(session, afterLogout));
        // Both inputs are needed; with either one null, no layout handler exists.
        if (layout != null && layoutDir != null) {
            registry.register(Handlers.layout(layout, layoutDir, agent.log()));
        }
        if (held != null) {
            registry.register(Handlers.layoutRefresh(held, agent.log()));
        }
        if (breakdowns != null) {
            registry.register(Handlers.breakdownResolve(breakdowns, agent.log(),
                System::currentTimeMillis));
        }
        // the agent follows the session's sign-in and sign-out
        session.onChange(agent::signedInAfresh, agent::onSignedOut);
        return agent;
    }

    /** The sending counters as strings; a missing counter is 0. */
    public static java.util.Map<String, String> summary(java.util.Map<String, Object> counts) {
        // LinkedHashMap keeps the keys in this order for the extras. A key that is present but
        // mapped to null yields "null", not 0, since getOrDefault only covers missing keys.
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        m.put("sent_today", String.valueOf(counts.getOrDefault("sent_today", 0)));
        m.put("sent_total", String.valueOf(counts.getOrDefault("sent_total", 0)));
        m.put("bundles_waiting", String.valueOf(counts.getOrDefault("bundles_waiting", 0)));
        m.put("failed", String.valueOf(counts.getOrDefault("failed", 0)));
        m.put("last_sent_at", String.valueOf(counts.getOrDefault("last_sent_at", 0)));
        return m;
    }

    /** One info log line with the current sending numbers in the text and in
     *  the extras. */
    public static void reportSummary(AgentLog log, java.util.Map<String, Object> counts) {
        java.util.Map<String, String> m = summary(counts);
        log.add("info", "sending_summary",
            "Sending summary: " + m.get("sent_today") + " sent today, "
                + m.get("bundles_waiting") + " bundles waiting, "
                + m.get("failed") + " failed", m);
    }

    /** Interval of the sending summary: 15 minutes. */
    public static final long SUMMARY_EVERY_MS = 15 * 60 * 1000L;

    /** Logs the sending summary every {@code everyMs} on a daemon thread while
     *  the agent is enrolled and listening; counts come fresh from the
     *  supplier. */
    public static void startSendingSummary(Agent agent,
            java.util.function.Supplier<java.util.Map<String, Object>> counts, long everyMs) {
        // The thread sleeps before each round, so the first summary comes one full interval after
        // the start. An interrupt during the sleep ends the thread.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(everyMs);
                } catch (InterruptedException e) {
                    return;
                }
                // No summary while the agent has no id above 0 or its state does not start with
                // "listening"; the round is skipped, and the thread keeps running.
                if (agent.agentId() <= 0 || !agent.state().startsWith("listening")) continue;
                try {
                    // A RuntimeException from the counts supplier or the log costs only this
                    // round. An Error ends the thread.
                    reportSummary(agent.log(), counts.get());
                } catch (RuntimeException ignore) {
                    // skipped; the next round tries again
                }
            }
        }, "bbta-sending-summary");
        // As a daemon the thread does not keep the JVM alive. No reference to it is kept or
        // returned, so it runs until the JVM exits.
        t.setDaemon(true);
        t.start();
    }
}
