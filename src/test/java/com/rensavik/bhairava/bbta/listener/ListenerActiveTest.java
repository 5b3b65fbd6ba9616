package com.rensavik.bhairava.bbta.listener;

import static com.rensavik.bhairava.bbta.listener.ListenerJobsTest.map;
import static com.rensavik.bhairava.bbta.listener.ListenerJobsTest.socketArgs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Discovery and active reading through the listener's HTTP API, with BuildingSimulator's responder
 * as the devices. Discovery sends Who-Is to 127.0.0.1 on ActiveClient's discovery port (47808), so
 * the responder answers there and the listener listens on an ephemeral port.
 */
@Timeout(120)
class ListenerActiveTest {

    /** Discovers on the listener and answers {controller number: registry id} once it is done. */
    @SuppressWarnings("unchecked")
    static Map<Integer, Integer> discover(ListenerProcess l) throws Exception {
        int id = ((Number) map(l.post("/discover", "{\"seconds\":0.5}")).get("discover_id")).intValue();
        Map<String, Object> result = Map.of();
        for (int i = 0; i < 60 && !"done".equals(result.get("state")); i++) {
            Thread.sleep(250);
            result = map(l.get("/discover/" + id));
        }
        assertEquals("done", result.get("state"));
        Map<Integer, Integer> found = new TreeMap<>();
        for (Map<String, Object> c : (List<Map<String, Object>>) result.get("controllers")) {
            found.put(((Number) c.get("controller")).intValue(), ((Number) c.get("registry_id")).intValue());
        }
        return found;
    }

    static BuildingSimulator.Responder responder(Integer controller) throws Exception {
        // A closed responder's port is let go only once its receiving thread has woken, a moment later.
        BuildingSimulator.Responder r;
        for (int i = 0; ; i++) {
            try {
                r = new BuildingSimulator.Responder(BuildingSimulator.loadConfig(null), 1,
                        ActiveClient.httpDiscoverPort, controller);
                break;
            } catch (java.net.BindException e) {
                if (i == 30) throw e;
                Thread.sleep(100);
            }
        }
        r.start(1.0);
        return r;
    }

    @Test
    void discoveryFindsAndIdentifiesTheRespondersDevices(@TempDir Path dir) throws Exception {
        BuildingSimulator.Responder devices = responder(null);
        try (ListenerProcess l = ListenerProcess.start(socketArgs(dir, "--ports", "0", "--state-dir", dir.toString()))) {
            Map<Integer, Integer> found = discover(l);
            assertEquals(List.of(1001, 1002, 2001, 3001), List.copyOf(found.keySet()));
            assertEquals(List.of(1, 2, 3, 4), found.values().stream().sorted().toList());
            assertEquals(404, l.status("GET", "/discover/99", null));
        } finally {
            devices.close();
        }
    }

    @Test
    void readsActivelyAndTheRegistrySurvivesARestart(@TempDir Path dir) throws Exception {
        String[] args = socketArgs(dir, "--ports", "0", "--state-dir", dir.toString());
        BuildingSimulator.Responder devices = responder(null);
        try (ListenerProcess l = ListenerProcess.start(args)) {
            int ahu = discover(l).get(1001);      // AHU-1 has analog-input 1, the supply air temperature
            Map<String, Object> started = map(l.post("/active/start", "{\"controllers\":\"all\",\"poll_seconds\":5}"));
            assertEquals(4, ((List<?>) started.get("registry_ids")).size());
            String point = "{\"registry_id\":" + ahu + ",\"point_type\":0,\"point_number\":1}";
            assertEquals(1, ((Number) map(l.post("/active/attached", "{\"points\":[" + point + "]}")).get("attached_points")).intValue());
            assertEquals(1, ((Number) map(l.get("/active/attached")).get("attached_points")).intValue());
            assertEquals(true, map(l.get("/active")).get("active"));
            Map<String, Object> test = map(l.post("/active/test", "{\"registry_id\":" + ahu + ",\"type\":0,\"instance\":1}"));
            assertEquals(true, test.get("answered"));
            assertNotNull(test.get("value"));
            Map<String, Object> values = map(l.post("/active/values", "{\"registry_id\":" + ahu + ",\"objects\":[[0,1]]}"));
            assertNotNull(map(((List<?>) values.get("values")).get(0)).get("value"));
            assertEquals(ahu, ((Number) map(l.post("/active/rhythm", "{\"registry_id\":" + ahu + ",\"seconds\":5}")).get("registry_id")).intValue());
            assertEquals(ahu, ((Number) map(l.get("/active/rhythm")).get("registry_id")).intValue());
            assertEquals(0, ((Number) map(l.post("/active/rhythm/stop", "{}")).get("registry_id")).intValue());
            l.post("/active/stop", "{}");
            assertEquals(false, map(l.get("/active")).get("active"));
        } finally {
            devices.close();
        }
        // After a restart on the same --state-dir, a controller never seen before is numbered after
        // the four registered ones, and the state file keeps all five.
        BuildingSimulator.Responder newcomer = responder(4242);
        try (ListenerProcess l = ListenerProcess.start(args)) {
            assertEquals(Map.of(4242, 5), discover(l));
            Map<String, Object> state = map(Json.parse(Files.readString(dir.resolve(ActiveClient.STATE_FILE))));
            assertEquals(5, ((List<?>) state.get("controllers")).size());
        } finally {
            newcomer.close();
        }
    }
}
