package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The single place a captured frame becomes common data.
 *
 * <p>A capture is first put back together (TCP segments into whole messages),
 * then identified, possibly decrypted, parsed, and given the previous value
 * of the same point, and the resulting {@link CommonRecord common records}
 * are returned.
 *
 * <p>Traffic the identifier does not recognise is not dropped: it is tried as
 * a tunnelled bus, then worked out by the fallback reader if there is one, and
 * otherwise kept as unknown traffic, headed with why it was not identified.
 */
public final class ProtocolHandler {

    private final TcpReassembler reassembler = new TcpReassembler();
    private final ProtocolIdentifier identifier = new ProtocolIdentifier();
    private final ParseContext context = new ParseContext();
    private final UnknownTraffic unknown = new UnknownTraffic();

    /** The parsers in use, swapped when the registry changes. */
    private volatile ProtocolParserFactory factory;

    /** The last value seen per point, so each reading carries the one before it. */
    private final Map<String, CommonValue> lastValues =
            new LinkedHashMap<String, CommonValue>(1024, 0.75f, true) {
                private static final long serialVersionUID = 1L;
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CommonValue> e) {
                    // With access order, the entry dropped is the point least recently read or
                    // written. Beyond POINTS points the oldest is forgotten, and its next reading
                    // carries no previous value.
                    return size() > POINTS;
                }
            };
    static final int POINTS = 50_000;

    /** Per-protocol message-kind counts, for the monitor. */
    private final Map<Protocol, Map<CommonRecord.Kind, Long>> counts =
            new EnumMap<>(Protocol.class);

    /** Messages identified per protocol, whether or not they were parsed. */
    private final Map<Protocol, Long> pending = new EnumMap<>(Protocol.class);

    /** Messages that came out as readings, events or presence. */
    private final Map<Protocol, Long> decoded = new EnumMap<>(Protocol.class);

    private final Object keyLock = new Object();
    private TenantKeys keys;
    private long keySet = 1L;

    /**
     * Encrypted protocols whose key was not accepted, mapped to the key set
     * they were last reported for. Only one event per key set per protocol,
     * so a refused key is reported once rather than once per message.
     */
    private final Map<Protocol, Long> notAccepted = new EnumMap<>(Protocol.class);

    /** Messages held back for want of an accepted key, overall. */
    private long held;

    public ProtocolHandler(ProtocolParserFactory factory, TenantKeys keys) {
        // A null factory falls back to the built-in registry, and null keys to no keys. Neither
        // field is ever null afterwards.
        this.factory = factory == null ? ProtocolParserFactory.using(RegistryCopy.builtIn()) : factory;
        this.keys = keys == null ? TenantKeys.none() : keys;
    }

    /** Swap in new keys, starting a new key set, and return the old keys. */
    public TenantKeys replaceKeys(TenantKeys fresh) {
        synchronized (keyLock) {
            TenantKeys old = keys;
            keys = fresh == null ? TenantKeys.none() : fresh;
            // A new set number makes refusals reported under the old keys stale. A key that is
            // still refused is then reported again, once, under the new set.
            keySet++;
            return old;
        }
    }

    /** Rebuild the parsers when the registry changes. */
    public void replaceRegistry(RegistryCopy registry) {
        this.factory = ProtocolParserFactory.using(registry);
    }

    /**
     * Offer one captured frame or segment and get back whatever it completed.
     *
     * <p>The reassembler in front of {@link #handle(Capture)} decides which
     * whole messages the capture completes; each of them is handled in turn.
     *
     * @return zero or more common records; an empty result means nothing was
     *         completed or nothing came out of what was
     */
    public List<CommonRecord> offer(Capture capture) {
        List<CommonRecord> produced = new ArrayList<>();
        // The reassembler may complete no message or several from one capture.
        for (Capture whole : reassembler.feed(capture)) {
            produced.addAll(handle(whole));
        }
        return produced;
    }

    /** The encrypted protocols whose key has not been accepted. */
    public List<String> keysNotAccepted() {
        synchronized (keyLock) {
            List<String> out = new ArrayList<>();
            for (Protocol p : notAccepted.keySet()) out.add(p.displayName);
            return out;
        }
    }

    /** Process one captured message. */
    public List<CommonRecord> handle(Capture capture) {
        Identification id = identifier.identify(capture);
        if (!id.known()) {
            // Something else may have carried the message: a bus tunnelled over a
            // network. Take it apart and hand back each of its frames.
            List<CommonRecord> carried = carriedCan(capture);
            if (carried != null) return carried;
            // The identifier does not guess; let the fallback reader try before
            // the message is kept as unknown.
            List<CommonRecord> worked = workedOut(capture);
            if (worked != null) return worked;

            unknown.add(capture, id.reason);
            CommonRecord record = base(CommonRecord.Kind.UNKNOWN, null, id, capture);
            record.message = "protocol not identified: " + id.reason;
            // A null protocol means unknown traffic is never counted in the per-protocol maps.
            return finish(null, Collections.singletonList(record));
        }
        return identified(capture, id);
    }

    /**
     * Read a capture no signature recognised with the fallback reader.
     *
     * <p>This is reached only after the identifier has already declined, so it
     * never reclassifies anything; it only says what the capture contains.
     *
     * @return the records read, or {@code null} if there is no fallback reader
     *         or nothing readable was found (the caller then logs the capture
     *         as unknown)
     */
    private List<CommonRecord> workedOut(Capture capture) {
        Optional<ProtocolParser> reader = factory.get(Protocol.OTHER);
        if (!reader.isPresent()) return null;

        // One parse over the whole capture, not one per frame.
        List<CommonRecord> records;
        // A reader that throws or finds nothing sends the capture on to be kept as unknown.
        try { records = reader.get().parse(capture, context); }
        catch (RuntimeException readingFailed) { return null; }

        if (records.isEmpty()) return null;

        // Each record is labelled with what the reader took the capture to be.
        for (CommonRecord r : records) {
            r.protocol = Protocol.OTHER.code;
            r.protocolName = Protocol.OTHER.displayName;
            r.identifiedBy = "worked out by Sense: " + r.details.get("read as");
            r.heardAt = capture.heardAt;
            r.address = capture.source();
            r.rawHex = Bytes.hex(capture.data, 0, Math.min(capture.data.length, 2048));

            // pending counts the capture once, however many records the fallback reader returned.
            if (r == records.get(0)) {
                synchronized (counts) {
                    Long n = pending.get(Protocol.OTHER);
                    pending.put(Protocol.OTHER, n == null ? 1L : n + 1L);
                }
            }

            // Keep the previous value of the point with each record that has a value.
            if (r.value != null) {
                String key = r.pointKey();
                synchronized (lastValues) {
                    r.previous = lastValues.get(key);
                    lastValues.put(key, r.value);
                }
            }
        }
        return finish(Protocol.OTHER, records);
    }

    /**
     * Look inside a capture for CAN frames carried over the network and
     * identify each of them.
     *
     * @return the records of all frames, or {@code null} if no frames were found
     *         or none of them was identified
     */
    private List<CommonRecord> carriedCan(Capture capture) {
        // Null or empty means the capture is not a CAN container, and the other paths try it.
        List<Capture> frames = CanFrames.fromNetwork(capture);
        if (frames == null || frames.isEmpty()) return null;

        // Identify each frame on its own; the identifier remembers each
        // conversation, so frames that carry no signature can still be known.
        List<Identification> ids = new ArrayList<>();
        boolean any = false;
        for (Capture frame : frames) {
            Identification id = identifier.identify(frame);
            ids.add(id);
            any |= id.known();
        }

        // Nothing inside was identified: leave the container to the other paths.
        if (!any) return null;

        List<CommonRecord> out = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            Capture frame = frames.get(i);
            Identification id = ids.get(i);
            if (id.known()) {
                // Each frame is counted and parsed under its own identified protocol, not the
                // container's.
                for (CommonRecord r : identified(frame, id)) {
                    // Say that the record came from a frame tunnelled over the
                    // network rather than heard directly.
                    r.detail("carried by", capture.link.label + " from " + capture.source());
                    out.add(r);
                }
            } else {
                unknown.add(frame, id.reason);
                CommonRecord record = base(CommonRecord.Kind.UNKNOWN, null, id, frame);
                record.message = "protocol not identified: " + id.reason;
                out.add(record);
            }
        }
        return out;
    }

    private List<CommonRecord> identified(Capture capture, Identification id) {
        Protocol protocol = id.protocol;
        synchronized (counts) {
            Long n = pending.get(protocol);
            pending.put(protocol, n == null ? 1L : n + 1L);
        }

        // Set aside without reading: only that it was identified is counted.
        if (protocol.setAside()) return Collections.emptyList();

        TenantKeys current;
        long set;
        // Takes the keys and their set number together, so the key set a refusal is reported
        // against is the one whose keys were tried.
        synchronized (keyLock) { current = keys; set = keySet; }

        // The encryption may be declared against the protocol itself or, for
        // TLS, against a protocol it carries.
        Protocol declared = declared(current, protocol);
        Capture readable = capture;
        if (declared != null) {
            Optional<Decryptor> hook = factory.decryptor(protocol);
            if (!hook.isPresent()) {
                String why = declared.displayName + " is declared encrypted but this build "
                        + "has no decryption hook for " + protocol.displayName;
                return finish(protocol, Collections.singletonList(
                        unreadable(protocol, id, capture, why)));
            }
            try {
                readable = hook.get().decrypt(capture, capture.sourceHost,
                        current.keysFor(declared, capture.sourceHost));
            } catch (Decryptor.Failed failed) {
                // A refused key is reported once per key set; any other failure
                // marks this message unreadable.
                if (failed.keyNotAccepted) {
                    // May be an empty list when already reported or when the key set has changed.
                    // finish then counts nothing.
                    return finish(protocol, keyNotAccepted(declared, set));
                }
                return finish(protocol, Collections.singletonList(
                        unreadable(protocol, id, capture, failed.getMessage())));
            }
        }

        Optional<ProtocolParser> parser = factory.get(protocol);
        if (!parser.isPresent()) {
            // Identified but no parser: say so rather than going silent.
            CommonRecord record = base(CommonRecord.Kind.RECOGNISED, protocol, id, capture);
            record.message = protocol.displayName + " recognised; " + factory.whyNot(protocol);
            return finish(protocol, Collections.singletonList(record));
        }
        List<CommonRecord> records;
        try {
            records = parser.get().parse(readable, context);
        } catch (RuntimeException e) {
            // A parser that cannot read its input marks that one message
            // rather than failing the whole stream; the next has to get its turn.
            records = Collections.singletonList(unreadable(protocol, id, capture,
                    "parser error: " + e));
        }

        List<CommonRecord> out = new ArrayList<>();
        // Decrypted traffic that yields nothing but UNREADABLE records, including the single
        // parser-error record, is taken as a refused key. So is an empty result.
        if (declared != null) {
            boolean read = false;
            for (CommonRecord r : records) {
                if (r.kind != CommonRecord.Kind.UNREADABLE) { read = true; break; }
            }
            if (!read) {
                return finish(protocol, keyNotAccepted(declared, set));
            }
            // The key was accepted. Say so, once; after this the protocol
            // decrypts and no further notice is raised.
            CommonRecord cleared = keyAccepted(declared);
            // Null unless a refusal notice was outstanding for this protocol. Only the first good
            // read after a refusal raises the cleared event.
            if (cleared != null) out.add(cleared);
        }

        for (CommonRecord r : records) {
            r.protocol = protocol.code;
            r.protocolName = protocol.displayName;
            r.identifiedBy = id.reason;
            r.heardAt = capture.heardAt;
            // Address and raw hex set by the parser are kept; the capture fills only empty ones.
            // Raw hex here is the whole capture, while base() keeps the first 2048 bytes.
            if (r.address.isEmpty()) r.address = capture.source();
            if (r.rawHex.isEmpty()) r.rawHex = Bytes.hex(capture.data);

            if (declared != null) {
                // Say plainly that this value came out of an encrypted exchange.
                r.detail("decrypted", "yes");
            }

            // Keep the previous value of the point with each reading, unless the
            // parser already supplied one.
            if (r.kind == CommonRecord.Kind.READING && r.value != null) {
                String key = r.pointKey();
                synchronized (lastValues) {
                    CommonValue before = lastValues.get(key);
                    // A previous value supplied by the parser wins, but the map still moves on to
                    // this reading's value.
                    if (r.previous == null) r.previous = before;
                    lastValues.put(key, r.value);
                }
            }
            out.add(r);
        }
        return finish(protocol, out);
    }

    /**
     * Which protocol's key applies to something identified as {@code protocol}:
     * its own declaration if it has one, otherwise, for TLS only, the first
     * carried protocol that is declared.
     */
    private static Protocol declared(TenantKeys keys, Protocol protocol) {
        if (keys.declaredEncrypted(protocol)) return protocol;
        if (protocol == Protocol.TLS) {
            // EnumSet iterates in enum declaration order, so when several carried protocols are
            // declared, the one declared first in Protocol is used.
            for (Protocol carried : CARRIED_BY_TLS) {
                if (keys.declaredEncrypted(carried)) return carried;
            }
        }
        return null;
    }

    /** Protocols that may arrive inside TLS. */
    static final Set<Protocol> CARRIED_BY_TLS = Collections.unmodifiableSet(
            EnumSet.copyOf(Arrays.asList(
                    Protocol.BACNET_SC, Protocol.MQTT, Protocol.MODBUS_TCP, Protocol.OPCUA)));

    /**
     * The key for this protocol was not accepted. Count the held message and
     * report it once per key set; a report for a key set that has since been
     * replaced is dropped.
     */
    private List<CommonRecord> keyNotAccepted(Protocol protocol, long set) {
        synchronized (keyLock) {
            held++;
            // A report for a key set that has since been replaced is dropped, but the held message
            // is still counted above.
            if (set != keySet) return Collections.emptyList();
            Long already = notAccepted.get(protocol);
            // Unboxes the stored set number, so the comparison is by value. A protocol refused
            // again under the same key set stays quiet.
            if (already != null && already == set) return Collections.emptyList();
            notAccepted.put(protocol, set);
        }
        CommonRecord notice = new CommonRecord(CommonRecord.Kind.EVENT);
        notice.protocol = protocol.code;
        notice.protocolName = protocol.displayName;
        notice.severity = "severe";
        notice.state = "decryption key not accepted";
        notice.message = "Decryption key not accepted for " + protocol.displayName
                + ". Its traffic cannot be read until a corrected encryption setting"
                + " and key are pushed to this Sense.";
        notice.heardAt = System.currentTimeMillis();
        notice.detail("key set", "number " + set + " since start");
        return Collections.singletonList(notice);
    }

    /** Raise the cleared notice for a protocol whose keys have been accepted, once. */
    private CommonRecord keyAccepted(Protocol protocol) {
        synchronized (keyLock) {
            // remove returns null when no refusal was outstanding, so no cleared notice is raised.
            if (notAccepted.remove(protocol) == null) return null;
        }
        CommonRecord notice = new CommonRecord(CommonRecord.Kind.EVENT);
        notice.protocol = protocol.code;
        notice.protocolName = protocol.displayName;
        notice.state = "normal";
        notice.message = "Decryption key accepted for " + protocol.displayName
                + "; its traffic is read again.";
        notice.heardAt = System.currentTimeMillis();
        return notice;
    }

    /** Count the records per kind for the protocol and return them unchanged. */
    private List<CommonRecord> finish(Protocol protocol, List<CommonRecord> records) {
        if (protocol == null) return records;
        synchronized (counts) {
            Map<CommonRecord.Kind, Long> byKind = counts.get(protocol);
            if (byKind == null) { byKind = new EnumMap<>(CommonRecord.Kind.class); counts.put(protocol, byKind); }
            boolean read = false;
            for (CommonRecord r : records) {
                Long n = byKind.get(r.kind);
                byKind.put(r.kind, n == null ? 1L : n + 1L);
                // The decoded count goes up by one per message, not per record. For example, a
                // capture yielding three readings adds 1 to decoded and 3 to the READING count.
                if (decodes(r.kind)) read = true;
            }
            if (read) {
                Long n = decoded.get(protocol);
                decoded.put(protocol, n == null ? 1L : n + 1L);
            }
        }
        return records;
    }

    // -- what a record has to become ----------------------------------------

    /**
     * Whether this is a message out of the protocol rather than about the
     * conversation: a reading, an event or a presence.
     */
    public static boolean decodes(CommonRecord.Kind kind) {
        return kind == CommonRecord.Kind.READING
                || kind == CommonRecord.Kind.EVENT
                || kind == CommonRecord.Kind.PRESENCE;
    }

    /** Messages of this protocol that came out as readings, events or presence. */
    public long decodedCount(Protocol protocol) {
        synchronized (counts) {
            Long n = decoded.get(protocol);
            return n == null ? 0L : n.longValue();
        }
    }

    // -- the monitor ---------------------------------------------------------

    public UnknownTraffic unknown() { return unknown; }

    public Map<String, Object> stats() {
        Map<String, Object> out = new LinkedHashMap<>();

        Map<String, Object> per = new LinkedHashMap<>();
        synchronized (counts) {
            for (Map.Entry<Protocol, Map<CommonRecord.Kind, Long>> e : counts.entrySet()) {
                Map<String, Object> byKind = new LinkedHashMap<>();
                for (Map.Entry<CommonRecord.Kind, Long> k : e.getValue().entrySet()) {
                    byKind.put(k.getKey().name().toLowerCase(), k.getValue());
                }
                per.put(e.getKey().code, byKind);
            }
        }

        // Every protocol this build knows about, supported or not.
        out.put("protocols", per);
        List<Object> all = new ArrayList<>();
        synchronized (counts) {
            for (Protocol p : Protocol.values()) {
                Map<String, Object> row = new LinkedHashMap<>();
                Long identified = pending.get(p);
                Long heard = decoded.get(p);
                row.put("code", p.code);
                row.put("name", p.displayName);
                // Any status other than SUPPORTED is shown as "partial".
                row.put("status", p.builtInStatus == Protocol.Status.SUPPORTED
                        ? "supported" : "partial");
                row.put("message", p.message());
                // Messages that came out as readings, events or presence.
                row.put("heard", heard == null ? 0 : heard);
                // Messages identified as this protocol, parsed or not.
                row.put("identified", identified == null ? 0 : identified);
                all.add(row);
            }
        }
        out.put("protocol_status", all);
        out.put("unknown", unknown.toMap());
        out.put("registry", factory.registry().origin());
        // Protocols whose keys were not accepted, and how much traffic that held.
        synchronized (keyLock) {
            // keyLock is reentrant, so the nested lock in keysNotAccepted does not block here.
            out.put("keys_not_accepted", keysNotAccepted());
            out.put("held_by_key_not_accepted", held);
        }
        return out;
    }

    // -- building records ----------------------------------------------------

    private CommonRecord unreadable(Protocol protocol, Identification id,
                                    Capture capture, String why) {
        CommonRecord record = base(CommonRecord.Kind.UNREADABLE, protocol, id, capture);
        record.message = why;
        return record;
    }

    private static CommonRecord base(CommonRecord.Kind kind, Protocol protocol,
                                     Identification id, Capture capture) {
        CommonRecord r = new CommonRecord(kind);
        if (protocol != null) {
            r.protocol = protocol.code;
            r.protocolName = protocol.displayName;
        }
        r.identifiedBy = id.reason;
        r.address = capture.source();
        r.heardAt = capture.heardAt;
        r.rawHex = Bytes.hex(capture.data, 0, Math.min(capture.data.length, 2048));
        // Where it came from is information in its own right.
        r.detail("link", capture.link.label);
        return r;
    }
}
