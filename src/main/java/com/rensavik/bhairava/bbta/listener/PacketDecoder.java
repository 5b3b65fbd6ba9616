/*
 * Decodes one BACnet/IP datagram by walking its BVLC, NPDU and APDU headers in order, collecting
 * internal Item records, then turning each Item into an ordered map wrapped in a PacketEvent.
 * While dissection runs, a per-call Context collects the source address and one description map
 * per layer. If a DecodeException or RuntimeException is thrown, the items collected so far are
 * replaced by one malformed item, but any layer maps already set are still reported. Every event
 * from one datagram shares its raw hex, its addresses and its layer maps, and gets the next
 * sequence number. The point-info and common builders produce events with the same address and
 * value conventions, without decoding anything.
 */
package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.CommonRecord;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a BACnet/IP datagram into the listener's event maps.
 */
public final class PacketDecoder {

    /**
     * Only static methods are offered, so no instance can be made.
     */
    private PacketDecoder() {
    }

    /** One decoded item; the event kinds that can come out of a single datagram. */
    private static final class Item {
        /**
         * Selects the event kind. Every other field stays null unless a decoder sets it, and null
         * fields come out as null map values.
         */
        final String kind;
        Integer device;
        int[] object;
        Integer property;
        Map<String, Object> value;
        Map<String, Object> statusFlags;
        Map<String, Object> event;
        String note;
        /**
         * Set only for COV notifications, both for the reported items and for the ignored item.
         */
        Long processId;

        /**
         * Kind and note are the only values every item needs. The malformed and ignored paths set
         * nothing else.
         */
        Item(final String kind, final String note) {
            this.kind = kind;
            this.note = note;
        }
    }

    /** Mutable decode context shared down a datagram's layers. */
    private static final class Context {
        /**
         * Starts as the receiving socket's address. For a Forwarded-NPDU it is overwritten with
         * the originator carried in the frame, so every event's source then shows the originator.
         */
        String sourceIp;
        int sourcePort;
        /**
         * Each layer map stays null until its header has been parsed. An event for a datagram that
         * failed midway shows only the layers reached before the failure.
         */
        Map<String, Object> bvlc;
        Map<String, Object> npdu;
        Map<String, Object> apdu;
    }

    /**
     * @return One event per produced item; an undecodable datagram becomes a single {@code malformed} event and
     *     ignored traffic becomes {@code ignored} events.
     */
    public static List<PacketEvent> decode(final byte[] payload, final String sourceIp, final int sourcePort, final String destinationIp,
            final Integer destinationPort, final long receivedAt, final long firstSeq) {
        // With both extras null, read-ack events get a null device, because the read-ack path
        // never sets a device itself.
        return decode(payload, sourceIp, sourcePort, destinationIp, destinationPort, receivedAt, firstSeq, null, null);
    }

    /** {@link #decode} with the device reported for read acknowledgements and the registry id to attach. */
    public static List<PacketEvent> decode(final byte[] payload, final String sourceIp, final int sourcePort, final String destinationIp,
            final Integer destinationPort, final long receivedAt, final long firstSeq, final Integer readAckDevice, final Integer registryId) {
        // A null payload takes the same path as an empty one: it fails the four-octet BVLC check
        // and yields one malformed event with empty raw_hex.
        final byte[] data = payload == null ? new byte[0] : payload;
        final Context context = new Context();
        context.sourceIp = sourceIp;
        context.sourcePort = sourcePort;
        final List<Item> items = new ArrayList<>();
        try {
            dissect(data, context, items);
        } catch (Codec.DecodeException e) {
            // Items added before the failure are dropped, so a datagram that fails yields exactly
            // one malformed event instead of a partial set.
            items.clear();
            items.add(new Item("malformed", e.getMessage()));
        } catch (RuntimeException e) {
            items.clear();
            // toString keeps the exception class name, so the note is informative even when the
            // exception has no message.
            items.add(new Item("malformed", e.toString()));
        }
        // The hex is computed once per datagram and repeated in every event built from it.
        final String rawHex = Codec.hex(data);
        final List<PacketEvent> events = new ArrayList<>();
        // Sequence numbers are consecutive per item. A datagram that yields three items uses
        // firstSeq, firstSeq+1 and firstSeq+2.
        long seq = firstSeq;
        for (Item item : items) {
            final Map<String, Object> out = new LinkedHashMap<>();
            out.put("seq", seq++);
            out.put("received_at", receivedAt);
            out.put("source", address(context.sourceIp, context.sourcePort));
            out.put("destination", address(destinationIp, destinationPort));
            out.put("raw_hex", rawHex);
            // A new layers map is built for each event, but it points at the same Context layer
            // maps.
            final Map<String, Object> layers = new LinkedHashMap<>();
            layers.put("bvlc", context.bvlc);
            layers.put("npdu", context.npdu);
            layers.put("apdu", context.apdu);
            out.put("layers", layers);
            out.put("kind", item.kind);
            // A read-ack item never carries its own device, so the caller-supplied readAckDevice
            // fills that slot. Every other kind keeps its decoded device, which may be null.
            out.put("device", item.device == null && "read-ack".equals(item.kind) ? readAckDevice : item.device);
            out.put("object", item.object == null ? null : objectMap(item.object));
            out.put("property", item.property == null ? null : propertyMap(item.property));
            out.put("value", item.value);
            out.put("status_flags", item.statusFlags);
            out.put("event", item.event);
            out.put("note", item.note);
            // Decoded traffic has no info. Only pointInfo fills this key.
            out.put("info", null);
            out.put("registry_id", registryId);
            out.put("process_id", item.processId);
            events.add(new PacketEvent(out));
        }
        return events;
    }

    /**
     * The {@code point-info} event for a registered point, carrying the given {@code info} map and no decoded
     * layers.
     */
    static PacketEvent pointInfo(final long seq, final long receivedAt, final String sourceIp, final int sourcePort, final String rawHex,
            final int device, final int registryId, final int[] object, final Map<String, Object> info) {
        // Keys are inserted in the same order as in decode, so consumers get the same shape, with
        // layers, property, value and flags all null.
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("seq", seq);
        out.put("received_at", receivedAt);
        out.put("source", address(sourceIp, sourcePort));
        // The destination is unknown here, so both ip and port are null.
        out.put("destination", address(null, null));
        // A null rawHex becomes an empty string, so raw_hex is never null in these events.
        out.put("raw_hex", rawHex != null ? rawHex : "");
        final Map<String, Object> layers = new LinkedHashMap<>();
        layers.put("bvlc", null);
        layers.put("npdu", null);
        layers.put("apdu", null);
        out.put("layers", layers);
        out.put("kind", "point-info");
        out.put("device", device);
        out.put("object", objectMap(object));
        out.put("property", null);
        out.put("value", null);
        out.put("status_flags", null);
        out.put("event", null);
        out.put("note", null);
        out.put("info", info);
        out.put("registry_id", registryId);
        out.put("process_id", null);
        return new PacketEvent(out);
    }

    /**
     * A {@code common} event for a decoded record of a captured datagram; the receive time and addresses come from
     * the capture.
     */
    static PacketEvent common(final long seq, final Capture capture, final CommonRecord record) {
        // This shape is smaller than a decoded event: it has no layers, device, object or value
        // keys, and the decoded record sits under "common".
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("seq", seq);
        out.put("received_at", capture.heardAt);
        out.put("source", address(capture.sourceHost, capture.sourcePort));
        // An empty destination host is reported as a null ip. The capture's destinationHost must
        // not be null, because isEmpty is called on it.
        out.put("destination", address(capture.destinationHost.isEmpty() ? null : capture.destinationHost, capture.destinationPort));
        out.put("raw_hex", record.rawHex);
        out.put("kind", "common");
        out.put("common", record.toMap());
        return new PacketEvent(out);
    }

    private static Map<String, Object> address(final String ip, final Integer port) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("ip", ip);
        map.put("port", port);
        return map;
    }

    /**
     * Expects at least two elements: object type at index 0 and instance number at index 1.
     */
    private static Map<String, Object> objectMap(final int[] object) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", object[0]);
        map.put("type_name", Codec.objectTypeName(object[0]));
        map.put("instance", object[1]);
        return map;
    }

    private static Map<String, Object> propertyMap(final int property) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", property);
        map.put("name", Codec.propertyName(property));
        return map;
    }

    /**
     * Offset and length are counted in octets from the start of the datagram.
     */
    private static Map<String, Object> layer(final int offset, final int length) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("offset", offset);
        map.put("length", length);
        return map;
    }

    /**
     * Throws only when fewer than count octets remain. A count of 0 therefore detects only a
     * negative remainder, meaning parsing has already run past the end.
     */
    private static void need(final int available, final int count, final String what) throws Codec.DecodeException {
        if (available < count) {
            throw new Codec.DecodeException("truncated " + what);
        }
    }

    private static void dissect(final byte[] data, final Context c, final List<Item> items) throws Codec.DecodeException {
        // A BVLC header is four octets: type, function and a two-octet length.
        if (data.length < 4) {
            throw new Codec.DecodeException("shorter than a BVLC header");
        }
        final int bvlcType = data[0] & 0xFF;
        // IPv6 framing is reported as ignored before any layer is recorded, so bvlc stays null.
        if (bvlcType == 0x82) {
            items.add(new Item("ignored", "BACnet/IPv6 BVLC"));
            return;
        }
        if (bvlcType != 0x81) {
            throw new Codec.DecodeException(String.format("not BACnet/IP (first octet 0x%02X)", bvlcType));
        }
        final int function = data[1] & 0xFF;
        // Big-endian length of the whole BVLC message. For example, octets 0x00 0x19 give 25.
        final int bvlcLength = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // Octets beyond bvlcLength are ignored. From here on, every bounds check uses bvlcLength,
        // not data.length.
        if (bvlcLength < 4 || bvlcLength > data.length) {
            throw new Codec.DecodeException("BVLC length " + bvlcLength + " does not fit " + data.length + " octets");
        }
        int pos = 4;
        if (function == 0x04) { // Forwarded-NPDU: the real originator rides in the frame.
            // Needs the 4-octet header plus a 6-octet originator (4 address octets and a 2-octet
            // port), so the NPDU starts at offset 10.
            need(bvlcLength, 6 + 4, "Forwarded-NPDU");
            c.sourceIp = (data[4] & 0xFF) + "." + (data[5] & 0xFF) + "." + (data[6] & 0xFF) + "." + (data[7] & 0xFF);
            c.sourcePort = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
            pos = 10;
        } else if (function != 0x0A && function != 0x0B && function != 0x09) {
            c.bvlc = bvlcLayer(bvlcLength, function);
            items.add(new Item("ignored", "BVLC " + Codec.bvlcFunctionName(function)));
            return;
        }
        // For the functions that carry an NPDU, the bvlc layer covers just the header: 4 octets,
        // or 10 when forwarded.
        c.bvlc = bvlcLayer(pos, function);

        final int npduOffset = pos;
        // The NPDU needs at least its version and control octets.
        need(bvlcLength - pos, 2, "NPDU");
        final int version = data[pos] & 0xFF;
        if (version != 1) {
            throw new Codec.DecodeException("NPDU version " + version);
        }
        final int control = data[pos + 1] & 0xFF;
        pos += 2;
        if ((control & 0x20) != 0) { // DNET/DLEN/DADR
            need(bvlcLength - pos, 3, "NPDU");
            // Skips the 2-octet network number, the length octet and that many address octets; a
            // DLEN of 6 skips 9. Only the fixed 3 octets are checked here; the address length is
            // covered by the check after the hop count.
            pos += 3 + (data[pos + 2] & 0xFF);
        }
        if ((control & 0x08) != 0) { // SNET/SLEN/SADR
            need(bvlcLength - pos, 3, "NPDU");
            pos += 3 + (data[pos + 2] & 0xFF);
        }
        // The hop count follows the source specifier and is present only when a destination
        // specifier is.
        if ((control & 0x20) != 0) {
            pos++; // hop count
        }
        need(bvlcLength - pos, 0, "NPDU"); // the header must not run past the BVLC length
        final Map<String, Object> npdu = layer(npduOffset, pos - npduOffset);
        npdu.put("version", version);
        npdu.put("control", control);
        // For a network-layer message, the npdu length is changed to cover everything up to the
        // BVLC end, not just the header. The note gives the message type octet.
        if ((control & 0x80) != 0) { // network layer message
            need(bvlcLength - pos, 1, "network layer message");
            npdu.put("length", bvlcLength - npduOffset);
            c.npdu = npdu;
            items.add(new Item("ignored", "network layer message " + (data[pos] & 0xFF)));
            return;
        }
        c.npdu = npdu;

        // At least the APDU type octet must be present before the APDU is dispatched.
        need(bvlcLength - pos, 1, "APDU");
        apdu(data, pos, bvlcLength, c, items);
    }

    private static Map<String, Object> bvlcLayer(final int length, final int function) {
        final Map<String, Object> map = layer(0, length);
        map.put("function", function);
        map.put("function_name", Codec.bvlcFunctionName(function));
        return map;
    }

    private static void apdu(final byte[] data, final int pos, final int end, final Context c, final List<Item> items)
            throws Codec.DecodeException {
        // The high nibble is the PDU type. Bit 0x08 is the segmented flag, which is read for every
        // type but only consulted for confirmed requests and ComplexACKs.
        final int byte0 = data[pos] & 0xFF;
        final int pduType = byte0 >> 4;
        final int available = end - pos;
        final boolean segmented = (byte0 & 0x08) != 0;
        // The layer covers the rest of the BVLC message. The service and invoke_id keys are preset
        // to null so that every PDU type yields the same key order.
        final Map<String, Object> layer = layer(pos, available);
        layer.put("pdu_type", Codec.pduTypeName(pduType));
        layer.put("service", null);
        layer.put("service_name", null);
        layer.put("invoke_id", null);
        // Stored before any length check, so a truncated APDU still reports its pdu_type in the
        // malformed event.
        c.apdu = layer;

        if (pduType == 0) { // BACnet-Confirmed-Request-PDU
            // A segmented request has two extra octets (sequence number and window size) before
            // the service choice, which moves the service from octet 3 to octet 5.
            need(available, segmented ? 6 : 4, "confirmed request");
            final int service = data[pos + (segmented ? 5 : 3)] & 0xFF;
            layer.put("service", service);
            layer.put("service_name", Codec.confirmedServiceName(service));
            layer.put("invoke_id", data[pos + 2] & 0xFF);
            // Segments are not reassembled. The service and invoke id are recorded, and the
            // content is left undecoded.
            if (segmented) {
                items.add(new Item("ignored", "segmented confirmed request"));
                return;
            }
            final int content = pos + 4;
            // Service 1 goes to the COV decoder and service 2 to the event decoder. Every other
            // confirmed service becomes a generic request item.
            if (service == 1) {
                cov(Codec.decodeCov(Codec.parseTags(data, content, end)), items);
            } else if (service == 2) {
                event(Codec.decodeEvent(Codec.parseTags(data, content, end)), items);
            } else {
                request(service, data, content, end, items);
            }
        } else if (pduType == 1) { // BACnet-Unconfirmed-Request-PDU
            need(available, 2, "unconfirmed request");
            final int service = data[pos + 1] & 0xFF;
            layer.put("service", service);
            layer.put("service_name", Codec.unconfirmedServiceName(service));
            // Service 0 yields an i-am item carrying only the device number.
            if (service == 0) {
                final Item item = new Item("i-am", null);
                item.device = Codec.decodeIAm(Codec.parseTags(data, pos + 2, end)).device;
                items.add(item);
            } else if (service == 2) {
                cov(Codec.decodeCov(Codec.parseTags(data, pos + 2, end)), items);
            } else if (service == 3) {
                event(Codec.decodeEvent(Codec.parseTags(data, pos + 2, end)), items);
            } else if (service == 8) {
                // The optional context tags 0 and 1 are range limits. A note is written only when
                // both are present, for example "who-is 10..20".
                final Codec.Cursor cur = new Codec.Cursor(Codec.parseTags(data, pos + 2, end));
                final Long low = cur.optionalUnsigned(0);
                final Long high = cur.optionalUnsigned(1);
                items.add(new Item("request", low != null && high != null ? "who-is " + low + ".." + high : null));
            } else if (service == 7) {
                // Service 7 is kept as a request with no note or target.
                items.add(new Item("request", null));
            } else {
                items.add(new Item("ignored", Codec.unconfirmedServiceName(service)));
            }
        } else if (pduType == 2) { // SimpleACK
            // A SimpleACK has no content: octet 1 is the invoke id and octet 2 the service.
            need(available, 3, "SimpleACK");
            final int service = data[pos + 2] & 0xFF;
            layer.put("service", service);
            layer.put("service_name", Codec.confirmedServiceName(service));
            layer.put("invoke_id", data[pos + 1] & 0xFF);
            items.add(new Item("ignored", "simple-ack for " + Codec.confirmedServiceName(service)));
        } else if (pduType == 3) { // ComplexACK
            // Segmentation adds two octets before the service, moving it from octet 2 to octet 4.
            need(available, segmented ? 5 : 3, "ComplexACK");
            final int service = data[pos + (segmented ? 4 : 2)] & 0xFF;
            layer.put("service", service);
            layer.put("service_name", Codec.confirmedServiceName(service));
            layer.put("invoke_id", data[pos + 1] & 0xFF);
            if (segmented) {
                items.add(new Item("ignored", "segmented complex-ack"));
                return;
            }
            final int content = pos + 3;
            if (service == 12) {
                // Services 12 and 14 go to different decoders but share readAck, so both yield the
                // same read-ack items.
                readAck(Codec.decodeReadPropertyAck(Codec.parseTags(data, content, end)), items);
            } else if (service == 14) {
                readAck(Codec.decodeReadPropertyMultipleAck(Codec.parseTags(data, content, end)), items);
            } else {
                items.add(new Item("ignored", "complex-ack for " + Codec.confirmedServiceName(service)));
            }
        } else if (pduType == 4) { // SegmentACK
            // Four octets are required, although only the invoke id is reported.
            need(available, 4, "SegmentACK");
            layer.put("invoke_id", data[pos + 1] & 0xFF);
            items.add(new Item("ignored", "segment-ack"));
        } else if (pduType == 5) { // Error
            need(available, 3, "Error");
            final int service = data[pos + 2] & 0xFF;
            layer.put("service", service);
            layer.put("service_name", Codec.confirmedServiceName(service));
            layer.put("invoke_id", data[pos + 1] & 0xFF);
            // errorDetail either appends ": class / code" or appends nothing.
            items.add(new Item("ignored", "error for " + Codec.confirmedServiceName(service) + errorDetail(data, pos + 3, end)));
        } else if (pduType == 6) { // Reject
            need(available, 3, "Reject");
            layer.put("invoke_id", data[pos + 1] & 0xFF);
            items.add(new Item("ignored", "reject: " + Codec.rejectReasonName(data[pos + 2] & 0xFF)));
        } else if (pduType == 7) { // Abort
            need(available, 3, "Abort");
            layer.put("invoke_id", data[pos + 1] & 0xFF);
            items.add(new Item("ignored", "abort: " + Codec.abortReasonName(data[pos + 2] & 0xFF)));
        } else {
            // Types 8 to 15 reach this branch, and the whole datagram becomes malformed.
            throw new Codec.DecodeException("reserved PDU type " + pduType);
        }
    }

    /** The error-class/code suffix of an Error APDU, when its leading tags are the usual enumerations. */
    private static String errorDetail(final byte[] data, final int pos, final int end) {
        // Tag errors are swallowed here, so a malformed error body still leaves an ignored event
        // with just the service name.
        try {
            List<Codec.Node> nodes = Codec.parseTags(data, pos, end);
            // A first node with child items is constructed, and its children are searched instead
            // of the top level.
            if (!nodes.isEmpty() && nodes.get(0).items != null) {
                nodes = nodes.get(0).items; // step into a leading constructed tag
            }
            final List<Long> enums = new ArrayList<>();
            for (Codec.Node node : nodes) {
                if ("enumerated".equals(node.app)) {
                    enums.add((Long) node.value);
                }
            }
            // The first enumeration is taken as the class and the second as the code. Further
            // enumerations are ignored, and fewer than two give no suffix.
            if (enums.size() < 2) {
                return "";
            }
            return ": " + Codec.errorClassName(enums.get(0)) + " / " + Codec.errorCodeName(enums.get(1));
        } catch (Codec.DecodeException ignored) {
            return "";
        }
    }

    /**
     * Always adds exactly one request item. Only services 12, 15, 5 and 28 fill in its object, and
     * only 12 and 15 fill in its property.
     */
    private static void request(final int service, final byte[] data, final int content, final int end, final List<Item> items)
            throws Codec.DecodeException {
        final Item item = new Item("request", null);
        if (service == 12 || service == 15) {
            final Codec.Cursor cur = new Codec.Cursor(Codec.parseTags(data, content, end));
            item.object = cur.oid(0);
            item.property = (int) cur.unsigned(1);
        } else if (service == 5 || service == 28) {
            final Codec.Cursor cur = new Codec.Cursor(Codec.parseTags(data, content, end));
            // The value is read and discarded. The object identifier is then taken from context
            // tag 1.
            cur.unsigned(0); // process id
            item.object = cur.oid(1);
        }
        items.add(item);
    }

    /**
     * Two passes: the first finds status-flags, with a later entry replacing an earlier one. The
     * second emits one cov item per unindexed present-value, and all of these share the same flags
     * map.
     */
    private static void cov(final Codec.Cov cov, final List<Item> items) {
        Map<String, Object> flags = null;
        for (Codec.PropertyValue pv : cov.values) {
            if (pv.property == 111) { // status-flags
                flags = flagsOf(pv);
            }
        }
        int count = 0;
        for (Codec.PropertyValue pv : cov.values) {
            // Indexed present-value entries are skipped, so only whole-value changes are reported.
            if (pv.property == 85 && pv.index == null) { // present-value
                final Item item = new Item("cov", null);
                item.processId = cov.processId;
                item.device = cov.device;
                item.object = cov.object;
                item.property = 85;
                item.value = valueMap(pv.values, cov.object[0]);
                item.statusFlags = flags;
                items.add(item);
                count++;
            }
        }
        // A notification with no usable present-value still yields one ignored event, keeping its
        // process, device, object and flags.
        if (count == 0) {
            final Item skipped = new Item("ignored", "cov notification without present-value");
            skipped.processId = cov.processId;
            skipped.device = cov.device;
            skipped.object = cov.object;
            skipped.statusFlags = flags;
            items.add(skipped);
        }
    }

    /**
     * Flags are reset for each object, and property-error entries are skipped. properties counts
     * every entry across all results, errors included.
     */
    private static void readAck(final List<Codec.ObjectResult> results, final List<Item> items) {
        int count = 0;
        int properties = 0;
        for (Codec.ObjectResult result : results) {
            Map<String, Object> flags = null;
            for (Codec.PropertyValue pv : result.values) {
                properties++;
                if (pv.property == 111 && !pv.error) {
                    flags = flagsOf(pv);
                }
            }
            for (Codec.PropertyValue pv : result.values) {
                if (pv.property == 85 && pv.index == null && !pv.error) {
                    final Item item = new Item("read-ack", null);
                    item.object = result.object;
                    item.property = 85;
                    item.value = valueMap(pv.values, result.object[0]);
                    item.statusFlags = flags;
                    items.add(item);
                    count++;
                }
            }
        }
        if (count == 0) {
            final Item skipped = new Item("ignored", "read reply without present-value");
            // One object with exactly one property means values has one element. For example, a
            // single failed or non-present-value read gives an ignored event that still names its
            // object and property.
            if (results.size() == 1 && properties == 1) {
                skipped.object = results.get(0).object;
                skipped.property = results.get(0).values.get(0).property;
            }
            items.add(skipped);
        }
    }

    /**
     * Each notification yields exactly one event item.
     */
    private static void event(final Codec.EventNotification note, final List<Item> items) {
        final Item item = new Item("event", null);
        item.device = note.device;
        item.object = note.object;
        item.statusFlags = flagsMap(note.statusFlags);
        final Map<String, Object> map = new LinkedHashMap<>();
        // The from-state is optional in the notification, so its name is null when it is absent.
        // The to-state is always named.
        map.put("from_state", note.fromState == null ? null : Codec.eventStateName(note.fromState));
        map.put("to_state", Codec.eventStateName(note.toState));
        map.put("priority", note.priority);
        map.put("notify_type", Codec.notifyTypeName(note.notifyType));
        map.put("event_type", Codec.eventTypeName(note.eventType));
        map.put("message", note.message);
        map.put("ack_required", note.ackRequired);
        map.put("timestamp", epochMillis(note.date, note.time));
        map.put("values", note.values);
        item.event = map;
        items.add(item);
    }

    /**
     * Null when the date, hour or minute is unspecified or the date is invalid; unspecified seconds and hundredths
     * count as zero.
     */
    static Long epochMillis(final int[] date, final int[] time) {
        // Negative components mean unspecified. Arrays are year, month from 1, day, and hour,
        // minute, second, hundredths.
        if (date == null || time == null || date[0] < 0 || date[1] < 0 || date[2] < 0 || time[0] < 0 || time[1] < 0) {
            return null;
        }
        try {
            // The calendar uses the JVM default time zone, so the same wall-clock stamp gives
            // different epoch values in different zones.
            final GregorianCalendar cal = new GregorianCalendar();
            // Non-lenient mode makes an invalid date throw when the time is computed, instead of
            // rolling over into the next month.
            cal.setLenient(false);
            cal.clear();
            cal.set(date[0], date[1] - 1, date[2], time[0], time[1], Math.max(time[2], 0));
            // Hundredths become milliseconds. For example, 12:30:05 with 25 hundredths adds 250 ms
            // to the value for 12:30:05.
            return cal.getTimeInMillis() + Math.max(time[3], 0) * 10L;
        } catch (RuntimeException e) { // e.g. day 31 in a 30-day month
            return null;
        }
    }

    private static Map<String, Object> flagsOf(final Codec.PropertyValue pv) {
        // Only a single bit-string value is read as flags. Any other shape gives null.
        if (pv.values != null && pv.values.size() == 1 && "bit-string".equals(pv.values.get(0).type)) {
            return flagsMap((boolean[]) pv.values.get(0).value);
        }
        return null;
    }

    static Map<String, Object> flagsMap(final boolean[] bits) {
        // Fewer than four bits gives null. Bits after the fourth are ignored.
        if (bits == null || bits.length < 4) {
            return null;
        }
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("in_alarm", bits[0]);
        map.put("fault", bits[1]);
        map.put("overridden", bits[2]);
        map.put("out_of_service", bits[3]);
        return map;
    }

    /** The event {@code value} shape for a decoded BACnet value list. */
    static Map<String, Object> valueMap(final List<Codec.Val> values, final int objectType) {
        // A null list stands for a constructed value, which is reported only as a placeholder
        // text.
        if (values == null) {
            return valueOf("other", null, "(constructed value)");
        }
        // Zero or several values are joined into one text with a null value. For example, reals
        // 1.0 and 2.5 give "[1.0, 2.5]", and an empty list gives "[]".
        if (values.size() != 1) {
            final StringBuilder text = new StringBuilder("[");
            for (Codec.Val value : values) {
                if (text.length() > 1) {
                    text.append(", ");
                }
                text.append(single(value, objectType).get("text"));
            }
            return valueOf("other", null, text.append("]").toString());
        }
        return single(values.get(0), objectType);
    }

    /**
     * Maps one tagged value to its type, value and text. The raw object's Java type must match the
     * tag type, because each branch casts it.
     */
    private static Map<String, Object> single(final Codec.Val val, final int objectType) {
        final String type = val.type;
        final Object raw = val.value;
        if ("real".equals(type) || "double".equals(type)) {
            final double number = ((Number) raw).doubleValue();
            // NaN and infinities keep their text, such as "NaN", but get a null value.
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                return valueOf("real", null, String.valueOf(raw));
            }
            return valueOf("real", raw, String.valueOf(raw));
        }
        if ("unsigned".equals(type) || "signed".equals(type)) {
            return valueOf(type, raw, String.valueOf(raw));
        }
        if ("enumerated".equals(type)) {
            final long number = (Long) raw;
            // On object types 3 to 5, enumerated values 0 and 1 are shown as "inactive" and
            // "active". All other cases show the number.
            final boolean binary = objectType >= 3 && objectType <= 5 && number <= 1;
            return valueOf(type, raw, binary ? (number == 1 ? "active" : "inactive") : String.valueOf(raw));
        }
        if ("boolean".equals(type)) {
            return valueOf(type, raw, String.valueOf(raw));
        }
        if ("null".equals(type)) {
            return valueOf(type, null, "null");
        }
        if ("character-string".equals(type)) {
            return valueOf("string", raw, (String) raw);
        }
        if ("bit-string".equals(type)) {
            final StringBuilder bits = new StringBuilder();
            for (boolean bit : (boolean[]) raw) {
                bits.append(bit ? '1' : '0');
            }
            // Bits are listed in order as 0 and 1 characters, for example "0100", and used for
            // both value and text.
            return valueOf("bitstring", bits.toString(), bits.toString());
        }
        // Octet-string, object-identifier and date are handled by name. Any other type falls to
        // the last branch, which treats the raw value as a four-part time.
        final String text;
        if ("octet-string".equals(type)) {
            text = Codec.hex((byte[]) raw);
        } else if ("object-identifier".equals(type)) {
            final int[] oid = (int[]) raw;
            text = Codec.objectTypeName(oid[0]) + ":" + oid[1];
        } else if ("date".equals(type)) {
            final int[] d = (int[]) raw;
            text = part(d[0], 4) + "-" + part(d[1], 2) + "-" + part(d[2], 2);
        } else {
            final int[] t = (int[]) raw;
            // For example, {9, 5, -1, -1} gives "09:05:*.*".
            text = part(t[0], 2) + ":" + part(t[1], 2) + ":" + part(t[2], 2) + "." + part(t[3], 2);
        }
        return valueOf("other", text, text);
    }

    private static String part(final int value, final int width) {
        // A negative part is shown as "*". Otherwise the value is zero-padded to the width, so 7
        // at width 2 becomes "07".
        return value < 0 ? "*" : String.format("%0" + width + "d", value);
    }

    /**
     * Keys are always inserted as type, value, text, so every value map has the same order.
     */
    private static Map<String, Object> valueOf(final String type, final Object value, final String text) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("value", value);
        map.put("text", text);
        return map;
    }

}
