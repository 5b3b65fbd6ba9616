package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.BacnetCheck;

/**
 * Byte-level signatures for the protocols the listener identifies: framing, lengths and,
 * where a protocol carries one, its check value.
 */
final class Signatures {

  private Signatures() {
  }

  // ---------------------------------------------------------------- BACnet

  /** BACnet/IP and BACnet/IPv6 BVLC messages that BacnetCheck accepts. */
  static final Signature BACNET_IP = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      // The first byte must be 0x81 or 0x82 and at least four bytes present; BacnetCheck decides
      // the rest.
      if (d.length < 4 || ((d[0] & 0xff) != 0x81 && (d[0] & 0xff) != 0x82)
          || !BacnetCheck.matches(d)) {
        return Match.NONE;
      }
      // 0x82 messages score on BacnetCheck alone, without the function test below.
      if ((d[0] & 0xff) == 0x82) {
        return Match.of(Match.STRONG, "BACnet/IPv6 BVLC header with matching length");
      }
      // Short messages whose BVLC function is not one of the NPDU-carrying 0x09, 0x0a, 0x0b
      // are control messages.
      if (d.length <= 10 && (d[1] & 0xff) != 0x0a && (d[1] & 0xff) != 0x0b
          && (d[1] & 0xff) != 0x09) {
        return Match.of(75, "BACnet/IP BVLC control message with matching length");
      }
      // Reached by 0x81 messages longer than 10 bytes or carrying one of the NPDU functions.
      return Match.of(Match.CERTAIN,
          "BVLC 0x81 with matching length, NPDU version 1 and an APDU that decodes");
    }
  };

  /**
   * MS/TP frames: the 55 FF preamble, a header CRC and, for data frames, the data length and
   * data CRC. All captured frames must tile the segment exactly.
   */
  static final Signature BACNET_MSTP = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      int i = 0, frames = 0;
      while (i < d.length) {
        // Each frame needs eight header bytes: 55 FF, a frame type of at most 7, two address
        // bytes, a 2-byte length, and the header CRC at +7 over the five bytes starting at the
        // frame type.
        if (d.length - i < 8 || (d[i] & 0xff) != 0x55 || (d[i + 1] & 0xff) != 0xff
            || (d[i + 2] & 0xff) > 7) {
          return Match.NONE;
        }
        if (Bytes.mstpHeaderCrc(d, i + 2, 5) != (d[i + 7] & 0xff)) {
          return Match.NONE;
        }
        int length = Bytes.u16(d, i + 5);
        i += 8;
        if (length > 0) {
          // Data frames add the data and a 2-byte CRC stored low byte first. A length of 3 makes
          // the frame 8 + 3 + 2 = 13 bytes.
          if (d.length - i < length + 2) {
            return Match.NONE;
          }
          int crc = Bytes.mstpDataCrc(d, i, length);
          if ((crc & 0xff) != (d[i + length] & 0xff)
              || ((crc >> 8) & 0xff) != (d[i + length + 1] & 0xff)) {
            return Match.NONE;
          }
          i += length + 2;
        }
        // A single 0xff pad byte is allowed at the very end of the data.
        if (i < d.length && (d[i] & 0xff) == 0xff && i + 1 == d.length) {
          i++;
        }
        frames++;
      }
      // frames is 0 only for empty data.
      return frames == 0 ? Match.NONE : Match.of(90, frames + " MS/TP frame(s) with valid header CRC");
    }
  };

  // ---------------------------------------------------------------- Modbus

  /** Modbus function codes whose request and reply bodies are checked by modbusShape. */
  static final java.util.Set<Integer> MODBUS_FUNCTIONS = new java.util.HashSet<>(
      java.util.Arrays.asList(
          0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x0b, 0x0c, 0x0f, 0x10,
          0x11, 0x14, 0x15, 0x16, 0x17, 0x18, 0x2b));

  /**
   * A body that fits its function in no way; both Modbus signatures reject a frame with this
   * shape.
   */
  static final int SHAPE_NONE = 0;

  /** A body that fits its function only loosely; SHAPE_STRICT is an exact fit. */
  static final int SHAPE_LOOSE = 1;
  static final int SHAPE_STRICT = 2;

  /** How well the n body bytes at off fit the function code, exception replies included. */
  static int modbusShape(int function, byte[] d, int off, int n) {
    // An exception reply is a known function with the high bit set (0x81 up to 0xab, the top of
    // the set plus 0x80), followed by exactly one exception code. For example 0x83 with body 02 is
    // strict, and the same code with two body bytes is no fit.
    if (function >= 0x81 && function <= 0xab && MODBUS_FUNCTIONS.contains(function - 0x80)) {
      int ex = n == 1 ? (d[off] & 0xff) : -1;
      return ex >= 1 && ex <= 4 || ex == 5 || ex == 6 || ex == 8 || ex == 10 || ex == 11
          ? SHAPE_STRICT
          : SHAPE_NONE;
    }
    if (!MODBUS_FUNCTIONS.contains(function)) {
      return SHAPE_NONE;
    }
    switch (function) {
      case 0x01:
      case 0x02: {
        // Read requests carry a start address and a quantity (1..2000). A 4-byte body is far
        // likelier to be a request than a reply, but only when the quantity is a quantity.
        if (n == 4) {
          // The quantity follows the 2-byte start address. A 4-byte body whose quantity is out of
          // range falls through and is tried as a reply instead.
          int q = Bytes.u16(d, off + 2);
          if (q >= 1 && q <= 2000) {
            return SHAPE_STRICT;
          }
        }
        // A reply is a byte count followed by exactly that many bytes. For example 02 xx xx gives
        // n = 3, which is strict; an empty body gives -1 and no fit.
        int bc = n >= 1 ? d[off] & 0xff : -1;
        return bc > 0 && bc == n - 1 ? SHAPE_STRICT : SHAPE_NONE;
      }
      case 0x03:
      case 0x04: {
        if (n == 4) {
          int q = Bytes.u16(d, off + 2);
          if (q >= 1 && q <= 125) {
            return SHAPE_STRICT;
          }
        }
        int bc = n >= 1 ? d[off] & 0xff : -1;
        // Registers are two bytes each, so a reply's byte count must also be even. Reading two
        // registers replies 04 plus four bytes, n = 5.
        return bc > 0 && bc == n - 1 && bc % 2 == 0 ? SHAPE_STRICT : SHAPE_NONE;
      }
      case 0x05: // Write Single Coil
      case 0x06: // Write Single Register
        return n == 4 ? SHAPE_STRICT : SHAPE_NONE;
      case 0x07: // Read Exception Status
        return n == 0 || n == 1 ? SHAPE_STRICT : SHAPE_NONE;
      case 0x0b: // Get Comm Event Counter
        return n == 0 ? SHAPE_LOOSE : n == 4 ? SHAPE_LOOSE : SHAPE_NONE;
      case 0x0c: // Get Comm Event Log
      case 0x11: // Report Server ID
        return n == 0 ? SHAPE_LOOSE : n >= 1 && (d[off] & 0xff) == n - 1 ? SHAPE_LOOSE : SHAPE_NONE;
      case 0x0f: // Write Multiple Coils
      case 0x10: // Write Multiple Registers
        // The 4-byte form is the reply: start address and quantity echoed back.
        if (n == 4) {
          return SHAPE_STRICT;
        }
        // The request is start (2), quantity (2) and a byte count at +4, then that many bytes.
        // Writing two registers gives d[off + 4] = 4 and n = 9.
        return n >= 6 && (d[off + 4] & 0xff) == n - 5 ? SHAPE_STRICT : SHAPE_NONE;
      case 0x16: // Mask Write Register
        return n == 6 ? SHAPE_STRICT : SHAPE_NONE;
      case 0x17: // Read/Write Multiple Registers
        // A request has nine fixed bytes (read start, read quantity, write start, write
        // quantity, byte count) followed by as many write bytes as the byte count says.
        if (n >= 9 && (d[off + 8] & 0xff) == n - 9) {
          return SHAPE_LOOSE;
        }
        return n >= 1 && (d[off] & 0xff) == n - 1 ? SHAPE_LOOSE : SHAPE_NONE;
      default:
        // Diagnostics, FIFO reads and the rest carry whatever their function defines; the shape
        // merely has to exist for there to be a frame at all.
        return n >= 1 ? SHAPE_LOOSE : SHAPE_NONE;
    }
  }

  /**
   * Modbus/TCP (MBAP). The length field spans the unit identifier plus the PDU, so frames in a
   * buffer must tile it exactly — and so each frame's function code must have a shape that agrees
   * with its claimed length.
   */
  static final Signature MODBUS_TCP = new Signature() {
    // MBAP frames sit back to back: 7 header bytes (transaction id, protocol id at +2 which must
    // be 0, length at +4, unit id at +6), then the function at +7. The length counts the unit id
    // and function, so a frame occupies 6 + length bytes; length 6 means a 4-byte body and 12
    // bytes in all.
    public Match test(Capture c) {
      byte[] d = c.data;
      int i = 0, frames = 0;
      boolean strict = true;
      while (i < d.length) {
        if (d.length - i < 8 || Bytes.u16(d, i + 2) != 0) {
          return Match.NONE;
        }
        int length = Bytes.u16(d, i + 4);
        if (length < 2 || length > 254 || i + 6 + length > d.length) {
          return Match.NONE;
        }
        int shape = modbusShape(d[i + 7] & 0xff, d, i + 8, length - 2);
        if (shape == SHAPE_NONE) {
          return Match.NONE;
        }
        // Stays true only while every frame is an exact fit; it only affects the score when there
        // is a single frame.
        strict &= shape == SHAPE_STRICT;
        i += 6 + length;
        frames++;
      }
      if (frames == 0) {
        return Match.NONE;
      }
      // Several agreeing frames score highest; a single frame scores lower, and lower still
      // when its function shape is only loose.
      if (frames >= 2) {
        return Match.of(85, frames + " MBAP frames tile the data with consistent function shapes");
      }
      return strict
          ? Match.of(65, "one MBAP frame: protocol id 0, exact length, function shape agrees")
          : Match.of(Match.WEAK, "one MBAP frame with a function whose shape is loosely defined");
    }
  };

  /** Modbus RTU: a trailing CRC-16/MODBUS over a plausible address and function. */
  static final Signature MODBUS_RTU = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      // The frame needs an address, a function and two CRC bytes, at most 256 bytes in all, and an
      // address no higher than 247.
      if (d.length < 4 || d.length > 256 || (d[0] & 0xff) > 247) {
        return Match.NONE;
      }
      // The CRC covers everything but the last two bytes and is stored low byte first.
      int crc = Bytes.crc16Modbus(d, 0, d.length - 2);
      if ((crc & 0xff) != (d[d.length - 2] & 0xff)
          || ((crc >> 8) & 0xff) != (d[d.length - 1] & 0xff)) {
        return Match.NONE;
      }
      // The body lies between the function byte and the CRC: an 8-byte frame has a 4-byte body.
      int shape = modbusShape(d[1] & 0xff, d, 2, d.length - 4);
      if (shape == SHAPE_NONE) {
        return Match.NONE;
      }
      return shape == SHAPE_STRICT
          ? Match.of(85, "valid CRC-16/MODBUS and a function shape that agrees")
          : Match.of(70, "valid CRC-16/MODBUS with a known function code");
    }
  };

  // ---------------------------------------------------------------- KNXnet/IP, EnOcean

  /** KNXnet/IP service-type codes this signature accepts. */
  static final java.util.Set<Integer> KNX_SERVICES = new java.util.HashSet<>(
      java.util.Arrays.asList(
          0x0201, 0x0202, 0x0203, 0x0204, 0x0205, 0x0206, 0x0207, 0x0208, 0x0209,
          0x020a, 0x020b, 0x020c, 0x0310, 0x0311, 0x0420, 0x0421, 0x0422, 0x0423,
          0x0424, 0x0425, 0x0530, 0x0531, 0x0532, 0x0533, 0x0600, 0x0740, 0x0741,
          0x0742, 0x0743, 0x0950, 0x0951, 0x0952, 0x0953, 0x0954, 0x0955));

  /** The header names its own total length, so the datagram must be exactly that long. */
  static final Signature KNXNET_IP = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      if (d.length < 6 || (d[0] & 0xff) != 0x06 || (d[1] & 0xff) != 0x10) {
        return Match.NONE;
      }
      // The service type sits at offset 2 and the total length at offset 4. A 6-byte header with a
      // 4-byte body must say 10.
      if (!KNX_SERVICES.contains(Bytes.u16(d, 2)) || Bytes.u16(d, 4) != d.length) {
        return Match.NONE;
      }
      return Match.of(Match.CERTAIN, "KNXnet/IP header 06 10, known service type, total length equals the data");
    }
  };

  /** ESP3: sync byte, then a header CRC over four bytes and a data CRC at the end. */
  static final Signature ENOCEAN = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      // The header CRC at offset 5 covers the two length bytes, the optional length and the packet
      // type. Seven bytes is the size with no data at all.
      if (d.length < 7 || (d[0] & 0xff) != 0x55
          || Bytes.crc8(d, 1, 4, 0x07) != (d[5] & 0xff)) {
        return Match.NONE;
      }
      int plen = Bytes.u16(d, 1), olen = d[3] & 0xff;
      // The total is a 6-byte header, then data, optional data and a 1-byte data CRC. With 7 data
      // and 7 optional bytes that is 21. The data CRC covers total - 7 bytes starting at offset 6.
      int total = 6 + plen + olen + 1;
      if (total != d.length || Bytes.crc8(d, 6, total - 7, 0x07) != (d[total - 1] & 0xff)) {
        return Match.NONE;
      }
      return Match.of(Match.CERTAIN, "ESP3 sync 0x55 with valid header and data CRC-8");
    }
  };

  // ---------------------------------------------------------------- Niagara Fox, OPC UA

  /** A Fox message opening with a plain-text "fox a " or "fox s " header. */
  static final Signature NIAGARA_FOX = new Signature() {
    public Match test(Capture c) {
      String head = Bytes.ascii(c.data, 0, 6);
      if ("fox a ".equals(head) || "fox s ".equals(head)) {
        return Match.of(85, "plain-text Fox message header");
      }
      return Match.NONE;
    }
  };

  private static final java.util.List<String> OPCUA_TYPES = java.util.Arrays.asList(
      "HEL", "ACK", "ERR", "RHE", "OPN", "MSG", "CLO");

  /** OPC UA messages: three-letter type, chunk letter, and a size that tiles the data. */
  static final Signature OPCUA = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      int i = 0, chunks = 0;
      boolean hello = false;
      while (i < d.length) {
        if (d.length - i < 8 || !OPCUA_TYPES.contains(Bytes.ascii(d, i, 3))) {
          return Match.NONE;
        }
        int chunk = d[i + 3] & 0xff;
        // Only three chunk-type bytes are accepted.
        if (chunk != 0x46 && chunk != 0x43 && chunk != 0x41) {
          return Match.NONE;
        }
        long size = Bytes.u32le(d, i + 4);
        // Size counts from the start of the chunk header, so it is at least 8. Once it fits within
        // the array length, the int casts below keep its value.
        if (size < 8 || i + size > d.length) {
          return Match.NONE;
        }
        if ("HEL".equals(Bytes.ascii(d, i, 3)) && Bytes.ascii(d, i, (int) size).contains("opc.tcp://")) {
          hello = true;
        }
        i += (int) size;
        chunks++;
      }
      if (chunks == 0) {
        return Match.NONE;
      }
      return hello
          ? Match.of(Match.CERTAIN, "OPC UA Hello with an opc.tcp:// endpoint")
          : Match.of(Match.STRONG, chunks + " OPC UA chunk(s) with matching sizes");
    }
  };

  // ---------------------------------------------------------------- MTConnect

  private static final java.util.regex.Pattern SHDR = java.util.regex.Pattern.compile(
      "^\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z?\\|[^|\\r\\n]+\\|.*");

  /** A complete XML document, or lines in SHDR form; a bare timestamp line is not enough. */
  static final Signature MTCONNECT = new Signature() {
    public Match test(Capture c) {
      String text = Bytes.ascii(c.data, 0, c.data.length);
      // The XML path needs valid UTF-8, the namespace, and one of the four document roots.
      if (Bytes.utf8OrNull(c.data, 0, c.data.length) != null && text.contains("urn:mtconnect.org")
          && (text.contains("<MTConnectStreams") || text.contains("<MTConnectDevices")
              || text.contains("<MTConnectAssets") || text.contains("<MTConnectError"))) {
        return Match.of(Match.CERTAIN, "MTConnect XML document in the urn:mtconnect.org namespace");
      }
      if (!Bytes.text(c.data, 0, c.data.length)) {
        return Match.NONE;
      }
      // Every non-blank line must match SHDR: a timestamp, '|', a key field with no '|', then '|'
      // and the rest. A bare timestamp lacks both separators and fails.
      String[] lines = text.split("\r?\n");
      int ok = 0;
      for (String line : lines) {
        if (line.isEmpty()) {
          continue;
        }
        if (SHDR.matcher(line).matches()) {
          ok++;
        } else {
          return Match.NONE;
        }
      }
      // Two or more matching lines score 80, and a single line scores 70.
      return ok == 0 ? Match.NONE : Match.of(ok >= 2 ? 80 : 70, ok + " SHDR line(s)");
    }
  };

  // ---------------------------------------------------------------- MQTT (plain), Sparkplug B

  /** One MQTT control packet: type, the flag nibble, and the extent of its body. */
  static final class MqttPacket {
    int type, flags, start, body, end;
  }

  /** Split the data into MQTT control packets, tiling it exactly. Returns null if it does not. */
  static java.util.List<MqttPacket> mqttPackets(byte[] d) {
    java.util.List<MqttPacket> packets = new java.util.ArrayList<>();
    int i = 0;
    while (i < d.length) {
      if (d.length - i < 2) {
        return null;
      }
      int type = (d[i] & 0xf0) >> 4, flags = d[i] & 0x0f;
      if (type == 0) {
        return null; // reserved
      }
      // Fixed flag values shared with MQTT 5: anything else in the flags means "not MQTT".
      if (type == 3) {
        // QoS is flag bits 1-2; the value 3 is not allowed.
        if (((flags >> 1) & 3) == 3) {
          return null; // PUBLISH with QoS 3
        }
      } else if (type == 6 || type == 8 || type == 10) {
        if (flags != 0x02) {
          return null; // PUBREL, SUBSCRIBE, UNSUBSCRIBE
        }
      } else if (flags != 0x00) {
        return null;
      }
      // The remaining length is a varint of 7 bits per byte, low group first, continued while bit
      // 0x80 is set, at most four bytes. For example 80 01 is 0 + 1 * 128 = 128. Four bytes top
      // out at 268,435,455, so the sum fits an int.
      int remaining = 0, mult = 1, j = i + 1;
      for (int bytes = 0; ; bytes++) {
        if (j >= d.length || bytes == 4) {
          return null;
        }
        int b = d[j++] & 0xff;
        remaining += (b & 0x7f) * mult;
        mult *= 128;
        if ((b & 0x80) == 0) {
          break;
        }
      }
      // The packet must end inside the data; its end becomes the next start, so accepted packets
      // tile the data with no gap.
      if (j + remaining > d.length) {
        return null;
      }
      MqttPacket p = new MqttPacket();
      p.type = type;
      p.flags = flags;
      p.start = i;
      p.body = j;
      p.end = j + remaining;
      if (!mqttBodyFits(d, p)) {
        return null;
      }
      packets.add(p);
      i = p.end;
    }
    // Empty data yields an empty list, not null; callers treat the two differently.
    return packets;
  }

  /** Whether the body is long enough for its packet type; a PUBLISH also needs a valid topic. */
  private static boolean mqttBodyFits(byte[] d, MqttPacket p) {
    int len = p.end - p.body;
    switch (p.type) {
      case 1: // CONNECT: protocol name, level, flags, keep-alive
        return len >= 10;
      case 2: // CONNACK
        return len >= 2;
      case 3: { // PUBLISH: a topic, then a packet id only when QoS > 0
        if (len < 2) return false;
        int topicLen = Bytes.u16(d, p.body);
        // Two length bytes, then the topic, then a 2-byte packet id only when the QoS bits are
        // non-zero. Topic "a/b" at QoS 1 needs 2 + 3 + 2 = 7 bytes.
        int need = 2 + topicLen + (((p.flags >> 1) & 3) > 0 ? 2 : 0);
        if (topicLen == 0 || need > len) return false;
        String topic = Bytes.utf8OrNull(d, p.body + 2, topicLen);
        // Wildcards are for subscriptions; a PUBLISH topic contains neither.
        return topic != null && topic.indexOf('#') < 0 && topic.indexOf('+') < 0;
      }
      case 4: case 5: case 6: case 7: case 11: // PUBACK..PUBCOMP, UNSUBACK: a packet id
        return len >= 2;
      case 8: case 10: // SUBSCRIBE, UNSUBSCRIBE: id plus at least one filter
        return len >= 5;
      case 9: // SUBACK: id plus at least one return code
        return len >= 3;
      case 12: case 13: // PINGREQ, PINGRESP: nothing at all
        return len == 0;
      // Any other type, such as 14 or 15, is accepted at any length.
      default:
        return true;
    }
  }

  /** A valid CONNECT: decodable name and a known protocol level. */
  static boolean mqttConnect(byte[] d, MqttPacket p) {
    // The 10-byte minimum matches mqttBodyFits, so the name-length read stays inside the body.
    if (p.type != 1 || p.end - p.body < 10) {
      return false;
    }
    int nameLen = Bytes.u16(d, p.body);
    String name = Bytes.ascii(d, p.body + 2, nameLen);
    // The level byte follows the name. If it lies beyond the array, -1 makes the check fail rather
    // than index out of range.
    int level = p.body + 2 + nameLen < d.length ? d[p.body + 2 + nameLen] & 0xff : -1;
    // "MQTT" with level 4 or 5, or "MQIsdp" with level 3; any other pairing is rejected.
    return ("MQTT".equals(name) && (level == 4 || level == 5))
        || ("MQIsdp".equals(name) && level == 3);
  }

  static String mqttTopic(byte[] d, MqttPacket p) {
    if (p.type != 3) {
      return null;
    }
    // Reads the topic length at the body start without checking it. This holds only for packets
    // from mqttPackets, whose mqttBodyFits already checked that the topic fits.
    return Bytes.utf8OrNull(d, p.body + 2, Bytes.u16(d, p.body));
  }

  /** MQTT control packets tiling the segment; a CONNECT among them scores highest. */
  static final Signature MQTT = new Signature() {
    public Match test(Capture c) {
      java.util.List<MqttPacket> packets = mqttPackets(c.data);
      if (packets == null || packets.isEmpty()) {
        return Match.NONE;
      }
      // A CONNECT anywhere in the list decides the match at once.
      boolean publish = false;
      for (MqttPacket p : packets) {
        if (mqttConnect(c.data, p)) {
          return Match.of(Match.CERTAIN, "MQTT CONNECT with protocol name and level");
        }
        publish |= p.type == 3;
      }
      if (packets.size() >= 2) {
        return Match.of(Match.STRONG, packets.size() + " MQTT packets tile the data exactly");
      }
      if (publish) {
        return Match.of(65, "one MQTT PUBLISH with a readable topic and exact length");
      }
      return Match.of(30, "one small MQTT control packet");
    }
  };

  /** A PUBLISH carrying a Sparkplug B topic: the namespace is distinctive enough to trust. */
  static final Signature SPARKPLUG_B = new Signature() {
    public Match test(Capture c) {
      java.util.List<MqttPacket> packets = mqttPackets(c.data);
      // An empty list passes this check but finds no topic, so it ends in NONE.
      if (packets == null) {
        return Match.NONE;
      }
      for (MqttPacket p : packets) {
        String topic = mqttTopic(c.data, p);
        if (topic != null && topic.startsWith("spBv1.0/")) {
          return Match.of(97, "MQTT PUBLISH on a Sparkplug B topic (spBv1.0/...)");
        }
      }
      return Match.NONE;
    }
  };

  // ---------------------------------------------------------------- BLE advertisements, BTHome

  /**
   * An advertisement is a sequence of AD structures {@code [length][type][value]} that must tile
   * the data exactly, with only zero padding after them. Returns the count, or -1.
   */
  static int adStructures(byte[] d) {
    int i = 0, count = 0;
    while (i < d.length) {
      // The length byte counts the type and value but not itself: 02 01 06 is one structure of
      // three bytes.
      int len = d[i] & 0xff;
      // The count so far is returned; data that is all zeros gives 0, which callers treat as no
      // advertisement.
      if (len == 0) {
        // Zero-length structures are padding, only ever at the end.
        for (int j = i; j < d.length; j++) {
          if (d[j] != 0) {
            return -1;
          }
        }
        break;
      }
      if (i + 1 + len > d.length) {
        return -1;
      }
      // Accepted types: 0x01-0x3d and 0xff (manufacturer specific data).
      int type = d[i + 1] & 0xff;
      if (!(type >= 0x01 && type <= 0x3d || type == 0xff)) {
        return -1;
      }
      i += 1 + len;
      count++;
    }
    return count;
  }

  /** Offset of the data in the first service-data record for UUID 0xFCD2 (BTHome), or -1. */
  static int bthomeOffset(byte[] d) {
    if (adStructures(d) <= 0) {
      return -1;
    }
    int i = 0;
    // adStructures has already checked the tiling, so every d[i + 1] read here stays inside the
    // data. The walk stops at the first zero padding byte.
    while (i < d.length && (d[i] & 0xff) != 0) {
      int len = d[i] & 0xff;
      // Service Data - 16-bit UUID: the two UUID bytes, little-endian, then the data.
      if ((d[i + 1] & 0xff) == 0x16 && len >= 4
          && (d[i + 2] & 0xff) == 0xd2 && (d[i + 3] & 0xff) == 0xfc) {
        return i + 4;
      }
      i += 1 + len;
    }
    return -1;
  }

  static final Signature BTHOME = new Signature() {
    public Match test(Capture c) {
      // Only captures with no destination host are taken as advertisements; BLE_GATT handles the
      // named ones.
      return c.destinationHost.isEmpty() && bthomeOffset(c.data) >= 0
          ? Match.of(Match.CERTAIN, "service data for UUID 0xFCD2 (BTHome)") : Match.NONE;
    }
  };

  /** Advertisements in general: AD structures tiling the data. */
  static final Signature BLE_ADV = new Signature() {
    public Match test(Capture c) {
      int structures = c.destinationHost.isEmpty() ? adStructures(c.data) : 0;
      return structures > 0
          ? Match.of(70, structures + " AD structure(s) tile the advertisement") : Match.NONE;
    }
  };

  // ---------------------------------------------------------------- SNMP, M-Bus

  /** Read a BER length at {@code i}; returns {length, bytes consumed} or null on malformed. */
  static int[] berLength(byte[] d, int i) {
    if (i >= d.length) {
      return null;
    }
    int first = d[i] & 0xff;
    if (first < 0x80) {
      return new int[] {first, 1};
    }
    int octets = first & 0x7f;
    // Zero following octets is the indefinite form. More than three is refused, which keeps the
    // value below 2^24 so it fits an int. The last length octet sits at i + octets, so it must lie
    // before the end: 82 01 2C gives {300, 3}.
    if (octets == 0 || octets > 3 || i + octets >= d.length) {
      return null; // indefinite length has no place in a datagram protocol
    }
    int len = 0;
    for (int k = 1; k <= octets; k++) {
      len = (len << 8) | (d[i + k] & 0xff);
    }
    return new int[] {len, 1 + octets};
  }

  /**
   * An SNMP datagram is one BER SEQUENCE spanning it exactly, version 0, 1 or 3, and for v3 a
   * header that is itself a SEQUENCE of the right shape. The whole length-prefixed structure must
   * be self-consistent all the way down for this to be accepted.
   */
  static final Signature SNMP = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      if (d.length < 10 || (d[0] & 0xff) != 0x30) {
        return Match.NONE;
      }
      int[] seq = berLength(d, 1);
      // The outer tag, its length bytes and the content must add up to the datagram exactly; a
      // trailing byte rejects it.
      if (seq == null || 1 + seq[1] + seq[0] != d.length) {
        return Match.NONE;
      }
      int i = 1 + seq[1];
      // The version is an INTEGER whose content is a single byte: 0 for v1, 1 for v2c, 3 for v3.
      if ((d[i] & 0xff) != 0x02 || (d[i + 1] & 0xff) != 1) {
        return Match.NONE;
      }
      int version = d[i + 2] & 0xff;
      i += 3;
      if (version == 3) {
        // SNMPv3 carries msgGlobalData next; it must be a SEQUENCE that ends inside the message.
        if (i >= d.length || (d[i] & 0xff) != 0x30) {
          return Match.NONE;
        }
        int[] hdr = berLength(d, i + 1);
        // msgGlobalData must end strictly before the datagram does, leaving room for the fields
        // after it.
        return hdr == null || i + 1 + hdr[1] + hdr[0] >= d.length
            ? Match.NONE : Match.of(85, "SNMPv3 message with a consistent header");
      }
      // Version 2 and anything above 3 are rejected here.
      if (version > 1 || i >= d.length || (d[i] & 0xff) != 0x04) {
        return Match.NONE;
      }
      int[] comm = berLength(d, i + 1);
      if (comm == null) {
        return Match.NONE;
      }
      // Skips the community string. If its length runs past the end, the bounds check below
      // rejects the datagram.
      i += 1 + comm[1] + comm[0];
      // The PDU must carry one of the context tags 0xa0 through 0xa8 and end exactly where the
      // datagram ends.
      if (i >= d.length || (d[i] & 0xff) < 0xa0 || (d[i] & 0xff) > 0xa8) {
        return Match.NONE;
      }
      int[] pdu = berLength(d, i + 1);
      if (pdu == null || i + 1 + pdu[1] + pdu[0] != d.length) {
        return Match.NONE;
      }
      return Match.of(Match.CERTAIN, "BER message spanning the datagram, SNMP version "
          + (version == 0 ? "1" : "2c") + ", community and PDU with consistent lengths");
    }
  };

  /**
   * M-Bus wired frames: a short frame {@code 0x10, C, A, CS, 0x16}, or a long frame
   * {@code 0x68, L, L, 0x68, ...payload..., CS, 0x16} with matching length bytes and a
   * modulo-256 checksum.
   */
  static final Signature MBUS = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      // A long frame is four header bytes, L payload bytes, a checksum and a stop byte, so it is L
      // + 6 bytes. The minimum, L = 3, is 9 bytes. The checksum is the payload sum modulo 256 at
      // offset 4 + L.
      if (d.length >= 9 && (d[0] & 0xff) == 0x68 && (d[3] & 0xff) == 0x68 && d[1] == d[2]) {
        int l = d[1] & 0xff;
        if (d.length == l + 6 && (d[d.length - 1] & 0xff) == 0x16) {
          int sum = 0;
          for (int i = 4; i < 4 + l; i++) {
            sum += d[i] & 0xff;
          }
          if ((sum & 0xff) == (d[4 + l] & 0xff)) {
            return Match.of(Match.CERTAIN, "M-Bus long frame with matching lengths and checksum");
          }
        }
        return Match.NONE;
      }
      // A short frame's checksum is C + A modulo 256.
      if (d.length == 5 && (d[0] & 0xff) == 0x10 && (d[4] & 0xff) == 0x16
          && ((((d[1] & 0xff) + (d[2] & 0xff)) & 0xff) == (d[3] & 0xff))) {
        return Match.of(70, "M-Bus short frame with matching checksum");
      }
      return Match.NONE;
    }
  };

  // ---------------------------------------------------------------- Serial-only formats

  private static final java.util.regex.Pattern WEIGH =
      java.util.regex.Pattern.compile("^(ST|US|OL),(GS|NT),\\s*[+-]?\\s*\\d+(\\.\\d+)?\\s*(kg|g|t|lb)\\s*$");

  static final Signature SERIAL_WEIGH = new Signature() {
    public Match test(Capture c) {
      return lines(c.data, WEIGH, 75, "weighing indicator line(s)");
    }
  };

  /** NMEA 0183 sentences with a valid checksum. */
  static boolean nmeaValid(String line) {
    // The limits are 9 to 90 characters, counting the leading '$' or '!'.
    if (line.length() < 9 || line.length() > 90 || (line.charAt(0) != '$' && line.charAt(0) != '!')) {
      return false;
    }
    int star = line.lastIndexOf('*'), comma = line.indexOf(',');
    // The '*' must be followed by exactly two hex digits. The first comma at index 4 to 8 allows
    // an address field of 3 to 7 upper-case letters or digits.
    if (star != line.length() - 3 || comma < 4 || comma > 8) {
      return false;
    }
    for (int i = 1; i < comma; i++) {
      char ch = line.charAt(i);
      if ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
        return false;
      }
    }
    int sum = 0;
    // The checksum is the XOR of every character between the start character and the '*'.
    for (int i = 1; i < star; i++) {
      sum ^= line.charAt(i);
    }
    try {
      return sum == Integer.parseInt(line.substring(star + 1), 16);
    } catch (NumberFormatException e) {
      return false;
    }
  }

  static final Signature NMEA_0183 = new Signature() {
    public Match test(Capture c) {
      if (!Bytes.text(c.data, 0, c.data.length)) {
        return Match.NONE;
      }
      int ok = 0;
      for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n")) {
        String line = raw.trim();
        if (line.isEmpty()) {
          continue;
        }
        if (nmeaValid(line)) {
          ok++;
        } else {
          return Match.NONE;
        }
      }
      return ok == 0 ? Match.NONE : Match.of(Match.CERTAIN, ok + " NMEA sentence(s) with valid checksums");
    }
  };

  // ---------------------------------------------------------------- ADS-B, MAVLink

  private static final java.util.regex.Pattern AVR =
      java.util.regex.Pattern.compile("^\\*([0-9A-Fa-f]{14}|[0-9A-Fa-f]{28});$");

  /** AVR-format Mode S frames whose downlink format 17/18 extended squitters pass their CRC-24. */
  static final Signature ADSB = new Signature() {
    public Match test(Capture c) {
      if (!Bytes.text(c.data, 0, c.data.length)) {
        return Match.NONE;
      }
      int valid = 0, lines = 0;
      for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n")) {
        String line = raw.trim();
        if (line.isEmpty()) {
          continue;
        }
        if (!AVR.matcher(line).matches()) {
          return Match.NONE;
        }
        lines++;
        byte[] m = Bytes.unhex(line.substring(1, line.length() - 1));
        int df = (m[0] & 0xff) >> 3;
        // Only 14-byte messages with downlink format 17 or 18 are checked. Short lines and other
        // formats still count as lines, scoring 40 if nothing is checked.
        if (m.length != 14 || (df != 17 && df != 18)) {
          continue;
        }
        // Extended squitters carry plain parity, so a valid one leaves a zero remainder.
        if (Bytes.modeSRemainder(m) == 0) {
          valid++;
        }
      }
      if (valid > 0) {
        return Match.of(Match.CERTAIN, valid + " Mode S extended squitter(s) with valid CRC-24");
      }
      return lines > 0 ? Match.of(Match.WEAK, "AVR lines without a checkable CRC") : Match.NONE;
    }
  };

  /** MAVLink v1/v2 frames tiling the data; a frame with the right check value scores highest. */
  static final Signature MAVLINK = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      int i = 0, frames = 0;
      while (i < d.length) {
        int magic = d[i] & 0xff;
        // Eight bytes are required before the length and flags are read, so a short tail rejects
        // the whole buffer.
        if (d.length - i < 8) {
          return Match.NONE;
        }
        int need, payload = d[i + 1] & 0xff;
        if (magic == 0xfd) {
          int flags = d[i + 2] & 0xff;
          if ((flags & 0xfe) != 0) {
            return Match.NONE; // undefined incompatible flags
          }
          // A v2 frame has a 10-byte header, the payload and a 2-byte checksum, plus a 13-byte
          // signature when incompatible-flag bit 0 is set. A 9-byte payload takes 21 bytes, or 34
          // when signed; a v1 frame with the same payload takes 6 + 9 + 2 = 17.
          need = 10 + payload + 2 + ((flags & 1) != 0 ? 13 : 0);
        } else if (magic == 0xfe) {
          need = 6 + payload + 2;
        } else {
          return Match.NONE;
        }
        if (i + need > d.length) {
          return Match.NONE;
        }
        i += need;
        frames++;
      }
      // The checksum needs the message's CRC_EXTRA, which is table-driven per message id; a
      // frame whose id is not known still gets the tiling and the length agreement.
      for (i = 0; i < d.length; ) {
        int magic = d[i] & 0xff;
        if (AirParsers.Mavlink.checked(d, i)) {
          return Match.of(90, "MAVLink frame with the right check value for its message");
        }
        // This must compute the same frame size as the first loop. That loop already proved the
        // frames tile the data, so i always lands on a frame start here.
        i += (magic == 0xfd ? 10 + (d[i + 1] & 0xff) + 2 + ((d[i + 2] & 1) != 0 ? 13 : 0)
            : 6 + (d[i + 1] & 0xff) + 2);
      }
      if (frames >= 3) {
        return Match.of(65, frames + " MAVLink frames tile the data");
      }
      return frames > 0 ? Match.of(Match.WEAK, "MAVLink start byte and length agree (CRC not checkable)") : Match.NONE;
    }
  };

  // ---------------------------------------------------------------- Bluetooth LE, DALI

  /**
   * A value read from a connected BLE device: the destination host names the service and the
   * characteristic, separated by '/', and BleGattParser decides whether they are standard ones.
   */
  static final Signature BLE_GATT = new Signature() {
    public Match test(Capture c) {
      // The slash must follow at least one character; a leading '/' does not count.
      return c.link == Link.BLE && c.destinationHost.indexOf('/') > 0
          && BleGattParser.standard(c.destinationHost)
          ? Match.of(Match.CERTAIN, "a value read from a connected Bluetooth LE device, named by its "
              + "service and characteristic")
          : Match.NONE;
    }
  };

  /**
   * DALI answers in a single byte; nothing about eight bits identifies a protocol. The only
   * thing worth saying is that a two-byte segment has the shape a DALI forward frame has, and
   * that is weak evidence.
   */
  static final Signature DALI = new Signature() {
    public Match test(Capture c) {
      return c.data.length == 2 ? Match.of(Match.WEAK, "a two-byte piece, as a DALI forward frame is")
          : Match.NONE;
    }
  };

  // ---------------------------------------------------------------- JCI N2, LonWorks

  /**
   * Every carriage-return-separated line must pass the N2 line check; a command line (starting
   * with '>') scores higher than an answer line.
   */
  static final Signature JCI_N2 = new Signature() {
    public Match test(Capture c) {
      if (!Bytes.text(c.data, 0, c.data.length)) {
        return Match.NONE;
      }
      int valid = 0, replies = 0;
      for (String raw : Bytes.ascii(c.data, 0, c.data.length).split("\r")) {
        String line = raw.trim();
        if (line.isEmpty()) {
          continue;
        }
        if (!BuildingParsers.N2.line(line)) {
          return Match.NONE;
        }
        // Lines are split on CR alone. An answer line shorter than five characters passes the
        // check but counts toward neither total, so data with only such lines gives NONE.
        valid += line.charAt(0) == '>' ? 1 : 0;
        replies += line.charAt(0) != '>' && line.length() >= 5 ? 1 : 0;
      }
      return valid > 0 ? Match.of(Match.STRONG, "N2 command line with a matching check")
          : replies > 0 ? Match.of(Match.ACCEPT, "N2 answer line with a matching check") : Match.NONE;
    }
  };

  /** LonWorks over IP: the length field spans the whole data packet. */
  static final Signature LON = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      // The total length at offset 0 must equal the datagram, bytes 2 and 3 must be 1, and the
      // header size implied by byte 4 must fit.
      return d.length >= 26 && Bytes.u16(d, 0) == d.length && d[2] == 1 && d[3] == 1
          && 20 + (d[4] & 0xff) * 4 + 5 <= d.length
          ? Match.of(65, "LonWorks over IP data packet whose length field fits") : Match.NONE;
    }
  };

  /**
   * The PGN of a 29-bit CAN id: data page bits, PDU format, and the PDU-specific byte when the
   * format is PDU 2 (240 and up).
   */
  static int pgn(int id) {
    // Bits 24-25 give the data page, 16-23 the PDU format and 8-15 the PDU-specific byte; priority
    // bits above are dropped. Below 240 the PDU-specific byte is a destination address, so it is
    // left out. For example 0x0CF00400 gives 0xF004 = 61444, and 0x18EAFF00 gives 0xEA00.
    int pf = (id >> 16) & 0xff, ps = (id >> 8) & 0xff, dp = (id >> 24) & 3;
    return (dp << 16) | (pf << 8) | (pf >= 240 ? ps : 0);
  }

  /** J1939 PGNs this signature accepts. */
  static final java.util.Set<Integer> J1939_PGNS = new java.util.HashSet<>(java.util.Arrays.asList(
      61441, 61442, 61443, 61444, 61445, 64965, 64777, 65093, 65096, 65097,
      65110, 65132, 65217, 65226, 65227, 65248, 65253, 65257, 65259, 65260,
      65262, 65263, 65265, 65266, 65269, 65270, 65271, 65276));

  /** NMEA 2000 PGNs (marine network). */
  static final java.util.Set<Integer> NMEA2000_PGNS = new java.util.HashSet<>(java.util.Arrays.asList(
      126464, 126992, 126993, 126996, 127245, 127250, 127251, 127257, 127258, 127488,
      127489, 127505, 127506, 127508, 128259, 128267, 128275, 129025, 129026, 129029,
      129038, 129039, 129283, 129284, 129539, 129540, 130306, 130310, 130311, 130312,
      130316));

  /**
   * Network PGNs that J1939 and NMEA 2000 share: acknowledgment, request, the transport protocol
   * and address claim.
   */
  static final java.util.Set<Integer> SHARED_CAN_PGNS = new java.util.HashSet<>(java.util.Arrays.asList(
      0xE800, 0xEA00, 0xEB00, 0xEC00, 0xEE00));

  static final Signature J1939 = new Signature() {
    public Match test(Capture c) {
      // Only 29-bit ids with at most eight data bytes are considered. A shared PGN alone scores 40
      // in both J1939 and NMEA_2000, so neither one wins on it.
      if (!c.canExtended || c.canId == null || c.data.length > 8) {
        return Match.NONE;
      }
      int pgn = pgn(c.canId);
      if (J1939_PGNS.contains(pgn)) {
        return Match.of(75, "29-bit CAN id with J1939 PGN " + pgn);
      }
      if (SHARED_CAN_PGNS.contains(pgn)) {
        return Match.of(Match.WEAK, "29-bit CAN id with network PGN " + pgn + " (J1939 and NMEA 2000 both use it)");
      }
      return Match.NONE;
    }
  };

  static final Signature NMEA_2000 = new Signature() {
    public Match test(Capture c) {
      if (!c.canExtended || c.canId == null || c.data.length > 8) {
        return Match.NONE;
      }
      int pgn = pgn(c.canId);
      if (NMEA2000_PGNS.contains(pgn)) {
        return Match.of(75, "29-bit CAN id with marine PGN " + pgn);
      }
      if (SHARED_CAN_PGNS.contains(pgn)) {
        return Match.of(Match.WEAK, "29-bit CAN id with network PGN " + pgn + " (J1939 and NMEA 2000 both use it)");
      }
      return Match.NONE;
    }
  };

  // ---------------------------------------------------------------- OBD-II / ELM327

  /**
   * An ELM327 reply line: an optional "SEARCHING..." prefix, an optional 7E8-7EF header, then a
   * service response byte (0x41-0x4A) followed by payload bytes.
   */
  private static final java.util.regex.Pattern ELM_REPLY =
      java.util.regex.Pattern.compile("^(SEARCHING\\.\\.\\.)?\\s*"
          + "(7E[89A-F]\\s+)?([0-9A-F]{2}\\s?)*4[1-9A]\\s?([0-9A-F]{2}\\s?)+$");

  static final Signature OBD2 = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      // On a CAN link only eight-byte frames on the standard diagnostic ids 0x7DF-0x7EF count.
      if (c.link == Link.CAN) {
        if (c.canExtended || c.canId == null || d.length != 8) {
          return Match.NONE;
        }
        int id = c.canId;
        // The functional request id is 0x7DF, physical requests use 0x7E0-0x7E7 and replies use
        // 0x7E8-0x7EF.
        boolean request = id == 0x7df || (id >= 0x7e0 && id <= 0x7e7);
        boolean reply = id >= 0x7e8 && id <= 0x7ef;
        if (!request && !reply) {
          return Match.NONE;
        }
        // The high nibble of the first byte is the ISO-TP frame kind: 0 is a single frame, and 1
        // to 3 are the multi-frame kinds.
        int pci = (d[0] & 0xf0) >> 4;
        if (pci == 0) {
          // Single frame: a length of 1-7 and a known request or response service.
          int len = d[0] & 0xf, service = d[1] & 0xff;
          // Reply services are request services plus 0x40, with 0x7f as the negative response.
          boolean ok = len >= 1 && len <= 7
              && (request ? (service >= 0x01 && service <= 0x0a || service == 0x22 || service == 0x19)
                          : (service >= 0x41 && service <= 0x4a || service == 0x7f
                              || service == 0x62 || service == 0x59));
          return ok ? Match.of(85, "OBD-II " + (request ? "request" : "reply")
              + " single frame on a diagnostic CAN id") : Match.NONE;
        }
        return pci <= 3 ? Match.of(Match.ACCEPT, "ISO-TP multi-frame on a diagnostic CAN id") : Match.NONE;
      }
      if (!Bytes.text(d, 0, d.length)) {
        return Match.NONE;
      }
      String text = Bytes.ascii(d, 0, d.length);
      if (text.contains("ELM327")) {
        return Match.of(90, "ELM327 adapter banner");
      }
      // Prompts are removed before the lines are matched, and their presence raises the score
      // below. Lines are upper-cased, so lower-case hex also matches.
      String stripped = text.replace(">", "").trim();
      if (stripped.isEmpty()) {
        return Match.NONE;
      }
      for (String raw : stripped.split("\r\n|\r|\n")) {
        if (raw.trim().isEmpty()) {
          continue;
        }
        // Every non-blank line must be a reply line.
        if (!ELM_REPLY.matcher(raw.trim().toUpperCase()).matches()) {
          return Match.NONE;
        }
      }
      return text.contains(">") ? Match.of(65, "ELM327 reply lines ending with the prompt")
          : Match.of(Match.WEAK, "hex reply lines in OBD-II form");
    }
  };

  // ---------------------------------------------------------------- TLS / DTLS

  /**
   * TLS record structure. The content types (20-24), version values (0x0300-0x0304) and length
   * bounds make a false positive from other bytes unlikely; the best scores need the records to
   * tile the segment exactly, which payload bytes will not do by accident across several records.
   */
  static final Signature TLS = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      int i = 0, records = 0;
      boolean hello = false, partial = false;
      while (i < d.length) {
        if (d.length - i < 5) {
          return Match.NONE;
        }
        int type = d[i] & 0xff;
        int version = Bytes.u16(d, i + 1);
        int length = Bytes.u16(d, i + 3);
        // Records must have type 20-24, version 0x0300-0x0304 and a length from 1 to 0x4800. One
        // out-of-range header rejects the whole segment.
        if (type < 20 || type > 24 || version < 0x0300 || version > 0x0304 || length == 0 || length > 0x4800) {
          return Match.NONE;
        }
        // A ClientHello is handshake type 1 as the first body byte of the first record. It wins
        // even when that record runs past the segment.
        if (type == 22 && records == 0 && i + 5 < d.length && (d[i + 5] & 0xff) == 1) {
          hello = true;
        }
        records++;
        // A record that runs past the end still counts, but it stops the walk and caps the score
        // at 40 unless a ClientHello was seen.
        if (i + 5 + length > d.length) {
          partial = true;
          break; // remaining records may continue past this segment
        }
        i += 5 + length;
      }
      if (records == 0) {
        return Match.NONE;
      }
      if (hello) {
        return Match.of(Match.CERTAIN, "TLS handshake record starting with a ClientHello");
      }
      if (records >= 2 && !partial) {
        return Match.of(85, records + " TLS records tile the data");
      }
      return records == 1 && !partial
          ? Match.of(70, "one TLS record with an exact length")
          : Match.of(Match.WEAK, "TLS record header continuing past this segment");
    }
  };

  /** DTLS records inside a UDP datagram tile the datagram and carry a plausible type and version. */
  static final Signature DTLS = new Signature() {
    public Match test(Capture c) {
      byte[] d = c.data;
      int i = 0, records = 0;
      while (i < d.length) {
        // A DTLS header is 13 bytes: type, version, a 2-byte epoch, a 6-byte sequence number and
        // the length at +11. A 100-byte record takes 113 bytes.
        if (d.length - i < 13) {
          return Match.NONE;
        }
        int type = d[i] & 0xff;
        int version = Bytes.u16(d, i + 1);
        int length = Bytes.u16(d, i + 11);
        // Only the two DTLS version values are accepted. A zero-length record is allowed as long
        // as the records tile the datagram.
        if (type < 20 || type > 25 || (version != 0xfeff && version != 0xfefd) || i + 13 + length > d.length) {
          return Match.NONE;
        }
        i += 13 + length;
        records++;
      }
      return records == 0 ? Match.NONE : Match.of(90, records + " DTLS record(s) tile the datagram");
    }
  };

  // ---------------------------------------------------------------- helpers

  /** Every non-blank line must match the pattern; at least one line must be present. */
  private static Match lines(byte[] d, java.util.regex.Pattern pattern, int confidence, String what) {
    if (!Bytes.text(d, 0, d.length)) {
      return Match.NONE;
    }
    int ok = 0;
    for (String raw : Bytes.ascii(d, 0, d.length).split("\r?\n")) {
      String line = raw.trim();
      if (line.isEmpty()) {
        continue;
      }
      // One line that does not match rejects the whole capture, and blank-only text gives NONE.
      if (pattern.matcher(raw).matches()) {
        ok++;
      } else {
        return Match.NONE;
      }
    }
    return ok == 0 ? Match.NONE : Match.of(confidence, ok + " " + what);
  }
}
