package com.rensavik.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives and applies {@link Command}s.
 *
 * <ul>
 *   <li>A body that cannot be parsed is rejected.
 *   <li>A command is rejected while this agent has no aid yet, or when
 *   it names another aid; a command with no aid is accepted. A command
 *   naming another business than the one this agent serves is rejected
 *   too, when both are known.
 *   <li>A command name with no registered handler is reported as not
 *   understood.
 *   <li>Every outcome except a retry is written to the command log and
 *   the agent's log, and acked.
 *   <li>Only a handler asking to retry leaves the command on the queue.
 * </ul>
 *
 * <p>The command log is a rolling list of the last {@link #LOG_ENTRIES}
 * outcomes, kept in the {@link Store} as JSON under {@code command.log}.
 */
public final class InstructionReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(InstructionReceiver.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** How many outcomes the command log remembers. */
    static final int LOG_ENTRIES = 50;

    public enum Outcome {
        /** Acked. */
        ACK,
        /** Put back on the queue to be tried again
         *  (see {@link CommandQueueConsumer}). */
        RETRY
    }

    /** What happened to one command - {@link #outcome} drives the ack;
     *  {@link #status} and {@link #detail} are what was told. */
    public static final class Result {
        public final Outcome outcome;
        public final String status;
        public final String detail;

        Result(Outcome outcome, String status, String detail) {
            this.outcome = outcome;
            this.status = status;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return status + (detail.isEmpty() ? "" : ": " + detail);
        }
    }

    /**
     * Where the receiver keeps its command log, for example a
     * {@link FileAgentStore}.
     */
    public interface Store {
        String get(String key, String fallback);

        void set(String key, String value);
    }

    private final InstructionRegistry registry;
    private final LongSupplier ownAid;
    private final LongSupplier ownOid;
    private final Store store;
    /**
     * Volatile because it can be set from another thread. line reads it once into a local.
     */
    private volatile AgentLog agentLog;

    public InstructionReceiver(InstructionRegistry registry, LongSupplier ownAid,
                               LongSupplier ownOid, Store store) {
        this.registry = registry;
        this.ownAid = ownAid;
        this.ownOid = ownOid;
        this.store = store;
    }

    /** Sets the agent log the command lines are written to. */
    public void setAgentLog(AgentLog log) {
        this.agentLog = log;
    }

    public InstructionRegistry registry() {
        return registry;
    }

    /**
     * Applies (or refuses) one instruction and records what happened.
     * Synchronized, so two commands never run at once.
     */
    public synchronized Result receive(byte[] body) {
        Command c;
        try {
            c = Command.parse(body);
        } catch (Command.Malformed e) {
            return done(null, "rejected", "malformed: " + e.getMessage());
        }

        // The parameter values are logged only where the handler declares
        // them safe to write down; otherwise only their names are.
        LOG.info("Command received [{}] id [{}] params {}", c.name, c.id, c.params.keySet());
        InstructionHandler h = registry.handler(c.name);
        var first = new LinkedHashMap<String, String>();
        // With no handler found, the values stay out as well. For example, params
        // {"to":"2.8.0","key":"x"} are logged as carried_values "to,key".
        if (h != null && h.logsParams()) {
            first.putAll(c.params);
        } else if (!c.params.isEmpty()) {
            first.put("carried_values", String.join(",", c.params.keySet()));
        }
        // Written before the address checks, so refused commands also get a received line.
        line("info", "command_received", "Command received [" + c.name + "]", c, first);

        long aid = ownAid.getAsLong();
        // An aid at or below 0 means this agent is not registered yet, and every command is
        // refused. A command aid of 0 or -1 (missing) passes.
        if (aid <= 0 || (c.aid > 0 && c.aid != aid)) {
            return done(c, "rejected", "addressed to agent " + c.aid + ", this agent is " + aid);
        }
        long oid = ownOid.getAsLong();
        // Checked only when both business ids are known.
        if (oid > 0 && c.oid > 0 && c.oid != oid) {
            return done(c, "rejected", "for business " + c.oid + ", this agent serves " + oid);
        }
        // Checked after the address checks, so a command meant for another agent is rejected
        // rather than reported as not understood.
        if (h == null) {
            return done(c, "not_understood", "no handler for this command on this agent");
        }
        LOG.info("Command started [{}] id [{}]", c.name, c.id);
        line("info", "command_started", "Command started [" + c.name + "]", c, null);
        try {
            String detail = h.apply(new Instruction(c));
            // A null detail becomes "" so that toString and the log lines can append it.
            return done(c, "applied", detail == null ? "" : detail);
        } catch (InstructionHandler.RetryLater e) {
            LOG.info("Command [{}] id [{}] not applied yet: {}", c.name, c.id, e.getMessage());
            line("warning", "command_retry",
                    "Command put back to be tried again [" + c.name + "]: " + e.getMessage(), c, null);
            // A retry skips done(), so it makes no command log entry. Only the final give-up is
            // recorded.
            return new Result(Outcome.RETRY, "retry", e.getMessage());
        } catch (IllegalArgumentException e) {
            // This catch must stay ahead of RuntimeException, because IllegalArgumentException is
            // a subclass of it.
            return done(c, "rejected", "content not accepted: " + e.getMessage());
        } catch (RuntimeException e) {
            LOG.warn("Command [{}] failed", c.name, e);
            // A failure with no message reads as just the class name, e.g. "NullPointerException".
            return done(c, "failed", e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    /**
     * Records a command as failed with the given reason, without
     * applying it. A body that cannot be parsed is recorded as unreadable.
     */
    public synchronized Result giveUp(byte[] body, String why) {
        Command c = null;
        try {
            c = Command.parse(body);
        } catch (Command.Malformed ignored) {
            // recorded as unreadable
        }
        return done(c, "failed", why);
    }

    /** Writes one line to the agent log, if one is set. */
    private void line(String level, String event, String msg, Command c,
                      Map<String, String> more) {
        AgentLog al = agentLog;
        if (al == null) {
            return;
        }
        var p = new LinkedHashMap<String, String>();
        p.put("command_id", c == null ? "" : c.id);
        p.put("command_name", c == null ? "" : c.name);
        // Reads the agent's aid at write time, not the aid the command named.
        p.put("aid", String.valueOf(ownAid.getAsLong()));
        if (more != null) {
            p.putAll(more);
        }
        al.add(level, event, msg, p);
    }

    /**
     * Called only from the synchronized receive and giveUp, so the read-modify-write of
     * command.log never interleaves.
     */
    private Result done(Command c, String status, String detail) {
        var e = new LinkedHashMap<String, Object>();
        e.put("at", System.currentTimeMillis());
        e.put("command_id", c == null ? "" : c.id);
        e.put("command_name", c == null ? "" : c.name);
        e.put("status", status);
        e.put("detail", detail);
        try {
            List<JsonNode> log = new ArrayList<>();
            // The log is read fresh each time. A stored value that is not an array starts a new
            // list. Text that is not JSON jumps to the catch, and the entry is not recorded.
            JsonNode old = JSON.readTree(store.get("command.log", "[]"));
            if (old != null && old.isArray()) {
                old.forEach(log::add);
            }
            log.add(JSON.valueToTree(e));
            // Drops from the front so the newest LOG_ENTRIES stay. A 51st entry pushes out the
            // oldest.
            while (log.size() > LOG_ENTRIES) {
                log.remove(0);
            }
            ArrayNode a = JSON.createArrayNode();
            log.forEach(a::add);
            store.set("command.log", JSON.writeValueAsString(a));
        } catch (Exception ex) {
            // Recording never fails a command - the ack follows regardless.
            LOG.warn("Could not record the command result", ex);
        }
        if ("applied".equals(status)) {
            LOG.info("Command [{}] applied{}", e.get("command_name"),
                    detail.isEmpty() ? "" : ": " + detail);
        } else {
            LOG.warn("Command [{}] {}: {}", e.get("command_name"), status, detail);
        }
        // An unreadable command had no received line yet, so it gets one here.
        String name = c == null ? "unreadable" : c.name;
        if (c == null) {
            line("info", "command_received", "Command received [unreadable]", null, null);
        }
        if ("applied".equals(status)) {
            line("info", "command_applied", "Command applied [" + name + "]"
                    + (detail.isEmpty() ? "" : ": " + detail), c, null);
        } else if ("not_understood".equals(status)) {
            line("warning", "command_not_understood",
                    "Command not understood [" + name + "]: this agent has no handler for it", c, null);
        } else {
            line("warning", "command_" + status,
                    "Command " + status + " [" + name + "]: " + detail, c, null);
        }
        // Every recorded outcome is acked, failures and rejections included.
        return new Result(Outcome.ACK, status, detail);
    }

    /** The recorded outcomes, oldest first. */
    public List<Map<String, Object>> recent() {
        List<Map<String, Object>> l = new ArrayList<>();
        try {
            JsonNode a = JSON.readTree(store.get("command.log", "[]"));
            // Entries come back in stored order, oldest first, because done appends at the end.
            for (JsonNode n : a) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = JSON.convertValue(n, Map.class);
                l.add(m);
            }
        } catch (Exception ignored) {
            // An unreadable log reads as the entries gathered so far.
        }
        return l;
    }
}
