package com.rensavik.bhairava.bbta.app;

import java.util.Locale;

/**
 * What to do to a point to see that it moves, and what counts as a move.
 */
public final class TouchHints {

    private TouchHints() {}

    /**
     * How to make this point take a new value, in words to show with it.
     *
     * <p>{@code null} means there is no hint for this point type or unit.
     */
    public static String touchHint(String pointType, String unit) {
        String type = pointType == null ? "" : pointType;
        String u = unit == null ? "" : unit.toLowerCase(Locale.ROOT);
        if ("binary-input".equals(type)) return "Open and close it, press it, or walk past it";
        if (!"analog-input".equals(type)) return null;
        if (u.contains("°") || u.contains("degree") || u.contains("celsius") || u.contains("fahrenheit")
                || u.contains("kelvin")) {
            return "Warm it with your hand";
        }
        // Humidity is tested only after temperature, so a unit that mentions both gets the warming
        // hint.
        if (u.contains("humidity") || u.contains("%rh") || u.equals("rh")) return "Breathe on it";
        if (u.contains("lux") || u.contains("lumin") || u.contains("candle")) {
            return "Cover it with your hand, then uncover it";
        }
        if (u.contains("ppm") || u.contains("parts-per-million")) return "Breathe on it";
        return null;
    }

    /**
     * Whether a value has changed enough to count as a move.
     *
     * <p>Both values are read as numbers; values that are not numbers count as
     * moved whenever the text differs. A missing value never counts as moved.
     */
    public static boolean moved(String pointType, String before, String now) {
        if (before == null || now == null || before.equals(now)) return false;
        try {
            // Numbers are trimmed first, so " 5" and "5" count as no move.
            double a = Double.parseDouble(before.trim());
            double b = Double.parseDouble(now.trim());
            if (pointType != null && pointType.startsWith("analog-")) {
                // At least 0.3, or 1.5% of the value, so that sensor jitter
                // does not count as a move.
                return Math.abs(b - a) >= Math.max(0.3, Math.abs(a) * 0.015);
            }
            // For other types, any numeric difference counts, but "1" and "1.0" are equal.
            return a != b;
        } catch (NumberFormatException e) {
            return true; // not numbers at all, so the text did change
        }
    }
}
