/*
 * Turns one value read from a Bluetooth LE GATT characteristic into a reading, choosing the
 * decoder from the characteristic id that follows the '/' in the capture's destination host. Only
 * the listed 16-bit characteristics in Bluetooth base-UUID form are decoded. A known id with too
 * few bytes, or any other characteristic, yields one OTHER record holding the value in hex.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BleGattParser implements ProtocolParser {
    public Protocol protocol() { return Protocol.BLE_GATT; }
    public String version() { return "1"; }

    /**
     * True for a "service/characteristic" string whose characteristic part is the base-UUID form
     * of a listed id, e.g. ".../00002a19-0000-1000-8000-00805f9b34fb" gives "2a19". With no '/',
     * indexOf is −1 and the whole string is used. endsWith runs first, so substring(4, 8) only
     * sees strings long enough.
     */
    static boolean standard(String serviceAndCharacteristic) {
        String id = serviceAndCharacteristic.substring(
                serviceAndCharacteristic.indexOf('/') + 1).toLowerCase();
        return id.endsWith("-0000-1000-8000-00805f9b34fb")
                && Arrays.asList("2a19", "2a6e", "2a6f", "2a6d", "2a37", "2a9d", "2a1c")
                .contains(id.substring(4, 8));
    }

    private static CommonRecord reading(String point, double value, String unit) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point; r.pointName = point;
        r.value = CommonValue.number(Math.round(value * 10000d) / 10000d, unit);
        return r;
    }

    public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        byte[] d = c.data;
        // Same extraction as standard(); short16 is "" for a non-base UUID, so every such value
        // falls to the OTHER branch.
        String id = c.destinationHost.substring(c.destinationHost.indexOf('/') + 1).toLowerCase();
        String short16 = id.length() >= 8 && id.endsWith("-0000-1000-8000-00805f9b34fb") ? id.substring(4, 8) : "";
        if ("2a19".equals(short16) && d.length >= 1) {
            out.add(reading("Battery", d[0] & 0xFF, "%"));
        } else if ("2a6e".equals(short16) && d.length >= 2) {
            // Signed hundredths, so raw 2150 is 21.5 °C.
            out.add(reading("Temperature", Bytes.s16le(d, 0) / 100.0, "°C"));
        } else if ("2a6f".equals(short16) && d.length >= 2) {
            out.add(reading("Humidity", Bytes.u16le(d, 0) / 100.0, "%"));
        } else if ("2a6d".equals(short16) && d.length >= 4) {
            out.add(reading("Pressure", Bytes.u32le(d, 0) / 10.0, "Pa"));
        } else if ("2a37".equals(short16) && d.length >= 2) {
            // Flag bit 0 selects a 16-bit little-endian rate at byte 1 instead of a single byte.
            out.add(reading("Heart rate",
                    (d[0] & 0x01) != 0 && d.length >= 3 ? Bytes.u16le(d, 1) : d[1] & 0xFF, "beats/min"));
        } else if ("2a9d".equals(short16) && d.length >= 3) {
            // Flag bit 0 selects pounds at 0.01 per step, otherwise kilograms at 0.005, so raw
            // 14000 is 70 kg.
            boolean pounds = (d[0] & 0x01) != 0;
            out.add(reading("Weight", Bytes.u16le(d, 1) * (pounds ? 0.01 : 0.005), pounds ? "lb" : "kg"));
        } else if ("2a1c".equals(short16) && d.length >= 5) {
            // IEEE-11073 32-bit FLOAT: signed 24-bit mantissa, signed 8-bit exponent
            int mantissa = Bytes.u24le(d, 1);
            // Sign-extends the 24-bit mantissa, turning 0xFFFFFF into −1. Bytes 00 72 0E 00 FE
            // give 3698 × 10^−2 = 36.98 °C, and flag bit 0 switches the unit to °F.
            if ((mantissa & 0x800000) != 0) mantissa -= 0x1000000;
            out.add(reading("Temperature", mantissa * Math.pow(10, d[4]),
                    (d[0] & 0x01) != 0 ? "°F" : "°C"));
        } else {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "value of a characteristic this build does not read";
            r.detail("value", Bytes.hex(d));
            out.add(r);
        }
        // The full destination host string is kept as the characteristic detail.
        for (CommonRecord r : out) {
            r.device = c.sourceHost;
            r.deviceReported = "Bluetooth device " + c.sourceHost;
            r.detail("characteristic", c.destinationHost);
        }
        return out;
    }

}
