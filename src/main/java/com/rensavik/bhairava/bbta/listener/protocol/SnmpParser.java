package com.rensavik.bhairava.bbta.listener.protocol;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SNMP in plain form. The message is BER: nested TLV elements of universal types. One value per requested name arrives as a
 * variable binding of a name, a type and a value; names and units are in the device's MIB, which is not on the wire, so they
 * are not invented. An SNMPv3 message with privacy carries its PDU encrypted, so it is reported as not readable rather than
 * half-read.
 */
final class SnmpParser implements ProtocolParser {

  @Override
  public Protocol protocol() {
    return Protocol.SNMP;
  }

  @Override
  public String version() {
    return "1";
  }

  /** One BER element: tag, where its value starts, how long it is. */
  static final class Tlv {

    /**
     * Only single-byte tags are read, so the value starts right after the tag and the length
     * bytes.
     */
    int tag;

    int start;
    int length;

    /**
     * Exclusive end offset of the value.
     */
    int end() {
      return start + length;
    }
  }

  /** Sequential reader over BER elements between two offsets. */
  static final class Reader {

    final byte[] d;
    int pos;

    final int limit;

    Reader(final byte[] d, final int pos, final int limit) {
      this.d = d;
      this.pos = pos;
      this.limit = limit;
    }

    boolean more() {
      return pos < limit;
    }

    /** The next element, whatever it is. */
    Tlv next() {
      // A tag and at least one length byte must fit before the length is decoded.
      if (pos + 2 > limit)
        throw new IllegalArgumentException("BER element cut short at " + pos);
      final Tlv t = new Tlv();
      t.tag = d[pos] & 0xFF;
      // The result holds the value length first and the count of length bytes second.
      final int[] len = Signatures.berLength(d, pos + 1);
      if (len == null)
        throw new IllegalArgumentException("bad BER length at " + pos);
      t.start = pos + 1 + len[1];
      t.length = len[0];
      // A child can never reach past its parent, so a reader made by inside() stays within the
      // outer element.
      if (t.end() > limit)
        throw new IllegalArgumentException("BER element runs past its container at " + pos);
      pos = t.end();
      return t;
    }

    /** The next element, which must have the given tag. */
    Tlv expect(final int tag) {
      final Tlv t = next();
      if (t.tag != tag)
        throw new IllegalArgumentException(String.format("expected tag 0x%02X, found 0x%02X", tag, t.tag));
      return t;
    }

    Reader inside(final Tlv t) {
      return new Reader(d, t.start, t.end());
    }
  }

  @Override
  public List<CommonRecord> parse(final Capture c, final ParseContext context) {
    final List<CommonRecord> out = new ArrayList<>();
    // Every malformed element throws, and the handler below catches it.
    try {
      final byte[] d = c.data;
      final Reader top = new Reader(d, 0, d.length);
      final Reader msg = top.inside(top.expect(0x30));
      // Version 3 goes its own way. 0 is labelled "1", and any other number, such as 1, is
      // labelled "2c".
      final long version = integer(d, msg.expect(0x02)).longValue();
      if (version == 3) {
        v3(c, msg, out);
        return out;
      }
      msg.expect(0x04); // community
      final Tlv pdu = msg.next();
      pdu(c, pdu, d, version == 0 ? "1" : "2c", out);
    } catch (final RuntimeException e) {
      // Records from a partly read message are thrown away, and one unreadable record takes their
      // place.
      out.clear();
      final CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
      r.message = e.getMessage();
      out.add(r);
    }
    return out;
  }

  private void v3(final Capture c, final Reader msg, final List<CommonRecord> out) {
    // msgGlobalData ::= SEQUENCE { msgID, msgMaxSize, msgFlags OCTET STRING, msgSecurityModel }
    final byte[] d = c.data;
    final Reader global = msg.inside(msg.expect(0x30));
    global.expect(0x02);
    global.expect(0x02);
    final Tlv flags = global.expect(0x04);
    // Only the first flags byte is read, and empty flags count as 0. Bit 0x02 is the privacy flag.
    final int f = flags.length > 0 ? d[flags.start] & 0xFF : 0;
    // msgSecurityParameters, then msgData: plain scoped PDU only when privacy is off
    msg.expect(0x04);
    final Tlv scoped = msg.next();
    // An encrypted scoped PDU is an OCTET STRING. That case, or the privacy flag alone, falls
    // through to the unreadable record.
    if ((f & 0x02) == 0 && scoped.tag != 0x04) {
      final Reader s = msg.inside(scoped);
      s.expect(0x04); // context engine id
      s.expect(0x04); // context name
      pdu(c, s.next(), d, "3", out);
      return;
    }
    final CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
    r.message = "SNMPv3 message with privacy: not readable as plain (declare SNMP encrypted for this site)";
    out.add(r);
  }

  private void pdu(final Capture c, final Tlv pdu, final byte[] d, final String version, final List<CommonRecord> out) {
    final Reader p = new Reader(d, pdu.start, pdu.end());
    final String device = c.sourceHost;
    // A v1 trap carries the enterprise OID, the agent address, the generic and specific numbers
    // and a timestamp before its varbinds.
    if (pdu.tag == 0xA4) { // SNMPv1 trap PDU has its own shape
      final String enterprise = oid(d, p.expect(0x06));
      final Tlv agent = p.next();
      final long generic = integer(d, p.expect(0x02)).longValue();
      final long specific = integer(d, p.expect(0x02)).longValue();
      p.next(); // timestamp

      final CommonRecord e = new CommonRecord(CommonRecord.Kind.EVENT);
      e.device = device;
      e.state = genericTrap((int) generic);
      // The specific number is shown only for generic 6, the enterprise-specific trap.
      e.message = "SNMPv1 trap: " + e.state + (generic == 6 ? " " + specific : "");
      e.detail("enterprise", enterprise);
      // The agent address is shown only when it is a four-byte IpAddress.
      if (agent.tag == 0x40 && agent.length == 4)
        e.detail("agent address", (d[agent.start] & 0xFF) + "." + (d[agent.start + 1] & 0xFF) + "."
            + (d[agent.start + 2] & 0xFF) + "." + (d[agent.start + 3] & 0xFF));
      e.detail("SNMP version", version);
      out.add(e);
      bindings(p.inside(p.expect(0x30)), d, device, version, out, false);
      return;
    }

    // request id, error status, error index, then the varbind list
    final long requestId = integer(d, p.expect(0x02)).longValue();
    final long errorStatus = integer(d, p.expect(0x02)).longValue();
    final long errorIndex = integer(d, p.expect(0x02)).longValue();
    final Reader list = p.inside(p.expect(0x30));

    switch (pdu.tag) {
      case 0xA2: { // get-response
        // A nonzero error status gives one OTHER record and no readings, even if varbinds follow.
        if (errorStatus != 0) {
          final CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
          r.device = device;
          r.message = "error reply: " + errorName((int) errorStatus) + " at variable " + errorIndex;
          r.detail("request id", requestId);
          out.add(r);
          return;
        }
        bindings(list, d, device, version, out, false);
        return;
      }
      case 0xA6: // inform
      case 0xA7: { // trap
        final CommonRecord e = new CommonRecord(CommonRecord.Kind.EVENT);
        e.device = device;
        // The event is inserted at this index so it comes before the readings of its own varbinds.
        final int at = out.size();
        bindings(list, d, device, version, out, true);
        String trap = "";
        for (final CommonRecord r : out.subList(at, out.size())) {
          // If the trap OID varbind appears twice, the last value wins. Without one the trap name
          // stays empty.
          if (r.point.equals("OID " + TRAP_OID) && r.value != null)
            trap = r.value.text;
        }
        // This runs over all of out, so every record in it needs a non-null point. That holds
        // because parse calls pdu once, and only bindings records are in out here.
        out.removeIf(r -> r.point.equals("OID " + TRAP_OID) || r.point.equals("OID " + SYS_UPTIME));
        e.state = "trap";
        e.message = (pdu.tag == 0xA6 ? "inform " : "trap ") + trap;
        e.detail("trap OID", trap);
        e.detail("SNMP version", version);
        out.add(at, e);
        return;
      }
      default: { // get, get-next, set, get-bulk, report: requests and what they name
        final CommonRecord r = new CommonRecord(CommonRecord.Kind.REQUEST);
        r.device = device;
        final List<String> oids = new ArrayList<>();
        // For requests only the names are kept, and each varbind's value element is skipped.
        while (list.more()) {
          final Reader vb = list.inside(list.expect(0x30));
          oids.add(oid(d, vb.expect(0x06)));
        }
        r.message = pduName(pdu.tag) + " " + String.join(", ", oids);
        r.detail("request id", requestId);
        r.detail("SNMP version", version);
        out.add(r);
      }
    }
  }

  /** Reads the varbind list into readings. */
  private void bindings(final Reader list, final byte[] d, final String device, final String version,
      final List<CommonRecord> out, final boolean all) {
    while (list.more()) {
      final Reader vb = list.inside(list.expect(0x30));
      final String oid = oid(d, vb.expect(0x06));
      final Tlv v = vb.next();
      final CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
      r.device = device;
      r.point = "OID " + oid;
      r.value = value(d, v);
      r.detail("SNMP type", typeName(v.tag));
      r.detail("SNMP version", version);
      r.detail("names and units", "from the device's MIB (not on the wire)");
      out.add(r);
    }
  }

  /** A held value: integers as numbers, octet strings as text when they are text, unknown types as hex. */
  static CommonValue value(final byte[] d, final Tlv v) {
    switch (v.tag) {
      case 0x02:
        return CommonValue.number(integer(d, v).doubleValue(), "");
      // Counter32, Gauge32 and Counter64 are unsigned, so the bytes are read as positive.
      // Counter64 values above 2^53 lose precision as a double.
      case 0x41:
      case 0x42:
      case 0x46:
        return CommonValue.number(new BigInteger(1, Arrays.copyOfRange(d, v.start, v.end())).doubleValue(), "");
      case 0x43:
        // TimeTicks bytes 00 01 86 A0 give 100000, which is 1000 seconds.
        return CommonValue.number(new BigInteger(1, Arrays.copyOfRange(d, v.start, v.end())).doubleValue(), "hundredths of a second");
      case 0x04: {
        final String s = Bytes.text(d, v.start, v.length) ? Bytes.ascii(d, v.start, v.length) : null;
        return CommonValue.text(s != null ? s : Bytes.hex(d, v.start, v.length));
      }
      case 0x05:
        return CommonValue.none("null");
      case 0x06:
        return CommonValue.text(oid(d, v));
      case 0x40:
        return CommonValue.text(v.length == 4
            ? (d[v.start] & 0xFF) + "." + (d[v.start + 1] & 0xFF) + "." + (d[v.start + 2] & 0xFF) + "."
                + (d[v.start + 3] & 0xFF)
            : Bytes.hex(d, v.start, v.length));
      // These tags carry no value. They mark a name the agent could not answer.
      case 0x80:
        return CommonValue.none("no such object");
      case 0x81:
        return CommonValue.none("no such instance");
      case 0x82:
        return CommonValue.none("end of MIB view");
      default:
        return CommonValue.text(Bytes.hex(d, v.start, v.length));
    }
  }

  /** A signed BER INTEGER as an exact number. */
  static BigInteger integer(final byte[] d, final Tlv t) {
    // An empty INTEGER counts as zero and does not throw.
    if (t.length == 0)
      return BigInteger.ZERO;
    // The bytes are two's complement, so FF is -1 and 00 FF is 255.
    return new BigInteger(Arrays.copyOfRange(d, t.start, t.end()));
  }

  /** A BER object identifier read back to the dotted form: the first byte holds two arcs, base-128 digits follow. */
  static String oid(final byte[] d, final Tlv t) {
    if (t.length == 0)
      return "";
    final StringBuilder s = new StringBuilder();
    final int first = d[t.start] & 0xFF;
    // The first byte is 40X+Y with X capped at 2. 0x2B (43) gives 1.3, and 100 gives 2.20.
    s.append(Math.min(first / 40, 2)).append('.').append(first < 80 ? first % 40 : first - 80);
    long value = 0;
    for (int i = t.start + 1; i < t.end(); i++) {
      final int b = d[i] & 0xFF;
      // Each arc uses seven bits per byte, with the high bit meaning more follows. 0x86 0x48 gives
      // 6*128+72 = 840.
      value = (value << 7) | (b & 0x7F);
      if ((b & 0x80) == 0) {
        s.append('.').append(value);
        value = 0;
      }
    }
    return s.toString();
  }

  /** The varbind that names the trap itself, and the uptime varbind that accompanies it. */
  static final String TRAP_OID = "1.3.6.1.6.3.1.1.4.1.0";
  static final String SYS_UPTIME = "1.3.6.1.2.1.1.3.0";

  private static String typeName(final int tag) {
    switch (tag) {
      case 0x02:
        return "INTEGER";
      case 0x04:
        return "OCTET STRING";
      case 0x05:
        return "NULL";
      case 0x06:
        return "OBJECT IDENTIFIER";
      case 0x40:
        return "IpAddress";
      case 0x41:
        return "Counter32";
      case 0x42:
        return "Gauge32";
      case 0x43:
        return "TimeTicks";
      case 0x44:
        return "Opaque";
      case 0x46:
        return "Counter64";
      default:
        return String.format("tag 0x%02X", tag);
    }
  }

  private static String pduName(final int tag) {
    switch (tag) {
      case 0xA0:
        return "get";
      case 0xA1:
        return "get-next";
      case 0xA3:
        return "set by another manager:";
      case 0xA5:
        return "get-bulk";
      case 0xA8:
        return "report";
      default:
        return String.format("PDU 0x%02X", tag);
    }
  }

  private static String genericTrap(final int g) {
    final String[] names = {"cold start", "warm start", "link down", "link up", "authentication failure",
        "EGP neighbour loss", "enterprise specific"};
    // Numbers outside the table get a numeric label and do not throw.
    return g >= 0 && g < names.length ? names[g] : "generic trap " + g;
  }

  private static String errorName(final int e) {
    final String[] names = {"no error", "too big", "no such name", "bad value", "read only", "general error",
        "no access", "wrong type", "wrong length", "wrong encoding", "wrong value", "no creation",
        "inconsistent value", "resource unavailable", "commit failed", "undo failed", "authorization error",
        "not writable", "inconsistent name"};
    return e >= 0 && e < names.length ? names[e] : "error " + e;
  }
}
