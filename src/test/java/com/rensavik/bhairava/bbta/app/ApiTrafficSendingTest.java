package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API through its routes: live traffic, the packet cache, retention, sending, alarm sources, Sentinel. */
class ApiTrafficSendingTest {

    static ApiTestApp t;
    static long seq;

    @BeforeAll
    static void start() throws Exception {
        t = new ApiTestApp("http://127.0.0.1:9/login");
    }

    @AfterAll
    static void stop() throws Exception {
        t.close();
    }

    /** Hands the processor one reading as the listener's /events gives it. */
    static void hear(String ip, int device, int instance, double value) throws Exception {
        hand("\"kind\":\"cov\",\"source\":{\"ip\":\"" + ip + "\",\"port\":47808},\"destination\":{\"port\":47808},\"device\":" + device
                + ",\"object\":{\"type\":0,\"type_name\":\"analog-input\",\"instance\":" + instance + "},\"value\":" + value);
    }

    /** Hands the processor one event with these fields, numbered next. */
    static void hand(String fields) throws Exception {
        seq++;
        t.app.processor.handle(ApiTestApp.JSON.readTree("{\"last_seq\":" + seq + ",\"events\":[{\"seq\":" + seq
                + ",\"received_at\":" + System.currentTimeMillis() + "," + fields + "}]}"));
    }

    @Test
    void heardPacketsShowAsLiveRowsCountersAndCachedPackets() throws Exception {
        // The other tests here hear packets too: this one counts from what was there before.
        long before = t.get("/counters").json().path("packets").asLong();
        long last = t.get("/live?after=0&max=1").json().path("last").asLong();
        int kept = t.get("/packets?limit=1000").json().size();
        long heardFrom = System.currentTimeMillis();
        hear("10.20.0.5", 1201, 4, 21.5);
        JsonNode live = t.get("/live?after=" + last + "&max=50").json();
        assertEquals(1, live.path("rows").size());
        assertEquals(last + 1, live.path("last").asLong());
        assertEquals(Limits.LIVE_ROWS, live.path("limit").asInt());
        assertEquals(1, t.get("/live?after=" + last + "&kind=cov&port=47808").json().path("rows").size());
        assertEquals(0, t.get("/live?after=" + last + "&kind=cov&port=47808&unassigned=true").json().path("rows").size());
        JsonNode counters = t.get("/counters").json();
        assertEquals(before + 1, counters.path("packets").asLong());
        long at = counters.path("last_packet_at").asLong();
        assertTrue(at >= heardFrom && at <= System.currentTimeMillis(), String.valueOf(at));
        JsonNode cached = t.get("/packets?limit=1000").json();
        assertEquals(kept + 1, cached.size());
        assertEquals("10.20.0.5", cached.get(0).path("source").path("ip").asText());
        assertEquals(kept, t.get("/packets?before=" + cached.get(0).path("id").asLong() + "&limit=1000").json().size());
    }

    @Test
    void loopbackTrafficIsSkippedWhenTheDisplayOptionSaysSo() throws Exception {
        assertTrue(t.post("/display", "{\"skip_loopback\":true,\"use_source_time\":true}").json().path("skip_loopback").asBoolean());
        long before = t.get("/counters").json().path("packets").asLong();
        hear("127.0.0.1", 1202, 1, 1.0);
        assertEquals(before, t.get("/counters").json().path("packets").asLong());
        assertTrue(t.get("/display").json().path("use_source_time").asBoolean());
        t.post("/display", "{\"skip_loopback\":false,\"use_source_time\":false}");
    }

    @Test
    void retentionDaysAndClearing() throws Exception {
        assertEquals(1, t.post("/retention", "{\"days\":1}").json().path("days").asInt());
        assertEquals(1, t.get("/retention").json().path("days").asInt());
        assertEquals(200, t.post("/retention/clear", "").status());
        assertTrue(t.get("/retention").json().path("clearing").asBoolean());
    }

    @Test
    void sendingIsHeldReleasedAndAMessageToTheTenantIsQueuedAndLogged() throws Exception {
        assertTrue(t.get("/sending").json().path("held").asBoolean());
        assertEquals("held", t.post("/sending/message", "{\"variant\":\"Notification\",\"criticality\":\"Low\",\"message\":\"Hello\"}")
                .json().path("status").asText());
        assertFalse(t.post("/sending", "{\"hold\":false,\"send_all\":true}").json().path("held").asBoolean(true));
        ApiTestApp.Reply sent = t.post("/sending/message", "{\"variant\":\"Notification\",\"criticality\":\"Low\",\"message\":\"Hello\",\"user\":\"op\"}");
        assertEquals(AlarmSender.QUEUED, sent.json().path("status").asText(), sent.json().toString());
        assertTrue(t.get("/sending").json().path("queued").asLong() >= 1);
        // No broker here: the flush fails and the bundle waits in the log to be retried.
        assertEquals(200, t.post("/sending/flush", "").status());
        JsonNode bundle = t.get("/sending/log?limit=10").json().path("bundles").get(0);
        assertEquals(AlarmSender.WAITING, bundle.path("outcome").asText(), bundle.toString());
        assertEquals("the connection could not be made", bundle.path("reason").asText());
        long bundleId = bundle.path("id").asLong();
        assertEquals(1, t.get("/sending/bundle?id=" + bundleId).json().path("items_total").asLong());
        assertEquals(404, t.get("/sending/bundle?id=999999").status());
        // A retry is accepted; with the broker back, the bundle and a reading (sent since send_all is on) go out.
        t.post("/building", "{\"key\":\"depot-1\",\"name\":\"Depot\",\"kind\":\"Garage\"}");
        hand("\"kind\":\"cov\",\"source\":{\"ip\":\"10.20.0.7\",\"port\":47808},\"destination\":{\"port\":47809},\"device\":1203,"
                + "\"object\":{\"type\":0,\"type_name\":\"analog-input\",\"instance\":2},\"value\":{\"value\":19.5}");
        long item = t.app.db.count("SELECT id FROM outgoing WHERE bundle_id = ?", bundleId);
        assertEquals(200, t.post("/sending/retry", "{\"id\":" + item + "}").status());
        t.brokerUp = true;
        try {
            assertTrue(t.post("/sending/flush", "").json().path("sent").asInt() >= 2);
        } finally {
            t.brokerUp = false;
        }
        assertEquals(AlarmSender.SENT, t.get("/sending/bundle?id=" + bundleId).json().path("outcome").asText());
        assertEquals(1203, t.get("/sending/sensors?q=").json().path("sensors").get(0).path("controller").asInt());
        t.post("/sending/message", "{\"variant\":\"Notification\",\"criticality\":\"Low\",\"message\":\"Hello\",\"user\":\"op\"}");
        long id = t.app.db.count("SELECT MAX(id) FROM outgoing");
        assertEquals(200, t.post("/sending/remove", "{\"id\":" + id + "}").status());
        assertEquals(404, t.post("/sending/remove", "{\"id\":" + id + "}").status());
        assertEquals(400, t.post("/sending/retry", "{\"id\":" + id + "}").status());
        t.post("/sending", "{\"hold\":true}");
    }

    @Test
    void readingsAloneAreReadableOnlyAsOneCompleteNode() throws Exception {
        JsonNode read = ApiTestApp.JSON.readTree("{\"fixedread\":{\"entities\":[{\"id\":1}]}}");
        assertTrue(AlarmSender.readableAlone(read));
        assertFalse(AlarmSender.readableAlone(ApiTestApp.JSON.readTree("{\"fixedread\":{\"entities\":[]}}")));
        assertFalse(AlarmSender.readableAlone(ApiTestApp.JSON.readTree("{\"fixedread\":{\"entities\":[{}]},\"navigation\":{}}")));
    }

    @Test
    void alarmSourcesAreListedAndUnknownOnesRefused() throws Exception {
        assertEquals(0, t.get("/sources").json().path("waiting_count").asLong());
        assertEquals(400, t.post("/sources/assign", "{\"id\":999,\"controller\":1,\"point_id\":1}").status());
        assertEquals(404, t.post("/sources/unassign", "{\"id\":999}").status());
        // An alarm naming no controller waits for one; controller 1210 is known, as once heard.
        t.app.master.heardController(1210, "", System.currentTimeMillis());
        hand("\"kind\":\"event\",\"source\":{\"ip\":\"10.20.0.9\",\"port\":47808},\"destination\":{\"port\":47808},"
                + "\"object\":{\"type\":0,\"type_name\":\"analog-input\",\"instance\":3},\"event\":{\"to_state\":\"offnormal\",\"message\":\"High\"}");
        JsonNode sources = t.get("/sources").json();
        assertEquals(1, sources.path("waiting_count").asLong(), sources.toString());
        JsonNode source = sources.path("waiting").get(0);
        assertEquals("10.20.0.9:47808", source.path("address").asText());
        long id = source.path("id").asLong();
        assertEquals(200, t.post("/sources/assign", "{\"id\":" + id + ",\"controller\":1210,\"point_id\":0}").status());
        sources = t.get("/sources").json();
        assertEquals(0, sources.path("waiting_count").asLong());
        assertEquals(1210, sources.path("remembered").get(0).path("target_controller").asInt(), sources.toString());
        assertEquals(200, t.post("/sources/unassign", "{\"id\":" + id + "}").status());
        assertEquals(1, t.get("/sources").json().path("waiting_count").asLong());
    }

    /** The command agent as CommandSetup makes it, not started: the screen shows its state and a stop the platform made. */
    static void commandAgentScreen() throws Exception {
        com.rensavik.agent.FileAgentStore store = new com.rensavik.agent.FileAgentStore(new java.io.File(t.dir, "agent.json"));
        t.app.commands = new com.rensavik.agent.Agent(new com.rensavik.agent.AgentProfile("sense", "test", "hub", "test", "Test"),
                store, new com.rensavik.agent.AgentPlatform("http://127.0.0.1:9"), new com.rensavik.agent.InstructionRegistry(),
                () -> ApiTestApp.KEY, () -> 0L, (queue, receiver, log) -> { throw new java.io.IOException("no broker"); });
        try {
            store.set(com.rensavik.agent.Agent.STOPPED, "1");
            store.set(com.rensavik.agent.Agent.STOPPED_REASON, "Stopped by the platform");
            JsonNode c = t.get("/commands").json();
            assertTrue(c.path("on").asBoolean());
            assertTrue(c.path("stopped").asBoolean());
            assertEquals("Stopped by the platform", c.path("stopped_reason").asText());
            assertEquals(0, c.path("waiting").asInt());
            assertTrue(c.path("recent").isArray());
        } finally {
            t.app.commands = null;
        }
    }

    @Test
    void sentinelPhonesPairReportAndClearAndTheStatusScreensShowIt() throws Exception {
        t.post("/building", "{\"key\":\"depot-1\",\"name\":\"Depot\",\"kind\":\"Garage\"}");
        t.post("/sending", "{\"hold\":false}");
        try {
            t.app.sentinel.handle("{\"type\":\"sentinel.pair\",\"from\":\"relay-1\",\"id\":\"p1\",\"agent\":\"ag1\",\"code\":\"sentinel-pair:depot-1\"}");
            assertTrue(t.frames.get(t.frames.size() - 1).contains("\"ok\":true"), t.frames.toString());
            assertTrue(t.get("/sentinel/paired?agent=ag1").json().path("paired").asBoolean());
            t.app.sentinel.handle("{\"type\":\"sentinel.sos\",\"from\":\"relay-1\",\"id\":\"e1\",\"agent\":\"ag1\","
                    + "\"ts\":\"2026-12-14T10:00:00Z\",\"sos_id\":\"sos-1\",\"message\":\"Help\"}");
            JsonNode s = t.get("/sentinel").json();
            assertEquals(1, s.path("phones").size());
            assertEquals(1, s.path("incidents").size(), s.toString());

            // A clear for an incident this Sense never saw: the phone cleared it, so it is not told again.
            t.app.sentinel.handle("{\"type\":\"sentinel.sos_clear\",\"from\":\"relay-1\",\"id\":\"e2\",\"agent\":\"ag1\","
                    + "\"ts\":\"2026-12-14T10:05:00Z\",\"sos_id\":\"sos-9\"}");
            assertEquals(1L, t.app.db.count("SELECT phone_told FROM sentinel_incidents WHERE id = 'sos-9'"));
            t.app.sentinel.handle("{\"type\":\"sentinel.breakdown\",\"from\":\"relay-1\",\"id\":\"e3\",\"agent\":\"ag1\","
                    + "\"ts\":\"2026-12-14T11:00:00Z\",\"breakdown_id\":\"bd-1\",\"fault\":\"tyre\",\"message\":\"Flat\"}");
            assertEquals(2, t.get("/sentinel").json().path("incidents").size());
            t.app.sentinel.handle("{\"type\":\"sentinel.breakdown_clear\",\"from\":\"relay-1\",\"id\":\"e4\",\"agent\":\"ag1\","
                    + "\"ts\":\"2026-12-14T11:30:00Z\",\"breakdown_id\":\"bd-1\"}");
            assertEquals(1, t.get("/sentinel").json().path("incidents").size());
            t.app.sentinel.handle("{\"type\":\"sentinel.items.request\",\"from\":\"relay-1\",\"id\":\"i1\",\"agent\":\"ag1\"}");
            assertTrue(t.frames.stream().anyMatch(f -> f.contains("sentinel.items")), t.frames.toString());

            // The relay's own phone frames: a location is stored and acknowledged to the phone.
            new RelayHandler(new RelayStore(t.app.db, t.app.master), () -> null, Runnable::run, t.frames::add)
                    .handle("{\"type\":\"location\",\"from\":\"phone-7\",\"id\":5,\"lat\":59.91,\"lng\":10.75}");
            assertTrue(t.frames.get(t.frames.size() - 1).contains("\"to\":\"phone-7\""), t.frames.toString());

            assertEquals("OFF", t.get("/relay").json().path("state").asText());
            assertFalse(t.get("/commands").json().path("on").asBoolean(true));
            commandAgentScreen();
            assertEquals(200, t.post("/sentinel/remove", "{\"agent\":\"ag1\",\"reason\":\"Lost\"}").status());
            assertTrue(t.frames.get(t.frames.size() - 1).contains("sentinel.unpaired"));
            assertEquals(404, t.post("/sentinel/remove", "{\"agent\":\"ag1\"}").status());
        } finally {
            t.post("/sending", "{\"hold\":true}");
        }
    }

    /**
     * Consumption goes behind the licence, so the handler is built as BbtaApp builds it but on the test's own key,
     * with the platform stand-in of stubs/platform as its item list and its Sentinel route.
     */
    @Test
    void aPhonesConsumptionReachesThePlatformAndAnUnknownItemIsNotRetried() throws Exception {
        Path data = t.dir.toPath().resolve("platform");
        Path stock = Files.writeString(t.dir.toPath().resolve("items.json"), "[{\"id\":\"d1\",\"name\":\"Diesel\",\"unit\":\"l\"}]");
        PlatformStandIn platform = PlatformStandIn.start(data, "items=" + stock);
        SentinelHandler phone = null;
        try {
            String base = platform.base();
            t.post("/building", "{\"key\":\"depot-1\",\"name\":\"Depot\",\"kind\":\"Garage\"}");
            phone = new SentinelHandler(t.app.db, t.app.sentinel.location(),
                    new SentinelItems(t.app.db, LayoutSaver.http(), base + "/api/org/fleetfeed/stock_item_list.php"),
                    (uid, variant, message, payload, at) -> "queued", () -> Building.load(t.app.db), t.app.layout::tenantId,
                    () -> "42", () -> "test hub", BbtaApp.VERSION, Runnable::run, t.frames::add, System::currentTimeMillis,
                    LayoutSaver.http(), () -> ApiTestApp.KEY, base + "/tenant/sentinel.php");
            phone.handle("{\"type\":\"sentinel.pair\",\"from\":\"relay-9\",\"id\":\"p9\",\"agent\":\"ag9\",\"code\":\"sentinel-pair:depot-1\"}");
            String diesel = "{\"type\":\"sentinel.consumption\",\"from\":\"relay-9\",\"id\":\"c1\",\"agent\":\"ag9\","
                    + "\"ts\":\"2026-12-14T12:00:00Z\",\"item\":{\"name\":\"diesel\"},\"qty\":40}";
            // The first entry finds no items yet and starts their read; the phone's resend then goes through.
            phone.handle(diesel);
            assertTrue(lastFrame().path("retry").asBoolean(), lastFrame().toString());
            phone.handle(diesel);
            assertTrue(lastFrame().path("ok").asBoolean(), lastFrame().toString());
            phone.handle(diesel.replace("\"c1\"", "\"c2\"").replace("diesel", "petrol"));
            assertEquals("unknown_item", lastFrame().path("code").asText());
            assertFalse(lastFrame().path("retry").asBoolean(true));
            // The stand-in recorded the one entry that went through, with the tenant's item.
            String recorded = Files.readString(data.resolve("sentinel-frames.jsonl"));
            assertEquals(1, recorded.lines().count(), recorded);
            assertTrue(recorded.contains("\"id\":\"c1\"") && recorded.contains("\"id\":\"d1\""), recorded);
        } finally {
            if (phone != null) phone.remove("ag9", null);
            platform.close();
        }
    }

    static JsonNode lastFrame() throws Exception {
        return ApiTestApp.JSON.readTree(t.frames.get(t.frames.size() - 1));
    }
}
