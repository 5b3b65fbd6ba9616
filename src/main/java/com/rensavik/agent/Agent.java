package com.rensavik.agent;

import java.io.Closeable;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the agent of a business tool: registers it with the platform, sends
 * its heartbeat, reports what it does through an {@link AgentLog}, and
 * listens on its command queue while it runs.
 *
 * <p>It needs:
 * <ul>
 *   <li>{@link AgentPlatform} — how this agent talks to the platform;</li>
 *   <li>{@link QueueConnector} — how it listens for commands;</li>
 *   <li>{@link InstructionRegistry} — the command types this agent runs.
 *       The stop command is added to it here.</li>
 * </ul>
 *
 * <p>Without a stored agent id and a signed-in licence, {@link #start()}
 * starts nothing and throws nothing; {@link #onSignedIn()} registers the
 * agent and then starts it.
 *
 * <p>The first retry wait and the registration check interval can be changed
 * with {@link #setFirstRetryMs(long)} and {@link #setRegistrationCheckEvery(int)}.
 */
public final class Agent {

    private static final Logger LOG = LoggerFactory.getLogger(Agent.class);

    /** First wait and longest wait between attempts, in milliseconds. */
    public static final long FIRST_RETRY_MS  = 5_000;
    public static final long MAX_RETRY_MS    = 300_000;

    /** The platform is asked about the registration once in this many heartbeats. */
    public static final int REGISTRATION_CHECK_EVERY = 5;

    /** Store keys of this agent's id and of the business it was registered for. */
    public static final String AGENT_ID  = "agent.id";
    public static final String AGENT_ORG_ID = "agent.org_id";

    /** A command that ends this agent's work, for good. */
    public static final String STOP_COMMAND = "stop";

    /** Where that stopping and the reason for it are kept, so a restart
        does not undo it. Cleared by a fresh sign-in or a sign-out. */
    public static final String STOPPED = "agent.stopped";
    public static final String STOPPED_REASON = "agent.stopped.reason";

    /** How long a stop command waits for the waiting log lines to go out. */
    static final long STOP_FLUSH_MS = 10_000L;

    private final AgentProfile             profile;
    private final InstructionReceiver.Store store;
    private final AgentPlatform            platform;
    private final InstructionReceiver      receiver;
    private final AgentLog                 log;
    private final Supplier<String>         licence;
    private final LongSupplier             orgId;
    private final QueueConnector           connector;

    private volatile boolean   running;
    private volatile Closeable queue;
    private Thread worker;
    private Thread heartbeat;
    private volatile long firstRetryMs = FIRST_RETRY_MS;
    private volatile int  registrationCheckEvery = REGISTRATION_CHECK_EVERY;
    private volatile int     generation;
    private int     beats;
    private int     queueNotAlive;
    private boolean heartbeatFailing;

    /** What this agent is doing, in words for its screen. */
    private volatile String   state = "not started";
    private volatile LongConsumer onAgentId = id -> {};

    /** Told when the platform stops this agent, with the reason. */
    private volatile Consumer<String> onStopped = reason -> {};

    public Agent(AgentProfile profile, InstructionReceiver.Store store,
                 AgentPlatform platform, InstructionRegistry registry,
                 Supplier<String> licence, LongSupplier orgId,
                 QueueConnector connector) {
        this.profile   = profile;
        this.store     = store;
        this.platform  = platform;
        this.licence   = licence;
        this.orgId     = orgId;
        this.connector = connector;

        // The receiver reads the id through this::agentId on each use, so an id set later by a new
        // registration is seen without a new receiver.
        this.receiver = new InstructionReceiver(registry, this::agentId, orgId, store);
        // The agent's own log: what commands arrive and what they did,
        // sent to the platform through its notify call.
        this.log = new AgentLog(platform::notify, profile.agentName, orgId, this::agentId);
        // Reads back lines left waiting by an earlier run before anything new is logged.
        log.persistIn(store);
        this.receiver.setAgentLog(log);

        // The platform can order this agent to stop.
        registry.register(new InstructionHandler() {
            @Override public String commandName() { return STOP_COMMAND; }
            @Override public String apply(Instruction in) {
                String reason = in.params.get("reason");
                // A missing reason becomes empty, because stopForGood calls isEmpty on it.
                stopForGood(reason == null ? "" : reason);
                return "this " + profile.displayName + " stops sending and stays stopped";
            }
        });
    }

    /** Called when the platform tells this agent to stop. It does not start
        again on start, only on a fresh licence sign-in. */
    public void onStopped(Consumer<String> c) { this.onStopped = c; }

    /** Is this agent stopped by the platform, and why. */
    public boolean isStopped() { return "1".equals(store.get(STOPPED, "")); }
    public String  stoppedReason() { return store.get(STOPPED_REASON, ""); }

    /** Forgets that the platform stopped this agent, and signs in again. */
    public void signedInAfresh() {
        store.set(STOPPED, "");
        store.set(STOPPED_REASON, "");
        onSignedIn();
    }

    /**
     * Marks this agent stopped for good, gives the lines waiting on the
     * {@link AgentLog} up to {@link #STOP_FLUSH_MS} to go out, then stops the
     * command queue and the log and tells the product.
     */
    private void stopForGood(String reason) {
        // The reason is written before the flag, so whoever sees the agent stopped also finds why.
        store.set(STOPPED_REASON, reason);
        store.set(STOPPED, "1");
        LOG.warn("The platform told this {} to stop{}; it stays stopped until a fresh sign-in",
                profile.displayName, reason.isEmpty() ? "" : " (" + reason + ")");
        // Runs on its own thread, so apply returns its answer at once. The queue and the log stop
        // only after the wait below.
        Thread t = new Thread(() -> {
            // The deadline is taken before the first 200 ms sleep, so the whole wait stays within
            // STOP_FLUSH_MS.
            long until = System.currentTimeMillis() + STOP_FLUSH_MS;
            try {
                Thread.sleep(200);
                // Waits only until the deadline, so a line that will not send
                // does not hold the agent open.
                while (log.waiting() > 0 && System.currentTimeMillis() < until) Thread.sleep(50);
            } catch (InterruptedException e) { /* stop now */ }
            stopQueue();
            log.stop();
            state = "stopped by the platform";
            try { onStopped.accept(reason); }
            catch (RuntimeException e) { LOG.warn("The product could not be told about the stop: {}", String.valueOf(e)); }
        }, "rensavik-agent-stop-command");
        t.setDaemon(true);
        t.start();
    }

    /** A stopped agent listens to nothing and talks to nothing, so however
        many starts it gets it starts nothing. */
    private boolean refuseWhileStopped() {
        if (!isStopped()) return false;
        state = "stopped by the platform";
        LOG.info("This {} was stopped by the platform; it starts again only after a fresh sign-in with a licence key",
                profile.displayName);
        try { onStopped.accept(stoppedReason()); }
        catch (RuntimeException e) { LOG.warn("The product could not be told about the stop: {}", String.valueOf(e)); }
        return true;
    }

    /** Called with the agent id when the agent registers or starts. */
    public void onAgentId(LongConsumer c) { this.onAgentId = c; }

    /** First wait between attempts, in milliseconds. */
    public void setFirstRetryMs(long ms) { this.firstRetryMs = ms; }

    /** The platform is asked about the registration once in this many heartbeats, at least 1. */
    public void setRegistrationCheckEvery(int beats) { this.registrationCheckEvery = Math.max(1, beats); }

    // ── State ────────────────────────────────────────────────────────────────

    public AgentProfile profile() { return profile; }

    /** The id the platform gave this agent, or -1 while it has none. */
    public long agentId() {
        return parse(store.get(AGENT_ID, ""));
    }

    private static long parse(String s) {
        // An empty, unset or non-numeric value gives -1, which every caller reads as "no id".
        try { return Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { return -1; }
    }

    public String state() { return state; }

    /** What has happened in this agent: for its screen, and what it sends on. */
    public AgentLog log() { return log; }

    public InstructionReceiver receiver() { return receiver; }

    /** The queue this agent listens on once it has an id. */
    public String queueName() {
        return CommandQueueConsumer.queueName(agentId());
    }

    // ── Life cycle ───────────────────────────────────────────────────────────

    /** When the licence signs in: registers the agent if it has no id for
        this business, and starts it. */
    public void onSignedIn() {
        // Registration can retry for a long time, so it runs off the caller's thread.
        Thread t = new Thread(() -> {
            if (refuseWhileStopped()) return; // a stopped agent has nothing to register
            long stored     = agentId();
            long storedOrg  = parse(store.get(AGENT_ORG_ID, ""));
            // A stored id is reused only for the business it was given for.
            if (stored > 0 && storedOrg == orgId.getAsLong()) {
                start();
                return;
            }
            // New business, new id: drop whatever was listening.
            stopQueue();
            if (registerNow()) start();
        }, "rensavik-agent-register");
        t.setDaemon(true);
        t.start();
    }

    /** Registers until it has an id, or until there is no licence or the agent is stopped. */
    private boolean registerNow() {
        long oid = orgId.getAsLong();
        // Without a business there is nothing to register for, so the agent does not start.
        if (oid <= 0) return false;
        long wait = firstRetryMs;
        while (licence.get() != null && !isStopped()) {
            try {
                AgentPlatform.Registration r = new AgentPlatform.Registration();
                r.oid      = oid;
                r.name     = profile.agentName;
                r.hostname = profile.hostname;
                r.mcn      = profile.mappedName;
                r.type     = profile.agentType;
                r.version  = profile.version;

                long aid = platform.register(r);
                store.set(AGENT_ID, String.valueOf(aid));
                store.set(AGENT_ORG_ID, String.valueOf(oid));
                LOG.info("This {} is agent {} of business {}",
                        profile.displayName, aid, oid);
                log.info("agent_registered",
                        profile.displayName + " connected as an agent on " + profile.hostname);
                onAgentId.accept(aid);
                return true;
            } catch (Exception e) {
                state = "waiting for the platform to give this " + profile.displayName + " an agent id";
                LOG.info("Agent registration not done yet ({}); trying again", e.getMessage());
                // Here running is false, so only a sign-out may cut this wait short, not the stop
                // flag.
                if (!pause(wait, true)) return false;
                // Doubling capped at MAX_RETRY_MS: with the default, waits of 5, 10, 20, 40, 80
                // and 160 s, then 300 s from then on.
                wait = Math.min(wait * 2, MAX_RETRY_MS);
            }
        }
        return false;
    }

    /** Starts the worker and the heartbeat. After {@link #stop()}, it can
        start again with fresh counts. */
    public synchronized void start() {
        // A stopped agent tells onStopped again on every refused start.
        if (running || refuseWhileStopped()) return;
        long aid = agentId();
        if (aid <= 0 || licence.get() == null) {
            state = "not started: no agent id";
            LOG.info("Command queue not started: this {} has no agent id yet. "
                    + "It gets one from the platform at licence sign-in.", profile.displayName);
            return;
        }
        // An id given for another business is never used, even if the platform still knows it.
        if (parse(store.get(AGENT_ORG_ID, "")) != orgId.getAsLong()) {
            state = "not started: agent id belongs to another business";
            LOG.warn("Command queue not started: the stored agent id was given for another "
                    + "business; signing in again fixes it.");
            return;
        }
        running = true;
        // Bumped under the same lock that connectLoop checks, so a worker still connecting for an
        // earlier start closes what it connects instead of keeping it.
        generation++; // the old worker and heartbeat end when they see a new generation
        beats = 0;
        queueNotAlive = 0;
        heartbeatFailing = false;
        onAgentId.accept(aid);

        log.start();
        log.info("agent_started", profile.displayName + " started");

        // The previous worker may still be alive until it notices the new generation. Clearing it
        // lets startWorker start a fresh one instead of waiting for the old one.
        worker = null;
        startWorker();

        // The heartbeat thread also watches the command queue and the
        // registration, even when the profile sends no heartbeat.
        heartbeat = new Thread(this::heartbeatLoop, "rensavik-agent-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    /** Starts listening for commands, if this agent is not already listening.
        The heartbeat does this while the worker is dead, so a first start that
        failed, or a command queue that broke, gets connected again on its own. */
    private synchronized void startWorker() {
        // Never a second worker while one is alive; the check and the assignment share this lock.
        if (!running || (worker != null && worker.isAlive())) return;
        worker = new Thread(this::connectLoop, "rensavik-agent-queue");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Sends heartbeats and watches the command queue and the registration,
     * until the agent stops or starts again.
     *
     * <p>A heartbeat failure is logged once, when the state changes, and
     * again when the heartbeat gets through.
     */
    private void heartbeatLoop() {
        int gen = generation;
        // The generation is checked again after each pause, so after a restart only the newest
        // heartbeat thread goes on beating.
        while (running && gen == generation) {
            try {
                long aid = agentId();
                if (aid > 0 && profile.heartbeat) beat(aid);
                watch(aid);
            } catch (Throwable t) {
                LOG.warn("Agent check failed ({}); it goes on", String.valueOf(t));
            }
            if (!pause(profile.heartbeatMs, false) || gen != generation) return;
        }
    }

    private void beat(long aid) {
        try {
            platform.heartbeat(aid);
            if (heartbeatFailing) {
                heartbeatFailing = false;
                LOG.info("Heartbeat of agent {} reaches the platform again", aid);
            } else {
                LOG.debug("Heartbeat of agent {} sent", aid);
            }
        } catch (Exception e) {
            if (!heartbeatFailing) {
                heartbeatFailing = true;
                LOG.info("Heartbeat of agent {} not sent ({}); it is sent again every {} s",
                        aid, e.getMessage(), profile.heartbeatMs / 1000);
            } else {
                LOG.debug("Heartbeat not sent: {}", e.getMessage());
            }
        }
    }

    /** Makes sure the agent listens to its command queue, and that the
        platform still knows this agent. */
    private void watch(long aid) {
        Thread w;
        Closeable q;
        // Worker and queue are written only under this lock; both are read together so the check
        // below sees one consistent pair.
        synchronized (this) { w = worker; q = queue; }

        // Only while the agent runs and no worker is connecting is there
        // anything to watch.
        if (!(running && !isStopped() && licence.get() != null
                && (w == null || !w.isAlive()))) {
            queueNotAlive = 0;
            return;
        }

        if (q == null) {
            // No queue and no worker: nothing else will connect it.
            LOG.info("Command queue is not connected; connecting it again");
            startWorker();
            return;
        }

        if (q instanceof QueueHandle && !((QueueHandle) q).alive()) {
            // One beat with a dead consumer may pass; two in a row reconnect.
            if (++queueNotAlive >= 2) {
                queueNotAlive = 0;
                LOG.info("Command queue consumer of agent {} is gone; connecting it again", aid);
                log.warn("connection_lost", "Command queue consumer lost; connecting again");
                reconnect();
                return;
            }
        } else {
            queueNotAlive = 0;
        }

        // Once in a while, ask whether the platform still has this agent.
        if (++beats % registrationCheckEvery != 0) return;
        try {
            if (aid > 0 && !platform.isRegistered(aid)) {
                LOG.info("The platform no longer has agent {}; registering again", aid);
                reconnect();
            }
        } catch (Exception e) {
            // A platform that does not answer is already logged by the heartbeat.
            LOG.debug("Could not ask the platform about agent {}: {}", aid, e.getMessage());
        }
    }

    /** Closes the current command queue and connects again. */
    private void reconnect() {
        Closeable c;
        // Takes the queue and clears the field under the lock, so a stop at the same moment never
        // closes it twice; the close itself runs outside the lock.
        synchronized (this) { c = queue; queue = null; }
        if (c != null) try { c.close(); } catch (Exception ignore) { }
        state = "waiting to connect the command queue";
        startWorker();
    }

    /**
     * Connects to the command queue, and keeps trying while the agent runs.
     *
     * <p>If the platform no longer has this agent, it registers again first.
     *
     * <p>A queue connected after the agent stopped or started again is
     * closed at once.
     */
    private void connectLoop() {
        int gen = generation;
        long wait = firstRetryMs;
        boolean reported = false;
        while (running && gen == generation) {
            long aid = agentId();
            try {
                if (licence.get() == null || isStopped()) return;
                if (!platform.isRegistered(aid)) {
                    // The platform no longer has this agent: forget its id
                    // and get a new one.
                    LOG.info("The platform no longer has agent {}; registering again", aid);
                    // The id is cleared first, so agentId returns -1 while a new one is being
                    // asked for.
                    store.set(AGENT_ID, "");
                    if (!registerNow()) return; // signed out meanwhile
                    // Goes round again to check the new id and connect with it.
                    continue;
                }
                String q = CommandQueueConsumer.queueName(aid);
                Closeable c = connector.connect(q, receiver, log);
                synchronized (this) {
                    // Checked under the same lock that stopQueue and reconnect take, so a stop
                    // cannot miss a queue that finishes connecting just after it.
                    if (!running || gen != generation) { c.close(); return; }
                    queue = c;
                }
                state = "listening on " + q;
                LOG.info("Command queue {} is ready for agent {}", q, aid);
                log.info("command_queue_ready",
                        "Command queue connected" + (reported ? " again" : ""));
                return;
            } catch (Exception e) {
                state = "waiting to connect the command queue";
                LOG.info("Command queue not connected yet ({}); trying again", e.getMessage());
                // Warns the AgentLog only once per loop, however long the outage lasts; the local
                // log still gets every try.
                if (!reported) {
                    log.warn("command_queue_waiting",
                            "Command queue could not be connected yet; trying again");
                    reported = true;
                }
                if (!pause(wait, false)) return;
                wait = Math.min(wait * 2, MAX_RETRY_MS);
            }
        }
    }

    /** Waits {@code ms} in small steps; {@code false} when the wait was cut
        short by a sign-out (if {@code whileSignedIn}), otherwise by a stop,
        or by an interrupt. */
    private boolean pause(long ms, boolean whileSignedIn) {
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            // Registration runs before start sets running, so it must watch the licence rather
            // than running.
            if (whileSignedIn ? (licence.get() == null) : !running) return false;
            // Sleeps in steps of at most 100 ms, so a sign-out or stop is seen within about that
            // time. A zero or negative wait returns true at once.
            try { Thread.sleep(Math.min(100, ms)); }
            catch (InterruptedException e) { return false; }
        }
        return true;
    }

    private synchronized void stopQueue() {
        running = false;
        Closeable c = queue; queue = null;
        if (c != null) try { c.close(); } catch (Exception ignore) { }
        state = "stopped";
    }

    /** Stops the command queue and the log. */
    public void stop() {
        // The stopped line and the flush happen only when the agent was running.
        boolean was = running;
        stopQueue();
        if (was) {
            log.info("agent_stopped", profile.displayName + " stopped");
            // One try at sending what waits, for at most three seconds, so an
            // unreachable platform does not hold up the stop. What is not
            // sent stays saved.
            Thread f = new Thread(log::flush, "rensavik-agent-log-flush");
            f.setDaemon(true);
            f.start();
            try { f.join(3_000); } catch (InterruptedException e) { /* leave it */ }
        }
        // Stops the sender only after the flush try; AgentLog lets only one of them send a line.
        log.stop();
    }

    /** When the licence signs out: stop, and forget who this agent is. */
    public void onSignedOut() {
        stop();
        // Drops lines of the business being left before its ids are forgotten.
        log.clear();
        store.set(AGENT_ID, "");
        store.set(AGENT_ORG_ID, "");
        store.set(STOPPED, "");
        store.set(STOPPED_REASON, "");
    }

    // ── What connects the agent to its queue ─────────────────────────────────

    /** Connects the agent to its command queue. */
    public interface QueueConnector {
        /** Connects to the named queue, and starts {@code receiver} for it.
            The returned {@link Closeable} closes this connection. Throws when
            the connection could not be made yet. */
        Closeable connect(String queueName, InstructionReceiver receiver, AgentLog log)
                throws Exception;
    }

    /** A queue connection that can tell whether it is still alive. */
    public interface QueueHandle extends Closeable {
        boolean alive();
    }
}
