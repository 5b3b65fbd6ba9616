package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CAN frames as adapters hand them over: the text lines of an SLCAN (Lawicel) adapter on a serial
 * port, and the frames CAN gateways carry inside UDP or TCP payloads.
 */
public final class CanFrames {

    /** The line end of an SLCAN adapter. */
    private static final byte CR = '\r';

    /** Cannelloni (SocketCAN over UDP): version 2, operation DATA. */
    private static final int CANNELLONI_VERSION = 2;
    private static final int CANNELLONI_HEADER = 5;
    /** SocketCAN's extended-frame and remote-request flags in the 32-bit identifier. */
    private static final long CAN_EFF_FLAG = 0x80000000L;
    private static final long CAN_RTR_FLAG = 0x40000000L;

    /** One line of the "Yacht Devices RAW" text gateways: time, direction, 29-bit id, data bytes. */
    private static final Pattern YD_RAW = Pattern.compile(
            "^\\d\\d:\\d\\d:\\d\\d\\.\\d{3} [RT] ([0-9A-Fa-f]{8})((?: [0-9A-Fa-f]{2}){0,8})$");

    private CanFrames() {
    }

    /**
     * Recognise an SLCAN adapter line at {@code from}: {@code t}/{@code r} with a 3-digit id,
     * {@code T}/{@code R} with an 8-digit id, the length digit, the data in hex (none for the
     * remote-request letters), an optional 4-digit timestamp and a CR.
     *
     * @return the byte count of the whole line with its CR, 0 when the bytes up to {@code to}
     *         begin such a line but do not finish it, -1 when they are not one
     */
    public static int line(byte[] d, int from, int to) {
        if (d == null || from < 0 || from >= to || to > d.length) return -1;
        int kind = d[from];
        if (kind != 't' && kind != 'T' && kind != 'r' && kind != 'R') return -1;
        int idDigits = kind == 't' || kind == 'r' ? 3 : 8;
        int p = from + 1;
        // The id, then the length digit.
        for (int i = 0; i < idDigits; i++, p++) {
            if (p >= to) return 0;
            if (Character.digit(d[p], 16) < 0) return -1;
        }
        if (p >= to) return 0;
        int dlc = d[p] - '0';
        if (dlc < 0 || dlc > 8) return -1;
        p++;
        int dataDigits = kind == 't' || kind == 'T' ? 2 * dlc : 0;
        for (int i = 0; i < dataDigits; i++, p++) {
            if (p >= to) return 0;
            if (Character.digit(d[p], 16) < 0) return -1;
        }
        // Either the CR now, or a timestamp of exactly four hex digits and then the CR.
        if (p >= to) return 0;
        if (d[p] == CR) return p + 1 - from;
        for (int i = 0; i < 4; i++, p++) {
            if (p >= to) return 0;
            if (Character.digit(d[p], 16) < 0) return -1;
        }
        if (p >= to) return 0;
        return d[p] == CR ? p + 1 - from : -1;
    }

    /** The CAN frame of one SLCAN line heard on {@code port}; null when the line is not one. */
    public static Capture fromSerial(byte[] line, String port, long at) {
        if (line == null || line(line, 0, line.length) != line.length) return null;
        return slcan(line, 0, port, at);
    }

    /** The frame of a whole, checked SLCAN line starting at {@code p}. */
    private static Capture slcan(byte[] d, int p, String source, long at) {
        int kind = d[p];
        boolean extended = kind == 'T' || kind == 'R';
        int idDigits = extended ? 8 : 3;
        int id = (int) Long.parseLong(Bytes.ascii(d, p + 1, idDigits), 16);
        int dlc = d[p + 1 + idDigits] - '0';
        // A remote request asks for data and carries none.
        byte[] data = kind == 't' || kind == 'T'
                ? Bytes.unhex(Bytes.ascii(d, p + 2 + idDigits, 2 * dlc)) : new byte[0];
        return Capture.can(data, source, extended ? id & 0x1FFFFFFF : id & 0x7FF, extended, at);
    }

    /**
     * The CAN frames a UDP or TCP payload carries: SLCAN lines (serial-to-network adapters),
     * Yacht Devices RAW lines, or a Cannelloni datagram. The frames' source is the sender.
     *
     * @return the frames, or null when the payload is none of these
     */
    public static List<Capture> fromNetwork(Capture c) {
        if (c == null || (c.link != Link.UDP && c.link != Link.TCP) || c.data.length == 0) return null;
        List<Capture> frames = slcanLines(c);
        if (frames == null) frames = ydRaw(c);
        if (frames == null) frames = cannelloni(c);
        return frames;
    }

    /** Every piece of the payload must be a whole SLCAN line, line ends between them allowed. */
    private static List<Capture> slcanLines(Capture c) {
        byte[] d = c.data;
        List<Capture> out = new ArrayList<>();
        int p = 0;
        while (p < d.length) {
            if (d[p] == '\n' || d[p] == CR) { p++; continue; }
            int n = line(d, p, d.length);
            if (n <= 0) return null;
            out.add(slcan(d, p, c.source(), c.heardAt));
            p += n;
        }
        return out.isEmpty() ? null : out;
    }

    private static List<Capture> ydRaw(Capture c) {
        if (!Bytes.text(c.data, 0, c.data.length)) return null;
        List<Capture> out = new ArrayList<>();
        for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r\n|\r|\n")) {
            if (raw.isEmpty()) continue;
            Matcher m = YD_RAW.matcher(raw);
            if (!m.matches()) return null;
            int id = (int) Long.parseLong(m.group(1), 16);
            out.add(Capture.can(Bytes.unhex(m.group(2)), c.source(), id & 0x1FFFFFFF, true, c.heardAt));
        }
        return out.isEmpty() ? null : out;
    }

    /** Cannelloni: a 5-byte header with the frame count, then id, length and data per frame. */
    private static List<Capture> cannelloni(Capture c) {
        byte[] d = c.data;
        if (c.link != Link.UDP || d.length < CANNELLONI_HEADER || d[0] != CANNELLONI_VERSION || d[1] != 0) {
            return null;
        }
        int count = Bytes.u16(d, 3);
        List<Capture> out = new ArrayList<>();
        int p = CANNELLONI_HEADER;
        for (int i = 0; i < count; i++) {
            if (p + 5 > d.length) return null;
            long raw = Bytes.u32(d, p);
            int len = d[p + 4] & 0xff;
            // Classic frames only: CAN FD frames set the top bit of the length.
            if (len > 8 || p + 5 + ((raw & CAN_RTR_FLAG) != 0 ? 0 : len) > d.length) return null;
            boolean extended = (raw & CAN_EFF_FLAG) != 0;
            byte[] data = (raw & CAN_RTR_FLAG) != 0 ? new byte[0] : Arrays.copyOfRange(d, p + 5, p + 5 + len);
            out.add(Capture.can(data, c.source(), (int) (raw & (extended ? 0x1FFFFFFF : 0x7FF)), extended, c.heardAt));
            p += 5 + ((raw & CAN_RTR_FLAG) != 0 ? 0 : len);
        }
        // The frames must fill the datagram, or it was not Cannelloni.
        return p == d.length && !out.isEmpty() ? out : null;
    }
}
