package com.rensavik.bhairava.bbta.app.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rensavik.agent.AgentLog;
import com.rensavik.agent.LocalBroker;
import com.rensavik.bhairava.bbta.app.AmqpAlarmPublisher;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The send status lines of SendProblemReporter, around the real publisher and the local RabbitMQ. */
class SendProblemReporterTest {

    @Test
    void logsOnceWhenSendingFailsAndOnceWhenItWorksAgain() throws Exception {
        // Before AmqpAlarmPublisher loads: factory() sets the broker properties it reads into its constants.
        ConnectionFactory f = LocalBroker.factory();
        List<String> events = new CopyOnWriteArrayList<>();
        AgentLog log = new AgentLog((oid, aid, name, msg, params, at) -> events.add(params.get("event")),
                "Sense", () -> 1, () -> 1);
        SendProblemReporter reporter = new SendProblemReporter(new AmqpAlarmPublisher(), log);
        byte[] body = "{}".getBytes();

        // No queue is bound to the transmission exchange: the broker returns the publish.
        assertTrue(assertThrows(IOException.class, () -> reporter.publish("u1", "key", body, "identity"))
                .getMessage().startsWith("no queue is bound"));
        assertThrows(IOException.class, () -> reporter.publish("u2", "key", body, "identity"));
        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            String q = ch.queueDeclare().getQueue();
            ch.queueBind(q, "rensavik.transmission.topic", "bhairava.transmission");
            reporter.publish("u3", "key", body, "identity");
            reporter.publish("u4", "key", body, "identity");
            assertEquals(2, ch.messageCount(q));
        } finally {
            reporter.close();
        }
        log.flush();
        assertEquals(List.of("send_problem", "send_restored"), events);
    }
}
