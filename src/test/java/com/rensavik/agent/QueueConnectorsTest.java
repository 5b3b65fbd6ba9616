package com.rensavik.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** The AMQP queue connector: its handle dies with its consumer, and a broker that is away is an error. */
class QueueConnectorsTest {

    @Test
    void handleIsDeadOnceTheQueueIsGoneAndNoBrokerIsAnError() throws Exception {
        ConnectionFactory f = LocalBroker.factory();
        InstructionReceiver receiver = new InstructionReceiver(new InstructionRegistry(), () -> 1, () -> 1,
                new FileAgentStore(java.nio.file.Files.createTempFile("agent", ".json").toFile()));
        String queue = "PROCESS_COMMAND_test_" + System.nanoTime();
        Agent.QueueHandle h = (Agent.QueueHandle) QueueConnectors.amqp(10).connect(queue, receiver, null);
        try {
            assertTrue(h.alive());
            try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
                ch.queueDelete(queue);
            }
            long until = System.currentTimeMillis() + 5_000;
            while (h.alive() && System.currentTimeMillis() < until) Thread.sleep(20);
            assertFalse(h.alive());
        } finally {
            h.close();
        }

        int closed;
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        System.setProperty(QueueConnectors.PORT_PROPERTY, String.valueOf(closed));
        try {
            assertThrows(java.net.ConnectException.class, () -> QueueConnectors.amqp(10).connect(queue, receiver, null));
        } finally {
            System.setProperty(QueueConnectors.PORT_PROPERTY, String.valueOf(LocalBroker.PORT));
        }
    }
}
