package com.rensavik.bhairava.bbta.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Point type names, kept the way people speak.
 *
 * <p>A point's type may arrive as a name like {@code "analogInput"} or as
 * BACnet's numeric object type such as {@code 0}. This class folds every one
 * of those spellings to one lowercase, hyphenated form such as
 * {@code "analog-input"} and writes that same form back out. Type names it
 * does not know are tidied and carried as they arrive.
 */
public final class PointTypes {

    /** For the type numbers BACnet gives out, in the order it gives them. */
    private static final String[] BY_NUMBER = {
        "analog-input", "analog-output", "analog-value",
        "binary-input", "binary-output", "binary-value",
        "calendar", "command", "device",
        "event-enrollment", "file", "group", "loop",
        "multi-state-input", "multi-state-output", "notification-class",
        "program", "schedule", "averaging", "multi-state-value",
        "trend-log", "life-safety-point", "life-safety-zone",
        "accumulator", "pulse-converter"
    };

    /** Turns each BACnet spelling of a type name, and a few shortened ways of
     *  writing it, into that same one readable form. */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();
    static {
        // normalise squeezes out every joiner before the lookup, so this one-word key is what
        // "analogInput", "analog_input" and "Analog Input" all reach.
        for (String name : BY_NUMBER) {
            // the same type written as one word rather than as a hyphenated name
            ALIASES.put(name.replace("-", ""), name);
        }
        // Keys must be lowercase letters and digits only, as they are matched against the squeezed
        // text. They go in after the one-word names and would replace one with the same key.
        String[][] shorts = {
            {"ai", "analog-input"},         {"ao", "analog-output"},
            {"av", "analog-value"},         {"bi", "binary-input"},
            {"bo", "binary-output"},        {"bv", "binary-value"},
            {"mi", "multi-state-input"},    {"mo", "multi-state-output"},
            {"mv", "multi-state-value"},    {"msi", "multi-state-input"},
            {"mso", "multi-state-output"},  {"msv", "multi-state-value"},
            {"dev", "device"},
            // the plain words used for the same points
            {"analoguereading", "analog-input"},
            {"analogreading", "analog-input"},
            {"temperatureanaloguereading", "analog-input"},
            {"analoguecommand", "analog-output"},
            {"analogcommand", "analog-output"},
            {"analoguesetting", "analog-value"},
            {"analogsetting", "analog-value"},
            {"onoffstatus", "binary-input"},
            {"onoffcommand", "binary-output"},
            {"onoffsetting", "binary-value"},
            {"multistepstate", "multi-state-input"},
            {"multistepcommand", "multi-state-output"},
            {"multistepsetting", "multi-state-value"}
        };
        for (String[] s : shorts) {
            ALIASES.put(s[0], s[1]);
        }
    }

    private PointTypes() { }

    /** The type number BACnet gives to a canonical type name, or -1 for a
     *  type that has no number in the table. */
    public static int toNumber(String canonical) {
        // A type's number is its place in BY_NUMBER, so that array must keep BACnet's order;
        // inserting a name shifts every number after it.
        for (int i = 0; i < BY_NUMBER.length; i++) {
            if (BY_NUMBER[i].equals(canonical)) {
                return i;
            }
        }
        return -1;
    }

    /** The canonical name for a BACnet type number, or null beyond the table. */
    public static String fromNumber(int number) {
        return (number < 0 || number >= BY_NUMBER.length) ? null : BY_NUMBER[number];
    }

    /**
     * Folds any spelling of a type into its one readable form. A name this
     * class does not know is tidied into hyphens and carried as it is. A type
     * given as a number beyond BACnet's table goes by its number, as
     * {@code "type-<number>"}.
     *
     * @param raw the type as the caller gave it, maybe blank.
     * @return the canonical type, or an empty string when none was given.
     */
    public static String normalise(String raw) {
        if (raw == null) {
            return "";
        }
        // Locale.ROOT keeps the lowercasing the same whatever the machine's default locale is.
        String text = raw.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return "";
        }
        // Only whole numbers such as "3" or "3.0" are taken as numbers; "3.5" fails the pattern
        // and is tidied as a name, to "3-5".
        if (text.matches("\\d+(\\.0+)?")) {
            // The cast saturates at Integer.MAX_VALUE, so "99999999999" gives "type-2147483647".
            // For example "24" gives "pulse-converter" and "25" gives "type-25".
            int number = (int) Double.parseDouble(text);
            String named = fromNumber(number);
            return named != null ? named : "type-" + number;
        }
        // ignore whatever joiners the caller used
        String squeezed = text.replaceAll("[^a-z0-9]", "");
        // With no match the text is tidied below: each run of joiners becomes one hyphen and end
        // hyphens go, so " Custom__Type! " gives "custom-type", and joiners alone, such as "--",
        // give an empty string.
        String known = ALIASES.get(squeezed);
        if (known != null) {
            return known;
        }
        // a type this software has not met yet; tidy it and carry it
        return text.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** What a type should be called in plain words, such as in a choice of
     *  point types. */
    public static String plain(String canonical) {
        // null reads as blank, which in plain words is "sensor".
        switch (canonical == null ? "" : canonical) {
            case "analog-input":  return "analogue reading";
            case "analog-output": return "analogue command";
            case "analog-value":  return "analogue setting";
            case "binary-input":  return "on-off status";
            case "binary-output": return "on-off command";
            case "binary-value":  return "on-off setting";
            case "multi-state-input":  return "multi-step state";
            case "multi-state-output": return "multi-step command";
            case "multi-state-value":  return "multi-step setting";
            case "":              return "sensor";
            // For example "trend-log" gives "trend log".
            default:              return canonical.replace('-', ' ');
        }
    }

    /** A name for a point drawn on a terminal, for when no name was sent. */
    public static String terminal(String canonical, int number) {
        String word;
        switch (canonical == null ? "" : canonical) {
            case "analog-input":  word = "Input"; break;
            case "analog-output": word = "Output"; break;
            case "analog-value":  word = "Setting"; break;
            case "binary-input":  word = "Switch input"; break;
            case "binary-output": word = "Switch output"; break;
            case "binary-value":  word = "Switch setting"; break;
            case "multi-state-input":  word = "Step input"; break;
            case "multi-state-output": word = "Step output"; break;
            case "multi-state-value":  word = "Step setting"; break;
            default:
                word = plain(canonical);
                // plain never gives an empty string here, since "" becomes "sensor", so the first
                // letter always exists; null and 3 give "Sensor 3".
                word = word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
                break;
        }
        return word + " " + number;
    }

    /**
     * The canonical type for a description carrying both spellings: a known
     * type number wins, and the name covers the points that carry no number.
     */
    public static String of(Integer number, String name) {
        // A number outside the table falls back to the name, not to "type-<number>": of(99, "ai")
        // gives "analog-input" and of(99, null) gives "".
        String named = number == null ? null : fromNumber(number.intValue());
        return named != null ? named : normalise(name);
    }
}
