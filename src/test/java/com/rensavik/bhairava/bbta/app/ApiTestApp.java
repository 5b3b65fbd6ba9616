package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The app's services joined as BbtaApp joins them, on a fresh data folder, behind Jetty on an
 * ephemeral loopback port with /api/pulse and /api/*. No listener child, broker or platform:
 * publishing fails unless {@link #brokerUp}, the layout posts to {@link #posted}, phone frames go
 * to {@link #frames}, and the licence key the classes behind sign-in use is {@link #KEY} (never a Session's).
 */
final class ApiTestApp implements AutoCloseable {

    /** A key whose claim names tenant 4242; only the classes behind sign-in see it. */
    static final String KEY = "x." + java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"tenant_ref\":4242,\"tnn\":\"Test tenant\"}".getBytes()) + ".y";

    static final ObjectMapper JSON = new ObjectMapper();

    final AppContext app = new AppContext();
    final File dir;
    final List<String> posted = new CopyOnWriteArrayList<>();
    final List<String> frames = new CopyOnWriteArrayList<>();
    volatile boolean brokerUp;
    private final Server server;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    final int port;

    /** A reply: its status, its JSON (or null) and its raw bytes. */
    record Reply(int status, JsonNode json, byte[] bytes) { }

    ApiTestApp(String loginUrl) throws Exception {
        this(loginUrl, null);
    }

    /**
     * With a listener jar, the child listener can be started; before anything else the settings
     * then let no probe run on a real network, and the child's temp folder is its own, so only
     * private networks offered there are seen.
     */
    ApiTestApp(String loginUrl, File listenerJar) throws Exception {
        dir = Files.createTempDirectory("bbta-api").toFile();
        app.dataDir = dir;
        app.tmpDir = new File(dir, "tmp");
        app.tmpDir.mkdirs();
        app.limits = Limits.load(new File(dir, "none.json"));
        app.db = new Db(new File(dir, "bbta.db"));
        app.session = new Session(app.db, new KeyFile(dir.toPath()), new LicenceLogin(loginUrl));
        app.master = new MasterStore(app.db);
        app.live = new LiveBuffer(app.limits.liveRowsOnScreen);
        AlarmPublisher none = new AlarmPublisher() {
            @Override public void publish(String id, String token, byte[] json, String encoding) throws Exception {
                if (!brokerUp) throw new java.io.IOException("no broker in this test");
            }
            @Override public void close() { }
        };
        app.sender = new AlarmSender(app.db, app.master, none, () -> KEY, app.live);
        app.processor = new EventProcessor(app.db, app.master, app.sender, app.live);
        app.processor.onCommonHeard(app.vehicles::observe);
        app.retention = new Retention(app.db);
        app.relay = new RelayClient(app.db, app.session, new RelayStore(app.db, app.master),
                () -> LayoutXml.build(app.master, app.db, BbtaApp.VERSION, System.currentTimeMillis()),
                BbtaApp.VERSION, RelayClient.configuredUrl(app.db, "off"));
        java.util.Map<String, Object> off = new java.util.LinkedHashMap<>();
        for (String probe : NetworkSettingsStore.PROBES) off.put(probe, false);
        NetworkSettingsStore.update(app.db, java.util.Map.of("profile", "listen", "probes", off));
        app.client = new ListenerClient(0);
        app.listener = new ListenerManager(app.db, listenerJar != null ? listenerJar : new File(dir, "no-listener.jar"), app.client,
                List.of("-Xmx128m", "-Djava.io.tmpdir=" + dir));
        app.listener.setStateDir(dir);
        app.active = new ActiveReader(app.db, app.client, app.listener, app.master);
        app.worker = new EventWorker(app.client, app.processor);
        app.layout = new LayoutSaver(app.db, app.master, () -> KEY, (url, json) -> {
            posted.add(json);
            return new LayoutSaver.Reply(200, "{\"status\":\"success\",\"sha256\":\"" + "0".repeat(64) + "\",\"version\":3}");
        }, "http://127.0.0.1:9/layout", BbtaApp.VERSION, 5000, System::currentTimeMillis);
        app.tenantLock = new TenantLock(new File(dir, "locks"));
        AlarmSender queue = app.sender;
        SentinelLocation location = new SentinelLocation(app.db, () -> Building.load(app.db),
                (uid, payload, at) -> queue.enqueueAlone(uid, "Navigation", "", payload, at, System.currentTimeMillis()),
                System::currentTimeMillis);
        app.sentinel = new SentinelHandler(app.db, location, new SentinelItems(app.db, LayoutSaver.http(), "off"),
                (uid, variant, message, payload, at) -> queue.enqueueAlone(uid, variant, message, payload, at, System.currentTimeMillis()),
                () -> Building.load(app.db), app.layout::tenantId, () -> "", () -> "test hub", BbtaApp.VERSION,
                Runnable::run, frames::add, System::currentTimeMillis);

        server = new Server();
        ServerConnector connector = new ServerConnector(server, 1, 1);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new PulseServlet(app)), "/api/pulse");
        context.addServlet(new ServletHolder(new ApiServlet(app)), "/api/*");
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
        app.port = port;
    }

    Reply get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    Reply post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    Reply upload(String path, byte[] body) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    Reply send(HttpRequest.Builder b) throws Exception {
        HttpResponse<byte[]> r = http.send(b.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofByteArray());
        JsonNode json = null;
        if (r.headers().firstValue("Content-Type").orElse("").startsWith("application/json")) json = JSON.readTree(r.body());
        return new Reply(r.statusCode(), json, r.body());
    }

    URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + "/api" + path);
    }

    @Override
    public void close() throws Exception {
        app.stopping = true;
        app.processor.wakeWaiters();
        app.worker.stop();
        app.sender.stop();
        app.active.stopWatch();
        app.listener.stop(false);
        server.stop();
        app.db.close();
    }
}
