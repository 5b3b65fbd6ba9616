package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reader for Bluetooth-LE tire-pressure sensors read from their
 * ADVERTISEMENTS. Two layouts:
 *
 * <ul>
 *   <li>the 18-byte manufacturer-data frame under a local name starting
 *       "TPMS" — tyre index at byte 2, pressure u32le Pa, temperature
 *       i32le hundredths °C, battery %, alarm;
 *   <li>the 7-byte frame of BR / SYTPMS sensors, advertised under local
 *       names such as "BR …" — battery decivolts at byte 1, temperature
 *       whole °C, pressure u16 decipsi, which we convert to kPa.
 * </ul>
 */
public final class BleTpms {

    private BleTpms() {
    }

    /**
     * One decoded tyre frame. Boxed fields stay null when the layout lacks that value, and
     * records() then skips them.
     */
    static final class Frame {
        String format;
        int sensor;                 // 0 when the sensor does not say which tyre
        double pressureKpa;
        double temperature;
        Integer batteryPercent;
        Double batteryVolts;
        Boolean alarm;
        String status;
    }

    /** Decode one advertisement, or null when it is not a tyre-pressure frame we read. */
    static Frame decode(byte[] d, String address) {
        String name = "";
        int mfr = -1;
        int mfrLength = 0;
        boolean uuid = false;
        int pos = 0;
        // For repeated structures, the last manufacturer-data structure wins, as does the last
        // name.
        while (pos + 1 < d.length && (d[pos] & 0xFF) != 0) {
            int length = d[pos] & 0xFF;
            if (pos + 1 + length > d.length) break;
            int type = d[pos + 1] & 0xFF;
            int at = pos + 2;
            int n = length - 1;
            if (type == 0x09 || type == 0x08) {
                name = new String(d, at, n, StandardCharsets.UTF_8);
            } else if (type == 0xFF) {
                mfr = at;
                mfrLength = n;
            } else if (type == 0x02 || type == 0x03) {
                for (int i = 0; i + 1 < n; i += 2) {
                    // The 16-bit service UUID 0x27A5 marks the BR layout even when its name is
                    // absent.
                    if (Bytes.u16le(d, at + i) == 0x27A5) uuid = true;
                }
            }
            pos += 1 + length;
        }
        // Without manufacturer data, neither layout can match.
        if (mfr < 0) return null;

        if (mfrLength == 18 && (name.startsWith("TPMS") || ownAddress(d, mfr, address))) {
            // A frame carrying the advertiser's own address is read the same
            // way even without the "TPMS" name.
            Frame f = new Frame();
            f.format = "TPMS (Bluetooth LE, pressure in Pa)";
            // The low nibble is zero-based, so 0 becomes tyre 1. This layout therefore always
            // gives a sensor of 1 to 16.
            f.sensor = (d[mfr + 2] & 0x0F) + 1;
            f.pressureKpa = Bytes.u32le(d, mfr + 8) / 1000.0;
            // The int cast restores the sign, so 0xFFFFFF9C gives -1.0 °C.
            f.temperature = (int) Bytes.u32le(d, mfr + 12) / 100.0;
            f.batteryPercent = d[mfr + 16] & 0xFF;
            f.alarm = (d[mfr + 17] & 0x01) != 0;
            return f;
        }
        if (mfrLength == 7 && (name.startsWith("BR") || uuid)) {
            Frame f = new Frame();
            f.format = "BR / SYTPMS (Bluetooth LE, service 0x27A5)";
            f.status = String.format("%02X", d[mfr] & 0xFF);
            f.batteryVolts = (d[mfr + 1] & 0xFF) / 10.0;
            // Read as an unsigned byte, so this layout never yields a temperature below 0 °C.
            f.temperature = d[mfr + 2] & 0xFF;
            double psi = Bytes.u16(d, mfr + 3) / 10.0;
            // Subtracts 14.5 psi of atmosphere and scales 14.5 psi to 100 kPa. Raw 440 (44.0 psi)
            // gives about 203.4 kPa.
            f.pressureKpa = (psi - 14.5) / 14.5 * 100.0;   // gauge kPa
            return f;
        }
        return null;
    }

    /** @return true when the manufacturer data carries the advertiser's own
     *  address (byte 0 zero, upper half of byte 1 zero, bytes 2–7 = the address). */
    private static boolean ownAddress(byte[] d, int mfr, String address) {
        // A null address never matches.
        if ((d[mfr] & 0xFF) != 0 || (d[mfr + 1] & 0xF0) != 0 || address == null) return false;
        String own = Bytes.hex(d, mfr + 2, 6);
        // The address is compared without colons and in upper case.
        return own.equals(address.replace(":", "").toUpperCase(Locale.ROOT));
    }

    /** Whether this build reads the advertisement. */
    public static boolean reads(byte[] advertisement, String address) {
        return decode(advertisement, address) != null;
    }

    static List<CommonRecord> records(Frame f) {
        List<CommonRecord> out = new ArrayList<>();
        // With no sensor number, points read "Tyre pressure", "Tyre temperature" and so on.
        String tyre = f.sensor > 0 ? "Tyre " + f.sensor + " " : "Tyre ";
        out.add(reading(tyre + "pressure", f.pressureKpa, "kPa"));
        out.add(reading(tyre + "temperature", f.temperature, "°C"));
        if (f.batteryPercent != null) out.add(reading(tyre + "battery", f.batteryPercent, "%"));
        if (f.batteryVolts != null) out.add(reading(tyre + "battery voltage", f.batteryVolts, "V"));
        if (f.alarm != null) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = tyre + "alarm";
            r.pointName = r.point;
            r.value = CommonValue.onOff(f.alarm, f.alarm ? "alarm" : "normal");
            r.state = f.alarm ? "in alarm" : "normal";
            out.add(r);
        }
        for (CommonRecord r : out) {
            r.detail("sensor format", f.format);
            // Status is null for the 18-byte layout and is passed on as null.
            r.detail("status byte", f.status);
        }
        return out;
    }

    private static CommonRecord reading(String point, double value, String unit) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point;
        r.pointName = point;
        r.value = CommonValue.number(Math.round(value * 10000d) / 10000d, unit);
        return r;
    }
}
