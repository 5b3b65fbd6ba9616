package com.rensavik.bhairava.bbta.listener;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    private static NetworkWorker worker(NetworkSettings settings, NetworkWorker.Heard heard) {
        return new NetworkWorker("loopback", "loopback", SUBNET, OWN_IP, null, false, heard,
                new ModbusIdentify(r -> { }, 500), settings);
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
        settings.merge(Map.of("probes", Map.of(NetworkSettings.MQTT_SUBSCRIBE, false, NetworkSettings.MODBUS_IDENTIFY, false)));
        try (ServerSocket modbus = new ServerSocket(NetworkWorker.MODBUS_PORT, 50, InetAddress.getByName("127.0.0.5"))) {
            NetworkWorker w = worker(settings, (p, s, sp, d, dp, l) -> { });
            w.start();
            try {
                waitFor("a walk", () -> (long) w.status().get("walked_at") > 0);
                // Beside the Modbus host, the walk finds the loopback mosquitto on 127.0.0.1 when it runs.
                List<Object> hosts = new ArrayList<>((List<?>) w.status().get("hosts"));
                hosts.remove(Map.of("ip", "127.0.0.1", "ports", List.of(NetworkWorker.MQTT_PORT)));
                assertEquals(List.of(Map.of("ip", "127.0.0.5", "ports", List.of(NetworkWorker.MODBUS_PORT))), hosts);
                assertEquals(List.of(), w.status().get("mqtt_brokers"));
            } finally {
                w.stop();
            }
        }
    }

    /** The broker's port; the test is skipped when none answers on 127.0.0.1. */
    private static int brokerPort() {
        int port = NetworkWorker.MQTT_PORT;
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
        NetworkWorker w = worker(new NetworkSettings(),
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
}
