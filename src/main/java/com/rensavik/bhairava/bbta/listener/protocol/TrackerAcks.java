package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tracker server says back to a tracker, and how it cuts a tracker's TCP stream into
 * frames. A tracker that is not answered keeps resending, or logs in again and again.
 */
public final class TrackerAcks {

    private static final byte[] NONE = new byte[0];

    /** The Teltonika answer to an accepted login. */
    private static final byte[] TELTONIKA_ACCEPT = {0x01};

    /** GT06 packet types answered with an echo of type and serial: login, heartbeat, alarms. */
    private static final int GT06_LOGIN = 0x01;
    private static final int GT06_HEARTBEAT = 0x13;
    private static final int GT06_ALARM = 0x16;
    private static final int GT06_ALARM_2 = 0x26;

    /** TK103: twelve digits, then the command; a login (BP05) and a handshake (BP00) are answered. */
    private static final Pattern TK103 = Pattern.compile("^\\((\\d{12})(BP05|BP00)");
    /** Queclink: the count number is the last field before the closing '$'. */
    private static final Pattern QUECLINK = Pattern.compile("^\\+(?:RESP|BUFF):GT[A-Z]{3},.*,([0-9A-F]{4})\\$?\\s*$",
            Pattern.DOTALL);

    private static final byte[] HTTP_OK =
            "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    private TrackerAcks() {
    }

    /** The answer the tracker protocol of this frame expects; an empty array when it expects none. */
    public static byte[] reply(byte[] frame) {
        if (frame == null || frame.length == 0) return NONE;
        if (FleetParsers.Teltonika.login(frame)) return TELTONIKA_ACCEPT.clone();
        if (teltonikaData(frame)) {
            // The number of records taken, as four bytes.
            return new byte[] {0, 0, 0, frame[9]};
        }
        if (frame.length >= 10 && frame[0] == 0x78 && frame[1] == 0x78) return gt06(frame);
        if (!Bytes.text(frame, 0, frame.length)) return NONE;
        String text = Bytes.ascii(frame, 0, frame.length);
        String line = text.trim();
        if (line.startsWith("#")) return wialon(line);
        Matcher tk = TK103.matcher(line);
        if (tk.find()) {
            return ascii("(" + tk.group(1) + ("BP05".equals(tk.group(2)) ? "AP05)" : "AP01HSO)"));
        }
        Matcher q = QUECLINK.matcher(line);
        if (q.matches()) return ascii("+SACK:" + q.group(1) + "$");
        // OsmAnd reports are web requests, answered like a web server.
        if (FleetParsers.TextTrackers.OSMAND.matcher(line).find()) return HTTP_OK.clone();
        return NONE;
    }

    private static boolean teltonikaData(byte[] d) {
        return d.length >= 45 && Bytes.u32(d, 0) == 0 && Bytes.u32(d, 4) == d.length - 12;
    }

    /** The echo GT06 trackers wait for: 78 78 05, type, serial, CRC-ITU, 0D 0A. */
    private static byte[] gt06(byte[] d) {
        int length = d[2] & 0xff;
        int type = d[3] & 0xff;
        if (type != GT06_LOGIN && type != GT06_HEARTBEAT && type != GT06_ALARM && type != GT06_ALARM_2) return NONE;
        // The serial sits just before the check value and the CR LF.
        int serial = 3 + length - 4;
        if (length < 5 || serial + 2 > d.length) return NONE;
        byte[] out = {0x78, 0x78, 0x05, (byte) type, d[serial], d[serial + 1], 0, 0, 0x0D, 0x0A};
        // CRC-ITU (X.25) over length to serial, high byte first.
        int crc = Bytes.mstpDataCrc(out, 2, 4);
        out[6] = (byte) (crc >> 8);
        out[7] = (byte) crc;
        return out;
    }

    /** Wialon IPS: each packet type has its answer, 1 meaning taken. */
    private static byte[] wialon(String line) {
        Matcher m = FleetParsers.TextTrackers.WIALON.matcher(line);
        if (!m.matches()) return NONE;
        switch (m.group(1)) {
            case "L": return ascii("#AL#1\r\n");
            case "D": return ascii("#AD#1\r\n");
            case "SD": return ascii("#ASD#1\r\n");
            case "P": return ascii("#AP#\r\n");
            case "M": return ascii("#AM#1\r\n");
            // A black-box packet holds several messages split by '|'; the answer counts them.
            case "B": return ascii("#AB#" + m.group(2).split("\\|").length + "\r\n");
            default: return NONE;
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Cuts a tracker's TCP stream into frames: Teltonika logins and data packets and GT06 packets
     * by their length fields, text trackers by their line ends. Bytes that begin none of these wait
     * for {@link #flush()}.
     */
    public static final class Framer {

        private final int maxFrameBytes;
        private byte[] buf = new byte[0];
        private boolean tooLong;

        public Framer(int maxFrameBytes) {
            this.maxFrameBytes = maxFrameBytes;
        }

        /** Add {@code n} bytes read and return every frame now complete. */
        public List<byte[]> feed(byte[] data, int n) {
            byte[] next = Arrays.copyOf(buf, buf.length + n);
            System.arraycopy(data, 0, next, buf.length, n);
            buf = next;
            List<byte[]> out = new ArrayList<>();
            while (buf.length > 0) {
                // A line end left over from the frame before is no frame of its own.
                int skip = 0;
                while (skip < buf.length && (buf[skip] == '\r' || buf[skip] == '\n')) skip++;
                if (skip > 0) {
                    buf = Arrays.copyOfRange(buf, skip, buf.length);
                    continue;
                }
                int size = frameSize(buf);
                if (size > maxFrameBytes) {
                    // Declared or pending larger than allowed: the server closes the connection.
                    tooLong = true;
                    return out;
                }
                if (size <= 0 || size > buf.length) break;
                out.add(Arrays.copyOf(buf, size));
                buf = Arrays.copyOfRange(buf, size, buf.length);
            }
            if (buf.length > maxFrameBytes) tooLong = true;
            return out;
        }

        /** The bytes no frame has claimed yet, as one frame; null when there are none. */
        public byte[] flush() {
            if (buf.length == 0) return null;
            byte[] rest = buf;
            buf = new byte[0];
            return rest;
        }

        /** Whether the stream holds a message larger than the allowed frame size. */
        public boolean tooLong() {
            return tooLong;
        }

        /**
         * The size of the frame the buffer begins with: the whole size once known (it may be more
         * than is buffered yet), 0 while not yet known, -1 when nothing frames it.
         */
        private static int frameSize(byte[] d) {
            int n = d.length;
            if (d[0] == 0 && (n < 2 || d[1] == 15)) return n < 17 ? 0 : (FleetParsers.Teltonika.login(Arrays.copyOf(d, 17)) ? 17 : -1);
            if (d[0] == 0) {
                if (n < 8) return 0;
                long length = Bytes.u32(d, 4);
                // A zero preamble then the data length; the codec, records and CRC follow.
                return Bytes.u32(d, 0) == 0 && length <= Integer.MAX_VALUE - 12 ? (int) length + 12 : -1;
            }
            if (d[0] == 0x78) {
                if (n < 2) return 0;
                if (d[1] != 0x78) return -1;
                return n < 3 ? 0 : (d[2] & 0xff) + 5;
            }
            if (d[0] == 'G' || d[0] == 'P') {
                int request = http(d);
                if (request >= 0) return request;
            }
            // Text trackers: a line, or a TK103 message in parentheses, or a Queclink one ending '$'.
            byte end = d[0] == '(' ? (byte) ')' : d[0] == '+' ? (byte) '$' : (byte) '\n';
            for (int i = 0; i < n; i++) {
                if (d[i] == end || d[i] == '\n') {
                    // A CR LF after ')' or '$' belongs to the frame.
                    int size = i + 1;
                    while (size < n && (d[size] == '\r' || d[size] == '\n') && d[i] != '\n') size++;
                    return size;
                }
            }
            return 0;
        }

        /** An OsmAnd web request: its head up to the blank line, then the body its length gives. */
        private static int http(byte[] d) {
            String text = Bytes.ascii(d, 0, d.length);
            if (!text.startsWith("GET ") && !text.startsWith("POST ")) {
                return "GET ".startsWith(text) || "POST ".startsWith(text) ? 0 : -1;
            }
            int head = text.indexOf("\r\n\r\n");
            if (head < 0) return 0;
            Matcher m = TcpReassembler.CONTENT_LENGTH.matcher(text.substring(0, head));
            return head + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0);
        }
    }
}
