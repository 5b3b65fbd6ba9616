package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rensavik.bhairava.bbta.app.command.KeySink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The app's listener child: started, stopped and started again through ListenerManager and ListenerClient (ApiReaderTest feeds it). */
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
}
