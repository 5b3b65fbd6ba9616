/*
 * Turns captured MTConnect traffic into common records. Each capture's bytes are appended to a
 * per-direction Stream kept in the flow's conversation memory, and step() advances a small state
 * machine that moves body bytes into the stream's text buffer. Its modes cover sniffing, HTTP
 * headers, chunked or fixed-length bodies, raw text and adapter lines. After every step,
 * documents() cuts complete <MTConnect...> elements out of that buffer and hands each to
 * document(), which dispatches to devices() or deviceStream() by root name. A per-agent map
 * carries the data-item cache from devices documents to later streams documents, along with the
 * last condition state per data item.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * MTConnect: agent answers carrying XML documents over HTTP, and the "SHDR"
 * adapter protocol of plain lines ending NL.
 *
 * XML payloads are parsed with doctype declarations disallowed and entity
 * references not expanded. Malformed documents are reported as UNREADABLE,
 * never as crashes.
 */
final class MtconnectParser implements ProtocolParser {

    /**
     * Cap on text kept while waiting for a document's closing tag; documents() drops anything
     * beyond it with an UNREADABLE record. 8 * 1024 * 1024 is 8,388,608 bytes, matching the "8 MB"
     * in that message.
     */
    static final int MAX_DOCUMENT = 8 * 1024 * 1024;
    /**
     * Bytes allowed before giving up on finding the end of HTTP headers or an adapter newline; 16
     * * 1024 = 16,384.
     */
    static final int MAX_HEAD = 16 * 1024;
    /**
     * Bound on cached data items per agent, enforced by eviction in items(), and on stored
     * condition keys, where deviceStream() stops storing at this size.
     */
    static final int ITEMS = 20_000;

    /**
     * Values of Stream.mode; NEW is 0, so a fresh Stream starts by sniffing.
     */
    private static final int NEW = 0, CHUNK_SIZE = 1, CHUNK_DATA = 2, CHUNK_END = 3,
        TRAILER = 4, BODY = 5, UNFRAMED = 6, LINES = 7;
    /** hex chunk-size line, with optional extensions after ';'. */
    private static final Pattern CHUNK_LINE = Pattern.compile("^[0-9A-Fa-f]{1,8}(;[^\r\n]*)?$");
    /** a chunk terminator + the next chunk's size line inside a joined stream. */
    private static final Pattern CHUNK_INSIDE =
        Pattern.compile("\r\n[0-9A-Fa-f]{1,8}\r\n");
    /** SHDR adapter line: timestamp, then '|'-separated fields. */
    private static final Pattern SHDR_LINE = Pattern.compile(
        "^\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z?\\|.*");
    /**
     * Accepts decimals with optional sign, fraction and exponent, e.g. "-12.5", ".5", "3." or
     * "1e-3"; a value that matches is then given to Double.parseDouble.
     */
    private static final Pattern NUMBER =
        Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$");
    /**
     * Condition levels recognised in a seven-field adapter line, compared lower-cased.
     */
    private static final List<String> LEVELS = Arrays.asList(
        "normal", "warning", "fault", "unavailable");
    /**
     * Maps MTConnect units names to display symbols; reading() shows a units name that is not in
     * the map lower-cased.
     */
    private static final Map<String, String> UNITS = new HashMap<>();
    static {
        UNITS.put("CELSIUS", "°C");
        UNITS.put("MILLIMETER", "mm"); UNITS.put("MILLIMETER_3D", "mm");
        UNITS.put("MILLIMETER/SECOND", "mm/s"); UNITS.put("MILLIMETER/SECOND^2", "mm/s²");
        UNITS.put("REVOLUTION/MINUTE", "rev/min"); UNITS.put("PERCENT", "%");
        UNITS.put("DEGREE", "degrees"); UNITS.put("DEGREE/SECOND", "degrees/s");
        UNITS.put("AMPERE", "A"); UNITS.put("VOLT", "V"); UNITS.put("WATT", "W");
        UNITS.put("JOULE", "J"); UNITS.put("NEWTON", "N");
        UNITS.put("NEWTON_METER", "N·m"); UNITS.put("SECOND", "s");
        UNITS.put("HERTZ", "Hz"); UNITS.put("KILOGRAM", "kg");
        UNITS.put("LITER", "L"); UNITS.put("PASCAL", "Pa");
        UNITS.put("VOLT_AMPERE", "VA"); UNITS.put("COUNT", "count");
    }
    /** HTTP requests that can precede a response on a connection. */
    private static final String[] METHODS =
        {"GET ", "PUT ", "POST ", "DELETE ", "HEAD ", "OPTIONS "};

    @Override public Protocol protocol() { return Protocol.MTCONNECT; }
    @Override public String version() { return "1"; }

    /** Per-direction byte stream state: HTTP bodies and documents span
     *  captures, and the capture may start mid-answer. */
    private static final class Stream {
        /** Modes: NEW sniff one unit · CHUNK_SIZE hex size line · CHUNK_DATA
         *  read `left` bytes · CHUNK_END consume CRLF · TRAILER skip trailer
         *  lines, blank ends response · BODY fixed length from headers ·
         *  UNFRAMED body with no framing, runs to connection close ·
         *  LINES SHDR adapter line stream. */
        int mode = NEW;
        /**
         * Bytes received but not yet consumed by step(); each capture is appended with concat().
         */
        byte[] in = new byte[0];
        /**
         * Bytes still expected in the current chunk or fixed-length body.
         */
        long left;
        /**
         * Decoded body text that documents() scans; an unfinished document stays here between
         * captures.
         */
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        /** Set when HTTP headers or chunk sizes framed this stream, so its
         *  text is already free of chunk framing; when unset, documents are
         *  checked for a chunk boundary inside them. */
        boolean framed;
    }

    /**
     * Data-item description cached from a devices document and looked up by id when a streams
     * value arrives; an empty string stands for an absent attribute.
     */
    private static final class Item {
        String units = "";
        String name = "";
    }

    /**
     * Alternates step() and documents() until step() reports no progress, then makes one last
     * documents() pass. A RuntimeException drops this direction's Stream and yields an UNREADABLE
     * record. Any record without an address or raw bytes gets the capture's source and, in hex, at
     * most the first 512 bytes of the capture.
     */
    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        Map<String, Object> memory = context.conversation(Protocol.MTCONNECT, c.flowKey());
        // Keyed by direction, so requests and answers on one flow keep separate framing state.
        String key = "from " + c.source();
        Stream s = (Stream) memory.get(key);
        if (s == null) memory.put(key, s = new Stream());
        // Agent memory is keyed by source rather than by flow, so devices learnt on one connection
        // serve streams documents on another connection from the same source.
        Map<String, Object> agent = context.conversation(
            Protocol.MTCONNECT, "agent " + c.source());

        // An unframed stream that has not yielded a document restarts when
        // a new HTTP response begins.
        if (s.mode == UNFRAMED && starts(c.data, 0, "HTTP/1.")
                && indexOf(s.text.toByteArray(), 0, "<MTConnect") < 0) {
            // Only the raw input is cleared here; begin() resets the text buffer once the new
            // response's headers are complete.
            s.mode = NEW; s.in = new byte[0];
        }

        s.in = concat(s.in, c.data);
        // documents() runs after each step so that a finished document is parsed before begin()
        // can reset the text buffer for the next response.
        try {
            while (step(s, c, agent, out)) documents(s, c, agent, out);
            documents(s, c, agent, out);
        } catch (RuntimeException e) {
            // Forgetting the Stream means the next capture from this source is sniffed afresh in
            // NEW mode; agent memory is left as it is.
            memory.remove(key);
            out.add(unreadable("answer could not be followed: " + e));
        }

        for (CommonRecord r : out) {
            // Adapter lines set rawHex to their own line, so only document and framing records
            // fall back to the capture's bytes.
            if (r.address.isEmpty()) r.address = c.source();
            if (r.rawHex.isEmpty())
                r.rawHex = Bytes.hex(c.data, 0, Math.min(c.data.length, 512));
        }
        return out;
    }

    /** @return true if progress was made. */
    private boolean step(Stream s, Capture c, Map<String, Object> agent,
                         List<CommonRecord> out) {
        // Each call handles at most one unit in the current mode. It returns false only when more
        // bytes are needed, so the loop in parse() stops at the end of the buffered input.
        byte[] in = s.in;
        if (in.length == 0) return false;
        switch (s.mode) {
            case NEW:
                return begin(s, c, out);
            case CHUNK_SIZE: {
                int end = indexOf(in, 0, "\r\n");
                // Without a line end, more than 64 bytes cannot be a size line, so the stream
                // falls back to unframed text; shorter input waits for more bytes.
                if (end < 0) return in.length > 64 && unframed(s);
                String line = Bytes.ascii(in, 0, end);
                if (!CHUNK_LINE.matcher(line).matches()) return unframed(s);
                // Extensions after ';' are dropped before the hex parse; e.g. "1a;x=y" sets left
                // to 26. At most 8 hex digits gives 0xFFFFFFFF, which fits in a long.
                s.left = Long.parseLong(line.split(";")[0], 16);
                s.in = Arrays.copyOfRange(in, end + 2, in.length);
                // A zero-size chunk ends the body; trailer lines follow it.
                s.mode = s.left == 0 ? TRAILER : CHUNK_DATA;
                return true;
            }
            case CHUNK_DATA:
            case BODY: {
                // Takes whatever part of the remaining length is buffered; e.g. with left at 100
                // and 40 bytes buffered, it writes 40 and leaves 60 for later captures.
                int n = (int) Math.min(s.left, in.length);
                s.text.write(in, 0, n);
                s.left -= n;
                s.in = Arrays.copyOfRange(in, n, in.length);
                // A fixed-length body ends the message, while a chunk must next be followed by
                // CRLF.
                if (s.left == 0) s.mode = s.mode == BODY ? NEW : CHUNK_END;
                return true;
            }
            case CHUNK_END:
                // Waits until both bytes are present; anything other than CRLF after chunk data
                // means the framing was lost.
                if (in.length < 2) return false;
                if (in[0] == '\r' && in[1] == '\n') {
                    s.in = Arrays.copyOfRange(in, 2, in.length);
                    s.mode = CHUNK_SIZE;
                    return true;
                }
                return unframed(s);
            case TRAILER: {
                // Each trailer line is consumed whole; a line without CRLF waits for more input.
                int end = indexOf(in, 0, "\r\n");
                if (end < 0) return false;
                s.in = Arrays.copyOfRange(in, end + 2, in.length);
                if (end == 0) s.mode = NEW;   // blank line ends the response
                return true;
            }
            case LINES: {
                int end = indexOf(in, 0, "\n");
                if (end < 0) {
                    // A line longer than MAX_HEAD with no newline is discarded rather than
                    // buffered further, and no progress is reported, so parse() waits for more
                    // input.
                    if (in.length > MAX_HEAD) s.in = new byte[0];
                    return false;
                }
                // Trimming also strips the CR of a CRLF line end.
                String line = new String(in, 0, end, StandardCharsets.UTF_8).trim();
                s.in = Arrays.copyOfRange(in, end + 1, in.length);
                if (!line.isEmpty()) line(line, c, out);
                return true;
            }
            default:   // UNFRAMED: accumulate text until a document completes
                // All pending input becomes text, and documents() then finds any complete document
                // in it.
                s.text.write(in, 0, in.length);
                s.in = new byte[0];
                return true;
        }
    }

    /**
     * Called only in NEW mode with non-empty input. It sniffs the start of a message and chooses
     * the next mode.
     */
    private boolean begin(Stream s, Capture c, List<CommonRecord> out) {
        byte[] in = s.in;
        int skip = 0;
        while (skip < in.length && (in[skip] == '\r' || in[skip] == '\n')) skip++;
        // Blank lines between messages are consumed first, and removing them counts as progress.
        if (skip > 0) { s.in = Arrays.copyOfRange(in, skip, in.length); return true; }

        boolean request = false;
        // Every known method prefix is tried, so a request line is recognised in the requesting
        // direction.
        for (String m : METHODS) request |= starts(in, 0, m);
        boolean response = starts(in, 0, "HTTP/1.");
        int lineEnd = indexOf(in, 0, "\n");
        if (!request && !response) {
            // not seen from the start: tell adapter lines, a chunked body and
            // raw document text apart
            if (in[0] == '<' || starts(in, 0, "--")) return unframed(s);
            // The first line may still be arriving, so the text is taken as unframed only after
            // 256 bytes without a newline.
            if (lineEnd < 0) return in.length > 256 && unframed(s);
            String first = Bytes.ascii(in, 0, lineEnd).trim();
            // A timestamped '|' line or a '*' command switches to line mode without consuming
            // anything, so LINES mode then reads this same line.
            if (SHDR_LINE.matcher(first).matches() || first.startsWith("*")) {
                s.mode = LINES;
                return true;
            }
            // A hex line ending in CRLF and followed directly by '<' or '-' is taken as a chunk
            // size heard mid-answer; e.g. "1f4\r\n<MTConnect..." starts a 500-byte chunk.
            if (CHUNK_LINE.matcher(first).matches() && lineEnd >= 1
                    && in[lineEnd - 1] == '\r' && in.length > lineEnd + 1
                    && (in[lineEnd + 1] == '<' || in[lineEnd + 1] == '-')) {
                // framed is set because chunk framing is stripped from here on.
                s.framed = true;
                s.mode = CHUNK_SIZE;
                return true;
            }
            return unframed(s);
        }

        int end = indexOf(in, 0, "\r\n\r\n");
        // Headers are awaited for up to MAX_HEAD bytes; beyond that, the stream is read as
        // unframed text.
        if (end < 0) return in.length > MAX_HEAD && unframed(s);
        String head = Bytes.ascii(in, 0, end);
        String lower = head.toLowerCase(Locale.ROOT);
        s.in = Arrays.copyOfRange(in, end + 4, in.length);
        // Text left over from an earlier message is dropped as the new body begins.
        s.text.reset();
        s.framed = true;

        long length = -1;
        // The last Content-Length line decides, and a value that does not parse counts as absent
        // (-1).
        for (String h : lower.split("\r\n"))
            if (h.startsWith("content-length:"))
                try { length = Long.parseLong(h.substring(15).trim()); }
                catch (NumberFormatException e) { length = -1; }

        if (request) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
            // Only the request line is quoted, e.g. "asks the agent: GET /current HTTP/1.1".
            r.message = "asks the agent: " + head.split("\r\n")[0];
            r.device = "agent at " + c.destination();
            out.add(r);
            // A request without a usable length is taken to have no body.
            s.left = Math.max(0, length);
            s.mode = s.left > 0 ? BODY : NEW;
        } else if (lower.contains("transfer-encoding:") && lower.contains("chunked")) {
            // Chunked encoding is tested before Content-Length, so a message that carries both is
            // read as chunked.
            s.mode = CHUNK_SIZE;
        } else if (length >= 0) {
            s.left = length;
            s.mode = length > 0 ? BODY : NEW;
        } else {
            s.mode = UNFRAMED;   // body runs to connection close
        }
        return true;
    }

    /**
     * Falling back to raw text clears framed, so documents() will look for chunk boundaries inside
     * each document.
     */
    private static boolean unframed(Stream s) { s.mode = UNFRAMED; s.framed = false; return true; }

    /**
     * Cuts every complete document out of the text buffer and keeps only the unfinished tail for
     * later captures.
     */
    private void documents(Stream s, Capture c, Map<String, Object> agent,
                           List<CommonRecord> out) {
        byte[] t = s.text.toByteArray();
        int pos = 0;
        while (true) {
            int start = indexOf(t, pos, "<MTConnect");
            // Without another document start, only the last 16 bytes are kept; that is enough to
            // hold a 10-byte "<MTConnect" split across captures.
            if (start < 0) { pos = Math.max(pos, t.length - 16); break; }
            // The root name runs from after '<' up to the first non-letter, e.g.
            // "MTConnectStreams" from "<MTConnectStreams xmlns=...".
            int nameEnd = start + 1;
            while (nameEnd < t.length && Character.isLetter(t[nameEnd])) nameEnd++;
            String root = Bytes.ascii(t, start + 1, nameEnd - start - 1);
            int close = indexOf(t, nameEnd, "</" + root + ">");
            // An unclosed document keeps the text from its start, so a later capture can complete
            // it.
            if (close < 0) { pos = start; break; }
            // end points just past '>': "</" plus the name plus ">" is the root length + 3.
            int end = close + root.length() + 3;
            byte[] document = Arrays.copyOfRange(t, start, end);
            pos = end;
            // A stream without framing may be the middle of a chunked answer;
            // a document holding a chunk boundary is reported as cut instead
            // of being parsed, and the next complete document is read.
            if (!s.framed) {
                if (CHUNK_INSIDE.matcher(Bytes.ascii(document, 0, document.length)).find()) {
                    out.add(unreadable("a document heard from the middle of a chunked "
                        + "answer is cut by a chunk boundary; the next complete one is read"));
                    continue;
                }
            }
            document(root, document, c, agent, out);
        }
        s.text.reset();
        // More than MAX_DOCUMENT bytes waiting for a close is dropped with an UNREADABLE record,
        // and the buffer is left empty.
        if (t.length - pos > MAX_DOCUMENT)
            out.add(unreadable("a document larger than 8 MB is not read"));
        else
            s.text.write(t, pos, t.length - pos);
    }

    /**
     * Parses one document and tags every record it produces with the sender from the agent's
     * Header.
     */
    private void document(String root, byte[] xml, Capture c, Map<String, Object> agent,
                          List<CommonRecord> out) {
        Document d;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            DocumentBuilder builder = f.newDocumentBuilder();
            // DefaultHandler reports nothing for errors and warnings, so a problem reaches this
            // code only as an exception from parse.
            builder.setErrorHandler(new DefaultHandler());
            d = builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            out.add(unreadable(root + " document is not well-formed XML"));
            return;
        }
        Element top = d.getDocumentElement();
        String sender = "";
        // If there are several Header children, the last one's sender is used.
        for (Element header : children(top, "Header"))
            sender = header.getAttribute("sender");

        // Records from index from onward belong to this document.
        int from = out.size();
        if ("MTConnectStreams".equals(root))
            for (Element streams : children(top, "Streams"))
                for (Element device : children(streams, "DeviceStream"))
                    deviceStream(device, c, agent, out);
        else if ("MTConnectDevices".equals(root))
            devices(top, c, agent, out);
        else {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            // Other roots, such as an error document, are summarised by their text with whitespace
            // collapsed, cut to 200 characters.
            String text = top.getTextContent() == null ? "" :
                top.getTextContent().trim().replaceAll("\\s+", " ");
            r.message = ("MTConnectError".equals(root) ? "the agent answered with an error: "
                : root + " document: ") + (text.length() > 200 ? text.substring(0, 200) : text);
            out.add(r);
        }
        // A streams document that produced nothing still yields one record, so the empty answer is
        // visible.
        if ("MTConnectStreams".equals(root) && out.size() == from) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "streams document without new values";
            out.add(r);
        }
        for (CommonRecord r : out.subList(from, out.size())) {
            r.detail("agent", sender);
            if (r.device.isEmpty()) r.device = "agent at " + c.source();
        }
    }

    /**
     * Returns the per-agent data-item cache. On first use it creates an insertion-ordered map that
     * evicts its oldest entry once it holds more than ITEMS entries.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Item> items(Map<String, Object> agent) {
        Map<String, Item> items = (Map<String, Item>) agent.get("items");
        if (items == null) {
            items = new LinkedHashMap<String, Item>() {
                private static final long serialVersionUID = 1L;
                @Override protected boolean removeEldestEntry(Map.Entry<String, Item> eldest) {
                    // removeEldestEntry runs after each put, so the map holds at most 20,000
                    // entries between calls.
                    return size() > ITEMS;
                }
            };
            agent.put("items", items);
        }
        return items;
    }

    /**
     * Records the units and name of every DataItem that has an id, then emits one PRESENCE record
     * per element child of each Devices element.
     */
    private void devices(Element top, Capture c, Map<String, Object> agent,
                         List<CommonRecord> out) {
        Map<String, Item> items = items(agent);
        // cached per agent, so later streams documents can find units and names
        NodeList all = top.getElementsByTagName("DataItem");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // Items without an id cannot be matched by dataItemId and are skipped; a repeated id
            // replaces the earlier entry.
            if (e.getAttribute("id").isEmpty()) continue;
            Item item = new Item();
            item.units = e.getAttribute("units");
            item.name = e.getAttribute("name");
            items.put(e.getAttribute("id"), item);
        }
        for (Element list : children(top, "Devices"))
            for (Element device : children(list, null)) {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
                String name = device.getAttribute("name");
                r.device = name + " at " + c.sourceHost;
                // E.g. a device named "mill" with a Description whose model is "A1" gives
                // "MTConnect device mill, model A1".
                StringBuilder text = new StringBuilder("MTConnect device ").append(name);
                for (Element description : children(device, "Description")) {
                    for (String attribute : new String[] {
                            "manufacturer", "model", "serialNumber" }) {
                        if (!description.getAttribute(attribute).isEmpty())
                            text.append(", ")
                                .append(attribute.equals("serialNumber") ? "serial number" : attribute)
                                .append(' ').append(description.getAttribute(attribute));
                    }
                }
                r.deviceReported = text.toString();
                r.detail("uuid", device.getAttribute("uuid"));
                // Counts every DataItem below the device, including those inside components.
                r.detail("data items", device.getElementsByTagName("DataItem").getLength());
                out.add(r);
            }
    }

    /**
     * For each ComponentStream, emits readings for Samples and Events and change-only events for
     * Conditions. It then stamps the device and component on that component's records.
     */
    @SuppressWarnings("unchecked")
    private void deviceStream(Element device, Capture c, Map<String, Object> agent,
                              List<CommonRecord> out) {
        Map<String, Item> items = items(agent);
        Map<String, String> conditions = (Map<String, String>) agent.get("conditions");
        // Condition memory lives in the agent map, so changes are judged across documents and
        // connections from the same source.
        if (conditions == null) agent.put("conditions", conditions = new HashMap<>());
        String name = device.getAttribute("name");
        for (Element component : children(device, "ComponentStream")) {
            // E.g. component "Rotary" named "C" gives "Rotary C"; trim() removes the space when
            // either part is empty.
            String where = (words(component.getAttribute("component")) + " "
                + component.getAttribute("name")).trim();
            int from = out.size();
            for (Element group : children(component, null)) {
                String kind = local(group);
                if ("Samples".equals(kind) || "Events".equals(kind))
                    for (Element e : children(group, null))
                        out.add(reading(e, "Samples".equals(kind), where, items));
                else if ("Condition".equals(kind)) {
                    // report a data item's conditions only when they change
                    Map<String, List<Element>> byItem = new LinkedHashMap<>();
                    // Conditions are grouped by dataItemId in document order, because one data
                    // item can hold several active conditions at once.
                    for (Element e : children(group, null)) {
                        String id = e.getAttribute("dataItemId");
                        if (!byItem.containsKey(id)) byItem.put(id, new ArrayList<>());
                        byItem.get(id).add(e);
                    }
                    for (Map.Entry<String, List<Element>> entry : byItem.entrySet()) {
                        // A data item's signature lists each condition's level, native code and
                        // text, one per line. When it equals the stored signature, all of that
                        // item's records are suppressed.
                        StringBuilder now = new StringBuilder();
                        for (Element e : entry.getValue())
                            now.append(local(e)).append('|').append(e.getAttribute("nativeCode"))
                                .append('|').append(text(e)).append('\n');
                        String key = name + "|" + entry.getKey();
                        if (now.toString().equals(conditions.get(key))) continue;
                        // Once ITEMS keys are stored the map is no longer updated, so any data
                        // item whose signature differs from the stored one is reported on every
                        // document.
                        if (conditions.size() < ITEMS) conditions.put(key, now.toString());
                        for (Element e : entry.getValue())
                            out.add(condition(e, where));
                    }
                }
            }
            for (CommonRecord r : out.subList(from, out.size())) {
                r.device = name + " at " + c.sourceHost;
                r.deviceReported = "MTConnect device " + name;
                r.detail("device uuid", device.getAttribute("uuid"));
                r.detail("component", where);
            }
        }
    }

    /**
     * Builds one reading, using the cached data item for units and as a fallback for the name.
     */
    private CommonRecord reading(Element e, boolean sample, String where,
                                 Map<String, Item> items) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        String id = e.getAttribute("dataItemId");
        Item item = items.get(id);
        String value = text(e);
        r.point = id.isEmpty() ? local(e) : id;
        r.pointName = words(local(e)) + (where.isEmpty() ? "" : " (" + where + ")");
        // Units come only from a cached devices document; e.g. "REVOLUTION/MINUTE" shows as
        // "rev/min", and an unknown "FOO" as "foo".
        String units = item != null && !item.units.isEmpty() ?
            (UNITS.containsKey(item.units) ? UNITS.get(item.units)
                : item.units.toLowerCase(Locale.ROOT)) : "";
        // Values are tried in this order: UNAVAILABLE, a number, an upper-case token as a state
        // (Events only), then free text. An Events value "ACTIVE" becomes state "active", while
        // the same word in a Sample stays text.
        if ("UNAVAILABLE".equals(value)) {
            r.value = CommonValue.none("unavailable");
            r.state = "unavailable";
            r.quality.add("unavailable");
        } else if (NUMBER.matcher(value).matches()) {
            r.value = CommonValue.number(Double.parseDouble(value), units);
        } else if (!sample && value.matches("[A-Z][A-Z0-9_]*")) {
            r.value = CommonValue.state(value.toLowerCase(Locale.ROOT));
        } else {
            r.value = CommonValue.text(value);
            // Units are kept as a detail only for text values; a number carries them in its value.
            r.detail("units", units);
        }
        r.sourceTime = time(e.getAttribute("timestamp"));
        // The element's own name attribute is preferred, and the cached name is used only when it
        // is empty.
        r.detail("data item name",
            e.getAttribute("name").isEmpty() && item != null ? item.name
                : e.getAttribute("name"));
        r.detail("type", local(e));
        r.detail("sub type", e.getAttribute("subType"));
        r.detail("sequence", e.getAttribute("sequence"));
        return r;
    }

    /**
     * Turns one Condition child into an EVENT whose state is its element name lower-cased; e.g.
     * <Fault type="TEMPERATURE">Overheat</Fault> in "Rotary C" gives state "fault" and message
     * "Temperature (Rotary C): fault, Overheat".
     */
    private CommonRecord condition(Element e, String where) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
        String level = local(e).toLowerCase(Locale.ROOT);
        String what = words(e.getAttribute("type"));
        String text = text(e);
        r.point = e.getAttribute("dataItemId");
        r.pointName = (what.isEmpty() ? "Condition" : what)
            + (where.isEmpty() ? "" : " (" + where + ")");
        r.state = level;
        r.message = r.pointName + ": " + level + (text.isEmpty() ? "" : ", " + text);
        r.sourceTime = time(e.getAttribute("timestamp"));
        r.detail("native code", e.getAttribute("nativeCode"));
        r.detail("native severity", e.getAttribute("nativeSeverity"));
        r.detail("qualifier", e.getAttribute("qualifier"));
        r.detail("data item name", e.getAttribute("name"));
        r.detail("sequence", e.getAttribute("sequence"));
        return r;
    }

    /**
     * Reads one trimmed adapter line. '*' lines become command records and other lines outside the
     * SHDR format become unreadable; SHDR lines become either one condition or key|value readings.
     */
    private void line(String line, Capture c, List<CommonRecord> out) {
        int from = out.size();
        // only lines in the SHDR format are read as values; '*' lines are commands
        if (line.startsWith("*") || !SHDR_LINE.matcher(line).matches()) {
            CommonRecord r = line.startsWith("*")
                ? new CommonRecord(CommonRecord.Kind.OTHER)
                : unreadable("line not in the adapter format");
            // Only a command record gets a new message; an unreadable record keeps the reason it
            // was built with.
            r.message = line.startsWith("*") ? "adapter command " + line.substring(1).trim()
                : r.message;
            out.add(r);
        } else {
            // A limit of -1 keeps trailing empty fields, so a condition line ending in '|' still
            // has seven fields.
            String[] f = line.split("\\|", -1);
            Long at = time(f[0]);
            // Seven fields with a known level in the third field form a condition:
            // time|item|level|native code|native severity|qualifier|text.
            if (f.length == 7 && LEVELS.contains(f[2].toLowerCase(Locale.ROOT))) {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
                r.point = f[1];
                r.state = f[2].toLowerCase(Locale.ROOT);
                r.message = f[1] + ": " + r.state + (f[6].isEmpty() ? "" : ", " + f[6]);
                r.detail("native code", f[3]);
                r.detail("native severity", f[4]);
                r.detail("qualifier", f[5]);
                out.add(r);
            } else {
                // The remaining fields are read as pairs; e.g. "T|Xpos|12.5|mode|AUTOMATIC" gives
                // the number 12.5 and the state "automatic".
                for (int i = 1; i + 1 < f.length; i += 2) {
                    CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                    r.point = f[i];
                    String v = f[i + 1].trim();
                    if ("UNAVAILABLE".equals(v)) {
                        r.value = CommonValue.none("unavailable");
                        r.state = "unavailable";
                        r.quality.add("unavailable");
                    } else if (NUMBER.matcher(v).matches())
                        r.value = CommonValue.number(Double.parseDouble(v), "");
                    else if (v.matches("[A-Z][A-Z0-9_]*"))
                        r.value = CommonValue.state(v.toLowerCase(Locale.ROOT));
                    else r.value = CommonValue.text(v);
                    out.add(r);
                }
                // An even field count leaves a key without a value; e.g. "T|Xpos|12.5|mode" has
                // four fields, so it yields one reading plus this record.
                if (f.length % 2 == 0 || f.length < 3)
                    out.add(unreadable("adapter line with an item that has no value"));
            }
            // A timestamp that Instant cannot parse leaves sourceTime null on every record from
            // the line.
            for (CommonRecord r : out.subList(from, out.size())) r.sourceTime = at;
        }
        for (CommonRecord r : out.subList(from, out.size())) {
            r.device = "adapter at " + c.source();
            r.deviceReported = "MTConnect adapter";
            r.detail("line", line.length() > 300 ? line.substring(0, 300) : line);
            // rawHex holds the line's UTF-8 bytes, so parse() leaves it as it is.
            r.rawHex = Bytes.hex(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** SAMPLE_PATH or CamelCase → "Sample path" / "Camel case". */
    static String words(String name) {
        // Names containing '_' or written all in capitals split on '_'; others split between a
        // lower-case letter or digit and a capital. E.g. "PathFeedrate" gives "Path feedrate", and
        // "SAMPLE_PATH" gives "Sample path".
        if (name == null || name.isEmpty()) return "";
        String spaced = name.contains("_") || name.equals(name.toUpperCase(Locale.ROOT)) ?
            name.replace('_', ' ') : name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
        String lower = spaced.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static Long time(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            // A timestamp without a trailing Z gets one and is read as UTC; text that still does
            // not parse gives null instead of an exception.
            return Instant.parse(text.endsWith("Z") ? text : text + "Z").toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(Element e) {
        return e.getTextContent() == null ? "" : e.getTextContent().trim();
    }

    private static String local(Element e) {
        String n = e.getTagName();
        // Strips a namespace prefix, e.g. "m:Position" becomes "Position".
        return n.contains(":") ? n.substring(n.indexOf(':') + 1) : n;
    }

    /**
     * Direct element children only, optionally filtered by local name; a null name accepts every
     * element.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(local((Element) n))))
                out.add((Element) n);
        return out;
    }

    /**
     * Compares each byte with a char, so it matches ASCII text only; a byte of 0x80 or above is
     * negative and never equals a char.
     */
    private static boolean starts(byte[] b, int from, String text) {
        if (b.length - from < text.length()) return false;
        for (int i = 0; i < text.length(); i++)
            if (b[from + i] != text.charAt(i)) return false;
        return true;
    }

    /**
     * Plain forward scan in which a negative start counts as 0; returns -1 when the text is not
     * found.
     */
    private static int indexOf(byte[] b, int from, String text) {
        for (int i = Math.max(0, from); i + text.length() <= b.length; i++)
            if (starts(b, i, text)) return i;
        return -1;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    private static CommonRecord unreadable(String why) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        r.message = why;
        return r;
    }
}
