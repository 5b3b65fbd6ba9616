/*
 * Decodes M-Bus frames into lists of CommonRecord. A five-byte short frame becomes one request
 * naming the polled address, and a long frame with a variable-data header is walked record by
 * record. The coding nibble of each record's DIF gives the field length; meaning maps the VIF to a
 * quantity, unit and power-of-ten exponent; and value decodes the field. Records that cannot be
 * interpreted are kept as OTHER with their hex data. Each parse returns at least one record.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.List;

/** M-Bus meters on the bus: the address poll and the meter's answers. */
final class MbusParser implements ProtocolParser {

    /**
     * Indexed by the medium byte of the long header; codes past the end of the array are shown as
     * numbers.
     */
    private static final String[] MEDIA = {"other", "oil", "electricity", "gas",
            "heat", "steam", "hot water", "water"};
    /**
     * Time units, indexed by the low two VIF bits.
     */
    private static final String[] TIMES = {"s", "min", "h", "days"};
    private static final String DEGREES = "\u00b0C";

    public Protocol protocol() { return Protocol.MBUS; }
    public String version() { return "1"; }

    public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        byte[] d = c.data;
        if (d.length == 5 && (d[0] & 0xFF) == 0x10) {
            // short frame: the poll, by address
            CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
            // Only the low nibble of the control byte picks the wording; the address is the third
            // byte.
            int control = d[1] & 0xFF;
            r.message = ((control & 0x0F) == 0x0B ? "the master asks meter "
                    : (control & 0x0F) == 0x00 ? "the master resets the link of meter "
                    : "short frame to meter ") + (d[2] & 0xFF);
            r.device = "meter address " + (d[2] & 0xFF) + " on " + c.sourceHost;
            out.add(r);
            return out;
        }
        if (d.length < 9 || (d[0] & 0xFF) != 0x68) {
            out.add(unreadable("not an M-Bus frame"));
            return out;
        }
        // The data area stops two bytes before the end of the frame.
        int end = d.length - 2; // before the checksum and stop byte
        int address = d[5] & 0xFF;
        int ci = d[6] & 0xFF;
        int pos = 7;
        String device = "meter address " + address + " on " + c.sourceHost;
        String reported = "";
        if (ci == 0x72 && end - pos >= 12) { // long header
            // The four identification bytes are printed last byte first, so 78 56 34 12 gives
            // "12345678".
            String id = String.format("%02X%02X%02X%02X", d[pos + 3], d[pos + 2], d[pos + 1], d[pos]);
            int m = Bytes.u16le(d, pos + 4);
            // Three 5-bit letters are packed in a little-endian word, each offset by 0x40 so that
            // 1 is "A"; 0x0443 gives "ABC".
            String maker = "" + (char) (((m >> 10) & 0x1F) + 0x40)
                    + (char) (((m >> 5) & 0x1F) + 0x40) + (char) ((m & 0x1F) + 0x40);
            int medium = d[pos + 7] & 0xFF;
            device = "meter " + id + " on " + c.sourceHost;
            reported = "M-Bus meter " + id + ", maker " + maker + ", version " + (d[pos + 6] & 0xFF)
                    + ", medium " + (medium < MEDIA.length ? MEDIA[medium] : "code " + medium);
            // Version and medium sit at header offsets 6 and 7; the other header bytes are
            // skipped.
            pos += 12;
        } else if (ci == 0x7A && end - pos >= 4) { // short header
            // The short header is skipped unread, so the device stays labelled by address.
            pos += 4;
        } else {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "long frame with control information 0x" + Integer.toHexString(ci) + " (not a variable data answer)";
            r.device = device;
            out.add(r);
            return out;
        }
        int number = 0;
        while (pos < end) {
            int dif = d[pos++] & 0xFF;
            if (dif == 0x2F) continue; // fill byte
            // 0x0F and 0x1F end the walk, and the bytes after them are ignored.
            if (dif == 0x0F || dif == 0x1F) break; // manufacturer data or more records follow
            // Only the storage bit of the DIF itself is used; DIF extensions are skipped by the
            // loop below.
            int storage = (dif >> 6) & 1;
            int function = (dif >> 4) & 3;
            int difLast = dif;
            while ((difLast & 0x80) != 0 && pos < end) difLast = d[pos++] & 0xFF;
            // A DIF chain that runs into end leaves no room for a VIF.
            if (pos >= end) break;
            int vif = d[pos++] & 0xFF;
            int vifLast = vif;
            // VIF 0x7C or 0xFC carries a length-prefixed text unit, which is skipped, and such a
            // record is never interpreted.
            boolean plain = (vif & 0x7F) == 0x7C;
            if (plain && pos < end) pos += 1 + (d[pos] & 0xFF); // the label
            while ((vifLast & 0x80) != 0 && pos < end) vifLast = d[pos++] & 0xFF; // VIF extensions
            int coding = dif & 0x0F;
            // Length from the coding nibble: 0 to 4 give that many bytes, 5 a four-byte real, 9 to
            // 12 and 14 BCD of 1, 2, 3, 4 and 6 bytes; 8 and 15 give -1, which ends the walk as
            // unreadable.
            int length = coding <= 4 ? coding : coding == 5 ? 4 : coding == 6 ? 6
                    : coding == 7 ? 8 : coding == 9 ? 1 : coding == 10 ? 2 : coding == 11 ? 3
                    : coding == 12 ? 4 : coding == 14 ? 6 : -1;
            // For variable length, the first data byte plus the byte itself, so 0x03 gives a
            // four-byte field.
            if (coding == 13 && pos < end) length = 1 + (d[pos] & 0xFF); // LVAR
            if (length < 0 || pos + length > end) {
                out.add(unreadable("data record does not fit the frame"));
                break;
            }
            number++;
            Double raw = coding == 13 || coding == 0 || coding == 8 ? null : value(d, pos, length, coding);
            // A value is interpreted only with no text unit, no VIF extension bit and a decoded
            // number.
            String[] what = !plain && (vif & 0x80) == 0 && raw != null ? meaning(vif & 0x7F) : null;
            CommonRecord r;
            if (what == null) { // labels, extensions, errors: shown, not read
                r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = "data record " + number + " with value information 0x"
                        + Integer.toHexString(vif) + " is not read";
                r.detail("data", Bytes.hex(d, pos, length));
            } else {
                r = new CommonRecord(CommonRecord.Kind.READING);
                // For example, VIF 0x13 is group 2 with n = 3, so the exponent is -3 and BCD 1234
                // becomes 1.234 m³.
                double scaled = raw * Math.pow(10, Integer.parseInt(what[2]));
                r.point = what[0] + (storage != 0 ? " (stored)" : "")
                        + (function == 1 ? " (maximum)" : function == 2 ? " (minimum)"
                        : function == 3 ? " (during error)" : "");
                // Earlier records with the same quantity are counted, so a second "Energy" becomes
                // "Energy 2"; pointName keeps the unnumbered name for this count.
                int same = 0;
                for (CommonRecord before : out) {
                    same += before.pointName.equals(r.point) ? 1 : 0; // the same quantity again gets a number
                }
                r.pointName = r.point;
                r.point = same == 0 ? r.point : r.point + " " + (same + 1);
                // Rounding to nine decimals removes binary noise left by the power-of-ten scaling.
                r.value = CommonValue.number(Math.round(scaled * 1e9) / 1e9, what[1]);
                r.detail("record", number);
            }
            r.device = device;
            r.deviceReported = reported;
            out.add(r);
            // For OTHER records the hex detail covers this same span.
            pos += length;
        }
        if (out.isEmpty()) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "answer without data records";
            r.device = device;
            out.add(r);
        }
        return out;
    }

    /** A data field, decoded; null for BCD with a digit above 9. */
    private static Double value(byte[] d, int pos, int length, int coding) {
        // Each byte holds two digits, read from the last byte, so 78 56 34 12 gives 12345678; any
        // nibble above 9 rejects the field.
        if (coding >= 9) { // BCD, least significant byte first
            double v = 0;
            for (int i = length - 1; i >= 0; i--) {
                int high = (d[pos + i] >> 4) & 0xF;
                int low = d[pos + i] & 0xF;
                if (high > 9 || low > 9) return null;
                v = v * 100 + high * 10 + low;
            }
            return v;
        }
        if (coding == 5) {
            // IEEE-754 single, mapped through its short decimal form so 29.89 stays 29.89
            return Double.valueOf(Float.toString(Float.intBitsToFloat((int) Bytes.u32le(d, pos))));
        }
        long v = 0;
        // Little-endian integer of 1 to 8 bytes.
        for (int i = length - 1; i >= 0; i--) v = (v << 8) | (d[pos + i] & 0xFF);
        int bits = length * 8;
        // Fields shorter than 8 bytes are sign-extended, so two bytes FF FF read as 65535 become
        // -1.
        if (bits < 64 && (v & (1L << (bits - 1))) != 0) v -= 1L << bits; // signed
        return (double) v;
    }

    /** The interpreted value information: {quantity, unit, decimal exponent}, null when not read. */
    private static String[] meaning(int vif) {
        // n is bits 0 to 2, nn is bits 0 and 1 where bit 2 picks between two quantities, and group
        // is bits 3 to 6; 0x06 is group 0 with n = 6, energy in Wh times 10^3.
        int n = vif & 7, nn = vif & 3;
        int group = vif >> 3;
        switch (group) {
            case 0:  return new String[]{"Energy", "Wh", String.valueOf(n - 3)};
            case 1:  return new String[]{"Energy", "J", String.valueOf(n)};
            case 2:  return new String[]{"Volume", "m\u00b3", String.valueOf(n - 6)};
            case 3:  return new String[]{"Mass", "kg", String.valueOf(n - 3)};
            // Time takes no exponent; 0x22 is group 4 with bit 2 clear and nn = 2, so it is on
            // time in hours.
            case 4:  return new String[]{(vif & 4) == 0 ? "On time" : "Operating time", TIMES[nn], "0"};
            case 5:  return new String[]{"Power", "W", String.valueOf(n - 3)};
            case 6:  return new String[]{"Power", "J/h", String.valueOf(n)};
            case 7:  return new String[]{"Volume flow", "m\u00b3/h", String.valueOf(n - 6)};
            case 8:  return new String[]{"Volume flow", "m\u00b3/min", String.valueOf(n - 7)};
            case 9:  return new String[]{"Volume flow", "m\u00b3/s", String.valueOf(n - 9)};
            case 10: return new String[]{"Mass flow", "kg/h", String.valueOf(n - 3)};
            case 11: return new String[]{(vif & 4) == 0 ? "Flow temperature" : "Return temperature",
                    DEGREES, String.valueOf(nn - 3)};
            case 12: return new String[]{(vif & 4) == 0 ? "Temperature difference" : "External temperature",
                    (vif & 4) == 0 ? "K" : DEGREES, String.valueOf(nn - 3)};
            // Group 13 is read only with bit 2 clear.
            case 13: return (vif & 4) == 0 ? new String[]{"Pressure", "bar", String.valueOf(nn - 3)} : null;
            default: return null;
        }
    }

    private static CommonRecord unreadable(String why) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        r.message = why;
        return r;
    }
}
