package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Talks to the listener's HTTP API on 127.0.0.1. The port is 0 until the
 * listener manager has started the listener and learnt the port it chose.
 */
public final class ListenerClient {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** How long the quick health check may take. */
    private static final int ALIVE_SECONDS = 2;

    /** HTTP/1.1 only: the listener's plain HTTP server has nothing to upgrade to. */
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(ALIVE_SECONDS))
            .build();
    private volatile int port;

    /** @param port the listener's HTTP port, or 0 while it is not started */
    public ListenerClient(int port) {
        this.port = port;
    }

    /** The port in use; 0 while the listener is not started. */
    public int port() {
        return port;
    }

    /** Set by the listener manager once the listener has said which port it took, and 0 once it is stopped. */
    void setPort(int port) {
        this.port = port;
    }

    /** Whether the listener answers its health check now. Never throws. */
    public boolean alive() {
        if (port == 0) return false;
        try {
            get("/health", ALIVE_SECONDS);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** GET a path (with its query) and read the JSON answer. */
    public JsonNode get(String pathWithQuery, int timeoutSeconds) throws IOException {
        return send(request(pathWithQuery, timeoutSeconds).GET(), pathWithQuery);
    }

    /** POST a JSON body (none when null) to a path and read the JSON answer. */
    public JsonNode post(String path, Map<String, Object> bodyOrNull, int timeoutSeconds) throws IOException {
        byte[] body = bodyOrNull == null ? new byte[0] : JSON.writeValueAsBytes(bodyOrNull);
        return send(request(path, timeoutSeconds)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)), path);
    }

    private HttpRequest.Builder request(String path, int timeoutSeconds) throws IOException {
        int p = port;
        if (p == 0) throw new IOException("the listener is not running");
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + p + path))
                .timeout(Duration.ofSeconds(timeoutSeconds));
    }

    /**
     * Sends the request. An answer other than 2xx becomes an IOException whose message is the
     * listener's own error text, because callers match those texts.
     */
    private JsonNode send(HttpRequest.Builder request, String path) throws IOException {
        HttpResponse<byte[]> answer;
        try {
            answer = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while asking the listener " + path);
        }
        JsonNode body;
        try {
            body = answer.body().length == 0 ? JSON.createObjectNode() : JSON.readTree(answer.body());
        } catch (IOException e) {
            body = JSON.createObjectNode();
        }
        if (answer.statusCode() / 100 != 2) {
            String error = body.path("error").asText("");
            throw new IOException(error.isEmpty() ? "the listener answered HTTP " + answer.statusCode() : error);
        }
        return body;
    }
}
