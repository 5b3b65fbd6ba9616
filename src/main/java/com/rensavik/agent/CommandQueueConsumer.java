package com.rensavik.agent;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes the agent's command queue, PROCESS_COMMAND_{aid}, handing
 * each delivery to the {@link InstructionReceiver}.
 *
 * <ul>
 *   <li>A command the receiver asks to retry is nacked back to the
 *       queue after a pause;
 *   <li>after {@link #MAX_ATTEMPTS} retries it is given up as failed
 *       and acked;
 *   <li>every other outcome is acked.
 * </ul>
 */
public final class CommandQueueConsumer extends DefaultConsumer {

    public static final String ID = "PROCESS_COMMAND";

    /** Deliveries of one retried command before it is given up. */
    static final int MAX_ATTEMPTS = 5;

    private static final Logger LOG = LoggerFactory.getLogger(CommandQueueConsumer.class);

    private final InstructionReceiver receiver;
    /** Retry counts per delivery, keyed by the body's length and hash. */
    private final Map<String, Integer> attempts = new ConcurrentHashMap<>();
    private final long retryPauseMs;
    /** Set when the broker cancels the consumer. */
    private volatile boolean cancelled;

    /** Whether the broker has cancelled the consumer. */
    public boolean cancelled() {
        return cancelled;
    }

    @Override
    public void handleCancel(String consumerTag) throws IOException {
        cancelled = true;
        LOG.info("The broker cancelled the command queue consumer");
    }

    public CommandQueueConsumer(Channel channel, InstructionReceiver receiver, long retryPauseMs) {
        super(channel);
        this.receiver = receiver;
        this.retryPauseMs = retryPauseMs;
    }

    /** The command queue's name for an agent. */
    public static String queueName(long aid) {
        return "PROCESS_COMMAND_" + aid;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope,
                               AMQP.BasicProperties properties, byte[] body) throws IOException {
        InstructionReceiver.Result r;
        try {
            r = receiver.receive(body);
        } catch (RuntimeException e) {
            // A fault inside the receiver must not leave the command on
            // the queue; it is recorded as failed instead.
            LOG.error("Error in processing remote command", e);
            // giveUp parses the body again and always records it as failed.
            r = receiver.giveUp(body, "unexpected error: " + e.getClass().getSimpleName());
        }
        // The mark depends only on the body, so every redelivery of the same command counts under
        // the same mark, whatever its delivery tag.
        String mark = body.length + ":" + Arrays.hashCode(body);
        if (r.outcome == InstructionReceiver.Outcome.RETRY) {
            // The count starts at 1. With MAX_ATTEMPTS at 5, the first four retries are nacked and
            // the fifth is given up.
            int n = attempts.merge(mark, 1, Integer::sum);
            if (n < MAX_ATTEMPTS) {
                try {
                    // The pause runs on the delivery thread, so this consumer's next deliveries
                    // wait behind it.
                    Thread.sleep(retryPauseMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the nack still follows.
                    Thread.currentThread().interrupt();
                }
                // requeue=true puts only this delivery back on the queue.
                getChannel().basicNack(envelope.getDeliveryTag(), false, true);
                return;
            }
            receiver.giveUp(body, "still not applicable after " + n
                    + " attempts: " + r.detail);
        }
        // Clearing the mark on every ack keeps the map holding only commands that are still being
        // retried.
        attempts.remove(mark);
        try {
            getChannel().basicAck(envelope.getDeliveryTag(), false);
        } catch (Exception e) {
            // A failed ack is only logged; the outcome has already been recorded.
            LOG.error("Command ack failed [{}]", e.getMessage());
        }
    }
}
