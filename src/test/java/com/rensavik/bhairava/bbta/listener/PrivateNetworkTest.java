package com.rensavik.bhairava.bbta.listener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The listener's side of a private network against the stand-in endpoint, all on loopback. */
@Timeout(60)
class PrivateNetworkTest {
    private static final String SUBNET = "127.77.1.0/24";
    private static final String HOST = "127.77.1.5";

    @TempDir
    Path offers;
    private Process endpoint;

    @BeforeEach
    void startEndpoint() throws Exception {
        endpoint = ListenerProcess.privateEndpoint(offers.toString(), "--id", "lab", "--name", "Lab net", "--subnet", SUBNET);
    }

    @AfterEach
    void stopEndpoint() throws Exception {
        endpoint.destroy();
        endpoint.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void joinsHearsSendsAndStreams() throws Exception {
        List<Map<String, Object>> found = new PrivateNetworks(offers.toFile()).discover();
        assertEquals(1, found.size());
        Map<String, Object> offer = found.get(0);
        assertEquals(SUBNET, offer.get("subnet"));
        String up = String.valueOf(offer.get("endpoint"));
        int colon = up.lastIndexOf(':');
        assertThrows(IOException.class, () -> PrivateNetwork.join(up.substring(0, colon),
                Integer.parseInt(up.substring(colon + 1)), "nosuch", 3000));

        PrivateNetwork net = PrivateNetwork.join(up.substring(0, colon), Integer.parseInt(up.substring(colon + 1)), "lab", 3000);
        assertEquals("Lab net", net.lease().name);
        String ip = net.lease().ip;
        int port;
        try (DatagramSocket free = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            port = free.getLocalPort();
        }
        PrivateSource source = new PrivateSource(net, Set.of(port));
        BlockingQueue<Object[]> got = new ArrayBlockingQueue<>(10);
        AtomicBoolean stop = new AtomicBoolean();
        Thread runner = new Thread(() -> {
            try {
                source.run((at, src, sport, dst, dport, payload) -> got.add(new Object[] {src, dport, payload}), stop);
            } catch (IOException e) {
                got.add(new Object[] {e});
            }
        });
        runner.start();
        try (DatagramSocket host = new DatagramSocket(new InetSocketAddress(HOST, 0))) {
            host.setSoTimeout(5000);
            // Heard: a datagram from a host of the network to the listener's lease.
            host.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, new InetSocketAddress(ip, port)));
            Object[] in = got.poll(5, TimeUnit.SECONDS);
            assertNotNull(in);
            assertEquals(HOST, in[0]);
            assertEquals(port, in[1]);
            assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) in[2]);
            // Sent: out of the lease address and the heard port.
            assertEquals(port, source.send(null, new InetSocketAddress(HOST, host.getLocalPort()), new byte[] {9}));
            DatagramPacket p = new DatagramPacket(new byte[10], 10);
            host.receive(p);
            assertEquals(ip + ":" + port, p.getAddress().getHostAddress() + ":" + p.getPort());
        }

        // A stream to a host of the network, with the mirror on so its bytes are heard as well.
        BlockingQueue<String> mirrored = new ArrayBlockingQueue<>(10);
        net.onHeard((proto, src, sport, dst, dport, payload) -> mirrored.add(proto + " " + src + " " + new String(payload, StandardCharsets.UTF_8)));
        net.span(true);
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    byte[] b = new DataInputStream(s.getInputStream()).readNBytes(4);
                    s.getOutputStream().write(new StringBuilder(new String(b, StandardCharsets.UTF_8)).reverse()
                            .toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // The assertions below fail instead.
                }
            });
            echo.start();
            try (PrivateNetwork.Stream s = net.connect(HOST, server.getLocalPort(), 3000)) {
                s.output().write("ping".getBytes(StandardCharsets.UTF_8));
                assertEquals("gnip", new String(new DataInputStream(s.input()).readNBytes(4), StandardCharsets.UTF_8));
            }
            // Both directions are mirrored; the endpoint's two relay threads may report them in either order.
            assertEquals(java.util.Set.of("tcp " + ip + " ping", "tcp " + HOST + " gnip"),
                    java.util.Set.of(mirrored.poll(5, TimeUnit.SECONDS), mirrored.poll(5, TimeUnit.SECONDS)));
        }
        assertThrows(IOException.class, () -> net.connect("127.0.0.1", 1, 3000));

        // The endpoint going away drops the network and ends run.
        endpoint.destroy();
        runner.join(10000);
        assertTrue(net.down());
        assertTrue(!runner.isAlive());
        stop.set(true);
    }
}
