package com.rensavik.bhairava.bbta.listener;

import java.util.LinkedHashMap;
import java.util.Map;

/// The default row of probes each profile allows, used where a network has no explicit per-probe
/// setting. As the app's settings store has it: {@code full} lets every probe run, {@code listen}
/// none, so a listen-only network is only heard, never asked.
final class ProbeDefaults {

    /// Which probes one profile lets run.
    static final class Row {
        private final boolean all;

        private Row(boolean all) {
            this.all = all;
        }

        /// Whether the probe may run under this profile.
        boolean allows(String probe) {
            return all && NetworkSettings.probeKnown(probe);
        }

        Map<String, Boolean> toMap() {
            Map<String, Boolean> out = new LinkedHashMap<>();
            for (String p : NetworkSettings.PROBES) out.put(p, allows(p));
            return out;
        }
    }

    private static final Row FULL = new Row(true);
    private static final Row LISTEN = new Row(false);

    private ProbeDefaults() {
    }

    /// The row of a profile. Anything but {@code listen} is {@code full}, the default profile,
    /// as in the app's settings store.
    static Row row(String profile) {
        return NetworkSettings.LISTEN.equals(profile) ? LISTEN : FULL;
    }

    /// Every profile with its row: {profile: {probe: allowed}}, for {@code /networks/settings}.
    static Object table() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String p : NetworkSettings.PROFILES) out.put(p, row(p).toMap());
        return out;
    }
}
