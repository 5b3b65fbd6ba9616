/*
 * Turns one captured Bluetooth LE advertisement into readings or presence records. parse walks the
 * advertisement's length-type-data structures and keeps the last local name it sees. It decodes
 * each structure whose type, data length and leading identifier match one of the layouts below,
 * and stamps the format label of the last matched structure on every record. Only when no
 * structure produced a record does it try BleTpms, and if that also fails it returns a single
 * OTHER record instead.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class BleAdvParser implements ProtocolParser {
    public Protocol protocol() { return Protocol.BLE_ADV; }
    public String version() { return "1"; }

    /**
     * Rounds to four decimals to drop floating-point noise from the scale factors, e.g. 21.123456
     * becomes 21.1235.
     */
    private static CommonRecord reading(String point, double value, String unit) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point; r.pointName = point;
        r.value = CommonValue.number(Math.round(value * 10000d) / 10000d, unit);
        return r;
    }
    private static CommonRecord presence(String message) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
        r.message = message;
        return r;
    }

    public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        byte[] d = c.data;
        String name = "";
        String format = "";
        int pos = 0;
        // Each structure is one length byte followed by that many bytes: a type byte, then length
        // − 1 data bytes starting at pos + 2. A zero length byte ends the walk.
        while (pos + 1 < d.length && (d[pos] & 0xFF) != 0) {
            int length = d[pos] & 0xFF;
            int type = d[pos + 1] & 0xFF;
            int at = pos + 2;
            int n = length - 1;
            // Stops before any structure that claims more bytes than remain, so no decoder reads
            // past the array.
            if (pos + 1 + length > d.length) break;
            // Complete or shortened local name; a later name structure replaces an earlier one.
            if (type == 0x09 || type == 0x08) {
                name = new String(d, at, n, StandardCharsets.UTF_8);
            } else if (type == 0xFF && n >= 26
                    && Bytes.u16le(d, at) == 0x0499 && (d[at + 2] & 0xFF) == 0x05) {
                format = "Ruuvi data format 5";
                // Data format 5 fields start after the company id and format byte, and a reserved
                // all-ones or 0x8000 value means the field is skipped. For example, temperature
                // raw 0x0960 is 2400 × 0.005 = 12.0 °C, and pressure raw is offset by 50000 Pa.
                int p = at + 3;
                if (Bytes.u16(d, p) != 0x8000) out.add(reading("Temperature", (short) Bytes.u16(d, p) * 0.005, "°C"));
                if (Bytes.u16(d, p + 2) != 0xFFFF) out.add(reading("Humidity", Bytes.u16(d, p + 2) * 0.0025, "%"));
                if (Bytes.u16(d, p + 4) != 0xFFFF) out.add(reading("Air pressure", Bytes.u16(d, p + 4) + 50000, "Pa"));
                // The top 11 bits are battery millivolts above 1600: power 0xB436 gives 1441, so
                // 3041 mV or 3.041 V. The low 5 bits are not read.
                int power = Bytes.u16(d, p + 12);
                if ((power >> 5) != 0x7FF) out.add(reading("Battery voltage", ((power >> 5) + 1600) / 1000.0, "V"));
                if ((d[p + 14] & 0xFF) != 0xFF) out.add(reading("Movement count", d[p + 14] & 0xFF, ""));
            } else if (type == 0xFF && n >= 25
                    && Bytes.u16le(d, at) == 0x004C && (d[at + 2] & 0xFF) == 0x02 && (d[at + 3] & 0xFF) == 0x15) {
                // Records only that the beacon was heard, adding the 16-byte identifier in hex and
                // the two 16-bit numbers at at + 20 and at + 22.
                format = "iBeacon";
                CommonRecord r = presence("beacon heard");
                r.detail("identifier", Bytes.hex(d, at + 4, 16));
                r.detail("major", Bytes.u16(d, at + 20));
                r.detail("minor", Bytes.u16(d, at + 22));
                out.add(r);
            } else if (type == 0x16 && n >= 3 && Bytes.u16le(d, at) == 0xFEAA) {
                int frame = d[at + 2] & 0xFF;
                format = "Eddystone";
                // Telemetry frame with version byte 0, where a zero battery value or a 0x8000
                // temperature is skipped. Temperature is signed 8.8 fixed point, so 0x1680 is 5760
                // / 256 = 22.5 °C. Uptime is in tenths of a second, and the four bytes at at + 8
                // are not read.
                if (frame == 0x20 && n >= 16 && d[at + 3] == 0) {
                    // Eddystone telemetry, unencrypted: version, battery mV, temperature, uptime
                    if (Bytes.u16(d, at + 4) != 0)
                        out.add(reading("Battery voltage", Bytes.u16(d, at + 4) / 1000.0, "V"));
                    if (Bytes.u16(d, at + 6) != 0x8000)
                        out.add(reading("Temperature", (short) Bytes.u16(d, at + 6) / 256.0, "°C"));
                    out.add(reading("Uptime", Bytes.u32(d, at + 12) / 10.0, "s"));
                } else {
                    // Every other Eddystone frame becomes a presence record; only frame 0x00 adds
                    // an identifier.
                    CommonRecord r = presence(frame == 0x00 ? "beacon heard"
                            : frame == 0x10 ? "beacon with a web address heard" : "beacon frame " + frame);
                    if (frame == 0x00 && n >= 19) r.detail("identifier", Bytes.hex(d, at + 4, 16));
                    out.add(r);
                }
            } else if (type == 0x16 && n == 15 && Bytes.u16le(d, at) == 0x181A) {
                // ATC/MiThermometer custom data
                format = "ATC thermometer";
                // Uses the same 16-bit service id as the pvvx layout below; the data length (15 or
                // 17) tells them apart. This layout reads with Bytes.u16, while the pvvx one uses
                // the little-endian readers. Temperature is signed tenths, so 235 is 23.5 °C.
                out.add(reading("Temperature", (short) Bytes.u16(d, at + 8) / 10.0, "°C"));
                out.add(reading("Humidity", d[at + 10] & 0xFF, "%"));
                out.add(reading("Battery", d[at + 11] & 0xFF, "%"));
                out.add(reading("Battery voltage", Bytes.u16(d, at + 12) / 1000.0, "V"));
            } else if (type == 0x16 && n == 17 && Bytes.u16le(d, at) == 0x181A) {
                // pvvx custom data
                format = "pvvx thermometer";
                out.add(reading("Temperature", Bytes.s16le(d, at + 8) / 100.0, "°C"));
                out.add(reading("Humidity", Bytes.u16le(d, at + 10) / 100.0, "%"));
                out.add(reading("Battery voltage", Bytes.u16le(d, at + 12) / 1000.0, "V"));
                out.add(reading("Battery", d[at + 14] & 0xFF, "%"));
            } else if (type == 0x16 && n == 3 && Bytes.u16le(d, at) == 0x180F) {
                format = "battery service";
                // A single battery-level byte follows the service id.
                out.add(reading("Battery", d[at + 2] & 0xFF, "%"));
            }
            pos += 1 + length;
        }
        if (out.isEmpty()) {
            // BleTpms walks the same bytes itself and may replace the format label.
            BleTpms.Frame tpms = BleTpms.decode(d, c.sourceHost);
            if (tpms != null) { out.addAll(BleTpms.records(tpms)); format = tpms.format; }
        }
        if (out.isEmpty()) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "advertisement in a format this build does not read";
            out.add(r);
        }
        // Device is the capture's source host, and without a local name the reported name is built
        // from it. format stays "" when no layout matched.
        for (CommonRecord r : out) {
            r.device = c.sourceHost;
            r.deviceReported = name.isEmpty() ? "Bluetooth device " + c.sourceHost : name;
            r.detail("format", format);
        }
        return out;
    }
}
