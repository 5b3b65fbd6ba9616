package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * BbtaApp started as its own process, as its jar starts it: READY, the guard, no listener until one is
 * asked for, then the listener under the settings made first, and the shutdown route.
 */
@Timeout(120)
class BbtaAppTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /** Nothing listens here: the platform's addresses lead nowhere off this machine. */
    private static final String NOWHERE = "http://127.0.0.1:9";

    @TempDir Path dir;

    @Test
    void startsServesItsApiAndStopsThroughTheShutdownRoute() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        File data = dir.resolve("data").toFile();
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbbta.broker.host=127.0.0.1", "-Dbbta.broker.port=5672", "-cp", System.getProperty("java.class.path"),
                BbtaApp.class.getName(), "--port", String.valueOf(port), "--data-dir", data.getPath(),
                "--listener-jar", ApiReaderTest.listenerJar(dir.toFile()).getPath(), "--control-token", "T",
                "--relay-url", "ws://127.0.0.1:9/", "--agent-api-url", NOWHERE));
        for (String option : new String[] {"--login-url", "--layout-url", "--tenant-layout-url", "--stock-items-url",
                "--protocol-registry-url", "--path-templates-url", "--file-upload-url", "--attachment-upload-url",
                "--photo-upload-url"}) {
            cmd.add(option);
            cmd.add(NOWHERE + "/" + option.substring(2));
        }
        Process app = new ProcessBuilder(cmd).redirectError(dir.resolve("app.log").toFile()).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("BBTA-APP READY")) {
                // the lines before READY
            }
            assertEquals("BBTA-APP READY http=" + port, line);

            assertEquals(403, call(port, "GET", "/session", null, null).statusCode());
            assertFalse(json(call(port, "GET", "/session", null, "T")).path("signed_in").asBoolean(true));

            // A new data folder starts no listener; the settings come first, then finding starts it.
            assertFalse(json(call(port, "GET", "/active", null, "T")).path("listener_running").asBoolean(true));
            assertEquals(200, call(port, "POST", "/networks/settings", "{\"profile\":\"listen\"}", "T").statusCode());
            assertEquals(200, call(port, "POST", "/active/find", "", "T").statusCode());
            assertTrue(json(call(port, "GET", "/active", null, "T")).path("listener_running").asBoolean());
            assertEquals("listen", json(call(port, "GET", "/networks", null, "T")).path("profile").asText());

            assertEquals(200, call(port, "POST", "/shutdown", "", "T").statusCode());
            assertTrue(app.waitFor(30, TimeUnit.SECONDS));
        } finally {
            app.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static HttpResponse<String> call(int port, String method, String path, String body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api" + path))
                .timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("X-Control-Token", token);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> r) throws Exception {
        assertEquals(200, r.statusCode(), r.body());
        return JSON.readTree(r.body());
    }
}
