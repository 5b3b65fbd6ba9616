package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The network each controller was heard on (Hardware - Networks).
 *
 * <p>A controller is bound to the listener network whose subnet carries its
 * address.
 *
 * <p>Freshness is the only basis given: a found network is NEW because it
 * was found recently, a binding is GONE because its controller has not
 * been heard recently. Both thresholds are sent to the view with the
 * current time.
 */
public final class NetworkBinding {

    /** A found network younger than this counts as NEW. */
    public static final long NEW_MS = 10 * 60 * 1000L;
    /** A binding older than this counts as GONE. */
    public static final long GONE_MS = 6 * 60 * 1000L;

    private NetworkBinding() {
    }

    /** IPv4 to number, -1 when not IPv4. */
    static long address(String ip) {
        // Trailing empty parts are dropped by split, so "1.2.3." gives three parts and is refused
        // like any form without four octets.
        String[] o = ip.split("\\.");
        if (o.length != 4)
            return -1;
        long n = 0;
        for (String p : o) {
            try {
                int b = Integer.parseInt(p);
                if (b < 0 || b > 255)
                    return -1;
                n = (n << 8) | b;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return n;
    }

    /** Inside the network's address range. */
    public static boolean within(String address, String subnet) {
        if (address == null || subnet == null || !subnet.contains("/"))
            return false;
        String ip = address.trim().split("[:\\s]")[0];
        long a = address(ip);
        long n = address(subnet.substring(0, subnet.indexOf('/')));
        try {
            int bits = Integer.parseInt(subnet.substring(subnet.indexOf('/') + 1));
            // /24 gives mask 0xFFFFFF00; /0 gives mask 0, which matches every IPv4 address.
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            // A non-IPv4 address or subnet base (-1) never matches.
            return a >= 0 && n >= 0 && (a & mask) == (n & mask);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The configured network whose subnet carries the address. */
    public static Map<String, Object> networkOf(List<Map<String, Object>> networks, String address) {
        // The first matching network wins when subnets overlap; null when none carries the
        // address.
        for (Map<String, Object> n : networks)
            if (within(address, String.valueOf(n.get("subnet"))))
                return n;
        return null;
    }

    /** The state the Networks tab renders from. */
    public static Map<String, Object> describe(Db db, JsonNode listenerNetworks, List<MasterStore.Controller> controllers) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        // A missing or non-array listener list yields an empty network list.
        if (listenerNetworks != null && listenerNetworks.isArray())
            for (JsonNode n : listenerNetworks) {
                Map<String, Object> x = new LinkedHashMap<>();
                // Numbers are kept as long, so decimals are truncated; nested objects and arrays
                // stay as JsonNode.
                n.fields().forEachRemaining(e -> x.put(e.getKey(),
                        e.getValue().isBoolean() ? e.getValue().asBoolean()
                                : e.getValue().isNumber() ? e.getValue().asLong()
                                : e.getValue().isContainerNode() ? e.getValue() : e.getValue().asText("")));
                // A controller inside several overlapping subnets is counted in each.
                int found = 0;
                for (MasterStore.Controller c : controllers)
                    if (within(c.address, String.valueOf(x.get("subnet"))))
                        found++;
                x.put("controllers", found);
                list.add(x);
            }
        m.put("networks", list);
        // The view ages NEW and GONE against this server time, not its own clock.
        m.put("now", System.currentTimeMillis());
        m.put("gone_ms", GONE_MS);
        m.put("new_ms", NEW_MS);
        m.put("settings", NetworkSettingsStore.forListener(db));
        return m;
    }
}
