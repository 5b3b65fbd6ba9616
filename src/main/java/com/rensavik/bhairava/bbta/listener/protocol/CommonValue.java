package com.rensavik.bhairava.bbta.listener.protocol;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value a protocol reports, reduced to one honest shape.
 *
 * <p>{@link #text} is the value as it reads, without its unit, which is kept
 * apart in {@link #unit}.  {@link #number} is present exactly when the value
 * <em>is</em> a number.</p>
 */
public final class CommonValue {

    /** The shape of the value, for rules and rendering that need to know. */
    public enum Type {
        /** A measurement or counter. */
        NUMBER("number"),
        /** Two-position (binary-input) state. */
        ON_OFF("on/off"),
        /** A named state word. */
        STATE("state"),
        /** Free text off the wire. */
        TEXT("text"),
        /** Nothing usable was reported — the protocol spoke, the value did not. */
        NONE("none");

        public final String label;

        Type(String label) {
            this.label = label;
        }
    }

    public final Type type;
    /** Set iff {@link #type} is {@link Type#NUMBER}; the exact value reported. */
    public final Double number;
    /** Set iff {@link #type} is {@link Type#ON_OFF}. */
    public final Boolean on;
    /** The value as text — always present. */
    public final String text;
    /** Unit of measure, or {@code ""}. */
    public final String unit;

    /**
     * Null text or unit becomes "", so text and unit are never null.
     */
    private CommonValue(Type type, Double number, Boolean on, String text, String unit) {
        this.type = type;
        this.number = number;
        this.on = on;
        this.text = text == null ? "" : text;
        this.unit = unit == null ? "" : unit;
    }

    // -- constructors ------------------------------------------------------

    /** A numeric reading; the text is the number reduced to minimal form. */
    public static CommonValue number(double value, String unit) {
        // number and text are both set, and text is always plain(value).
        return new CommonValue(Type.NUMBER, value, null, plain(value), unit);
    }

    /** Two-position state; {@code word} passes the protocol's own state word through. */
    public static CommonValue onOff(boolean on, String word) {
        // A null or empty word falls back to "on" or "off".
        return new CommonValue(Type.ON_OFF, null, on,
                word == null || word.isEmpty() ? (on ? "on" : "off") : word, "");
    }

    /** A named state, unitless. */
    public static CommonValue state(String word) {
        return new CommonValue(Type.STATE, null, null, word, "");
    }

    /** Free text off the wire. */
    public static CommonValue text(String text) {
        return new CommonValue(Type.TEXT, null, null, text, "");
    }

    /** The protocol spoke but nothing here is a value; {@code why} says what it was. */
    public static CommonValue none(String why) {
        return new CommonValue(Type.NONE, null, null, why, "");
    }

    /** Minimal plain form: 400 not 400.0, 0.75 as 0.75; exponent forms stay as Java prints them. */
    static String plain(double value) {
        // This gives "NaN", "Infinity" or "-Infinity".
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // Whole values below 1e15 print as a long: 400.0 gives "400" and -0.0 gives "0". Larger
        // values take the paths below.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        String s = String.valueOf(value);
        // Very small or large values such as 1.0E-4 or 1.0E15 keep Java's exponent form.
        if (s.contains("E")) {
            return s;
        }
        // Trailing zeros are stripped and scientific notation is avoided. For example, 0.750 gives
        // "0.75".
        BigDecimal d = new BigDecimal(s).stripTrailingZeros();
        return d.toPlainString();
    }

    /** True when another value reads the same: same type, text and unit. */
    public boolean sameAs(CommonValue other) {
        // The number field is not compared, so two readings match when their printed text and unit
        // match.
        return other != null && type == other.type
                && text.equals(other.text) && unit.equals(other.unit);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.label);
        m.put("number", number);
        m.put("on", on);
        m.put("text", text);
        m.put("unit", unit);
        return m;
    }

    @Override
    public String toString() {
        // The unit is appended after a single space only when there is one, as in "21.5 C".
        return unit.isEmpty() ? text : text + " " + unit;
    }
}
