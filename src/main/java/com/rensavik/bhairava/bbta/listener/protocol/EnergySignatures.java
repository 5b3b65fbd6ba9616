package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.Arrays;
import java.util.List;

/**
 * Signatures for the metering, energy, lighting, access control and building
 * protocols.
 */
final class EnergySignatures {

    private EnergySignatures() {}

    private static boolean starts(byte[] d, int at, String text) {
        if (at < 0 || d.length - at < text.length()) return false;
        for (int i = 0; i < text.length(); i++)
            if (d[at + i] != (byte) text.charAt(i)) return false;
        return true;
    }

    private static String[] lines(Capture c) {
        return Bytes.text(c.data, 0, c.data.length) ? Bytes.ascii(c.data, 0, c.data.length).split("\r\n|\r|\n") : new String[0];
    }

    // ---- Modbus ASCII: every non-empty line must be a frame with a valid check ----

    static final Signature MODBUS_ASCII = new Signature() {
        public Match test(Capture c) {
            int ok = 0;
            for (String line : lines(c)) {
                if (line.trim().isEmpty()) continue;
                if (EnergyTextParsers.ModbusAscii.frame(line) == null) return Match.NONE;
                ok++;
            }
            return ok > 0 ? Match.of(Match.STRONG, "Modbus ASCII line with a matching check") : Match.NONE;
        }
    };

    // ---- Modbus RTU over TCP: the RTU frame, unchanged, behind a TCP listener ----

    static final Signature MODBUS_RTU_TCP = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            return d.length >= 5 && d.length <= 256 && SerialFramer.valid(d, 0, d.length)
                    && Signatures.MODBUS_FUNCTIONS.contains(d[1] & 0x7F)
                    ? Match.of(75, "a Modbus RTU frame with a valid CRC as the whole TCP payload") : Match.NONE;
        }
    };

    // ---- wireless M-Bus: the C field SND-NR in the second byte, then the maker code ----

    static final Signature WMBUS = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            if (d.length < 12 || (d[0] & 0xFF) != d.length - 1 || d[1] != 0x44) return Match.NONE;
            int m = Bytes.u16le(d, 2);
            for (int shift = 0; shift <= 10; shift += 5) {   // three letters, 5 bits each
                int letter = (m >> shift) & 0x1F;
                if (letter < 1 || letter > 26) return Match.NONE;
            }
            int ci = d[10] & 0xFF;
            return ci == 0x72 || ci == 0x7A || ci == 0x78 || ci == 0x8C || ci == 0x8D
                    ? Match.of(70, "wireless M-Bus frame: length byte, send-no-reply and a maker code that fit")
                    : Match.NONE;
        }
    };

    // ---- DLMS/COSEM in its HDLC or TCP-wrapped form ----

    static final Signature DLMS = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            int at = EnergyBinParsers.Dlms.start(d);
            if (at < 0 || at >= d.length) return Match.NONE;
            int tag = d[at] & 0xFF;
            boolean known = tag == 0xC0 || tag == 0xC4 || tag == 0x0F || tag == 0x60 || tag == 0x61
                    || (tag >= 0xC8 && tag <= 0xCF) || tag == 0xDB;
            return known ? Match.of(d[0] == 0x7E ? 80 : 70, "DLMS/COSEM message in an HDLC frame or TCP wrapper") : Match.NONE;
        }
    };

    // ---- IEC 62056-21 metering readout: the ident line and the (code) lines ----

    static final Signature IEC62056_21 = new Signature() {
        public Match test(Capture c) {
            int values = 0, others = 0;
            boolean ident = false;
            for (String raw : lines(c)) {
                String line = raw.replace("\u0002", "").replace("\u0003", "").trim();
                if (line.isEmpty() || line.startsWith("!")) continue;
                if (EnergyTextParsers.Iec62056.IDENT.matcher(line).matches()) ident = true;
                else if (EnergyTextParsers.Iec62056.LINE.matcher(line).matches()) values++;
                else others++;
            }
            if (values >= 2 && others <= values / 2)
                return Match.of(Match.STRONG, values + " meter readout lines code(value*unit)");
            if (ident && others == 0) return Match.of(Match.ACCEPT, "meter identification line");
            return Match.NONE;
        }
    };

    // ---- SML, the binary meter language, by its start sequence ----

    static final Signature SML = new Signature() {
        public Match test(Capture c) {
            return c.data.length > 16 && Bytes.u32(c.data, 0) == 0x1B1B1B1BL
                    && Bytes.u32(c.data, 4) == 0x01010101L
                    ? Match.of(Match.CERTAIN, "SML start sequence 1B 1B 1B 1B 01 01 01 01") : Match.NONE;
        }
    };

    // ---- DNP3 ----

    static final Signature DNP3 = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            return d.length >= 10 && d[0] == 0x05 && d[1] == 0x64 && (d[2] & 0xFF) >= 5
                    && EnergyBinParsers.Dnp3.crc(d, 0, 8) == Bytes.u16le(d, 8)
                    ? Match.of(90, "DNP3 link header 05 64 with a valid header CRC") : Match.NONE;
        }
    };

    // ---- IEC 60870-5-104: the APCI frames tiling the segment ----

    static final Signature IEC104 = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            int pos = 0, information = 0, frames = 0;
            while (pos < d.length) {
                if (d.length - pos < 6 || d[pos] != 0x68) return Match.NONE;
                int length = d[pos + 1] & 0xFF;
                if (length < 4 || pos + 2 + length > d.length) return Match.NONE;
                if ((d[pos + 2] & 0x01) == 0) {                   // I frame
                    if (length < 10 || d[pos + 6] == 0 || (d[pos + 7] & 0x7F) == 0
                            || (d[pos + 8] & 0x3F) == 0 || (d[pos + 8] & 0x3F) > 47) return Match.NONE;
                    information++;
                } else if (length != 4) return Match.NONE;        // S and U frames have no data
                pos += 2 + length;
                frames++;
            }
            return information > 0 ? Match.of(75, "IEC 60870-5-104 frames that tile the data, with an information frame")
                    : frames > 0 ? Match.of(Match.ACCEPT, "IEC 60870-5-104 control frames that tile the data") : Match.NONE;
        }
    };

    // ---- GOOSE, the substation publish-subscribe behind Ethertype 88B8 ----

    static final Signature GOOSE = new Signature() {
        public Match test(Capture c) {
            return c.canId != null && c.canId == 0x88B8 && c.data.length > 10 && (c.data[8] & 0xFF) == 0x61
                    ? Match.of(Match.CERTAIN, "Ethernet type 88B8 (GOOSE)") : Match.NONE;
        }
    };

    // ---- MMS, seen as the ISO transport and session headers and a presentation message ----

    static final Signature MMS = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            return d.length > 12 && d[0] == 0x03 && d[1] == 0x00 && Bytes.u16(d, 2) == d.length
                    && d[4] == 0x02 && (d[5] & 0xFF) == 0xF0 && d[7] == 0x01 && d[8] == 0x00
                    && d[9] == 0x01 && d[10] == 0x00 && (d[11] & 0xFF) == 0x61
                    ? Match.of(Match.STRONG, "ISO transport and session headers followed by a presentation message, as MMS is carried")
                    : Match.NONE;
        }
    };

    // ---- OCPP, the charge point dialect of JSON on a WebSocket ----

    private static final List<String> OCPP_ACTIONS = Arrays.asList(
            "BootNotification", "Heartbeat", "MeterValues", "StatusNotification", "StartTransaction",
            "StopTransaction", "Authorize", "TransactionEvent", "DataTransfer", "RemoteStartTransaction",
            "RemoteStopTransaction", "NotifyReport", "FirmwareStatusNotification", "DiagnosticsStatusNotification");

    static final Signature OCPP = new Signature() {
        public Match test(Capture c) {
            byte[] d = c.data;
            if (starts(d, 0, "GET ") && Bytes.ascii(d, 0, Math.min(d.length, 1200))
                    .toLowerCase().contains("sec-websocket-protocol: ocpp"))
                return Match.of(Match.CERTAIN, "WebSocket opening that asks for the OCPP protocol");
            String text = LightingOcppParsers.Ocpp.frame(d);
            if (text != null && text.matches("(?s)\\[\\s*[234]\\s*,\\s*\".*\\]\\s*")) {
                for (String action : OCPP_ACTIONS)
                    if (text.contains("\"" + action + "\""))
                        return Match.of(Match.STRONG, "WebSocket text frame carrying an OCPP " + action + " call");
                return Match.of(Match.WEAK, "WebSocket text frame in the OCPP message form");
            }
            return Match.NONE;
        }
    };

    // ---- Art-Net lighting, the eight byte ID field ----

    static final Signature ARTNET = new Signature() {
        public Match test(Capture c) {
            return c.data.length >= 10 && starts(c.data, 0, "Art-Net") && c.data[7] == 0
                    ? Match.of(Match.CERTAIN, "starts \"Art-Net\"") : Match.NONE;
        }
    };

    // ---- sACN, the E1.17 lighting control standard in the root layer ----

    static final Signature SACN = new Signature() {
        public Match test(Capture c) {
            return c.data.length >= 38 && starts(c.data, 4, "ASC-E1.17")
                    ? Match.of(Match.CERTAIN, "sACN packet identifier ASC-E1.17") : Match.NONE;
        }
    };

    // ---- OSDP, the access control bus of card readers ----

    static final Signature OSDP = new Signature() {
        public Match test(Capture c) {
            return EnergyBinParsers.Osdp.start(c.data) >= 0
                    ? Match.of(Match.STRONG, "OSDP message: start 0x53, length and check that fit") : Match.NONE;
        }
    };

    // ---- UPS status lines in the Megatec and Voltronic forms ----

    static final Signature UPS_TEXT = new Signature() {
        public Match test(Capture c) {
            for (String raw : lines(c)) {
                String line = raw.trim();
                if (EnergyTextParsers.Ups.Q1.matcher(line).matches()
                        || EnergyTextParsers.Ups.QPIGS.matcher(line).matches())
                    return Match.of(Match.STRONG, "UPS status line in the Megatec / Voltronic form");
            }
            return Match.NONE;
        }
    };

    // ---- syslog with the PRI header ----

    static final Signature SYSLOG = new Signature() {
        public Match test(Capture c) {
            // the whole capture is taken as one log line starting with <PRI>
            String text = c.data.length >= 4 && c.data[0] == '<' ? Bytes.utf8OrNull(c.data, 0, c.data.length) : null;
            return text != null && EnergyTextParsers.Syslog.HEAD.matcher(text.trim()).matches()
                    ? Match.of(75, "log line starting <priority> and a time") : Match.NONE;
        }
    };

    // ---- BACnet over Ethernet: the 82 82 03 link header and the network layer ----

    static final Signature BACNET_ETHERNET = new Signature() {
        public Match test(Capture c) {
            return c.canId != null && c.canId == 0x8282 && c.data.length >= 3 && c.data[0] == 0x01
                    ? Match.of(Match.STRONG, "Ethernet frame with the BACnet link header 82 82 03 and network layer version 1")
                    : Match.NONE;
        }
    };
}
