package com.rensavik.bhairava.bbta.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The listener's passive jobs and its exit codes, run as ListenerMain joins them, fed by BuildingSimulator. */
@Timeout(120)
class ListenerJobsTest {

    /** Only the loopback network may be probed, so no run reaches a real network. */
    static final String LOOPBACK_ONLY = "{\"profile\":\"listen\",\"networks\":{\"loopback\":{\"profile\":\"full\"}}}";

    /** The socket-mode arguments every test uses: loopback bind, loopback-only settings, no private networks. */
    static String[] socketArgs(Path dir, String... more) throws IOException {
        Path settings = Files.writeString(dir.resolve("networks.json"), LOOPBACK_ONLY);
        List<String> args = new java.util.ArrayList<>(List.of("--mode", "socket", "--bind", "127.0.0.1",
                "--capture", "off", "--network-settings", settings.toString(),
                "--private-networks-dir", Files.createDirectories(dir.resolve("offers")).toString()));
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    /** Reads /events until it holds at least {@code count} events; returns their kinds. */
    @SuppressWarnings("unchecked")
    static Set<Object> kinds(ListenerProcess l, int count) throws Exception {
        List<Map<String, Object>> events = List.of();
        for (int i = 0; i < 20 && events.size() < count; i++) {
            events = (List<Map<String, Object>>) ((Map<String, Object>) l.get("/events?after=0&limit=1000&wait=1")).get("events");
            if (events.size() < count) Thread.sleep(250);
        }
        Set<Object> kinds = new HashSet<>();
        for (Map<String, Object> e : events) kinds.add(e.get("kind"));
        return kinds;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object json) {
        return (Map<String, Object>) json;
    }

    /** Health and stats of a listener that has taken in {@code packets} datagrams in {@code mode}. */
    static void answersHealthAndStats(ListenerProcess l, String mode, int packets) throws Exception {
        Map<String, Object> health = map(l.get("/health"));
        assertEquals(true, health.get("ok"));
        assertEquals(mode, health.get("mode"));
        Map<String, Object> stats = map(l.get("/stats"));
        assertEquals(packets, ((Number) stats.get("packets")).intValue());
        assertEquals(packets, ((Number) stats.get("decoded")).intValue());
    }

    @Test
    void socketModeHearsAndDecodesTheSimulatorsTraffic(@TempDir Path dir) throws Exception {
        try (ListenerProcess l = ListenerProcess.start(socketArgs(dir, "--ports", "0"))) {
            String udp = l.ready.replaceAll(".*udp=(\\d+).*", "$1");
            BuildingSimulator.run(new String[]{"--ports", udp, "--interval", "0.05", "--count", "30"});
            // I-Am, COV, an event notification and read-acks, each also as a common event.
            assertTrue(kinds(l, 60).containsAll(Set.of("i-am", "cov", "event", "read-ack", "common")));
            answersHealthAndStats(l, "socket", 30);
            assertEquals(List.of(Integer.valueOf(udp)), map(l.get("/health")).get("udp_ports"));
            // A long-poll past the last event waits and comes back empty with the same cursor.
            Map<String, Object> after = map(l.get("/events?after=60&wait=0.5"));
            assertEquals(List.of(), after.get("events"));
            assertEquals(60, ((Number) after.get("last_seq")).intValue());
            assertEquals(400, l.status("GET", "/events?after=x", null));
        }
    }

    @Test
    void replayPlaysADumpAndPcapDecodesWhatLoopbackCarries(@TempDir Path dir) throws Exception {
        int port = ListenerProcess.freeUdpPort();   // nothing listens on it while the capture hears it
        Path dump = dir.resolve("building.dump");
        BuildingSimulator.run(new String[]{"--dump", dump.toString(), "--ports", "" + port, "--count", "20"});
        try (ListenerProcess l = ListenerProcess.start("--mode", "replay", "--replay-file", dump.toString(),
                "--replay-speed", "0", "--ports", "" + port)) {
            assertTrue(kinds(l, 40).containsAll(Set.of("i-am", "cov", "common")));
            answersHealthAndStats(l, "replay", 20);
        }
        ListenerProcess pcap;
        try {
            pcap = ListenerProcess.start("--mode", "pcap", "--interface", "lo", "--ports", "" + port);
        } catch (IOException e) {
            Assumptions.assumeFalse(e.getMessage().contains("capture unavailable"), e.getMessage());
            throw e;
        }
        try (ListenerProcess l = pcap) {
            BuildingSimulator.run(new String[]{"--ports", "" + port, "--interval", "0.05", "--count", "10"});
            assertTrue(kinds(l, 20).containsAll(Set.of("i-am", "cov", "common")));
            answersHealthAndStats(l, "pcap", 10);
        }
    }

    /** The exit status of a listener started with these arguments. */
    static int exit(String... args) throws Exception {
        Process p = ListenerProcess.launch(args);
        p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the listener did not end");
        return p.exitValue();
    }

    @Test
    void stopsOnRequestOrWhenStdinClosesAndExitsWithItsCodes(@TempDir Path dir) throws Exception {
        Path empty = Files.writeString(dir.resolve("empty.dump"), "# no packets\n");
        String[] replay = {"--mode", "replay", "--replay-file", empty.toString(), "--ports", "47808"};
        ListenerProcess stopped = ListenerProcess.start(replay);
        stopped.close();                                       // POST /stop
        assertEquals(0, stopped.process.exitValue());
        try (ListenerProcess l = ListenerProcess.start(concat(replay, "--exit-with-stdin"))) {
            l.process.getOutputStream().close();
            assertTrue(l.process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, l.process.exitValue());
        }
        assertEquals(0, exit("--ports", "x", "--help"));       // help wins over an option that fails
        assertEquals(2, exit("--ports", "x"));
        assertEquals(2, exit("--mode", "bogus"));
        assertEquals(2, exit(socketArgs(dir, "--network-settings", dir.resolve("none.json").toString())));
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(3, exit(concat(replay, "--http-port", "" + busy.getLocalPort())));
        }
        assertEquals(5, exit("--mode", "replay", "--replay-file", dir.resolve("none").toString(), "--ports", "47808"));
    }

    static String[] concat(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
