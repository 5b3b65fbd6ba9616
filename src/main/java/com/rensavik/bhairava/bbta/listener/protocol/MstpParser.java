package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BACnet MS/TP: frames with a small station address around a BACnet
 * message. A data frame's payload is decoded as the BACnet it carries, so
 * the values read the same whether they travelled over IP or a serial RS-485
 * segment. Token passing, polling and tests are recorded but carry no
 * automation fact.
 */
final class MstpParser implements ProtocolParser {

    /**
     * The array is indexed by the frame type byte, 0 to 7.
     */
    private static final String[] TYPES = {
        "token", "poll for master", "reply to poll for master", "test request",
        "test response", "data expecting a reply", "data not expecting a reply", "reply postponed"
    };
    private final BacnetIpParser bacnet = new BacnetIpParser();

    @Override public Protocol protocol() { return Protocol.BACNET_MSTP; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<CommonRecord>();
        byte[] d = c.data;
        int pos = 0;
        // Each frame starts with 0x55 0xFF and an 8-byte header: preamble, type, destination,
        // source, 2-byte length and header CRC. Reading stops at the first position without a
        // preamble or with fewer than 8 bytes left.
        while (d.length - pos >= 8 && (d[pos] & 0xff) == 0x55 && (d[pos + 1] & 0xff) == 0xff) {
            int type = d[pos + 2] & 0xff;
            int destination = d[pos + 3] & 0xff;
            int source = d[pos + 4] & 0xff;
            int length = Bytes.u16(d, pos + 5);
            // This marks where this frame's records begin, so the station details below go only on
            // them.
            int from = out.size();
            // A frame with data carries the data plus a 2-byte CRC after the header, so length 10
            // needs 20 bytes. A zero-length frame is the header alone.
            if (length > 0 && d.length - pos < 8 + length + 2) {
                // A cut-off data frame ends the reading.
                out.add(unreadable("frame cut short"));
                break;
            }
            // A data frame with no data is recorded by its type name.
            if ((type == 5 || type == 6) && length > 0) {
                // Wrap the frame's BACnet data in a BVLC header so the IP
                // parser can read it.
                byte[] message = Codec.encodeBvlc(0x0a, java.util.Arrays.copyOfRange(d, pos + 8, pos + 8 + length));
                // ports are 0; the station is stamped on each record below
                out.addAll(bacnet.parse(Capture.udp(message, "station " + source, 0, "station " + destination, Integer.valueOf(0), c.heardAt), context));
            } else {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
                r.message = type < TYPES.length ? TYPES[type] : "frame type " + type;
                out.add(r);
            }
            for (CommonRecord r : out.subList(from, out.size())) {
                // Key this station by the segment it spoke from as well:
                // stations are numbered per segment, and two segments may
                // both have a station 2.
                if (!r.device.startsWith("device ")) r.device = "station " + source + " on " + c.sourceHost;
                r.details.remove("device");
                r.address = c.sourceHost + " station " + source;
                r.detail("MS/TP station", source);
                r.detail("sent to", destination == 255 ? "everyone" : "station " + destination);
                // The raw bytes cover the header, the data and the data CRC.
                r.rawHex = Bytes.hex(d, pos, 8 + (length > 0 ? length + 2 : 0));
            }
            pos += 8 + (length > 0 ? length + 2 : 0);
            // A single 0xFF pad byte after a frame is skipped.
            if (pos < d.length && (d[pos] & 0xff) == 0xff) pos++; // padding
        }
        // Data with no valid frame at the start still yields one record.
        if (out.isEmpty()) out.add(unreadable("no MS/TP frame"));
        return out;
    }

    private static CommonRecord unreadable(String why) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        r.message = why;
        return r;
    }
}
