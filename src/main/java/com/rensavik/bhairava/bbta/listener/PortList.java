/*
 * Converts between port-list text and integer sets: parse expands comma-separated numbers and
 * hyphen ranges into a TreeSet, format joins numbers back with commas, and sorted gives an
 * ascending list copy.
 */
package com.rensavik.bhairava.bbta.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Port lists as text: numbers separated by commas, with ranges by a hyphen.
 */
public final class PortList {

    private PortList() {
    }

    /** "50000, 40000-40006, 40015" to the numbers named. */
    public static TreeSet<Integer> parse(String text) {
        // A TreeSet merges duplicates and overlapping ranges, so "1-3,2" yields 1, 2, 3.
        TreeSet<Integer> out = new TreeSet<>();
        if (text == null) {
            return out;
        }
        for (String part : text.split(",")) {
            String item = part.trim();
            // Blank items, such as from a trailing comma, are skipped.
            if (item.isEmpty()) {
                continue;
            }
            try {
                // A leading minus such as "-5" puts the dash at 0, leaving an empty low part that
                // fails parsing and is reported as "not a port or a range".
                int dash = item.indexOf('-');
                int low = Integer.parseInt(dash < 0 ? item : item.substring(0, dash).trim());
                int high = dash < 0 ? low : Integer.parseInt(item.substring(dash + 1).trim());
                // Checks bounds and order together, so "40006-40000" and "70000" are rejected,
                // while "40000-40006" adds seven ports.
                if (low < 0 || high > 65535 || low > high) {
                    throw new IllegalArgumentException("port list: \"" + item
                            + "\" is not between 0 and 65535");
                }
                for (int port = low; port <= high; port++) {
                    out.add(port);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("port list: \"" + item
                        + "\" is not a port or a range");
            }
        }
        return out;
    }

    /** The numbers back into "a,b,c" text, in the order given. */
    public static String format(Collection<Integer> ports) {
        StringBuilder out = new StringBuilder();
        for (Integer port : ports) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(port);
        }
        return out.toString();
    }

    /** The numbers on a set, ascending. */
    public static List<Integer> sorted(Set<Integer> ports) {
        return new ArrayList<>(new TreeSet<>(ports));
    }
}
