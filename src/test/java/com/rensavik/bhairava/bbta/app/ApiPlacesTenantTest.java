package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API through its routes: places, building, tenant kind, layout, reading, networks, vehicle check. */
class ApiPlacesTenantTest {

    static ApiTestApp t;

    @BeforeAll
    static void start() throws Exception {
        t = new ApiTestApp("http://127.0.0.1:9/login");
    }

    @AfterAll
    static void stop() throws Exception {
        t.close();
    }

    @Test
    void treesLevelsAndPlacesAreEditedAndShownInTheTree() throws Exception {
        int tree = t.post("/places/tree", "{\"name\":\"Wiring\"}").json().path("id").asInt();
        assertTrue(tree > 0);
        assertEquals(200, t.post("/places/tree/rename", "{\"tree\":" + tree + ",\"name\":\"Cabling\"}").status());
        assertEquals(200, t.post("/places/level", "{\"tree\":" + tree + ",\"name\":\"Cabinet\"}").status());
        assertEquals(200, t.post("/places/level", "{\"tree\":" + tree + ",\"name\":\"Rail\"}").status());
        JsonNode levels = t.get("/places/levels?tree=" + tree).json();
        assertEquals(200, t.post("/places/level/rename", "{\"tree\":" + tree + ",\"depth\":" + levels.size()
                + ",\"name\":\"DIN rail\"}").status());
        com.fasterxml.jackson.databind.node.ArrayNode order = ApiTestApp.JSON.createArrayNode().add("DIN rail");
        for (int i = 0; i < levels.size() - 1; i++) order.add(levels.get(i).asText());
        assertEquals(200, t.post("/places/level/reorder", "{\"tree\":" + tree + ",\"order\":" + order + "}").status());
        assertEquals("DIN rail", t.get("/places/levels?tree=" + tree).json().get(0).asText());
        assertEquals(200, t.post("/places/level/remove", "{\"tree\":" + tree + ",\"name\":\"Cabinet\"}").status());

        int a = t.post("/places/node", "{\"tree\":" + tree + ",\"parent\":0,\"name\":\"Cab 1\"}").json().path("id").asInt();
        int b = t.post("/places/node", "{\"tree\":" + tree + ",\"parent\":0,\"name\":\"Cab 2\"}").json().path("id").asInt();
        assertEquals(400, t.post("/places/node", "{\"tree\":" + tree + ",\"parent\":0,\"name\":\"Cab|3\"}").status());
        assertEquals(200, t.post("/places/node/rename", "{\"node\":" + a + ",\"name\":\"Cabinet 1\"}").status());
        assertEquals(200, t.post("/places/node/label", "{\"node\":" + a + ",\"label\":\"Panel\"}").status());
        assertEquals(200, t.post("/places/node/description", "{\"node\":" + a + ",\"description\":\"By the door\"}").status());
        assertEquals(200, t.post("/places/node/move", "{\"node\":" + b + ",\"parent\":" + a + "}").status());
        t.post("/master/point", "{\"controller\":3,\"point_type\":\"analog-input\",\"point_number\":1,\"name\":\"Fan speed\"}");
        assertEquals(200, t.post("/places/place", "{\"kind\":\"c\",\"id\":3,\"tree\":" + tree + ",\"node\":" + b + "}").status());
        String shown = t.get("/places").json().path("trees").toString();
        assertTrue(shown.contains("Cabinet 1") && shown.contains("By the door"), shown);
        assertEquals(400, t.post("/places/tree/remove", "{\"tree\":" + tree + "}").status());
        assertEquals(200, t.post("/places/place", "{\"kind\":\"c\",\"id\":3,\"tree\":" + tree + ",\"node\":0}").status());
        assertEquals(200, t.post("/places/tree/remove", "{\"tree\":" + tree + "}").status());
    }

    @Test
    void buildingDetailsAndCustomValuesAreCheckedAndSaved() throws Exception {
        assertEquals(400, t.post("/building", "{\"key\":\"b 1\",\"name\":\"HQ\",\"kind\":\"Office\"}").status());
        assertEquals(200, t.post("/building", "{\"key\":\"hq-1\",\"name\":\"HQ\",\"kind\":\"Office\",\"lat\":59.9,\"lng\":10.7}").status());
        assertEquals(400, t.post("/building/custom", "{\"custom\":[{\"name\":\"name\",\"value\":\"x\"}]}").status());
        assertEquals(200, t.post("/building/custom", "{\"custom\":[{\"name\":\"Floors\",\"value\":\"7\"}]}").status());
        JsonNode b = t.get("/building").json();
        assertEquals("hq-1", b.path("key").asText());
        assertEquals("7", b.path("custom").path("Floors").asText());
    }

    @Test
    void tenantKindIsDescribedSavedAndItsTemplatesFetched() throws Exception {
        HttpServer templates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        templates.createContext("/", x -> {
            try (InputStream in = ApiServlet.class.getResourceAsStream("/path-templates.md")) {
                byte[] body = in.readAllBytes();
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
            x.close();
        });
        templates.start();
        try {
            t.app.pathTemplatesUrl = "http://127.0.0.1:" + templates.getAddress().getPort() + "/templates.md";
            t.app.pathTemplatesFile = new File(t.dir, "path-templates.md");
            assertTrue(t.post("/tenant-kind/fetch", "").json().path("origin").asText().contains("127.0.0.1"));
        } finally {
            templates.stop(0);
        }
        JsonNode kinds = t.get("/tenant-kind").json();
        String variant = kinds.path("suggestions").path("Fixed").get(0).asText();
        assertEquals(400, t.post("/tenant-kind", "{\"type\":\"\",\"variant\":\"x\"}").status());
        assertEquals(200, t.post("/tenant-kind", "{\"type\":\"Fixed\",\"variant\":\"" + variant + "\"}").status());
        assertEquals(200, t.post("/tenant-kind/group", "{\"group\":\"North\"}").status());
        JsonNode now = t.get("/tenant-kind").json();
        assertEquals(variant, now.path("variant").asText());
        assertEquals("North", now.path("group").asText());
        JsonNode template = t.get("/tenant-kind/template?type=Fixed&variant=" + java.net.URLEncoder.encode(variant, "UTF-8")).json();
        assertTrue(template.path("template").size() > 0);
    }

    @Test
    void layoutSettingsHoldAndASaveGoesOutBehindTheLicence() throws Exception {
        assertEquals(200, t.post("/layout/settings", "{\"auto\":false}").status());
        assertFalse(t.get("/layout").json().path("auto").asBoolean(true));
        assertEquals(200, t.post("/layout/settings", "{\"auto\":true,\"tenant_override\":\"\"}").status());
        assertTrue(t.get("/layout").json().path("auto").asBoolean(false));
        assertEquals(400, t.post("/layout/settings", "{\"tenant_override\":\"1\"}").status());

        t.post("/master/point", "{\"controller\":11,\"point_type\":\"analog-input\",\"point_number\":1,\"name\":\"Boiler flow\"}");
        JsonNode saved = t.post("/layout/save", "").json();
        assertTrue(saved.path("ok").asBoolean(), saved.toString());
        assertEquals(4242, saved.path("tenant_id").asLong());
        assertTrue(t.posted.get(t.posted.size() - 1).contains(ApiTestApp.KEY));
        assertTrue(new String(t.get("/layout/xml").bytes()).contains("Boiler flow"));
        assertEquals(200, t.get("/layout/json").status());
    }

    @Test
    void readingAndNetworksSayPlainlyWhenNoListenerRuns() throws Exception {
        ApiTestApp.Reply find = t.post("/active/find", "");
        assertEquals(400, find.status());
        assertFalse(find.json().path("error").asText().isEmpty());
        assertEquals(200, t.get("/active").status());
        assertEquals(200, t.post("/active/settings", "{\"poll_seconds\":30}").status());
        assertEquals(30, t.get("/active/settings").json().path("poll_seconds").asInt());
        assertEquals(400, t.post("/active/settings", "{\"poll_seconds\":-4}").status());
        assertEquals(400, t.post("/active/show", "{\"registry_id\":77}").status());

        assertEquals(200, t.post("/networks/settings", "{\"id\":\"\",\"profile\":\"listen\"}").status());
        assertEquals(400, t.post("/networks/settings", "{\"profile\":\"loud\"}").status());
        assertEquals(200, t.post("/networks/settings", "{\"id\":\"real:eth0\",\"enabled\":false}").status());
        assertFalse(t.post("/networks/pause", "{\"id\":\"real:eth0\",\"paused\":true}").json().path("listener").asBoolean(true));
        assertEquals(400, t.post("/networks/pause", "{\"paused\":true}").status());
        assertFalse(t.get("/networks").json().path("stored").has("id"));
        JsonNode nets = t.get("/networks").json();
        assertEquals("listen", nets.path("profile").asText());
        assertTrue(nets.path("stored").path("networks").path("real:eth0").path("paused").asBoolean());
    }

    @Test
    void vehicleCheckScoresWhatIsHeardAndClears() throws Exception {
        // An OBD-II adaptor attaches by itself only for a fleet.
        assertFalse(t.get("/vehicle/attaches?protocol=obd2").json().path("attaches").asBoolean(true));
        t.app.db.set(TenantKinds.TYPE_KEY, TenantKinds.FLEET);
        assertTrue(t.get("/vehicle/attaches?protocol=obd2").json().path("attaches").asBoolean());
        // Clearing forgets what was heard.
        t.app.vehicles.observe(ApiTestApp.JSON.readTree("{\"kind\":\"reading\",\"protocol\":\"j1939\",\"point\":\"spn-96\"}"));
        JsonNode fit = t.get("/vehicle").json();
        assertEquals(1, fit.path("points_heard").asInt(), fit.toString());
        assertEquals(200, t.post("/vehicle/clear", "").status());
        JsonNode cleared = t.get("/vehicle").json();
        assertEquals(0, cleared.path("points_heard").asInt(), cleared.toString());
    }
}
