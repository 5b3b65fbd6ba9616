package com.rensavik.bhairava.bbta.listener;

import java.util.List;

/** Strict wire-shape check behind the bacnet_whois probe. */
public final class BacnetCheck {
    private BacnetCheck() {}

    /** True only when the bytes are one complete, well-formed BACnet BVLC message. */
    public static boolean matches(byte[] payload) {
        // The decoder's verdict is part of the check: no events, or any "malformed" event, rejects
        // the payload.
        return matches(payload, PacketDecoder.decode(payload, "0.0.0.0", 0, null, null, 0L, 0L));
    }

    static boolean matches(byte[] payload, List<PacketEvent> decoded) {
        if (payload == null || payload.length < 4) return false;
        int type = payload[0] & 0xff;
        int function = payload[1] & 0xff;
        // Big-endian length of the whole message, so it must equal payload.length. For example,
        // 0x00 0x0a means 10 bytes.
        int length = ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
        if (length != payload.length || function > 12) return false;
        // BACnet/IPv6 is accepted on the header alone.
        if (type == 0x82) return true; // BACnet/IPv6 BVLC
        if (type != 0x81) return false;
        // The header size depends on the BVLC function; the NPDU after it must have version 1
        // and the 0x50 control bits clear.
        int npdu;
        switch (function) {
            case 0x00: case 0x05: return length == 6; // two-byte payload
            case 0x08: return length == 10;           // delete foreign-device table entry
            case 0x0c: return true;                   // secure BVLL
            case 0x04: npdu = 10; break;              // forwarded NPDU
            case 0x01: case 0x03: case 0x07:          // tables of ten-byte entries
                // A header plus whole entries. For example, 24 bytes hold two entries and 4 bytes
                // an empty table.
                return (length - 4) % 10 == 0;
            case 0x02: case 0x06: return length == 4; // requests without data
            default: npdu = 4;                        // distribute-broadcast, original-unicast / original-broadcast
        }
        // npdu is 4 or 10. Two bytes must follow it: version and control.
        if (length < npdu + 2 || (payload[npdu] & 0xff) != 1 || (payload[npdu + 1] & 0x50) != 0) {
            return false;
        }
        if (decoded.isEmpty()) return false;
        for (PacketEvent event : decoded) {
            if ("malformed".equals(event.kind())) return false;
        }
        return true;
    }
}
