package com.rensavik.bhairava.bbta.listener;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Where the listener's datagrams come from. */
public interface PacketSource {

    /** Where every received datagram goes. */
    interface Sink {
        /**
         * The destination port is boxed so a source can pass null when the port is unknown.
         */
        void packet(long receivedAt, String sourceIp, int sourcePort, String destinationIp, Integer destinationPort, byte[] payload);
    }

    /** Feeds received datagrams to {@code sink}. */
    void run(Sink sink, AtomicBoolean stop) throws IOException;

    /** Changes the ports the source listens on. */
    void setPorts(Set<Integer> ports) throws IOException;

    List<Integer> ports();

    void close();

}
