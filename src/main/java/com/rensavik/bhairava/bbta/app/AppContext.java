package com.rensavik.bhairava.bbta.app;

import com.rensavik.agent.Agent;

import java.io.File;

/** The shared services and settings of one running app. */
public final class AppContext {

    public Db db;
    public Session session;
    public MasterStore master;
    public AlarmSender sender;
    public LiveBuffer live;
    public EventProcessor processor;
    public EventWorker worker;
    public ListenerManager listener;
    /** The running listener's HTTP API, for the routes that hand it changes. */
    public ListenerClient client;
    public ActiveReader active;
    public Retention retention;
    public RelayClient relay;
    public SentinelHandler sentinel;
    public LayoutSaver layout;
    public TenantCache tenantCache;
    public TenantSetup tenantSetup;
    public TenantLock tenantLock;
    public String instance = "";
    public File dataDir;
    public File tmpDir;
    public Limits limits;
    /** Where the path templates are fetched from (blank: nowhere) and kept. */
    public String pathTemplatesUrl = "";
    public File pathTemplatesFile;
    public VehicleFit vehicles = new VehicleFit();
    public Agent commands;
    /** Stops the app. */
    public Runnable shutdown;
    /**
     * Volatile so other threads see the stop flag as soon as it is set.
     */
    public volatile boolean stopping;
    public int port;
    public String controlToken;

    /** Runs the shutdown a moment from now on its own thread, so the HTTP
     * response that asked for it can go out first. */
    public void shutdownSoon() {
        // The 200 ms pause lets the HTTP response go out before shutdown starts.
        Thread t = new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            // Runs on the bbta-shutdown thread, never on the request thread.
            shutdown.run();
        }, "bbta-shutdown");
        t.start();
    }
}
