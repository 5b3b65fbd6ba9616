/*
 * Converts between Java values and the BACnet/IP wire format, in both directions. Encoding builds
 * up from the bottom: content() turns a Val into raw content bytes, tagged() adds a tag header and
 * length, the service encoders join these pieces in tag order, and encodePacket or encodeUnicast
 * wrap the resulting APDU in NPDU and BVLC headers. Decoding runs the other way: parseFrame finds
 * the APDU header fields and the body offsets, Frame.nodes runs Parser over the body to build a
 * Node tree, and the service decoders read that tree in tag order with a forward-only Cursor. The
 * name tables and the maps filled by the static initializer translate numeric codes to readable
 * names and are only read after class load.
 */
package com.rensavik.bhairava.bbta.listener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BACnet/IP and ASN.1 codec.
 */
public final class Codec {

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private Codec() {
    }

    /**
     * Checked failure raised by the decoding helpers for malformed content. parseFrame never
     * throws it and returns null instead, while decodeEventValues and refusalText catch it and
     * fall back to a generic result.
     */
    public static final class DecodeException extends Exception {
        private static final long serialVersionUID = 1L;

        public DecodeException(String message) {
            super(message);
        }
    }

    /** An application-class tagged value: type name plus decoded content. */
    public static final class Val {
        /**
         * Application type name as listed in APP_TYPES. encodeApp uses it to choose the tag
         * number, and content() uses it to choose the encoding.
         */
        public final String type;
        /**
         * The Java form depends on type: a Number for unsigned, enumerated, signed, real and
         * double; byte[] for octet-string; String for character-string; boolean[] for bit-string;
         * an int[4] for date and time; and an int[2] of type and instance for object-identifier.
         * Decoding produces Long for the integer types.
         */
        public final Object value;

        public Val(final String type, final Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /** A parsed tag: either a context tag with raw bytes, an app tag, or a context group. */
    public static final class Node {
        /**
         * Parser builds three node shapes. An application leaf has app and value set and keeps ctx
         * at -1. A primitive context leaf has ctx and data set. A group has ctx and items set.
         * Cursor.peek tells them apart using app == null and items != null.
         */
        public int ctx = -1; // context tag number, or -1 for application tags
        public String app; // application type name
        public Object value; // decoded application content
        public byte[] data; // raw content of a primitive context tag
        public List<Node> items; // children of an opening/closing pair
    }

    // ---------------------------------------------------------------------
    // Wire constants
    // ---------------------------------------------------------------------

    public static final int BVLC_TYPE_IP = 0x81;
    /**
     * Each BVLC function code is also its index into BVLC_FUNCTIONS, so 0x0A maps to
     * "original-unicast-npdu" and 0x04 maps to "forwarded-npdu".
     */
    public static final int BVLC_FORWARDED = 0x04;
    public static final int BVLC_DISTRIBUTE_BROADCAST = 0x09;
    public static final int BVLC_ORIGINAL_UNICAST = 0x0A;
    public static final int BVLC_ORIGINAL_BROADCAST = 0x0B;

    /**
     * The PDU type sits in the high nibble of the first APDU octet and indexes PDU_TYPES. For
     * example, 0x30 >> 4 = 3 gives "complex-ack".
     */
    public static final int PDU_CONFIRMED = 0;
    public static final int PDU_UNCONFIRMED = 1;
    public static final int PDU_SIMPLE_ACK = 2;
    public static final int PDU_COMPLEX_ACK = 3;
    public static final int PDU_SEGMENT_ACK = 4;
    public static final int PDU_ERROR = 5;
    public static final int PDU_REJECT = 6;
    public static final int PDU_ABORT = 7;

    /**
     * Service choice numbers index UNCONFIRMED_SERVICES or CONFIRMED_SERVICES, depending on the
     * PDU type. For example, confirmed 12 is "read-property" and unconfirmed 8 is "who-is".
     */
    public static final int SVC_UNCONF_I_AM = 0;
    public static final int SVC_UNCONF_COV = 2;
    public static final int SVC_UNCONF_EVENT = 3;
    public static final int SVC_UNCONF_WHO_HAS = 7;
    public static final int SVC_UNCONF_WHO_IS = 8;
    public static final int SVC_CONF_COV = 1;
    public static final int SVC_CONF_EVENT = 2;
    public static final int SVC_CONF_SUBSCRIBE_COV = 5;
    public static final int SVC_CONF_READ_PROPERTY = 12;
    public static final int SVC_CONF_READ_PROPERTY_MULTIPLE = 14;
    public static final int SVC_CONF_WRITE_PROPERTY = 15;
    public static final int SVC_CONF_SUBSCRIBE_COV_PROPERTY = 28;

    /**
     * These property numbers are keys of PROPERTIES. OBJECT_DEVICE is the index of "device" in
     * OBJECT_TYPES. EVENT_TYPE_OUT_OF_RANGE is both the index of "out-of-range" in EVENT_TYPES and
     * the EVENT_VALUE_FIELDS key that decodes that choice.
     */
    public static final int PROP_PRESENT_VALUE = 85;
    public static final int PROP_STATUS_FLAGS = 111;
    public static final int OBJECT_DEVICE = 8;
    public static final int EVENT_TYPE_OUT_OF_RANGE = 5;

    /**
     * More property numbers, each matching a PROPERTIES entry, for example 77 is "object-name" and
     * 117 is "units".
     */
    public static final int PROP_ACTIVE_TEXT = 4;
    public static final int PROP_DESCRIPTION = 28;
    public static final int PROP_INACTIVE_TEXT = 46;
    public static final int PROP_OBJECT_IDENTIFIER = 75;
    public static final int PROP_OBJECT_LIST = 76;
    public static final int PROP_OBJECT_NAME = 77;
    public static final int PROP_OBJECT_TYPE = 79;
    public static final int PROP_STATE_TEXT = 110;
    public static final int PROP_UNITS = 117;

    // ---------------------------------------------------------------------
    // Name tables
    // ---------------------------------------------------------------------

    private static final String[] APP_TYPES = { "null", "boolean", "unsigned", "signed", "real", "double",
            "octet-string", "character-string", "bit-string", "enumerated", "date", "time", "object-identifier" };

    /**
     * The array position is the object type number. objectTypeName reads it, and objectTypeNumber
     * searches it for the reverse mapping.
     */
    private static final String[] OBJECT_TYPES = { "analog-input", "analog-output", "analog-value", "binary-input",
            "binary-output", "binary-value", "calendar", "command", "device", "event-enrollment", "file", "group",
            "loop", "multi-state-input", "multi-state-output", "notification-class", "program", "schedule", "averaging",
            "multi-state-value", "trend-log", "life-safety-point", "life-safety-zone", "accumulator", "pulse-converter",
            "event-log", "global-group", "trend-log-multiple", "load-control", "structured-view", "access-door",
            "timer", "access-credential", "access-point", "access-rights", "access-user", "access-zone",
            "credential-data-input", "network-security", "bitstring-value", "characterstring-value",
            "date-pattern-value", "date-value", "datetime-pattern-value", "datetime-value", "integer-value",
            "large-analog-value", "octetstring-value", "positive-integer-value", "time-pattern-value", "time-value",
            "notification-forwarder", "alert-enrollment", "channel", "lighting-output", "binary-lighting-output",
            "network-port", "elevator-group", "escalator", "lift", "staging", "audit-log", "audit-reporter", "color",
            "color-temperature" };

    /**
     * Indexed by event state value, with lookup supplying "state-n" for values beyond the table.
     */
    private static final String[] EVENT_STATES = { "normal", "fault", "offnormal", "high-limit", "low-limit",
            "life-safety-alarm" };

    /**
     * The null entries are numbers with no name here. lookup treats them like out-of-range values,
     * so 7 becomes "event-type-7".
     */
    private static final String[] EVENT_TYPES = { "change-of-bitstring", "change-of-state", "change-of-value",
            "command-failure", "floating-limit", "out-of-range", "complex-event-type", null, "change-of-life-safety",
            "extended", "buffer-ready", "unsigned-range", null, "access-event", "double-out-of-range",
            "signed-out-of-range", "unsigned-out-of-range", "change-of-characterstring", "change-of-status-flags",
            "change-of-reliability", "none", "change-of-discrete-value", "change-of-timer" };

    /**
     * Indexed by notify type value: 0 is alarm, 1 is event, 2 is ack-notification.
     */
    private static final String[] NOTIFY_TYPES = { "alarm", "event", "ack-notification" };

    private static final String[] PDU_TYPES = { "confirmed-request", "unconfirmed-request", "simple-ack", "complex-ack",
            "segment-ack", "error", "reject", "abort" };

    /**
     * Indexed by confirmed service choice. The SVC_CONF_* constants above are positions in this
     * array.
     */
    private static final String[] CONFIRMED_SERVICES = { "acknowledge-alarm", "confirmed-cov-notification",
            "confirmed-event-notification", "get-alarm-summary", "get-enrollment-summary", "subscribe-cov",
            "atomic-read-file", "atomic-write-file", "add-list-element", "remove-list-element", "create-object",
            "delete-object", "read-property", "read-property-conditional", "read-property-multiple", "write-property",
            "write-property-multiple", "device-communication-control", "confirmed-private-transfer",
            "confirmed-text-message", "reinitialize-device", "vt-open", "vt-close", "vt-data", "authenticate",
            "request-key", "read-range", "life-safety-operation", "subscribe-cov-property", "get-event-information" };

    /**
     * Indexed by unconfirmed service choice. The SVC_UNCONF_* constants above are positions in
     * this array.
     */
    private static final String[] UNCONFIRMED_SERVICES = { "i-am", "i-have", "unconfirmed-cov-notification",
            "unconfirmed-event-notification", "unconfirmed-private-transfer", "unconfirmed-text-message",
            "time-synchronization", "who-has", "who-is", "utc-time-synchronization" };

    /**
     * Indexed by BVLC function code, matching the BVLC_* constants.
     */
    private static final String[] BVLC_FUNCTIONS = { "bvlc-result", "write-broadcast-distribution-table",
            "read-broadcast-distribution-table", "read-broadcast-distribution-table-ack", "forwarded-npdu",
            "register-foreign-device", "read-foreign-device-table", "read-foreign-device-table-ack",
            "delete-foreign-device-table-entry", "distribute-broadcast-to-network", "original-unicast-npdu",
            "original-broadcast-npdu", "secured-bvll" };

    /**
     * Indexed by error class value. refusalText reads the class from the first enumerated item of
     * an Error PDU body.
     */
    private static final String[] ERROR_CLASSES = { "device", "object", "property", "resources", "security", "services",
            "vt", "communication" };

    /**
     * Indexed by the reject reason octet stored in Frame.reason.
     */
    private static final String[] REJECT_REASONS = { "other", "buffer-overflow", "inconsistent-parameters",
            "invalid-parameter-data-type", "invalid-tag", "missing-required-parameter", "parameter-out-of-range",
            "too-many-arguments", "undefined-enumeration", "unrecognized-service", "invalid-data-encoding" };

    /**
     * Indexed by the abort reason octet stored in Frame.reason.
     */
    private static final String[] ABORT_REASONS = { "other", "buffer-overflow", "invalid-apdu-in-this-state",
            "preempted-by-higher-priority-task", "segmentation-not-supported", "security-error",
            "insufficient-security", "window-size-out-of-range", "application-exceeded-reply-time", "out-of-resources",
            "tsm-timeout", "apdu-too-long" };

    /**
     * Indexed by the context tag number of the chosen property-state alternative inside a
     * change-of-state event. decodeEventValues uses it to label new_state_kind.
     */
    private static final String[] PROPERTY_STATES = { "boolean-value", "binary-value", "event-type", "polarity",
            "program-change", "program-state", "reason-for-halt", "reliability", "state", "system-status", "units",
            "unsigned-value", "life-safety-mode", "life-safety-state", "restart-reason", "door-alarm-state" };

    /**
     * Property identifiers are sparse, so a map is used instead of an array. The static
     * initializer at the end fills it once.
     */
    private static final Map<Integer, String> PROPERTIES = new HashMap<>();

    /**
     * Error codes are sparse too and are filled by the static initializer. errorCodeName falls
     * back to "error-code-n" for any key that is missing.
     */
    private static final Map<Integer, String> ERROR_CODES = new HashMap<>();

    /**
     * The range test runs on the long before the int cast, so large values cannot wrap into a
     * valid index. lookup(NOTIFY_TYPES, 1, "notify-type") gives "event", 9 gives "notify-type-9",
     * and -3 gives "notify-type--3".
     */
    private static String lookup(final String[] table, final long number, final String prefix) {
        if (number >= 0 && number < table.length && table[(int) number] != null) {
            return table[(int) number];
        }
        return prefix + '-' + number;
    }

    /**
     * Numbers from 128 up are labelled proprietary, and other unnamed numbers use the generic
     * prefix. So 8 gives "device", 200 gives "proprietary-200", and 100 gives "object-type-100".
     */
    public static String objectTypeName(final int number) {
        return lookup(OBJECT_TYPES, number, number >= 128 ? "proprietary" : "object-type");
    }

    /**
     * Linear search by exact name, the reverse of objectTypeName for table entries only. Fallback
     * names such as "proprietary-200" are rejected with IllegalArgumentException.
     */
    public static int objectTypeNumber(final String name) {
        for (int i = 0; i < OBJECT_TYPES.length; i++) {
            if (OBJECT_TYPES[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown object type " + name);
    }

    /**
     * Names come only from PROPERTIES, so, for example, 85 gives "present-value" and an unlisted
     * 999 gives "property-999".
     */
    public static String propertyName(final int number) {
        final String name = PROPERTIES.get(number);
        return name != null ? name : "property-" + number;
    }

    public static String eventStateName(final long number) {
        return lookup(EVENT_STATES, number, "state");
    }

    public static String eventTypeName(final long number) {
        return lookup(EVENT_TYPES, number, "event-type");
    }

    public static String notifyTypeName(final long number) {
        return lookup(NOTIFY_TYPES, number, "notify-type");
    }

    public static String pduTypeName(final int number) {
        return lookup(PDU_TYPES, number, "reserved");
    }

    public static String confirmedServiceName(final int number) {
        return lookup(CONFIRMED_SERVICES, number, "confirmed-service");
    }

    public static String unconfirmedServiceName(final int number) {
        return lookup(UNCONFIRMED_SERVICES, number, "unconfirmed-service");
    }

    public static String bvlcFunctionName(final int number) {
        return lookup(BVLC_FUNCTIONS, number, "bvlc-function");
    }

    public static String errorClassName(final long number) {
        return lookup(ERROR_CLASSES, number, "error-class");
    }

    /**
     * The map key is the value cast to int, but the fallback text uses the original long.
     */
    public static String errorCodeName(final long number) {
        final String name = ERROR_CODES.get((int) number);
        return name != null ? name : "error-code-" + number;
    }

    public static String rejectReasonName(final int number) {
        return lookup(REJECT_REASONS, number, "reject-reason");
    }

    public static String abortReasonName(final int number) {
        return lookup(ABORT_REASONS, number, "abort-reason");
    }

    // ---------------------------------------------------------------------
    // Byte helpers
    // ---------------------------------------------------------------------

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase digits, high nibble first. The & 0x0F mask discards the sign
     * extension of negative bytes. For example, {0x0A, (byte) 0xFF} gives "0AFF", and an empty
     * array gives "".
     */
    public static String hex(final byte[] data) {
        final char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * All whitespace is removed first, so "0a ff" gives {0x0A, (byte) 0xFF}. Character.digit
     * accepts either letter case, and an odd digit count or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] unhex(final String text) {
        final String clean = text.replaceAll("\\s+", "");
        if (clean.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        final byte[] out = new byte[clean.length() / 2];
        for (int i = 0; i < out.length; i++) {
            final int hi = Character.digit(clean.charAt(i * 2), 16);
            final int lo = Character.digit(clean.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Joins the arrays in argument order into a new array. With no arguments it returns an empty
     * array.
     */
    public static byte[] cat(final byte[]... parts) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (final byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------
    // Encoder
    // ---------------------------------------------------------------------

    private static byte[] tag(final int number, final boolean context, final int lvt) {
        // Bit 0x08 of the initial octet is the class bit: set for context tags, clear for
        // application tags.
        final int cls = context ? 0x08 : 0x00;
        // Tag numbers 0 to 14 fit in the high nibble. Larger numbers set the nibble to 0xF and
        // follow in a second octet. For example, tag(3, true, 1) gives 0x39, and tag(20, false, 2)
        // gives 0xF2 0x14.
        if (number < 15) {
            return new byte[] { (byte) ((number << 4) | cls | lvt) };
        }
        return new byte[] { (byte) (0xF0 | cls | lvt), (byte) number };
    }

    /**
     * Content of up to 4 octets stores its length in the low three bits. Longer content sets those
     * bits to 5 and adds extended length octets. For example, 10 bytes gives the extension {10},
     * and 300 bytes gives {254, 0x01, 0x2C}.
     */
    private static byte[] tagged(final int number, final boolean context, final byte[] content) {
        final int n = content.length;
        if (n <= 4) {
            return cat(tag(number, context, n), content);
        }
        final byte[] ext;
        if (n <= 253) {
            ext = new byte[] { (byte) n };
        } else if (n <= 65535) {
            ext = new byte[] { (byte) 254, (byte) (n >> 8), (byte) n };
        } else {
            ext = new byte[] { (byte) 255, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
        }
        return cat(tag(number, context, 5), ext, content);
    }

    /**
     * Minimal big-endian encoding that always writes at least one octet. For 300, 300 >>> 8 = 1 is
     * nonzero and 300 >>> 16 = 0, so n = 2 and the result is {0x01, 0x2C}. Zero gives {0x00}.
     */
    private static byte[] uintBytes(final long value) {
        if (value < 0) {
            throw new IllegalArgumentException("unsigned value below zero");
        }
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0) {
            n++;
        }
        final byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (value >>> (8 * (n - 1 - i)));
        }
        return out;
    }

    /**
     * n grows until the value fits the signed range of n octets, [-2^(8n-1), 2^(8n-1)). For 200,
     * one octet covers only [-128, 128), so n = 2 and the result is {0x00, 0xC8}. For -1 the
     * result is {0xFF}.
     */
    private static byte[] sintBytes(final long value) {
        int n = 1;
        while (n < 8 && (value < -(1L << (8 * n - 1)) || value >= (1L << (8 * n - 1)))) {
            n++;
        }
        final byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (value >> (8 * (n - 1 - i)));
        }
        return out;
    }

    /**
     * Packs a 10-bit type above a 22-bit instance, masking wider values. For (8, 1234) this gives
     * 8 << 22 | 0x4D2 = 0x020004D2, written big-endian.
     */
    private static byte[] oidBytes(final int objectType, final int instance) {
        return ByteBuffer.allocate(4).putInt(((objectType & 0x3FF) << 22) | (instance & 0x3FFFFF)).array();
    }

    /**
     * IEEE 754 single precision in ByteBuffer's default big-endian order, so 1.0f becomes 3F 80 00
     * 00.
     */
    private static byte[] realBytes(final float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /**
     * The first octet counts the unused bits in the last octet, and the bits follow most
     * significant first. For {true, false, false, true}: unused = 4, two octets are written,
     * out[0] = 4 and out[1] = 0x80 | 0x10 = 0x90. An empty array gives {0}.
     */
    private static byte[] bitsBytes(final boolean[] bits) {
        final int unused = (8 - bits.length % 8) % 8;
        final byte[] out = new byte[1 + (bits.length + unused) / 8];
        out[0] = (byte) unused;
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                out[1 + i / 8] |= (128 >> (i % 8));
            }
        }
        return out;
    }

    /**
     * The leading 0 is the character set octet. decString reads 0 as UTF-8, so the text
     * round-trips.
     */
    private static byte[] stringBytes(final String text) {
        return cat(new byte[] { 0 }, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each of the four parts is one octet, and a negative part becomes 0xFF. For a date, parts[0]
     * holds the full year and is stored as the year minus 1900. decDateTime reverses both rules.
     */
    private static byte[] dateTimeBytes(final int[] parts, final boolean date) {
        final byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            final int v = parts[i];
            out[i] = (byte) (v < 0 ? 0xFF : (date && i == 0) ? v - 1900 : v);
        }
        return out;
    }

    /**
     * Chooses the content encoding from the type name and casts the value to the matching Java
     * form, so a mismatched value throws ClassCastException. enumerated shares the unsigned
     * encoding. "null" and "boolean" never reach here because encodeApp handles them first.
     */
    private static byte[] content(final Val value) {
        final String type = value.type;
        final Object v = value.value;
        if ("unsigned".equals(type) || "enumerated".equals(type)) {
            return uintBytes(((Number) v).longValue());
        }
        if ("signed".equals(type)) {
            return sintBytes(((Number) v).longValue());
        }
        if ("real".equals(type)) {
            return realBytes(((Number) v).floatValue());
        }
        if ("double".equals(type)) {
            return ByteBuffer.allocate(8).putDouble(((Number) v).doubleValue()).array();
        }
        if ("octet-string".equals(type)) {
            return (byte[]) v;
        }
        if ("character-string".equals(type)) {
            return stringBytes((String) v);
        }
        if ("bit-string".equals(type)) {
            return bitsBytes((boolean[]) v);
        }
        if ("date".equals(type)) {
            return dateTimeBytes((int[]) v, true);
        }
        if ("time".equals(type)) {
            return dateTimeBytes((int[]) v, false);
        }
        if ("object-identifier".equals(type)) {
            final int[] oid = (int[]) v;
            return oidBytes(oid[0], oid[1]);
        }
        throw new IllegalArgumentException("cannot encode type " + type);
    }

    /**
     * null is the single octet 0x00. A boolean carries its value in the length bits with no
     * content, so true gives 0x11. Every other type uses its APP_TYPES index as the tag number.
     * For example, Val("unsigned", 300L) gives 0x22 0x01 0x2C, and Val("real", ...) starts with
     * 0x44.
     */
    public static byte[] encodeApp(final Val value) {
        if ("null".equals(value.type)) {
            return new byte[] { 0 };
        }
        if ("boolean".equals(value.type)) {
            return tag(1, false, Boolean.TRUE.equals(value.value) ? 1 : 0);
        }
        final int number = Arrays.asList(APP_TYPES).indexOf(value.type);
        if (number < 0) {
            throw new IllegalArgumentException("cannot encode type " + value.type);
        }
        return tagged(number, false, content(value));
    }

    // -- context-tag helpers for service parameters --

    private static byte[] ctxUnsigned(final int number, final long value) {
        // Context-tagged unsigned, as in ctxUnsigned(1, 85), which gives 0x19 0x55.
        return tagged(number, true, uintBytes(value));
    }

    /**
     * Context-tagged object identifier, always 4 content octets, so the tag octet has length 4.
     */
    private static byte[] ctxOid(final int number, final int objectType, final int instance) {
        return tagged(number, true, oidBytes(objectType, instance));
    }

    /**
     * Context-tagged IEEE single, used for the out-of-range event values.
     */
    private static byte[] ctxReal(final int number, final float value) {
        return tagged(number, true, realBytes(value));
    }

    /**
     * Length bits 6 mark an opening tag, so opening(4) gives 0x4E. closing(4) gives 0x4F. Parser
     * pairs the two by tag number.
     */
    private static byte[] opening(final int number) {
        return tag(number, true, 6);
    }

    private static byte[] closing(final int number) {
        return tag(number, true, 7);
    }

    // -- transport --

    /** NPDU version 1 with an optional destination network (empty destination address, hop count 255). */
    public static byte[] encodeNpdu(final boolean expectingReply, final Integer destinationNetwork) {
        // Control bit 0x04 is the expecting-reply flag.
        final int control = expectingReply ? 0x04 : 0x00;
        if (destinationNetwork == null) {
            return new byte[] { 0x01, (byte) control };
        }
        // Octets in order: version, control with the 0x20 destination flag, DNET high, DNET low,
        // DLEN, hop count.
        return new byte[] { 0x01, (byte) (control | 0x20), (byte) (destinationNetwork >> 8), (byte) (int) destinationNetwork, 0x00, (byte) 0xFF };
    }

    /** BACnet/IP header for a BVLL frame carrying the given NPDU+APDU payload. */
    public static byte[] encodeBvlc(final int function, final byte[] payload) {
        // The length counts the 4-octet header as well, so a 20-octet payload gives 24, written as
        // 0x00 0x18.
        final int length = payload.length + 4;
        return cat(new byte[] { (byte) BVLC_TYPE_IP, (byte) function, (byte) (length >> 8), (byte) length }, payload);
    }

    /** A complete packet, sent as original-broadcast when {@code broadcast} is set, else as original-unicast. */
    public static byte[] encodePacket(final byte[] apdu, final boolean broadcast, final Integer destinationNetwork) {
        // Only confirmed requests, whose high nibble is 0, set expecting-reply. The apdu must have
        // at least one octet.
        final boolean expectingReply = ((apdu[0] & 0xFF) >> 4) == PDU_CONFIRMED;
        return encodeBvlc(broadcast ? BVLC_ORIGINAL_BROADCAST : BVLC_ORIGINAL_UNICAST, cat(encodeNpdu(expectingReply, destinationNetwork), apdu));
    }

    // -- APDUs --

    private static byte[] confirmedHeader(final int service, final int invokeId, final int maxApduCode) {
        // Octet 0 is PDU type 0 with no segmentation flags. Octet 1 keeps only the low nibble of
        // maxApduCode, leaving the max-segments nibble at zero. Then come the invoke id and the
        // service choice.
        return new byte[] { 0x00, (byte) (maxApduCode & 0x0F), (byte) invokeId, (byte) service };
    }

    public static byte[] encodeIAm(final int deviceInstance, final long maxApdu, final int segmentation, final long vendorId) {
        // 0x10 0x00 is the unconfirmed PDU with the i-am service. Then come application tags 12
        // (device identifier), 2 (max APDU), 9 (segmentation) and 2 (vendor id), the same order
        // decodeIAm reads.
        return cat(new byte[] { 0x10, 0x00 }, tagged(12, false, oidBytes(OBJECT_DEVICE, deviceInstance)),
                tagged(2, false, uintBytes(maxApdu)), tagged(9, false, uintBytes(segmentation)),
                tagged(2, false, uintBytes(vendorId)));
    }

    /**
     * BACnetCOVNotification-Request with a present-value (and optional status-flags)
     * entry. {@code statusFlags} may be {@code null} to omit the flags entry.
     */
    public static byte[] encodeCov(final long processId, final int deviceInstance, final int objectType, final int instance, final long timeRemaining, final Val presentValue, final boolean[] statusFlags, final boolean confirmed, final int invokeId, final int maxApduCode) {
        // Parameters are [0] process id, [1] device, [2] monitored object, [3] time remaining,
        // then list [4]. Each entry is [0] property identifier with its value wrapped in group
        // [2], and this order must match decodeCov.
        byte[] body = cat(ctxUnsigned(0, processId), ctxOid(1, OBJECT_DEVICE, deviceInstance),
                ctxOid(2, objectType, instance), ctxUnsigned(3, timeRemaining), opening(4),
                ctxUnsigned(0, PROP_PRESENT_VALUE), opening(2), encodeApp(presentValue), closing(2));
        if (statusFlags != null) {
            body = cat(body, ctxUnsigned(0, PROP_STATUS_FLAGS), opening(2),
                    encodeApp(new Val("bit-string", statusFlags)), closing(2));
        }
        // The list is closed only after the optional status-flags entry, so both entries sit
        // inside [4].
        body = cat(body, closing(4));
        // invokeId and maxApduCode are used only for the confirmed form. The unconfirmed header is
        // PDU 1 with service 2.
        final byte[] head = confirmed ? confirmedHeader(SVC_CONF_COV, invokeId, maxApduCode) : new byte[] { 0x10, 0x02 };
        return cat(head, body);
    }

    /**
     * BACnetEventNotification-Request, timestamped with the given date and time.
     * {@code outOfRange} supplies the out-of-range event values and may be
     * {@code null} to omit them.
     */
    public static byte[] encodeEvent(final long processId, final int deviceInstance, final int objectType, final int instance, final int[] timestampDate, final int[] timestampTime, final long notificationClass, final int priority, final int eventType, final String message, final int notifyType, final Boolean ackRequired, final Integer fromState, final int toState, final OutOfRange outOfRange, final boolean confirmed, final int invokeId, final int maxApduCode) {
        // Appends parameters to a single stream in ascending tag order, the order decodeEvent
        // reads them in.
        final java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        put(body, ctxUnsigned(0, processId), ctxOid(1, OBJECT_DEVICE, deviceInstance), ctxOid(2, objectType, instance));
        // eventTimeStamps [3] = opening { datetime [2] = opening { date, time } closing }
        put(body, opening(3), opening(2), encodeApp(new Val("date", timestampDate)), encodeApp(new Val("time", timestampTime)), closing(2), closing(3));
        // [4] notification class, [5] priority, and [6] event type, which also selects the
        // eventValues choice.
        put(body, ctxUnsigned(4, notificationClass), ctxUnsigned(5, priority), ctxUnsigned(6, eventType));
        // Parameters [7] message, [9] ack-required and [10] from-state are written only when
        // non-null, and the decoder reads each as optional.
        if (message != null) {
            put(body, tagged(7, true, stringBytes(message)));
        }
        put(body, ctxUnsigned(8, notifyType));
        if (ackRequired != null) {
            // A context-tagged boolean has one content octet, 1 or 0, unlike the application form
            // that stores the value in the tag.
            put(body, tagged(9, true, new byte[] { (byte) (ackRequired ? 1 : 0) }));
        }
        if (fromState != null) {
            put(body, ctxUnsigned(10, fromState));
        }
        put(body, ctxUnsigned(11, toState));
        if (outOfRange != null) {
            // eventValues [12] = opening OutOfRange [5] {...} closing
            put(body, opening(12), opening(5),
                    ctxReal(0, outOfRange.exceedingValue),
                    tagged(1, true, bitsBytes(outOfRange.statusFlags)),
                    ctxReal(2, outOfRange.deadband),
                    ctxReal(3, outOfRange.exceededLimit),
                    closing(5), closing(12));
        }
        // The confirmed form uses service 2, and the unconfirmed header is PDU 1 with service 3.
        final byte[] head = confirmed ? confirmedHeader(SVC_CONF_EVENT, invokeId, maxApduCode) : new byte[] { 0x10, 0x03 };
        return cat(head, body.toByteArray());
    }

    /**
     * Holds the four out-of-range values in the order of the EVENT_VALUE_FIELDS key 5 row.
     * decodeEventValues returns them as values map entries plus statusFlags.
     */
    public static final class OutOfRange {
        public final float exceedingValue;
        public final boolean[] statusFlags;
        public final float deadband;
        public final float exceededLimit;

        public OutOfRange(final float exceedingValue, final boolean[] statusFlags, final float deadband, final float exceededLimit) {
            this.exceedingValue = exceedingValue;
            this.statusFlags = statusFlags;
            this.deadband = deadband;
            this.exceededLimit = exceededLimit;
        }
    }

    /**
     * Writes each part to the shared stream in order, the streaming counterpart of cat.
     */
    private static void put(final java.io.ByteArrayOutputStream out, final byte[]... parts) {
        for (final byte[] part : parts) {
            out.write(part, 0, part.length);
        }
    }

    /**
     * 0x30 is a complex-ack with no segmentation, followed by the invoke id and the read-property
     * service. It holds [0] object, [1] property and one application value inside [3], with no
     * array index.
     */
    public static byte[] encodeReadPropertyAck(final int invokeId, final int objectType, final int instance, final int property, final Val value) {
        return cat(new byte[] { 0x30, (byte) invokeId, SVC_CONF_READ_PROPERTY }, ctxOid(0, objectType, instance),
                ctxUnsigned(1, property), opening(3), encodeApp(value), closing(3));
    }

    // ---------------------------------------------------------------------
    // Decoder
    // ---------------------------------------------------------------------

    private static long decUint(final byte[] data) throws DecodeException {
        // Big-endian unsigned, 1 to 8 octets. An 8-octet input whose top bit is set comes back as
        // a negative long.
        if (data.length == 0) {
            throw new DecodeException("empty integer");
        }
        if (data.length > 8) {
            throw new DecodeException("integer longer than 8 octets");
        }
        long value = 0;
        for (final byte b : data) {
            value = (value << 8) | (b & 0xFFL);
        }
        return value;
    }

    /**
     * Starting from data[0] as a signed byte sign-extends the result. For {0xFF, 0x38}: -1 << 8 |
     * 0x38 = -200.
     */
    private static long decSint(final byte[] data) throws DecodeException {
        if (data.length == 0) {
            throw new DecodeException("empty integer");
        }
        if (data.length > 8) {
            throw new DecodeException("integer longer than 8 octets");
        }
        long value = data[0];
        for (int i = 1; i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFFL);
        }
        return value;
    }

    /**
     * Reverses oidBytes. The unsigned shift keeps the type in 0..1023.
     */
    private static int[] decOid(final byte[] data) throws DecodeException {
        if (data.length != 4) {
            throw new DecodeException("object identifier length");
        }
        final int raw = ByteBuffer.wrap(data).getInt();
        return new int[] { raw >>> 22, raw & 0x3FFFFF };
    }

    /**
     * Reverses bitsBytes: {0x04, 0x90} gives four bits true, false, false, true, and {0x00} gives
     * an empty array. An unused count above 7, or a nonzero count with no data octets, is
     * rejected.
     */
    private static boolean[] decBits(final byte[] data) throws DecodeException {
        if (data.length == 0) {
            throw new DecodeException("empty bit string");
        }
        final int unused = data[0] & 0xFF;
        if (unused > 7 || (unused > 0 && data.length == 1)) {
            throw new DecodeException("bad bit string");
        }
        final boolean[] bits = new boolean[(data.length - 1) * 8 - unused];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (data[1 + i / 8] & (128 >> (i % 8))) != 0;
        }
        return bits;
    }

    /**
     * Character set 0 is read as UTF-8, 4 as UTF-16BE and 5 as ISO-8859-1. Any other set throws
     * rather than guessing.
     */
    private static String decString(final byte[] data) throws DecodeException {
        if (data.length == 0) {
            throw new DecodeException("empty character string");
        }
        final int charset = data[0] & 0xFF;
        if (charset == 0) {
            return new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
        }
        if (charset == 4) {
            return new String(data, 1, data.length - 1, StandardCharsets.UTF_16BE);
        }
        if (charset == 5) {
            return new String(data, 1, data.length - 1, StandardCharsets.ISO_8859_1);
        }
        throw new DecodeException("unsupported character set " + charset);
    }

    /**
     * Reverses dateTimeBytes: 0xFF becomes -1, and a date's first octet gets 1900 added. Any
     * length other than 4 throws.
     */
    private static int[] decDateTime(final byte[] data, final boolean isDate) throws DecodeException {
        if (data.length != 4) {
            throw new DecodeException(isDate ? "date length" : "time length");
        }
        final int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            final int v = data[i] & 0xFF;
            out[i] = v == 0xFF ? -1 : (isDate && i == 0 ? v + 1900 : v);
        }
        return out;
    }

    /** Decode application-tagged content bytes for the given type name. */
    public static Object decodeContent(final String type, final byte[] data) throws DecodeException {
        if ("null".equals(type)) {
            return null;
        }
        if ("boolean".equals(type)) {
            return decUint(data) != 0;
        }
        if ("unsigned".equals(type) || "enumerated".equals(type)) {
            return decUint(data);
        }
        if ("signed".equals(type)) {
            return decSint(data);
        }
        if ("real".equals(type)) {
            if (data.length != 4) {
                throw new DecodeException("real length");
            }
            return ByteBuffer.wrap(data).getFloat();
        }
        if ("double".equals(type)) {
            if (data.length != 8) {
                throw new DecodeException("double length");
            }
            return ByteBuffer.wrap(data).getDouble();
        }
        if ("octet-string".equals(type)) {
            return data;
        }
        if ("character-string".equals(type)) {
            return decString(data);
        }
        if ("bit-string".equals(type)) {
            return decBits(data);
        }
        if ("date".equals(type)) {
            return decDateTime(data, true);
        }
        if ("time".equals(type)) {
            return decDateTime(data, false);
        }
        if ("object-identifier".equals(type)) {
            return decOid(data);
        }
        throw new DecodeException("unknown type");
    }

    /**
     * Reads tags from buf between pos and end. Each opening tag starts a recursive parse, which
     * returns at its matching closing tag with pos just past it.
     */
    private static final class Parser {
        private final byte[] buf;
        private final int end;
        private int pos;

        Parser(final byte[] buf, final int pos, final int end) {
            this.buf = buf;
            this.pos = pos;
            this.end = end;
        }

        /**
         * Throws unless count octets remain before end. The long arithmetic keeps a 32-bit
         * extended length from overflowing the comparison.
         */
        private void need(final long count) throws DecodeException {
            if (count < 0 || count > (long) end - pos) {
                throw new DecodeException("truncated");
            }
        }

        /**
         * At the top level closingTag is -1, and a nested call receives the tag number that must
         * close it. Returns the sibling nodes read at this level.
         */
        List<Node> parse(final int depth, final int closingTag) throws DecodeException {
            final List<Node> nodes = new ArrayList<>();
            while (pos < end) {
                final int octet = buf[pos++] & 0xFF;
                int number = octet >> 4;
                final boolean context = (octet & 0x08) != 0;
                int lvt = octet & 0x07;
                // Tag number 15 in the nibble means the real number is in the next octet.
                if (number == 15) {
                    need(1);
                    number = buf[pos++] & 0xFF;
                }
                final Node node = new Node();
                // depth limits recursion against deeply nested input. The child list is everything
                // up to the matching closing tag.
                if (context && lvt == 6) {
                    if (depth >= MAX_DEPTH) {
                        throw new DecodeException("nesting too deep");
                    }
                    node.ctx = number;
                    node.items = parse(depth + 1, number);
                    nodes.add(node);
                    continue;
                }
                // A closing tag ends this level only when its number matches, so at the top level
                // any closing tag is an error.
                if (context && lvt == 7) {
                    if (closingTag != number) {
                        throw new DecodeException("unexpected closing tag");
                    }
                    return nodes;
                }
                // Application booleans carry their value in the tag itself.
                if (!context && number == 1) {
                    node.app = "boolean";
                    node.value = lvt != 0;
                    nodes.add(node);
                    continue;
                }
                // Length bits 0 to 4 are the length itself. Bits 5 read one more octet: below 254
                // it is the length, 254 means two more octets, and 255 means four. For example,
                // 0x65 0x0A is application tag 6 with 10 octets.
                long length = lvt;
                if (lvt == 5) {
                    need(1);
                    length = buf[pos++] & 0xFF;
                    if (length == 254) {
                        need(2);
                        length = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
                        pos += 2;
                    } else if (length == 255) {
                        need(4);
                        length = ByteBuffer.wrap(buf, pos, 4).getInt() & 0xFFFFFFFFL;
                        pos += 4;
                    }
                }
                // need(length) guarantees the content fits before end, so the int casts below
                // cannot overflow.
                need(length);
                final byte[] data = Arrays.copyOfRange(buf, pos, pos + (int) length);
                pos += (int) length;
                if (context) {
                    node.ctx = number;
                    node.data = data;
                } else {
                    // Application tags above 12 are rejected. Content is decoded right away, so
                    // bad content fails the whole parse.
                    if (number >= APP_TYPES.length) {
                        throw new DecodeException("reserved application tag " + number);
                    }
                    node.app = APP_TYPES[number];
                    node.value = decodeContent(node.app, data);
                }
                nodes.add(node);
            }
            // Running out of input inside a group is an error, but at the top level it is the
            // normal end.
            if (closingTag >= 0) {
                throw new DecodeException("missing closing tag");
            }
            return nodes;
        }
    }

    /**
     * An opening tag met at depth 16 or deeper throws, which limits nesting to 16 levels.
     */
    static final int MAX_DEPTH = 16;

    /**
     * Parses buf from pos up to end as a top-level tag list. Throws DecodeException on any
     * structural or content error.
     */
    public static List<Node> parseTags(final byte[] buf, final int pos, final int end) throws DecodeException {
        return new Parser(buf, pos, end).parse(0, -1);
    }

    /** Forward-only cursor over a tag list with typed accessors. */
    public static final class Cursor {
        private final List<Node> nodes;
        private int pos;

        public Cursor(final List<Node> nodes) {
            this.nodes = nodes;
        }

        /**
         * Returns the current node without advancing, but only if it is a context node with the
         * given number and the requested shape: group or primitive.
         */
        private Node peek(final int number, final boolean group) {
            if (pos < nodes.size()) {
                final Node node = nodes.get(pos);
                if (node.app == null && node.ctx == number && (node.items != null) == group) {
                    return node;
                }
            }
            return null;
        }

        /** Primitive context parameter decoded as the given type name, or null if absent. */
        public Object prim(final int number, final String type, final boolean required) throws DecodeException {
            final Node node = peek(number, false);
            if (node == null) {
                if (required) {
                    throw new DecodeException("missing parameter [" + number + "]");
                }
                return null;
            }
            pos++;
            return decodeContent(type, node.data);
        }

        /**
         * Throws DecodeException when parameter [number] is absent, and ClassCastException is not
         * possible because "unsigned" always decodes to Long.
         */
        public long unsigned(final int number) throws DecodeException {
            return (Long) prim(number, "unsigned", true);
        }

        /**
         * Returns null and stays in place when [number] is not next.
         */
        public Long optionalUnsigned(final int number) throws DecodeException {
            return (Long) prim(number, "unsigned", false);
        }

        /**
         * Required context object identifier as {type, instance}.
         */
        public int[] oid(final int number) throws DecodeException {
            return (int[]) prim(number, "object-identifier", true);
        }

        /** Children of the opening/closing group with the given [n], or null if absent. */
        public List<Node> items(final int number, final boolean required) throws DecodeException {
            final Node node = peek(number, true);
            if (node == null) {
                if (required) {
                    throw new DecodeException("missing parameter [" + number + "]");
                }
                return null;
            }
            pos++;
            return node.items;
        }

        /** Application-tagged item at the current position, required to have the given type. */
        public Object app(final String type) throws DecodeException {
            if (pos >= nodes.size() || !type.equals(nodes.get(pos).app)) {
                throw new DecodeException("expected application " + type);
            }
            return nodes.get(pos++).value;
        }

        /**
         * True once every node has been consumed. Decoders loop on it to read repeated entries.
         */
        public boolean done() {
            return pos >= nodes.size();
        }
    }

    /** Children of a parameter group that must be application-tagged, as typed values. */
    private static List<Val> appValues(final List<Node> nodes) {
        final List<Val> out = new ArrayList<>();
        for (final Node node : nodes) {
            if (node.app == null) {
                return null;
            }
            out.add(new Val(node.app, node.value));
        }
        return out;
    }

    // -- service decoders --

    public static final class IAm {
        /**
         * Device instance taken from the I-Am object identifier.
         */
        public int device;
        public long maxApdu;
        public long segmentation;
        public long vendorId;
    }

    /**
     * Reads four application items in fixed order and ignores any trailing nodes. An identifier
     * whose type is not device is rejected.
     */
    public static IAm decodeIAm(final List<Node> nodes) throws DecodeException {
        final Cursor cur = new Cursor(nodes);
        final int[] oid = (int[]) cur.app("object-identifier");
        if (oid[0] != OBJECT_DEVICE) {
            throw new DecodeException("I-Am without device identifier");
        }
        final IAm out = new IAm();
        out.device = oid[1];
        out.maxApdu = (Long) cur.app("unsigned");
        out.segmentation = (Long) cur.app("enumerated");
        out.vendorId = (Long) cur.app("unsigned");
        return out;
    }

    /**
     * values is null when the value group had context-tagged content or when error is true. index
     * and priority are null when absent.
     */
    public static final class PropertyValue {
        public int property;
        public Long index;
        public List<Val> values;
        public Long priority;
        public boolean error;
    }

    public static final class Cov {
        public long processId;
        public int device;
        public int[] object;
        public long timeRemaining;
        public List<PropertyValue> values = new ArrayList<>();
    }

    /**
     * Reads [0] to [3], then each entry of list [4] as [0] property, optional [1] index, [2]
     * values and optional [3] priority.
     */
    public static Cov decodeCov(final List<Node> nodes) throws DecodeException {
        final Cursor cur = new Cursor(nodes);
        final Cov out = new Cov();
        out.processId = cur.unsigned(0);
        out.device = cur.oid(1)[1];
        out.object = cur.oid(2);
        out.timeRemaining = cur.unsigned(3);
        final Cursor list = new Cursor(cur.items(4, true));
        // Each pass either consumes [0] or throws, so an unexpected node cannot cause an endless
        // loop.
        while (!list.done()) {
            final PropertyValue item = new PropertyValue();
            item.property = (int) list.unsigned(0);
            item.index = list.optionalUnsigned(1);
            item.values = appValues(list.items(2, true));
            item.priority = list.optionalUnsigned(3);
            out.values.add(item);
        }
        return out;
    }

    public static final class EventNotification {
        public long processId;
        public int device;
        public int[] object;
        public int[] date; // null unless timestamped by date and time
        public int[] time;
        /**
         * Set only when the timestamp uses the sequence number form. date and time then stay null.
         */
        public Long sequence;
        public long notificationClass;
        public long priority;
        public int eventType;
        public String message;
        public int notifyType;
        public Boolean ackRequired;
        public Integer fromState;
        public int toState;
        /** Named values decoded from the eventValues choice. */
        public Map<String, Object> values = new LinkedHashMap<>();
        public boolean[] statusFlags;
    }

    // eventValues choice tag → field names and types, in tag order.
    private static final Map<Integer, String[][]> EVENT_VALUE_FIELDS = new HashMap<>();

    /**
     * Reads the parameters in the order encodeEvent writes them, with optional ones skipped when
     * their tag is not next.
     */
    public static EventNotification decodeEvent(final List<Node> nodes) throws DecodeException {
        final Cursor cur = new Cursor(nodes);
        final EventNotification out = new EventNotification();
        out.processId = cur.unsigned(0);
        out.device = cur.oid(1)[1];
        out.object = cur.oid(2);
        final Cursor stamp = new Cursor(cur.items(3, true));
        // The timestamp choice is tried as [0] time, then [1] sequence, then a [2] group holding
        // an application date and time.
        final int[] asTime = (int[]) stamp.prim(0, "time", false);
        if (asTime != null) {
            out.time = asTime;
        } else {
            out.sequence = stamp.optionalUnsigned(1);
            if (out.sequence == null) {
                final Cursor dateTime = new Cursor(stamp.items(2, true));
                out.date = (int[]) dateTime.app("date");
                out.time = (int[]) dateTime.app("time");
            }
        }
        out.notificationClass = cur.unsigned(4);
        out.priority = cur.unsigned(5);
        out.eventType = (int) cur.unsigned(6);
        out.message = (String) cur.prim(7, "character-string", false);
        out.notifyType = (int) cur.unsigned(8);
        // Null when [9] is absent, otherwise true for nonzero content.
        out.ackRequired = (Boolean) cur.prim(9, "boolean", false);
        final Long from = cur.optionalUnsigned(10);
        out.fromState = from == null ? null : from.intValue();
        out.toState = (int) cur.unsigned(11);
        // eventValues is optional. It is decoded only when its first child is a group, the choice
        // tag, and otherwise values stays empty and statusFlags stays null.
        final List<Node> choice = cur.items(12, false);
        if (choice != null && !choice.isEmpty() && choice.get(0).items != null) {
            decodeEventValues(choice.get(0), out);
        }
        return out;
    }

    /**
     * Choice tags listed in EVENT_VALUE_FIELDS are read field by field. Change-of-state [1] and
     * change-of-value [2] have their own handling, and any other choice goes to plain(). Every
     * decode failure is caught here, so a malformed event still decodes.
     */
    private static void decodeEventValues(final Node choice, final EventNotification out) {
        Map<String, Object> values = new LinkedHashMap<>();
        boolean[] flags = null;
        try {
            final Cursor cur = new Cursor(choice.items);
            final String[][] fields = EVENT_VALUE_FIELDS.get(choice.ctx);
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    // Field i is expected at context tag i. For out-of-range [5]: [0]
                    // exceeding_value real, [1] status flags, [2] deadband and [3] exceeded_limit.
                    final Object value = cur.prim(i, fields[i][1], true);
                    if ("bit-string".equals(fields[i][1])) {
                        flags = (boolean[]) value;
                    } else {
                        values.put(fields[i][0], value);
                    }
                }
            } else if (choice.ctx == 1) { // change-of-state
                // A new-state group with one primitive child is labelled by that child's tag. For
                // example, child [1] with content {0x01} gives new_state_kind "binary-value" and
                // new_state 1.
                final List<Node> state = cur.items(0, true);
                flags = (boolean[]) cur.prim(1, "bit-string", true);
                if (state.size() == 1 && state.get(0).data != null) {
                    values.put("new_state_kind", lookup(PROPERTY_STATES, state.get(0).ctx, "state-kind"));
                    values.put("new_state", decUint(state.get(0).data));
                } else {
                    values.put("new_state", plain(state));
                }
            } else if (choice.ctx == 2) { // change-of-value
                final List<Node> changed = cur.items(0, true);
                flags = (boolean[]) cur.prim(1, "bit-string", true);
                // Only the [1] real alternative of the changed value is decoded directly. Anything
                // else is kept in plain form under "changed".
                if (changed.size() == 1 && changed.get(0).data != null && changed.get(0).ctx == 1) {
                    values.put("changed_value", decodeContent("real", changed.get(0).data));
                } else {
                    values.put("changed", plain(changed));
                }
            } else {
                values = plain(choice.items);
            }
        } catch (DecodeException | RuntimeException e) {
            values = plain(choice.items);
            flags = null;
        }
        out.values = values;
        out.statusFlags = flags;
    }

    /**
     * Turns nodes into readable map entries. Application items use "value_" plus the position
     * among all siblings, and context items use "field_" plus the tag. Repeated keys get "_"
     * appended, so two [0] nodes give "field_0" and "field_0_". Groups recurse and primitive
     * context data becomes hex.
     */
    private static Map<String, Object> plain(final List<Node> nodes) {
        final Map<String, Object> out = new LinkedHashMap<>();
        int position = 0;
        for (final Node node : nodes) {
            String key = node.app != null ? "value_" + position : "field_" + node.ctx;
            while (out.containsKey(key)) {
                key += "_";
            }
            if (node.items != null) {
                out.put(key, plain(node.items));
            } else if (node.app != null) {
                out.put(key, node.value);
            } else {
                out.put(key, hex(node.data));
            }
            position++;
        }
        return out;
    }

    public static final class ObjectResult {
        public int[] object;
        public List<PropertyValue> values = new ArrayList<>();
    }

    /**
     * Wraps the single result in a list so callers can treat it like a read-property-multiple
     * result. [2] index is optional and [3] holds the values.
     */
    public static List<ObjectResult> decodeReadPropertyAck(final List<Node> nodes) throws DecodeException {
        final Cursor cur = new Cursor(nodes);
        final ObjectResult result = new ObjectResult();
        result.object = cur.oid(0);
        final PropertyValue item = new PropertyValue();
        item.property = (int) cur.unsigned(1);
        item.index = cur.optionalUnsigned(2);
        item.values = appValues(cur.items(3, true));
        result.values.add(item);
        final List<ObjectResult> out = new ArrayList<>();
        out.add(result);
        return out;
    }

    /**
     * Each object is [0] identifier plus list [1]. Each list entry is [2] property, optional [3]
     * index, then either [4] values or an [5] error group.
     */
    public static List<ObjectResult> decodeReadPropertyMultipleAck(final List<Node> nodes) throws DecodeException {
        final Cursor cur = new Cursor(nodes);
        final List<ObjectResult> out = new ArrayList<>();
        while (!cur.done()) {
            final ObjectResult result = new ObjectResult();
            result.object = cur.oid(0);
            final Cursor list = new Cursor(cur.items(1, true));
            while (!list.done()) {
                final PropertyValue item = new PropertyValue();
                item.property = (int) list.unsigned(2);
                item.index = list.optionalUnsigned(3);
                final List<Node> value = list.items(4, false);
                if (value != null) {
                    item.values = appValues(value);
                } else {
                    // When [4] is absent, [5] is required. It is consumed but its content is not
                    // kept, only the error flag.
                    list.items(5, true);
                    item.error = true;
                }
                result.values.add(item);
            }
            out.add(result);
        }
        return out;
    }

    // -- engineering units --

    private static final String[] UNITS;

    /**
     * The code is the UNITS index. 95 returns null, and 135 and 136 are answered before the table.
     * Any other code outside the table gives "unit-" plus the code.
     */
    public static String unitText(final long code) {
        if (code == 95) {
            return null;
        }
        if (code == 135) {
            return "m\u00B3/h";
        }
        if (code == 136) {
            return "L/h";
        }
        return code >= 0 && code < UNITS.length ? UNITS[(int) code] : "unit-" + code;
    }

    /**
     * The reverse of unitText. Null text, or text matching no table entry and neither special
     * string, maps to 95, so unitText(95) and unitNumber(null) round-trip.
     */
    public static int unitNumber(final String text) {
        final int index = text == null ? -1 : Arrays.asList(UNITS).indexOf(text);
        if (index >= 0) {
            return index;
        }
        if ("m\u00B3/h".equals(text)) {
            return 135;
        }
        if ("L/h".equals(text)) {
            return 136;
        }
        return 95; // no-units
    }

    // ---------------------------------------------------------------------
    // Frame parsing
    // ---------------------------------------------------------------------

    /** A parsed BACnet/IP packet, locating the APDU within its data array. */
    public static final class Frame {
        /** Originating BBMD IP and port for Forwarded-NPDU frames, else null. */
        public String forwardedIp;
        /**
         * Port from the forwarded header; only meaningful when forwardedIp is set.
         */
        public int forwardedPort;
        /**
         * dnet and dadr come from the NPDU destination specifier, and snet and sadr from the
         * source specifier. Each is null when its control bit is clear.
         */
        public Integer dnet;
        public byte[] dadr;
        public Integer snet;
        public byte[] sadr;
        public int pdu;
        /**
         * Set only for confirmed requests and complex acks.
         */
        public boolean segmented;
        /**
         * invokeId, service and reason stay at -1 for PDU types that lack them.
         */
        public int invokeId = -1;
        public int service = -1;
        public int reason = -1;
        /**
         * The received datagram itself, not a copy. Service tags lie between body and end.
         */
        public byte[] data;
        public int body;
        public int end;

        /**
         * Parses on every call, so callers that need the tags twice should keep the result.
         */
        public List<Node> nodes() throws DecodeException {
            return parseTags(data, body, end);
        }
    }

    /**
     * Returns null for anything it does not handle. It reads the BVLC header, the optional
     * forwarded address, the NPDU routing fields and then the fixed APDU header. Reads past the
     * array are caught and also give null.
     */
    public static Frame parseFrame(final byte[] data) {
        try {
            if (data == null || data.length < 7 || (data[0] & 0xFF) != BVLC_TYPE_IP) {
                return null;
            }
            final Frame f = new Frame();
            final int function = data[1] & 0xFF;
            // end is the BVLC length field. Bytes after it are ignored, and a length larger than
            // the datagram is rejected.
            final int end = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            if (end > data.length) {
                return null;
            }
            int pos = 4;
            // A forwarded frame carries the originating IPv4 address and port, which shifts the
            // NPDU to offset 10.
            if (function == BVLC_FORWARDED) {
                f.forwardedIp = (data[4] & 0xFF) + "." + (data[5] & 0xFF) + "." + (data[6] & 0xFF) + "." + (data[7] & 0xFF);
                f.forwardedPort = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
                pos = 10;
            } else if (function != BVLC_ORIGINAL_UNICAST && function != BVLC_ORIGINAL_BROADCAST && function != BVLC_DISTRIBUTE_BROADCAST) {
                return null;
            }
            final int control = data[pos + 1] & 0xFF;
            // NPDU version must be 1, and control bit 0x80 marks a network-layer message, which
            // has no APDU.
            if ((data[pos] & 0xFF) != 1 || (control & 0x80) != 0) {
                return null;
            }
            pos += 2;
            // Destination: two-octet DNET, one-octet DLEN, then DLEN octets of address.
            if ((control & 0x20) != 0) {
                f.dnet = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                final int n = data[pos + 2] & 0xFF;
                f.dadr = Arrays.copyOfRange(data, pos + 3, pos + 3 + n);
                pos += 3 + n;
            }
            // Source specifier, which comes after the destination. The hop count follows both and
            // exists only when a destination is present.
            if ((control & 0x08) != 0) {
                f.snet = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                final int n = data[pos + 2] & 0xFF;
                f.sadr = Arrays.copyOfRange(data, pos + 3, pos + 3 + n);
                pos += 3 + n;
            }
            if ((control & 0x20) != 0) {
                pos++; // hop count
            }
            final int first = data[pos] & 0xFF;
            f.pdu = first >> 4;
            f.data = data;
            f.end = end;
            // Confirmed header: flags, max segments/APDU, invoke id, then sequence and window
            // octets when segmented, then the service. Unsegmented, the body starts at pos + 4.
            if (f.pdu == PDU_CONFIRMED) {
                f.segmented = (first & 0x08) != 0;
                f.invokeId = data[pos + 2] & 0xFF;
                f.service = data[pos + (f.segmented ? 5 : 3)] & 0xFF;
                f.body = pos + (f.segmented ? 6 : 4);
            } else if (f.pdu == PDU_UNCONFIRMED) {
                f.service = data[pos + 1] & 0xFF;
                f.body = pos + 2;
            } else if (f.pdu == PDU_SIMPLE_ACK || f.pdu == PDU_ERROR) {
                f.invokeId = data[pos + 1] & 0xFF;
                f.service = data[pos + 2] & 0xFF;
                f.body = pos + 3;
            } else if (f.pdu == PDU_COMPLEX_ACK) {
                f.segmented = (first & 0x08) != 0;
                f.invokeId = data[pos + 1] & 0xFF;
                f.service = data[pos + (f.segmented ? 4 : 2)] & 0xFF;
                f.body = pos + (f.segmented ? 5 : 3);
            } else if (f.pdu == PDU_REJECT || f.pdu == PDU_ABORT) {
                f.invokeId = data[pos + 1] & 0xFF;
                f.reason = data[pos + 2] & 0xFF;
                f.body = pos + 3;
            } else {
                return null; // segment-ack and reserved PDU types are not handled
            }
            // Rejects frames whose header runs past the BVLC length.
            if (f.body > end) {
                return null;
            }
            return f;
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Readable reason for a Reject/Abort/Error PDU, including parsed error class and code. */
    public static String refusalText(final Frame f) {
        if (f.pdu == PDU_REJECT) {
            return "reject: " + rejectReasonName(f.reason);
        }
        if (f.pdu == PDU_ABORT) {
            return "abort: " + abortReasonName(f.reason);
        }
        try {
            List<Node> nodes = f.nodes();
            if (!nodes.isEmpty() && nodes.get(0).items != null) {
                nodes = nodes.get(0).items;
            }
            return "error: " + errorClassName((Long) nodes.get(0).value) + " / " + errorCodeName((Long) nodes.get(1).value);
        } catch (DecodeException | RuntimeException e) {
            return "error";
        }
    }

    // ---------------------------------------------------------------------
    // Encoder extensions
    // ---------------------------------------------------------------------

    /** NPDU with optional destination (DNET) and source (SNET) routing. */
    public static byte[] encodeNpdu(final boolean expectingReply, final Integer dnet, final byte[] dadr, final Integer snet, final byte[] sadr) {
        // Writes the destination, then the source, then the hop count, which is added only with a
        // destination. A null dadr gives DLEN 0, while sadr must be non-null whenever snet is
        // given.
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0x01);
        out.write((expectingReply ? 0x04 : 0x00) | (dnet != null ? 0x20 : 0x00) | (snet != null ? 0x08 : 0x00));
        if (dnet != null) {
            put(out, new byte[] { (byte) (dnet >> 8), (byte) (int) dnet, (byte) (dadr == null ? 0 : dadr.length) },
                    dadr == null ? new byte[0] : dadr);
        }
        if (snet != null) {
            put(out, new byte[] { (byte) (snet >> 8), (byte) (int) snet, (byte) sadr.length }, sadr);
        }
        if (dnet != null) {
            out.write(0xFF);
        }
        return out.toByteArray();
    }

    public static byte[] encodeUnicast(final byte[] apdu, final Integer dnet, final byte[] dadr, final Integer snet, final byte[] sadr) {
        // Same expecting-reply rule as encodePacket, but always sent as original-unicast.
        final boolean expectingReply = ((apdu[0] & 0xFF) >> 4) == PDU_CONFIRMED;
        return encodeBvlc(BVLC_ORIGINAL_UNICAST, cat(encodeNpdu(expectingReply, dnet, dadr, snet, sadr), apdu));
    }

    /**
     * Unconfirmed who-is with no range limits, so it carries no parameters.
     */
    public static byte[] encodeWhoIs() {
        return new byte[] { 0x10, SVC_UNCONF_WHO_IS };
    }

    /**
     * Always asks for max APDU code 5 with no segmentation. [2] array index is written only when
     * index is non-null.
     */
    public static byte[] encodeReadProperty(final int invokeId, final int objectType, final int instance, final int property, final Integer index) {
        byte[] out = cat(confirmedHeader(SVC_CONF_READ_PROPERTY, invokeId, 5), ctxOid(0, objectType, instance),
                ctxUnsigned(1, property));
        if (index != null) {
            out = cat(out, ctxUnsigned(2, index));
        }
        return out;
    }

    /**
     * [2] confirmed-notifications and [3] lifetime are each written only when non-null.
     */
    public static byte[] encodeSubscribeCov(final int invokeId, final long processId, final int objectType, final int instance, final Boolean confirmedNotifications, final Long lifetime) {
        byte[] out = cat(confirmedHeader(SVC_CONF_SUBSCRIBE_COV, invokeId, 5), ctxUnsigned(0, processId),
                ctxOid(1, objectType, instance));
        if (confirmedNotifications != null) {
            out = cat(out, tagged(2, true, new byte[] { (byte) (confirmedNotifications ? 1 : 0) }));
        }
        if (lifetime != null) {
            out = cat(out, ctxUnsigned(3, lifetime));
        }
        return out;
    }

    /**
     * 0x20 is a simple-ack, which carries only the invoke id and the service it acknowledges.
     */
    public static byte[] encodeSimpleAck(final int invokeId, final int service) {
        return new byte[] { 0x20, (byte) invokeId, (byte) service };
    }

    /**
     * 0x50 is an Error PDU with class and code as application enumerated values, the layout
     * refusalText reads back.
     */
    public static byte[] encodeError(final int invokeId, final int service, final int errorClass, final int errorCode) {
        return cat(new byte[] { 0x50, (byte) invokeId, (byte) service }, encodeApp(new Val("enumerated", (long) errorClass)),
                encodeApp(new Val("enumerated", (long) errorCode)));
    }

    /**
     * 0x60 is a Reject PDU carrying the invoke id and a reason index into REJECT_REASONS.
     */
    public static byte[] encodeReject(final int invokeId, final int reason) {
        return new byte[] { 0x60, (byte) invokeId, (byte) reason };
    }

    /**
     * 0x71 is an Abort PDU with the low server bit set, followed by the invoke id and a reason
     * index into ABORT_REASONS.
     */
    public static byte[] encodeAbort(final int invokeId, final int reason) {
        return new byte[] { 0x71, (byte) invokeId, (byte) reason };
    }

    /**
     * The list form of encodeReadPropertyAck. It adds an optional [2] index and writes every
     * value, in order, inside [3].
     */
    public static byte[] encodeReadPropertyAck(final int invokeId, final int objectType, final int instance, final int property, final Integer index, final List<Val> values) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        put(out, new byte[] { 0x30, (byte) invokeId, SVC_CONF_READ_PROPERTY }, ctxOid(0, objectType, instance), ctxUnsigned(1, property));
        if (index != null) {
            put(out, ctxUnsigned(2, index));
        }
        put(out, opening(3));
        for (final Val value : values) {
            put(out, encodeApp(value));
        }
        put(out, closing(3));
        return out.toByteArray();
    }

    static {
        // Runs once at class load, filling the sparse name maps and UNITS before any lookup method
        // can be called.
        for (final Object[] entry : new Object[][] {
            { 0, "acked-transitions" }, { 4, "active-text" }, { 12, "application-software-version" },
            { 17, "notification-class" }, { 22, "cov-increment" }, { 25, "deadband" }, { 28, "description" },
            { 35, "event-enable" }, { 36, "event-state" }, { 44, "firmware-revision" }, { 45, "high-limit" },
            { 46, "inactive-text" }, { 56, "local-date" }, { 57, "local-time" }, { 58, "location" },
            { 59, "low-limit" }, { 62, "max-apdu-length-accepted" }, { 70, "model-name" }, { 72, "notify-type" },
            { 74, "number-of-states" }, { 75, "object-identifier" }, { 76, "object-list" }, { 77, "object-name" },
            { 79, "object-type" }, { 81, "out-of-service" }, { 84, "polarity" }, { 85, "present-value" },
            { 87, "priority-array" }, { 98, "protocol-version" }, { 102, "recipient-list" },
            { 103, "reliability" }, { 104, "relinquish-default" }, { 107, "segmentation-supported" },
            { 110, "state-text" }, { 111, "status-flags" }, { 112, "system-status" }, { 113, "time-delay" },
            { 117, "units" }, { 120, "vendor-identifier" }, { 121, "vendor-name" }, { 130, "event-time-stamps" } }) {
            PROPERTIES.put((Integer) entry[0], (String) entry[1]);
        }

        for (final Object[] entry : new Object[][] {
            { 0, "other" }, { 2, "configuration-in-progress" }, { 3, "device-busy" }, { 9, "invalid-data-type" },
            { 25, "operational-problem" }, { 27, "read-access-denied" }, { 29, "service-request-denied" },
            { 30, "timeout" }, { 31, "unknown-object" }, { 32, "unknown-property" },
            { 36, "unsupported-object-type" }, { 37, "value-out-of-range" }, { 40, "write-access-denied" },
            { 42, "invalid-array-index" }, { 43, "cov-subscription-failed" }, { 44, "not-cov-property" },
            { 45, "optional-functionality-not-supported" }, { 70, "unknown-device" }, { 79, "unknown-subscription" } }) {
            ERROR_CODES.put((Integer) entry[0], (String) entry[1]);
        }

        // Keys are eventValues choice tags, and each row's position is the context tag of that
        // field. decodeEventValues routes the bit-string row to statusFlags.
        EVENT_VALUE_FIELDS.put(4, new String[][] {
            { "reference_value", "real" }, { "status_flags", "bit-string" },
            { "setpoint_value", "real" }, { "error_limit", "real" } });
        EVENT_VALUE_FIELDS.put(5, new String[][] {
            { "exceeding_value", "real" }, { "status_flags", "bit-string" },
            { "deadband", "real" }, { "exceeded_limit", "real" } });
        EVENT_VALUE_FIELDS.put(11, new String[][] {
            { "exceeding_value", "unsigned" }, { "status_flags", "bit-string" },
            { "exceeded_limit", "unsigned" } });
        EVENT_VALUE_FIELDS.put(14, new String[][] {
            { "exceeding_value", "double" }, { "status_flags", "bit-string" },
            { "deadband", "double" }, { "exceeded_limit", "double" } });
        EVENT_VALUE_FIELDS.put(15, new String[][] {
            { "exceeding_value", "signed" }, { "status_flags", "bit-string" },
            { "deadband", "unsigned" }, { "exceeded_limit", "signed" } });
        EVENT_VALUE_FIELDS.put(16, new String[][] {
            { "exceeding_value", "unsigned" }, { "status_flags", "bit-string" },
            { "deadband", "unsigned" }, { "exceeded_limit", "unsigned" } });

        // The array index is the engineering units code. A null entry has no text, and unitText
        // returns it as null.
        UNITS = new String[] {
            "m\u00B2", "ft\u00B2", "mA", "A", "\u03A9", "V", "kV", "MV", "VA", "kVA", "MVA", "var", "kvar", "Mvar",
            "\u00B0 phase", "PF", "J", "kJ", "Wh", "kWh", "BTU", "therm", "ton\u00B7h", "J/kg", "BTU/lb",
            "cycles/h", "cycles/min", "Hz", "g/kg", "%RH", "mm", "m", "in", "ft", "W/ft\u00B2", "W/m\u00B2",
            "lm", "lx", "fc", "kg", "lb", "t", "kg/s", "kg/min", "kg/h", "lb/min", "lb/h", "W", "kW", "MW",
            "BTU/h", "hp", "TR", "Pa", "kPa", "bar", "psi", "cmH2O", "inH2O", "mmHg", "cmHg", "inHg", "\u00B0C",
            "K", "\u00B0F", "\u00B0C\u00B7d", "\u00B0F\u00B7d", "years", "months", "weeks", "days", "h", "min", "s",
            "m/s", "km/h", "ft/s", "ft/min", "mph", "ft\u00B3", "m\u00B3", "gal (imp)", "L", "gal", "cfm",
            "m\u00B3/s", "gal (imp)/min", "L/s", "L/min", "gpm", "\u00B0", "\u00B0C/h", "\u00B0C/min", "\u00B0F/h",
            "\u00B0F/min", null, "ppm", "ppb", "%", "%/s", "/min", "/s", "psi/\u00B0F", "rad", "rpm" };
    }
}
