/*
 * Decodes BTHome version 2 service data from one advertisement into readings. parse finds the
 * service data, bounds it by the end of its advertisement structure and checks the device-info
 * byte. It then reads objects one by one: each is an id byte followed by a value whose size,
 * signedness, scale and name come from OBJECTS. A repeated name gets a numbered point, and each
 * record of a completed walk is stamped with the device address and local name.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * BTHome v2 — readings broadcast in advertisement service data. A
 * self-describing sequence of object ids; values are little-endian with a
 * per-object factor. Any id outside the table ends the reading there rather
 * than risk misaligning the rest of the data.
 */
final class BthomeParser implements ProtocolParser {

    /**
     * Rows are looked up by id in order. The size column alone decides where the next object
     * starts. Only 2-byte values are sign-converted, so the signed flag has no effect on other
     * sizes.
     */
    private static final Object[][] OBJECTS = {
            // id, bytes, signed, factor, name, unit  (factor < 0: on/off)
            {0x00, 1, false, 1d, "packet id", ""},
            {0x01, 1, false, 1d, "battery", "%"},
            {0x02, 2, true, 0.01d, "temperature", "°C"},
            {0x03, 2, false, 0.01d, "humidity", "%"},
            {0x04, 3, false, 0.01d, "pressure", "hPa"},
            {0x05, 3, false, 0.01d, "illuminance", "lux"},
            {0x06, 2, false, 0.01d, "mass", "kg"},
            {0x08, 2, true, 0.01d, "dew point", "°C"},
            {0x09, 1, false, 1d, "count", ""},
            {0x0A, 3, false, 0.001d, "energy", "kWh"},
            {0x0B, 3, false, 0.01d, "power", "W"},
            {0x0C, 2, false, 0.001d, "voltage", "V"},
            {0x0D, 2, false, 1d, "PM2.5", "µg/m³"},
            {0x0E, 2, false, 1d, "PM10", "µg/m³"},
            {0x0F, 1, false, -1d, "generic", ""},
            {0x10, 1, false, -1d, "power state", ""},
            {0x11, 1, false, -1d, "opening", ""},
            {0x12, 2, false, 1d, "CO2", "ppm"},
            {0x13, 2, false, 1d, "TVOC", "µg/m³"},
            {0x14, 2, false, 0.01d, "moisture", "%"},
            {0x2E, 1, false, 1d, "humidity", "%"},
            {0x2F, 1, false, 1d, "moisture", "%"},
            {0x3F, 2, true, 0.1d, "rotation", "°"},
            {0x45, 2, true, 0.1d, "temperature", "°C"},
    };

    public Protocol protocol() { return Protocol.BTHOME; }
    public String version() { return "1"; }

    public List<CommonRecord> parse(Capture c, ParseContext context) {
        byte[] d = c.data;
        List<CommonRecord> out = new ArrayList<>();
        int off = Signatures.bthomeOffset(d);
        String name = localName(d);
        // A negative offset, or one at or past the end, means there is no service data to read.
        if (off < 0 || off >= d.length) {
            out.add(unreadable("no BTHome service data"));
            return out;
        }
        int end = structEnd(d, off);          // service data ends at the advertisement struct's end
        // The top three bits of the device-info byte are the version and bit 0 is the encryption
        // flag: 0x40 is version 2 and plain, while 0x41 is encrypted and rejected.
        int info = d[off] & 0xFF;
        if ((info >> 5) != 2) {
            out.add(unreadable("BTHome version " + (info >> 5) + " (only version 2 is read)"));
            return out;
        }
        if ((info & 0x01) != 0) {
            out.add(unreadable("payload is encrypted (device-info bit 0); not readable as plain"));
            return out;
        }
        int i = off + 1;
        int index = 0;
        while (i < end) {
            int id = d[i] & 0xFF;
            Object[] def = definition(id);
            // An unknown id gives no size, so the walk stops there and keeps the remaining bytes
            // in hex.
            if (def == null) {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = String.format("object id 0x%02X is not in this parser's table; the rest is not read", id);
                r.detail("rest", Bytes.hex(d, i, end - i));
                out.add(r);
                break;
            }
            int size = (Integer) def[1];
            // Each object needs its id byte plus size bytes inside the structure.
            if (i + 1 + size > end) {
                out.add(unreadable(String.format("object 0x%02X cut short", id)));
                break;
            }
            // For id 0x02, bytes CA 09 read as 0x09CA = 2506, × 0.01 = 25.06 °C. Bytes 18 FC read
            // as 64536, and the short cast below makes that −1000, i.e. −10.0 °C.
            long raw = size == 1 ? (d[i + 1] & 0xFF)
                    : size == 2 ? Bytes.u16le(d, i + 1) : Bytes.u24le(d, i + 1);
            if ((boolean) def[2] && size == 2) raw = (short) raw;
            double factor = (double) def[3];
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            // The packet id becomes an OTHER record with no value, but it still takes a point name
            // below.
            if (id == 0x00) {
                r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = "packet id " + raw;
            } else if (factor < 0) {
                r.value = CommonValue.onOff(raw != 0, null);
            } else {
                // Rounding to six decimals removes the float error of the factor.
                r.value = CommonValue.number(Math.round(raw * factor * 1e6) / 1e6, (String) def[5]);
            }
            String pointName = (String) def[4];
            // The first object of a name keeps the plain name and later ones get 2, 3 and so on.
            // Ids 0x03 and 0x2E both count as "humidity".
            r.point = pointName + (countBefore(out, pointName) > 0 ? " " + (countBefore(out, pointName) + 1) : "");
            r.pointName = pointName;
            r.detail("object id", String.format("0x%02X", id));
            out.add(r);
            i += 1 + size;
            // Counts the objects read, packet id included; a record that stopped the walk is not
            // counted.
            index++;
        }
        // The three early returns above leave their record without device fields, since they exit
        // before this loop.
        for (CommonRecord r : out) {
            r.device = c.sourceHost;
            r.deviceReported = name.isEmpty() ? "BTHome device " + c.sourceHost : name;
            r.detail("BTHome", "version 2, " + index + " object(s)");
        }
        return out;
    }

    /**
     * Counts records already in the list with this point name; called before the new record is
     * added.
     */
    private static int countBefore(List<CommonRecord> out, String name) {
        int n = 0;
        for (CommonRecord r : out) if (name.equals(r.pointName)) n++;
        return n;
    }

    private static Object[] definition(int id) {
        for (Object[] o : OBJECTS) if ((Integer) o[0] == id) return o;
        return null;
    }

    /** End (exclusive) of the advertisement structure that contains {@code inside}. */
    private static int structEnd(byte[] d, int inside) {
        int pos = 0;
        while (pos < d.length) {
            int next = pos + 1 + (d[pos] & 0xFF);
            if (inside > pos && inside < next) return Math.min(next, d.length);
            pos = next;
        }
        return d.length;
    }

    /**
     * Returns the first complete or shortened local name, or "" when there is none or
     * Bytes.utf8OrNull returns null. A name structure running past the end is skipped.
     */
    private static String localName(byte[] d) {
        int pos = 0;
        while (pos + 1 < d.length && (d[pos] & 0xFF) != 0) {
            int length = d[pos] & 0xFF;
            int type = d[pos + 1] & 0xFF;
            if ((type == 0x09 || type == 0x08) && pos + 1 + length <= d.length) {
                String s = Bytes.utf8OrNull(d, pos + 2, length - 1);
                return s == null ? "" : s;
            }
            pos += 1 + length;
        }
        return "";
    }

    private static CommonRecord unreadable(String why) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        r.message = why;
        return r;
    }
}
