/*
 * Turns one KNXnet/IP frame into exactly one record. `parse` checks the six-byte header and
 * branches on the service type. Search and description responses go to `deviceInfo`, which reads
 * the device information block. Tunnelling requests and routing indications go to `cemi`, which
 * decodes the telegram's addresses and group value. Every path returns its single record through
 * `one`.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** KNXnet/IP tunnelling, routing and search frames: the frame header, then
 * either a device description or a cEMI telegram carrying the group value. */
final class KnxnetIpParser implements ProtocolParser {

    @Override
    public Protocol protocol() {
        return Protocol.KNXNET_IP;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
        byte[] d = c.data;
        // Bytes 4–5 hold the total frame length and must equal the capture length exactly. A frame
        // with trailing bytes, or two frames captured together, is therefore rejected as
        // unreadable.
        if (d.length < 6 || Bytes.u16(d, 4) != d.length) {
            return one(unreadable("header length does not match the data"));
        }
        int service = Bytes.u16(d, 2);
        switch (service) {
            case 0x0201:
            case 0x020B: {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
                r.message = "search for KNXnet/IP devices";
                return one(r);
            }
            case 0x0202:
            case 0x020C:
                // Offset 14 skips the 6-byte header and the 8 bytes that come before the device
                // block in a search response.
                return one(deviceInfo(d, 14, "search response"));
            case 0x0203: // Description Request
            {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
                r.message = "description request";
                return one(r);
            }
            case 0x0204: // Description Response
                return one(deviceInfo(d, 6, "description response"));
            case 0x0420: { // Tunneling Request: connection header precedes the cEMI
                // Byte 6 is the connection header's own length and must be at least 3, because
                // channel and sequence are read at bytes 7 and 8. The cEMI frame starts right
                // after that header; for example, a length of 4 places it at offset 10.
                if (d.length < 7 || (d[6] & 0xFF) < 3 || 6 + (d[6] & 0xFF) > d.length) {
                    return one(unreadable("tunnelling connection header cut short"));
                }
                CommonRecord r = cemi(d, 6 + (d[6] & 0xFF), "tunnelling request");
                r.detail("channel", d[7] & 0xFF);
                r.detail("sequence", d[8] & 0xFF);
                return one(r);
            }
            case 0x0530: // Routing Indication: a bare cEMI frame
                return one(cemi(d, 6, "routing indication"));
            default: {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = serviceName(service);
                // Only this branch sets the device, and it uses the capture's source; the other
                // branches get their device from `cemi` or `deviceInfo`.
                r.device = "at " + c.source();
                return one(r);
            }
        }
    }

    /** A cEMI frame: message code, additional info, control fields, source and
     *  destination address, and the APCI carrying the value semantics. */
    private static CommonRecord cemi(byte[] d, int i, String carrier) {
        if (i + 2 > d.length) {
            return unreadable("cEMI frame missing");
        }
        int code = d[i] & 0xFF;
        // `j` skips the message code, the additional-info length byte and that many info bytes.
        // For example, with i=10 and d[11]=0, j is 12. From `j`: control 1, control 2, source (2
        // bytes), destination (2 bytes), length, then the TPCI/APCI bytes.
        int j = i + 2 + (d[i + 1] & 0xFF);
        if (j + 8 > d.length) {
            return unreadable("cEMI frame cut short");
        }
        int control2 = d[j + 1] & 0xFF;
        int source = Bytes.u16(d, j + 2);
        int destination = Bytes.u16(d, j + 4);
        int length = d[j + 6] & 0xFF;
        // Control-2 bit 7 set means the destination is a group address; clear means it is an
        // individual address.
        boolean group = (control2 & 0x80) != 0;
        // a TPCI-only telegram ends before the APCI octet
        int apci = ((d[j + 7] & 0x03) << 8) | (j + 8 < d.length ? d[j + 8] & 0xFF : 0);
        // Masking with 0x3C0 drops the low six data bits. For example, an APCI of 0x081 gives
        // command 0x080, which is a write, leaving 1 as the packed value.
        int command = apci & 0x3C0;
        String sourceText = individual(source);
        CommonRecord r;
        if (code == 0x2E) {
            // cEMI L_Data.con: confirmation of a telegram that was sent; normal traffic, not an error
            r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "confirmation of a telegram sent to "
                    + (group ? "group " + group(destination) : individual(destination));
        } else if (code != 0x29 && code != 0x11) { // not L_Data.ind / L_Data.req
            r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = String.format("cEMI message code 0x%02X", code);
        } else if (!group) {
            r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "point-to-point telegram to " + individual(destination);
        } else if (command == 0x0000) {
            r = new CommonRecord(CommonRecord.Kind.REQUEST);
            r.message = "group value read of " + group(destination);
            r.point = "group address " + group(destination);
        } else if (command == 0x0040 || command == 0x0080) {
            r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = "group address " + group(destination);
            // `length` counts the octets from the APCI onward. At one octet or fewer, the value is
            // the low six bits of the APCI octet; for example, 0x81 yields 1.
            if (length <= 1) {   // 6-bit value packed into the APCI byte
                int small = d[j + 8] & 0x3F;
                r.value = CommonValue.number(small, "");
                r.detail("raw", String.format("0x%02X (6-bit value packed in the APCI)", small));
            } else {
                // The octet count is capped by the bytes actually present after the APCI. For
                // example, length 3 normally gives 2 octets, but fewer if the frame ends early.
                int n = Math.min(length - 1, d.length - (j + 9));
                r.value = CommonValue.text(Bytes.hex(d, j + 9, n));
                r.detail("raw", n + " octet(s)");
            }
            // the datapoint type is not on the wire: it needs the ETS project
            r.detail("data type", "needs the ETS project export (not carried on the wire)");
            r.detail("telegram", command == 0x0080 ? "group value write" : "group value response");
        } else {
            r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = String.format("APCI 0x%03X to group %s", apci, group(destination));
        }
        r.device = "individual address " + sourceText;
        r.deviceReported = "KNX individual address " + sourceText;
        r.detail("carried by", carrier);
        // Message codes other than the three named ones are shown as hex, such as 0x2B.
        r.detail("cEMI", code == 0x29 ? "L_Data.ind" : code == 0x11 ? "L_Data.req"
                : code == 0x2E ? "L_Data.con" : String.format("0x%02X", code));
        return r;
    }

    private static CommonRecord deviceInfo(byte[] d, int i, String what) {
        // The block must have room for 54 bytes, state 54 in its own length byte, and carry type
        // 0x01. Anything else produces an OTHER record instead of a presence.
        if (i + 54 > d.length || (d[i] & 0xFF) != 54 || (d[i + 1] & 0xFF) != 0x01) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = what + " without a device information block";
            return r;
        }
        CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
        String address = individual(Bytes.u16(d, i + 4));
        r.device = "individual address " + address;
        // The friendly name is a fixed 30-byte field at offset 24. It is cut at the first NUL and
        // trimmed; if nothing remains, the individual address stands in as the reported name.
        String name = new String(d, i + 24, 30, StandardCharsets.ISO_8859_1);
        int zero = name.indexOf('\0');
        name = (zero >= 0 ? name.substring(0, zero) : name).trim();
        r.deviceReported = name.isEmpty() ? "KNX individual address " + address : name;
        r.message = what;
        r.detail("serial number", Bytes.hex(d, i + 8, 6));
        r.detail("MAC address", Bytes.hex(d, i + 18, 6));
        r.detail("medium", medium(d[i + 2] & 0xFF));
        // Only bit 0 of the status byte is read for programming mode.
        r.detail("programming mode", (d[i + 3] & 0x01) != 0 ? "on" : "off");
        return r;
    }

    private static String medium(int m) {
        switch (m) {
            case 0x02:
                return "TP1";
            case 0x04:
                return "PL110";
            case 0x10:
                return "RF";
            case 0x20:
                return "KNX IP";
            default:
                return String.format("0x%02X", m);
        }
    }

    /** Area.line.device from the raw two-byte address. */
    static String individual(int a) {
        // Four bits of area, four bits of line, and eight bits of device. For example, 0x1203
        // becomes 1.2.3.
        return ((a >> 12) & 0xF) + "." + ((a >> 8) & 0xF) + "." + (a & 0xFF);
    }

    /** Main group / middle group / sub group from the raw two-byte address. */
    static String group(int a) {
        // Five, three and eight bits. For example, 0x0A01 becomes 1/2/1.
        return ((a >> 11) & 0x1F) + "/" + ((a >> 8) & 0x07) + "/" + (a & 0xFF);
    }

    private static String serviceName(int s) {
        switch (s) {
            case 0x0205:
                return "connect request";
            case 0x0206:
                return "connect response";
            case 0x0207:
                return "connection state request";
            case 0x0208:
                return "connection state response";
            case 0x0209:
                return "disconnect request";
            case 0x020A:
                return "disconnect response";
            case 0x0421:
                return "tunnelling acknowledge";
            case 0x0531:
                return "routing lost message";
            case 0x0532:
                return "routing busy";
            case 0x0950:
                return "secure wrapper (KNX IP Secure)";
            default:
                return String.format("KNXnet/IP service 0x%04X", s);
        }
    }

    private static CommonRecord unreadable(String why) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        r.message = why;
        return r;
    }

    private static List<CommonRecord> one(CommonRecord r) {
        // The returned list is immutable, so callers cannot add further records to it.
        return Collections.singletonList(r);
    }
}
