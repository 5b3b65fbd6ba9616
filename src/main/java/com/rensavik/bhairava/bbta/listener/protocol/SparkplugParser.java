/*
 * Turns a capture of whole MQTT packets into Sparkplug B records: parse splits the packets, skips
 * topics outside spBv1.0/, builds a device key from the topic and hands the payload to message,
 * which walks the protobuf Payload and passes each Metric to metric. All three read through In, a
 * bounds-checked cursor over one byte range. The alias-to-name map sits in the conversation memory
 * from the context, so a birth heard in an earlier capture names metrics in later ones. Records
 * are stamped with device, topic and raw bytes only after message returns.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sparkplug B: MQTT where the topic names the device under a fixed vocabulary and the payload is protobuf, decoded here by hand
 * against the Payload and Metric fields. A metric that comes without its name takes it from the birth message, per device and
 * alias, and when the birth was missed the reading keeps its value under the alias instead of being dropped. DEATH is reported
 * as an offline event of its own.
 */
final class SparkplugParser implements ProtocolParser {

  @Override
  public Protocol protocol() {
    return Protocol.SPARKPLUG_B;
  }

  @Override
  public String version() {
    return "1";
  }

  /** How many device and alias pairs are remembered before the oldest is forgotten, so a source cannot grow this without limit. */
  static final int ALIASES = 20000;

  /**
   * Reads protobuf within [p, end); every overrun throws IndexOutOfBoundsException, which parse
   * turns into an unreadable record.
   */
  private static final class In {

    final byte[] b;
    int p;
    final int end;

    In(final byte[] b, final int p, final int end) {
      this.b = b;
      this.p = p;
      this.end = end;
    }

    /**
     * Little-endian 7-bit groups with the high bit meaning "more": bytes AC 02 give 0x2C | 2 << 7
     * = 300; at most ten bytes are read.
     */
    long varint() {
      long v = 0;
      for (int shift = 0; shift < 64; shift += 7) {
        if (p >= end)
          throw new IndexOutOfBoundsException("message ends inside a number");
        final int x = b[p++] & 0xFF;
        v |= (long) (x & 0x7F) << shift;
        if ((x & 0x80) == 0)
          return v;
      }
      throw new IndexOutOfBoundsException("number too long");
    }

    /**
     * Little-endian, so bytes 01 00 00 00 give 1.
     */
    long fixed(final int bytes) {
      if (p + bytes > end)
        throw new IndexOutOfBoundsException("message ends inside a value");
      long v = 0;
      for (int i = bytes - 1; i >= 0; i--)
        v = (v << 8) | (b[p + i] & 0xFF);
      p += bytes;
      return v;
    }

    /**
     * Returns a reader over the length-delimited field and moves this reader past it; n is
     * negative when a ten-byte varint set the sign bit.
     */
    In sub() {
      final long n = varint();
      if (n < 0 || p + n > end)
        throw new IndexOutOfBoundsException("message ends inside a field");
      final In s = new In(b, p, p + (int) n);
      p += (int) n;
      return s;
    }

    /**
     * Only wire types 0, 1, 2 and 5 can be skipped; group types 3 and 4 end the message as
     * unreadable.
     */
    void skip(final int wire) {
      if (wire == 0)
        varint();
      else if (wire == 1)
        fixed(8);
      else if (wire == 2)
        sub();
      else if (wire == 5)
        fixed(4);
      else
        throw new IndexOutOfBoundsException("field of an unknown kind");
    }
  }

  @Override
  public List<CommonRecord> parse(final Capture c, final ParseContext context) {
    final List<CommonRecord> out = new ArrayList<>();
    final List<Signatures.MqttPacket> packets = Signatures.mqttPackets(c.data);
    if (packets == null) {
      out.add(unreadable("data is not whole MQTT packets"));
      return out;
    }
    // Stored back into memory on first use so later captures in the same conversation share the
    // same map.
    final Map<String, Object> memory = context.conversation(Protocol.SPARKPLUG_B, "names");
    @SuppressWarnings("unchecked")
    Map<String, String> names = (Map<String, String>) memory.get("aliases");
    if (names == null) {
      // Insertion order: once a put makes the size 20001 the earliest stored pair is dropped;
      // replacing an existing key does not move it to the back.
      names = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, String> eldest) {
          return size() > ALIASES;
        }
      };
      memory.put("aliases", names);
    }

    for (final Signatures.MqttPacket p : packets) {
      final String topic = Signatures.mqttTopic(c.data, p);
      if (topic == null || !topic.startsWith("spBv1.0/"))
        continue;
      final String[] t = topic.split("/");
      // spBv1.0/<group>/<type>/<node>[/<device>]
      if (t.length < 4) {
        out.add(unreadable("Sparkplug topic without group, type and node"));
        continue;
      }
      // Topic spBv1.0/plant/DDATA/edge1/pump gives "plant/edge1/pump", so node and device aliases
      // stay apart.
      final String device = t[1] + "/" + t[3] + (t.length > 4 ? "/" + t[4] : "");
      final int from = out.size();
      // Skips the two-byte topic length, the topic bytes and, when the QoS bits (flags bits 1 and
      // 2) are nonzero, the two-byte packet id: a 20-byte topic at QoS 1 puts the payload at body
      // + 24.
      final int payload = p.body + 2 + topic.getBytes(StandardCharsets.UTF_8).length + ((p.flags >> 1 & 3) > 0 ? 2 : 0);
      // Records added before a failure stay, followed by the unreadable record; the loop below
      // stamps both.
      try {
        message(new In(c.data, payload, p.end), t[2], device, names, out);
      } catch (final RuntimeException e) {
        out.add(unreadable("Sparkplug payload could not be read: " + e.getMessage()));
      }
      for (final CommonRecord r : out.subList(from, out.size())) {
        r.device = device;
        r.deviceReported = "Sparkplug " + (t.length > 4 ? "device " + t[4] + " of node " + t[3] : "node " + t[3])
            + " in group " + t[1];
        r.detail("topic", topic);
        // At most 2048 bytes of the packet are kept as hex.
        r.rawHex = Bytes.hex(c.data, p.start, Math.min(p.end - p.start, 2048));
      }
    }
    if (out.isEmpty()) {
      final CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
      r.message = "MQTT packets without a Sparkplug message";
      out.add(r);
    }
    return out;
  }

  private void message(final In in, final String type, final String device, final Map<String, String> names,
      final List<CommonRecord> out) {
    // Only records from this message get the payload time and message type below.
    final int from = out.size();
    Long time = null;
    final boolean birth = type.endsWith("BIRTH");
    if (type.endsWith("DEATH")) {
      final CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
      r.state = "offline";
      r.message = "Sparkplug " + (type.startsWith("N") ? "node" : "device") + " went offline";
      out.add(r);
    } else if (birth) {
      final CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
      r.message = "Sparkplug " + (type.startsWith("N") ? "node" : "device") + " came online";
      out.add(r);
    }
    // Each key is field << 3 | wire: 0x08 is field 1 varint (time), 0x12 field 2 length-delimited
    // (metric).
    while (in.p < in.end) {
      final long key = in.varint();
      final int field = (int) (key >>> 3);
      final int wire = (int) (key & 7);
      if (field == 1 && wire == 0)
        time = in.varint();
      else if (field == 2 && wire == 2)
        metric(in.sub(), device, birth, names, out);
      else
        in.skip(wire);
    }
    // stamp the payload time on every record that did not carry its own
    for (final CommonRecord r : out.subList(from, out.size())) {
      // Metric time wins; payload time fills only records left without one.
      if (r.sourceTime == null)
        r.sourceTime = time;
      r.detail("message type", type);
    }
  }

  private void metric(final In in, final String device, final boolean birth, final Map<String, String> names,
      final List<CommonRecord> out) {
    // Each field keeps the last value seen if repeated.
    String name = null;
    Long alias = null;
    Long time = null;
    long type = 0;
    boolean isNull = false;
    CommonValue value = null;
    Long whole = null;
    while (in.p < in.end) {
      final long key = in.varint();
      final int field = (int) (key >>> 3);
      final int wire = (int) (key & 7);
      if (field == 1 && wire == 2) {
        final In s = in.sub();
        name = new String(s.b, s.p, s.end - s.p, StandardCharsets.UTF_8);
      } else if (field == 2 && wire == 0)
        alias = in.varint();
      else if (field == 3 && wire == 0)
        time = in.varint();
      else if (field == 4 && wire == 0)
        type = in.varint();
      else if (field == 7 && wire == 0)
        isNull = in.varint() != 0;
      else if ((field == 10 || field == 11) && wire == 0)
        whole = in.varint();
      else if (field == 12 && wire == 5)
        value = CommonValue.number(Double.parseDouble(Float.toString(Float.intBitsToFloat((int) in.fixed(4)))), "");
      else if (field == 13 && wire == 1)
        value = CommonValue.number(Double.longBitsToDouble(in.fixed(8)), "");
      else if (field == 14 && wire == 0)
        value = CommonValue.onOff(in.varint() != 0, null);
      else if (field == 15 && wire == 2) {
        final In s = in.sub();
        value = CommonValue.text(new String(s.b, s.p, s.end - s.p, StandardCharsets.UTF_8));
      } else
        in.skip(wire);
    }

    // A varint value from field 10 or 11 replaces any other value and is narrowed by datatype: 255
    // with type 1 becomes -1. For type 8, -1 becomes (2^63 - 1) * 2 + 1, about 1.8e19.
    if (whole != null) {
      long v = whole;
      if (type == 1)
        v = (byte) v;
      else if (type == 2)
        v = (short) v;
      else if (type == 3)
        v = (int) v;
      // type 8 is unsigned 64-bit: a negative long is read back as its unsigned value
      value = CommonValue.number(type == 8 && v < 0 ? (v >>> 1) * 2.0 + (v & 1) : v, "");
    }
    // Names are learned only from birth messages that carry both name and alias, keyed as "device
    // alias".
    if (name != null && alias != null && birth)
      names.put(device + " " + alias, name);
    if (name == null && alias != null)
      name = names.get(device + " " + alias);
    // A metric flagged null still gives a reading, holding "null".
    if (value == null && !isNull)
      return; // a metric without a value gives no reading
    final CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
    // An empty or unknown name falls back to the alias; with no alias either the point reads
    // "alias null".
    r.point = name != null ? name.isEmpty() ? "alias " + alias : name : "alias " + alias;
    r.pointName = name != null && !name.isEmpty() ? name : "";
    r.value = isNull || value == null ? CommonValue.none("null") : value;
    r.sourceTime = time;
    if (name == null || name.isEmpty())
      r.detail("name", "not known yet: the birth message that names this alias was not heard");
    out.add(r);
  }

  /**
   * Record with only a reason, used for topics and payloads that cannot be read.
   */
  private static CommonRecord unreadable(final String why) {
    final CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
    r.message = why;
    return r;
  }
}
