package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rensavik.bhairava.bbta.app.command.KeySink;
import com.rensavik.bhairava.bbta.listener.BuildingSimulator;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The app's listener child: started, fed and stopped through ListenerManager, ListenerClient and EventWorker. */
@Timeout(120)
class ListenerManagerTest {

    @TempDir
    Path dir;
    private Db db;
    private final ListenerClient client = new ListenerClient(0);
    private ListenerManager manager;

    @BeforeEach
    void setUp() throws IOException {
        db = new Db(new File(dir.toFile(), "bbta.db"));
        // The child binds every interface: no probe may run on a real network.
        Map<String, Object> off = new LinkedHashMap<>();
        for (String probe : NetworkSettingsStore.PROBES) off.put(probe, false);
        assertNull(NetworkSettingsStore.update(db, Map.of("profile", "listen", "probes", off)));
        // Its own temp folder keeps it off private-network offers that other runs leave in /tmp.
        manager = new ListenerManager(db, listenerJar(), client, List.of("-Xmx128m", "-Djava.io.tmpdir=" + dir));
        manager.setStateDir(dir.toFile());
    }

    @AfterEach
    void tearDown() {
        manager.stop(false);
        db.close();
    }

    /**
     * The tests run before `package` makes target/bbta-listener.jar, so a jar that only names
     * ListenerMain and this test run's class path stands in for it.
     */
    private File listenerJar() throws IOException {
        return ApiReaderTest.listenerJar(dir.toFile());
    }

    /** Gives the child a free UDP port to listen on, and says which. */
    private int listenOnFreePort() throws IOException {
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            db.set(ListenerManager.PORTS, String.valueOf(free.getLocalPort()));
            return free.getLocalPort();
        }
    }

    @Test
    void startsLearnsItsPortAndStops() throws IOException {
        assertFalse(manager.autoStart(false));
        assertNull(manager.ensureRunning());
        assertTrue(manager.autoStart(false));
        assertTrue(client.port() > 0 && client.alive());
        assertTrue(manager.status().get("networks") instanceof JsonNode);
        // A refusal comes back as the listener's own words.
        assertEquals("not found", assertThrows(IOException.class, () -> client.get("/nosuch", 5)).getMessage());
        manager.stop(true);
        assertFalse(client.alive());
        assertFalse(manager.autoStart(false));
        assertTrue(manager.autoStart(true));

        ListenerManager missing = new ListenerManager(db, new File(dir.toFile(), "none.jar"), client, List.of());
        assertTrue(missing.ensureRunning().contains("not found"));
    }

    @Test
    void simulatorTrafficReachesTheProcessor() throws Exception {
        MasterStore master = new MasterStore(db);
        LiveBuffer live = new LiveBuffer(100);
        EventProcessor processor = new EventProcessor(db, master, new AlarmSender(db, master, null, () -> null, live), live);
        EventWorker worker = new EventWorker(client, processor);
        worker.start();
        try {
            // Capture leaves loopback out, so the child listens on a UDP port of its own.
            int port = listenOnFreePort();
            assertNull(manager.ensureRunning());
            assertEquals(port, client.get("/health", 5).path("udp_port").asInt());
            BuildingSimulator.run(new String[]{"--host", "127.0.0.1", "--ports", String.valueOf(port),
                    "--seed", "7", "--interval", "0.1", "--count", "30"});
            long end = System.currentTimeMillis() + 20_000;
            while ((master.size() == 0 || live.last() == 0) && System.currentTimeMillis() < end) Thread.sleep(200);
        } finally {
            worker.stop();
        }
        assertTrue(processor.packets() > 0);
        assertTrue(master.size() > 0);
        assertTrue(live.last() > 0);
    }

    @Test
    void keysAndRegistryReachTheListenerAgainAfterARestart() throws Exception {
        ProtocolInput input = new ProtocolInput(new File(dir.toFile(), "protocol-registry.json"), client);
        manager.onStarted(input::listenerStarted);
        assertNull(manager.ensureRunning());
        // Codes the listener does not know are listed back, which shows what it holds.
        input.replaceKeys(List.of(new KeySink.ProtocolKey("zz-key", false, "", "k".toCharArray())));
        input.replaceRegistry("1", new ObjectMapper().readTree("{\"protocols\":[{\"code\":\"zz-reg\",\"status\":\"supported\"}]}"));
        manager.stop(false);
        assertNull(manager.ensureRunning());
        JsonNode held = client.get("/protocol", 5);
        assertTrue(held.path("keys").path("unknown_protocols").toString().contains("zz-key"), held.toString());
        assertTrue(held.path("registry_unknown_codes").toString().contains("zz-reg"), held.toString());
    }

    @Test
    void activeReaderFindsAndReadsTheSimulatorOnALoopbackNetwork() throws Exception {
        // The stand-in endpoint offers 127.0.0.0/24 in the child's offers folder (under its temp
        // folder); only that network may ask who is there.
        File offers = dir.resolve("bbta").resolve("private-networks").toFile();
        Process endpoint = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/private-endpoint/PrivateEndpoint.java", offers.getPath(), "--id", "loopnet", "--subnet", "127.0.0.0/24")
                .redirectErrorStream(true).start();
        Thread devices = new Thread(() -> {
            try {
                BuildingSimulator.run(new String[]{"--respond", "--port", "47808", "--seed", "7"});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        devices.setDaemon(true);
        EventWorker worker = null;
        try {
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(endpoint.getInputStream()))
                    .readLine().startsWith("PRIVATE-ENDPOINT READY"));
            devices.start();
            // The child also hears a UDP port of its own, which the endpoint shares at the lease address.
            listenOnFreePort();
            assertNull(NetworkSettingsStore.update(db, Map.of("networks",
                    Map.of("private:loopnet", Map.of("enabled", true, "probes", Map.of("bacnet_whois", true))))));
            MasterStore master = new MasterStore(db);
            LiveBuffer live = new LiveBuffer(100);
            worker = new EventWorker(client, new EventProcessor(db, master, new AlarmSender(db, master, null, () -> null, live), live));
            worker.start();
            ActiveReader reader = new ActiveReader(db, client, manager, master);
            assertNull(reader.find());
            long end = System.currentTimeMillis() + 60_000;
            while ((reader.searching() || master.registryIds().isEmpty()) && System.currentTimeMillis() < end) {
                reader.status();
                Thread.sleep(500);
            }
            assertTrue(((List<?>) reader.status().get("controllers")).size() > 0, String.valueOf(reader.status()));
            while (client.get("/active", 5).path("controllers").size() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }
            assertTrue(reader.readingWanted());
            assertTrue(client.get("/active", 5).path("controllers").size() > 0);

            // The app's other calls: the controller answers, its points come in as sensors and
            // one is read back; reading stops and starts again.
            int id = master.registryIds().get(0);
            assertEquals("answering", reader.testController(id).get("status"));
            List<?> rows = List.of();
            while (rows.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                rows = (List<?>) reader.sensorsOf(id).get("rows");
            }
            assertFalse(rows.isEmpty());
            Map<String, Object> tested = reader.testSensor(((Number) ((Map<?, ?>) rows.get(0)).get("id")).longValue());
            assertEquals("working", tested.get("status"), tested.toString());
            assertNull(reader.stop());
            assertFalse(reader.readingWanted() || (Boolean) reader.status().get("active"));
            assertNull(reader.start(List.of(id)));
            assertTrue(reader.readingWanted());
        } finally {
            if (worker != null) worker.stop();
            devices.interrupt();
            devices.join(5_000);
            endpoint.destroy();
            endpoint.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }
}
