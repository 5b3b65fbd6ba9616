// STAND-IN for the maker's relay client library (not served by any registry); see the class comment below.
package com.rensavik.relay.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Stand-in for the maker's relay client library
 * ({@code com.rensavik.relay.client}, not served by any registry), with only
 * the members the app's {@code RelayClient} calls, over the JDK's WebSocket
 * client.
 *
 * <p>One link to the relay: it waits while the licence supplier gives
 * nothing, connects (to the address the app's RelayClient.accept let through:
 * wss://, or ws:// to loopback), signs in with a {@code hello} frame, and reconnects with a growing pause when the
 * link drops. The relay's own frames ({@code welcome}, {@code denied},
 * {@code revoked}, {@code relay_error}, {@code peer}) go to the
 * {@link Listener}; every other JSON text frame goes by its {@code type} to
 * the {@link Dispatcher}. A revoke or a replace stops the link until
 * {@link #start()} is called again.
 */
public final class InterchangeClient {

    /** Which end of the relay this client is. */
    public enum Role { HUB }

    /** Where the link is. IDLE before the first start and after close. */
    public enum State { IDLE, WAITING_FOR_LICENCE, CONNECTING, CONNECTED, REVOKED, REPLACED }

    /** What became of one send. */
    public enum Result { SENT, NOT_CONNECTED, FAILED }

    /** The relay's welcome. */
    public static final class Welcome {
        Welcome() {
        }
    }

    /** Hands the frames the library does not own to the product. */
    public static final class Dispatcher {
        private volatile BiConsumer<String, String> otherwise = (type, frame) -> { };

        /** Everything that is not the relay's own frame goes here, by type and raw text. */
        public void otherwise(BiConsumer<String, String> handler) {
            this.otherwise = handler;
        }
    }

    /** Sets up a client; url, listener and licence are required. */
    public static Builder builder() {
        return new Builder();
    }

    /** The settings of one client. */
    public static final class Builder {
        private String url;
        private String app = "";
        private Role role = Role.HUB;
        private String client = "";
        private String appVersion = "";
        private Supplier<String> licence = () -> null;
        private Supplier<String> org = () -> "";
        private long backoffMinMs = 1_000L;
        private long backoffMaxMs = 60_000L;
        private long licenceWaitMs = 1_000L;
        private Listener listener;

        public Builder url(String v) { url = v; return this; }
        public Builder app(String v) { app = v; return this; }
        public Builder role(Role v) { role = v; return this; }
        public Builder client(String v) { client = v; return this; }
        public Builder appVersion(String v) { appVersion = v; return this; }
        public Builder licence(Supplier<String> v) { licence = v; return this; }
        public Builder org(Supplier<String> v) { org = v; return this; }
        public Builder backoff(long minMs, long maxMs) { backoffMinMs = minMs; backoffMaxMs = maxMs; return this; }
        public Builder licenceWaitMs(long v) { licenceWaitMs = v; return this; }
        public Builder listener(Listener v) { listener = v; return this; }

        public InterchangeClient build() {
            return new InterchangeClient(this, URI.create(url));
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /** How long the WebSocket handshake and one send may take. */
    static final long CONNECT_TIMEOUT_MS = 15_000L;
    static final long SEND_TIMEOUT_MS = 10_000L;

    private final Builder cfg;
    private final URI uri;
    private final Dispatcher dispatcher = new Dispatcher();
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(CONNECT_TIMEOUT_MS)).build();

    private volatile State state = State.IDLE;
    private volatile WebSocket socket;
    /** Bumped by start and close, so an older link loop ends. */
    private volatile int generation;
    private Thread loop;

    private InterchangeClient(Builder cfg, URI uri) {
        this.cfg = cfg;
        this.uri = uri;
    }

    public Dispatcher dispatcher() {
        return dispatcher;
    }

    public State state() {
        return state;
    }

    /** Starts the link; again after a revoke or a replace. Does nothing while it runs. */
    public synchronized void start() {
        if (loop != null && loop.isAlive() && state != State.REVOKED && state != State.REPLACED) return;
        int gen = ++generation;
        loop = new Thread(() -> run(gen), "relay-interchange");
        loop.setDaemon(true);
        loop.start();
    }

    /** Ends the link for good, until the next start. */
    public synchronized void close() {
        generation++;
        state = State.IDLE;
        WebSocket ws = socket;
        if (ws != null) ws.abort();
        if (loop != null) loop.interrupt();
        loop = null;   // so a start right after this one begins a new loop
    }

    /** Sends one text frame over the link when it is up. */
    public Result send(String frame) {
        WebSocket ws = socket;
        if (ws == null || state != State.CONNECTED) return Result.NOT_CONNECTED;
        // The JDK socket takes one outstanding send at a time.
        synchronized (this) {
            try {
                ws.sendText(frame, true).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return Result.SENT;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Result.FAILED;
            } catch (Exception e) {
                return Result.FAILED;
            }
        }
    }

    /** The link loop: wait for a licence, connect, sign in, wait for the end, pause, again. */
    private void run(int gen) {
        long pause = cfg.backoffMinMs;
        while (gen == generation) {
            String licence = cfg.licence.get();
            if (licence == null || licence.isEmpty()) {
                state = State.WAITING_FOR_LICENCE;
                if (!sleep(cfg.licenceWaitMs)) return;
                continue;
            }
            state = State.CONNECTING;
            Link link = new Link(gen);
            String reason;
            try {
                WebSocket ws = http.newWebSocketBuilder()
                        .connectTimeout(Duration.ofMillis(CONNECT_TIMEOUT_MS))
                        .buildAsync(uri, link).get(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                socket = ws;
                ws.sendText(hello(licence), true).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                reason = link.ended.get();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                reason = e.getCause() != null ? String.valueOf(e.getCause().getMessage()) : String.valueOf(e.getMessage());
            }
            WebSocket ws = socket;
            socket = null;
            if (ws != null) ws.abort();
            if (gen != generation) return;
            if (state == State.REVOKED || state == State.REPLACED) {
                cfg.listener.onDisconnected(link.welcomed, reason);
                return;
            }
            state = State.CONNECTING;
            cfg.listener.onDisconnected(link.welcomed, reason);
            // A link that was welcomed starts its pauses over from the shortest.
            if (link.welcomed) pause = cfg.backoffMinMs;
            if (!sleep(pause)) return;
            pause = Math.min(pause * 2, cfg.backoffMaxMs);
        }
    }

    private String hello(String licence) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "hello");
        m.put("app", cfg.app);
        m.put("role", cfg.role.name().toLowerCase(Locale.ROOT));
        m.put("client", cfg.client);
        m.put("version", cfg.appVersion);
        m.put("licence", licence);
        m.put("org", cfg.org.get());
        return JSON.writeValueAsString(m);
    }

    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Reads one connection's frames; {@link #ended} completes with the reason it closed. */
    private final class Link implements WebSocket.Listener {
        final CompletableFuture<String> ended = new CompletableFuture<>();
        final int gen;
        volatile boolean welcomed;
        private final StringBuilder text = new StringBuilder();

        Link(int gen) {
            this.gen = gen;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String frame = text.toString();
                text.setLength(0);
                try {
                    frame(ws, frame);
                } catch (RuntimeException e) {
                    // A fault in the product's handler must not end the link.
                    cfg.listener.onRelayError("handler", String.valueOf(e), "");
                }
            }
            ws.request(1);
            return null;
        }

        private void frame(WebSocket ws, String frame) {
            if (gen != generation) return;
            JsonNode f;
            try {
                f = JSON.readTree(frame);
            } catch (Exception e) {
                return; // not JSON: nothing to hand on
            }
            String type = f.path("type").asText("");
            switch (type) {
                case "welcome" -> {
                    welcomed = true;
                    state = State.CONNECTED;
                    cfg.listener.onWelcome(new Welcome());
                }
                case "denied" -> {
                    String reason = f.path("reason").asText("");
                    if (reason.toLowerCase(Locale.ROOT).contains("replaced")) state = State.REPLACED;
                    cfg.listener.onDenied(reason);
                    ws.abort();
                    ended.complete("denied: " + reason);
                }
                case "revoked" -> {
                    state = State.REVOKED;
                    cfg.listener.onRevoked(f.path("reason").asText(""));
                    ws.abort();
                    ended.complete("revoked");
                }
                case "relay_error" -> cfg.listener.onRelayError(f.path("code").asText(""),
                        f.path("detail").asText(""), f.path("req").asText(""));
                case "peer" -> cfg.listener.onClientPeer(f.path("client_id").asText(""),
                        f.path("name").asText(""), f.path("online").asBoolean(false));
                default -> dispatcher.otherwise.accept(type, frame);
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
            ended.complete("closed " + status + (reason == null || reason.isEmpty() ? "" : " " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            ended.complete(String.valueOf(error.getMessage()));
        }
    }
}
