package com.rensavik.bhairava.bbta.listener;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Every worker here walks 127.0.0.0/29 only, as 127.0.0.6, so nothing leaves loopback. */
@Timeout(60)
class NetworkWorkerTest {
    private static final String SUBNET = "127.0.0.0/29";
    private static final String OWN_IP = "127.0.0.6";

    private static NetworkWorker worker(NetworkSettings settings, int mqttPort, NetworkWorker.Heard heard)
            throws IOException {
        NetworkWorker w = new NetworkWorker("loopback", "loopback", SUBNET, OWN_IP, null, false, heard,
                new ModbusIdentify(r -> { }, 500), settings);
        w.mqttPort = mqttPort;
        w.modbusPort = closedPort();
        return w;
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @Test
    void walksTheSubnetForHostsOfferingAService() throws Exception {
        assertEquals(List.of("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5"),
                NetworkWorker.addresses(SUBNET, OWN_IP));
        NetworkSettings settings = new NetworkSettings();
        settings.merge(Map.of("probes", Map.of(NetworkSettings.MQTT_SUBSCRIBE, false)));
        try (ServerSocket service = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))) {
            NetworkWorker w = worker(settings, service.getLocalPort(), (p, s, sp, d, dp, l) -> { });
            w.start();
            try {
                waitFor("a walk", () -> (long) w.status().get("walked_at") > 0);
                assertEquals(List.of(Map.of("ip", "127.0.0.2", "ports", List.of(service.getLocalPort()))),
                        w.status().get("hosts"));
                assertEquals(List.of(), w.status().get("mqtt_brokers"));
            } finally {
                w.stop();
            }
        }
    }

    /** The broker's port; the test is skipped when none answers on 127.0.0.1. */
    private static int brokerPort() {
        int port = Integer.getInteger("bbta.mqtt.port", 1883);
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", port), 1000);
        } catch (IOException e) {
            assumeTrue(false, "no MQTT broker on 127.0.0.1:" + port);
        }
        return port;
    }

    @Test
    void subscribesToTheBrokerFoundAndPausesIt() throws Exception {
        int port = brokerPort();
        LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
        NetworkWorker w = worker(new NetworkSettings(), port,
                (payload, src, sport, dst, dport, label) -> heard.add(new Object[]{payload, src, sport, label}));
        MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "bbta-test-pub", new MemoryPersistence());
        publisher.connect();
        String broker = "127.0.0.1:" + port;
        w.start();
        try {
            waitFor("the subscription", () -> ((List<?>) w.status().get("mqtt_brokers")).contains(broker));
            publisher.publish("bbta/test/temperature", "21.5".getBytes(StandardCharsets.UTF_8), 0, false);
            Object[] got = heard.poll(5, TimeUnit.SECONDS);
            assertNotNull(got, "the message was not heard");
            // Handed on as the PUBLISH packet the broker sent.
            assertArrayEquals(NetworkWorker.publishPacket("bbta/test/temperature",
                    "21.5".getBytes(StandardCharsets.UTF_8), false), (byte[]) got[0]);
            assertEquals("127.0.0.1", got[1]);
            assertEquals(port, got[2]);
            assertEquals("loopback " + SUBNET, got[3]);

            w.pause(true);
            waitFor("the pause", () -> "paused".equals(w.status().get("walk")));
            assertEquals(List.of(), w.status().get("mqtt_brokers"));
            publisher.publish("bbta/test/temperature", "22".getBytes(StandardCharsets.UTF_8), 0, false);
            assertNull(heard.poll(500, TimeUnit.MILLISECONDS));

            w.pause(false);
            waitFor("the subscription again", () -> ((List<?>) w.status().get("mqtt_brokers")).contains(broker));
            publisher.publish("bbta/test/temperature", "23".getBytes(StandardCharsets.UTF_8), 0, false);
            assertNotNull(heard.poll(5, TimeUnit.SECONDS));
        } finally {
            w.stop();
            publisher.disconnect();
            publisher.close();
        }
    }

    @Test
    void subscribesThroughAPrivateNetwork(@TempDir Path offers) throws Exception {
        int port = brokerPort();
        // The stand-in endpoint offers 127.0.0.0/24 and carries every connection on loopback.
        Process endpoint = ListenerProcess.privateEndpoint(offers.toString(), "--id", "lab", "--subnet", "127.0.0.0/24");
        try {
            String up = String.valueOf(new PrivateNetworks(offers.toFile()).discover().get(0).get("endpoint"));
            PrivateNetwork net = PrivateNetwork.join("127.0.0.1", Integer.parseInt(up.substring(up.lastIndexOf(':') + 1)),
                    "lab", 3000);
            LinkedBlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
            // A private network is off until enabled.
            NetworkSettings settings = new NetworkSettings();
            settings.setEnabled("private:lab", true);
            NetworkWorker w = new NetworkWorker("private:lab", "lab", net.lease().subnet, net.lease().ip, net, false,
                    (payload, src, sport, dst, dport, label) -> heard.add(payload),
                    new ModbusIdentify(r -> { }, 500), settings);
            w.mqttPort = port;
            w.modbusPort = closedPort();
            w.start();
            MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "bbta-test-pub2", new MemoryPersistence());
            try {
                waitFor("the subscription", () -> ((List<?>) w.status().get("mqtt_brokers")).contains("127.0.0.1:" + port));
                publisher.connect();
                publisher.publish("bbta/test/private", "on".getBytes(StandardCharsets.UTF_8), 0, false);
                assertArrayEquals(NetworkWorker.publishPacket("bbta/test/private", "on".getBytes(StandardCharsets.UTF_8),
                        false), heard.poll(5, TimeUnit.SECONDS));
            } finally {
                w.stop();
                if (publisher.isConnected()) publisher.disconnect();
                publisher.close();
                net.close();
            }
        } finally {
            endpoint.destroy();
            endpoint.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
