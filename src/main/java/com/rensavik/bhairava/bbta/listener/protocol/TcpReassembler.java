package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts TCP segments back together into whole messages, per direction of each connection, by the
 * length fields the parsers read (Modbus MBAP, TPKT, OPC UA, KNXnet/IP, MQTT, EtherNet/IP, DNP3,
 * IEC 104, Teltonika, GT06, web requests with a body). A segment whose start frames nothing known
 * is handed on as it came. Memory is bounded in both directions and connections.
 */
public final class TcpReassembler {

    /** Directions kept with an unfinished message; the least recently fed is dropped beyond this. */
    static final int DIRECTIONS = 1024;
    /** A message declared larger than this is not waited for; its bytes pass on as they came. */
    static final int MAX_MESSAGE = 64 * 1024;
    /** An unfinished message older than this is given up: the rest is not coming. */
    static final long STALE_MS = 30_000L;

    private static final int PORT_MQTT = 1883;
    private static final int PORT_ETHERNET_IP = 44818;
    private static final int PORT_IEC104 = 2404;

    private static final List<String> OPCUA_TYPES = Arrays.asList("HEL", "ACK", "ERR", "RHE", "OPN", "MSG", "CLO");
    static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d{1,9})\\s*$");

    /** The unfinished message of one direction. */
    private static final class Pending {
        byte[] data;
        Capture first;
    }

    private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pending> e) {
            return size() > DIRECTIONS;
        }
    };

    /**
     * Feed one capture; get back the whole messages it completes. A capture that is not TCP comes
     * back alone.
     */
    public synchronized List<Capture> feed(Capture c) {
        if (c.link != Link.TCP) return Collections.singletonList(c);
        // Direction matters: each side of a connection has its own stream.
        String key = c.source() + ">" + c.destination();
        List<Capture> out = new ArrayList<>();
        Pending held = pending.remove(key);
        byte[] data = c.data;
        Capture start = c;
        if (held != null) {
            if (c.heardAt - held.first.heardAt > STALE_MS) {
                // The rest never came: what was held goes on as it is, and this segment starts afresh.
                out.add(held.first.withData(held.data));
            } else {
                data = Codec.cat(held.data, c.data);
                start = held.first;
            }
        }
        int p = 0;
        while (p < data.length) {
            int size = size(data, p, c);
            // A short tail after a framed message is the next one's header still coming, not a message.
            if (size < 0 && p > 0 && data.length - p < 8) size = 0;
            if (size < 0 || size > MAX_MESSAGE) {
                // Nothing known frames the rest: pass it on as it came.
                out.add(c.withData(Arrays.copyOfRange(data, p, data.length)));
                return out;
            }
            if (size == 0 || p + size > data.length) {
                Pending rest = new Pending();
                rest.data = Arrays.copyOfRange(data, p, data.length);
                rest.first = p == 0 ? start : c;
                pending.put(key, rest);
                return out;
            }
            out.add(c.withData(Arrays.copyOfRange(data, p, p + size)));
            p += size;
        }
        return out;
    }

    /**
     * The size of the message starting at {@code p}: its whole size once its header is in (it may
     * reach past what is here), 0 when the header itself is not complete, -1 when no known framing
     * starts there.
     */
    static int size(byte[] d, int p, Capture c) {
        int n = d.length - p;
        int b0 = d[p] & 0xff;
        // Teltonika: a zero preamble and the data length, or a login of 15 digits.
        if (n >= 2 && b0 == 0 && d[p + 1] == 15 && Bytes.text(d, p + 2, Math.min(15, n - 2))) return 17;
        if (b0 == 0 && n >= 4 && Bytes.u32(d, p) == 0) {
            if (n < 8) return 0;
            long len = Bytes.u32(d, p + 4);
            // A length beyond any tracker packet is no Teltonika one (a Modbus header with
            // transaction 0 starts with four zero bytes too).
            if (len <= MAX_MESSAGE) return (int) len + 12;
        }
        // GT06: 78 78, length, then the length's bytes and a CR LF.
        if (b0 == 0x78 && n >= 3 && d[p + 1] == 0x78) return (d[p + 2] & 0xff) + 5;
        // TPKT (ISO on TCP: S7, MMS): version 3, reserved 0, length of the whole packet.
        if (b0 == 3 && n >= 4 && d[p + 1] == 0 && Bytes.u16(d, p + 2) >= 7) return Bytes.u16(d, p + 2);
        // KNXnet/IP over TCP: header length 6, version 0x10, total length.
        if (b0 == 6 && n >= 6 && (d[p + 1] & 0xff) == 0x10 && Bytes.u16(d, p + 4) >= 6) return Bytes.u16(d, p + 4);
        // DNP3: 05 64, the length counts control, addresses and data; a CRC every 16 data bytes.
        if (b0 == 5 && n >= 3 && (d[p + 1] & 0xff) == 0x64 && (d[p + 2] & 0xff) >= 5) {
            int data = (d[p + 2] & 0xff) - 5;
            return 10 + data + 2 * ((data + 15) / 16);
        }
        // OPC UA: message type, chunk letter, little-endian size of the whole chunk.
        if (n >= 8 && OPCUA_TYPES.contains(Bytes.ascii(d, p, 3)) && "FCA".indexOf(d[p + 3]) >= 0) {
            long size = Bytes.u32le(d, p + 4);
            return size < 8 || size > MAX_MESSAGE ? -1 : (int) size;
        }
        // Modbus TCP: protocol id 0 and a length of unit, function and data.
        if (n >= 6 && Bytes.u16(d, p + 2) == 0 && Bytes.u16(d, p + 4) >= 2 && Bytes.u16(d, p + 4) <= 254) {
            return 6 + Bytes.u16(d, p + 4);
        }
        if (onPort(c, PORT_MQTT)) return mqtt(d, p);
        // EtherNet/IP encapsulation: a 24-byte header whose little-endian length counts the rest.
        if (onPort(c, PORT_ETHERNET_IP)) return n < 24 ? 0 : 24 + Bytes.u16le(d, p + 2);
        // IEC 60870-5-104: start 0x68 and the length of the control fields and ASDU.
        if (onPort(c, PORT_IEC104) && b0 == 0x68) return n < 2 ? 0 : (d[p + 1] & 0xff) + 2;
        if (n >= 5 && (b0 == 'P' || b0 == 'G')) return http(d, p);
        return -1;
    }

    private static boolean onPort(Capture c, int port) {
        return (c.sourcePort != null && c.sourcePort == port)
                || (c.destinationPort != null && c.destinationPort == port);
    }

    /**
     * MQTT: a type byte and the remaining length (MqttParser.varint). Without a length, fewer than
     * four bytes after the type byte may still grow into one; four that all carry the high bit cannot.
     */
    private static int mqtt(byte[] d, int p) {
        int[] length = MqttParser.varint(d, p + 1);
        if (length != null) return 1 + length[1] + length[0];
        return d.length - p - 1 < 4 ? 0 : -1;
    }

    /** A web request with a body: the head up to the blank line, then Content-Length bytes. */
    private static int http(byte[] d, int p) {
        String text = new String(d, p, d.length - p, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("POST ") && !text.startsWith("PUT ") && !text.startsWith("GET ")) return -1;
        int head = text.indexOf("\r\n\r\n");
        if (head < 0) return text.length() > MAX_MESSAGE ? -1 : 0;
        Matcher m = CONTENT_LENGTH.matcher(text.substring(0, head));
        return head + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0);
    }
}
