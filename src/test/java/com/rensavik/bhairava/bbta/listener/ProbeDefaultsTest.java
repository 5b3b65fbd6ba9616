package com.rensavik.bhairava.bbta.listener;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProbeDefaultsTest {

    @Test
    void fullAllowsEveryProbeAndListenNone() {
        for (String probe : NetworkSettings.PROBES) {
            assertTrue(ProbeDefaults.row("full").allows(probe), probe);
            assertFalse(ProbeDefaults.row("listen").allows(probe), probe);
        }
        assertFalse(ProbeDefaults.row("full").allows("ping"));
        // No profile leans on the default one, full.
        assertTrue(ProbeDefaults.row(null).allows(NetworkSettings.NETWORK_WALK));
        Map<?, ?> table = (Map<?, ?>) ProbeDefaults.table();
        assertEquals(NetworkSettings.PROFILES.size(), table.size());
        assertEquals(Boolean.FALSE, ((Map<?, ?>) table.get("listen")).get(NetworkSettings.MQTT_SUBSCRIBE));
    }

    @Test
    void aProfileRowGivesWayToAnExplicitProbe() {
        NetworkSettings s = new NetworkSettings();
        s.merge(Map.of("profile", "listen", "networks",
                Map.of("real:eth0", Map.of("probes", Map.of(NetworkSettings.NETWORK_WALK, true)))));
        assertTrue(s.probe("real:eth0", NetworkSettings.NETWORK_WALK));
        assertFalse(s.probe("real:eth0", NetworkSettings.MQTT_SUBSCRIBE));
        assertFalse(s.probe("real:eth1", NetworkSettings.NETWORK_WALK));
    }
}
