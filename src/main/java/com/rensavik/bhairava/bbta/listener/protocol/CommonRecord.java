package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one shape every decoded protocol reduces to — the same meaning for every
 * protocol.  Protocol-specific detail is never discarded; it rides in
 * {@link #details} and the raw bytes in {@link #rawHex}, so nothing the parsers
 * learned is lost on the way up.
 */
public final class CommonRecord {

    /** What a record reports, whatever the protocol calls it. */
    public enum Kind {
        /** A measurement or status value that moved (or was reported). */
        READING,
        /** A discrete occurrence with no standing value attached. */
        EVENT,
        /** Something announced itself: discovery, a keep-alive, a registration. */
        PRESENCE,
        /** A request, where an answer follows somewhere else in the traffic. */
        REQUEST,
        /** Real traffic that meant nothing to the parsers; kept, never hidden. */
        OTHER,
        /** A known exchange, named but not decoded further. */
        RECOGNISED,
        /** A frame that could not be read in full. */
        UNREADABLE,
        /** Traffic that could not be decoded. */
        UNKNOWN
    }

    /**
     * The kind feeds toMap and toString, which call name() on it.
     */
    public Kind kind;
    /** Protocol name, e.g. {@code "Modbus/TCP"}. */
    public String protocol = "";
    /** Readable name of the protocol. */
    public String protocolName = "";
    /** How the reading was established. */
    public String identifiedBy = "";
    /** Who the reading is about. */
    public String device = "";
    /** The device as the traffic itself names it. */
    public String deviceReported = "";
    /** Protocol addressing. */
    public String address = "";
    /** The network the capture came from: tail, interface, file name. */
    public String network = "";
    /** What moved: a signal, node, holding address, tag, service, message code. */
    public String point = "";
    /** Vendor name for the point, when one is known. */
    public String pointName = "";
    /** The value now, when the record carries one. */
    public CommonValue value;
    /** The value before this one, when the source reports it. */
    public CommonValue previous;
    /** A short status word: a state transition, 'on'/'off' …; empty when none. */
    public String state = "";
    /** Quality flag words, in the source's own spelling. */
    public final List<String> quality = new ArrayList<>();
    /** alarm / warning / info / ok — empty when the protocol carries no severity. */
    public String severity = "";
    /** A human-readable reduction of everything the record means. */
    public String message = "";
    /** The timestamp the protocol carries for the moment it describes, epoch ms. */
    public Long sourceTime;
    /** When the parsers heard it, epoch ms — source time above, heard-at here. */
    public long heardAt;
    /** Protocol detail that has no common slot, kept as it arrived. */
    public final Map<String, String> details = new LinkedHashMap<>();
    /** Raw payload bytes, hex — lossless underneath the reduction. */
    public String rawHex = "";

    public CommonRecord(Kind kind) {
        this.kind = kind;
    }

    // -- building ----------------------------------------------------------

    CommonRecord detail(String key, Object value) {
        // Null values and values that print as empty are skipped, so a missing key and an empty
        // value read the same.
        if (value != null && !String.valueOf(value).isEmpty()) {
            details.put(key, String.valueOf(value));
        }
        return this;
    }

    /** Key identifying a point: protocol + device + point. */
    public String pointKey() {
        // Point identity ignores network, value and time. Records from different networks with the
        // same three fields share a key.
        return protocol + "|" + device + "|" + point;
    }

    // -- rendering ---------------------------------------------------------

    public Map<String, Object> toMap() {
        // Keys are snake_case and insertion order is fixed, so the rendered field order is stable.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind.name().toLowerCase());
        m.put("protocol", protocol);
        m.put("protocol_name", protocolName);
        m.put("identified_by", identifiedBy);
        m.put("device", device);
        m.put("device_reported", deviceReported);
        m.put("address", address);
        m.put("network", network);
        m.put("point", point);
        m.put("point_name", pointName);
        m.put("value", value == null ? null : value.toMap());
        m.put("previous", previous == null ? null : previous.toMap());
        m.put("state", state);
        // quality and details are unmodifiable views over the live collections, so later changes
        // to the record show through the map.
        m.put("quality", Collections.unmodifiableList(quality));
        m.put("severity", severity);
        m.put("message", message);
        m.put("source_time", sourceTime);
        m.put("heard_at", heardAt);
        m.put("details", Collections.unmodifiableMap(details));
        m.put("raw_hex", rawHex);
        return m;
    }

    @Override
    public String toString() {
        // Example output: "reading Modbus/TCP [plc1] 40001 = 21.5 C (on) : text". Empty parts and
        // their punctuation are left out.
        StringBuilder s = new StringBuilder(kind.name().toLowerCase())
                .append(' ').append(protocol);
        if (!device.isEmpty()) {
            s.append(" [").append(device).append(']');
        }
        if (!point.isEmpty()) {
            s.append(' ').append(point);
        }
        if (value != null) {
            s.append(" = ").append(value);
        }
        if (!state.isEmpty()) {
            s.append(" (").append(state).append(')');
        }
        if (!message.isEmpty()) {
            s.append(" : ").append(message);
        }
        return s.toString();
    }
}
