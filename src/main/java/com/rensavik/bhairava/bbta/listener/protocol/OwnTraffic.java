package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// Decides which HTTP traffic over TCP is skipped. A server whose status answer is not an equipment
// answer (XML or a multipart stream) is remembered as skipped; one with an equipment answer is
// remembered as passed. A request to a server not yet known marks that server as skipped.
// Not thread-safe.
public final class OwnTraffic {

    // How many servers are remembered; the least recently used one falls off.
    static final int SERVERS = 512;

    private static final String[] METHODS = {"GET ", "POST ", "PUT ", "DELETE ", "HEAD ",
            "OPTIONS ", "PATCH ", "CONNECT "};

    // server address+port -> whether its traffic is skipped
    private final Map<String, Boolean> servers = new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > SERVERS; }
    };

    // Whether this frame is kept out of the pipeline. Frames that cannot be located or are not TCP
    // are never skipped.
    public boolean skip(byte[] frame, int linkType) {
        CaptureFrames.At at = CaptureFrames.locate(frame, linkType);
        // IP protocol number 6 is TCP.
        if (at == null || at.protocol != 6) return false;

        // For a response, the source end is the one whose verdict is set.
        String server = endpoint(frame, at, true);
        String client = endpoint(frame, at, false);
        boolean response = status(frame, at.data, at.end);
        boolean request = request(frame, at.data, at.end);

        if (response) {
            // The answer settles the verdict for the server that sent it.
            boolean own = !equipmentAnswer(frame, at.data, at.end);
            servers.put(server, own);
            return own;
        }
        // Otherwise the verdict already known for either end; an unknown request marks its
        // destination as skipped.
        Boolean verdict = servers.get(server) != null ? servers.get(server) : servers.get(client);
        if (verdict != null) return verdict;
        // Neither end is known here and values are never null, so put returns null. A request
        // therefore yields true and marks its destination; any other frame passes and nothing is
        // remembered.
        return request && servers.put(client, Boolean.TRUE) == null;
    }

    // Whether the HTTP head has a content type of XML or a multipart stream.
    static boolean equipmentAnswer(byte[] frame, int start, int end) {
        // Only the first 4096 payload bytes are looked at. They are lowercased, so header names
        // and values match whatever their case.
        String head = Bytes.ascii(frame, start, Math.min(end - start, 4096)).toLowerCase(Locale.ROOT);
        int boundary = head.indexOf("\r\n\r\n");
        // Splitting stops at the blank line so the body is not searched. Without a blank line, the
        // whole window is.
        for (String line : (boundary < 0 ? head : head.substring(0, boundary)).split("\r\n")) {
            if (line.startsWith("content-type:") && (line.contains("text/xml")
                    || line.contains("application/xml")
                    || line.contains("multipart/x-mixed-replace"))) return true;
        }
        return false;
    }

    // How many servers are remembered.
    public int servers() {
        return servers.size();
    }

    // Address+port of the source or destination end, in hex, as a memory key.
    private static String endpoint(byte[] frame, CaptureFrames.At at, boolean sender) {
        int len, off, port;
        if (at.version == 4) {
            // IPv4 addresses sit at offsets 12/16 and IPv6 addresses at 8/24. The ports are the
            // first and next two bytes of the transport header.
            len = 4; off = at.ip + (sender ? 12 : 16); port = at.transport + (sender ? 0 : 2);
        } else {
            len = 16; off = at.ip + (sender ? 8 : 24); port = at.transport + (sender ? 0 : 2);
        }
        return Bytes.hex(frame, off, len) + Bytes.hex(frame, port, 2);
    }

    // A request line: a method, then a first line ending in " HTTP/1.1" or " HTTP/1.0".
    static boolean request(byte[] f, int bufferStart, int bufferEnd) {
        int method = -1;
        for (String m : METHODS) if (starts(f, bufferStart, bufferEnd, m)) { method = m.length(); break; }
        if (method < 0) return false;
        int i = bufferStart + method;
        while (i + 1 < bufferEnd) {
            if (f[i] == '\r' && f[i + 1] == '\n') {
                // " HTTP/1.1" is nine characters long. It must end right before the first CRLF
                // without overlapping the method. A first line that does not end inside the frame
                // yields false.
                return i - 9 >= bufferStart + method
                        && (starts(f, i - 9, bufferEnd, " HTTP/1.1")
                        || starts(f, i - 9, bufferEnd, " HTTP/1.0"));
            }
            i++;
        }
        return false;
    }

    // "HTTP/1.1 " or "HTTP/1.0 " followed by three digits.
    static boolean status(byte[] f, int bufferStart, int bufferEnd) {
        if (!starts(f, bufferStart, bufferEnd, "HTTP/1.1 ")
                && !starts(f, bufferStart, bufferEnd, "HTTP/1.0 ")) return false;
        // Nine characters of prefix plus three digits.
        if (bufferEnd < bufferStart + 12) return false;
        for (int k = bufferStart + 9; k < bufferStart + 12; k++)
            if (f[k] < '0' || f[k] > '9') return false;
        return true;
    }

    private static boolean starts(byte[] f, int buffer, int bufferEnd, String text) {
        // Bytes are compared with chars, so only ASCII text can match.
        if (buffer < 0 || bufferEnd - buffer < text.length()) return false;
        for (int i = 0; i < text.length(); i++) if (f[buffer + i] != text.charAt(i)) return false;
        return true;
    }
}
