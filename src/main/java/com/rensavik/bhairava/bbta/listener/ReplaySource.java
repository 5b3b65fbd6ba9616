package com.rensavik.bhairava.bbta.listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays back a dump that {@code BuildingSimulator --dump} wrote: lines of
 * {@code <epoch_ms> <src_ip>:<src_port> <dst_ip>:<dst_port> <HEX>}, {@code #} lines being comments.
 * Packets to or from a listened port are handed on, paced by their time stamps divided by the
 * speed; the run ends with the file.
 */
public final class ReplaySource implements PacketSource {
    private final String file;
    private final double speed;
    private volatile Set<Integer> ports;
    private volatile BufferedReader reader;

    /** Opens the dump now, so a missing file fails at start-up. Speed 0 plays without waiting. */
    public ReplaySource(String file, double speed, Set<Integer> ports) throws IOException {
        if (file == null) throw new IOException("no replay file given (--replay-file)");
        this.file = file;
        this.speed = speed;
        this.ports = new TreeSet<>(ports);
        this.reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
    }

    @Override
    public void run(Sink sink, AtomicBoolean stop) throws IOException {
        long firstStamp = -1;
        long startedAt = System.currentTimeMillis();
        int lineNumber = 0;
        BufferedReader in = reader;
        String line;
        while (!stop.get() && in != null && (line = in.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            long stamp;
            String[] from;
            String[] to;
            int sourcePort;
            int destinationPort;
            byte[] payload;
            try {
                stamp = Long.parseLong(f[0]);
                from = endpoint(f[1]);
                to = endpoint(f[2]);
                sourcePort = Integer.parseInt(from[1]);
                destinationPort = Integer.parseInt(to[1]);
                payload = Codec.unhex(f[3]);
            } catch (RuntimeException e) {
                // One bad line is not worth the rest of the dump.
                Log.info(file + ":" + lineNumber + ": not a replay line, skipped");
                continue;
            }
            if (!PcapSource.wanted(ports, sourcePort, destinationPort)) continue;
            if (firstStamp < 0) firstStamp = stamp;
            if (speed > 0 && !waitUntil(startedAt + (long) ((stamp - firstStamp) / speed), stop)) return;
            // The packet keeps the time it was recorded at, so replayed events carry the dump's
            // own times.
            sink.packet(stamp, from[0], sourcePort, to[0], destinationPort, payload);
        }
    }

    /** Sleeps until the given time in short steps; false when stopped first. */
    private static boolean waitUntil(long due, AtomicBoolean stop) {
        long wait;
        while (!stop.get() && (wait = due - System.currentTimeMillis()) > 0) {
            try {
                // Short steps, so a stop is seen soon even across a long gap in the dump.
                Thread.sleep(Math.min(wait, 250));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !stop.get();
    }

    /** "ip:port" split at its last colon. */
    private static String[] endpoint(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) throw new IllegalArgumentException("no port in " + text);
        return new String[]{text.substring(0, colon), text.substring(colon + 1)};
    }

    @Override
    public void setPorts(Set<Integer> newPorts) {
        this.ports = new TreeSet<>(newPorts);
    }

    @Override
    public List<Integer> ports() {
        return new ArrayList<>(ports);
    }

    @Override
    public void close() {
        BufferedReader in = reader;
        reader = null;
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            // closing a read-only file cannot lose anything
        }
    }
}
