package com.rensavik.bhairava.bbta.listener;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The host's own IPv4 networks, one entry per interface address, loopback left out. */
final class RealNetworks {

    private RealNetworks() {
    }

    /**
     * Fresh mutable maps — callers add their own keys to them: {@code id} ({@code real:<interface>}),
     * {@code kind} real, {@code name} (the adapter's display name), {@code ip}, {@code subnet}
     * (CIDR), {@code broadcast}, {@code up}.
     */
    static List<Map<String, Object>> list() {
        List<Map<String, Object>> out = new ArrayList<>();
        List<NetworkInterface> all;
        try {
            all = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException | NullPointerException e) {
            // No interface can be listed (getNetworkInterfaces may also give null): no networks.
            return out;
        }
        for (NetworkInterface nif : all) {
            boolean up;
            try {
                if (nif.isLoopback()) continue;
                up = nif.isUp();
            } catch (SocketException e) {
                continue;
            }
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                if (!(a.getAddress() instanceof Inet4Address)) continue;
                int prefix = a.getNetworkPrefixLength();
                long ip = CompositeSource.address(a.getAddress().getHostAddress());
                long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", "real:" + nif.getName());
                m.put("kind", "real");
                m.put("name", nif.getDisplayName() == null ? nif.getName() : nif.getDisplayName());
                m.put("ip", a.getAddress().getHostAddress());
                m.put("subnet", dotted(ip & mask) + "/" + prefix);
                // A point-to-point link has no broadcast; its computed one is still a valid target.
                m.put("broadcast", a.getBroadcast() != null ? a.getBroadcast().getHostAddress()
                        : dotted((ip & mask) | (~mask & 0xffffffffL)));
                m.put("up", up);
                out.add(m);
                // One network an interface, as its id says: a second address would make a second
                // entry under the same id, and its worker would replace the first one's on every look.
                break;
            }
        }
        return out;
    }

    /** An IPv4 address number as dotted text. */
    static String dotted(long a) {
        return ((a >> 24) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >> 8) & 0xff) + "." + (a & 0xff);
    }
}
