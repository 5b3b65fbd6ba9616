package com.rensavik.bhairava.bbta.listener;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tells serial ports apart by the name the platform gave the port and the USB ids of the known
 * CAN adapters.
 */
public final class PortKinds {
    public static final String SERIAL = "serial";
    public static final String BLUETOOTH = "bluetooth";
    public static final String CAN = "can";

    private static final Pattern CAN_NAME = Pattern.compile(
            "(?i)(\\bslcan\\b|\\bcanable\\b|\\busbtin\\b|\\bcanusb\\b|\\blawicel\\b"
                    + "|\\bcantact\\b|\\bcan[- ]?(usb|bus|adapter|interface)\\b|\\bcan to usb\\b)");

    /** Why the port list is empty, in words. Null once ports are listing. */
    private static volatile String problem;

    /** One serial port, as the platform describes it. */
    public static final class Port {
        public final String name;
        public final String description;
        public final int vendor;
        public final int product;

        public Port(String name, String description, int vendor, int product) {
            this.name = name;
            this.description = description == null ? "" : description;
            this.vendor = vendor;
            this.product = product;
        }
    }

    private PortKinds() {
    }

    /** The reason the serial port library could not be loaded here, or null. */
    public static String problem() {
        return problem;
    }

    /** Which kind of port this is, from its description and USB ids. */
    public static String kindOf(Port p) {
        String d = p.description.toLowerCase();
        // Checked first, so a Bluetooth port whose text also matches the CAN pattern still counts
        // as Bluetooth.
        if (d.contains("bluetooth")) {
            return BLUETOOTH;
        }

        // Word boundaries stop "can" inside words such as "scanner" from matching. The pattern
        // ignores case by itself, so it uses the raw text.
        if (CAN_NAME.matcher(p.description).find()) {
            return CAN;
        }

        // USB ids are checked last, to catch adapters whose description never mentions CAN.
        if ((p.vendor == 0x04D8 && p.product == 0x000A)
                || (p.vendor == 0x16D0 && p.product == 0x117E)) {
            return CAN;
        }
        return SERIAL;
    }

    /** Every serial port, with what the platform said about it. */
    public static List<Port> list() {
        List<Port> out = new ArrayList<>();
        try {
            for (SerialPort p : SerialPort.getCommPorts()) {
                // Both names are joined so that kindOf sees a match in either one.
                out.add(new Port(p.getSystemPortName(),
                        p.getDescriptivePortName() + " " + p.getPortDescription(),
                        p.getVendorID(), p.getProductID()));
            }
            // Cleared on success, so a later listing that works drops an earlier failure.
            problem = null;
        } catch (RuntimeException | LinkageError e) {
            problem = "the serial port library of Sense could not be loaded: " + e;
            return new ArrayList<>();
        }
        return out;
    }

    /** The system names of the ports of a given kind. */
    public static List<String> namesOf(List<Port> ports, String kind) {
        List<String> out = new ArrayList<>();
        for (Port p : ports) {
            if (kind.equals(kindOf(p))) {
                out.add(p.name);
            }
        }
        return out;
    }
}
