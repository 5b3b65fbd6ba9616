package com.rensavik.bhairava.bbta.listener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplaySourceTest {

    /** Everything a replay hands on: {source port, destination port, first payload byte, stamp}. */
    private static List<long[]> replay(Path dump, double speed, Set<Integer> ports) throws IOException {
        List<long[]> out = new ArrayList<>();
        new ReplaySource(dump.toString(), speed, ports).run((at, src, sport, dst, dport, payload) ->
                out.add(new long[]{sport, dport, payload[0] & 0xff, at}), new AtomicBoolean());
        return out;
    }

    @Test
    void playsTheSimulatorsDumpKeepingItsPortsAndPace(@TempDir Path dir) throws IOException {
        Path dump = dir.resolve("building.dump");
        int written = BuildingSimulator.run(new String[]{"--dump", dump.toString(), "--ports", "47808",
                "--count", "24", "--interval", "0.5"});
        List<long[]> all = replay(dump, 0, Set.of(47808));
        assertEquals(written, all.size());
        for (long[] p : all) {
            assertEquals(47808, p[1]);
            assertEquals(0x81, p[2]);   // every line is a BACnet/IP datagram again
        }
        // Neither end on a listened port: nothing is handed on.
        assertTrue(replay(dump, 0, Set.of(47809)).isEmpty());
        // Paced by the stamps divided by the speed: the dump's span at 10x takes a tenth of it.
        long span = all.get(all.size() - 1)[3] - all.get(0)[3];
        assertTrue(span >= 1000, "the dump spans " + span + " ms");
        long started = System.currentTimeMillis();
        replay(dump, 10, Set.of(47808));
        long took = System.currentTimeMillis() - started;
        assertTrue(took >= span / 10 - 20 && took < span / 10 + 2000, "took " + took + " ms for span " + span);
    }

    @Test
    void skipsLinesThatAreNoPacket(@TempDir Path dir) throws IOException {
        Path dump = Files.writeString(dir.resolve("d"), "# header\n"
                + "1000 10.0.0.5:47808 127.0.0.1:47808 810A0004\n"
                + "garbage line\n"
                + "1001 10.0.0.5:47808 127.0.0.1:47808 81ZZ\n"
                + "1002 10.0.0.6:50000 127.0.0.1:47808 810B0004\n");
        List<long[]> got = replay(dump, 0, Set.of(47808));
        assertEquals(2, got.size());
        assertEquals(50000, got.get(1)[0]);
    }
}
