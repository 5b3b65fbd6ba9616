/*
 * Turns captured frames from industrial protocols into lists of CommonRecord, one nested parser
 * per protocol. Each parser reads the Capture's bytes, keeps state in the map
 * ParseContext.conversation returns, and sends its result through named, which never returns an
 * empty list and fills in device names that were left empty. The request-and-answer parsers (S7,
 * EtherNet/IP tags, FINS, MELSEC, DF1) store what a request asked under an "asked" key and remove
 * it when the answer comes, so the answer's values get names; an answer whose request is missing
 * gives an OTHER record. Cyclic data goes through image, which reports hex only when it changes
 * and no sooner than 1000 after the last report. Presence-only parsers keep a flag per source host
 * so they report once.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One parser per protocol that is inside the walls, combined into groups. Each parser
 * reads its protocol's own frame format to the common vocabulary: names in, values out,
 * conditions stated, the rest kept, and what was not read says so.
 */
final class FactoryParsers {

  private FactoryParsers() {}

  /**
   * Builds a READING through EnergyTextParsers.reading, passing the same name as both of its first
   * two arguments; the S7 answer passes an empty name and sets the point afterwards.
   */
  private static CommonRecord reading(String name, double value, String unit) {
    return EnergyTextParsers.reading(name, name, value, unit);
  }

  private static CommonRecord record(CommonRecord.Kind kind, String english) {
    return EnergyTextParsers.record(kind, english);
  }

  /**
   * Finishes every parser's result in place and returns the same list. An empty list gets one
   * OTHER record, so no parser returns nothing. Each record whose device or deviceReported is
   * still empty takes the fallback; records that set their own device first, such as the PROFIBUS
   * station records, keep it. An empty fallbackReported leaves deviceReported empty.
   */
  private static List<CommonRecord> named(List<CommonRecord> readings, String fallbackDevice,
      String fallbackReported) {
    if (readings.isEmpty()) readings.add(record(CommonRecord.Kind.OTHER, "message without values"));
    for (CommonRecord r : readings) {
      if (r.device.isEmpty()) r.device = fallbackDevice;
      if (r.deviceReported.isEmpty()) r.deviceReported = fallbackReported;
    }
    return readings;
  }

  /* Some data is cyclic - the same size, pushed again and again - and its meaning is fixed
   * in a description that is not on the wire. It is reported only when it changes, at most
   * once a second, and carried as sent. */
  private static void image(Map<String, Object> memory, String key, byte[] data, int from, int to,
      long when, List<CommonRecord> out) {
    // A slice that is empty, reversed or runs past the data is dropped without touching memory.
    if (to <= from || to > data.length) return;
    // Only the first 64 bytes of the slice are rendered and compared, so a change beyond them is
    // not reported.
    String hex = Bytes.hex(data, from, Math.min(to - from, 64));
    // memory holds, per key, the hex and the time of the last report, not of the last frame.
    // Example: hex A is reported at 5000; hex B at 5400 is held back because 400 < 1000 and
    // nothing is stored; hex B again at 6100 differs from A and comes 1100 after it, so it is
    // reported and stored.
    Object[] last = (Object[]) memory.get(key);
    if (last != null && (hex.equals(last[0]) || when - (Long) last[1] < 1000L)) {
      return;                                  /* unchanged, or too soon to change again */
    }
    memory.put(key, new Object[] {hex, when});
    CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
    r.point = key;
    r.pointName = key;
    r.value = CommonValue.text(hex);
    r.detail("meaning", "cyclic data as sent; its layout is in the device's description, not "
        + "on the wire");
    out.add(r);
  }

  /* =====================================================================================
   * S7 communication. A read request names the area and the position of each variable,
   * and that much is read. A read answer is paired with the request that asked for it,
   * which is what gives it a name.
   * ===================================================================================== */

  static final class S7 implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.S7COMM; }
    @Override public String version() { return "1"; }

    /**
     * Indexed by the S7 transport size code of the request item: 0x01 bit, 0x02-0x03 byte,
     * 0x04-0x05 word, 0x06-0x08 double word. Code 0 gives an empty letter, and larger codes fall
     * back to "B" when the name is built.
     */
    private static final String[] SIZES = {"", "X", "B", "B", "W", "W", "D", "D", "D"};

    /**
     * Handles two S7 messages. A job (type 0x01) with function 0x04 has its items named and
     * remembered. An ack-data (type 0x03) with function 0x04 has its values paired with those
     * items. Anything else, including frames too short for the header, returns through named as a
     * single "message without values" record.
     */
    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      Map<String, Object> memory = context.conversation(Protocol.S7COMM, c.flowKey());
      int at = 7;                              /* past the TPKT and COTP headers */
      // With fewer than eight header bytes the type, sequence and parameter length stay 0, so
      // neither branch below can match.
      boolean header = d.length >= at + 8;
      int messageType = header ? d[at + 1] & 0xFF : 0;
      int sequence = header ? Bytes.u16(d, at + 4) : 0;
      int paramLength = header ? Bytes.u16(d, at + 6) : 0;
      // Types 0x02 and 0x03 carry two extra error bytes, which makes the header 12 bytes instead
      // of 10. After this step at points at the parameter block: the function first, then the item
      // count.
      at += (messageType == 0x02 || messageType == 0x03) ? 12 : 10;
      // A job goes to the controller, so the controller is the destination for type 0x01 and the
      // source for answers.
      String plc = "controller at " + (messageType == 0x01 ? c.destinationHost : c.sourceHost);

      if (messageType == 0x01 && at + 2 <= d.length && d[at] == 0x04) {
        List<String[]> fetches = new ArrayList<>();          /* {name, size kind} per item */
        int p = at + 2;
        // Each request item is 12 bytes. The loop stops at the stated count or at the first item
        // that would run past the data, so a cut frame remembers fewer items.
        for (int i = 0; i < (d[at + 1] & 0xFF) && p + 12 <= d.length; i++, p += 12) {
          int transport = d[p + 3] & 0xFF;
          int area = d[p + 8] & 0xFF;
          // The address is big-endian in three bytes at p+9; copying them reversed lets the
          // little-endian reader return it. It counts bits: the byte offset is the value shifted
          // right by 3, and the bit number is its low 3 bits.
          int byteOffset = Bytes.u24le(new byte[] {d[p + 11], d[p + 10], d[p + 9]}, 0);
          // Example: area 0x84, DB 5, transport 0x04, address 80 gives "DB5.DBW10". Area 0x81,
          // transport 0x01, address 83 gives "IX10.3". An unknown area 0x1D with transport 0x02 at
          // address 32 gives "area29.B4".
          String name = (area == 0x84 ? "DB" + Bytes.u16(d, p + 6) + ".DB"
              : area == 0x81 ? "I" : area == 0x82 ? "Q" : area == 0x83 ? "M" : "area" + area + ".")
              + (transport < SIZES.length ? SIZES[transport] : "B") + (byteOffset >> 3)
              + (transport == 0x01 ? "." + (byteOffset & 0x07) : "");
          fetches.add(new String[] {name, String.valueOf(transport)});
        }
        // Stored under the request's sequence number, replacing any earlier request with the same
        // number; the answer looks it up by its own sequence in the map for its flow key.
        memory.put("asked " + sequence, fetches);
        out.add(record(CommonRecord.Kind.REQUEST, "a station reads " + fetches.size()
            + " variable(s)"));
      } else if (messageType == 0x03 && at + 2 <= d.length && d[at] == 0x04) {
        // Removing the entry pairs each request with at most one answer; a repeated answer finds
        // nothing and gets the OTHER record below.
        List<String[]> asked = (List<String[]>) memory.remove("asked " + sequence);
        // Data items start right after the parameter block, paramLength bytes from its start.
        int p = at + paramLength;
        for (int i = 0; asked != null && i < asked.size() && p + 4 <= d.length; i++) {
          // Return code 0xFF marks an item that was read. Other codes produce no record, but p
          // still moves past the item by its stated length.
          int result = d[p] & 0xFF;
          int transport = d[p + 1] & 0xFF;
          int length = Bytes.u16(d, p + 2);
          // For transport sizes 0x03, 0x04 and 0x05 the answer's length counts bits and is rounded
          // up to bytes, so 16 gives 2 and 1 gives 1; otherwise it already counts bytes.
          int bytes = (transport == 0x03 || transport == 0x04 || transport == 0x05) ? (length + 7) / 8
              : length;
          // The value is decoded by the size the request asked for, not by the answer's transport
          // code, and items are matched to request items by position.
          int size = Integer.parseInt(asked.get(i)[1]);
          if (result == 0xFF && bytes > 0 && p + 4 + bytes <= d.length) {
            int v = p + 4;
            CommonRecord r;
            if (size == 1) {
              r = new CommonRecord(CommonRecord.Kind.READING);
              r.value = CommonValue.onOff(d[v] != 0, null);
            } else if (size == 8 && bytes >= 4) {
              float f = Float.intBitsToFloat((int) Bytes.u32(d, v));
              r = reading("", Double.parseDouble(Float.toString(f)), "");
            } else {
              // One byte is unsigned. Two bytes are signed for size 0x05 and unsigned otherwise,
              // so FF FE gives -2 or 65534. Four or more bytes are signed for size 0x07 and
              // unsigned otherwise, and only the first four are read. Three bytes give 0.0.
              double value = (bytes == 1) ? (d[v] & 0xFF)
                  : (bytes == 2) ? (size == 0x05 ? (short) Bytes.u16(d, v) : Bytes.u16(d, v))
                  : (bytes >= 4) ? (size == 0x07 ? (int) Bytes.u32(d, v) : (double) Bytes.u32(d, v))
                  : 0.0;
              r = reading("", value, "");
            }
            r.point = asked.get(i)[0];
            r.pointName = r.point;
            out.add(r);
          }
          // An odd-length item is followed by one fill byte so the next item starts at an even
          // offset. A 1-byte item and a 2-byte item both move p by 6.
          p += 4 + bytes + (bytes % 2);
        }
        // With the request unheard no values can be named, so none are read at all.
        if (asked == null) out.add(record(CommonRecord.Kind.OTHER, "read answer; the request "
            + "that names the variables was not heard"));
      }
      return named(out, plc, "Siemens S7 controller");
    }
  }

  /* =====================================================================================
   * EtherNet/IP and EtherNet/IP I/O. Cyclic I/O data is carried as sent; a tag read answer
   * is paired with the request that named the tag.
   * ===================================================================================== */

  static final class EtherNetIp implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.ETHERNET_IP; }
    @Override public String version() { return "1"; }

    /**
     * The UDP I/O branch returns at once. Otherwise the 24-byte encapsulation header is read, and
     * either List Identity or a Read Tag request or reply carried in SendRRData/SendUnitData is
     * decoded.
     */
    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      Map<String, Object> memory = context.conversation(Protocol.ETHERNET_IP, c.flowKey());

      /* I/O data over UDP; the data follows the item header. */
      if (c.link == Link.UDP && d.length >= 18 && Bytes.u16le(d, 0) == 0x0002
          && Bytes.u16le(d, 2) == 0x8002) {
        // This branch needs two items, the first of type 0x8002. The connection id is
        // little-endian at offset 6 and the data item's length is at 16. The slice starts at 20,
        // past the 2-byte sequence count, and ends at 18 + length, so a length of 10 reports 8
        // bytes (20 to 27). The key names the connection in upper-case hex.
        long connectionId = Bytes.u32le(d, 6);
        int length = Bytes.u16le(d, 16);
        image(memory, "connection " + Long.toHexString(connectionId).toUpperCase() + " data",
            d, 20, 18 + length, c.heardAt, out);
        return named(out, "device at " + c.sourceHost, "EtherNet/IP device");
      }

      boolean header = d.length >= 24;
      int command = header ? Bytes.u16le(d, 0) : 0;
      // The eight bytes at offset 12, as hex, key the pairing of request and reply; a connected
      // data item replaces them with its sequence count below.
      String session = header ? Bytes.hex(d, 12, 8) : "";
      if (command == 0x0063 && d.length >= 63) {                  /* List Identity, answered */
        // item is 30: the header plus the 2-byte item count and the item's 4-byte type and length.
        // In the identity data the vendor is at item+18 (48), the serial at item+28 (58) and the
        // product name's length byte at item+32 (62), which is why 63 bytes are required. The name
        // is clipped to the bytes present.
        int item = 24 + 2 + 4;
        CommonRecord r = record(CommonRecord.Kind.PRESENCE, "device identifies itself");
        int name = item + 32;
        r.deviceReported = "EtherNet/IP device " + Bytes.ascii(d, name + 1,
            Math.min(d[name] & 0xFF, d.length - name - 1)) + ", vendor " + Bytes.u16le(d, item + 18)
            + ", serial number " + Long.toHexString(Bytes.u32le(d, item + 28)).toUpperCase();
        out.add(r);
      } else if ((command == 0x006F || command == 0x0070) && d.length >= 40) {  /* SendRRData, SendUnitData */
        // After the header come a 4-byte interface handle and a 2-byte timeout, so the item count
        // is at 30 and items start at 32. Each item is skipped by its stated length. The last data
        // item of type 0x00B2 or 0x00B1 wins, and for 0x00B1 its 2-byte sequence count is stepped
        // over.
        int item = 24 + 6;
        int itemCount = Bytes.u16le(d, item);
        int dataAt = -1, dataLength = 0;
        for (int i = 0, p = item + 2; i < itemCount && p + 4 <= d.length; i++) {
          int type = Bytes.u16le(d, p);
          int length = Bytes.u16le(d, p + 2);
          if (type == 0x00B2 || type == 0x00B1) {
            dataAt = p + 4 + (type == 0x00B1 ? 2 : 0);             /* skip the sequence count */
            dataLength = length - (type == 0x00B1 ? 2 : 0);
            // For connected messages the request and its reply share the sequence count, so
            // pairing uses it instead of the header bytes.
            if (type == 0x00B1 && p + 6 <= d.length) session = "sequence " + Bytes.u16le(d, p + 4);
          }
          p += 4 + length;
        }
        // dataAt stays -1 when no data item was found, and then nothing is decoded.
        if (dataAt > 0 && dataAt + 2 <= d.length) {
          int service = d[dataAt] & 0xFF;
          // Service 0x4C with a path whose first segment is 0x91. The byte at dataAt+3 is the tag
          // name's length, and the name follows, clipped to the data. Only the name is kept, and a
          // later request with the same key replaces it.
          if (service == 0x4C && dataAt + 4 <= d.length && (d[dataAt + 2] & 0xFF) == 0x91) {  /* read a tag */
            String tag = Bytes.ascii(d, dataAt + 4, Math.min(d[dataAt + 3] & 0xFF,
                d.length - dataAt - 4));
            memory.put("asked " + session, tag);
            out.add(record(CommonRecord.Kind.REQUEST, "a station reads tag " + tag));
          } else if (service == 0xCC && dataAt + 6 < d.length && d[dataAt + 2] == 0x00) {
            String tag = (String) memory.remove("asked " + session);
            int type = Bytes.u16le(d, dataAt + 4);
            int v = dataAt + 6;
            // 0xC1 and 0xC2 take one signed byte, 0xC3 a signed 16-bit value, 0xC4 a signed 32-bit
            // value and 0xCA a 32-bit float, all little-endian. Any other type, or a value that is
            // cut short, leaves null.
            Double value = (type == 0x00C1 || type == 0x00C2) ? Double.valueOf(d[v])
                : (type == 0x00C3 && v + 2 <= d.length) ? Double.valueOf(Bytes.s16le(d, v))
                : (type == 0x00C4 && v + 4 <= d.length) ? Double.valueOf((int) Bytes.u32le(d, v))
                : (type == 0x00CA && v + 4 <= d.length)
                    ? Double.valueOf(Double.parseDouble(Float.toString(Float.intBitsToFloat((int) Bytes.u32le(d, v)))))
                : null;
            if (tag != null && value != null) {
              // Type 0xC1 becomes an on/off reading, on for any nonzero byte.
              if (type == 0x00C1) {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                r.point = tag;
                r.pointName = tag;
                r.value = CommonValue.onOff(value != 0, null);
                out.add(r);
              } else out.add(reading(tag, value, ""));
            } else {
              out.add(record(CommonRecord.Kind.OTHER, tag == null ? "tag value; the request "
                  + "that names the tag was not heard" : "tag " + tag + " of a type this build "
                  + "does not read"));
            }
          }
        }
      }
      // A reply is judged from the ports: a lower port sending to a higher one, such as 44818 to
      // 50000. The result only decides whether the reported device name is filled in.
      boolean answer = d.length > 8 && c.sourcePort != null && c.destinationPort != null
          && c.sourcePort < c.destinationPort;
      // The controller is the destination of a request and the source of anything else, judged
      // from the first record only.
      return named(out, "controller at " + (out.isEmpty() || out.get(0).kind
          != CommonRecord.Kind.REQUEST ? c.sourceHost : c.destinationHost),
          answer ? "EtherNet/IP device" : "");
    }
  }

  /* =====================================================================================
   * Omron FINS. The read words are paired with the words asked.
   * ===================================================================================== */

  static final class Fins implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.FINS; }
    @Override public String version() { return "1"; }

    /** The frame begins after a FINS/TCP header, or directly for FINS/UDP. */
    static int start(byte[] d) {
      // A FINS/TCP frame starts with "FINS" and has the value 2 in the 32-bit field at offset 8;
      // the FINS frame follows the 16-byte header. A bare frame is accepted when its first byte is
      // 0x80, 0xC0 or 0xC1, its second is 0, and its command bytes at 10 and 11 are 01 01 or 01
      // 02.
      if (d.length >= 28 && d[0] == 'F' && d[1] == 'I' && d[2] == 'N' && d[3] == 'S'
          && Bytes.u32(d, 8) == 2) return 16;
      if (d.length >= 12 && ((d[0] & 0xFF) == 0x80 || (d[0] & 0xFF) == 0xC0 || (d[0] & 0xFF) == 0xC1)
          && d[1] == 0x00 && d[10] == 0x01 && (d[11] == 0x01 || d[11] == 0x02)) return 0;
      return -1;
    }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      int s = start(d);
      Map<String, Object> memory = context.conversation(Protocol.FINS, c.flowKey());
      // Bit 0x40 of the first frame byte marks an answer. The byte at offset 9 is the service id
      // that pairs a request with its answer. Without a recognised frame no branch runs, and named
      // adds its fallback record.
      boolean answer = s >= 0 && (d[s] & 0x40) != 0;
      int sid = s < 0 ? 0 : d[s + 9] & 0xFF;

      // Only memory area read (command 01 01) is handled. The request holds the area code at s+12,
      // the start word at s+13 and the count at s+16.
      if (s >= 0 && !answer && d[s + 10] == 0x01 && d[s + 11] == 0x01 && d.length >= s + 18) {
        int area = d[s + 12] & 0xFF;
        String name = area == 0x82 ? "DM" : area == 0xB0 ? "CIO" : area == 0xB1 ? "WR"
            : area == 0xB2 ? "HR" : area == 0xB3 ? "AR" : String.format("area %02X ", area);
        // Example: area 0x82, start 100, count 3 is stored as {"DM", 100, 3}, and the answer's
        // three words become DM100, DM101 and DM102.
        memory.put("asked " + sid, new Object[] {name, Bytes.u16(d, s + 13), Bytes.u16(d, s + 16)});
        out.add(record(CommonRecord.Kind.REQUEST, "a station reads "
            + Bytes.u16(d, s + 16) + " word(s) from " + name + Bytes.u16(d, s + 13)));
      } else if (s >= 0 && answer && d[s + 10] == 0x01 && d[s + 11] == 0x01 && d.length >= s + 14) {
        // The answer holds a 2-byte end code, then two bytes per word from s+14. A nonzero end
        // code or a cut frame gives fewer readings or none, and an empty result becomes the
        // fallback record.
        int endCode = Bytes.u16(d, s + 12);
        Object[] asked = (Object[]) memory.remove("asked " + sid);
        for (int i = 0; asked != null && endCode == 0 && i < (int) asked[2] && s + 16 + 2 * i
            <= d.length; i++) {
          out.add(reading((String) asked[0] + ((int) asked[1] + i),
              (double) Bytes.u16(d, s + 14 + 2 * i), ""));
        }
        if (asked == null) out.add(record(CommonRecord.Kind.OTHER, "read answer; the request "
            + "that names the words was not heard"));
      }
      return named(out, "controller at " + (answer ? c.sourceHost : c.destinationHost),
          "Omron controller");
    }
  }

  /* =====================================================================================
   * Mitsubishi MELSEC. The read values are paired with the devices asked; the true/false
   * answers are packed two to a byte.
   * ===================================================================================== */

  static final class Melsec implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.MELSEC; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      Map<String, Object> memory = context.conversation(Protocol.MELSEC, c.flowKey());
      // An answer begins with 0xD0. Anything else is treated as a request, and only a batch read
      // (command 0x0401 at offset 11) is decoded.
      boolean answer = d.length > 0 && (d[0] & 0xFF) == 0xD0;

      if (!answer && d.length >= 21 && Bytes.u16le(d, 11) == 0x0401) {
        int code = d[18] & 0xFF;
        String name = code == 0xA8 ? "D" : code == 0x90 ? "M" : code == 0x9C ? "X"
            : code == 0x9D ? "Y" : code == 0xB4 ? "W" : code == 0xAF ? "R" : String.format("device %02X ", code);
        // Subcommand 0x0001 at offset 13 asks for bit units. The head device number is three
        // little-endian bytes at 15, the device code is at 18 and the point count at 19.
        boolean bits = Bytes.u16le(d, 13) == 0x0001;
        // There is one "asked" entry per conversation, so only the latest request is held, and
        // each answer takes it away.
        memory.put("asked", new Object[] {name, Bytes.u24le(d, 15), Bytes.u16le(d, 19), bits});
        out.add(record(CommonRecord.Kind.REQUEST, "a station reads "
            + Bytes.u16le(d, 19) + " point(s) from " + name + Bytes.u24le(d, 15)));
      } else if (answer && d.length >= 11) {
        // The end code is at offset 9, and the data starts at 11.
        int endCode = Bytes.u16le(d, 9);
        Object[] asked = (Object[]) memory.remove("asked");
        if (asked != null && endCode == 0) {
          int count = (int) asked[2];
          if (!(boolean) asked[3]) {
            // A word read gives one signed 16-bit little-endian value per point; 2 points from
            // D100 give D100 and D101.
            for (int i = 0; i < count && 13 + 2 * i <= d.length; i++) {
              out.add(reading((String) asked[0] + ((int) asked[1] + i),
                  (double) Bytes.s16le(d, 11 + 2 * i), ""));
            }
          } else for (int i = 0; i < count && 11 + i / 2 < d.length; i++) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = (String) asked[0] + ((int) asked[1] + i);
            r.pointName = r.point;
            // A bit read packs two points to a byte, the even point in the high nibble: a byte of
            // 0x10 gives point 0 on and point 1 off.
            r.value = CommonValue.onOff((d[11 + i / 2] >> (i % 2 == 0 ? 4 : 0) & 1) != 0, null);
            out.add(r);
          }
        } else out.add(record(CommonRecord.Kind.OTHER, asked == null
            ? "answer; the request that names the devices was not heard"
            : "the controller refused the request (end code " + endCode + ")"));
      }
      return named(out, "controller at " + (answer ? c.sourceHost : c.destinationHost),
          "Mitsubishi controller");
    }
  }

  /* =====================================================================================
   * DF1 and PCCC. Words are read as they were asked for, and as float when the file that
   * was asked is a float file.
   * ===================================================================================== */

  static final class Df1 implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.DF1; }
    @Override public String version() { return "1"; }

    /** The message between the frame's start and end, doubled control characters undone. */
    static byte[] body(byte[] d) {
      // Finds the first DLE STX (0x10 0x02) and copies what follows until DLE ETX (0x10 0x03). A
      // DLE followed by anything else is dropped and the next byte is kept, so 10 10 becomes one
      // 0x10. A body shorter than 6 bytes, or a missing start or end, gives null.
      int from = -1;
      for (int i = 0; i + 1 < d.length && from < 0; i++) {
        if (d[i] == 0x10 && d[i + 1] == 0x02) from = i + 2;
      }
      if (from < 0) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = from; i + 1 < d.length; i++) {
        if (d[i] == 0x10) {
          if (d[i + 1] == 0x03) return out.size() >= 6 ? out.toByteArray() : null;
          i++;
        }
        out.write(d[i]);
      }
      return null;
    }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] m = body(c.data);
      Map<String, Object> memory = context.conversation(Protocol.DF1, c.flowKey());
      // This also catches a framed message shorter than 6 bytes, which is reported the same way.
      if (m == null) {                                  /* link control */
        out.add(record(CommonRecord.Kind.OTHER, "link control bytes"));
        return named(out, "controller on " + c.sourceHost, "");
      }
      // The body holds destination, source, command, status and a 2-byte little-endian transaction
      // number that pairs a request with its answer. body returns at least 6 bytes, so these reads
      // stay inside it.
      int function = m[2] & 0xFF;
      int sid = Bytes.u16le(m, 4);
      // Bit 0x40 marks a reply. The controller is the source of a reply and the destination of a
      // request, so station names the controller's address in both directions.
      int station = (function & 0x40) != 0 ? m[1] & 0xFF : m[0] & 0xFF;

      // Only command 0x0F with function 0xA2 is read: file number at 8, file type at 9, element at
      // 10. File 7, type 0x89, element 4 is asked as "N7:4"; unknown types use "file".
      if (function == 0x0F && m.length >= 11 && (m[6] & 0xFF) == 0xA2) {      /* protected read */
        int type = m[9] & 0xFF;
        String file = (type == 0x89 ? "N" : type == 0x8A ? "F" : type == 0x85 ? "B"
            : type == 0x86 ? "T" : type == 0x87 ? "C" : "file") + (m[8] & 0xFF) + ":";
        memory.put("asked " + sid, new Object[] {file, m[10] & 0xFF, type});
        out.add(record(CommonRecord.Kind.REQUEST, "a station reads " + file + (m[10] & 0xFF)));
      } else if (function == 0x4F && m[3] == 0) {                             /* answer */
        Object[] asked = (Object[]) memory.remove("asked " + sid);
        if (asked == null) out.add(record(CommonRecord.Kind.OTHER, "read answer; the request "
            + "that names the file was not heard"));
        else if ((int) asked[2] == 0x8A) {
          // A float file (type 0x8A) is read as 4-byte little-endian floats, so a 14-byte body
          // gives two values, F8:0 and F8:1 when element 0 of file 8 was asked.
          for (int i = 0; 6 + 4 * i + 4 <= m.length; i++) {
            float f = Float.intBitsToFloat((int) Bytes.u32le(m, 6 + 4 * i));
            out.add(reading((String) asked[0] + ((int) asked[1] + i),
                Double.parseDouble(Float.toString(f)), ""));
          }
        } else for (int i = 0; 6 + 2 * i + 2 <= m.length; i++) {
          // Other files are read as signed 16-bit little-endian words; a 10-byte body gives two,
          // such as N7:4 and N7:5.
          out.add(reading((String) asked[0] + ((int) asked[1] + i), (double) Bytes.s16le(m, 6 + 2 * i), ""));
        }
      }
      return named(out, "controller " + station + " on " + c.sourceHost, "Allen-Bradley controller");
    }
  }

  /* =====================================================================================
   * HART-IP. The commands and payloads are read as HART.
   * ===================================================================================== */

  static final class HartIp implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.HART_IP; }
    @Override public String version() { return "1"; }

    /**
     * Maps a few HART unit codes to symbols. Any other code gives "", and the reading then carries
     * the code as a detail.
     */
    private static String unit(int code) {
      switch (code) {
        case 32: return "°C"; case 33: return "°F"; case 57: return "%";
        case 39: return "mA"; case 58: return "V"; case 6: return "psi";
        case 7: return "bar"; case 8: return "mbar"; case 12: return "kPa";
        default: return "";
      }
    }

    /**
     * Reads a big-endian IEEE float at the offset, shortened through Float.toString to its
     * shortest decimal.
     */
    private static double real(byte[] d, int at) {
      return Double.parseDouble(Float.toString(Float.intBitsToFloat((int) Bytes.u32(d, at))));
    }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      int at = 8;                                 /* past the HART-IP header */
      // The message type is the byte at offset 2. Type 0x03 carries a HART frame, and the other
      // types are reported by name only.
      int messageType = d.length > 2 ? d[2] : -1;
      if (messageType == 0x03 && d.length >= at + 8) {
        int delimiter = d[at] & 0xFF;
        // Bit 0x80 of the delimiter marks the 5-byte long address; otherwise a 1-byte short
        // address follows. Then come the command and the byte count. data skips two more bytes,
        // the answer's status bytes.
        int addressLength = (delimiter & 0x80) != 0 ? 5 : 1;
        String device = Bytes.hex(d, at + 1, addressLength);
        int command = d[at + 1 + addressLength] & 0xFF;
        int bytes = d[at + 2 + addressLength] & 0xFF;
        int data = at + 3 + addressLength + 2;
        // Delimiter low bits of 6 or 1 mark answers from the field device; anything else counts as
        // a request.
        boolean answer = (delimiter & 0x07) == 0x06 || (delimiter & 0x07) == 0x01;
        if (!answer) out.add(record(CommonRecord.Kind.REQUEST, "a host sends command " + command));
        else if (command == 3 && bytes >= 1 + 10 && data + 9 <= d.length) {
          // Command 3 starts with the loop current, then up to four pairs of unit code and value,
          // 5 bytes each.
          out.add(reading("Loop current", real(d, data), "mA"));
          String[] names = {"Primary variable", "Secondary variable", "Third variable", "Fourth variable"};
          // The count is bounded by both the captured bytes and the byte count. A byte count of 16
          // gives two variables (i=1 needs 16, i=2 needs 21), and one of 26 gives all four.
          for (int i = 0; i < 4 && data + 4 + 5 * i + 5 <= d.length && 1 + 5 + 5 * i + 5 <= bytes; i++) {
            int code = d[data + 4 + 5 * i] & 0xFF;
            CommonRecord r = reading(names[i], real(d, data + 5 + 5 * i), unit(code));
            if (unit(code).isEmpty()) r.detail("unit code", code);
            out.add(r);
          }
        } else if (command == 1 && bytes >= 1 + 6 && data + 5 <= d.length) {
          // Command 1 holds a unit code, then the primary variable.
          out.add(reading("Primary variable", real(d, data + 1), unit(d[data] & 0xFF)));
        } else if (command == 0 && bytes >= 1 + 13 && data + 12 <= d.length) {
          // Command 0 fields are taken where they sit, with the device number as three hex bytes
          // at data+9. Other answers give no record.
          CommonRecord r = record(CommonRecord.Kind.PRESENCE, "field device identifies itself");
          r.detail("maker code", d[data + 1] & 0xFF);
          r.detail("device type", d[data + 2] & 0xFF);
          r.detail("device number", Bytes.hex(d, data + 9, 3));
          out.add(r);
        }
        // Both names use the HART address in hex; the reported one adds the gateway host the frame
        // came through.
        return named(out, "field device " + device,
            "HART device " + device + " through " + c.sourceHost);
      }
      out.add(record(CommonRecord.Kind.OTHER, messageType == 0x00 ? "session start"
          : messageType == 0x02 ? "keep-alive" : "session message"));
      return named(out, "gateway at " + c.sourceHost, "");
    }
  }

  /* =====================================================================================
   * PROFINET real-time. The frame id separates it: alarms, identify, and the cyclic data
   * that is reported when it changes.
   * ===================================================================================== */

  static final class Profinet implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.PROFINET; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      // The frame id is big-endian at offset 0. 0xFEFF and 0xFEFE are the DCP identify answer and
      // request, 0xFC01 and 0xFE01 are alarms, and 0x8000 to 0xFBFF is cyclic data.
      int frameId = d.length >= 2 ? Bytes.u16(d, 0) : 0;
      String deviceName = "";
      if (frameId == 0xFEFF || frameId == 0xFEFE) {
        if (frameId == 0xFEFF && d.length >= 12) {            /* Identify response, DCP */
          StringBuilder said = new StringBuilder();
          // DCP blocks start at offset 12: option, suboption, 2-byte length, then the value,
          // padded to an even length. A block that runs past the data stops the scan.
          for (int p = 12, b; p + 4 <= d.length; p += 4 + b + (b % 2)) {
            b = Bytes.u16(d, p + 2);
            if (p + 4 + b > d.length) break;
            // Option 2 with suboption 2 is the station name, and suboption 1 is the type. The
            // value skips 2 leading bytes, so lengths of 2 or less are ignored. Texts are joined
            // in the order the blocks come.
            if (d[p] == 0x02 && (d[p + 1] == 0x02 || d[p + 1] == 0x01) && b > 2) {
              String text = Bytes.ascii(d, p + 6, b - 2).trim();
              if (d[p + 1] == 0x02) deviceName = text;
              said.append(said.length() == 0 ? "" : ", ")
                  .append(d[p + 1] == 0x02 ? "station name " : "type ").append(text);
            }
          }
          CommonRecord r = record(CommonRecord.Kind.PRESENCE, "device answers an identify request");
          r.deviceReported = "PROFINET device, " + said;
          out.add(r);
        } else out.add(record(CommonRecord.Kind.REQUEST, "a station looks for devices"));
      } else if (frameId == 0xFC01 || frameId == 0xFE01) {
        CommonRecord r = record(CommonRecord.Kind.EVENT, "the device raised an alarm");
        r.state = "in alarm";
        r.point = "alarm";
        out.add(r);
      } else if (frameId >= 0x8000 && frameId < 0xFC00 && d.length > 6) {
        // This memory is keyed by the source host, so every frame id from one host shares one map,
        // each under its own key. The slice runs from offset 2 to four bytes before the end.
        image(context.conversation(Protocol.PROFINET, c.sourceHost),
            "cyclic data " + Integer.toHexString(frameId).toUpperCase(),
            d, 2, d.length - 4 /* minus the cycle counter and status bytes */, c.heardAt, out);
      }
      // The station name from an identify answer becomes the device; every other frame uses the
      // host.
      return named(out, deviceName.isEmpty() ? "device " + c.sourceHost : deviceName,
          "PROFINET device " + c.sourceHost);
    }
  }

  /* =====================================================================================
   * EtherCAT and Ethernet POWERLINK - field networks on their own Ethertypes. Their cyclic
   * frames carry no names; the image is reported when it changes, and the message type
   * names what the frame is.
   * ===================================================================================== */

  static final class FieldEthernet implements ProtocolParser {
    /**
     * One class serves both POWERLINK and EtherCAT. The protocol given at construction picks the
     * branch and keys the memory.
     */
    private final Protocol protocol;
    FieldEthernet(Protocol protocol) { this.protocol = protocol; }
    @Override public Protocol protocol() { return protocol; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      // Memory is per source host, so the "seen" flag and the image keys are shared by all frames
      // from that host.
      Map<String, Object> memory = context.conversation(protocol, c.sourceHost);
      String device = "device " + c.sourceHost;
      if (protocol == Protocol.POWERLINK && d.length >= 3) {
        // The message type is the low 7 bits of byte 0, and the source node is byte 2. For type
        // 0x04 the payload from offset 10 is reported as an image.
        int messageType = d[0] & 0x7F;
        device = "node " + (d[2] & 0xFF) + " (" + c.sourceHost + ")";
        if (messageType == 0x04 && d.length > 10) {
          image(memory, "node " + (d[2] & 0xFF) + " data", d, 10, d.length, c.heardAt, out);
        }
      } else if (protocol == Protocol.ETHERCAT && d.length >= 14 && (d[1] & 0xF0) == 0x10) {
        // A high nibble of 1 in byte 1 marks EtherCAT commands. Only the first datagram is read:
        // command at 2, length as the low 11 bits at 8, data from 12. Commands 10 to 12 carry
        // process data.
        int command = d[2] & 0xFF;
        int length = Bytes.u16le(d, 8) & 0x07FF;
        if (command >= 10 && command <= 12) {        /* LRD, LWR, LRW */
          image(memory, "process data", d, 12, 12 + length, c.heardAt, out);
        }
      }
      /* Presence is said once per address. */
      if (memory.put("seen", Boolean.TRUE) == null) {
        out.add(record(CommonRecord.Kind.PRESENCE, protocol.displayName + " traffic heard from this address"));
      }
      // Frames that produce nothing, including every frame after the first presence without a
      // changed image, get named's fallback record.
      return named(out, device, "");
    }
  }

  /* =====================================================================================
   * CANopen and DeviceNet. The CAN identifier holds the function code and the node
   * address.
   * ===================================================================================== */

  static final class CanOpen implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.CANOPEN; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      // A missing CAN id counts as 0. The low 7 bits are the node and the bits above are the
      // function code, so id 0x705 gives function 0x0E and node 5.
      int id = c.canId == null ? 0 : c.canId;
      int node = id & 0x7F;
      int function = id >> 7;
      if (function == 0x0E && d.length == 1) {            /* heartbeat */
        // The state is the low 7 bits: 0 starting, 4 stopped, 5 operational, 0x7F pre-operational.
        // Other values are shown by number.
        int state = d[0] & 0x7F;
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = "State";
        r.pointName = r.point;
        r.value = CommonValue.state(state == 5 ? "operational" : state == 4 ? "stopped"
            : state == 0x7F ? "pre-operational" : state == 0 ? "starting" : "state " + state);
        out.add(r);
      } else if (function == 0x01 && node != 0 && d.length == 8) {      /* emergency */
        // An emergency needs a nonzero node and 8 bytes. The error code is little-endian at byte
        // 0, where 0 means the error is over, and the error register is byte 2.
        CommonRecord r = record(CommonRecord.Kind.EVENT, Bytes.u16le(d, 0) == 0
            ? "the device reports its error is over" : String.format("the device reports error %04X",
            Bytes.u16le(d, 0)));
        r.point = "emergency";
        r.state = Bytes.u16le(d, 0) == 0 ? "normal" : "fault";
        r.detail("error register", String.format("0x%02X", d[2]));
        out.add(r);
      } else if (function == 0x0B && d.length == 8 && (d[0] & 0xE0) == 0x40 && (d[0] & 0x02) != 0) {
        /* SDO upload answer with the value in the frame itself */
        int bytes = 4 - ((d[0] >> 2) & 0x03);
        // This is an expedited upload answer: the command byte's top bits are 010 and bit 1 is
        // set. Bits 2-3 count the unused bytes, and the size is 4 minus that count; when they are
        // 0, all 4 bytes are read.
        long v = 0;
        // The value is unsigned and little-endian in bytes 4 to 7. Example: 4B 00 10 01 34 12 00
        // 00 reads 2 bytes and gives object 1000h sub 1 = 4660.
        for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | (d[4 + i] & 0xFF);
        out.add(reading(String.format("object %04Xh sub %d", Bytes.u16le(d, 1), d[3] & 0xFF),
            (double) v, ""));
      } else if (function >= 0x03 && function <= 0x0A && d.length > 0) {   /* PDO: process data */
        // Function codes 3 to 10 are the PDOs. Each CAN id has its own image key in the source
        // host's map.
        image(context.conversation(Protocol.CANOPEN, c.sourceHost),
            "process data " + Integer.toHexString(id).toUpperCase(), d, 0, d.length, c.heardAt, out);
      }
      return named(out, "node " + node + " on " + c.sourceHost, "CANopen node " + node);
    }
  }

  static final class DeviceNet implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.DEVICENET; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      int id = c.canId == null ? 0 : c.canId;
      // The address is bits 3 to 8 of the identifier. Only the duplicate-address check is read,
      // with the vendor little-endian at byte 1 and the serial at byte 3; all other frames get the
      // fallback record.
      int address = (id >> 3) & 0x3F;
      if ((id & 0x607) == 0x407 && d.length == 7) {     /* duplicate-address check */
        CommonRecord r = record(CommonRecord.Kind.PRESENCE, "device checks its address on the network");
        r.detail("vendor number", Bytes.u16le(d, 1));
        r.detail("serial number", Long.toHexString(Bytes.u32le(d, 3)).toUpperCase());
        out.add(r);
      }
      return named(out, "device " + address + " on " + c.sourceHost, "DeviceNet address " + address);
    }
  }

  /* =====================================================================================
   * PROFIBUS. Only what the line shows is read: who holds the token.
   * ===================================================================================== */

  static final class Profibus implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.PROFIBUS; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      Map<String, Object> memory = context.conversation(Protocol.PROFIBUS, c.sourceHost);
      // Reads back-to-back 3-byte token frames (0xDC and two address bytes) from the start and
      // stops at the first byte that is not 0xDC. The station is the low 7 bits of the third byte,
      // and each station is reported once per host: DC 03 01 DC 01 03 names stations 1 and 3 the
      // first time and nothing later.
      for (int p = 0; p + 2 < d.length && (d[p] & 0xFF) == 0xDC; p += 3) {   /* token frames */
        int station = d[p + 2] & 0x7F;
        if (memory.put("station " + station, Boolean.TRUE) == null) {
          CommonRecord r = record(CommonRecord.Kind.PRESENCE, "master station " + station
              + " holds the token");
          // Setting device here keeps named from replacing it with the line's name.
          r.device = "station " + station + " on " + c.sourceHost;
          out.add(r);
        }
      }
      return named(out, "PROFIBUS line " + c.sourceHost, "");
    }
  }

  /* =====================================================================================
   * UADP, the message mapping of OPC UA PubSub. Only presence is taken here.
   * ===================================================================================== */

  static final class Uadp implements ProtocolParser {
    @Override public Protocol protocol() { return Protocol.OPCUA_PUBSUB; }
    @Override public String version() { return "1"; }

    @Override public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      Map<String, Object> memory = context.conversation(Protocol.OPCUA_PUBSUB, c.sourceHost);
      // One presence record per source host; later frames get named's fallback record.
      if (memory.put("seen", Boolean.TRUE) == null) {
        out.add(record(CommonRecord.Kind.PRESENCE, "OPC UA publisher heard (its data set messages "
            + "are not read by this build)"));
      }
      return named(out, "publisher at " + c.sourceHost, "");
    }
  }

  /* ----- shared helpers ----- */

  static byte[] copy(byte[] d, int from, int to) {
    // Arrays.copyOfRange throws when from exceeds to or lies outside the array, and pads with
    // zeros when to passes the end.
    return Arrays.copyOfRange(d, from, to);
  }
}
