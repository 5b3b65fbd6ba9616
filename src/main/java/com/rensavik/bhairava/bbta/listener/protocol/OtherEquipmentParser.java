package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fallback reader for traffic no signature names. Text is read directly (JSON numbers,
 * {@code name=value} and {@code name: value} pairs, a lone number with its unit); binary is learned
 * from repetition: when frames of one length keep coming from one source, the bytes that change
 * while the rest stays put are taken as values. Each record says how it was read in the detail
 * {@code read as}. Nothing readable gives no records, and the capture stays unknown.
 */
final class OtherEquipmentParser implements ProtocolParser {

    /** Frames of one length from one source before their changing bytes are believed. */
    static final int REPEATS = 3;
    /** Values taken from one capture at most. */
    static final int MAX_VALUES = 16;
    /** Binary frames longer than this are not learned. */
    static final int MAX_LEARNED = 64;

    /** A name, '=' or ':', and a number with an optional unit. */
    private static final Pattern PAIR = Pattern.compile(
            "([A-Za-z][A-Za-z0-9_ .\\-]{0,31}?)\\s*[=:]\\s*(-?\\d+(?:\\.\\d+)?)\\s*([A-Za-z%°/]{1,6})?(?=[\\s,;&]|$)");
    /** A line that is only a number and a unit. */
    private static final Pattern LONE = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*([A-Za-z%°/]{1,6})?\\s*$");

    @Override
    public Protocol protocol() {
        return Protocol.OTHER;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
        byte[] d = c.data;
        // Only equipment on the site's own networks is worked out; the rest of the internet's
        // traffic is not equipment.
        if ((c.link == Link.UDP || c.link == Link.TCP) && !local(c.sourceHost)) return new ArrayList<>();
        List<CommonRecord> out;
        if (Bytes.text(d, 0, d.length)) {
            String text = Bytes.ascii(d, 0, d.length).trim();
            // A web exchange's head is not equipment data.
            out = text.contains("HTTP/") ? new ArrayList<CommonRecord>() : text(text);
        } else {
            out = learned(c, context);
        }
        for (CommonRecord r : out) r.device = c.sourceHost;
        return out;
    }

    /** A private, loopback or link-local address. */
    static boolean local(String host) {
        String h = host.toLowerCase();
        if (h.startsWith("10.") || h.startsWith("192.168.") || h.startsWith("127.") || h.startsWith("169.254.")
                || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd") || h.equals("::1")) {
            return true;
        }
        if (!h.startsWith("172.")) return false;
        String[] parts = h.split("\\.");
        try {
            int second = Integer.parseInt(parts[1]);
            return second >= 16 && second <= 31;
        } catch (RuntimeException notAddress) {
            return false;
        }
    }

    private static List<CommonRecord> text(String text) {
        List<CommonRecord> out = new ArrayList<>();
        if (text.startsWith("{")) {
            Object root;
            try {
                root = Json.parse(text);
            } catch (IllegalArgumentException notJson) {
                root = null;
            }
            if (root instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) {
                    if (out.size() >= MAX_VALUES) break;
                    Object v = e.getValue();
                    if (v instanceof Number) {
                        out.add(reading(String.valueOf(e.getKey()),
                                CommonValue.number(((Number) v).doubleValue(), ""), "JSON text"));
                    } else if (v instanceof Boolean) {
                        out.add(reading(String.valueOf(e.getKey()),
                                CommonValue.onOff((Boolean) v, (Boolean) v ? "true" : "false"), "JSON text"));
                    }
                }
                return out;
            }
        }
        Matcher lone = LONE.matcher(text);
        if (lone.matches()) {
            String unit = lone.group(2) == null ? "" : lone.group(2);
            out.add(reading("value", CommonValue.number(Double.parseDouble(lone.group(1)), unit), "a number in text"));
            return out;
        }
        Matcher m = PAIR.matcher(text);
        while (m.find() && out.size() < MAX_VALUES) {
            String unit = m.group(3) == null ? "" : m.group(3);
            out.add(reading(m.group(1).trim(), CommonValue.number(Double.parseDouble(m.group(2)), unit),
                    "name and value text"));
        }
        return out;
    }

    /**
     * Learn a source's binary frames of one length: remember the first, mark each byte that has
     * changed since, and once the length has repeated, report the changing bytes while at least
     * half of the frame has stayed the same (a frame that changes everywhere is no record).
     */
    private static List<CommonRecord> learned(Capture c, ParseContext context) {
        byte[] d = c.data;
        List<CommonRecord> out = new ArrayList<>();
        if (d.length < 2 || d.length > MAX_LEARNED) return out;
        Map<String, Object> memory = context.conversation(Protocol.OTHER, c.source());
        String key = "length " + d.length;
        Object[] seen = (Object[]) memory.get(key);
        if (seen == null) {
            memory.put(key, new Object[] {d.clone(), new boolean[d.length], 1});
            return out;
        }
        byte[] first = (byte[]) seen[0];
        boolean[] changed = (boolean[]) seen[1];
        int count = (Integer) seen[2] + 1;
        seen[2] = count;
        int changing = 0;
        for (int i = 0; i < d.length; i++) {
            changed[i] |= d[i] != first[i];
            if (changed[i]) changing++;
        }
        if (count < REPEATS || changing == 0 || changing * 2 > d.length) return out;
        String readAs = "binary frame of " + d.length + " bytes repeated " + count + " times";
        for (int i = 0; i < d.length && out.size() < MAX_VALUES; i++) {
            if (!changed[i]) continue;
            CommonRecord r = reading("byte " + i, CommonValue.number(d[i] & 0xff, ""), readAs);
            r.detail("constant bytes", Bytes.hex(mask(first, changed)));
            out.add(r);
        }
        return out;
    }

    /** The frame with its changing bytes zeroed: the part that identifies the equipment. */
    private static byte[] mask(byte[] first, boolean[] changed) {
        byte[] out = Arrays.copyOf(first, first.length);
        for (int i = 0; i < out.length; i++) if (changed[i]) out[i] = 0;
        return out;
    }

    private static CommonRecord reading(String point, CommonValue value, String readAs) {
        CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
        r.point = point;
        r.pointName = point;
        r.value = value;
        r.detail("read as", readAs);
        return r;
    }
}
