package com.rensavik.bhairava.bbta.listener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildingSimulatorTest {

    @Test
    void dumpWritesDecodableBacnetFromTheBundledScenario(@TempDir Path dir) throws Exception {
        Path dump = dir.resolve("dump.txt");
        int produced = BuildingSimulator.run(new String[]{"--dump", dump.toString(), "--ports", "47808", "--count", "12"});
        List<String> lines = Files.readAllLines(dump);
        assertEquals(12, produced);
        assertEquals(13, lines.size());
        assertTrue(lines.get(0).startsWith("#"));
        Set<String> kinds = new HashSet<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(" ");
            assertEquals("127.0.0.1:47808", f[2]);
            for (PacketEvent e : PacketDecoder.decode(Codec.unhex(f[3]), "127.0.0.11", 47808, "127.0.0.1", 47808, 0L, 1L)) {
                kinds.add(e.kind());
            }
        }
        assertTrue(kinds.contains("cov"), kinds.toString());
        assertTrue(!kinds.contains("malformed"), kinds.toString());
    }
}
