package com.rensavik.bhairava.bbta.listener.protocol;

/** The link a capture arrived on, with a readable label. */
public enum Link {
    UDP("UDP datagram"),
    TCP("TCP stream data"),
    SERIAL("serial line data"),
    CAN("CAN frame"),
    BLE("Bluetooth LE advertisement"),
    ETHERNET("Ethernet frame");

    /**
     * Readable name of the link, fixed for each constant.
     */
    public final String label;

    Link(String label) { this.label = label; }
}
