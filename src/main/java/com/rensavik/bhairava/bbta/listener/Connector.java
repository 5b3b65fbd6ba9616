package com.rensavik.bhairava.bbta.listener;

import java.util.Map;

/**
 * A source of traffic on the PC's own devices (serial ports, adapters, dongles), owned by the
 * listener and reporting its state.
 */
public interface Connector {
    /** The kind of connector, as named in the settings. */
    String kind();

    String name();

    /**
     * The shown connectors return at once and poll on their own daemon thread.
     */
    void start();

    void stop();

    /**
     * The line the console shows: state plus a message explaining it.
     */
    Map<String, Object> status();
}
