package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers for AIS sentences, Mettler Toledo scales and HL7 messages.
 */
final class MoreParsers {

  private MoreParsers() {}

  private static CommonRecord reading(String point, double value, String unit) {
    return EnergyTextParsers.reading(point, point, value, unit);
  }

  /**
   * AIS station. Each NMEA sentence carries one part of an encapsulated
   * message, and the message itself is read six bits at a time. Position
   * reports (types 1 to 3 and 18), static and voyage data (type 5) and the
   * Class B name (type 24, part A) are read; other types are reported as such.
   *
   * <p>Parts of a longer message are joined in the memory passed in. A part
   * that arrives without the one before it loses the message: it is
   * reported, never invented.
   */
  static final class Ais {

    private Ais() {}

    /** A field of the payload, counted in bits from the start. */
    private static long bits(byte[] six, int from, int count, boolean signed) {
      long v = 0;
      for (int i = from; i < from + count; i++) {
        int b = i / 6 < six.length ? (six[i / 6] >> (5 - i % 6)) & 1 : 0;
        v = v << 1 | b;
      }
      if (signed && (v & 1L << (count - 1)) != 0) {
        v -= 1L << count;
      }
      return v;
    }

    /** AIS six-bit text: six bits a character, @ standing for a space. */
    private static String text(byte[] six, int from, int chars) {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < chars; i++) {
        int c = (int) bits(six, from + 6 * i, 6, false);
        s.append((char) (c < 32 ? c + 64 : c));
      }
      return s.toString().replace('@', ' ').trim();
    }

    private static final String[] HAZARD =
        {"", ", hazardous category A", ", hazardous category B", ", hazardous category C",
         ", hazardous category D", "", "", "", "", ""};

    /** The ITU-R ship type codes: some codes stand on their own, the rest
        are a tens digit for the kind and a units digit for the hazard. */
    static String shipType(int code) {
      if (code <= 0) {
        return "not available";
      }
      if (code >= 100) {
        return "reserved";
      }
      switch (code) {
        case 30:
          return "fishing";
        case 31:
          return "towing";
        case 32:
          return "towing, length of tow over 200 m or breadth over 25 m";
        case 33:
          return "dredging or underwater operations";
        case 34:
          return "diving operations";
        case 35:
          return "military operations";
        case 36:
          return "sailing";
        case 37:
          return "pleasure craft";
        case 50:
          return "pilot vessel";
        case 51:
          return "search and rescue vessel";
        case 52:
          return "tug";
        case 53:
          return "port tender";
        case 54:
          return "anti-pollution equipment";
        case 55:
          return "law enforcement";
        case 56:
        case 57:
          return "local vessel";
        case 58:
          return "medical transport";
        case 59:
          return "non-combatant ship";
        default:
          break;
      }
      int tens = code / 10;
      int units = code % 10;
      if (tens != 2 && tens != 4 && tens < 6) {
        return "reserved";
      }
      String kind = tens == 2 ? "wing in ground"
          : tens == 4 ? "high-speed craft"
          : tens == 6 ? "passenger ship"
          : tens == 7 ? "cargo ship"
          : tens == 8 ? "tanker" : "other type of ship";
      return units >= 5 && units <= 8 ? "reserved" : kind + HAZARD[units];
    }

    /** ETA in the message is month, day, hour and minute, UTC. */
    static String eta(int month, int day, int hour, int minute) {
      if (month < 1 || month > 12 || day < 1 || day > 31) {
        return "";
      }
      return String.format("%02d-%02d %s:%s", month, day,
          hour > 23 ? "--" : String.format("%02d", hour),
          minute > 59 ? "--" : String.format("%02d", minute));
    }

    private static boolean armoured(String payload) {
      for (int i = 0; i < payload.length(); i++) {
        char c = payload.charAt(i);
        if (c < 48 || c > 119 || (c > 87 && c < 96)) {
          return false;
        }
      }
      return true;
    }

    private static int count(String field) {
      try {
        return Integer.parseInt(field.trim());
      } catch (NumberFormatException e) {
        return -1;
      }
    }

    private static CommonRecord textReading(String point, String value) {
      CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
      r.point = point;
      r.pointName = point;
      r.value = CommonValue.text(value);
      return r;
    }

    /** One NMEA sentence already split on commas. */
    static void read(String[] f, Map<String, Object> memory, List<CommonRecord> out) {
      if (f.length < 6) {
        return;
      }
      String payload = f[5];
      int total = count(f[1]);
      int part = count(f[2]);
      int fill = f.length > 6 ? count(f[6]) : 0;
      if (total < 1 || part < 1 || part > total) {
        return; // not a part count this reader understands
      }
      // A message over several sentences is joined in memory, keyed by the
      // sentence tag, the sequential message id and the channel.
      int from = out.size();
      if (total > 1) {
        String key = "parts " + f[0] + " " + f[3] + " " + f[4];
        String kept = (String) memory.get(key);
        if (part == 1) {
          payload = f[5];
        } else if (kept == null || !kept.startsWith(part - 1 + ":")) {
          memory.remove(key);
          CommonRecord lost = new CommonRecord(CommonRecord.Kind.OTHER);
          lost.message = "part " + part
              + " of an AIS message whose earlier part was not heard or came in another order";
          out.add(lost);
          return;
        } else {
          payload = kept.substring(kept.indexOf(':') + 1) + f[5];
        }
        if (part < total) {
          memory.put(key, part + ":" + payload);
          return;
        }
        memory.remove(key);
      }
      if (payload.isEmpty() || !armoured(payload)) {
        CommonRecord bad = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        bad.message = "AIS payload with a character outside the 6-bit alphabet";
        out.add(bad);
        return;
      }
      byte[] six = new byte[payload.length()];
      for (int i = 0; i < six.length; i++) {
        int c = payload.charAt(i) - 48;
        six[i] = (byte) (c > 40 ? c - 8 : c);
      }
      int bitCount = six.length * 6 - Math.max(0, Math.min(5, fill));
      int type = (int) bits(six, 0, 6, false);
      long mmsi = bits(six, 8, 30, false);
      if (type >= 1 && type <= 3 || type == 18) {
        // Class A position, or the Class B one with its shorter layout.
        int o = type == 18 ? 46 : 50;
        long speed = bits(six, o, 10, false);
        long longitude = bits(six, o + 11, 28, true);
        long latitude = bits(six, o + 39, 27, true);
        long course = bits(six, o + 66, 12, false);
        long heading = bits(six, o + 78, 9, false);
        if (longitude != 108600000 && latitude != 54600000) {
          out.add(reading("Latitude", Math.round(latitude / 600000.0 * 1e6) / 1e6, "degrees"));
          out.add(reading("Longitude", Math.round(longitude / 600000.0 * 1e6) / 1e6, "degrees"));
        }
        // 102.3 kt is "not available", not a speed.
        if (speed != 1023) {
          out.add(reading("Speed over ground", speed / 10.0, "kt"));
        }
        if (course != 3600) {
          out.add(reading("Course over ground", course / 10.0, "degrees"));
        }
        if (heading != 511) {
          out.add(reading("Heading", heading, "degrees"));
        }
      } else if (type == 5 && bitCount < 422) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        r.message =
            "AIS message 5 of " + bitCount + " bits (422 are needed up to the destination)";
        out.add(r);
      } else if (type == 5) {
        voyage(six, bitCount, out);
      } else if (type == 24 && bits(six, 38, 2, false) == 0) {
        // Class B static data, part A: the vessel names itself.
        CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
        String name = text(six, 40, 20);
        r.message = "vessel reports its name";
        r.deviceReported = "Vessel " + name;
        out.add(r);
      } else {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        r.message = "AIS message of type " + type + " (not read by this build)";
        out.add(r);
      }
      // Every record of this message has the vessel as its device, and
      // carries the name the vessel reported, if it reported one.
      String reported = "";
      for (CommonRecord r : out.subList(from, out.size())) {
        if (!r.deviceReported.isEmpty()) {
          reported = r.deviceReported;
        }
      }
      for (CommonRecord r : out.subList(from, out.size())) {
        r.device = "vessel " + mmsi;
        if (r.deviceReported.isEmpty()) {
          r.deviceReported = reported.isEmpty() ? "Vessel with MMSI " + mmsi : reported;
        }
      }
    }

    private static void voyage(byte[] six, int bitCount, List<CommonRecord> out) {
      long imo = bits(six, 40, 30, false);
      String callSign = text(six, 70, 7);
      String name = text(six, 112, 20);
      int shipType = (int) bits(six, 232, 8, false);
      int toBow = (int) bits(six, 240, 9, false);
      int toStern = (int) bits(six, 249, 9, false);
      int toPort = (int) bits(six, 258, 6, false);
      int toStarboard = (int) bits(six, 264, 6, false);
      int fixing = (int) bits(six, 270, 4, false);
      int draught = (int) bits(six, 294, 8, false);
      String destination = text(six, 302, 20);
      String eta = eta(
          (int) bits(six, 274, 4, false),
          (int) bits(six, 278, 5, false),
          (int) bits(six, 283, 5, false),
          (int) bits(six, 288, 6, false));
      String type = shipType + " " + shipType(shipType);
      CommonRecord presence = new CommonRecord(CommonRecord.Kind.PRESENCE);
      presence.message = "vessel reports its name";
      if (!name.isEmpty()) {
        presence.deviceReported =
            "Vessel " + name + (callSign.isEmpty() ? "" : ", call sign " + callSign);
      }
      presence.detail("AIS version", bits(six, 38, 2, false));
      if (imo > 0) {
        presence.detail("IMO number", imo);
      }
      if (shipType > 0) {
        presence.detail("ship type", type);
      }
      if (!callSign.isEmpty()) {
        presence.detail("call sign", callSign);
      }
      if (!name.isEmpty()) {
        presence.detail("name", name);
      }
      presence.detail("to bow", toBow + " m");
      presence.detail("to stern", toStern + " m");
      presence.detail("to port", toPort + " m");
      presence.detail("to starboard", toStarboard + " m");
      presence.detail("position fixing device",
          fixing < POSITION_DEVICES.length
              ? POSITION_DEVICES[fixing]
              : fixing == 15 ? "internal GNSS"
                  : "not defined (" + fixing + ")");
      if (!eta.isEmpty()) {
        presence.detail("ETA (UTC)", eta);
      }
      if (draught > 0) {
        presence.detail("draught", draught / 10.0 + " m");
      }
      if (!destination.isEmpty()) {
        presence.detail("destination", destination);
      }
      // The data terminal bit follows the destination; a shorter message leaves it out.
      if (bitCount > 422) {
        presence.detail("data terminal", bits(six, 422, 1, false) == 0 ? "available" : "not available");
      }
      out.add(presence);
      if (imo > 0) {
        out.add(reading("IMO number", imo, ""));
      }
      if (shipType > 0) {
        out.add(textReading("Ship type", type));
      }
      if (toBow + toStern > 0) {
        out.add(reading("Length overall", toBow + toStern, "m"));
      }
      if (toPort + toStarboard > 0) {
        out.add(reading("Beam", toPort + toStarboard, "m"));
      }
      if (draught > 0) {
        out.add(reading("Draught", draught / 10.0, "m"));
      }
      if (!eta.isEmpty()) {
        out.add(textReading("ETA", eta));
      }
      if (!destination.isEmpty()) {
        out.add(textReading("Destination", destination));
      }
    }

    private static final String[] POSITION_DEVICES =
        {"undefined", "GPS", "GLONASS", "combined GPS and GLONASS", "Loran-C", "Chayka",
         "integrated navigation system", "surveyed", "Galileo"};
  }

  /** A capture with an HL7 version-2 message inside. */
  static final class Hl7 implements ProtocolParser {
    @Override
    public Protocol protocol() {
      return Protocol.HL7;
    }

    @Override
    public String version() {
      return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      // The device is named after the sending application and facility in MSH.
      String text = new String(c.data, StandardCharsets.UTF_8);
      String sender = "";
      for (String segment : (text == null ? "" : text).replace("\u000B", "").replace("\u001C", "").split("\r|\n")) {
        String[] f = segment.split("\\|", -1);
        if ("MSH".equals(f[0]) && f.length > 3) {
          sender = (f[2] + " " + f[3]).trim();
        } else if ("OBX".equals(f[0]) && f.length > 6) {
          String[] what = f[3].split("\\^", -1);
          String name = what.length > 1 && !what[1].isEmpty() ? what[1] : what[0];
          String value = f[5].replaceAll("^[<>=^]+", "").split("\\^")[0];
          try {
            CommonRecord r = reading(name, Double.parseDouble(value), f[6].split("\\^")[0]);
            r.detail("code", what[0]);
            if (f.length > 8 && !f[8].isEmpty()) {
              r.quality.add("flag " + f[8]);
            }
            out.add(r);
          } catch (NumberFormatException ignored) {
            // A text result is not a reading; a message of only those gets the record below.
          }
        }
      }
      if (out.isEmpty()) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        r.message = "message without a numeric observation";
        out.add(r);
      }
      for (CommonRecord r : out) {
        r.device = (sender.isEmpty() ? "equipment" : sender) + " at " + c.sourceHost;
      }
      return out;
    }
  }

  /** Mettler Toledo scales: the continuous output frame, MT-SICS replies
      and shared-data lines. */
  static final class Toledo implements ProtocolParser {
    // MT-SICS weight reply: command, status letter, value and unit.
    static final Pattern SICS = Pattern.compile("^(S|SI|SIR|SR|SNR|T|TA|TI) ([SDA]) +(-?\\d+(?:\\.\\d+)?) +([A-Za-z%]+)$");
    // Shared-data line: two digits, C or R, a field number, then an optional
    // field name and a value between tildes.
    static final Pattern SHARED =
        Pattern.compile("^\\d\\d[CR]\\d{1,3}~(?:([a-z]{2}\\d{4})=)?\\s*(-?\\d+(?:\\.\\d+)?)\\s*~");

    @Override
    public Protocol protocol() {
      return Protocol.METTLER_TOLEDO;
    }

    @Override
    public String version() {
      return "1";
    }

    /** Offset of a continuous-output frame inside the bytes: STX, three
        status bytes with bit 0x20 set, then twelve digit or space
        characters for weight and tare; -1 if there is none. */
    static int continuous(byte[] d) {
      for (int p = 0; p + 16 <= d.length; p++) {
        if (d[p] != 0x02 || (d[p + 1] & 0x20) == 0 || (d[p + 2] & 0x20) == 0 || (d[p + 3] & 0x20) == 0) {
          continue;
        }
        boolean digits = true;
        for (int i = p + 4; i < p + 16 && digits; i++) {
          digits = d[i] >= '0' && d[i] <= '9' || d[i] == ' ';
        }
        if (digits) {
          return p;
        }
      }
      return -1;
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
      List<CommonRecord> out = new ArrayList<>();
      byte[] d = c.data;
      int p = continuous(d);
      if (p >= 0) {
        // Continuous mode: status bytes A and B, then six weight and six tare characters.
        int a = d[p + 1] & 0xFF;
        int b = d[p + 2] & 0xFF;
        // The low three bits of status A place the decimal point.
        double scale = Math.pow(10, 2 - (a & 7));
        // Bit 4 of status B chooses kilograms over pounds.
        String unit = (b & 0x10) != 0 ? "kg" : "lb";
        String weight = Bytes.ascii(d, p + 4, 6).trim();
        String tare = Bytes.ascii(d, p + 10, 6).trim();
        if (weight.isEmpty() || (b & 4) != 0) {
          CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
          r.point = "Scale";
          r.state = "overload";
          r.message = "the scale is out of its range";
          out.add(r);
        } else {
          CommonRecord r =
              reading((b & 1) != 0 ? "Net weight" : "Gross weight",
                  Integer.parseInt(weight) * scale * ((b & 2) != 0 ? -1 : 1), unit);
          r.state = (b & 8) != 0 ? "in motion" : "stable";
          if ((b & 8) != 0) {
            r.quality.add("in motion");
          }
          out.add(r);
          if (!tare.isEmpty() && (b & 1) != 0) {
            out.add(reading("Tare weight", Integer.parseInt(tare) * scale, unit));
          }
        }
      } else {
        // The line-oriented forms: MT-SICS replies and shared-data lines.
        for (String raw : Bytes.ascii(d, 0, d.length).split("\r?\n")) {
          String line = raw.trim();
          Matcher s = SICS.matcher(line);
          Matcher v = SHARED.matcher(line);
          if (s.matches()) {
            CommonRecord r = reading(s.group(1).startsWith("T") ? "Tare weight" : "Weight",
                Double.parseDouble(s.group(3)), s.group(4));
            r.state = "D".equals(s.group(2)) ? "in motion" : "stable";
            if ("D".equals(s.group(2))) {
              r.quality.add("in motion");
            }
            out.add(r);
          } else if (v.find()) {
            out.add(reading(v.group(1) == null ? "value" : v.group(1),
                Double.parseDouble(v.group(2)), ""));
          } else if (line.matches("S [I+-]")) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
            r.point = "Scale";
            r.state = line.endsWith("+") ? "overload" : line.endsWith("-") ? "underload" : "not ready";
            r.message = "the balance cannot give a weight: " + r.state;
            out.add(r);
          }
          // Any other line carries no reading and is skipped.
        }
      }
      if (out.isEmpty()) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        r.message = "scale line without a weight";
        out.add(r);
      }
      for (CommonRecord r : out) {
        r.device = "scale at " + c.sourceHost;
        r.deviceReported = "Mettler Toledo scale";
      }
      return out;
    }
  }

}
