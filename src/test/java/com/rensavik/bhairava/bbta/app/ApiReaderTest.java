package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rensavik.bhairava.bbta.listener.BuildingSimulator;
import com.rensavik.bhairava.bbta.listener.ListenerProcess;
import com.rensavik.bhairava.bbta.listener.protocol.Bytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Finding and reading controllers through the routes: the child listener, the stand-in endpoint's
 * loopback network (the only one allowed to ask who is there) and BuildingSimulator devices on it;
 * and the simulator's traffic heard through the UDP ports set with the route.
 */
@Timeout(150)
class ApiReaderTest {

    @Test
    void controllersAreFoundReadAndTestedOnALoopbackNetwork() throws Exception {
        File jarDir = java.nio.file.Files.createTempDirectory("bbta-api-jar").toFile();
        try (ApiTestApp t = new ApiTestApp("http://127.0.0.1:9/login", listenerJar(jarDir));
             DatagramSocket vehicle = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            // The child also hears a UDP port, where a vehicle's traffic arrives; the tenant is a fleet's.
            int udp = ListenerProcess.freeUdpPort();
            t.app.db.set(ListenerManager.PORTS, String.valueOf(udp));
            t.app.db.set(TenantKinds.TYPE_KEY, TenantKinds.FLEET);
            java.nio.file.Files.writeString(new File(t.dir, "protocol-registry.json").toPath(), "{\"protocols\":["
                    + "{\"code\":\"bacnet-ip\",\"status\":\"supported\"},{\"code\":\"j1939\",\"status\":\"supported\"}]}");
            Process endpoint = ListenerProcess.privateEndpoint(new File(t.dir, "bbta/private-networks").getPath(),
                    "--id", "loopnet", "--subnet", "127.0.0.0/24");
            Thread devices = new Thread(() -> {
                try {
                    BuildingSimulator.run(new String[] {"--respond", "--port", "47808", "--seed", "7"});
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            devices.setDaemon(true);
            try {
                devices.start();
                assertEquals(200, t.post("/networks/settings", "{\"id\":\"private:loopnet\",\"enabled\":true,\"probes\":{\"bacnet_whois\":true,\"network_walk\":true}}").status());
                t.app.worker.start();
                assertEquals(200, t.post("/active/find", "").status());
                long end = System.currentTimeMillis() + 90_000;
                JsonNode status = t.get("/active").json();
                while (status.path("controllers").size() == 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(500);
                    status = t.get("/active").json();
                }
                assertTrue(status.path("controllers").size() > 0, status.toString());
                assertTrue(t.get("/networks").json().path("networks").toString().contains("private:loopnet"));
                assertTrue(t.post("/networks/scan", "{\"id\":\"private:loopnet\"}").json().path("listener").asBoolean());

                // The search is seen done, and what it found read, when /active is asked.
                while (t.app.active.searching() && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    t.get("/active");
                }
                int registry = t.get("/active").json().path("controllers").get(0).path("registry_id").asInt();
                String start = "{\"registry_ids\":[" + registry + "]}";
                ApiTestApp.Reply started = t.post("/active/start", start);
                assertEquals(200, started.status(), String.valueOf(started.json()));
                assertTrue(t.get("/active").json().path("reading_wanted").asBoolean());
                // The controller answers; its points come in as sensors and one is read back.
                assertEquals(400, t.post("/active/test/controller", "{\"registry_id\":999999}").status());
                JsonNode test = t.post("/active/test/controller", "{\"registry_id\":" + registry + "}").json();
                assertEquals("answering", test.path("status").asText(), test.toString());
                JsonNode rows = t.get("/active/sensors?registry_id=" + registry).json().path("rows");
                while (rows.isEmpty() && System.currentTimeMillis() < end) {
                    Thread.sleep(500);
                    rows = t.get("/active/sensors?registry_id=" + registry).json().path("rows");
                }
                assertFalse(rows.isEmpty());
                JsonNode sensor = t.post("/active/test/sensor", "{\"id\":" + rows.get(0).path("id").asLong() + "}").json();
                assertEquals("working", sensor.path("status").asText(), sensor.toString());
                assertEquals(200, t.post("/active/show", "{\"registry_id\":" + registry + "}").status());
                assertEquals(200, t.post("/active/show/stop", "").status());
                assertEquals(200, t.get("/active/connectors").status());
                // A J1939 frame carried as an SLCAN line is read; a KNX telegram, which the registry leaves out, is not.
                for (String frame : new String[] {"T0CF004008FFFFFF6813FFFFFF\r", "0610053000112900BCD011010901010081"}) {
                    byte[] b = frame.endsWith("\r") ? frame.getBytes(StandardCharsets.US_ASCII) : Bytes.unhex(frame);
                    vehicle.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", udp)));
                }
                JsonNode fit = t.get("/vehicle").json();
                while ((!fit.path("protocols").path("heard").toString().contains("j1939") || fit.path("protocols").path("unreadable").isEmpty())
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    fit = t.get("/vehicle").json();
                }
                assertTrue(fit.path("protocols").path("heard").toString().contains("j1939"), fit.toString());
                assertEquals("knxnet-ip", fit.path("protocols").path("unreadable").path(0).path("code").asText(), fit.toString());

                // Reading stops, and starts again.
                assertEquals(200, t.post("/active/stop", "").status());
                JsonNode stopped = t.get("/active").json();
                assertFalse(stopped.path("reading_wanted").asBoolean(true) || stopped.path("active").asBoolean(true), stopped.toString());
                assertEquals(200, t.post("/active/start", start).status());
                assertTrue(t.get("/active").json().path("reading_wanted").asBoolean());
            } finally {
                devices.interrupt();
                devices.join(5_000);
                endpoint.destroy();
                endpoint.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void portsSetThroughTheRouteAreHeardOnceADatagram() throws Exception {
        File jarDir = java.nio.file.Files.createTempDirectory("bbta-api-jar").toFile();
        try (ApiTestApp t = new ApiTestApp("http://127.0.0.1:9/login", listenerJar(jarDir))) {
            int udp = ListenerProcess.freeUdpPort();
            assertEquals(200, t.post("/active/find", "").status());
            ApiTestApp.Reply bad = t.post("/listener/ports", "{\"ports\":\"1-65\"}");
            assertEquals(400, bad.status());
            assertTrue(bad.json().path("error").asText().contains("64 ports at most"), bad.json().toString());
            // The running listener is started again with the list, given as JSON.
            assertEquals(200, t.post("/listener/ports", "{\"ports\":[" + udp + "]}").status());
            assertEquals(String.valueOf(udp), t.get("/listener/ports").json().path("ports").asText());
            assertEquals(udp, t.app.client.get("/health", 5).path("udp_port").asInt());

            t.app.worker.start();
            BuildingSimulator.run(new String[] {"--host", "127.0.0.1", "--ports", String.valueOf(udp),
                    "--seed", "7", "--interval", "0.02", "--count", "40"});
            // Each datagram is one BACnet event at the listener, beside its common bacnet-ip record.
            long end = System.currentTimeMillis() + 30_000;
            JsonNode heard;
            do {
                Thread.sleep(200);
                heard = t.app.client.get("/events?after=0&limit=1000", 5);
            } while ((heard.path("events").size() < 80 || t.app.processor.cursor() < heard.path("last_seq").asLong())
                    && System.currentTimeMillis() < end);
            int events = 0;
            for (JsonNode e : heard.path("events")) if ("event".equals(e.path("kind").asText())) events++;
            assertTrue(events > 0);
            JsonNode counters = t.get("/counters").json();
            assertEquals(40, counters.path("packets").asLong(), counters.toString());
            assertEquals(events, counters.path("alarms").asLong(), counters.toString());
            for (JsonNode c : t.get("/master/controllers").json().path("rows")) {
                assertFalse(CommonEvents.isCommonKey(c.path("controller").asInt()), c.toString());
            }
        }
    }

    /** The tests run before `package` makes the listener jar: a jar naming ListenerMain and this class path stands in. */
    static File listenerJar(File dir) throws IOException {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.put(Attributes.Name.MAIN_CLASS, "com.rensavik.bhairava.bbta.listener.ListenerMain");
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(new File(entry).toURI()).append(' ');
        }
        a.put(Attributes.Name.CLASS_PATH, cp.toString().trim());
        File jar = new File(dir, "bbta-listener.jar");
        new JarOutputStream(new FileOutputStream(jar), mf).close();
        return jar;
    }
}
