package com.rensavik.bhairava.bbta.listener.protocol;

/**
 * One heard message, whatever carried it: the bytes, where they came from and went, when, and on
 * which link. Immutable; {@link #withData} makes a copy with other bytes.
 */
public final class Capture {

    public final byte[] data;
    /** Never null: an address, a serial port, a MAC or a station name. */
    public final String sourceHost;
    /** Null where the link has no ports. */
    public final Integer sourcePort;
    /** "" where there is none. */
    public final String destinationHost;
    public final Integer destinationPort;
    public final long heardAt;
    public final Link link;
    /** The CAN identifier, or the EtherType of an Ethernet capture; null otherwise. */
    public final Integer canId;
    public final boolean canExtended;

    private Capture(byte[] data, String sourceHost, Integer sourcePort, String destinationHost,
            Integer destinationPort, long heardAt, Link link, Integer canId, boolean canExtended) {
        this.data = data == null ? new byte[0] : data;
        this.sourceHost = sourceHost == null ? "" : sourceHost;
        this.sourcePort = sourcePort;
        this.destinationHost = destinationHost == null ? "" : destinationHost;
        this.destinationPort = destinationPort;
        this.heardAt = heardAt;
        this.link = link;
        this.canId = canId;
        this.canExtended = canExtended;
    }

    public static Capture udp(byte[] data, String src, int sport, String dst, Integer dport, long at) {
        return new Capture(data, src, sport, dst, dport, at, Link.UDP, null, false);
    }

    public static Capture tcp(byte[] data, String src, int sport, String dst, Integer dport, long at) {
        return new Capture(data, src, sport, dst, dport, at, Link.TCP, null, false);
    }

    public static Capture serial(byte[] data, String port, long at) {
        return new Capture(data, port, null, "", null, at, Link.SERIAL, null, false);
    }

    public static Capture ble(byte[] advertisement, String mac, long at) {
        return new Capture(advertisement, mac, null, "", null, at, Link.BLE, null, false);
    }

    /** A GATT characteristic value; the destination is {@code service/characteristic}. */
    public static Capture gatt(byte[] value, String mac, String service, String characteristic, long at) {
        return new Capture(value, mac, null, service + "/" + characteristic, null, at, Link.BLE, null, false);
    }

    /** A non-IP Ethernet frame's payload; {@code canId} carries the EtherType. */
    public static Capture ethernet(byte[] payload, String sourceMac, String destinationMac, int etherType, long at) {
        return new Capture(payload, sourceMac, null, destinationMac, null, at, Link.ETHERNET, etherType, false);
    }

    /** A CAN frame's data with its identifier, heard from {@code source} (an adapter's port or address). */
    public static Capture can(byte[] data, String source, int id, boolean extended, long at) {
        return new Capture(data, source, null, "", null, at, Link.CAN, id, extended);
    }

    /** {@code host} or {@code host:port}. */
    public String source() {
        return sourcePort == null ? sourceHost : sourceHost + ":" + sourcePort;
    }

    /** {@code host} or {@code host:port}; "" where there is no destination. */
    public String destination() {
        return destinationPort == null || destinationHost.isEmpty() ? destinationHost : destinationHost + ":" + destinationPort;
    }

    /** The same for both directions of one conversation. */
    public String flowKey() {
        String a = source();
        String b = destination();
        return link + " " + (a.compareTo(b) <= 0 ? a + " " + b : b + " " + a);
    }

    /** A copy with other bytes. */
    public Capture withData(byte[] newData) {
        return new Capture(newData, sourceHost, sourcePort, destinationHost, destinationPort, heardAt, link, canId, canExtended);
    }
}
