package com.rensavik.bhairava.bbta.listener;

import com.sun.jna.Platform;

import com.rensavik.bhairava.bbta.listener.protocol.CaptureFrames;
import com.rensavik.bhairava.bbta.listener.protocol.OwnTraffic;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Captures whole frames of every kind on every network interface, for the protocols to decode:
 * libpcap on Linux and macOS, Npcap on Windows or, without it, Windows' own raw sockets. The
 * app's own loopback HTTP and a frame seen a second time on another interface are kept out.
 */
final class RawCapture {

    /** Where each captured frame goes, with its link type and capture time. */
    interface FrameSink {
        void frame(byte[] frame, int linkType, long at);
    }

    /** How long a frame's identity is remembered to drop its copies from other interfaces. */
    static final long DUPLICATE_MS = 1000;
    /** At most this many identities are remembered. */
    static final int REMEMBERED = 4096;
    /** Capture devices that carry no network traffic of their own (pseudo-devices, monitors). */
    private static final String[] NOT_NETWORKS = {"nflog", "nfqueue", "dbus", "usbmon", "bluetooth"};

    /** One open capture: a pcap handle or a Windows raw socket. */
    private interface Reader {
        byte[] next() throws IOException;

        void close();
    }

    private final FrameSink sink;
    private final OwnTraffic own = new OwnTraffic();
    private final Map<ByteBuffer, Long> recent = new LinkedHashMap<ByteBuffer, Long>(256, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<ByteBuffer, Long> eldest) {
            return size() > REMEMBERED;
        }
    };
    /** The captures open now; a reader whose capture leaves this list stops and closes it. */
    private final List<Reader> readers = new CopyOnWriteArrayList<>();
    private volatile boolean loopback;
    private volatile boolean running;
    private volatile String state = "stopped";
    private volatile String message = "";

    private RawCapture(FrameSink sink) {
        this.sink = sink;
    }

    /** The capture of this platform, handing frames to {@code sink}. */
    static RawCapture standard(FrameSink sink) {
        return new RawCapture(sink);
    }

    /** Whether loopback interfaces are captured too; takes effect at the next start or check. */
    void loopback(boolean on) {
        loopback = on;
    }

    /** Opens every interface it can and starts reading; the status tells how it went. */
    synchronized void start() {
        if (running) return;
        running = true;
        open();
    }

    /** Tries again: closes what is open and opens the interfaces as they are now. */
    synchronized void check() {
        if (!running) return;
        closeAll();
        open();
    }

    synchronized void stop() {
        running = false;
        closeAll();
        state = "stopped";
        message = "";
    }

    /** {@code state} (capturing, unavailable, stopped) and a {@code message} in plain words. */
    Map<String, Object> status() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", state);
        out.put("message", message);
        return out;
    }

    private void open() {
        List<String> opened = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        try {
            String npcap = Platform.isWindows() ? PcapSource.findNpcap() : null;
            if (Platform.isWindows() && npcap == null) openWindows(opened, failed);
            else openPcap(npcap, opened, failed);
        } catch (CaptureUnavailableException e) {
            failed.add(e.getMessage());
        } catch (LinkageError e) {
            failed.add("the capture library could not be loaded (" + e.getMessage()
                    + "); install libpcap, or Npcap on Windows");
        }
        state = opened.isEmpty() ? "unavailable" : "capturing";
        // Interfaces that are down or refused only matter when nothing could be opened; the log
        // keeps them either way.
        message = !opened.isEmpty() ? "capturing on " + String.join(", ", opened)
                : failed.isEmpty() ? "no network interface to capture on" : String.join("; ", failed);
        Log.info("network capture: " + message
                + (opened.isEmpty() || failed.isEmpty() ? "" : "; not on: " + String.join("; ", failed)));
    }

    private void openPcap(String libraryDir, List<String> opened, List<String> failed)
            throws CaptureUnavailableException {
        for (PcapNative.Device d : PcapNative.devices(libraryDir)) {
            if (notNetwork(d.name) || (d.loopback ? !loopback : !d.active)) continue;
            try {
                PcapNative p = PcapNative.openRaw(libraryDir, d.name);
                int linkType = p.linkType();
                read(d.name, linkType, new Reader() {
                    public byte[] next() throws IOException { return p.next(); }

                    public void close() { p.close(); }
                });
                opened.add(d.name);
            } catch (CaptureUnavailableException e) {
                failed.add(e.getMessage());
            }
        }
    }

    /** Without Npcap: one receive-all raw socket per IPv4 address; it sees IP datagrams. */
    private void openWindows(List<String> opened, List<String> failed) {
        List<NetworkInterface> all;
        try {
            all = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            failed.add("cannot list network interfaces: " + e.getMessage());
            return;
        }
        for (NetworkInterface nif : all) {
            try {
                if (!nif.isUp() || (nif.isLoopback() && !loopback)) continue;
            } catch (SocketException e) {
                continue;
            }
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (!(a instanceof Inet4Address)) continue;
                try {
                    WinNative.RawSocket s = new WinNative.RawSocket(a.getAddress());
                    read(a.getHostAddress(), CaptureFrames.LINK_RAW, new Reader() {
                        public byte[] next() throws IOException { return s.next(); }

                        public void close() { s.close(); }
                    });
                    opened.add(a.getHostAddress());
                } catch (WinNative.RawException e) {
                    failed.add(a.getHostAddress() + ": " + (e.code == WinNative.WSAEACCES
                            ? "raw capture needs the listener to run as administrator, or Npcap"
                            : e.getMessage() + " (code " + e.code + ")"));
                } catch (LinkageError e) {
                    failed.add(a.getHostAddress() + ": " + e.getMessage());
                }
            }
        }
    }

    /** Reads one capture on its own thread until it is closed. */
    private void read(String name, int linkType, Reader reader) {
        readers.add(reader);
        Thread t = new Thread(() -> {
            try {
                // next() gives null at each 250 ms read timeout, so a stop is seen soon.
                while (running && readers.contains(reader)) {
                    byte[] frame = reader.next();
                    if (frame != null && keep(frame, linkType)) sink.frame(frame, linkType, System.currentTimeMillis());
                }
            } catch (IOException | RuntimeException e) {
                if (running) Log.info("network capture on " + name + " ended: " + e.getMessage());
            } finally {
                // Closed here, by the thread that reads it: a pcap handle must not be freed while
                // another thread is inside a read on it.
                readers.remove(reader);
                reader.close();
            }
        }, "bbta-raw-capture-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** False for the app's own loopback HTTP and for a copy of a frame just seen elsewhere. */
    private boolean keep(byte[] frame, int linkType) {
        synchronized (recent) {
            if (own.skip(frame, linkType)) return false;
            byte[] identity = CaptureFrames.identity(frame, linkType);
            // Frames that are no datagram (ARP, raw ethernet) have no identity and always pass.
            if (identity == null) return true;
            long now = System.currentTimeMillis();
            Long seen = recent.put(ByteBuffer.wrap(identity), now);
            return seen == null || now - seen > DUPLICATE_MS;
        }
    }

    /** Lets every reader go; each closes its capture at its next read timeout. */
    private void closeAll() {
        readers.clear();
    }

    private static boolean notNetwork(String device) {
        // "any" merges every other interface, so it would only bring copies.
        if ("any".equals(device)) return true;
        for (String n : NOT_NETWORKS) if (device.startsWith(n)) return true;
        return false;
    }
}
