package com.rensavik.bhairava.bbta.listener;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProbeDefaultsTest {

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
