package com.rensavik.bhairava.bbta.listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The datagrams of one joined private network: what arrives at the listener's address there on
 * the listened UDP ports goes to the sink, and datagrams for the network's hosts go out through
 * its endpoint.
 */
public final class PrivateSource {
    private final PrivateNetwork network;
    private volatile TreeSet<Integer> ports;

    /** Asks the endpoint to hear the ports at once; a refusal closes the network and throws. */
    public PrivateSource(PrivateNetwork network, Set<Integer> ports) throws IOException {
        this.network = network;
        this.ports = new TreeSet<>(ports);
        try {
            network.ports(this.ports);
        } catch (IOException e) {
            // The caller keeps no hold of a network whose source failed, so it is closed here.
            network.close();
            throw e;
        }
    }

    public PrivateNetwork network() {
        return network;
    }

    /**
     * Hands the network's datagrams to the sink until the network drops or {@code stop} is set.
     */
    public void run(PacketSource.Sink sink, AtomicBoolean stop) throws IOException {
        network.onDatagram(sink);
        try {
            network.await(stop);
        } finally {
            network.onDatagram(null);
        }
        // The caller forgets this source once run returns, so a stop also ends the link.
        if (!network.down()) network.close();
    }

    /** Changes the ports heard; the old ones stay when the endpoint refuses. */
    public void setPorts(Set<Integer> wanted) throws IOException {
        TreeSet<Integer> next = new TreeSet<>(wanted);
        network.ports(next);
        ports = next;
    }

    /**
     * Sends from {@code fromPort} when it is heard, else from the lowest port heard, else from a
     * port the endpoint picks (0); returns the port asked for.
     */
    public int send(Integer fromPort, InetSocketAddress to, byte[] payload) throws IOException {
        TreeSet<Integer> heard = ports;
        int from = fromPort != null && heard.contains(fromPort) ? fromPort
                : heard.isEmpty() ? 0 : heard.first();
        network.send(from, to.getHostString(), to.getPort(), payload);
        return from;
    }

    public void close() {
        network.close();
    }
}
