/*
 * Turns captured Modbus octets, either a TCP stream of MBAP-framed PDUs or a single RTU frame,
 * into common records. parse splits the framing and hands each PDU to pdu, which sorts it by
 * function code and data length into a read, a write, an exception, an identification exchange or
 * a generic record. Requests are paired with replies through the per-flow conversation map from
 * the context. A request is stored there and removed when a matching reply, confirmation or
 * exception arrives, so reply values can be numbered from the request's start address. Each record
 * built from a PDU passes through device, which names the device and adds the function and, under
 * TCP, the transaction.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ModbusParser implements ProtocolParser {
  /**
   * Selects the framing, the key that pairs requests with replies, the direction test for replies
   * and how the device is named.
   */
  private final boolean tcp;

  private ModbusParser(boolean tcp) {
    this.tcp = tcp;
  }

  static ModbusParser tcp() {
    return new ModbusParser(true);
  }

  static ModbusParser rtu() {
    return new ModbusParser(false);
  }

  @Override
  public Protocol protocol() {
    return tcp ? Protocol.MODBUS_TCP : Protocol.MODBUS_RTU;
  }

  @Override
  public String version() {
    return "1";
  }

  /** A request waiting for its reply: what to ask for, and who asked. */
  private static final class Request {
    int function;
    int start;
    int quantity;
    /**
     * Source of the capture that carried the request; under TCP a PDU from this same source is not
     * taken as its reply.
     */
    String requester;
  }

  @Override
  public List<CommonRecord> parse(Capture c, ParseContext context) {
    byte[] d = c.data;
    List<CommonRecord> out = new ArrayList<>();
    // The map lives across captures of the same flow, so a request seen in one capture can be
    // answered in a later one.
    Map<String, Object> memory = context.conversation(protocol(), c.flowKey());

    if (!tcp) {
      // Slave address, PDU, 2 octets of CRC.
      if (d.length < 4) {
        return Collections.singletonList(
            unreadable("frame shorter than 4 octets"));
      }
      // The PDU runs from octet 1 up to the two trailing CRC octets; an 8-octet frame gives a
      // 5-octet PDU. RTU has no transaction, hence -1.
      out.addAll(pdu(c, memory, -1, d[0] & 0xFF, d, 1, d.length - 3));
      return out;
    }

    // MBAP: transaction(2) protocol(2) length(2) unit, the rest is the PDU.
    int pos = 0;
    while (pos < d.length) {
      // Eight octets are the seven of the MBAP header plus a function code, and the protocol
      // identifier must be 0. On failure the rest of the data is given up, but records already
      // parsed are kept.
      if (d.length - pos < 8 || Bytes.u16(d, pos + 2) != 0) {
        out.add(unreadable("data does not start with an MBAP header at offset " + pos));
        break;
      }
      // The length counts the unit and the PDU, so a frame takes 6 + length octets; length 6 means
      // a unit plus a 5-octet PDU, and the next frame starts 12 octets on.
      int length = Bytes.u16(d, pos + 4);
      if (length < 2 || pos + 6 + length > d.length) {
        out.add(unreadable("MBAP length " + length + " runs past the data"));
        break;
      }
      out.addAll(pdu(c, memory, Bytes.u16(d, pos), d[pos + 6] & 0xFF, d, pos + 7, length - 1));
      pos += 6 + length;
    }
    return out;
  }

  /** One PDU. Requests are remembered per transaction (TCP) or per unit (RTU)
   * until they are answered. */
  private List<CommonRecord> pdu(Capture c, Map<String, Object> memory, int transaction, int unit,
      byte[] d, int off, int n) {
    int function = d[off] & 0xFF;
    off++;
    n--;
    // TCP pairs by transaction id, RTU by slave address, so under RTU a new request to the same
    // unit replaces an unanswered one.
    String requestKey = tcp ? "t" + transaction : "u" + unit;
    Request pending = (Request) memory.get(requestKey);
    String where = c.source();

    // The high bit marks an exception. The code is the first data octet, or 0 when there is none,
    // and any pending request under this key is dropped.
    if (function >= 0x80) { // exception reply
      int code = n >= 1 ? d[off] & 0xFF : 0;
      CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
      // Codes past the table, or with an empty entry, are shown as "code N".
      r.message = "exception reply to " + functionName(function - 0x80) + ": "
          + (code < EXCEPTIONS.length && !EXCEPTIONS[code].isEmpty() ? EXCEPTIONS[code]
              : "code " + code);
      memory.remove(requestKey);
      return one(device(r, c, unit, true, function, transaction));
    }

    // A PDU with the outstanding function answers the pending request; under
    // TCP it must also come from the other end than the request did.
    boolean replyToPending = pending != null && pending.function == function
        && (!tcp || !where.equals(pending.requester));

    // After the function octet has been consumed, off points at the data and n counts only data
    // octets.
    if (function >= 1 && function <= 4) {
      // A request is the start address and quantity - four octets after the function.
      boolean requestShape = n == 4;
      // A reply's first octet is a byte count equal to the octets after it; two registers give 04
      // plus four octets, so n is 5.
      boolean replyShape = n >= 1 && (d[off] & 0xFF) == n - 1;
      // Four data octets starting with 03 fit both shapes. A matching pending request makes it a
      // reply; without one, the request reading below wins.
      if (replyToPending && replyShape) {
        memory.remove(requestKey);
        return readings(c, unit, function, transaction, pending, d, off + 1, n - 1);
      }
      if (requestShape) {
        Request q = new Request();
        q.function = function;
        q.start = Bytes.u16(d, off);
        q.quantity = Bytes.u16(d, off + 2);
        q.requester = where;
        memory.put(requestKey, q);
        CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
        r.message = "read " + q.quantity + " " + table(function)
            + (q.quantity == 1 ? "" : "s") + " from address " + q.start + " (unit " + unit + ")";
        r.detail("start address", q.start);
        r.detail("quantity", q.quantity);
        return one(device(r, c, unit, false, function, transaction));
      }
      // Only reached when the request was not pending, so the values cannot be tied to addresses
      // and are kept as hex.
      if (replyShape) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        r.message =
            "read reply with " + (n - 1) + " data octets; the request that names the start"
                + " address was not seen";
        r.detail("data", Bytes.hex(d, off + 1, n - 1));
        return one(device(r, c, unit, true, function, transaction));
      }
      return one(device(unreadable(functionName(function) + " with " + n
          + " data octets does not fit"), c, unit, false, function, transaction));
    }

    if (function == 0x05 || function == 0x06 || function == 0x0F || function == 0x10) {
      // -1 marks a PDU too short to hold an address.
      int address = n >= 2 ? Bytes.u16(d, off) : -1;
      // A multiple write of exactly address and quantity is the server's confirmation.
      if (replyToPending || (n == 4 && function >= 0x0F)) {
        memory.remove(requestKey);
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        r.message = "confirmation of " + functionName(function) + " at address " + address;
        return one(device(r, c, unit, true, function, transaction));
      }
      // Any other write is a command, recorded with what it sets.
      Request q = new Request();
      q.function = function;
      q.start = address;
      q.requester = where;
      memory.put(requestKey, q);
      CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
      r.message = "write by another master: " + functionName(function) + " at address " + address;
      if (function == 0x06 && n >= 4) {
        r.detail("value written", Bytes.u16(d, off + 2));
      } else if (function == 0x05 && n >= 4) {
        // Only 0xFF00 reads as on; any other value is reported as off.
        r.detail("value written", Bytes.u16(d, off + 2) == 0xFF00 ? "on" : "off");
      }
      return one(device(r, c, unit, false, function, transaction));
    }

    // Only MEI type 0x0E is handled here. The request is three data octets; other 0x2B forms, and
    // replies whose objects do not fit, fall through to the generic record.
    if (function == 0x2B && n >= 1 && (d[off] & 0xFF) == 0x0E) {
      if (n == 3) { // MEI type, read code and object id - the request
        CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
        // Read codes 1 to 3 name a category; any other value is shown as a single-object read.
        r.message = "read device identification (" + (d[off + 1] == 1 ? "basic"
            : d[off + 1] == 2 ? "regular" : d[off + 1] == 3 ? "extended" : "one object")
            + ", unit " + unit + ")";
        return one(device(r, c, unit, false, function, transaction));
      }
      Map<Integer, String> objects = deviceIdObjects(d, off, n);
      if (objects != null) {
        return one(device(identification(objects), c, unit, true, function, transaction));
      }
    }

    // Any other function lands here with its data in hex. fromServer is false, so under TCP the
    // device is named after the destination host.
    CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
    r.message = functionName(function);
    r.detail("data", Bytes.hex(d, off, n));
    return one(device(r, c, unit, false, function, transaction));
  }

  /**
   * Indexed by exception code; an empty entry means the code has no name here.
   */
  private static final String[] EXCEPTIONS = {"", "illegal function", "illegal data address",
      "illegal data value", "server device failure", "acknowledge", "server device busy", "",
      "memory parity error", "", "gateway path unavailable", "gateway target device failed to respond"};

  /**
   * Indexed by object id, 0 to 6.
   */
  static final String[] OBJECT_NAMES =
      {"vendor", "product code", "revision", "vendor url", "product name", "model",
          "user application name"};

  /** The objects of a read-device-identification reply, or null when they do
   * not fit the PDU. */
  static Map<Integer, String> deviceIdObjects(byte[] d, int off, int n) {
    // The object count sits at the sixth data octet, and objects follow as id, length and value.
    if (n < 6) {
      return null;
    }
    int count = d[off + 5] & 0xFF;
    int p = off + 6;
    int end = off + n;
    Map<Integer, String> out = new TreeMap<>();
    // Any object that runs past the PDU rejects the whole reply. The TreeMap keeps ids in order,
    // and a repeated id keeps its last value.
    for (int i = 0; i < count; i++) {
      if (p + 2 > end) {
        return null;
      }
      int id = d[p] & 0xFF;
      int len = d[p + 1] & 0xFF;
      if (p + 2 + len > end) {
        return null;
      }
      // ISO-8859-1 maps each octet to one character, so no input fails to decode.
      out.put(id, new String(d, p + 2, len, StandardCharsets.ISO_8859_1).trim());
      p += 2 + len;
    }
    return out;
  }

  /** The presence record of a read-device-identification reply. */
  static CommonRecord identification(Map<Integer, String> objects) {
    CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
    r.message = "device identification";
    // Object 6 becomes the reported device name, or an empty string when absent.
    r.deviceReported = objects.containsKey(6) ? objects.get(6) : "";
    for (Map.Entry<Integer, String> e : objects.entrySet()) {
      if (e.getKey() < OBJECT_NAMES.length) {
        r.detail(OBJECT_NAMES[e.getKey()], e.getValue());
      } else {
        r.detail("object " + e.getKey(), e.getValue());
      }
    }
    return r;
  }

  private List<CommonRecord> readings(Capture c, int unit, int function, int transaction, Request q,
      byte[] d, int off, int count) {
    List<CommonRecord> all = new ArrayList<>();
    // Functions 3 and 4 return 16-bit registers; 1 and 2 return packed bits.
    if (function >= 3) {
      // Register i/2 gets address start + i/2; start 100 with four octets gives registers 100 and
      // 101. An odd last octet is ignored.
      for (int i = 0; i + 1 < count; i += 2) {
        int word = Bytes.u16(d, off + i);
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        // Each register is reported as its raw word.
        r.point = table(function) + " " + (q.start + i / 2);
        r.value = CommonValue.number(word, "");
        r.detail("raw word", String.format("0x%04X", word));
        r.detail("profile", "none: Modbus carries no name, unit, scale or word order");
        all.add(device(r, c, unit, true, function, transaction));
      }
      // The same octets are also offered to the SunSpec reader, and any records it returns are
      // added after the raw words.
      List<CommonRecord> named = EnergyBinParsers.SunSpec.read(d, off, count);
      if (named != null) {
        for (CommonRecord r : named) {
          r.detail("read as", "SunSpec block at " + table(function) + " " + q.start);
          all.add(device(r, c, unit, true, function, transaction));
        }
      }
    } else {
      // Bits are taken lowest first within each octet, up to the requested quantity or the octets
      // present. With quantity 10, bit 9 is bit 1 of the second octet.
      for (int i = 0; i < q.quantity && i / 8 < count; i++) {
        boolean on = (d[off + i / 8] >> (i % 8) & 1) != 0;
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = table(function) + " " + (q.start + i);
        r.value = CommonValue.onOff(on, null);
        all.add(device(r, c, unit, true, function, transaction));
      }
    }
    // A reply whose byte count is 0 still yields one record.
    if (all.isEmpty()) {
      CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
      r.message = "read reply without values";
      all.add(device(r, c, unit, true, function, transaction));
    }
    return all;
  }

  private static List<CommonRecord> one(CommonRecord r) {
    List<CommonRecord> out = new ArrayList<>(1);
    out.add(r);
    return out;
  }

  /** Names the device: under TCP the server end of the flow and the unit,
   * under RTU the source and the slave address. */
  private CommonRecord device(CommonRecord r, Capture c, int unit, boolean fromServer, int function,
      int transaction) {
    // Under TCP the server is the source when the PDU came from it, otherwise the destination;
    // under RTU it is always the source host.
    String server = tcp ? (fromServer ? c.sourceHost : c.destinationHost) : c.sourceHost;
    r.device = tcp ? server + " unit " + unit : c.sourceHost + " slave " + unit;
    // The address is the capture source, whichever end the device is.
    r.address = c.source();
    // Masking with 0x7F drops the exception bit, so exception replies name the function they
    // answer.
    r.detail("function", functionName(function & 0x7F));
    if (tcp) {
      r.detail("transaction", transaction);
    }
    return r;
  }

  private static CommonRecord unreadable(String why) {
    CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
    r.message = why;
    return r;
  }

  /**
   * Called only with read functions 1 to 4, so the default stands for 4.
   */
  static String table(int function) {
    switch (function) {
      case 0x01:
        return "coil";
      case 0x02:
        return "discrete input";
      case 0x03:
        return "holding register";
      default:
        return "input register";
    }
  }

  static String functionName(int function) {
    switch (function) {
      case 0x01:
        return "read coils";
      case 0x02:
        return "read discrete inputs";
      case 0x03:
        return "read holding registers";
      case 0x04:
        return "read input registers";
      case 0x05:
        return "write single coil";
      case 0x06:
        return "write single register";
      case 0x07:
        return "read exception status";
      case 0x08:
        return "diagnostics";
      case 0x0B:
        return "get comm event counter";
      case 0x0C:
        return "get comm event log";
      case 0x0F:
        return "write multiple coils";
      case 0x10:
        return "write multiple registers";
      case 0x11:
        return "report server id";
      case 0x14:
        return "read file record";
      case 0x15:
        return "write file record";
      case 0x16:
        return "mask write register";
      case 0x17:
        return "read/write multiple registers";
      case 0x18:
        return "read FIFO queue";
      case 0x2B:
        return "encapsulated interface (device identification)";
      default:
        return "function " + function;
    }
  }
}
