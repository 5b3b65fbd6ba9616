package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rensavik.agent.LocalBroker;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AlarmSender through AmqpAlarmPublisher to the transmission exchange of the local RabbitMQ. */
class AlarmSenderBrokerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir Path dir;

    @Test
    void alarmAndReadingsReachABoundQueueAndAnUnroutedSendIsRetried() throws Exception {
        // Before AmqpAlarmPublisher loads: factory() sets the broker properties it reads into its constants.
        ConnectionFactory f = LocalBroker.factory();
        // No exchange left from an earlier run: the publisher must declare it itself.
        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            ch.exchangeDelete("rensavik.transmission.topic");
        }
        Db db = new Db(dir.resolve("bbta.db").toFile());
        AlarmPublisher publisher = new AmqpAlarmPublisher();
        AlarmSender sender = new AlarmSender(db, new MasterStore(db), publisher, () -> "licence-1", new LiveBuffer(100));
        sender.setHold(false);
        long now = System.currentTimeMillis();
        sender.enqueueAlone("alarm-1", "Message", "Fire",
                "{\"transmission\":{\"tenants\":[{\"notification\":{\"message\":\"Fire\"}}]}}", now, now);

        // Nothing is bound: the broker returns the publish, the bundle waits for its retry.
        assertEquals(0, sender.flush(now));
        assertEquals("the connection could not be made",
                db.one("SELECT reason FROM bundles WHERE outcome = ?", AlarmSender.WAITING).get("reason"));

        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            String q = ch.queueDeclare().getQueue();
            ch.queueBind(q, "rensavik.transmission.topic", "bhairava.transmission");
            assertEquals(1, sender.flush(now + AlarmSender.FIRST_WAIT_MS));
            db.write(t -> {
                for (int seq = 1; seq <= 2; seq++) {
                    sender.enqueueChange(t, 7, seq, now, 1, "analog-input", seq, "Room " + seq, "", "",
                            "", "21", "{\"transmission\":{\"tenants\":[{\"fixedread\":{\"entities\":[{\"n\":" + seq + "}]}}]}}", now);
                }
                return null;
            });
            assertEquals(2, sender.flush(now + AlarmSender.FIRST_WAIT_MS));

            GetResponse alarm = ch.basicGet(q, true);
            assertNotNull(alarm);
            assertEquals("licence-1", alarm.getProps().getHeaders().get("license_key").toString());
            assertEquals("gzip", alarm.getProps().getContentEncoding());
            assertEquals(db.one("SELECT uid FROM bundles ORDER BY id LIMIT 1").get("uid"), alarm.getProps().getMessageId());
            assertEquals("Fire", gunzip(alarm.getBody()).path("transmission").path("tenants").path(0)
                    .path("notification").path("message").asText());
            GetResponse readings = ch.basicGet(q, true);
            assertEquals(2, gunzip(readings.getBody()).path("transmission").path("tenants").path(0)
                    .path("fixedread").path("entities").size());
        } finally {
            publisher.close();
            db.close();
        }
    }

    private static JsonNode gunzip(byte[] body) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return JSON.readTree(in);
        }
    }
}
