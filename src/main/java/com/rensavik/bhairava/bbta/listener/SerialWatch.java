package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.CanFrames;
import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.Identification;
import com.rensavik.bhairava.bbta.listener.protocol.Protocol;
import com.rensavik.bhairava.bbta.listener.protocol.ProtocolIdentifier;
import com.rensavik.bhairava.bbta.listener.protocol.SerialFramer;
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans the computer's serial ports for a cable connection speaking the car
 * protocols; when it finds one, reading follows it on its own.
 *
 * <p>Scanning is listening. Each port gets its own watcher, the watcher opens
 * the port at each candidate setting, frames what arrives with a
 * {@link SerialFramer}, and identifies the result with a
 * {@link ProtocolIdentifier}. Recognised frames go to the sink. On the second
 * round over the settings, unrecognised traffic that looks deliberate is
 * passed on as well, marked as another protocol.
 */
public final class SerialWatch {
    /** One candidate serial setting. */
    public static final class Setting {
        public final int baud;
        public final char parity;

        public Setting(final int baud, final char parity) {
            this.baud = baud;
            this.parity = parity;
        }

        @Override
        public String toString() {
            // Prints as baud, 8 data bits, parity, 1 stop bit, e.g. new Setting(9600, 'E') gives
            // "9600 8E1".
            return baud + " 8" + parity + "1";
        }
    }

    /** The settings tried, in order. */
    public static final List<Setting> COMMON = Collections.unmodifiableList(Arrays.asList(
            new Setting(4800, 'N'), new Setting(38400, 'N'), new Setting(9600, 'N'), new Setting(9600, 'E'),
            new Setting(19200, 'N'), new Setting(19200, 'E'), new Setting(115200, 'N'), new Setting(57600, 'N')));

    /** One byte line with a read timeout. */
    public interface Line {
        /**
         * Reads what is available into the buffer and returns the count
         * (possibly zero).
         *
         * @throws IOException when the line is gone
         */
        int read(byte[] into, int timeoutMs) throws IOException;

        void close();
    }

    /** What scanning needs from the system: the ports and how to open them. */
    public interface Driver {
        /** Names of the candidate serial ports. */
        List<String> ports() throws IOException;

        /** Opens a port at a setting. */
        Line open(String name, Setting setting) throws IOException;
    }

    /** Where identified cable traffic goes. */
    public interface Sink {
        void serial(Capture capture);
    }

    private final Driver driver;
    private final Sink sink;
    private final List<Setting> settings;
    private final long dwellMs;
    private final long idleMs;
    private final long pauseMs;
    private final long gapMs;
    private final long pollMs;
    /**
     * Port name to its worker thread. The manager and the workers both touch it, so it has to be a
     * concurrent map.
     */
    private final Map<String, Thread> workers = new ConcurrentHashMap<String, Thread>();
    /**
     * Port name to the display name of the protocol locked on that port. A port has an entry only
     * while its worker holds a lock.
     */
    private final Map<String, String> found = new ConcurrentHashMap<String, String>();
    /**
     * Replaced as a whole on each scan and never changed in place, so workers reading it through
     * gone() see either the old list or the new one.
     */
    private volatile List<String> present = new ArrayList<String>();
    private volatile boolean stop;
    private volatile String state = "starting";
    private volatile String message = "";
    private Thread manager;

    public SerialWatch(final Driver driver, final Sink sink, final List<Setting> settings,
            final long dwellMs, final long idleMs, final long pauseMs, final long gapMs, final long pollMs) {
        this.driver = driver;
        this.sink = sink;
        this.settings = settings;
        this.dwellMs = dwellMs;
        this.idleMs = idleMs;
        this.pauseMs = pauseMs;
        this.gapMs = gapMs;
        this.pollMs = pollMs;
    }

    /** A watcher over the real system ports and the common settings. */
    public static SerialWatch standard(final Sink sink) {
        try {
            // The standard timings. Each setting gets 6 s to show recognised traffic, and a locked
            // line is dropped after 2 min without a hit. A port with no match rests 1 min before
            // sweeping again. Reads wait 30 ms, and ports are rescanned every 5 s. One full sweep
            // is at most 2 rounds × 8 settings × 6 s = 96 s.
            return new SerialWatch(new JSerialDriver(), sink, COMMON, 6000, 120000, 60000, 30, 5000);
        } catch (Throwable notAvailable) {
            final SerialWatch watch = new SerialWatch(null, sink, COMMON, 6000, 120000, 60000, 30, 5000);
            watch.state = "unavailable";
            watch.message = "cable listening is not available: " + notAvailable;
            return watch;
        }
    }

    public synchronized void start() {
        // A second start is a no-op, and without a driver nothing ever runs.
        if (manager != null || driver == null) {
            return;
        }
        manager = new Thread(new Runnable() {
            public void run() {
                while (!stop) {
                    scan();
                    sleep(pollMs);
                }
            }
        }, "bbta-serial-watch");
        manager.setDaemon(true);
        manager.start();
    }

    public void stop() {
        // The flag is set before interrupting, so a woken thread always finds stop already true.
        stop = true;
        final Thread m = manager;
        if (m != null) {
            m.interrupt();
        }
        for (final Thread t : workers.values()) {
            t.interrupt();
        }
    }

    /** One pass: start a watcher for every port there isn't one on. */
    void scan() {
        final List<String> ports;
        try {
            ports = driver.ports();
        } catch (IOException | RuntimeException | LinkageError failed) {
            state = "unavailable";
            message = String.valueOf(failed.getMessage());
            return;
        }
        // Published before any worker starts, so a new worker's first gone() check finds its own
        // port.
        present = ports;
        for (final String port : ports) {
            final Thread t = workers.get(port);
            // Only a missing or dead worker is replaced, so a port that vanished and came back
            // gets a fresh one.
            if (t != null && t.isAlive()) {
                continue;
            }
            final String name = port;
            final Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        work(name);
                    } finally {
                        // In finally, so status() never reports a port whose worker has exited,
                        // even after an exception.
                        workers.remove(name);
                        found.remove(name);
                    }
                }
            }, "bbta-serial-" + port);
            worker.setDaemon(true);
            // Stored before start(), so the worker's own removal always comes after this put.
            workers.put(port, worker);
            worker.start();
        }
        // Any locked port makes the state "found". No ports at all is "no_cable".
        state = ports.isEmpty() ? "no_cable" : (found.isEmpty() ? "searching" : "found");
        message = "";
    }

    private void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so gone() sees it and the calling loop ends.
            Thread.currentThread().interrupt();
        }
    }

    private boolean gone(final String port) {
        // A port counts as gone on stop, on interrupt, or when the last scan did not list it.
        return stop || Thread.currentThread().isInterrupted() || !present.contains(port);
    }

    /** Tries every setting for a port forever, until it leaves. */
    void work(final String port) {
        final ProtocolIdentifier identifier = new ProtocolIdentifier();
        // Each sweep makes two rounds over the settings. After a match the sweep restarts at once
        // when listening ends; after no match the port pauses first.
        while (!gone(port)) {
            boolean matched = false;
            for (int pass = 0; pass < 2 && !matched; pass++) {
                for (final Setting setting : settings) {
                    if (gone(port)) {
                        return;
                    }
                    final Line line;
                    final boolean other;
                    try {
                        line = driver.open(port, setting);
                        // Unknown traffic is accepted only in the second round, so every setting
                        // first gets a chance with recognised protocols alone.
                        other = pass == 1;
                    } catch (IOException | RuntimeException couldNotOpen) {
                        // A port that cannot be opened ends both rounds.
                        pass = 2;
                        break;
                    }
                    try {
                        matched = listen(port, setting, line, identifier, other);
                    } finally {
                        // The line is closed even when listen throws, for example from the sink.
                        line.close();
                    }
                    if (matched) {
                        break;
                    }
                }
            }
            if (!matched) {
                final long until = System.currentTimeMillis() + pauseMs;
                while (!gone(port) && System.currentTimeMillis() < until) {
                    // Sleeps in steps of at most 200 ms, so stop or removal ends the pause within
                    // about that long.
                    sleep(Math.min(200, pauseMs));
                }
            }
        }
    }

    /** How often a binary shape must be seen before unknown traffic counts. */
    static final int OTHER_REPEATS = 4;

    /**
     * Whether a leftover piece looks like a deliberate device speaking,
     * rather than line noise. Printable text counts when it holds a digit.
     * Binary pieces are grouped by shape (length and first two bytes); a
     * shape counts once it has been seen often enough and its content has
     * changed at least once.
     */
    private static boolean worthWorkingOut(final byte[] piece, final Map<Integer, int[]> shapes) {
        // Pieces under 4 bytes never count.
        if (piece.length < 4) {
            return false;
        }
        boolean text = true;
        boolean digit = false;
        for (final byte raw : piece) {
            final int b = raw & 0xff;
            // Text means printable ASCII plus CR, LF and TAB.
            text &= b >= 32 && b < 127 || b == '\r' || b == '\n' || b == '\t';
            digit |= b >= '0' && b <= '9';
        }
        if (text) {
            // Text with a digit counts at once, without the repeat rule.
            return digit;
        }
        // Packs the length above the first two bytes, e.g. 8 bytes starting 0x55 0xAA gives
        // 0x855AA.
        final int shape = piece.length << 16 | (piece[0] & 0xff) << 8 | (piece[1] & 0xff);
        int[] seen = shapes.get(shape);
        final int content = Arrays.hashCode(piece);
        if (seen == null) {
            // Once more than 64 shapes are held, all counts start over, so varied noise cannot
            // grow the map.
            if (shapes.size() > 64) {
                shapes.clear();
            }
            // Holds the count, the hash of the first piece seen and a changed flag.
            seen = new int[]{0, content, 0};
            shapes.put(shape, seen);
        }
        seen[0]++;
        // The flag sticks once any piece of this shape hashes differently from the first, so
        // identical repeats alone never count.
        seen[2] |= content != seen[1] ? 1 : 0;
        return seen[0] >= OTHER_REPEATS && seen[2] != 0;
    }

    /**
     * The frame-and-identify loop on one open line. Returns whether it found
     * traffic worth keeping at this setting. When other is set, unrecognised
     * leftovers that look deliberate are passed on as well, marked as another
     * protocol and left to the default reader.
     */
    private boolean listen(final String port, final Setting setting, final Line line,
            final ProtocolIdentifier identifier, final boolean other) {
        // Shape counts are per call, so they never carry over between settings or rounds.
        final Map<Integer, int[]> shapes = new HashMap<Integer, int[]>();
        final SerialFramer framer = new SerialFramer();
        final byte[] buffer = new byte[512];
        final long started = System.currentTimeMillis();
        long lastHit = 0;
        boolean locked = false;
        while (!gone(port)) {
            final long now = System.currentTimeMillis();
            // An unlocked line has dwellMs to produce a hit. A locked line stays until idleMs
            // passes without one.
            if (!locked && now - started > dwellMs) {
                return false;
            }
            if (locked && now - lastHit > idleMs) {
                found.remove(port);
                return false;
            }
            final List<byte[]> frames;
            byte[] unclaimed = null;
            try {
                final int n = line.read(buffer, (int) gapMs);
                // A read of zero bytes is treated as a gap, which lets the framer close a pending
                // frame.
                frames = n > 0 ? framer.feed(buffer, n) : framer.gap();
                // A quiet line settles a stray fragment to the leftovers, so
                // this loop can claim what the framer could not.
                unclaimed = n > 0 ? null : framer.unclaimed();
            } catch (IOException gone) {
                found.remove(port);
                // The line was lost. If it had locked, returning true restarts the sweep without
                // the pause.
                return locked;
            }
            // The settled leftover is offered to the identifier along with the frames.
            final List<byte[]> all = unclaimed == null ? frames : new ArrayList<byte[]>(frames);
            if (unclaimed != null) {
                all.add(unclaimed);
            }
            for (final byte[] frame : all) {
                // CAN decoding is tried first; anything it does not take is offered as a plain
                // serial capture.
                final Capture capture = CanFrames.fromSerial(frame, port, System.currentTimeMillis());
                final Capture claimed = capture != null ? capture
                        : Capture.serial(frame, port, System.currentTimeMillis());
                final Identification id = identifier.identify(claimed);
                if (!id.known()) {
                    continue;
                }
                // An identified leftover is no longer unclaimed, so it is not also passed on as
                // another protocol.
                unclaimed = frame == unclaimed ? null : unclaimed;
                lastHit = System.currentTimeMillis();
                if (!locked) {
                    locked = true;
                    Log.info("cable connection found on " + port + " (" + id.protocol.displayName
                            + ", " + setting + ")");
                }
                found.put(port, id.protocol.displayName);
                // The sink runs on this worker thread.
                sink.serial(claimed);
            }
            if (unclaimed != null && other && worthWorkingOut(unclaimed, shapes)) {
                lastHit = System.currentTimeMillis();
                if (!locked) {
                    locked = true;
                    Log.info("cable traffic of no known protocol found on " + port + " ("
                            + setting + "), left to the default reader");
                }
                found.put(port, Protocol.OTHER.displayName);
                sink.serial(Capture.serial(unclaimed, port, System.currentTimeMillis()));
            }
        }
        return locked;
    }

    /** The state for the page: whether a cable is out there and talking. */
    public Map<String, Object> status() {
        final Map<String, Object> out = new LinkedHashMap<String, Object>();
        // A locked port overrides the state string, which is only updated once per poll.
        out.put("state", found.isEmpty() ? state : "found");
        out.put("message", message);
        out.put("found", !found.isEmpty());
        out.put("connections", found.size());
        return out;
    }

    /** jSerialComm as the driver; resolved lazily so a missing library only disables this. */
    static final class JSerialDriver implements Driver {
        public List<String> ports() {
            return PortKinds.namesOf(PortKinds.list(), "serial");
        }

        public Line open(final String name, final Setting setting) throws IOException {
            final SerialPort p = SerialPort.getCommPort(name);
            // Only 'E' gives even parity; any other character opens with none.
            p.setComPortParameters(setting.baud, 8, 1, setting.parity == 'E' ? SerialPort.EVEN_PARITY
                    : SerialPort.NO_PARITY);
            // Reads wait at most 30 ms, the same as the standard gap.
            p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 30, 0);
            if (!p.openPort()) {
                throw new IOException("port " + name + " is in use or cannot be opened");
            }
            return new Line() {
                public int read(final byte[] into, final int timeoutMs) throws IOException {
                    if (!p.isOpen()) {
                        throw new IOException("port closed");
                    }
                    final int n = p.readBytes(into, into.length);
                    // A negative count from readBytes is reported as nothing read. A closed port
                    // is caught by the isOpen check above.
                    return n < 0 ? 0 : n;
                }

                public void close() {
                    p.closePort();
                }
            };
        }
    }
}
