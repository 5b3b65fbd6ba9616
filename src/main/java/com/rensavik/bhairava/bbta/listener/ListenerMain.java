/*
 * Starts the listener from its command line: parses and checks the options, opens the loopback
 * HTTP API, builds a packet source for the chosen mode, wraps it in a ListenerService, then prints
 * a READY line and waits. Each failure stage exits with its own code (usage 2, HTTP port 3,
 * capture unavailable 4, source 5), and every failure after the HTTP API opened stops it before
 * exiting. The main thread blocks on a latch that the HTTP API's stop callback releases. On
 * release it stops the service, pauses briefly, stops HTTP and exits 0.
 */
package com.rensavik.bhairava.bbta.listener;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/** The bbta-listener command line: a READY line on stdout once bound, the
 *  HTTP API on loopback, --mode replay and --mode pcap as developer modes. */
public final class ListenerMain {
    /**
     * Process exit codes, one per startup stage; unreadable network settings also use EXIT_USAGE.
     */
    static final int EXIT_USAGE = 2;
    static final int EXIT_HTTP_PORT = 3;
    static final int EXIT_CAPTURE_UNAVAILABLE = 4;
    static final int EXIT_SOURCE = 5;

    private ListenerMain() {
    }

    /** Watch stdin and stop the whole listener the moment the program that
     *  started this one goes away (its end is closed). */
    static void exitWhenStdinCloses() {
        // Reads stdin until end of stream (read returns -1) or an IOException, and treats either
        // as the parent having gone, ending the JVM with status 0.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (System.in.read() >= 0) {
                        // skip until the input ends
                    }
                } catch (final IOException ignored) {
                    // the input ended
                }
                Log.info("the program that started this listener is gone; stopping");
                System.exit(0);
            }
        }, "bbta-parent-watch");
        // A daemon thread, so this watcher alone never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }

    public static void main(final String[] args) {
        String mode = null;
        // Used only by socket mode, as the address the UDP socket source binds.
        String bind = "0.0.0.0";
        // A sorted set, so repeated --port/--ports options merge without duplicates: --ports 47810
        // --port 47808,47810 gives {47808, 47810}.
        final TreeSet<Integer> ports = new TreeSet<Integer>();
        String iface = null;
        String replayFile = null;
        double replaySpeed = 1.0;
        int httpPort = 47910;
        int buffer = 5000;
        boolean exitWithStdin = false;
        String stateDir = null;
        String registry = null;
        boolean captureOff = false;
        String connectorsFile = null;
        String networkSettings = null;
        String privateFolder = null;
        // Converted to milliseconds when the composite source is built: 30.0 becomes 30000.
        double privatePollSeconds = 30.0;
        // Insertion-ordered sets that drop repeated ids across several --exclude or --paused
        // options.
        final Set<String> excluded = new LinkedHashSet<String>();
        final Set<String> pausedNets = new LinkedHashSet<String>();
        // Help wins wherever it appears, even after other options, and exits 0 without
        // validating anything: it is looked for before any option is parsed.
        final List<String> given = Arrays.asList(args);
        // A bare list search, so a "-h" given as another option's value also triggers help.
        if (given.contains("--help") || given.contains("-h")) {
            System.err.println(usage());
            System.exit(0);
        }
        try {
            for (int i = 0; i < args.length; i++) {
                final String opt = args[i];
                // The only option without a value; every other option consumes the next argument.
                if ("--exit-with-stdin".equals(opt)) {
                    exitWithStdin = true;
                    continue;
                }
                // An option in last place with no value is a usage error; a following option word
                // is taken as the value, so "--mode --bind" sets mode to "--bind" and then fails
                // the mode check.
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("missing value for " + opt);
                }
                final String val = args[++i];
                if ("--mode".equals(opt)) {
                    mode = val;
                } else if ("--bind".equals(opt)) {
                    bind = val;
                } else if ("--port".equals(opt) || "--ports".equals(opt)) {
                    ports.addAll(PortList.parse(val));
                } else if ("--interface".equals(opt)) {
                    iface = val;
                } else if ("--replay-file".equals(opt)) {
                    replayFile = val;
                } else if ("--replay-speed".equals(opt)) {
                    // A malformed number throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so it lands in the usage handler and exits 2.
                    replaySpeed = Double.parseDouble(val);
                } else if ("--http-port".equals(opt)) {
                    httpPort = Integer.parseInt(val);
                } else if ("--state-dir".equals(opt)) {
                    stateDir = val;
                } else if ("--capture".equals(opt)) {
                    if (!"auto".equals(val) && !"off".equals(val)) {
                        throw new IllegalArgumentException("--capture must be auto or off");
                    }
                    captureOff = "off".equals(val);
                } else if ("--network-settings".equals(opt)) {
                    networkSettings = val;
                } else if ("--private-networks-dir".equals(opt)) {
                    privateFolder = val;
                } else if ("--private-poll-seconds".equals(opt)) {
                    privatePollSeconds = Double.parseDouble(val);
                } else if ("--exclude".equals(opt)) {
                    // Splits on commas and drops blank pieces: "a, ,b " yields "a" and "b".
                    for (final String t : val.split(",")) {
                        if (!t.trim().isEmpty()) {
                            excluded.add(t.trim());
                        }
                    }
                } else if ("--paused".equals(opt)) {
                    for (final String t : val.split(",")) {
                        if (!t.trim().isEmpty()) {
                            pausedNets.add(t.trim());
                        }
                    }
                } else if ("--connectors".equals(opt)) {
                    connectorsFile = val;
                } else if ("--protocol-registry".equals(opt)) {
                    registry = val;
                } else if ("--buffer".equals(opt)) {
                    buffer = Integer.parseInt(val);
                } else {
                    throw new IllegalArgumentException("unknown option " + opt);
                }
            }
            // Checked after the loop, so option order does not matter; a missing --mode (null)
            // fails here too.
            if (!"socket".equals(mode) && !"pcap".equals(mode) && !"replay".equals(mode)) {
                throw new IllegalArgumentException("--mode must be socket, pcap or replay");
            }
            // Socket mode may start with an empty port set; pcap and replay need at least one
            // port.
            if (ports.isEmpty() && !"socket".equals(mode)) {
                throw new IllegalArgumentException(
                        "no UDP port given: pass --ports LIST (for example --ports 47808 or --ports 47808,47810-47815); only socket mode can run without ports");
            }
            // Only these four values are range-checked; an HTTP port of 0 and a replay speed of 0
            // both pass.
            if (httpPort < 0 || httpPort > 65535 || buffer < 1 || replaySpeed < 0) {
                throw new IllegalArgumentException("value out of range");
            }
        } catch (final IllegalArgumentException e) {
            System.err.println("bbta-listener: " + e.getMessage());
            System.err.println(usage());
            System.exit(EXIT_USAGE);
            // Unreachable after exit, but it lets the Java definite-assignment rules see that
            // later code runs only with valid options.
            return;
        }

        final HttpApi http;
        try {
            // The HTTP API is opened before any packet source, so a busy port fails with exit 3
            // before capture resources are touched.
            http = new HttpApi(httpPort);
        } catch (final BindException e) {
            System.err.println("bbta-listener: HTTP port " + httpPort + " on 127.0.0.1 is in use");
            System.exit(EXIT_HTTP_PORT);
            return;
        } catch (final IOException e) {
            System.err.println("bbta-listener: cannot open HTTP port " + httpPort + ": " + e);
            System.exit(EXIT_HTTP_PORT);
            return;
        }

        final PacketSource src;
        try {
            if ("socket".equals(mode)) {
                // The excluded / paused lists fold into the network
                // settings; the settings file (when given) overrides them below.
                final NetworkSettings settings = new NetworkSettings();
                // Flags are applied first: excluded ids are disabled and paused ids paused.
                for (final String id : excluded) {
                    settings.setEnabled(id, false);
                }
                for (final String id : pausedNets) {
                    settings.setPaused(id, true);
                }
                if (networkSettings != null) {
                    try {
                        // Loaded after the flags, so entries in the file replace what the flags
                        // set for the same ids.
                        settings.load(new File(networkSettings));
                    } catch (final IOException e) {
                        // A missing or non-object file is unreadable settings (exit 2), not a source failure.
                        throw new IllegalArgumentException(e.getMessage(), e);
                    }
                }
                // Socket mode combines the UDP socket source on the bind address and ports with
                // networks found in the private networks folder, polled every privatePollSeconds,
                // under these settings.
                src = new CompositeSource(
                        new SocketSource(bind, ports),
                        ports,
                        new PrivateNetworks(PrivateNetworks.folder(privateFolder)),
                        settings,
                        (long) (privatePollSeconds * 1000.0));
            } else if ("pcap".equals(mode)) {
                src = new PcapSource(iface, ports);
            } else {
                src = new ReplaySource(replayFile, replaySpeed, ports);
            }
        } catch (final IllegalArgumentException e) {
            // Malformed network settings are reported in plain words.
            System.err.println("bbta-listener: the network settings were not understood: " + e.getMessage());
            // Each failure here releases the already open HTTP port before exiting.
            http.stop();
            System.exit(EXIT_USAGE);
            return;
        } catch (final CaptureUnavailableException e) {
            System.err.println("bbta-listener: capture unavailable: " + e.getMessage());
            http.stop();
            System.exit(EXIT_CAPTURE_UNAVAILABLE);
            return;
        } catch (final IOException e) {
            System.err.println("bbta-listener: cannot open the " + mode + " source: " + e.getMessage());
            http.stop();
            System.exit(EXIT_SOURCE);
            return;
        }

        final ListenerService service = new ListenerService(mode, src, buffer,
                registry == null ? null : new File(registry));
        if (stateDir != null) {
            service.setStateDir(new File(stateDir));
        }
        // Released only by the stop callback given to the HTTP API; the main thread waits on it
        // below.
        final CountDownLatch stopped = new CountDownLatch(1);
        http.start(service, new Runnable() {
            public void run() {
                stopped.countDown();
            }
        });
        // Stored pause and exclude lists are applied before capture starts, and the join callbacks
        // are set before the source's first look can join a private network.
        service.useNetworks();
        service.start();
        // With --capture auto, capture starts in socket and pcap modes; replay mode never starts
        // it here, and the first argument is true only in socket mode.
        if (!captureOff && !"replay".equals(mode)) {
            service.startCapture("socket".equals(mode), true);
        }

        if (connectorsFile != null) {
            try {
                final Object root = Json.parse(new String(Files.readAllBytes(
                        new File(connectorsFile).toPath()), StandardCharsets.UTF_8));
                // Accepts either an object holding a "connectors" list or a bare list at the root.
                final Object list = root instanceof Map ? ((Map<?, ?>) root).get("connectors") : root;
                for (final Object o : (List<?>) list) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> spec = (Map<String, Object>) o;
                    Log.info("connector " + service.addConnector(spec));
                }
            } catch (final IOException | RuntimeException e) {
                Log.info("the connectors file was not read: " + e);
            }
        }

        // Printed only after the HTTP API, capture and connectors are set up, and flushed so a
        // parent reading the pipe sees it at once; the udp field shows the service's ports.
        System.out.println("BBTA-LISTENER READY http=" + http.port()
                + " udp=" + PortList.format(service.ports()) + " mode=" + mode);
        System.out.flush();

        if (exitWithStdin) {
            // Started after READY, so the parent has already received the line when stdin closing
            // becomes a stop signal.
            exitWhenStdinCloses();
        }
        Log.info("listening (" + mode + "), HTTP API on 127.0.0.1:" + http.port());

        try {
            stopped.await();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag and continues into the normal shutdown path.
            Thread.currentThread().interrupt();
        }
        Log.info("stop requested");
        // Shutdown order: service first, then a 200 ms pause, then the HTTP API, so a stop request
        // can still get its response.
        service.stop();
        // Give in-flight work and the HTTP response a moment before closing.
        try {
            Thread.sleep(200);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop();
        System.exit(0);
    }

    private static String usage() {
        return "usage: java -jar bbta-listener.jar --mode socket [--bind 0.0.0.0]"
                + " [--network-settings FILE] [--private-networks-dir DIR]"
                + " [--exclude IDS] [--paused IDS]"
                + " [--interface NAME] [--http-port 47910]"
                + " [--buffer 5000] [--capture auto|off]\n"
                + "       developer modes: --mode replay --replay-file FILE"
                + " [--replay-speed 1.0] --ports LIST, --mode pcap --ports LIST";
    }
}
