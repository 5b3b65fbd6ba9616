package com.rensavik.bhairava.bbta.app;

import com.rensavik.relay.client.InterchangeClient;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The desktop's end of the hosted relay. A thin shell around a packaged
 * {@link com.rensavik.relay.client.InterchangeClient}: the library owns the
 * connection and reconnection with backoff; this class supplies the transport
 * address, the licence key and the organisation through providers, and routes
 * the frames the library does not own to {@link RelayHandler}.
 *
 * The address may be supplied on the command line, by an environment
 * variable, or by one database setting, in that order, before the packaged
 * default. Only wss:// is accepted (ws:// only to a loopback host), so the
 * licence key travels inside TLS.
 *
 * After a revoke or a replace the library stays down. This class watches the
 * key through the session and, once a different key signs in, asks the
 * library to start again.
 *
 * While the relay cannot be reached, only the first failure writes a line to
 * the log at info level; later ones go to debug until a connection succeeds.
 */
public final class RelayClient {

    /**
     * The relay's own error and denial frames are logged here; a top-level "error" frame that
     * reaches RelayHandler is logged there.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RelayClient.class);

    /** Default transport address, used when no override is configured. */
    public static final String DEFAULT_URL =
            "wss://relay.hub.example/interchange";
    /** Subprotocol name of the relay interchange. */
    public static final String SUBPROTOCOL = "rensavik.relay.interchange.v1";

    /** The one user-visible state, for the badge: off, waiting for a key,
     *  connecting, connected, or stopped by the relay. */
    public enum State { OFF, WAITING_FOR_SIGN_IN, CONNECTING, CONNECTED, REVOKED, REPLACED }

    /**
     * When the address is refused, handler and client stay null; every method that touches them
     * checks uri or client first.
     */
    private final Session session;
    private final URI uri;
    private final RelayHandler handler;
    private final InterchangeClient client;
    /** A single daemon thread for relay work (layout building), so replies
     *  go out in order. */
    private final ExecutorService layoutWork = Executors.newSingleThreadExecutor(r -> {
        // One thread keeps layout replies in request order; as a daemon it does not keep the JVM
        // alive at exit.
        final Thread t = new Thread(r, "bbta-relay-layout");
        t.setDaemon(true);
        return t;
    });

    /**
     * Read by the rearm thread without the lock, hence volatile; only start() and stop() change
     * it, under the monitor.
     */
    private volatile boolean running;
    /** Set on revoked or replaced; cleared as soon as the key has changed, so
     *  the next start uses a fresh key. */
    private volatile String revokedKey;
    /** Connection-failure lines are logged once until one succeeds; the
     *  library backs off on its own. */
    private volatile boolean downLogged;

    /** Handler for crash-report frames arriving over the same link; null
     *  until the app sets one. */
    private volatile SentinelHandler sentinel;

    /**
     * A refused address leaves an inert object: configured() is false, state() is OFF, and
     * start(), signedIn() and send() do nothing.
     */
    public RelayClient(final Db db, final Session session, final RelayStore store,
                       final java.util.function.Supplier<LayoutXml.Built> layout,
                       final String version, final String url) {
        this.session = session;
        this.uri = accept(url);
        if (uri == null) {
            this.handler = null;
            this.client = null;
            return;
        }
        // Replies from the handler go back out through send(), so they share the library's
        // connection.
        this.handler = new RelayHandler(store, layout, layoutWork, this::send);

        // Key and organisation are given as lookups, not values, so a sign-in after construction
        // needs no new client.
        this.client = InterchangeClient.builder()
                .url(uri.toString())
                .app("sense")
                .role(InterchangeClient.Role.HUB)
                .client("sense-desktop")
                .appVersion(version)
                .licence(session::key)
                .org(() -> db.get("session.org_id", ""))
                .backoff(1_000L, 60_000L)
                // Pause between key checks while no key is signed in.
                .licenceWaitMs(1_000L)
                .listener(new com.rensavik.relay.client.Listener() {
                    @Override public void onWelcome(final InterchangeClient.Welcome welcome) {
                        // A successful welcome re-arms the single info line for the next outage.
                        downLogged = false;
                        LOG.info("Relay link connected");
                    }

                    @Override public void onDisconnected(final boolean wasWelcomed, final String reason) {
                        // A disconnect drops half-received photos: chunks must run from seq 0 on
                        // one link, so a package cut off mid-way could never complete.
                        handler.reset();
                        if (wasWelcomed) {
                            downLogged = false;
                            LOG.info("Relay link closed: {}", reason);
                        } else if (!downLogged) {
                            downLogged = true;
                            LOG.info("Relay link not reachable ({}), trying again quietly with growing pauses", reason);
                        } else {
                            LOG.debug("Relay link still not reachable: {}", reason);
                        }
                    }

                    @Override public void onDenied(final String reason) {
                        LOG.warn("Relay link refused: {}", reason);
                        // Replaced means another connection of this account took
                        // the link; remember the key so the link may start again
                        // once a different key signs in.
                        if (reason != null && reason.toLowerCase(java.util.Locale.ROOT).contains("replaced")) {
                            revokedKey = session.key();
                        }
                    }

                    @Override public void onRevoked(final String reason) {
                        // The stopped key is kept so watchKey can tell a different sign-in from
                        // the same key coming back.
                        revokedKey = session.key();
                        LOG.warn("Relay link: the key was revoked, the link stays off until another key signs in");
                    }

                    @Override public void onRelayError(final String code, final String detail, final String req) {
                        LOG.warn("relay said: {} {}", code, detail);
                    }

                    @Override public void onClientPeer(final String clientId, final String name, final boolean online) {
                        LOG.debug("phone {} {}", online ? "joined" : "left", name);
                    }
                })
                .build();

        // Frames the library does not own are ours: crash reports to the
        // sentinel when one is set, everything else to RelayHandler.
        client.dispatcher().otherwise((type, text) -> {
            // The volatile field is read once, so the check and the call use the same handler.
            final var s = sentinel;
            if (s != null && SentinelHandler.handles(type)) {
                s.handle(text);
            } else {
                handler.handle(text);
            }
        });
    }

    /** Hand the relay dispatcher the crash-report handler. */
    public void sentinel(final SentinelHandler s) {
        this.sentinel = s;
    }

    /** The executor relay work runs on. */
    public java.util.concurrent.Executor work() {
        return layoutWork;
    }

    /**
     * Validate the relay address: wss://, or ws:// to a loopback host for a
     * local development relay, never anything else.
     *
     * @param url the configured address
     * @return the parsed address, or null when it may not be used
     */
    static URI accept(final String url) {
        // Null, blank or "off" in any case turns the relay off.
        if (url == null || url.trim().isEmpty() || "off".equalsIgnoreCase(url.trim())) {
            return null;
        }
        try {
            final URI u = URI.create(url.trim());
            // An address with no host is treated as non-loopback.
            final String host = u.getHost() == null ? "" : u.getHost();
            // Exact string match: getHost() returns an IPv6 literal in brackets, hence "[::1]";
            // other spellings of loopback do not count.
            final boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
            if ("wss".equalsIgnoreCase(u.getScheme())
                    || ("ws".equalsIgnoreCase(u.getScheme()) && loopback)) {
                return u;
            }
        } catch (final IllegalArgumentException e) {
            // URI.create reports syntax errors as IllegalArgumentException.
            LOG.warn("The relay address is ignored: it is not a valid address");
            return null;
        }
        LOG.warn("The relay address is ignored: it must start with wss:// so the licence key travels inside TLS");
        return null;
    }

    /**
     * The relay address to use, by precedence: the command line, then an
     * environment variable, then one database setting, then the packaged
     * default.
     *
     * @param db the settings store
     * @param cli the command-line value, or null
     * @return the address chosen
     */
    public static String configuredUrl(final Db db, final String cli) {
        // The environment and the database are read on every call.
        return configuredUrl(cli, System.getenv("BBTA_RELAY_URL"), db.get("relay.url", ""), DEFAULT_URL);
    }

    /**
     * Pure precedence helper: the first non-blank of CLI, then env, then
     * DB, then the packaged default. Split out so the order is testable
     * without the environment.
     */
    static String configuredUrl(final String cli, final String env, final String db,
                                final String packaged) {
        // Blank values at any level fall through; the chosen value is trimmed, the packaged
        // default is returned as given.
        for (final String s : new String[] {cli, env, db}) {
            if (s != null && !s.trim().isEmpty()) {
                return s.trim();
            }
        }
        return packaged;
    }

    /**
     * A sign-in happened: clear the revoke marker, start the link if it is
     * not running, and restart a link the relay stopped.
     */
    public synchronized void signedIn() {
        if (uri == null) {
            return;
        }
        // The marker is cleared before the state check, so the rearm thread cannot restart on the
        // old key as well.
        revokedKey = null;
        downLogged = false;
        if (!running) {
            start();
            return;
        }
        // Only the terminal states need a push here; the library retries the others on its own.
        final InterchangeClient.State cur = client.state();
        if (cur == InterchangeClient.State.REVOKED || cur == InterchangeClient.State.REPLACED) {
            // The terminal states do not reconnect by themselves.
            client.start();
        }
    }

    /**
     * Does not stop the link; it only forgets the stopped key and re-arms the info line.
     */
    public void signedOut() {
        // The next sign-in may bring a different key, so an old stop must not
        // block a later start.
        revokedKey = null;
        downLogged = false;
    }

    public boolean configured() {
        return uri != null;
    }

    /**
     * The badge state, mapped from the library's.
     *
     * @return the current state
     */
    public State state() {
        // After stop() the badge shows OFF whatever the library reports.
        if (client == null || !running) {
            return State.OFF;
        }
        return switch (client.state()) {
            case WAITING_FOR_LICENCE -> State.WAITING_FOR_SIGN_IN;
            case CONNECTING -> State.CONNECTING;
            case CONNECTED -> State.CONNECTED;
            case REVOKED -> State.REVOKED;
            case REPLACED -> State.REPLACED;
            // Any library state not listed here shows as OFF.
            default -> State.OFF;
        };
    }

    /**
     * Start the link, once, together with the thread that watches for a key
     * change after a revoke or replace.
     */
    public synchronized void start() {
        // Idempotent; after stop() a later start() works again, since running is false and rearm
        // is null.
        if (uri == null || running) {
            return;
        }
        // Set before the thread starts, so its loop does not exit at once.
        running = true;
        client.start();
        rearm = new Thread(this::watchKey, "bbta-relay-rearm");
        rearm.setDaemon(true);
        rearm.start();
        LOG.info("Relay link on, host {}", uri.getHost());
    }

    public synchronized void stop() {
        if (client == null) {
            return;
        }
        // Cleared first, so the rearm loop ends even if the interrupt lands outside the sleep.
        running = false;
        if (rearm != null) {
            rearm.interrupt();
            rearm = null;
        }
        client.close();
    }

    private Thread rearm;

    /**
     * Re-arm a link the relay stopped when a new key takes over. The library
     * stays down in those terminal states; this polls the session key and
     * starts the library again once the key differs from the one that was
     * stopped.
     */
    private void watchKey() {
        // Checks every 3 s, so a key change not reported through signedIn() restarts the link
        // within about 3 s.
        while (running) {
            try {
                Thread.sleep(3_000L);
            } catch (final InterruptedException e) {
                return;
            }
            // Read once, so a concurrent clear cannot change the value between the check and the
            // compare.
            final String was = revokedKey;
            final InterchangeClient.State st = client.state();
            if (was == null
                    || (st != InterchangeClient.State.REVOKED && st != InterchangeClient.State.REPLACED)) {
                continue;
            }
            final String now = session.key();
            // A null key, as when signed out, never counts as a change.
            if (now != null && !now.equals(was)) {
                revokedKey = null;
                client.start();
            }
        }
    }

    /** Send one frame to the phone through the library; a send that is not
     *  done is only logged at debug level. */
    void send(final String frame) {
        if (client == null) {
            return;
        }
        final InterchangeClient.Result r = client.send(frame);
        // Anything but SENT is only logged at debug; no retry is made here.
        if (r != InterchangeClient.Result.SENT) {
            LOG.debug("relay send not done: {}", r);
        }
    }
}
