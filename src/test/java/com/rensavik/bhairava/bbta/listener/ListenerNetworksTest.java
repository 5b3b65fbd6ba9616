package com.rensavik.bhairava.bbta.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensavik.bhairava.bbta.listener.protocol.Bytes;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The listener's protocol and network jobs through its HTTP API, all on loopback. */
@Timeout(120)
class ListenerNetworksTest {
    /** A KNXnet/IP group write of 1/1/1 = on. */
    private static final String KNX = "0610053000112900BCD011010901010081";

    private static final String LAB = "private:lab";
    /** A Modbus/TCP device on the private network. */
    private static final String PLC = "127.0.0.5";

    @TempDir
    Path dir;

    static Path write(Path dir, String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The first event whose common record has this protocol, waiting up to {@code seconds}. */
    static Map<String, Object> common(ListenerProcess l, String protocol, int seconds) throws Exception {
        return common(l, c -> protocol.equals(c.get("protocol")), seconds);
    }

    /** The first common record that {@code wanted} accepts, waiting up to {@code seconds}. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> common(ListenerProcess l, Predicate<Map<String, Object>> wanted, int seconds) throws Exception {
        long until = System.currentTimeMillis() + seconds * 1000L;
        long after = 0;
        while (System.currentTimeMillis() < until) {
            Map<String, Object> slice = (Map<String, Object>) l.get("/events?after=" + after + "&wait=1");
            for (Object e : (List<Object>) slice.get("events")) {
                Map<String, Object> c = (Map<String, Object>) ((Map<String, Object>) e).get("common");
                if (c != null && wanted.test(c)) return c;
            }
            after = ((Number) slice.get("last_seq")).longValue();
        }
        throw new AssertionError("no such event in " + seconds + " s");
    }

    @Test
    @SuppressWarnings("unchecked")
    void protocolsDecodeUnderTheRegistryAndKeys() throws Exception {
        int port = ListenerProcess.freeUdpPort();
        // The saved registry copy leaves KNX out: its telegrams are heard but not read.
        Path registry = write(dir, "registry.json", "{\"protocols\":[{\"code\":\"mqtt\",\"status\":\"supported\"}]}");
        try (ListenerProcess l = ListenerProcess.start(ListenerJobsTest.socketArgs(dir, "--ports", "" + port,
                "--protocol-registry", registry.toString()));
             DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            byte[] knx = Bytes.unhex(KNX);
            DatagramPacket write = new DatagramPacket(knx, knx.length, new InetSocketAddress("127.0.0.1", port));
            device.send(write);
            assertEquals("knxnet-ip", knx(l, "recognised").get("protocol"));
            assertEquals("saved copy registry.json", ((Map<String, Object>) l.get("/protocol")).get("registry"));

            // A pushed registry that supports KNX: the next telegram is read.
            assertEquals(400, l.status("POST", "/protocol/registry", "{\"registry\":{\"codes\":[]}}"));
            assertEquals(400, l.status("POST", "/protocol/keys", "{\"keys\":[]} trailing"));
            l.post("/protocol/registry", "{\"registry\":{\"protocols\":[{\"code\":\"knxnet-ip\",\"status\":\"supported\"}]}}");
            device.send(write);
            assertEquals("group address 1/1/1", knx(l, "reading").get("point"));
            Map<String, Object> stats = (Map<String, Object>) l.get("/protocol");
            assertEquals("pushed registry", stats.get("registry"));
            assertEquals(Map.of("recognised", 1, "reading", 1), ((Map<String, Object>) stats.get("protocols")).get("knxnet-ip"));

            // Keys that declare KNX encrypted make its plain telegrams unreadable.
            assertEquals(400, l.status("POST", "/protocol/keys", "{\"keys\":[{\"protocol\":\"knxnet-ip\",\"encrypted\":true}]}"));
            assertEquals(405, l.status("GET", "/protocol/keys", null));
            Map<String, Object> keys = (Map<String, Object>) l.post("/protocol/keys",
                    "{\"keys\":[{\"protocol\":\"knxnet-ip\",\"encrypted\":true,\"key\":\"00112233445566778899AABBCCDDEEFF\"}]}");
            assertEquals(List.of("knxnet-ip"), keys.get("encrypted"));
            device.send(write);
            assertTrue(String.valueOf(knx(l, "unreadable").get("message")).contains("KNX_IP_SECURE"));
        }
    }

    private static Map<String, Object> knx(ListenerProcess l, String kind) throws Exception {
        return common(l, c -> "knxnet-ip".equals(c.get("protocol")) && kind.equals(c.get("kind")), 10);
    }

    /** A Modbus/TCP device that answers Read Device Identification with its vendor and product code. */
    private static void modbusDevice(ServerSocket server) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] q = new byte[11];
                    for (;;) {
                        in.readFully(q);
                        byte[] a = {q[0], q[1], 0, 0, 0, 20, q[6], 0x2B, 0x0E, q[9], 1, 0, 0, 2,
                                0, 4, 'A', 'c', 'm', 'e', 1, 4, 'P', 'L', 'C', '1'};
                        s.getOutputStream().write(a);
                    }
                } catch (IOException e) {
                    // the listener hung up, or the test ended
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The entry of one network in GET /networks/settings once it satisfies {@code until}. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> network(ListenerProcess l, String id, Predicate<Map<String, Object>> until) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        Map<String, Object> last = null;
        while (System.currentTimeMillis() < deadline) {
            for (Object o : (List<Object>) ((Map<String, Object>) l.get("/networks/settings")).get("networks")) {
                Map<String, Object> m = (Map<String, Object>) o;
                if (id.equals(m.get("id"))) last = m;
            }
            if (last != null && until.test(last)) return last;
            Thread.sleep(200);
        }
        throw new AssertionError(id + " never got there: " + last);
    }

    @Test
    @SuppressWarnings("unchecked")
    void privateNetworkIsListedHeardAndProbed() throws Exception {
        Path offers = Files.createDirectories(dir.resolve("offers"));
        // The endpoint's network is 127.0.0.0/24, so its hosts include the loopback mosquitto at 127.0.0.1:1883.
        Process endpoint = ListenerProcess.privateEndpoint(offers.toString(), "--id", "lab", "--name", "Lab net", "--subnet", "127.0.0.0/24");
        int port = ListenerProcess.freeUdpPort();
        try (ServerSocket plc = new ServerSocket(502, 5, InetAddress.getByName(PLC))) {
            modbusDevice(plc);
            String settings = "{\"profile\":\"listen\",\"networks\":{\"loopback\":{\"profile\":\"full\"},"
                    + "\"private:lab\":{\"profile\":\"full\"}}}";
            // socketArgs' private networks folder is dir/offers, where the endpoint writes; the later settings file wins.
            try (ListenerProcess l = ListenerProcess.start(ListenerJobsTest.socketArgs(dir, "--ports", "" + port,
                    "--network-settings", write(dir, "s.json", settings).toString(), "--private-poll-seconds", "1",
                    "--exclude", "private:lab", "--paused", "private:lab"))) {
                // Listed but left alone while excluded; switched on by a settings post, it is joined paused.
                Map<String, Object> lab = network(l, LAB, m -> m.get("endpoint") != null);
                assertEquals(Boolean.FALSE, lab.get("joined"));
                assertEquals(Boolean.TRUE, lab.get("excluded"));
                Map<String, Object> posted = (Map<String, Object>) l.post("/networks/settings", "{\"network\":\"lab\",\"enabled\":true}");
                assertEquals("{enabled=true, paused=true, profile=full}",
                        String.valueOf(((Map<String, Object>) ((Map<String, Object>) posted.get("settings")).get("networks")).get(LAB)));
                assertEquals(404, l.status("POST", "/networks/settings", "{\"network\":\"nosuch\",\"enabled\":true}"));
                assertEquals(400, l.status("POST", "/networks/settings", "{\"profile\":\"loud\"}"));
                lab = network(l, LAB, m -> "paused".equals(m.get("walk")));
                String lease = String.valueOf(lab.get("ip"));

                // Resumed, it walks the subnet: the PLC's identification and the broker's messages come in.
                l.post("/networks/pause", "{\"id\":\"private:lab\",\"paused\":false}");
                lab = network(l, LAB, m -> ((Number) m.get("walked_at")).longValue() > 0);
                assertTrue(String.valueOf(lab.get("hosts")).contains("{ip=" + PLC + ", ports=[502]}"), String.valueOf(lab.get("hosts")));
                assertEquals(Map.of("ok", true), l.post("/networks/scan", "{\"id\":\"private:lab\"}"));
                assertEquals(Map.of("ok", false), l.post("/networks/scan", "{\"id\":\"private:none\"}"));
                // The mirror hears the question and answer too; the identification is the listener's own record.
                Map<String, Object> id = common(l, c -> "device identification".equals(c.get("message")), 30);
                assertEquals("Acme", ((Map<String, Object>) id.get("details")).get("vendor"));
                assertEquals(LAB + " 127.0.0.0/24", id.get("network"));

                // The loopback mosquitto is one of the network's hosts: what is published there is heard.
                assertTrue(String.valueOf(lab.get("hosts")).contains("{ip=127.0.0.1, ports=[1883]}"), String.valueOf(lab.get("hosts")));
                MqttClient publisher = new MqttClient("tcp://127.0.0.1:1883", "bbta-test-" + port, new MemoryPersistence());
                publisher.connect();
                try {
                    Map<String, Object> mqtt = null;
                    for (int i = 0; i < 20 && mqtt == null; i++) {
                        publisher.publish("bbta/test/" + port, new MqttMessage("21.5".getBytes(StandardCharsets.UTF_8)));
                        try {
                            // The mirror also hears the relayed stream; the subscription's own record says so.
                            mqtt = common(l, c -> ("bbta/test/" + port).equals(c.get("point"))
                                    && "MQTT broker subscription".equals(((Map<String, Object>) c.get("details")).get("heard via")), 1);
                        } catch (AssertionError notYet) {
                            // the subscription is still being made
                        }
                    }
                    assertEquals(LAB + " 127.0.0.0/24", mqtt.get("network"));
                    assertEquals(21.5, ((Number) ((Map<String, Object>) mqtt.get("value")).get("number")).doubleValue());
                } finally {
                    publisher.disconnect();
                    publisher.close();
                }

                // Heard: a datagram a host of the network sends to the listener's lease.
                try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(PLC, 0))) {
                    byte[] knx = Bytes.unhex(KNX);
                    device.send(new DatagramPacket(knx, knx.length, new InetSocketAddress(lease, port)));
                    assertEquals(LAB + " 127.0.0.0/24", common(l, "knxnet-ip", 10).get("network"));
                }
            }
        } finally {
            endpoint.destroy();
            endpoint.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
