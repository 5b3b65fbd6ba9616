package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CommonEventsTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    File dir;

    /** A listener event of kind common, as PacketDecoder.common writes it. */
    private static ObjectNode common(long seq, String kind, String device, String point, Double number, String state) {
        ObjectNode e = JSON.createObjectNode().put("seq", seq).put("received_at", 1_000L + seq).put("kind", "common")
                .put("raw_hex", "0102");
        e.set("source", JSON.createObjectNode().put("ip", "10.0.0.5").put("port", 502));
        e.set("destination", JSON.createObjectNode().put("ip", "10.0.0.1").put("port", 502));
        ObjectNode c = e.putObject("common").put("kind", kind).put("protocol", "modbus-tcp")
                .put("protocol_name", "Modbus TCP").put("device", device).put("device_reported", "")
                .put("address", "").put("point", point).put("point_name", "Supply temperature").put("state", state)
                .put("severity", "").put("message", "Decryption key not accepted for Modbus TCP.");
        if (number == null) c.putNull("value");
        else c.putObject("value").put("type", "number").put("number", number).put("text", number == Math.rint(number) ? String.valueOf(number.longValue()) : String.valueOf(number)).put("unit", "C");
        return e;
    }

    private static JsonNode body(ObjectNode... events) {
        ObjectNode b = JSON.createObjectNode().put("last_seq", events[events.length - 1].path("seq").asLong()).put("oldest_seq", 1);
        ArrayNode a = b.putArray("events");
        for (ObjectNode e : events) a.add(e);
        return b;
    }

    private EventProcessor processor(Db db, MasterStore master, LiveBuffer live) {
        AlarmPublisher off = new AlarmPublisher() {
            @Override public void publish(String uid, String key, byte[] body, String encoding) throws Exception { throw new Exception("off"); }
            @Override public void close() { }
        };
        return new EventProcessor(db, master, new AlarmSender(db, master, off, () -> null, live), live);
    }

    @Test
    void commonReadingLandsInMasterLiveBufferAndPacketCache() {
        Db db = new Db(new File(dir, "bbta.db"));
        try {
            MasterStore master = new MasterStore(db);
            LiveBuffer live = new LiveBuffer(100);
            EventProcessor p = processor(db, master, live);
            assertEquals(3, p.handle(body(common(1, "reading", "unit 1", "40001", 21.5, ""),
                    common(2, "reading", "unit 1", "40002", 7.0, ""),
                    common(3, "reading", "unit 1", "40001", 22.0, ""))));

            int key = live.since(0, 10, null, false).get(0).path("controller").asInt();
            assertTrue(CommonEvents.isCommonKey(key) && MasterStore.isRegistry(key));
            MasterStore.Controller c = master.controller(key);
            assertEquals("Modbus TCP", c.maker);
            assertEquals("unit 1", c.name);
            assertEquals("10.0.0.5:502", c.address);
            // Stable per point: 40001 keeps number 1, 40002 gets 2.
            assertEquals("Supply temperature", master.resolve(key, "analog-input", 1).name);
            assertNotNull(master.resolve(key, "analog-input", 2));
            assertEquals(3, live.size());
            assertEquals(3, db.count("SELECT COUNT(*) FROM packets WHERE controller = ? AND kind = 'cov'", key));
            assertEquals("22", db.one("SELECT last_value FROM seen WHERE controller = ? AND point_instance = 1", key).get("last_value"));
            assertEquals(0, p.counters().get("not_attached"));

            // The numbers persist: a new processor on the same database files the device the same way.
            JsonNode again = new CommonEvents(db, new MasterStore(db)).translate(common(9, "reading", "unit 1", "40002", 1.0, ""), 0, null);
            assertEquals(MasterStore.registryId(key), again.path("registry_id").asInt());
            assertEquals(2, again.path("object").path("instance").asInt());
        } finally {
            db.close();
        }
    }

    @Test
    void keyNoticeGoesToSevereAndEventsBecomeAlarms() {
        Db db = new Db(new File(dir, "bbta.db"));
        try {
            CommonEvents commons = new CommonEvents(db, new MasterStore(db));
            List<String> severe = new ArrayList<>();
            ObjectNode notice = common(1, "event", "", "", null, "decryption key not accepted");
            ((ObjectNode) notice.get("common")).put("address", "");
            JsonNode out = commons.translate(notice, 0, (protocol, message) -> severe.add(protocol + ": " + message));
            assertEquals(List.of("modbus-tcp: Decryption key not accepted for Modbus TCP."), severe);
            assertEquals("other", out.path("kind").asText());
            assertFalse(out.has("registry_id"));

            JsonNode alarm = commons.translate(common(2, "event", "unit 2", "coil 3", null, "normal"), 0, null);
            assertEquals("event", alarm.path("kind").asText());
            assertEquals("normal", alarm.path("event").path("to_state").asText());
            assertEquals("multi-state-input", alarm.path("object").path("type_name").asText());
            assertEquals("event", alarm.path("common").path("kind").asText());
        } finally {
            db.close();
        }
    }
}
