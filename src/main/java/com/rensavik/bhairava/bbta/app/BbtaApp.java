package com.rensavik.bhairava.bbta.app;

import com.rensavik.bhairava.bbta.app.command.CommandSetup;
import com.rensavik.bhairava.bbta.app.command.Handlers;
import com.rensavik.bhairava.bbta.app.command.SendProblemReporter;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * BBTA-App entry point. Loads config, opens the database and prepares the data directory, then starts
 * the embedded Jetty server (loopback only) and runs until the server stops.
 * args: --port 47911   --data-dir <dir>
 */
public final class BbtaApp {

    public static final String NAME = "Bhairava Sense";
    public static final String SHORT = "BBTA";
    public static final String VERSION = versionOf();

    /** The implementation version from the jar manifest, or "dev" when there is none. */
    private static String versionOf() {
        String v = BbtaApp.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }

    private BbtaApp() { }

    /**
     * Scans for the flag and returns the word after it, so the first occurrence wins. A flag given
     * as the very last argument has no value and falls back to the default.
     */
    private static String arg(String[] args, String name, String deflt) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return deflt;
    }

    /**
     * A jar's home is the folder above the jar's own folder. For a classes directory it is that
     * directory's parent, or the next one up when that parent is named "temp". Any failure, or a
     * home at the filesystem root, gives the working directory.
     */
    private static File appHome() {
        try {
            File code = new File(BbtaApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File dir = code.isFile() ? code.getParentFile() : code;
            File home = dir.getParentFile();
            if (!code.isFile() && home != null && home.getName().equals("temp")) home = home.getParentFile();
            return home != null ? home : new File(".").getAbsoluteFile();
        } catch (Exception e) {
            return new File(".").getAbsoluteFile();
        }
    }

    /** Points the Java, SQLite and POI temp files into the data folder's tmp directory, clearing
     *  leftover upload and POI files there first. Throws when the folder cannot be made. */
    static File useTempDir(File dataDir) throws java.io.IOException {
        // Only top-level files named upload-* or poi-* are cleared. Other files and subfolders in
        // tmp are kept.
        java.io.File tmp = new java.io.File(dataDir, "tmp");
        java.nio.file.Files.createDirectories(tmp.toPath());
        java.io.File[] old = tmp.listFiles();
        if (old != null) for (java.io.File f : old) {
            if (f.isFile() && (f.getName().startsWith("upload-") || f.getName().startsWith("poi-"))) f.delete();
        }
        // Must run before anything creates a temp file, since code reading java.io.tmpdir earlier
        // keeps the old folder.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        // SQLite writes its temp files here too.
        System.setProperty("org.sqlite.tmpdir", tmp.getPath());
        // log4j2 goes to its simple logger with the status logger off; this must be in place before
        // the first logger is created.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.StatusLogger.level", "OFF");
        // POI gets the folder explicitly so its temp files land here regardless of its own
        // default.
        org.apache.poi.util.TempFile.setTempFileCreationStrategy(
                new org.apache.poi.util.DefaultTempFileCreationStrategy(tmp));
        return tmp;
    }

    /** Machine name plus the per-window instance, if one is given. */
    static String hubName(String instance) {
        // COMPUTERNAME is a Windows variable. Elsewhere the host name is used, and NAME when even
        // that fails.
        String pc = System.getenv("COMPUTERNAME");
        if (pc == null || pc.trim().isEmpty()) {
            try {
                pc = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                pc = NAME;
            }
        }
        // For example "PC1" with instance " 2 " gives "PC1 (2)"; a blank instance gives just
        // "PC1".
        return (instance == null || instance.trim().isEmpty())
                ? pc.trim()
                : pc.trim() + " (" + instance.trim() + ")";
    }

    /** Tells the layout saver, if there is one, that something changed. */
    static void layoutNotify(LayoutSaver layout) {
        if (layout != null) layout.changedAsync();
    }

    public static void main(String[] args) throws Exception {
        File home = appHome();
        // root is the folder above home, or home itself when home has no parent. The data,
        // listener and limits defaults hang off root; the web files hang off home.
        File root = home.getParentFile() == null ? home : home.getParentFile();
        // A non-numeric --port throws here and startup stops before anything is opened.
        int port = Integer.parseInt(arg(args, "--port", "47911"));
        File dataDir = new File(arg(args, "--data-dir", new File(root, "data").getPath())).getAbsoluteFile();
        File listenerJar = new File(arg(args, "--listener-jar", new File(root, "listener/dist/bbta-listener.jar").getPath()));
        File webDir = new File(arg(args, "--web-dir",
                new File(home, "web").isDirectory() ? new File(home, "web").getPath() : new File(home, "dist/web").getPath()));
        File limitsFile = new File(arg(args, "--limits-file", new File(root, "shell/config.json").getPath()));

        // The data folder must exist before the tmp folder and log folder beneath it are set up.
        Files.createDirectories(dataDir.toPath());
        System.setProperty("bbta.log.dir", new File(dataDir, "logs").getPath());
        File tmp = useTempDir(dataDir);              // before the first Logger is created below
        org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(BbtaApp.class);

        AppContext app = new AppContext();
        app.port = port;
        app.dataDir = dataDir;
        app.instance = arg(args, "--instance", "");
        app.tmpDir = tmp;
        app.limits = Limits.load(limitsFile);
        // Path templates: written if missing, loaded, then fetched from their address in the background.
        File templatesFile = new File(arg(args, "--path-templates",
                new File(limitsFile.getAbsoluteFile().getParentFile(), "path-templates.md").getPath()));
        // Writing the default first means load always finds a file, even on a first run.
        TenantKinds.writeIfMissing(templatesFile);
        TenantKinds.load(templatesFile);
        app.pathTemplatesUrl = arg(args, "--path-templates-url", app.limits.pathTemplatesUrl);
        app.pathTemplatesFile = templatesFile;
        TenantKinds.fetchLater(app.pathTemplatesUrl, templatesFile);
        // Vehicle profiles sit beside the path templates unless given.
        app.vehicles.load(new File(arg(args, "--vehicle-profiles",
                new File(templatesFile.getAbsoluteFile().getParentFile(), "vehicle-profiles.json").getPath())));
        app.controlToken = arg(args, "--control-token", null);
        app.db = new Db(new File(dataDir, "bbta.db"));
        app.session = new Session(app.db, new KeyFile(dataDir.toPath()), new LicenceLogin(arg(args, "--login-url", null)));
        app.master = new MasterStore(app.db);
        app.master.renameAutoNamed();

        ListenerClient client = new ListenerClient(0);
        app.client = client;
        ProtocolInput protocolInput = new ProtocolInput(new File(dataDir, "protocol-registry.json"), client);
        app.live = new LiveBuffer(app.limits.liveRowsOnScreen);
        // "--publisher off" marks a dev run. It also switches off the default commands, relay,
        // uploads, layout, tenant cache and Sentinel HTTP below.
        boolean devPublisher = "off".equals(arg(args, "--publisher", ""));
        // Commands are on by default; a dev run keeps them off unless asked.
        String commandsArg = arg(args, "--commands", devPublisher ? "off" : "on");
        // Any value other than "off", including an unknown one, turns commands on.
        if (!"off".equals(commandsArg)) {
            app.commands = CommandSetup.create(app.db, app.session,
                    arg(args, "--agent-api-url", null),
                    VERSION, protocolInput, protocolInput,
                    () -> LayoutXml.build(app.master, app.db, VERSION, System.currentTimeMillis()),
                    new File(dataDir, "layout"),
                    // Drops the sender's connection when asked.
                    () -> {
                        // app.sender is only set further down, so the field is read at call time
                        // and may still be null.
                        if (app.sender != null) app.sender.disconnect();
                    },
                    new Handlers.LayoutHeld() {
                        // app.layout is created later; until then these report an empty hash and
                        // version and tenant 0.
                        @Override public String sha256() { return app.layout == null ? "" : app.layout.lastSha(); }
                        @Override public String version() { return app.layout == null ? "" : app.layout.lastVersion(); }
                        @Override public long tenantId() { return app.layout == null ? 0 : app.layout.tenantId(); }
                        @Override public void recheck() { if (app.layout != null) app.layout.changed(); }
                    },
                    // Operator resolutions go to Sentinel; before it is started the answer is not ready.
                    (tenant, id, place, at) -> app.sentinel == null
                            ? "not_ready: Sentinel is not started yet"
                            : app.sentinel.operatorResolve(tenant, id, place, at));
        }
        // A dev run never publishes alarms.
        AlarmPublisher publisher = devPublisher
                ? new AlarmPublisher() {
                    // Every publish fails, so a dev run never delivers an alarm anywhere.
                    @Override public void publish(String id, String token, byte[] json, String encoding) throws Exception {
                        throw new java.io.IOException("the publisher is switched off for this run");
                    }
                    @Override public void close() { }
                }
                : new AmqpAlarmPublisher();
        // Send problems are reported to the command log while commands run.
        if (app.commands != null) {
            // Wrapped after the choice above, so the dev publisher's failures are reported too.
            publisher = new SendProblemReporter(publisher, app.commands.log());
        }
        app.sender = new AlarmSender(app.db, app.master, publisher, app.session::key, app.live);
        app.sender.setBundleCap(app.limits.bundleCap);
        // Every fifteen minutes a short summary of the sender's counts.
        if (app.commands != null) {
            // 15 * 60_000 ms = 900 000 ms, fifteen minutes.
            CommandSetup.startSendingSummary(app.commands, app.sender::counts, 15 * 60_000L);
        }
        app.processor = new EventProcessor(app.db, app.master, app.sender, app.live);
        // When names change, waiting sends pick up the new names and the layout is told.
        AlarmSender sender = app.sender;
        app.master.onNamesChanged(() -> {
            // Off the rename thread.
            Thread t = new Thread(sender::refreshNames, "bbta-rename-waiting");
            t.setDaemon(true);
            t.start();
            // app.layout is read at call time; a rename before the layout saver exists is ignored
            // by layoutNotify.
            BbtaApp.layoutNotify(app.layout);
        });
        app.retention = new Retention(app.db);
        // The relay; its address defaults to off for a dev run.
        app.relay = new RelayClient(app.db, app.session, new RelayStore(app.db, app.master),
                () -> LayoutXml.build(app.master, app.db, VERSION, System.currentTimeMillis()),
                VERSION, RelayClient.configuredUrl(app.db, arg(args, "--relay-url", devPublisher ? "off" : null)));
        // Photo and attachment upload addresses; off for a dev run.
        Photos.fileUploadUrl(arg(args, "--file-upload-url",
                "off".equals(arg(args, "--publisher", "")) ? "off" : "https://api.vendor.example/api/org/inventory/upload_picture.php"));
        Photos.namedUploadUrl(arg(args, "--attachment-upload-url",
                "off".equals(arg(args, "--publisher", "")) ? "off" : "https://api.vendor.example/api/common/upload_attachment.php"));
        // Unlike the two above, a dev run forces photo upload off even when --photo-upload-url is
        // given.
        app.master.photos.startUploading(
                "off".equals(arg(args, "--publisher", "")) ? "off" : arg(args, "--photo-upload-url", "https://api.vendor.example/extn/org/bbta_photo.php"),
                app.session::key);
        // What is heard on the common channel goes to the vehicle profiles.
        app.processor.onCommonHeard(app.vehicles::observe);
        // A severe protocol problem is reported as a key not accepted while commands run.
        app.processor.onProtocolSevere((protocol, message) -> {
            // Without commands a severe protocol problem is not reported here.
            if (app.commands != null) Handlers.keyNotAccepted(app.commands.log(), protocol);
        });
        app.listener = new ListenerManager(app.db, listenerJar, client, app.limits.listenerJvm);
        app.listener.setStateDir(dataDir);
        app.listener.onStarted(protocolInput::listenerStarted);
        String registryUrl = arg(args, "--protocol-registry-url", null);
        Runnable fetchRegistry = () -> {
            // Needs the session key, so nothing is fetched while signed out; "off" disables it
            // altogether.
            if (!"off".equals(registryUrl) && app.session.signedIn()) {
                com.rensavik.bhairava.bbta.app.ProtocolRegistrySync.refreshLater(registryUrl, app.session.key(), protocolInput.registryFile(),
                        protocolInput::pushRegistryFile);
            }
        };
        app.active = new ActiveReader(app.db, client, app.listener, app.master);
        // The layout autosaver.
        app.layout = new LayoutSaver(app.db, app.master, app.session::key, LayoutSaver.http(),
                // off for a dev run
                devPublisher ? "off" : arg(args, "--layout-url", "https://api.vendor.example/tenant/set_tenant_layout.php"), VERSION, LayoutSaver.SETTLE_SECONDS * 1000L,
                System::currentTimeMillis);
        // One tenant must not be open in two windows on this PC at once.
        app.tenantLock = new TenantLock(new java.io.File(
                arg(args, "--lock-dir", new java.io.File(dataDir, "locks").getPath())));
        // The tenant layout cache; off for a dev run.
        app.tenantCache = new TenantCache(app.db, app.master, app.session::key, app.layout::tenantId,
                LayoutSaver.http(),
                devPublisher ? "off" : arg(args, "--tenant-layout-url", "https://api.vendor.example/tenant/get_tenant_layout.php"));
        // Tenant setup, started after sign-in and stopped on sign-out.
        app.tenantSetup = new TenantSetup(app, app.tenantCache);
        // Sentinel positions are queued alone on the "Navigation" variant.
        AlarmSender queue = app.sender;
        RelayClient relay = app.relay;
        SentinelLocation sentinelLocation = new SentinelLocation(app.db,
                () -> Building.load(app.db),
                (uid, payload, at) -> queue.enqueueAlone(uid, "Navigation", "", payload, at, System.currentTimeMillis()),
                System::currentTimeMillis);
        // The stock item list; off for a dev run.
        SentinelItems stockItems = new SentinelItems(app.db, LayoutSaver.http(),
                devPublisher ? "off" : arg(args, "--stock-items-url",
                        "https://api.vendor.example/api/org/fleetfeed/stock_item_list.php"));
        // Sentinel's alarms are queued alone, each in its own batch.
        app.sentinel = new SentinelHandler(app.db, sentinelLocation, stockItems,
                (uid, variant, message, payload, at) -> queue.enqueueAlone(uid, variant, message, payload, at, System.currentTimeMillis()),
                () -> Building.load(app.db),
                app.layout::tenantId,
                () -> app.db.get("session.org_id", ""),
                () -> hubName(app.instance),
                VERSION,
                app.relay.work(), app.relay::send,
                System::currentTimeMillis,
                // no HTTP for a dev run
                devPublisher ? null : LayoutSaver.http(),
                app.session::key,
                "https://api.vendor.example/tenant/sentinel.php");
        // The relay was built before Sentinel existed, so it is wired up here.
        relay.sentinel(app.sentinel);
        // Sign-in is refused when the tenant's lock cannot be taken here.
        app.session.gate(k -> app.tenantLock.acquire(TenantClaim.tenantId(k)) ? null
                : "This tenant is already open in another Bhairava Sense window on this PC. "
                        + "Use that window, or close it first.");
        app.session.afterSignIn(() -> {
            fetchRegistry.run();
            app.tenantSetup.startLater();
            app.relay.signedIn();
        });
        // The tenant lock is released only after tenant setup has stopped.
        app.session.afterSignOut(() -> {
            app.tenantSetup.stop();
            app.tenantLock.release();
            app.relay.signedOut();
        });
        // The layout saver hears when discovery is done.
        app.active.onDiscoveryDone(app.layout::discoveryDone);
        app.layout.startTimer(LayoutSaver.CHECK_SECONDS * 1000L);

        app.worker = new EventWorker(client, app.processor);

        // At most 24 and at least 4 request threads.
        QueuedThreadPool pool = new QueuedThreadPool(24, 4);
        pool.setName("bbta-http");
        Server server = new Server(pool);
        // One acceptor and one selector thread suffice for a loopback-only server.
        ServerConnector connector = new ServerConnector(server, 1, 1);
        connector.setHost("127.0.0.1");                       // loopback only
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(webDir.getAbsolutePath());
        context.setWelcomeFiles(new String[]{"index.html"});
        // The pulse endpoint, then the rest of the API.
        context.addServlet(new ServletHolder(new PulseServlet(app)), "/api/pulse");
        context.addServlet(new ServletHolder(new ApiServlet(app)), "/api/*");
        // The front-end files.
        ServletHolder files = new ServletHolder("default", DefaultServlet.class);
        files.setInitParameter("dirAllowed", "false");       // no directory listings
        files.setInitParameter("cacheControl", "no-cache");  // always revalidate
        files.setInitParameter("useFileMappedBuffer", "false"); // no Windows lock held by a served file
        // "/" catches every path not under /api and serves it from webDir.
        context.addServlet(files, "/");
        server.setHandler(context);
        // Gives in-flight requests up to 1.5 s during server.stop().
        server.setStopTimeout(1_500);

        app.shutdown = () -> {
            log.info("Stopping");
            // The flag is set and waiters woken first, so blocked requests return instead of
            // holding up the stop.
            app.stopping = true;
            app.processor.wakeWaiters();
            // If stopping hangs, a watchdog halts the process after twelve seconds.
            Thread guard = new Thread(() -> {
                try {
                    Thread.sleep(12_000);
                } catch (InterruptedException e) {
                    // halt anyway
                }
                // halt skips shutdown hooks and ends the process even if a stop step below hangs.
                Runtime.getRuntime().halt(0);
            }, "bbta-stop-guard");
            // Daemon, so the guard itself never keeps the process alive after a clean exit.
            guard.setDaemon(true);
            guard.start();
            if (app.commands != null) app.commands.stop();
            app.relay.stop();
            app.sentinel.location().stop();
            app.worker.stop();
            app.active.stopWatch();
            app.sender.stop();
            app.retention.stop();
            app.listener.stop(false);
            try {
                server.stop();
            } catch (Exception e) {
                // best effort
            }
            // Closed last, after every part that writes to it has stopped.
            app.db.close();
            // Exit ends the process, including the server.join() at the end of main.
            System.exit(0);
        };
        try {
            server.start();
        } catch (Exception e) {
            // Another process already owns the port: say so and exit instead of dumping a stack trace.
            Throwable cause = e;
            while (cause != null && !(cause instanceof BindException)) cause = cause.getCause();
            if (cause != null) {
                log.error("Port {} is already in use", port);
                // Exit code 3 means the port is taken; every other start failure is rethrown.
                System.exit(3);
            }
            throw e;
        }
        // A restored sign-in must take the tenant lock too.
        if (app.session.signedIn() && !app.tenantLock.acquire(TenantClaim.tenantId(app.session.key()))) {
            log.warn("Tenant {} is already open in another Sense instance on this PC; signed out here",
                    TenantClaim.tenantId(app.session.key()));
            app.session.signOut();
        }
        // The sign-in is verified in the background; the sender disconnects when asked.
        app.session.verifyInBackground(app.sender::disconnect);
        // Fetch the protocol registry now if signed in.
        fetchRegistry.run();
        if (app.commands != null) {
            if (app.session.signedIn()) {
                app.commands.onSignedIn();
            } else {
                app.commands.start();
            }
        }
        // Runs once, before the sender starts sending.
        app.sender.dropUnattachedOnce();
        app.sender.start();
        app.retention.start();
        app.relay.start();
        app.sentinel.location().start();
        app.worker.start();
        app.active.startWatch();
        // Otherwise tenant setup starts from the afterSignIn callback.
        if (app.session.signedIn()) {
            app.tenantSetup.startLater();
        }
        if (app.listener.autoStart(app.active.readingWanted())) {
            // On its own daemon thread so startup does not wait for the listener.
            Thread t = new Thread(app.listener::start, "bbta-listener-start");
            t.setDaemon(true);
            t.start();
        }
        log.info("{} {} on http://127.0.0.1:{}/ (data in {}, limits from {}, heap limit {} MB)",
                NAME, VERSION, port, dataDir, app.limits.source, Runtime.getRuntime().maxMemory() >> 20);
        // Printed only after the server and all workers have started; flushed so the line is not
        // held in a buffer.
        System.out.println("BBTA-APP READY http=" + port);
        System.out.flush();

        // Blocks until the server stops; the shutdown action ends the process with System.exit.
        server.join();
    }
}
