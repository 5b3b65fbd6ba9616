package com.rensavik.bhairava.bbta.app.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rensavik.agent.AgentLog;
import com.rensavik.bhairava.bbta.app.AmqpAlarmPublisher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The send status lines of SendProblemReporter, around the real publisher and the local RabbitMQ. */
class SendProblemReporterTest {

    private static final String HOST = System.getProperty("bbta.broker.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("bbta.broker.port", 5672);

    static {
        // Set before AmqpAlarmPublisher is loaded, since it reads them into its constants.
        System.setProperty("bbta.broker.host", HOST);
        System.setProperty("bbta.broker.port", String.valueOf(PORT));
    }

    @Test
    void logsOnceWhenSendingFailsAndOnceWhenItWorksAgain() throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 1000);
        } catch (Exception e) {
            Assumptions.assumeTrue(false, "no AMQP broker answers on " + HOST + ":" + PORT);
        }
        List<String> events = new CopyOnWriteArrayList<>();
        AgentLog log = new AgentLog((oid, aid, name, msg, params, at) -> events.add(params.get("event")),
                "Sense", () -> 1, () -> 1);
        SendProblemReporter reporter = new SendProblemReporter(new AmqpAlarmPublisher(), log);
        byte[] body = "{}".getBytes();

        // No queue is bound to the transmission exchange: the broker returns the publish.
        assertTrue(assertThrows(IOException.class, () -> reporter.publish("u1", "key", body, "identity"))
                .getMessage().startsWith("no queue is bound"));
        assertThrows(IOException.class, () -> reporter.publish("u2", "key", body, "identity"));
        ConnectionFactory f = new ConnectionFactory();
        f.setHost(HOST);
        f.setPort(PORT);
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
