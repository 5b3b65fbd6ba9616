package com.rensavik.bhairava.bbta.listener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads UDP packets off a network interface, then keeps the ones to or from a port on the
 * listener's own port list. Everything else is discarded in memory.
 */
public final class PcapSource implements PacketSource {
    private final PcapNative capture;
    /**
     * This set is replaced whole and never changed in place, so the capture thread always reads
     * one consistent set.
     */
    private volatile Set<Integer> ports;

    public PcapSource(String interfaceName, Set<Integer> ports) throws CaptureUnavailableException {
        // Copied so that later changes to the caller's set do not reach the capture loop.
        this.ports = new TreeSet<>(ports);
        this.capture = openCapture(interfaceName);
    }

    /** Opens the capture library, looking for Npcap first on Windows. */
    static PcapNative openCapture(String interfaceName) throws CaptureUnavailableException {
        String libraryDir = null;
        if (isWindows()) {
            // Npcap puts wpcap.dll in System32\Npcap, and that folder must be added to the search
            // path explicitly.
            libraryDir = findNpcap();
            if (libraryDir == null) {
                throw new CaptureUnavailableException("pcap mode needs Npcap installed on this machine "
                        + "(wpcap.dll was not found under System32\\Npcap or System32). "
                        + "Install Npcap, or use --mode socket.");
            }
        }
        try {
            return PcapNative.open(libraryDir, interfaceName);
        } catch (LinkageError e) {
            throw new CaptureUnavailableException("pcap mode could not load the capture library: " + e
                    + " (lib/jna-4.5.2.jar must sit beside bbta-listener.jar "
                    + "and Npcap or libpcap must be installed)");
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** The folder holding wpcap.dll, or null. Npcap's own folder is preferred. */
    static String findNpcap() {
        String root = System.getenv("SystemRoot");
        if (root == null) {
            root = "C:\\Windows";
        }
        String[] folders = {root + "\\System32\\Npcap", root + "\\System32"};
        for (String folder : folders) {
            if (new File(folder, "wpcap.dll").isFile()) {
                return folder;
            }
        }
        return null;
    }

    /** True when either end of the flow is a port on the list. */
    static boolean wanted(Set<Integer> ports, int sourcePort, Integer destinationPort) {
        // When the destination port is null, only the source port is checked.
        return (destinationPort != null && ports.contains(destinationPort))
                || ports.contains(sourcePort);
    }

    /** Parses one link-layer frame and hands a matching datagram to the sink. */
    public static boolean deliver(byte[] frame, int linkType, Set<Integer> ports, long receivedAt,
            Sink sink) {
        FrameParser.Datagram datagram = FrameParser.parse(frame, linkType, 0);
        // A null datagram counts as not wanted, and nothing reaches the sink.
        if (datagram == null || !wanted(ports, datagram.sourcePort, datagram.destinationPort)) {
            return false;
        }
        sink.packet(receivedAt, datagram.sourceIp, datagram.sourcePort,
                datagram.destinationIp, datagram.destinationPort, datagram.payload);
        return true;
    }

    @Override
    public List<Integer> ports() {
        return new ArrayList<>(ports);
    }

    @Override
    public void setPorts(Set<Integer> newPorts) {
        this.ports = new TreeSet<>(newPorts);
    }

    @Override
    public void run(Sink sink, AtomicBoolean stop) throws IOException {
        int linkType = capture.linkType();
        while (!stop.get()) {
            byte[] frame = capture.next();
            if (frame != null) {
                // ports is read for each frame, so setPorts takes effect from the next frame. Null
                // frames, such as timeouts, just loop back to the stop check.
                deliver(frame, linkType, ports, System.currentTimeMillis(), sink);
            }
        }
    }

    @Override
    public void close() {
        capture.close();
    }
}
