package com.rensavik.agent;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ways an {@link Agent} can reach its command queue. The one there is
 * goes over AMQP to the broker; the system properties {@code bbta.broker.host}
 * and {@code bbta.broker.port} point it at another broker than the default.
 */
public final class QueueConnectors {

    private static final Logger LOG = LoggerFactory.getLogger(QueueConnectors.class);

    /** System properties that name the broker, read on every connect. */
    public static final String HOST_PROPERTY = "bbta.broker.host";
    public static final String PORT_PROPERTY = "bbta.broker.port";

    /** System properties that give the broker login, read on every connect. */
    public static final String USER_PROPERTY = "bbta.broker.user";
    public static final String PASSWORD_PROPERTY = "bbta.broker.password";

    static final String DEFAULT_HOST = "messaging.broker.example";
    static final int DEFAULT_PORT = 5677;
    static final String USER = "guest";
    static final String PASSWORD = "guest";
    static final int CONNECT_TIMEOUT_MS = 10_000;

    /** One command at a time: the receiver applies commands one by one anyway. */
    static final int PREFETCH = 1;

    private QueueConnectors() { /* static context */ }

    /**
     * Connects to the broker and consumes the named queue with manual acks
     * through a {@link CommandQueueConsumer}, which waits
     * {@code retryPauseMs} before it puts a command back. Throws when the
     * broker cannot be reached yet; the agent's connect loop tries again.
     */
    public static Agent.QueueConnector amqp(long retryPauseMs) {
        return (queueName, receiver, log) -> {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(System.getProperty(HOST_PROPERTY, DEFAULT_HOST));
            factory.setPort(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
            factory.setUsername(System.getProperty(USER_PROPERTY, USER));
            factory.setPassword(System.getProperty(PASSWORD_PROPERTY, PASSWORD));
            factory.setConnectionTimeout(CONNECT_TIMEOUT_MS);
            // The agent's heartbeat watches alive() and connects afresh, so the
            // library's own recovery would only hide a lost connection from it.
            factory.setAutomaticRecoveryEnabled(false);
            Connection connection = factory.newConnection("rensavik-agent " + queueName);
            try {
                Channel channel = connection.createChannel();
                channel.basicQos(PREFETCH);
                // Declared the way the platform keeps it (durable, shared), so a
                // fresh broker has the queue and commands wait in it while the agent is away.
                channel.queueDeclare(queueName, true, false, false, null);
                CommandQueueConsumer consumer = new CommandQueueConsumer(channel, receiver, retryPauseMs);
                channel.basicConsume(queueName, false, consumer);
                return new Handle(connection, channel, consumer);
            } catch (IOException | RuntimeException e) {
                // A half-made link is not kept: the next try starts from a new connection.
                try { connection.close(); } catch (Exception ignored) { }
                throw e;
            }
        };
    }

    /** A consuming connection; alive while the connection, the channel and the consumer are. */
    private static final class Handle implements Agent.QueueHandle {
        private final Connection connection;
        private final Channel channel;
        private final CommandQueueConsumer consumer;

        Handle(Connection connection, Channel channel, CommandQueueConsumer consumer) {
            this.connection = connection;
            this.channel = channel;
            this.consumer = consumer;
        }

        @Override
        public boolean alive() {
            return connection.isOpen() && channel.isOpen() && !consumer.cancelled();
        }

        @Override
        public void close() {
            // A connection the broker already closed has nothing left to close.
            if (!connection.isOpen()) return;
            try {
                connection.close();
            } catch (Exception e) {
                LOG.debug("Command queue connection did not close cleanly: {}", e.getMessage());
            }
        }
    }
}
