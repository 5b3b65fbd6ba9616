package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The platform stand-in of stubs/platform, run as its own process on a free port, with Jackson as its class path. */
public final class PlatformStandIn implements AutoCloseable {

    private static final String READY = "PLATFORM-STUB READY";

    private final Process process;
    /** Every line it has printed so far (stdout and stderr), in order. */
    public final List<String> said = new CopyOnWriteArrayList<>();

    private PlatformStandIn(Process process) {
        this.process = process;
    }

    /**
     * Starts {@code PlatformStub.java 0 DATA [extra...]} and waits up to 60 s for its READY line;
     * fails and ends it when none comes.
     */
    public static PlatformStandIn start(Path data, String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, jar(ObjectMapper.class), jar(JsonFactory.class), jar(JsonAutoDetect.class)),
                "stubs/platform/PlatformStub.java", "0", data.toString()));
        cmd.addAll(List.of(extra));
        PlatformStandIn stub = new PlatformStandIn(new ProcessBuilder(cmd).redirectErrorStream(true).start());
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(stub.process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) stub.said.add(l);
            } catch (Exception ignored) { /* the stand-in ended */ }
        });
        t.setDaemon(true);
        t.start();
        boolean ready = false;
        try {
            long until = System.currentTimeMillis() + 60_000;
            while (stub.said.stream().noneMatch(l -> l.startsWith(READY))) {
                assertTrue(System.currentTimeMillis() < until, "timed out waiting for " + READY + ": " + stub.said);
                Thread.sleep(50);
            }
            ready = true;
        } finally {
            if (!ready) stub.close();
        }
        return stub;
    }

    /** Its HTTP base, http://127.0.0.1:PORT, from the port its READY line gives. */
    public String base() {
        return "http://127.0.0.1:" + said.stream().filter(l -> l.startsWith(READY)).findFirst().get().replaceAll(".*http=", "");
    }

    private static String jar(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /** Ends it and waits up to 10 s for that. */
    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
