package com.rensavik.bhairava.bbta.app;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ReturnListener;
import com.rensavik.agent.QueueConnectors;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One connection and one confirm-mode channel, opened on first use and reused across publishes.
 */
public final class AmqpAlarmPublisher implements AlarmPublisher {
    /* The system properties bbta.broker.host and bbta.broker.port point runs and tests at another broker;
     * bbta.broker.user and bbta.broker.password supply its credentials. */
    static final String BROKER_HOST = System.getProperty(QueueConnectors.HOST_PROPERTY, "messaging.broker.example");
    static final int BROKER_PORT = Integer.getInteger(QueueConnectors.PORT_PROPERTY, 5677);
    static final String BROKER_USER = System.getProperty(QueueConnectors.USER_PROPERTY, "guest");
    static final String BROKER_PASSWORD = System.getProperty(QueueConnectors.PASSWORD_PROPERTY, "guest");
    /* The exchange alarm transmissions are published to. */
    static final String TRANSMISSION_EXCHANGE = "rensavik.transmission.topic";
    static final String TRANSMISSION_EXCHANGE_TYPE = "topic";
    static final boolean TRANSMISSION_EXCHANGE_DURABLE = false;
    static final boolean TRANSMISSION_EXCHANGE_AUTO_DELETE = false;
    /* The routing key every transmission is published with. */
    static final String TRANSMISSION_ROUTING_KEY = "bhairava.transmission";
    /* delivery_mode = 1: non-persistent messages. */
    static final int NON_PERSISTENT = 1;
    /* Waiting for the broker's ack is bounded, so a stalled broker fails the
     * publish instead of hanging it forever. */
    static final long CONFIRM_TIMEOUT_MS = 15000;

    private final ConnectionFactory factory = new ConnectionFactory();
    private Connection connection;
    private Channel channel;

    public AmqpAlarmPublisher() {
        factory.setHost(BROKER_HOST);
        factory.setPort(BROKER_PORT);
        factory.setUsername(BROKER_USER);
        factory.setPassword(BROKER_PASSWORD);
        // Automatic recovery works alongside the reopen in channel(), which covers a connection or
        // channel that is closed.
        factory.setAutomaticRecoveryEnabled(true);
        factory.setConnectionTimeout(10000);
    }

    @Override
    public synchronized void publish(String uid, String licenceKey, byte[] body, String contentEncoding) throws Exception {
        Map<String, Object> headers = new HashMap<>();
        headers.put("license_key", licenceKey);
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
            .contentType("application/json")
            .contentEncoding(contentEncoding)
            .deliveryMode(NON_PERSISTENT)
            /* The message id carries the transmission's uid. */
            .messageId(uid)
            .headers(headers)
            .build();
        try {
            send(channel(), props, body);
        } catch (Exception e) {
            // Any failure drops the connection so the next publish starts from a fresh one.
            close();
            throw e;
        }
    }

    /** One routed, confirmed publish: the mandatory flag makes an unroutable
     * publish come back as a basic.return, which fails the send, and the
     * confirm wait is bounded. */
    static void send(Channel ch, AMQP.BasicProperties props, byte[] body) throws Exception {
        boolean[] returned = new boolean[1];
        // For an unroutable mandatory publish, the broker sends basic.return before the ack, so
        // the flag is set by the time the confirm wait ends.
        ReturnListener listener = (code, text, exchange, key, p, b) -> returned[0] = true;
        ch.addReturnListener(listener);
        try {
            ch.basicPublish(TRANSMISSION_EXCHANGE, TRANSMISSION_ROUTING_KEY, true, props, body);
            // Throws on a nack or a timeout.
            ch.waitForConfirmsOrDie(CONFIRM_TIMEOUT_MS);
        } finally {
            // Removed on every path, so listeners do not pile up on the reused channel.
            ch.removeReturnListener(listener);
        }
        if (returned[0]) throw new IOException("no queue is bound to " + TRANSMISSION_EXCHANGE + " for " + TRANSMISSION_ROUTING_KEY);
    }

    private Channel channel() throws Exception {
        if (connection == null || !connection.isOpen()) {
            connection = factory.newConnection();
            // A new connection makes the old channel unusable.
            channel = null;
        }
        if (channel == null || !channel.isOpen()) {
            channel = connection.createChannel();
            // Confirm mode is required before waitForConfirmsOrDie can be used on this channel.
            channel.confirmSelect();
            // A publish to an exchange the broker lacks closes the channel with a 404.
            channel.exchangeDeclare(TRANSMISSION_EXCHANGE, TRANSMISSION_EXCHANGE_TYPE,
                TRANSMISSION_EXCHANGE_DURABLE, TRANSMISSION_EXCHANGE_AUTO_DELETE, null);
        }
        return channel;
    }

    @Override
    public synchronized void close() {
        // Close errors are ignored, and the fields are nulled regardless so the next publish
        // reconnects.
        try { if (channel != null && channel.isOpen()) channel.close(); } catch (Exception ignored) {}
        try { if (connection != null && connection.isOpen()) connection.close(); } catch (Exception ignored) {}
        channel = null;
        connection = null;
    }
}
