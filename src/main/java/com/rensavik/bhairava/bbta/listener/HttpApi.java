/*
 * Serves a JSON-over-HTTP control and read interface for a ListenerService, bound to 127.0.0.1.
 * The constructor binds the socket and a pool of daemon threads. start() hands in the service and
 * a stop action and only then starts accepting requests. Every request enters handle(), which
 * calls route(); route() dispatches on path and method to inline replies or to the helpers for
 * events, settings, protocol input and active mode. Those helpers read bounded JSON bodies through
 * body() and answer through send() and error(). Failures become status codes: bad input 400,
 * loopback-only refusals 403, conflicts 409, an interrupted long-poll 503 and any other runtime
 * failure 500.
 */
package com.rensavik.bhairava.bbta.listener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The HTTP-JSON API bound to 127.0.0.1. Reads are GETs with query parameters;
 * POST bodies are JSON and bounded. {@code GET /events} reads the in-RAM
 * {@link EventBuffer} without removing anything from it.
 */
public final class HttpApi implements HttpHandler {

    /**
     * Bounds for GET /events, applied in events(): limit is clamped to 1..1000 and wait to 0..25
     * seconds, so limit=5000 becomes 1000, limit=0 becomes 1, and wait=60 becomes 25000 ms.
     */
    static final int DEFAULT_LIMIT = 200;
    static final int MAX_LIMIT = 1000;
    static final double MAX_WAIT_SECONDS = 25.0;

    public static final String NAME = "bbta-listener";
    public static final String VERSION = "0.1.0";

    private final HttpServer server;
    private final ExecutorService executor;
    /**
     * Written by start() on the caller's thread and read by handler threads, hence volatile; it is
     * null until start() runs, so no request may reach route() before then.
     */
    private volatile ListenerService service;
    private volatile Runnable onStop;

    public HttpApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // A cached pool grows a new thread rather than queuing, so a long-polling /events request
        // that holds its thread for up to 25 seconds does not delay other requests; daemon threads
        // do not keep the JVM alive on their own.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "bbta-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        // One root context sends every path to handle(), so all routing, including 404 and 405
        // answers, happens in route().
        server.createContext("/", this);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The fields are assigned before server.start() so that the first handler thread already sees
     * the service and stop action.
     */
    public void start(ListenerService listenerService, Runnable stopAction) {
        this.service = listenerService;
        this.onStop = stopAction;
        server.start();
    }

    /**
     * shutdownNow() interrupts pool threads, which wakes any EventBuffer.read wait with
     * InterruptedException; handle() turns that into a 503 "stopping" reply.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // IOException is not caught here and propagates to the server; the finally block closes
        // the exchange whether or not a reply was sent.
        try {
            route(exchange);
        } catch (InterruptedException interruptedException) {
            // Shutdown interrupted a long-poll.
            send(exchange, 503, error("stopping"));
        } catch (RuntimeException runtimeException) {
            Log.info("http error: " + runtimeException);
            send(exchange, 500, error("internal error"));
        } finally {
            exchange.close();
        }
    }

    /**
     * Order matters: each branch that checks the method answers the allowed method first. The
     * later catch-all branch returns 405 only for the paths it lists; a new path must be added
     * there, or a wrong method on it gets 404.
     */
    private void route(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean get = "GET".equals(method);

        if ("/health".equals(path) && get) {
            Map<String, Object> payload = new LinkedHashMap<String, Object>();
            payload.put("ok", Boolean.TRUE);
            payload.put("name", NAME);
            payload.put("version", VERSION);
            payload.put("mode", service.mode());
            payload.put("networks", service.networkInfo());
            List<Integer> ports = service.ports();
            // udp_port is the first configured port, or JSON null when the list is empty;
            // udp_ports carries the full list.
            payload.put("udp_port", ports.isEmpty() ? null : Integer.valueOf(ports.get(0)));
            payload.put("udp_ports", ports);
            payload.put("running", Boolean.valueOf(service.isRunning()));
            send(exchange, 200, Json.write(payload));
        } else if ("/stats".equals(path) && get) {
            send(exchange, 200, Json.write(service.stats()));
        } else if ("/events".equals(path) && get) {
            events(exchange);
        } else if ("/discover".equals(path) || path.startsWith("/discover/")
                || "/active".equals(path) || path.startsWith("/active/")) {
            // Discover and active paths go to active() for every method, which does its own method
            // dispatch and 405/404 answers.
            active(exchange, path, method);
        } else if ("/capture".equals(path) || "/connectors".equals(path)) {
            if (!get) {
                send(exchange, 405, error("method not allowed"));
            } else {
                send(exchange, 200, Json.write(service.captureStatus()));
            }
        } else if ("/capture/check".equals(path)) {
            if (!"POST".equals(method)) {
                send(exchange, 405, error("method not allowed"));
            } else {
                send(exchange, 200, Json.write(service.captureCheck()));
            }
        } else if ("/protocol".equals(path) && get) {
            send(exchange, 200, Json.write(service.protocols().stats()));
        } else if ("/protocol/keys".equals(path) || "/protocol/registry".equals(path)) {
            if (!"POST".equals(method)) {
                send(exchange, 405, error("method not allowed"));
            } else {
                protocolInput(exchange, path);
            }
        } else if (("/networks/settings".equals(path) && get)
                || ("/networks/settings".equals(path) && "POST".equals(method))) {
            // Changing the settings is accepted from loopback callers only.
            if (!get && !exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                send(exchange, 403, error("only from 127.0.0.1"));
            } else if (get) {
                Map<String, Object> payload = new LinkedHashMap<String, Object>();
                payload.put("settings", service.policy().toMap());
                payload.put("defaults", ProbeDefaults.table());
                payload.put("networks", service.networkInfo());
                send(exchange, 200, Json.write(payload));
            } else {
                networkSettings(exchange);
            }
        } else if (("/networks/scan".equals(path) || "/networks/pause".equals(path))
                && "POST".equals(method)) {
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                send(exchange, 403, error("only from 127.0.0.1"));
                return;
            }
            Map<String, Object> body = body(exchange);
            // A missing id becomes the empty string; any other value is turned into text with
            // String.valueOf.
            String network = body.get("id") == null ? "" : String.valueOf(body.get("id"));
            if ("/networks/pause".equals(path)) {
                // Only a JSON true pauses; false, a string such as "true" or an absent field all
                // resume.
                service.pause(network, Boolean.TRUE.equals(body.get("paused")));
                send(exchange, 200, "{\"ok\":true}");
            } else {
                // scanNow's result is concatenated straight into the reply as the JSON value of
                // "ok".
                send(exchange, 200, "{\"ok\":" + service.scanNow(network) + "}");
            }
        } else if ("/stop".equals(path) && "POST".equals(method)) {
            // Only loopback callers may stop the listener.
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                send(exchange, 403, error("only from 127.0.0.1"));
                return;
            }
            // The reply is sent and the exchange closed before stopping, so the caller receives
            // its 200 before the server goes away.
            send(exchange, 200, "{\"ok\":true}");
            exchange.close();
            Runnable action = onStop;
            if (action != null) {
                // The stop action runs on its own thread, outside the pool, so
                // executor.shutdownNow() in stop() cannot interrupt it midway.
                Thread thread = new Thread(action, "bbta-stop");
                thread.start();
            }
        } else if ("/health".equals(path) || "/stats".equals(path)
                || "/events".equals(path) || "/stop".equals(path)
                || "/protocol".equals(path)
                || "/protocol/keys".equals(path) || "/protocol/registry".equals(path)
                || "/capture".equals(path) || "/connectors".equals(path)
                || "/capture/check".equals(path)) {
            // Known paths reached with a method no earlier branch accepted.
            send(exchange, 405, error("method not allowed"));
        } else {
            send(exchange, 404, error("not found"));
        }
    }

    /** Merge a settings body into the policy store and echo the full stored map. */
    private void networkSettings(HttpExchange exchange) throws IOException {
        // Reading the body happens before the try, so only IllegalArgumentException from resolving
        // the network or merging the policy is mapped to 400 here.
        Map<String, Object> body = body(exchange);
        try {
            Map<String, Object> patch;
            if (body.get("network") != null) {
                // One network's settings with its id named beside them; wrap
                // them into the {"networks": {id: settings}} merge shape.
                String requested = String.valueOf(body.get("network"));
                // resolveNetwork maps the requested name to a known id, or returns null; an
                // unknown name is still accepted when it carries a "private:" or "real:" prefix,
                // otherwise the reply is 404.
                String id = service.resolveNetwork(requested);
                if (id == null && (requested.startsWith("private:") || requested.startsWith("real:"))) {
                    id = requested;       // not known yet, but the id names it
                }
                if (id == null) {
                    send(exchange, 404, error("no network " + requested
                            + " is known; it may not have been found yet"));
                    return;
                }
                // Example: a body {"network":"real:a","x":1} becomes the patch
                // {"networks":{"real:a":{"x":1}}}; the "network" key itself is removed from the
                // per-network settings.
                Map<String, Object> settings = new LinkedHashMap<String, Object>(body);
                settings.remove("network");
                Map<String, Object> networks = new LinkedHashMap<String, Object>();
                networks.put(id, settings);
                patch = new LinkedHashMap<String, Object>();
                patch.put("networks", networks);
            } else {
                // Without a "network" key the whole body is merged as given.
                patch = new LinkedHashMap<String, Object>(body);
            }
            service.policy().merge(patch);
        } catch (IllegalArgumentException invalid) {
            send(exchange, 400, error(invalid.getMessage()));
            return;
        }
        // The reply echoes the complete stored policy after the merge, not just the submitted
        // patch.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("ok", Boolean.TRUE);
        payload.put("settings", service.policy().toMap());
        send(exchange, 200, Json.write(payload));
    }

    /**
     * POST /protocol/keys and /protocol/registry: replace the protocol keys or
     * the registry. Loopback callers only. Keys answer with the result of the
     * replacement plus {@code "ok"}; a registry answers with {@code {"ok":true}}.
     */
    private void protocolInput(HttpExchange exchange, String path) throws IOException {
        // The loopback check runs before the body is read, so a refused caller's body is never
        // parsed.
        if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            send(exchange, 403, error("only from 127.0.0.1"));
            return;
        }
        try {
            Map<String, Object> body = body(exchange);
            if ("/protocol/keys".equals(path)) {
                Object keys = body.get("keys");
                // A missing or non-list "keys" value is reported as 400 through the catch below.
                if (!(keys instanceof List)) {
                    throw new IllegalArgumentException("no key list");
                }
                // replaceKeys' result map is copied so "ok" can be added; an "ok" entry already in
                // that result is overwritten with true.
                Map<String, Object> result = new LinkedHashMap<String, Object>(
                        service.protocols().replaceKeys((List<?>) keys));
                result.put("ok", Boolean.TRUE);
                send(exchange, 200, Json.write(result));
            } else {
                // The registry may come bare or wrapped under "registry".
                Object registry = body.get("registry") instanceof Map ? body.get("registry") : body;
                service.protocols().replaceRegistry(Json.write(registry), "pushed registry");
                send(exchange, 200, "{\"ok\":true}");
            }
        } catch (IllegalArgumentException invalid) {
            send(exchange, 400, error(invalid.getMessage()));
        }
    }

    /**
     * The active-mode control surface (see {@link ActiveClient}):
     * <ul>
     *   <li>{@code POST /discover} {@code {"seconds": N}} starts a discovery and
     *       answers {@code {"discover_id":n}};</li>
     *   <li>{@code GET /discover/<id>} reports its progress and result;</li>
     *   <li>{@code POST /active/start} {@code {"controllers":[N...]|"all",
     *       "poll_seconds":S}} launches the slow jobs; {@code POST
     *       /active/stop} ends them; {@code GET /active} reports their state.</li>
     * </ul>
     */
    private void active(HttpExchange exchange, String path, String method) throws IOException {
        ActiveClient client = service.active();
        boolean post = "POST".equals(method);
        // Without an ActiveClient every discover and active path answers 409, before any body is
        // read or the method is checked.
        if (client == null) {
            send(exchange, 409, error("active mode needs --mode socket"));
            return;
        }
        try {
            if ("/discover".equals(path) && post) {
                Map<String, Object> body = body(exchange);
                Object seconds = body.get("seconds");
                // Discovery always targets the single port ActiveClient.httpDiscoverPort; seconds
                // defaults to 5.0, and a non-numeric value throws ClassCastException, which the
                // catch below maps to 400.
                TreeSet<Integer> remotePorts = new TreeSet<Integer>(Collections.singleton(
                        Integer.valueOf(ActiveClient.httpDiscoverPort)));
                int discoverId = client.discover(remotePorts,
                        seconds == null ? 5.0 : ((Number) seconds).doubleValue());
                send(exchange, 200, "{\"discover_id\":" + discoverId + "}");
                return;
            } else if (path.startsWith("/discover/") && "GET".equals(method)) {
                Map<String, Object> result = null;
                try {
                    // substring(10) drops the ten characters of "/discover/", so "/discover/12"
                    // asks for discovery 12; an empty or non-numeric remainder throws
                    // NumberFormatException and ends as 404.
                    result = client.discovery(Integer.parseInt(path.substring(10)));
                } catch (NumberFormatException ignored) {
                    // not numeric: there is no such discovery
                }
                if (result == null) {
                    send(exchange, 404, error("no such discovery"));
                } else {
                    send(exchange, 200, Json.write(result));
                }
                return;
            }
            if ("/active/start".equals(path) && post) {
                Map<String, Object> body = body(exchange);
                Object controllers = body.get("controllers");
                Object poll = body.get("poll_seconds");
                // wanted stays null when "controllers" is absent or "all"; a list goes into a
                // TreeSet, so [3,1,3] becomes {1,3}.
                Set<Integer> wanted = null;
                if (controllers instanceof List) {
                    wanted = new TreeSet<Integer>();
                    for (Object entry : (List<?>) controllers) {
                        wanted.add(((Number) entry).intValue());
                    }
                } else if (controllers != null && !"all".equals(controllers)) {
                    throw new IllegalArgumentException(
                            "\"controllers\" must be a list of controller numbers or \"all\"");
                }
                // registry_ids follows the same rule: null when absent, a sorted, de-duplicated
                // set for a list, 400 for any other type.
                Set<Integer> registryIds = null;
                if (body.get("registry_ids") instanceof List) {
                    registryIds = new TreeSet<Integer>();
                    for (Object entry : (List<?>) body.get("registry_ids")) {
                        registryIds.add(((Number) entry).intValue());
                    }
                } else if (body.get("registry_ids") != null) {
                    throw new IllegalArgumentException(
                            "\"registry_ids\" must be a list of registry ids");
                }
                List<Integer> started = new ArrayList<Integer>();
                List<Integer> startedRegistryIds = new ArrayList<Integer>();
                // Each returned pair carries the registry id at index 0 and the controller number
                // at index 1; they are split into two parallel lists in the same order.
                // poll_seconds defaults to 60.0.
                for (int[] pair : client.start(wanted, registryIds,
                        poll == null ? 60.0 : ((Number) poll).doubleValue())) {
                    startedRegistryIds.add(Integer.valueOf(pair[0]));
                    started.add(Integer.valueOf(pair[1]));
                }
                // An empty result means nothing was started, which is answered with 404 rather
                // than an empty success.
                if (!started.isEmpty()) {
                    Map<String, Object> result = new LinkedHashMap<String, Object>();
                    result.put("ok", Boolean.TRUE);
                    result.put("controllers", started);
                    result.put("registry_ids", startedRegistryIds);
                    send(exchange, 200, Json.write(result));
                } else {
                    send(exchange, 404, error("none of these controllers has been discovered"));
                }
            } else if ("/active/attached".equals(path) && post) {
                Map<String, Object> body = body(exchange);
                Object points = body.get("points");
                if (!(points instanceof List)) {
                    throw new IllegalArgumentException(
                            "\"points\" must be a list of {registry_id, point_type, point_number}");
                }
                List<int[]> attached = new ArrayList<int[]>();
                for (Object point : (List<?>) points) {
                    if (!(point instanceof Map)) {
                        throw new IllegalArgumentException(
                                "each point must be {registry_id, point_type, point_number}");
                    }
                    Map<?, ?> entry = (Map<?, ?>) point;
                    // Validate the JSON shape here so a malformed request is a 400.
                    if (!(entry.get("registry_id") instanceof Number)
                            || !(entry.get("point_type") instanceof Number)
                            || !(entry.get("point_number") instanceof Number)) {
                        throw new IllegalArgumentException(
                                "each point needs registry_id, point_type and point_number as numbers");
                    }
                    attached.add(new int[] {
                            ((Number) entry.get("registry_id")).intValue(),
                            ((Number) entry.get("point_type")).intValue(),
                            ((Number) entry.get("point_number")).intValue() });
                }
                client.attach(attached);
                // The reply reports the client's total attached count after attach(), not the
                // number of points in this request.
                send(exchange, 200, "{\"ok\":true,\"attached_points\":" + client.attachedCount() + "}");
            } else if ("/active/attached".equals(path) && "GET".equals(method)) {
                send(exchange, 200, "{\"attached_points\":" + client.attachedCount() + "}");
            } else if ("/active/test".equals(path) && post) {
                Map<String, Object> body = body(exchange);
                if (!(body.get("registry_id") instanceof Number)) {
                    throw new IllegalArgumentException("\"registry_id\" is required");
                }
                // type and instance are optional, but instance is required with type.
                Integer type = body.get("type") instanceof Number
                        ? Integer.valueOf(((Number) body.get("type")).intValue()) : null;
                Integer instance = body.get("instance") instanceof Number
                        ? Integer.valueOf(((Number) body.get("instance")).intValue()) : null;
                if (type != null && instance == null) {
                    throw new IllegalArgumentException(
                            "\"instance\" is required with \"type\"");
                }
                send(exchange, 200, Json.write(client.test(
                        ((Number) body.get("registry_id")).intValue(), type, instance)));
            } else if ("/active/values".equals(path) && post) {
                Map<String, Object> body = body(exchange);
                if (!(body.get("registry_id") instanceof Number) || !(body.get("objects") instanceof List)) {
                    throw new IllegalArgumentException("\"registry_id\" and \"objects\" are required");
                }
                List<int[]> objects = new ArrayList<int[]>();
                for (Object pair : (List<?>) body.get("objects")) {
                    // Each entry must be a list whose first two elements are numbers. A wrong type
                    // ends as 400 through ClassCastException, but a list with fewer than two
                    // elements throws IndexOutOfBoundsException, which reaches handle() as a 500.
                    List<?> two = (List<?>) pair;
                    objects.add(new int[] { ((Number) two.get(0)).intValue(),
                            ((Number) two.get(1)).intValue() });
                }
                send(exchange, 200, Json.write(
                        client.values(((Number) body.get("registry_id")).intValue(), objects)));
            } else if ("/active/rhythm".equals(path) && post) {
                Map<String, Object> body = body(exchange);
                if (!(body.get("registry_id") instanceof Number)) {
                    throw new IllegalArgumentException("\"registry_id\" is required");
                }
                // seconds defaults to 30 when it is absent or not a number.
                client.rhythm(((Number) body.get("registry_id")).intValue(),
                        body.get("seconds") instanceof Number ? ((Number) body.get("seconds")).intValue() : 30);
                send(exchange, 200, Json.write(client.rhythmStatus()));
            } else if ("/active/rhythm/stop".equals(path) && post) {
                client.rhythmStop();
                send(exchange, 200, Json.write(client.rhythmStatus()));
            } else if ("/active/rhythm".equals(path) && "GET".equals(method)) {
                send(exchange, 200, Json.write(client.rhythmStatus()));
            } else if ("/active/stop".equals(path) && post) {
                client.stop(8000L);
                send(exchange, 200, "{\"ok\":true}");
            } else if ("/active".equals(path) && "GET".equals(method)) {
                send(exchange, 200, Json.write(client.status()));
            } else if ("/discover".equals(path) || "/active".equals(path)
                    || "/active/start".equals(path) || "/active/stop".equals(path)) {
                send(exchange, 405, error("method not allowed"));
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (IllegalArgumentException | ClassCastException invalid) {
            // A malformed body or a value of the wrong type is a client mistake.
            send(exchange, 400, error(invalid instanceof ClassCastException
                    ? "wrong value type in the request body" : invalid.getMessage()));
        } catch (IllegalStateException conflict) {
            send(exchange, 409, error(conflict.getMessage()));
        }
    }

    /** Parse a small JSON object body; an empty body is an empty map. */
    static Map<String, Object> body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        try {
            byte[] buffer = new byte[4096];
            int read;
            // The size check runs before each write, so collection stops once at least 1,000,000
            // bytes are held. It can overshoot by up to one 4096-byte buffer, and the unread rest
            // of the stream is left behind.
            while ((read = in.read(buffer)) > 0 && collected.size() < 1000000) {
                collected.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        String raw = new String(collected.toByteArray(), StandardCharsets.UTF_8).trim();
        if (raw.isEmpty()) {
            return new LinkedHashMap<String, Object>();
        }
        Object parsed = Json.parse(raw);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("the request body must be a JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) parsed;
        return result;
    }

    /**
     * Defaults when no query is given: after 0, limit 200 and wait 0, so the read returns at once
     * with whatever is buffered.
     */
    private void events(HttpExchange exchange) throws IOException, InterruptedException {
        long afterSeq = 0;
        int limit = DEFAULT_LIMIT;
        double wait = 0.0;
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (query != null) {
                // The raw query is split by hand without URL decoding; pairs without '=' or with
                // an empty key are skipped, unknown keys are ignored, and a repeated key keeps its
                // last value.
                for (String pair : query.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals <= 0) {
                        continue;
                    }
                    String key = pair.substring(0, equals);
                    String value = pair.substring(equals + 1);
                    if ("after".equals(key)) {
                        afterSeq = Long.parseLong(value);
                    } else if ("limit".equals(key)) {
                        limit = Integer.parseInt(value);
                    } else if ("wait".equals(key)) {
                        wait = Double.parseDouble(value);
                    }
                }
            }
        } catch (NumberFormatException invalid) {
            send(exchange, 400, error("after, limit and wait must be numbers"));
            return;
        }
        limit = Math.max(1, Math.min(MAX_LIMIT, limit));
        // Double.parseDouble accepts "NaN" and "Infinity"; NaN becomes 0 and Infinity is clamped
        // to 25, so the wait never exceeds 25000 ms.
        wait = Double.isNaN(wait) ? 0.0 : Math.max(0.0, Math.min(MAX_WAIT_SECONDS, wait));

        // A negative after is raised to 0. For after=42&limit=50&wait=10 this calls read(42, 50,
        // 10000), which blocks until an event newer than seq 42 arrives, the buffer is closed or
        // 10 seconds pass.
        EventBuffer.Slice slice = service.buffer().read(Math.max(0, afterSeq), limit, (long) (wait * 1000.0));
        // The capacity is only a size hint, assuming roughly 700 characters of JSON per event.
        StringBuilder json = new StringBuilder(256 + slice.events.size() * 700);
        json.append("{\"events\":[");
        boolean first = true;
        for (PacketEvent event : slice.events) {
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append(event.toJson());
        }
        // last_seq, oldest_seq and dropped let a client resume with after=last_seq and see when
        // events between its cursor and oldest_seq were lost.
        json.append("],\"last_seq\":").append(slice.lastSeq)
                .append(",\"oldest_seq\":").append(slice.oldestSeq)
                .append(",\"dropped\":").append(slice.dropped).append('}');
        send(exchange, 200, json.toString());
    }

    /**
     * Every error body has the shape {"ok":false,"error":message}.
     */
    static String error(String message) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("ok", Boolean.FALSE);
        payload.put("error", message);
        return Json.write(payload);
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content type must be set before sendResponseHeaders, after which header changes are
        // no longer sent; the length passed is the UTF-8 byte count, not the character count.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
