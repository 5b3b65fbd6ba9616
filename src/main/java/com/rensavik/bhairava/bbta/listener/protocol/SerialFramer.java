package com.rensavik.bhairava.bbta.listener.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serial framing for the listener's capture loop.
 *
 * <p>A serial stream is not packet aligned: one frame can arrive across several
 * datagrams, and several frames can share one. The framer buffers the raw bytes
 * and splits them into units, order preserved:
 *
 * <ul>
 *   <li>CAN adapter lines, found by {@link CanFrames#line}, emitted as soon as
 *       they are complete;
 *   <li>{@code $...} and {@code !...} text lines, split on LF;
 *   <li>at {@link #gap}, binary frames whose own framing verifies (MS/TP header
 *       CRC, a CRC8 framed header, M-Bus long and short frames), and Modbus RTU
 *       frames cut on a matching CRC16.
 * </ul>
 *
 * <p>An incomplete tail stays buffered for the next datagram.
 */
public final class SerialFramer {

    /**
     * MAX_TEXT limits both an unterminated text line and a kept unclaimed segment. MIN_RTU is
     * address, function and two CRC bytes; MAX_RTU is the largest Modbus RTU frame.
     */
    static final int MAX_TEXT = 512;
    static final int MIN_RTU = 4;
    static final int MAX_RTU = 256;

    /** Bytes received but not yet emitted as a unit. */
    private byte[] buf = new byte[0];
    /** A short segment that {@link #gap} could not split into any unit, held until read. */
    private byte[] unclaimed;

    /** Take and clear the unclaimed-bytes slot. */
    public byte[] unclaimed() {
        byte[] out = unclaimed;
        unclaimed = null;
        return out;
    }

    /**
     * Length of a frame that starts at pos and verifies by its own framing,
     * or 0 when there is none.
     */
    static int framed(byte[] d, int pos) {
        int r = d.length - pos, first = d[pos] & 0xff;
        // This is an MS/TP header: 0x55 0xFF, a frame type of at most 7, and a CRC over five bytes
        // checked against byte 7. With data length 10 the frame is 8 + 10 + 2 = 20 bytes.
        if (first == 0x55 && r >= 8 && (d[pos + 1] & 0xff) == 0xFF
                && (d[pos + 2] & 0xff) <= 0x07
                && Bytes.mstpHeaderCrc(d, pos + 2, 5) == (d[pos + 7] & 0xff)) {
            int length = Bytes.u16(d, pos + 5);
            int total = 8 + (length > 0 ? length + 2 : 0);
            return total <= r ? total : 0;
        }
        // This branch is reached only when the MS/TP check fails. Total is 6 + u16 + byte 3 + 1;
        // for example u16 10 and byte 3 equal to 2 give 19. The trailing CRC8 covers total - 7
        // bytes from pos + 6.
        if (first == 0x55 && r >= 7 && Bytes.crc8(d, pos + 1, 4, 7) == (d[pos + 5] & 0xff)) {
            int total = 6 + Bytes.u16(d, pos + 1) + (d[pos + 3] & 0xff) + 1;
            return total <= r && Bytes.crc8(d, pos + 6, total - 7, 7) == (d[pos + total - 1] & 0xff) ? total : 0;
        }
        // This is an M-Bus long frame: 68 L L 68, then data, checksum and 16. With L = 3 it is 9
        // bytes. A start that fails returns 0 here and does not fall through.
        if (first == 0x68 && r >= 9 && d[pos + 1] == d[pos + 2] && (d[pos + 3] & 0xff) == 0x68) {
            int total = (d[pos + 1] & 0xff) + 6;
            if (total <= r && (d[pos + total - 1] & 0xff) == 0x16) {
                int sum = 0;
                for (int i = pos + 4; i < pos + total - 2; i++) {
                    sum += d[i] & 0xff;
                }
                if ((sum & 0xff) == (d[pos + total - 2] & 0xff)) {
                    return total;
                }
            }
            return 0;
        }
        // This is an M-Bus short frame of 10, C, A, checksum, 16, where the checksum is (C + A)
        // mod 256.
        return first == 0x10 && r >= 5 && (d[pos + 4] & 0xff) == 0x16
                && (((d[pos + 1] & 0xff) + (d[pos + 2] & 0xff)) & 0xff) == (d[pos + 3] & 0xff) ? 5 : 0;
    }

    private void append(byte[] data, int length) {
        // The whole buffer is copied on every datagram.
        byte[] next = Arrays.copyOf(buf, buf.length + length);
        System.arraycopy(data, 0, next, buf.length, length);
        buf = next;
    }

    private boolean textStart() {
        return buf.length > 0 && (buf[0] == '$' || buf[0] == '!');
    }

    private boolean adapterLineStart() {
        // A result of 0 is taken here as an adapter line that has begun but is not complete, which
        // gap leaves for feed.
        return CanFrames.line(buf, 0, buf.length) == 0;
    }

    /**
     * Add one datagram and return every adapter line and text line now complete.
     */
    public List<byte[]> feed(byte[] data, int length) {
        append(data, length);
        List<byte[]> out = new ArrayList<>();
        while (true) {
            int skip = 0;
            while (skip < buf.length && (buf[skip] == '\r' || buf[skip] == '\n')) {
                skip++;
            }
            // Leading CR/LF is dropped only when a text or adapter line follows. Otherwise the
            // bytes may be binary data and stay in the buffer.
            if (skip > 0 && skip < buf.length && (buf[skip] == '$' || buf[skip] == '!'
                    || CanFrames.line(buf, skip, buf.length) >= 0)) {
                buf = Arrays.copyOfRange(buf, skip, buf.length);
            }
            int adapterLine = CanFrames.line(buf, 0, buf.length);
            // Adapter lines are checked before text lines.
            if (adapterLine > 0) {
                out.add(Arrays.copyOfRange(buf, 0, adapterLine));
                buf = Arrays.copyOfRange(buf, adapterLine, buf.length);
                continue;
            }
            if (!textStart()) {
                // Binary bytes stay buffered until gap() splits them.
                return out;
            }
            int lf = -1;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == '\n') {
                    lf = i;
                    break;
                }
            }
            if (lf < 0) {
                // An unterminated text line longer than MAX_TEXT is thrown away, so noise starting
                // with '$' cannot grow the buffer without limit.
                if (buf.length > MAX_TEXT) {
                    buf = new byte[0];
                }
                return out;
            }
            out.add(Arrays.copyOfRange(buf, 0, lf + 1));
            buf = Arrays.copyOfRange(buf, lf + 1, buf.length);
        }
    }

    /** Close the current segment: split the buffered binary bytes into units. */
    public List<byte[]> gap() {
        List<byte[]> out = new ArrayList<>();
        if (buf.length == 0 || textStart() || adapterLineStart()) {
            return out; // text and adapter lines are emitted by feed at their terminator
        }
        byte[] data = buf;
        buf = new byte[0];
        // The whole segment is tried as one RTU frame first, so a shorter CRC match inside it
        // cannot split it.
        if (valid(data, 0, data.length)) {
            out.add(data);
            return out;
        }
        // A frame verified by its own framing is taken first; otherwise the
        // shortest Modbus RTU frame with a matching CRC16 from this start, and
        // when none matches the start moves on by one byte.
        int pos = 0;
        // A tail shorter than MIN_RTU, and every byte stepped over by pos++, is discarded rather
        // than kept in buf.
        while (data.length - pos >= MIN_RTU) {
            int own = framed(data, pos);
            if (own > 0) {
                out.add(Arrays.copyOfRange(data, pos, pos + own));
                pos += own;
                continue;
            }
            int end = -1;
            int limit = Math.min(data.length, pos + MAX_RTU);
            // The upper bound is inclusive, and limit never passes data.length.
            for (int e = pos + MIN_RTU; e <= limit; e++) {
                if (valid(data, pos, e)) {
                    end = e;
                    break;
                }
            }
            if (end < 0) {
                pos++;
            } else {
                out.add(Arrays.copyOfRange(data, pos, end));
                pos = end;
            }
        }
        // Nothing split out: keep a modest segment for the caller to read.
        if (out.isEmpty() && data.length <= MAX_TEXT) {
            // An unread segment is overwritten by the next gap that splits nothing.
            unclaimed = data;
        }
        return out;
    }

    static boolean valid(byte[] d, int from, int to) {
        int n = to - from;
        // Address 0 is accepted; addresses above 247 are rejected.
        if (n < MIN_RTU || n > MAX_RTU || (d[from] & 0xff) > 0xF7) {
            return false; // not a valid Modbus address
        }
        int crc = Bytes.crc16Modbus(d, from, n - 2);
        // The CRC16 is sent low byte first.
        return (crc & 0xff) == (d[to - 2] & 0xff) && ((crc >> 8) & 0xff) == (d[to - 1] & 0xff);
    }

    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }
}
