package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Reads and writes UDP port lists.
 *
 * <p>Ports are given as single numbers and ranges separated by commas, for
 * example {@code 1202} or {@code 40001-40010,47808}. This class turns that
 * text into the port numbers it means, puts numbers back into it, and reads
 * port lists given as JSON values.
 *
 * <p>The adaptor listens for at most 64 ports, so every list is held to that.
 */
public final class Ports {

    /** The most ports the adaptor can listen on at once. */
    static final int MAX_PORTS = 64;

    private Ports() { }

    /**
     * Reads a port list given as text.
     *
     * @param text numbers and ranges separated by commas, spaces or semicolons.
     * @return the ports it means, in ascending order without any duplicates.
     * @throws IllegalArgumentException when a part is not a port number or a
     *         range, a port is outside 1 to 65535, a range or the list holds
     *         more than {@link #MAX_PORTS} ports.
     */
    public static List<Integer> parse(String text) {
        TreeSet<Integer> out = new TreeSet<Integer>();
        // null reads as an empty list. A run of separators counts as one, and the empty part a
        // leading separator leaves is skipped.
        for (String part : (text == null ? "" : text).split("[,;\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            // The limit of -1 keeps empty ends, so "5-" and "-5" both fail as numbers and are
            // reported as not a port; a negative port cannot be written.
            String[] ends = part.split("-", -1);
            // NumberFormatException is a kind of IllegalArgumentException but not the reverse, so
            // the range messages thrown below pass the catch unchanged.
            try {
                if (ends.length > 2) {
                    throw new NumberFormatException();
                }
                int from = Integer.parseInt(ends[0].trim());
                int to = ends.length == 2 ? Integer.parseInt(ends[1].trim()) : from;
                if (from < 1 || to > 65535 || to < from) {
                    throw new IllegalArgumentException(
                        "Ports must be between 1 and 65535 (\"" + part + "\" is not).");
                }
                // to - from is one less than the ports in the range: "1-64" holds 64 ports and
                // passes, "1-65" holds 65 and fails.
                if (to - from >= MAX_PORTS) {
                    throw new IllegalArgumentException(
                        "A range can hold " + MAX_PORTS + " ports at most (\""
                            + part + "\" is larger).");
                }
                // The set drops ports named twice, so "1-5,3" gives five ports.
                for (int p = from; p <= to; p++) {
                    out.add(p);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("\"" + part
                    + "\" is not a port number. Write ports as numbers, with commas between them.");
            }
        }
        // Counted after merging, so overlapping parts count each port once.
        if (out.size() > MAX_PORTS) {
            throw new IllegalArgumentException(
                "The adaptor can listen on " + MAX_PORTS + " ports at most.");
        }
        return new ArrayList<Integer>(out);
    }

    /** The ports as the comma separated text the operator reads and types. */
    public static String format(List<Integer> ports) {
        StringBuilder sb = new StringBuilder();
        for (Integer p : ports) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(p);
        }
        return sb.toString();
    }

    /**
     * Reads a port list out of a JSON value.
     *
     * <p>The list may come as an array of numbers or of objects with a
     * {@code port} field, as a single number, as text, or as an object keyed
     * by the port numbers.
     *
     * @return the port numbers found, in order of arrival.
     */
    public static List<Integer> from(JsonNode node) {
        List<Integer> out = new ArrayList<Integer>();
        if (node == null) {
            return out;
        }
        if (node.isArray()) {
            for (JsonNode n : node) {
                // Array entries are not held to 1 to 65535 or to MAX_PORTS, and duplicates stay;
                // entries that are not ints, such as "47808" as text, are skipped.
                if (n.isInt()) {
                    out.add(n.asInt());
                } else if (n.isObject() && n.path("port").isInt()) {
                    out.add(n.path("port").asInt());
                }
            }
        } else if (node.isInt()) {
            // a port list written as one number carries one port
            if (node.asInt() > 0) {
                out.add(node.asInt());
            }
        } else if (node.isTextual()) {
            // a port list written as text reads the same way the operator writes it
            try {
                // Only text goes through parse and its range and cap checks; any fault in it gives
                // an empty list rather than an error.
                out.addAll(parse(node.asText()));
            } catch (IllegalArgumentException ignored) {
                // text that does not read as a port list carries no port
            }
        } else if (node.isObject()) {
            Iterator<String> names = node.fieldNames();
            while (names.hasNext()) {
                try {
                    // Only the keys are read, in the order the JSON gives them; their values are
                    // ignored.
                    out.add(Integer.parseInt(names.next()));
                } catch (NumberFormatException ignored) {
                    // not a key that names a port
                }
            }
        }
        return out;
    }
}
