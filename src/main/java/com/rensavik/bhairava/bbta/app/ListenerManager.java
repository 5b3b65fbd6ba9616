package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs bbta-listener as a child process: starts it with the app's network
 * settings, learns its HTTP port from its READY line, logs its output and
 * stops it again.
 */
public final class ListenerManager {

    private static final Logger LOG = LoggerFactory.getLogger(ListenerManager.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The line the listener prints once it is ready; the port follows it. */
    static final String READY = "BBTA-LISTENER READY http=";
    /** How long a start may take before it counts as failed. */
    static final long READY_TIMEOUT_SECONDS = 30;
    /** How long a stopping listener is given before it is ended by force. */
    static final long STOP_WAIT_SECONDS = 5;
    /** Setting: "0" once the operator stopped the listener, so it is not started with the app. */
    static final String WANTED = "listener.wanted";
    /**
     * Setting: the UDP ports the listener also listens on, as the operator writes them (see Ports).
     * Without any it hears only what it captures, and capture leaves loopback out.
     */
    static final String PORTS = "listener.ports";

    private final Db db;
    private final File jar;
    private final ListenerClient client;
    private final List<String> jvm;
    private volatile File dataDir = new File(".");
    private volatile Runnable onStarted = () -> { };
    /** The running child, or null. Changed under this; volatile so the output thread can tell an asked stop. */
    private volatile Process process;
    /** The network settings the running child was started with. Guarded by this. */
    private String startedWith;
    private volatile String problem;

    /**
     * @param listenerJvm JVM options for the child, for example a heap limit
     */
    public ListenerManager(Db db, File listenerJar, ListenerClient client, List<String> listenerJvm) {
        this.db = db;
        this.jar = listenerJar;
        this.client = client;
        this.jvm = listenerJvm == null ? new ArrayList<>() : new ArrayList<>(listenerJvm);
    }

    /** The app's data folder; the listener keeps its state in the "listener" folder beneath it. */
    public void setStateDir(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Run after every start, once the listener is ready. */
    public void onStarted(Runnable hook) {
        onStarted = hook == null ? () -> { } : hook;
    }

    /**
     * Whether the listener is to start with the app: when reading is wanted, or when it ran and the operator did
     * not stop it. A new data folder starts none, so its network settings can be made before anything is probed.
     */
    public boolean autoStart(boolean readingWanted) {
        return readingWanted || "1".equals(db.get(WANTED, "0"));
    }

    /** Start the listener if it is not running; a problem is logged. */
    public void start() {
        String why = ensureRunning();
        if (why != null) LOG.warn("The listener did not start: {}", why);
    }

    /** Start the listener if it is not running. @return null when it runs, else the problem in plain words */
    public String ensureRunning() {
        Runnable hook;
        synchronized (this) {
            if (process != null && process.isAlive()) return null;
            stopChild();
            problem = launch();
            if (problem != null) return problem;
            db.set(WANTED, "1");
            hook = onStarted;
        }
        // Outside the lock: the hook talks to the listener and must not hold up a stop.
        try {
            hook.run();
        } catch (RuntimeException e) {
            LOG.warn("After the listener started: {}", e.toString());
        }
        return null;
    }

    /**
     * Stop the listener.
     *
     * @param byOperator true when the operator asked, so it is not started with the app next time
     */
    public synchronized void stop(boolean byOperator) {
        if (byOperator) db.set(WANTED, "0");
        stopChild();
    }

    /**
     * The tenant's settings may have changed the network settings (its profile): a listener
     * started with other settings is restarted so that they are in force.
     */
    public void followTenant() {
        restartIfRunning(false);
    }

    /** The stored ports changed: a running listener is started again so that it hears them. */
    public void portsChanged() {
        restartIfRunning(true);
    }

    /** Restarts a running listener: always, or only when the network settings differ from its start's. */
    private void restartIfRunning(boolean always) {
        boolean restart;
        synchronized (this) {
            restart = process != null && process.isAlive() && (always || !settingsText().equals(startedWith));
            if (restart) stopChild();
        }
        if (restart) start();
    }

    /** Whether the listener runs, on which port, the last problem, and the networks it sees. */
    public Map<String, Object> status() {
        Map<String, Object> out = new LinkedHashMap<>();
        JsonNode health = null;
        try {
            health = client.get("/health", 5);
        } catch (IOException | RuntimeException e) {
            // not running, or not answering: no networks
        }
        out.put("running", health != null);
        out.put("port", client.port());
        out.put("problem", problem == null ? "" : problem);
        out.put("networks", health == null ? null : health.get("networks"));
        return out;
    }

    /** Starts the child and waits for its READY line. @return null, or the problem */
    private String launch() {
        if (!jar.isFile()) return "The listener program was not found at " + jar.getAbsolutePath() + ".";
        File state = new File(dataDir, "listener");
        File settings = new File(state, "network-settings.json");
        String text = settingsText();
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvm);
        cmd.addAll(List.of("-jar", jar.getAbsolutePath(), "--mode", "socket", "--http-port", "0",
                "--exit-with-stdin", "--state-dir", state.getAbsolutePath(),
                "--network-settings", settings.getAbsolutePath()));
        // A stored list that does not read as ports gives none.
        List<Integer> ports = Ports.from(TextNode.valueOf(db.get(PORTS, "")));
        if (!ports.isEmpty()) cmd.addAll(List.of("--ports", Ports.format(ports)));
        File registry = new File(dataDir, "protocol-registry.json");
        if (registry.isFile()) cmd.addAll(List.of("--protocol-registry", registry.getAbsolutePath()));
        Process p;
        try {
            Files.createDirectories(state.toPath());
            Files.write(settings.toPath(), text.getBytes(StandardCharsets.UTF_8));
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            return "The listener could not be started: " + e.getMessage();
        }
        CompletableFuture<Integer> ready = new CompletableFuture<>();
        Thread drain = new Thread(() -> drain(p, ready), "bbta-listener-output");
        drain.setDaemon(true);
        drain.start();
        try {
            int port = ready.get(READY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            process = p;
            startedWith = text;
            client.setPort(port);
            LOG.info("The listener runs, HTTP port {}", port);
            return null;
        } catch (ExecutionException e) {
            p.destroyForcibly();
            return e.getCause().getMessage();
        } catch (TimeoutException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            p.destroyForcibly();
            return "The listener did not get ready within " + READY_TIMEOUT_SECONDS + " seconds.";
        }
    }

    /** Logs the child's output, hands over the port from its READY line, and tells how it ended. */
    private void drain(Process p, CompletableFuture<Integer> ready) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!ready.isDone() && line.startsWith(READY)) {
                    try {
                        ready.complete(Integer.parseInt(line.substring(READY.length()).split(" ")[0]));
                    } catch (NumberFormatException e) {
                        ready.completeExceptionally(new IOException("The listener gave no HTTP port: " + line));
                    }
                }
                LOG.info("listener: {}", line);
            }
        } catch (IOException e) {
            // the output ended with the process
        }
        String how;
        try {
            how = p.waitFor(STOP_WAIT_SECONDS, TimeUnit.SECONDS) ? exitText(p.exitValue()) : "its output ended";
        } catch (InterruptedException e) {
            how = "its output ended";
        }
        // Only matters when the listener ended before it was ready.
        ready.completeExceptionally(new IOException("The listener stopped: " + how));
        // A stop that was asked for has already let go of the process; any other end is a problem.
        if (process == p) problem = "The listener stopped: " + how;
        LOG.info("The listener stopped: {}", how);
    }

    /** The listener's exit codes in plain words. */
    static String exitText(int code) {
        switch (code) {
            case 0: return "it ended normally.";
            case 2: return "it did not accept its options or the network settings (code 2).";
            case 3: return "it could not open its HTTP port on 127.0.0.1 (code 3).";
            case 4: return "packet capture is not available on this computer (code 4).";
            case 5: return "it could not open its network source; another program may hold the port (code 5).";
            default: return "it ended with code " + code + ".";
        }
    }

    /** The network settings the listener is to run with, as the file's text. */
    private String settingsText() {
        try {
            return JSON.writeValueAsString(NetworkSettingsStore.forListener(db));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asks the child to stop, closes its stdin, and ends it by force when it does not go. Guarded by this. */
    private void stopChild() {
        Process p = process;
        process = null;
        if (p == null) return;
        try {
            client.post("/stop", null, 3);
        } catch (IOException e) {
            // closing stdin below stops it too
        }
        client.setPort(0);
        try {
            p.getOutputStream().close();
        } catch (IOException e) {
            // already closed
        }
        try {
            if (!p.waitFor(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor(STOP_WAIT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
        }
    }
}
