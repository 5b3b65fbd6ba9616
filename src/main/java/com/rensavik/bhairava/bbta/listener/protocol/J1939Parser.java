/*
 * Turns each captured 29-bit CAN frame into CommonRecord entries. parse splits the identifier into
 * parameter group, source, destination and priority. It then sends transport control frames to
 * control, transport data frames to data, and every other frame to group. data copies seven-byte
 * parts into a Transfer held in the per-bus conversation memory until the announced part count
 * arrives, and the joined body then goes through group just as a single frame would. group hands
 * address claims, active fault lists, requests, acknowledgements and tyre data to their own
 * readers, and otherwise decodes scaled values and two-bit switches from the GROUPS table that the
 * static block fills once at class load. The same memory also keeps the last fault list of each
 * source, so faults reports only the changes.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SAE J1939 — CAN with 29-bit identifiers. This
 * parser handles the transport layer and naming layer of the protocol: the
 * priority, source and destination in each identifier, dialogues with
 * connection management, multi-packet assembly over the broadcast transport
 * channel, the request and acknowledge messages, and address claims.
 * Parameter group bodies are then matched against the parameter groups listed
 * below; each such record carries the SPN number and its name. Parameter
 * groups outside that list show as raw bytes together with the parameter
 * group and source address.
 */
final class J1939Parser implements ProtocolParser {

    /** One parameter within a parameter group body. */
    private static final class Signal {
        /**
         * SPN number shown with each reading; group and tyre print it as the SPN detail, and group
         * prints 0 as an empty string.
         */
        final int spn;
        final String name;
        /**
         * Zero-based byte offset into the group body where the raw value starts.
         */
        final int at;
        /**
         * Raw width in bytes: value reads one byte for 1, two bytes for 2, and four bytes for any
         * other width.
         */
        final int bytes;
        /**
         * Physical value is raw * scale + offset; for example raw 130 with scale 1.0 and offset
         * -40.0 gives 90.
         */
        final double scale;
        final double offset;
        final String unit;
        Signal(int spn, String name, int at, int bytes, double scale, double offset, String unit) {
            this.spn = spn;
            this.name = name;
            this.at = at;
            this.bytes = bytes;
            this.scale = scale;
            this.offset = offset;
            this.unit = unit;
        }
    }

    /** One two-bit switch or lamp field, read as not available for other values. */
    private static final class Switch {
        final int spn;
        final String name;
        /**
         * Index of the byte that holds the two-bit field.
         */
        final int at;
        /**
         * Bit position of the field's low bit within that byte; group shifts right by this amount
         * and masks with 0x3.
         */
        final int shift;
        /**
         * Label used when the field reads 0; on is used when it reads 1.
         */
        final String off;
        final String on;
        Switch(int spn, String name, int at, int shift, String off, String on) {
            this.spn = spn;
            this.name = name;
            this.at = at;
            this.shift = shift;
            this.off = off;
            this.on = on;
        }
    }

    /** One parameter group the build carries its signal descriptions for. */
    private static final class Group {
        final String name;
        final Signal[] signals;
        final Switch[] switches;
        Group(String name, Signal[] signals, Switch[] switches) {
            this.name = name;
            this.signals = signals;
            this.switches = switches;
        }
    }

    /**
     * Parameter groups keyed by PGN, filled only through group(...) in the static block and read
     * by group to decode frames.
     */
    private static final Map<Integer, Group> GROUPS = new HashMap<>();
    /**
     * SPN to name map built from every registered signal and switch; faults uses it to name fault
     * codes, and a later registration of the same SPN replaces the name.
     */
    private static final Map<Integer, String> SPN_NAMES = new HashMap<>();
    /**
     * Labels for a few source addresses, used by parse for deviceReported; other addresses show
     * only their number.
     */
    private static final Map<Integer, String> UNITS = new HashMap<>();
    /**
     * Failure mode texts indexed by FMI; faults handles FMI 31 and any index past the end
     * separately.
     */
    private static final String[] FAILURE_MODES;
    /**
     * Industry group labels indexed by the three-bit field of an address claim; 6 and 7 have no
     * entry and show as the bare number.
     */
    private static final String[] INDUSTRY_GROUPS;

    /**
     * Registers a group under its PGN and records the name of each of its signals and switches, so
     * faults can name SPNs from any listed group.
     */
    private static void group(int pgn, String name, Signal[] signals, Switch... switches) {
        GROUPS.put(pgn, new Group(name, signals, switches));
        for (Signal s : signals) {
            SPN_NAMES.put(s.spn, s.name);
        }
        for (Switch s : switches) {
            SPN_NAMES.put(s.spn, s.name);
        }
    }

    /**
     * Short factory that keeps the long table below readable.
     */
    private static Signal s(int spn, String name, int at, int bytes, double scale, double offset,
                            String unit) {
        return new Signal(spn, name, at, bytes, scale, offset, unit);
    }

    static {
        // Parameter group definitions: byte position, length, scale, offset and
        // unit for every parameter listed.
        final String DEGREES = "\u00b0C";
        // Parameter group 61444, EEC1, Electronic Engine Controller 1
        group(61444, "EEC1 (Electronic Engine Controller 1)", new Signal[] {
                s(512, "Driver demand torque", 1, 1, 1.0, -125.0, "%"),
                s(513, "Engine torque", 2, 1, 1.0, -125.0, "%"),
                s(190, "Engine speed", 3, 2, 0.125, 0.0, "rpm"),
                s(2432, "Engine demand torque", 7, 1, 1.0, -125.0, "%"),
        });
        // Parameter group 65265, CCVS, Cruise Control / Vehicle Speed
        group(65265, "CCVS (Cruise Control / Vehicle Speed)", new Signal[] {
                s(84, "Vehicle speed", 1, 2, 1 / 256.0, 0.0, "km/h"),
                s(86, "Cruise control set speed", 5, 1, 1.0, 0.0, "km/h"),
        }, new Switch(70, "Parking brake", 0, 2, "released", "set"),
                new Switch(595, "Cruise control", 3, 0, "off", "on"),
                new Switch(597, "Brake pedal", 3, 4, "released", "pressed"),
                new Switch(598, "Clutch pedal", 3, 6, "released", "pressed"));
        // Parameter group 65262, ET1, Engine Temperature 1
        group(65262, "ET1 (Engine Temperature 1)", new Signal[] {
                s(110, "Coolant temperature", 0, 1, 1.0, -40.0, DEGREES),
                s(174, "Fuel temperature", 1, 1, 1.0, -40.0, DEGREES),
                s(175, "Engine oil temperature", 2, 2, 0.03125, -273.0, DEGREES),
                s(176, "Turbocharger oil temperature", 4, 2, 0.03125, -273.0, DEGREES),
                s(52, "Intercooler temperature", 6, 1, 1.0, -40.0, DEGREES),
        });
        // Parameter group 65263, EFL/P1, Engine Fluid Level / Pressure 1
        group(65263, "EFL/P1 (Engine Fluid Level / Pressure 1)", new Signal[] {
                s(94, "Fuel delivery pressure", 0, 1, 4.0, 0.0, "kPa"),
                s(98, "Engine oil level", 2, 1, 0.4, 0.0, "%"),
                s(100, "Engine oil pressure", 3, 1, 4.0, 0.0, "kPa"),
                s(101, "Crankcase pressure", 4, 2, 1 / 128.0, -250.0, "kPa"),
                s(109, "Coolant pressure", 6, 1, 2.0, 0.0, "kPa"),
                s(111, "Coolant level", 7, 1, 0.4, 0.0, "%"),
        });
        // Parameter group 65276, DD, Dash Display
        group(65276, "DD (Dash Display)", new Signal[] {
                s(80, "Washer fluid level", 0, 1, 0.4, 0.0, "%"),
                s(96, "Fuel level", 1, 1, 0.4, 0.0, "%"),
                s(95, "Fuel filter differential pressure", 2, 1, 2.0, 0.0, "kPa"),
                s(99, "Oil filter differential pressure", 3, 1, 0.5, 0.0, "kPa"),
                s(169, "Cargo ambient temperature", 4, 2, 0.03125, -273.0, DEGREES),
                s(38, "Fuel level 2", 6, 1, 0.4, 0.0, "%"),
        });
        // Parameter group 65266, LFE, Fuel Economy
        group(65266, "LFE (Fuel Economy)", new Signal[] {
                s(183, "Fuel rate", 0, 2, 0.05, 0.0, "L/h"),
                s(184, "Instantaneous fuel economy", 2, 2, 1 / 512.0, 0.0, "km/L"),
                s(185, "Average fuel economy", 4, 2, 1 / 512.0, 0.0, "km/L"),
                s(51, "Throttle position", 6, 1, 0.4, 0.0, "%"),
        });
        // Parameter group 65253, HOURS, Engine Hours, Revolutions
        group(65253, "HOURS (Engine Hours, Revolutions)", new Signal[] {
                s(247, "Engine hours", 0, 4, 0.05, 0.0, "h"),
                s(249, "Engine revolutions", 4, 4, 1000.0, 0.0, "revolutions"),
        });
        // Parameter group 65248, VD, Vehicle Distance
        group(65248, "VD (Vehicle Distance)", new Signal[] {
                s(244, "Trip distance", 0, 4, 0.125, 0.0, "km"),
                s(245, "Total vehicle distance", 4, 4, 0.125, 0.0, "km"),
        });
        // Parameter group 65217, VDHR, High Resolution Vehicle Distance
        group(65217, "VDHR (High Resolution Vehicle Distance)", new Signal[] {
                s(917, "Total vehicle distance (high resolution)", 0, 4, 0.005, 0.0, "km"),
                s(918, "Trip distance (high resolution)", 4, 4, 0.005, 0.0, "km"),
        });
        // Parameter group 65269, AMB, Ambient Conditions
        group(65269, "AMB (Ambient Conditions)", new Signal[] {
                s(108, "Barometric pressure", 0, 1, 0.5, 0.0, "kPa"),
                s(170, "Cab interior temperature", 1, 2, 0.03125, -273.0, DEGREES),
                s(171, "Ambient air temperature", 3, 2, 0.03125, -273.0, DEGREES),
                s(172, "Air inlet temperature", 5, 1, 1.0, -40.0, DEGREES),
                s(79, "Road surface temperature", 6, 2, 0.03125, -273.0, DEGREES),
        });
        // Parameter group 65271, VEP1, Vehicle Electrical Power 1
        group(65271, "VEP1 (Vehicle Electrical Power 1)", new Signal[] {
                s(114, "Battery current", 0, 1, 1.0, -125.0, "A"),
                s(115, "Alternator current", 1, 1, 1.0, 0.0, "A"),
                s(167, "Charging system voltage", 2, 2, 0.05, 0.0, "V"),
                s(168, "Battery voltage", 4, 2, 0.05, 0.0, "V"),
                s(158, "Key switch battery voltage", 6, 2, 0.05, 0.0, "V"),
        });
        // Parameter group 61443, EEC2, Electronic Engine Controller 2
        group(61443, "EEC2 (Electronic Engine Controller 2)", new Signal[] {
                s(91, "Accelerator pedal position", 1, 1, 0.4, 0.0, "%"),
                s(92, "Engine load", 2, 1, 1.0, 0.0, "%"),
        });
        // Parameter group 65257, LFC, Fuel Consumption
        group(65257, "LFC (Fuel Consumption)", new Signal[] {
                s(182, "Trip fuel", 0, 4, 0.5, 0.0, "L"),
                s(250, "Total fuel used", 4, 4, 0.5, 0.0, "L"),
        });
        // Parameter group 64777, HRLFC, High Resolution Fuel Consumption
        group(64777, "HRLFC (High Resolution Fuel Consumption)", new Signal[] {
                s(5053, "Trip fuel (high resolution)", 0, 4, 0.001, 0.0, "L"),
                s(5054, "Total fuel used (high resolution)", 4, 4, 0.001, 0.0, "L"),
        });
        // Parameter group 65132, TCO1, Tachograph
        group(65132, "TCO1 (Tachograph)", new Signal[] {
                s(1624, "Tachograph vehicle speed", 6, 2, 1 / 256.0, 0.0, "km/h"),
        });
        // Parameter group 65274, B1, Brakes
        group(65274, "B1 (Brakes)", new Signal[] {
                s(116, "Brake application pressure", 0, 1, 4.0, 0.0, "kPa"),
                s(117, "Brake primary pressure", 1, 1, 4.0, 0.0, "kPa"),
                s(118, "Brake secondary pressure", 2, 1, 4.0, 0.0, "kPa"),
        });
        // Parameter group 65110, AT1T1I, Exhaust Fluid Tank
        group(65110, "AT1T1I (Exhaust Fluid Tank)", new Signal[] {
                s(1761, "Exhaust fluid tank level", 0, 1, 0.4, 0.0, "%"),
                s(3031, "Exhaust fluid tank temperature", 1, 1, 1.0, -40.0, DEGREES),
        });
        // Parameter group 65270, IC1, Inlet / Exhaust Conditions 1
        group(65270, "IC1 (Inlet / Exhaust Conditions 1)", new Signal[] {
                s(102, "Boost pressure", 1, 1, 2.0, 0.0, "kPa"),
                s(105, "Intake manifold temperature", 2, 1, 1.0, -40.0, DEGREES),
                s(173, "Exhaust gas temperature", 5, 2, 0.03125, -273.0, DEGREES),
        });
        // Parameter group 61445, ETC2, Electronic Transmission Controller 2
        group(61445, "ETC2 (Electronic Transmission Controller 2)", new Signal[] {
                s(524, "Transmission selected gear", 0, 1, 1.0, -125.0, ""),
                s(523, "Transmission current gear", 3, 1, 1.0, -125.0, ""),
        });
        // Parameter group 65272, TRF1, Transmission Fluids 1
        group(65272, "TRF1 (Transmission Fluids 1)", new Signal[] {
                s(127, "Transmission oil pressure", 3, 1, 16.0, 0.0, "kPa"),
                s(177, "Transmission oil temperature", 4, 2, 0.03125, -273.0, DEGREES),
        });
        // Parameter group 61441, EBC1, Electronic Brake Controller 1
        group(61441, "EBC1 (Electronic Brake Controller 1)", new Signal[] {
                s(521, "Brake pedal position", 1, 1, 0.4, 0.0, "%"),
        }, new Switch(563, "ABS active", 0, 4, "inactive", "active"));
        // Parameter group 64891, AT1S, Aftertreatment 1 Diesel Particulate Filter Status
        group(64891, "AT1S (Aftertreatment 1 Diesel Particulate Filter Status)", new Signal[] {
                s(3719, "Diesel particulate filter soot load", 0, 1, 1.0, 0.0, "%"),
        });
        // These ISO 11783 groups list signals without SPN numbers, so they use 0, which group
        // shows as an empty SPN detail.
        group(65096, "Wheel-based speed and distance (ISO 11783)", new Signal[] {
                s(0, "Wheel speed", 0, 2, 0.0036, 0.0, "km/h"),
                s(0, "Wheel distance", 2, 4, 0.001, 0.0, "m"),
        });
        group(65097, "Ground-based speed and distance (ISO 11783)", new Signal[] {
                s(0, "Ground speed", 0, 2, 0.0036, 0.0, "km/h"),
                s(0, "Ground distance", 2, 4, 0.001, 0.0, "m"),
        });
        group(65093, "Rear power take-off (ISO 11783)", new Signal[] {
                s(0, "Rear PTO shaft speed", 0, 2, 0.125, 0.0, "rpm"),
        });

        // A frame from address 0, for example, reports as "Engine (J1939 address 0)".
        UNITS.put(0, "Engine");
        UNITS.put(1, "Engine 2");
        UNITS.put(3, "Transmission");
        UNITS.put(11, "Brakes");
        UNITS.put(17, "Cruise control");
        UNITS.put(23, "Instrument cluster");
        UNITS.put(33, "Body controller");

        // Order matters: the array index is the FMI, so FMI 3 picks the fourth text.
        FAILURE_MODES = new String[] {
                "data valid but above the normal operating range, most severe level",
                "data valid but below the normal operating range, most severe level",
                "data erratic, intermittent or incorrect",
                "voltage above normal or shorted to high source",
                "voltage below normal or shorted to low source",
                "current below normal or open circuit",
                "current above normal or grounded circuit",
                "mechanical system not responding or out of adjustment",
                "abnormal frequency, pulse width or period",
                "abnormal update rate",
                "abnormal rate of change",
                "root cause not known",
                "bad intelligent device or component",
                "out of calibration",
                "special instructions",
                "data valid but above the normal operating range, least severe level",
                "data valid but above the normal operating range, moderately severe level",
                "data valid but below the normal operating range, least severe level",
                "data valid but below the normal operating range, moderately severe level",
                "received network data in error",
                "data drifted high",
                "data drifted low",
        };
        // Index is the industry group value taken from bits 4 to 6 of the last NAME byte.
        INDUSTRY_GROUPS = new String[] {
                "global", "on-highway equipment", "agricultural and forestry equipment",
                "construction equipment", "marine", "industrial, process control, stationary",
        };
    }

    /**
     * Parameter group numbers that parse or group route to dedicated handlers instead of the
     * GROUPS table.
     */
    static final int TP_CONTROL = 60416;
    static final int TP_DATA = 60160;
    static final int ADDRESS_CLAIM = 60928;
    static final int REQUEST = 59904;
    static final int ACKNOWLEDGE = 59392;
    static final int DM1 = 65226;
    static final int TIRE1 = 65268;

    /**
     * One multi-packet message in progress, stored in conversation memory under the key from
     * transfer(source, destination).
     */
    private static final class Transfer {
        int pgn;
        /**
         * Announced body length in bytes; the buffer may be longer because the last part is padded
         * to seven bytes.
         */
        int size;
        int packets;
        /**
         * Sequence number expected in the next data frame; parts are numbered from 1.
         */
        int next = 1;
        /**
         * Buffer of packets * 7 bytes that the parts are copied into by sequence.
         */
        byte[] data;
    }

    @Override
    public Protocol protocol() {
        return Protocol.J1939;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture capture, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        // Standard 11-bit frames, frames without an identifier and frames over 8 bytes get one
        // unreadable record and no further reading.
        if (!capture.canExtended || capture.canId == null || capture.data.length > 8) {
            out.add(unreadable("not a 29-bit CAN frame of at most 8 data bytes"));
            return out;
        }
        int id = capture.canId;
        int pgn = Signatures.pgn(id);
        // The low byte of the identifier is the source address.
        int source = id & 0xFF;
        int format = (id >> 16) & 0xFF;
        // PDU format below 240 means the next byte is a destination; 240 and above is broadcast,
        // marked 0xFF. For example id 0x18EA00F9 gives format 0xEA = 234, destination 0x00 and
        // source 0xF9.
        int destination = format < 240 ? ((id >> 8) & 0xFF) : 0xFF;
        // Multi-packet dialogues are kept per bus, keyed by the sending and
        // destination address.
        Map<String, Object> memory = context.conversation(Protocol.J1939, "bus " + capture.sourceHost);
        if (pgn == TP_CONTROL) {
            control(capture.data, source, destination, memory, out);
        } else if (pgn == TP_DATA) {
            Transfer done = data(capture.data, source, destination, memory, out);
            if (done != null) {
                // Remember where the new records start so only those read from the joined body get
                // the transport details.
                int from = out.size();
                // copyOf trims the padding of the last part, so group sees exactly size bytes.
                group(done.pgn, source, Arrays.copyOf(done.data, done.size), memory, out);
                for (CommonRecord r : out.subList(from, out.size())) {
                    r.detail("carried in", done.packets + " packets (" + done.size + " bytes)");
                    // rawHex shows the whole joined body rather than the last data frame alone.
                    r.rawHex = Bytes.hex(done.data, 0, done.size);
                }
            }
        } else {
            group(pgn, source, capture.data, memory, out);
        }
        // Applies to every record produced above, unreadable ones included.
        for (CommonRecord r : out) {
            r.device = "unit " + source + " on " + capture.sourceHost;
            r.deviceReported = UNITS.containsKey(source)
                    ? UNITS.get(source) + " (J1939 address " + source + ")" : "J1939 address " + source;
            r.address = capture.source();
            // Priority is the top three bits of the 29-bit identifier; 0x18EA00F9 >> 26 gives 6.
            r.detail("priority", (id >> 26) & 0x7);
            if (destination != 0xFF) {
                r.detail("sent to", "unit " + destination);
            }
        }
        return out;
    }

    private void control(byte[] frame, int source, int destination, Map<String, Object> memory,
                         List<CommonRecord> out) {
        // Every transport control frame is 8 bytes; shorter ones cannot carry the group number in
        // bytes 5 to 7.
        if (frame.length < 8) {
            out.add(unreadable("transport control frame shorter than 8 bytes"));
            return;
        }
        int control = frame[0] & 0xFF;
        // PGN of the group being carried, in bytes 5 to 7.
        int pgn = Bytes.u24le(frame, 5);
        // 16 announces a message to one unit and 32 a broadcast; both start a Transfer, and a new
        // announcement for the same pair replaces any transfer still in progress because
        // memory.put overwrites.
        if (control == 16 || control == 32) {
            Transfer t = new Transfer();
            t.pgn = pgn;
            t.size = Bytes.u16le(frame, 1);
            t.packets = frame[3] & 0xFF;
            // Bodies of 8 bytes or fewer fit one frame, and 255 parts of 7 bytes is the most a
            // sequence byte can number; the part count must match the length, e.g. 20 bytes need
            // (20 + 6) / 7 = 3 parts.
            if (t.size < 9 || t.size > 7 * 255 || t.packets != (t.size + 6) / 7) {
                out.add(unreadable("multi-packet announcement with " + t.size + " bytes in "
                        + t.packets + " packets does not fit"));
                return;
            }
            // Sized to whole parts so the copy in data never overruns, even for the padded last
            // part.
            t.data = new byte[t.packets * 7];
            memory.put(transfer(source, destination), t);
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "start of a multi-packet message: parameter group " + pgn
                    + ", " + t.size + " bytes in " + t.packets + " packets ("
                    + (control == 32 ? "broadcast" : "to unit " + destination) + ")";
            out.add(r);
        } else if (control == 255) {
            memory.remove(transfer(source, destination));
            memory.remove(transfer(destination, source));
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "multi-packet message aborted for parameter group " + pgn;
            out.add(r);
        } else {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            // 17 and 19 are only reported; no other control code changes stored state.
            r.message = (control == 17 ? "clear to send"
                    : control == 19 ? "end of message acknowledged" : "transport control " + control)
                    + " for parameter group " + pgn;
            out.add(r);
        }
    }

    private Transfer data(byte[] frame, int source, int destination, Map<String, Object> memory,
                          List<CommonRecord> out) {
        // Data frames carry the same source and destination as their announcement, so this key
        // finds the matching Transfer, also for broadcasts to 0xFF.
        String key = transfer(source, destination);
        Transfer t = (Transfer) memory.get(key);
        CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
        // A short data frame also drops any transfer in progress, since its part can no longer be
        // filled.
        if (frame.length < 8) {
            memory.remove(key);
            out.add(unreadable("transport data frame shorter than 8 bytes"));
            return null;
        }
        int sequence = frame[0] & 0xFF;
        // No announcement stored for this pair, so the part is reported and discarded.
        if (t == null) {
            r.message = "part " + sequence + " of a multi-packet message whose start was not heard";
            out.add(r);
            return null;
        }
        // A missing, repeated or out-of-order part drops the whole message because the gap cannot
        // be filled later.
        if (sequence != t.next) {
            memory.remove(key);
            out.add(unreadable("multi-packet message of parameter group " + t.pgn
                    + " lost a part (expected " + t.next + ", got " + sequence + "); the message is dropped"));
            return null;
        }
        // Part n fills bytes (n - 1) * 7 onwards; part 3, for example, fills bytes 14 to 20.
        System.arraycopy(frame, 1, t.data, (sequence - 1) * 7, 7);
        t.next++;
        // Parts before the last yield a progress record; the last returns the Transfer with no
        // record of its own, and parse adds the records read from the body.
        if (sequence < t.packets) {
            r.message = "part " + sequence + " of " + t.packets + " of parameter group " + t.pgn;
            out.add(r);
            return null;
        }
        // Finished transfers leave memory so a later announcement starts fresh.
        memory.remove(key);
        return t;
    }

    /**
     * Order matters: "3>255" and "255>3" are different dialogues.
     */
    private static String transfer(int source, int destination) {
        return "transfer " + source + ">" + destination;
    }

    /**
     * Handlers are chosen by PGN in a fixed order: address claim, active faults, request and
     * acknowledge, tyres, then the GROUPS table, then raw bytes for anything unlisted.
     */
    private void group(int pgn, int source, byte[] frame, Map<String, Object> memory, List<CommonRecord> out) {
        if (pgn == ADDRESS_CLAIM) {
            claim(frame, source, out);
            return;
        }
        if (pgn == DM1) {
            faults(frame, source, memory, out);
            return;
        }
        if (pgn == REQUEST || pgn == ACKNOWLEDGE) {
            CommonRecord r = new CommonRecord(pgn == REQUEST ? CommonRecord.Kind.REQUEST : CommonRecord.Kind.OTHER);
            r.message = pgn == REQUEST
                    ? (frame.length >= 3 ? "asks for parameter group " + Bytes.u24le(frame, 0) : "request without a group")
                    : "acknowledgement";
            out.add(r);
            return;
        }
        if (pgn == TIRE1) {
            tyre(frame, out);
            return;
        }
        Group g = GROUPS.get(pgn);
        // Groups outside the table keep their raw bytes so nothing is lost from the record.
        if (g == null) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "parameter group " + pgn + " (not read by this build)";
            r.detail("data", Bytes.hex(frame));
            out.add(r);
            return;
        }
        int from = out.size();
        for (Signal s : g.signals) {
            // null means the frame is too short for this signal or the raw value is an error or
            // not-available marker; such signals are left out.
            Double value = value(frame, s);
            if (value != null) {
                CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                r.point = s.name;
                r.pointName = s.name;
                r.value = CommonValue.number(value, s.unit);
                r.detail("SPN", s.spn == 0 ? "" : String.valueOf(s.spn));
                out.add(r);
            }
        }
        for (Switch s : g.switches) {
            // Frames too short for this switch byte skip the switch rather than failing.
            if (frame.length <= s.at) {
                continue;
            }
            // For CCVS byte 3 = 0x11: shift 0 gives 1 (cruise control on), shift 4 gives 1 (brake
            // pressed), shift 6 gives 0 (clutch released).
            int bits = ((frame[s.at] & 0xFF) >> s.shift) & 0x3;
            // Values 2 and 3 are error and not available, so no reading is made.
            if (bits > 1) {
                continue;
            }
            CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
            r.point = s.name;
            r.pointName = s.name;
            r.value = CommonValue.onOff(bits == 1, bits == 1 ? s.on : s.off);
            r.detail("SPN", s.spn == 0 ? "" : String.valueOf(s.spn));
            out.add(r);
        }
        // If nothing was decoded, one record still marks that the group arrived.
        if (out.size() == from) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = g.name + ": every value is marked not available";
            out.add(r);
        }
        // Only records made here, from index from, are tagged with the group.
        for (CommonRecord r : out.subList(from, out.size())) {
            r.detail("parameter group", pgn + " " + g.name);
        }
    }

    /**
     * TIRE1 is read here because the location byte changes every signal name.
     */
    private static void tyre(byte[] frame, List<CommonRecord> out) {
        int from = out.size();
        // Location 0xFF means not available, so no readings are made.
        if (frame.length >= 1 && (frame[0] & 0xFF) != 0xFF) {
            int at = frame[0] & 0xFF;
            // Upper and lower nibble, each plus one: location 0x12 gives "Tyre 2.3".
            String where = "Tyre " + ((at >> 4) + 1) + "." + ((at & 0xF) + 1);
            // Built per frame because the names include the location.
            Signal[] signals = {
                    s(241, where + " pressure", 1, 1, 4.0, 0.0, "kPa"),
                    s(242, where + " temperature", 2, 2, 0.03125, -273.0, "\u00b0C"),
            };
            for (Signal s : signals) {
                Double value = value(frame, s);
                if (value == null) {
                    continue;
                }
                CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
                r.point = s.name;
                r.pointName = s.name;
                r.value = CommonValue.number(value, s.unit);
                r.detail("SPN", String.valueOf(s.spn));
                r.detail("tyre location", String.format("0x%02X", at));
                out.add(r);
            }
        }
        // Keeps one record per frame even when no tyre value could be read.
        if (out.size() == from) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = "TIRE1 (Tire Condition 1): no tyre location or every value is marked not available";
            out.add(r);
        }
        for (CommonRecord r : out.subList(from, out.size())) {
            r.detail("parameter group", "65268 TIRE1 (Tire Condition 1)");
        }
    }

    /**
     * Returns the scaled value rounded to six decimals, or null for a short frame or an
     * out-of-range raw value.
     */
    private static Double value(byte[] frame, Signal s) {
        if (frame.length < s.at + s.bytes) {
            return null;
        }
        // Engine speed, for example, reads two bytes: raw 8000 * 0.125 gives 1000 rpm.
        long raw = s.bytes == 1 ? frame[s.at] & 0xFF
                : s.bytes == 2 ? Bytes.u16le(frame, s.at) : Bytes.u32le(frame, s.at);
        // Raw values above the valid range of each width are error or
        // not available indicators, not measured values.
        long highest = s.bytes == 1 ? 0xFAL : s.bytes == 2 ? 0xFAFFL : 0xFAFFFFFFL;
        if (raw > highest) {
            return null;
        }
        double value = raw * s.scale + s.offset;
        // Rounding to six decimals removes floating noise from scales such as 1/256 and 0.03125.
        return Math.round(value * 1_000_000) / 1_000_000.0;
    }

    /**
     * Reads the 8-byte NAME of an address claim into its fields.
     */
    private void claim(byte[] frame, int source, List<CommonRecord> out) {
        if (frame.length < 8) {
            out.add(unreadable("address claim shorter than 8 bytes"));
            return;
        }
        // The low 32 bits hold the identity number in bits 0 to 20 and the manufacturer code in
        // bits 21 to 31.
        long low = Bytes.u32le(frame, 0);
        // Bits 4 to 6 of the last byte; the top bit is read separately as the ability to take
        // another address.
        int industry = (frame[7] >> 4) & 0x7;
        CommonRecord r = new CommonRecord(CommonRecord.Kind.PRESENCE);
        // Address 254 is used by a unit that failed to claim an address.
        r.message = source == 254 ? "a unit could not claim an address"
                : "unit claims address " + source;
        r.detail("identity number", low & 0x1FFFFF);
        r.detail("manufacturer code", (low >> 21) & 0x7FF);
        r.detail("ECU instance", frame[4] & 0x7);
        r.detail("function instance", (frame[4] & 0xFF) >> 3);
        r.detail("function", frame[5] & 0xFF);
        r.detail("vehicle system", (frame[6] & 0xFF) >> 1);
        r.detail("vehicle system instance", frame[7] & 0xF);
        r.detail("industry group",
                industry + (industry < INDUSTRY_GROUPS.length ? " (" + INDUSTRY_GROUPS[industry] + ")" : ""));
        r.detail("can take another address", (frame[7] & 0x80) != 0 ? "yes" : "no");
        r.detail("NAME", Bytes.hex(frame, 0, 8));
        out.add(r);
    }

    /**
     * Maps a two-bit lamp field to text: 0 off, 1 on, 2 error, 3 not available.
     */
    private static String lamp(int bits) {
        return bits == 0 ? "off" : bits == 1 ? "on" : bits == 2 ? "error" : "not available";
    }

    /**
     * Reads an active fault list and reports only codes that are new, whose count changed, or that
     * have vanished since the last list from this source.
     */
    private void faults(byte[] frame, int source, Map<String, Object> memory, List<CommonRecord> out) {
        // Two lamp bytes plus at least one four-byte code.
        if (frame.length < 6) {
            out.add(unreadable("fault code message shorter than 6 bytes"));
            return;
        }
        // Byte 0 holds four two-bit lamp fields, from the most significant pair down.
        String lamps = "malfunction lamp " + lamp((frame[0] >> 6) & 3)
                + ", red stop lamp " + lamp((frame[0] >> 4) & 3)
                + ", amber warning lamp " + lamp((frame[0] >> 2) & 3)
                + ", protect lamp " + lamp(frame[0] & 3);
        @SuppressWarnings("unchecked")
        Map<String, Integer> before = (Map<String, Integer>) memory.get("faults " + source);
        Map<String, Integer> now = new LinkedHashMap<>();
        int from = out.size();
        // Codes sit every 4 bytes from byte 2; a trailing part shorter than 4 bytes is ignored.
        for (int at = 2; at + 4 <= frame.length; at += 4) {
            long code = Bytes.u32le(frame, at);
            // All-zero and all-ones codes are padding, not faults.
            if (code == 0 || code == 0xFFFFFFFFL) {
                continue;
            }
            // 19-bit SPN: bytes 0 and 1 plus the top three bits of byte 2. Bytes 6E 00 03 01 give
            // SPN 110, FMI 3 and count 1, shown as "Coolant temperature: voltage above normal or
            // shorted to high source".
            int spn = (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8
                    | ((frame[at + 2] & 0xFF) >> 5) << 16;
            int mode = frame[at + 2] & 0x1F;
            int count = frame[at + 3] & 0x7F;
            // Bit eight of the fourth byte marks the older code layout
            // (conversion method 1); those codes are shown as bytes instead of
            // being turned into SPN numbers.
            boolean older = (frame[at + 3] & 0x80) != 0;
            // This key identifies a fault across frames; it is the point name, the memory key, and
            // what the clearing loop below reparses.
            String key = older ? "code " + Bytes.hex(frame, at, 4) : "SPN " + spn + " FMI " + mode;
            now.put(key, count);
            Integer last = before == null ? null : before.get(key);
            // Same fault with the same count as last time: still active and unchanged, so no
            // record.
            if (last != null && last == count) {
                continue;
            }
            CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
            r.point = "fault " + key;
            r.state = "fault";
            if (older) {
                r.message = "Active fault code in the older code layout (conversion method 1); "
                        + "its number is not decoded";
                r.detail("code bytes", Bytes.hex(frame, at, 4));
            } else {
                // SPNs outside the registered groups show as their number.
                String what = SPN_NAMES.containsKey(spn) ? SPN_NAMES.get(spn) : "SPN " + spn;
                r.pointName = what + " fault, FMI " + mode;
                // FMI past the text list shows as a number, except 31; a key already seen with a
                // different count is marked as occurring again.
                r.message = what + ": "
                        + (mode < FAILURE_MODES.length ? FAILURE_MODES[mode]
                            : mode == 31 ? "condition exists" : "failure mode " + mode)
                        + (last == null ? "" : " (occurred again)");
                r.detail("SPN", spn);
                r.detail("FMI", mode);
            }
            // 127, the largest seven-bit value, is read as not available.
            r.detail("occurrence count", count == 127 ? "not available" : String.valueOf(count));
            out.add(r);
        }
        // Any key in the last list but not in this one has cleared, and gets a record with state
        // normal.
        if (before != null) {
            for (String key : before.keySet()) {
                if (!now.containsKey(key)) {
                    CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
                    r.point = "fault " + key;
                    r.state = "normal";
                    // Recovers the SPN from the key to name the point; keys in the older layout
                    // hold bytes, do not match, and get no point name.
                    Matcher code = Pattern.compile("SPN (\\d+) FMI (\\d+)").matcher(key);
                    if (code.matches()) {
                        int spn = Integer.parseInt(code.group(1));
                        r.pointName = (SPN_NAMES.containsKey(spn) ? SPN_NAMES.get(spn) : "SPN " + spn)
                                + " fault, FMI " + code.group(2);
                    }
                    r.message = "Fault " + key + " is no longer active";
                    out.add(r);
                }
            }
        }
        // The new list replaces the old only after both comparisons, so the next frame is compared
        // against this one.
        memory.put("faults " + source, now);
        // An unchanged or empty list still yields one record, so every DM1 frame shows.
        if (out.size() == from) {
            CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
            r.message = now.isEmpty() ? "no active fault codes" : now.size() + " active fault code(s), unchanged";
            out.add(r);
        }
        // Lamp states and the group tag go on every record made from this frame.
        for (CommonRecord r : out.subList(from, out.size())) {
            r.detail("lamps", lamps);
            r.detail("parameter group", "65226 DM1 (Active Diagnostic Trouble Codes)");
        }
    }

    /**
     * Builds the record used for frames that cannot be read, carrying only the reason.
     */
    private static CommonRecord unreadable(String why) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
        r.message = why;
        return r;
    }
}
