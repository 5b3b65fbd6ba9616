package com.rensavik.agent;

import com.rabbitmq.client.ConnectionFactory;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Assumptions;

/**
 * The local RabbitMQ the broker tests run against: bbta.broker.host and bbta.broker.port
 * ({@link QueueConnectors#HOST_PROPERTY}, {@link QueueConnectors#PORT_PROPERTY}), else 127.0.0.1:5672.
 */
public final class LocalBroker {

    public static final String HOST = System.getProperty(QueueConnectors.HOST_PROPERTY, "127.0.0.1");
    public static final int PORT = Integer.getInteger(QueueConnectors.PORT_PROPERTY, 5672);

    private LocalBroker() {
    }

    /**
     * Skips the calling test when nothing answers on HOST:PORT within a second; else sets both properties
     * (AmqpAlarmPublisher reads them into its constants when it loads, so call this first) and returns a
     * connection factory for the broker.
     */
    public static ConnectionFactory factory() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 1000);
        } catch (Exception e) {
            Assumptions.assumeTrue(false, "no AMQP broker answers on " + HOST + ":" + PORT);
        }
        System.setProperty(QueueConnectors.HOST_PROPERTY, HOST);
        System.setProperty(QueueConnectors.PORT_PROPERTY, String.valueOf(PORT));
        ConnectionFactory f = new ConnectionFactory();
        f.setHost(HOST);
        f.setPort(PORT);
        return f;
    }
}
