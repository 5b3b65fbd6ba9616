package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API through its routes: the guard, the point list, its edits and the sheet import. */
class ApiServletTest {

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
    void guardRefusesUnknownPathsWrongMethodsMissingTokensAndWhileStopping() throws Exception {
        assertEquals(404, t.get("/nothing-here").status());
        ApiTestApp.Reply wrong = t.post("/session", "{}");
        assertEquals(405, wrong.status());
        assertTrue(wrong.json().path("error").asText().contains("GET"));
        t.app.controlToken = "s3cret";
        try {
            assertEquals(403, t.get("/session").status());
            assertEquals(403, t.get("/pulse").status());
            assertEquals(200, t.send(HttpRequest.newBuilder(t.uri("/session")).header(ApiServlet.TOKEN_HEADER, "s3cret")).status());
        } finally {
            t.app.controlToken = null;
        }
        t.app.stopping = true;
        try {
            assertEquals(503, t.get("/session").status());
        } finally {
            t.app.stopping = false;
        }
    }

    @Test
    void pointsAreAddedEditedListedAndRenamedWithUndo() throws Exception {
        long id = t.post("/master/point", "{\"controller\":5,\"point_type\":\"analog-input\",\"point_number\":1,"
                + "\"name\":\"Room temp\",\"system\":\"HVAC\",\"floor\":\"1\"}").json().path("id").asLong();
        assertTrue(id > 0);
        assertEquals(400, t.post("/master/point", "{\"controller\":5,\"point_type\":\"analog-input\",\"point_number\":1,\"name\":\"Again\"}").status());
        assertEquals("Room temp", t.get("/master/points?q=Room").json().path("rows").get(0).path("name").asText());
        assertEquals(200, t.post("/master/controller", "{\"controller\":5,\"name\":\"AHU 5\",\"system\":\"HVAC\"}").status());
        assertEquals(1, t.post("/master/points/set", "{\"ids\":[" + id + "],\"floor\":\"2\"}").json().path("changed").asInt());
        assertEquals(1, t.get("/master/starting-with?prefix=Room").json().path("count").asInt());
        assertEquals(200, t.post("/master/starting-with", "{\"prefix\":\"Room\",\"system\":\"Air\"}").status());
        assertTrue(t.get("/master/controllers").json().toString().contains("AHU 5"));
        // The list's views of this one point: on Air, on floor 2, not placed so sharing no description, at the end of its trail.
        assertTrue(t.get("/master/progress").json().path("by_system").toString().contains("{\"label\":\"Air\",\"points\":1,\"named\":1}"));
        assertTrue(t.get("/master/suggestions").json().path("floors").toString().contains("\"2\""));
        assertEquals(0, t.get("/master/duplicates").json().path("groups").asInt());
        JsonNode trail = t.get("/master/trail?kind=s&id=" + id).json();
        assertEquals("Room temp", trail.get(trail.size() - 1).path("name").asText());

        // Placed in a group, the sensor has an identity: a rename re-creates it, and undo puts it back.
        int node = t.post("/places/node", "{\"tree\":" + t.app.master.places.firstTree() + ",\"parent\":0,\"name\":\"Block A\"}")
                .json().path("id").asInt();
        assertEquals(200, t.post("/places/place", "{\"kind\":\"s\",\"id\":" + id + ",\"node\":" + node + "}").status());
        id = t.app.master.resolve(5, "analog-input", 1).id;   // a change of group re-creates it under a new id
        // A later row, so a re-created sensor gets an id of its own rather than its old one back.
        assertEquals(200, t.post("/master/point", "{\"controller\":5,\"point_type\":\"analog-input\",\"point_number\":2,\"name\":\"Spare\"}").status());
        assertEquals(1, t.get("/master/fused?sensor=" + id).json().path("count").asInt());
        JsonNode renamed = t.post("/master/point", "{\"id\":" + id + ",\"name\":\"Room temperature\"}").json();
        assertEquals(1, renamed.path("re_added").asInt());
        assertEquals(MasterStore.AFRESH_RENAME, renamed.path("warning").asText());
        assertEquals("Room temp", t.get("/master/discarded").json().get(0).path("name").asText());
        assertEquals("Air", t.app.master.resolve(5, "analog-input", 1).system);
        assertEquals(200, t.post("/master/undo", "{\"batch\":" + renamed.path("batch").asLong() + "}").status());
        assertEquals("Room temp", t.app.master.nameOf(id));
        assertEquals(404, t.post("/master/undo", "{\"batch\":" + renamed.path("batch").asLong() + "}").status());

        // A move re-creates it too; undo puts it back in its place under its old id.
        int tree = t.app.master.places.firstTree();
        int other = t.post("/places/node", "{\"tree\":" + tree + ",\"parent\":0,\"name\":\"Block B\"}").json().path("id").asInt();
        JsonNode moved = t.post("/places/place", "{\"kind\":\"s\",\"id\":" + id + ",\"node\":" + other + "}").json();
        assertEquals(1, moved.path("re_added").asInt());
        assertEquals(200, t.post("/master/undo", "{\"batch\":" + moved.path("batch").asLong() + "}").status());
        assertEquals(node, t.app.master.places.placement("s", id, tree));
    }

    @Test
    void aliasesAndRemovingFromViewAndRestoring() throws Exception {
        t.app.db.set("cache.tenant_id", "4242");
        long id = t.post("/master/point", "{\"controller\":7,\"point_type\":\"binary-input\",\"point_number\":2,\"name\":\"Door\"}")
                .json().path("id").asLong();
        assertEquals(200, t.post("/aliases", "{\"kind\":\"s\",\"id\":" + id + ",\"alias\":\"Front door\"}").status());
        assertEquals("Front door", t.get("/aliases?kind=s&id=" + id).json().path("alias").asText());
        assertEquals(400, t.post("/aliases", "{\"kind\":\"x\",\"id\":1,\"alias\":\"a\"}").status());
        assertTrue(t.get("/master/tree").json().path("sensors").toString().contains("Front door"));

        assertEquals(200, t.post("/removed/sensor", "{\"id\":" + id + ",\"name\":\"Door\",\"controller\":7}").status());
        assertEquals("s:" + id, t.get("/removed").json().get(0).path("key").asText());
        assertFalse(t.get("/master/tree").json().path("sensors").toString().contains("Front door"));
        assertEquals(200, t.post("/removed/controller", "{\"controller\":7}").status());
        assertEquals(200, t.post("/removed/restore", "{\"key\":\"s:" + id + "\"}").status());
        assertEquals(200, t.post("/removed/restore", "{\"key\":\"c:7\"}").status());
        assertEquals(0, t.get("/removed").json().size());
        assertEquals(400, t.post("/removed/network", "{\"branch\":999}").status());
    }

    @Test
    void aSheetIsUploadedAndPreviewedByItsNameAndBadOnesAreRefused() throws Exception {
        byte[] csv = "Controller;Point type;Point number;Name\n9;analog-value;4;Supply air\n9;analog-value;x;Bad\n"
                .getBytes(StandardCharsets.UTF_8);
        JsonNode up = t.upload("/import/upload?name=points.csv", csv).json();
        assertEquals(4, up.path("columns").size());
        String upload = up.path("upload").asText();
        String mapping = up.path("mapping").toString();
        JsonNode preview = t.post("/import/preview", "{\"upload\":\"" + upload + "\",\"mapping\":" + mapping + "}").json();
        assertEquals(1, preview.path("valid").asInt());
        assertEquals(1, preview.path("invalid").asInt());
        assertEquals(400, t.post("/import", "{\"upload\":\"../bbta.db\"}").status());
        assertEquals(400, t.upload("/import/upload?name=broken.xlsx", "not a workbook".getBytes(StandardCharsets.UTF_8)).status());
    }
}
