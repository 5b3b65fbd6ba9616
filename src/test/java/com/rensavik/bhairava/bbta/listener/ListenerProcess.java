package com.rensavik.bhairava.bbta.listener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A bbta-listener started as its own process from the test class path, talked to over its HTTP API. */
public final class ListenerProcess implements AutoCloseable {

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    final Process process;
    final int http;
    final String ready;
    /** What the listener has logged so far (stderr). */
    final StringBuffer errors;

    private ListenerProcess(Process process, int http, String ready, StringBuffer errors) {
        this.process = process;
        this.http = http;
        this.ready = ready;
        this.errors = errors;
    }

    /** Starts the listener with an ephemeral HTTP port and waits for its READY line. */
    static ListenerProcess start(String... args) throws IOException {
        Process p = launch(args);
        StringBuffer errors = new StringBuffer();
        drain(p, errors);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("BBTA-LISTENER READY")) {
                int http = Integer.parseInt(line.replaceAll(".*http=(\\d+).*", "$1"));
                return new ListenerProcess(p, http, line, errors);
            }
        }
        p.destroyForcibly();
        throw new IOException("the listener ended before READY: " + errors);
    }

    /** A UDP port on 127.0.0.1 that was free a moment ago. */
    public static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the stand-in private endpoint, which writes its offer into {@code offers}, and waits for its
     * READY line (the caller's timeout bounds the wait). The caller destroys it.
     */
    public static Process privateEndpoint(String offers, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/private-endpoint/PrivateEndpoint.java", offers));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ready = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (ready == null || !ready.startsWith("PRIVATE-ENDPOINT READY")) {
            p.destroyForcibly();
            throw new IOException("the private endpoint did not start: " + ready);
        }
        return p;
    }

    /** The command line for ListenerMain with the given arguments, on this JVM's class path. */
    static Process launch(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ListenerMain.class.getName(), "--http-port", "0"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).start();
    }

    private static void drain(Process p, StringBuffer into) {
        Thread t = new Thread(() -> {
            try (BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = err.readLine()) != null) into.append(line).append('\n');
            } catch (IOException ignored) {
                // the process ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The parsed JSON answer of a GET. */
    Object get(String pathWithQuery) throws IOException, InterruptedException {
        return call(HttpRequest.newBuilder(uri(pathWithQuery)).GET());
    }

    /** The parsed JSON answer of a POST with a JSON body. */
    Object post(String path, String json) throws IOException, InterruptedException {
        return call(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    int status(String method, String path, String json) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(20))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + http + path);
    }

    private Object call(HttpRequest.Builder b) throws IOException, InterruptedException {
        HttpResponse<String> r = HTTP.send(b.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + ": " + r.body());
        return Json.parse(r.body());
    }

    /** Stops it through {@code POST /stop}, then by force. */
    @Override
    public void close() throws Exception {
        try {
            status("POST", "/stop", "{}");
        } catch (IOException ignored) {
            // already gone
        }
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
    }
}
