package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.List;

/** ESP3 over a network gateway. The radio telegrams carry short,
 * product-specific data, so only the generally known profiles are given
 * meaning and everything else is carried as raw data bytes. */
final class EnoceanParser implements ProtocolParser {

    @Override
    public Protocol protocol() {
        return Protocol.ENOCEAN;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        byte[] d = c.data;
        // ESP3 needs six header bytes before the data starts at offset 6; anything shorter cannot
        // even hold the lengths read below.
        if (d.length < 7) {
            out.add(other(CommonRecord.Kind.UNREADABLE, "packet shorter than its header"));
            return out;
        }
        int dataLength = Bytes.u16(d, 1);
        int optional = d[3] & 0xFF;
        int type = d[4] & 0xFF;
        // Six header bytes, the data, the optional data and one trailing byte must all be present.
        // Only that trailing byte's presence is required; it is never read.
        if (d.length < 6 + dataLength + optional + 1) {
            out.add(other(CommonRecord.Kind.UNREADABLE, "packet cut short"));
            return out;
        }
        // A radio telegram needs at least RORG, a four-byte sender id and the status byte, six
        // bytes in all. Other packet types only get a label.
        if (type != 0x01 || dataLength < 6) {
            out.add(other(CommonRecord.Kind.OTHER,
                    type == 0x02 ? "gateway response" : type == 0x04 ? "gateway event" : "packet type " + type));
            return out;
        }
        // radio telegram: RORG, data, then the sender id, then the status byte
        int rorg = d[6] & 0xFF;
        // The sender id is the four bytes before the last data byte, which is the status. For 1BS,
        // dataLength 7 gives RORG at 6, data at 7, id at 8..11 and status at 12.
        int id = 6 + dataLength - 5;
        String sender = Bytes.hex(d, id, 4);
        int status = d[id + 4] & 0xFF;
        if (rorg == 0xD5) {                          // 1BS: contact
            int b = d[7] & 0xFF;
            if ((b & 0x08) == 0) {                   // teach-in telegram carries no measurement
                out.add(other(CommonRecord.Kind.PRESENCE, "contact sensor teach-in"));
            } else {
                out.add(reading("Contact", CommonValue.state((b & 0x01) != 0 ? "closed" : "open")));
            }
        } else if (rorg == 0xF6) {                   // RPS: switch button state
            out.add(reading("Switch state", CommonValue.number(d[7] & 0xFF, "")));
        } else if (rorg == 0xA5 && dataLength >= 10) {   // 4BS: measurements
            // the last data byte is DB0; bit 3 set means a real measurement,
            // clear means the telegram is a teach-in and carries no value
            int b0 = d[10] & 0xFF;
            if ((b0 & 0x08) == 0) {
                CommonRecord r = other(CommonRecord.Kind.PRESENCE, "sensor teach-in");
                if ((b0 & 0x80) != 0) {
                    // FUNC is the top six bits of DB3, and TYPE joins the low two bits of DB3 to
                    // the top five of DB2. DB3 0x08 with DB2 0x28 gives A5-02-05.
                    r.detail("profile", String.format("A5-%02X-%02X",
                            (d[7] & 0xFF) >> 2, ((d[7] & 0x03) << 5) | ((d[8] & 0xFF) >> 3)));
                    r.detail("manufacturer code", ((d[8] & 0x07) << 8) | (d[9] & 0xFF));
                }
                out.add(r);
            } else {
                // data bytes 3, 2 and 1 as sent
                for (int i = 0; i < 3; i++) {
                    CommonRecord r = reading("Data byte " + (3 - i), CommonValue.number(d[7 + i] & 0xFF, ""));
                    r.detail("profile", "not known: the telegram does not carry it, so the byte is given as sent");
                    out.add(r);
                }
            }
        } else {
            CommonRecord r = other(CommonRecord.Kind.OTHER,
                    String.format("radio telegram of kind %02X", rorg));
            r.detail("data", Bytes.hex(d, 7, Math.max(0, dataLength - 6)));
            out.add(r);
        }
        // the signal strength rides the optional data when it is a radio packet
        if (optional >= 6 && (d[6 + dataLength + 5] & 0xFF) != 0xFF && !out.isEmpty()
                && out.get(0).kind == CommonRecord.Kind.READING) {
            out.add(reading("Signal strength", CommonValue.number(-(d[6 + dataLength + 5] & 0xFF), "dBm")));
        }
        for (CommonRecord r : out) {
            r.device = "sensor " + sender;
            r.deviceReported = "EnOcean sender " + sender;
            r.address = c.sourceHost;
            r.detail("telegram", String.format("%02X", rorg));
            r.detail("status", String.format("0x%02X", status));
        }
        return out;
    }

    private static CommonRecord reading(String point, CommonValue value) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point;
        r.pointName = point;
        r.value = value;
        return r;
    }

    private static CommonRecord other(CommonRecord.Kind kind, String message) {
        CommonRecord r = new CommonRecord(kind);
        r.message = message;
        return r;
    }
}
