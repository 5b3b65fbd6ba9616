package com.rensavik.bhairava.bbta.app;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Reads parameter values as numbers and sizes the change between two values of a point. */
public final class ChangeBuilder {

    private ChangeBuilder() {
    }

    /** Reads a value as a number; "Active" and "Inactive" count as 1 and 0. A value that is none
     *  of these, or not finite, reads as nothing. */
    public static Double number(String text) {
        if (text == null) return null;
        String t = text.trim();
        // Case and surrounding spaces are ignored: " ACTIVE " reads as 1.0.
        if (t.equalsIgnoreCase("active")) return 1.0;
        if (t.equalsIgnoreCase("inactive")) return 0.0;
        try {
            double d = Double.parseDouble(t);
            // "NaN" and "Infinity" parse as doubles but are turned away here.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A binary point, plainly on or off. */
    public static boolean onOff(String pointType) {
        return pointType.startsWith("binary-");
    }

    /** A multi-state point. */
    public static boolean multiStep(String pointType) {
        return pointType.startsWith("multi-state-");
    }

    /** The size of one change: for an on-off point 1 if it changed and 0 if not, otherwise the
     *  distance moved, rounded to three decimals. */
    public static double volume(String pointType, double previous, double value) {
        // Distance is ignored for on-off points: 0 to 3 counts as 1, the same as 0 to 1.
        if (onOff(pointType)) return previous == value ? 0 : 1;
        // Direction is ignored. For example 5 to 2.0004 moves 2.9996, which rounds half-up to 3.0.
        return BigDecimal.valueOf(Math.abs(value - previous)).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    private static String plain(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15
                ? String.valueOf((long) d) : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
