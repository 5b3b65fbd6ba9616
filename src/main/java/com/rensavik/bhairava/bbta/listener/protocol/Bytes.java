package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Codec;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;

/**
 * Byte helpers the protocol parsers share: hex, fixed-width integers, text checks and the checksums
 * their framings carry. Where a method takes an offset and a third number, that number is a length.
 */
public final class Bytes {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Bytes() {
    }

    /** Upper-case hex of the whole array; "" for null. */
    public static String hex(byte[] d) {
        return d == null ? "" : Codec.hex(d);
    }

    /** Upper-case hex of {@code len} bytes from {@code off}, clamped to the array. */
    public static String hex(byte[] d, int off, int len) {
        if (d == null) return "";
        int from = Math.max(0, off);
        int to = Math.min(d.length, from + Math.max(0, len));
        StringBuilder out = new StringBuilder((to - from) * 2);
        for (int i = from; i < to; i++) {
            out.append(HEX[(d[i] >> 4) & 0xF]).append(HEX[d[i] & 0xF]);
        }
        return out.toString();
    }

    /** The bytes of a hex string; white space is ignored, an odd length or a bad digit is refused. */
    public static byte[] unhex(String text) {
        return Codec.unhex(text == null ? "" : text);
    }

    /** Big-endian unsigned 16 bits. */
    public static int u16(byte[] d, int off) {
        return (d[off] & 0xff) << 8 | (d[off + 1] & 0xff);
    }

    /** Big-endian unsigned 32 bits. */
    public static long u32(byte[] d, int off) {
        return (long) u16(d, off) << 16 | u16(d, off + 2);
    }

    /** Little-endian unsigned 16 bits. */
    public static int u16le(byte[] d, int off) {
        return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8;
    }

    /** Little-endian unsigned 24 bits. */
    public static int u24le(byte[] d, int off) {
        return u16le(d, off) | (d[off + 2] & 0xff) << 16;
    }

    /** Little-endian unsigned 32 bits. */
    public static long u32le(byte[] d, int off) {
        return u16le(d, off) | (long) u16le(d, off + 2) << 16;
    }

    /** Little-endian signed 16 bits. */
    public static int s16le(byte[] d, int off) {
        return (short) u16le(d, off);
    }

    /** One char a byte (ISO-8859-1), clamped to the array. */
    public static String ascii(byte[] d, int off, int len) {
        if (d == null) return "";
        int from = Math.max(0, Math.min(off, d.length));
        int to = Math.max(from, Math.min(d.length, from + Math.max(0, len)));
        return new String(d, from, to - from, StandardCharsets.ISO_8859_1);
    }

    /** True when the range is not empty and every byte is printable ASCII, TAB, CR, LF, STX or ETX. */
    public static boolean text(byte[] d, int off, int len) {
        if (d == null || len <= 0 || off < 0 || off + len > d.length) return false;
        for (int i = off; i < off + len; i++) {
            int b = d[i] & 0xff;
            boolean ok = (b >= 0x20 && b < 0x7f) || b == '\t' || b == '\r' || b == '\n' || b == 0x02 || b == 0x03;
            if (!ok) return false;
        }
        return true;
    }

    /** The range as strict UTF-8, or null when it is not valid UTF-8. */
    public static String utf8OrNull(byte[] d, int off, int len) {
        if (d == null || off < 0 || len < 0 || off + len > d.length) return null;
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(d, off, len)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** CRC-16/MODBUS (reflected 0xA001, init 0xFFFF); the low byte is sent first. */
    public static int crc16Modbus(byte[] d, int off, int len) {
        return crc16Reflected(d, off, len, 0xA001);
    }

    /** CRC-16 with the given reflected polynomial, least significant bit first, initial value 0xFFFF. */
    private static int crc16Reflected(byte[] d, int off, int len, int poly) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= d[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** CRC-8 with the given polynomial, most significant bit first, initial value 0. */
    public static int crc8(byte[] d, int off, int len, int poly) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= d[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ poly) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    /** The BACnet MS/TP header CRC as sent (CRC-8 x^8+x^7+1, init 0xFF, ones' complement). */
    public static int mstpHeaderCrc(byte[] d, int off, int len) {
        int crc = 0xFF;
        for (int i = off; i < off + len; i++) {
            int c = crc ^ (d[i] & 0xff);
            c = c ^ (c << 1) ^ (c << 2) ^ (c << 3) ^ (c << 4) ^ (c << 5) ^ (c << 6) ^ (c << 7);
            crc = ((c & 0xfe) ^ ((c >> 8) & 1)) & 0xff;
        }
        return ~crc & 0xff;
    }

    /** The BACnet MS/TP data CRC as sent (CRC-16 reflected 0x8408, init 0xFFFF, ones' complement), low byte first. */
    public static int mstpDataCrc(byte[] d, int off, int len) {
        return ~crc16Reflected(d, off, len, 0x8408) & 0xFFFF;
    }

    /**
     * The Mode S CRC-24 remainder (generator 0xFFF409) of a whole message, its last three bytes being
     * the parity: 0 for an intact frame.
     */
    public static int modeSRemainder(byte[] m) {
        if (m == null || m.length < 4) return -1;
        int crc = 0;
        for (int i = 0; i < m.length - 3; i++) {
            crc ^= (m[i] & 0xff) << 16;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x800000) != 0 ? (crc << 1) ^ 0xFFF409 : crc << 1;
            }
        }
        int parity = (m[m.length - 3] & 0xff) << 16 | (m[m.length - 2] & 0xff) << 8 | (m[m.length - 1] & 0xff);
        return (crc ^ parity) & 0xFFFFFF;
    }
}
