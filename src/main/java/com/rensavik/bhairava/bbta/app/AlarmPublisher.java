package com.rensavik.bhairava.bbta.app;

/** Sends one transmission and waits for the broker's confirmation. The broker
 * client is behind this interface so transmission can be tested without a broker. */
public interface AlarmPublisher {
    /** Publish one transmission and wait for the broker's confirmation.
     * uid identifies the transmission object; licenceKey goes along as a header;
     * contentEncoding is the content-encoding property of the body.
     * A confirmed, routed publish returns normally; any failure throws. */
    void publish(String uid, String licenceKey, byte[] body, String contentEncoding) throws Exception;

    /** Release the connection; the next publish reconnects. */
    void close();
}
