package com.rensavik.bhairava.bbta.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The connectors of a --connectors file, each fed on loopback: pseudo-terminals, TCP peers and a tracker. */
@Timeout(180)
class ListenerConnectorsTest {
    /** An ELM327 dongle's address on loopback, not the listener's own 127.0.0.1. */
    private static final String DONGLE = "127.0.0.2";

    @TempDir
    Path dir;
    private final List<Process> ptys = new ArrayList<>();
    private final List<ServerSocket> peers = new ArrayList<>();

    /** A socat pseudo-terminal pair: the connector opens {@code name}, the test writes {@code name}-feed. */
    private Path pty(String name) throws Exception {
        return pty(dir.resolve(name), dir.resolve(name + "-feed"));
    }

    /** A socat pseudo-terminal pair: the connector opens {@code port}, the test writes {@code feed}. */
    private Path pty(Path port, Path feed) throws Exception {
        ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + feed).start());
        for (int i = 0; i < 50 && !(Files.exists(port) && Files.exists(feed)); i++) Thread.sleep(100);
        return port;
    }

    /** A loopback TCP peer that answers each line it reads, or sends {@code hello} every 300 ms when answers is null. */
    private int peer(String host, String hello, Function<String, String> answers) throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(host));
        peers.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    if (answers == null) {
                        for (;;) {
                            out.write(hello.getBytes(StandardCharsets.ISO_8859_1));
                            Thread.sleep(300);
                        }
                    }
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line; (line = in.readLine()) != null; ) {
                        out.write(answers.apply(line.trim()).getBytes(StandardCharsets.ISO_8859_1));
                    }
                } catch (IOException | InterruptedException e) {
                    // the connector hung up, or the test ended
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> connectors(ListenerProcess l) throws Exception {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Object o : (List<Object>) ((Map<String, Object>) l.get("/connectors")).get("connectors")) {
            Map<String, Object> c = (Map<String, Object>) o;
            out.put(String.valueOf(c.get("kind")), c);
        }
        return out;
    }

    /** Writes {@code bytes} into a pseudo-terminal every time round until the wanted record is heard. */
    private static Map<String, Object> heardFrom(ListenerProcess l, Path feed, String bytes,
            Predicate<Map<String, Object>> wanted) throws Exception {
        for (int i = 0; i < 30; i++) {
            if (feed != null) {
                try (OutputStream out = new FileOutputStream(feed.toFile())) {
                    out.write(bytes.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            try {
                return ListenerNetworksTest.common(l, wanted, 1);
            } catch (AssertionError notYet) {
                // the connector has not opened its line yet
            }
        }
        throw new AssertionError("never heard " + bytes.trim());
    }

    private static Predicate<Map<String, Object>> reading(String protocol, String point) {
        return c -> protocol.equals(c.get("protocol")) && point.equals(c.get("point"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void connectorsOfTheFileHearTheirLines() throws Exception {
        Path can = pty("can");
        Path radio = pty("radio");
        // The serial connector watches every port the system lists; jSerialComm lists a pseudo-terminal linked under /dev (as root).
        Path serial = pty(Path.of("/dev/ttyUSB9"), dir.resolve("serial-feed"));
        // A serial gateway passing on an M-Bus meter's frame, and a plain session greeting then hearing MTConnect.
        int gateway = peer("127.0.0.1", new String(com.rensavik.bhairava.bbta.listener.protocol.Bytes.unhex(
                "68151568080172785634122D2C0107010000000413E8030000F316"), StandardCharsets.ISO_8859_1), null);
        int session = peer("127.0.0.1", null, line -> "HELLO".equals(line) ? "2024-01-01T12:00:00.000Z|Xpos|12.5\n" : "");
        int dongle = peer(DONGLE, null, line -> line.startsWith("AT") ? "OK\r\r>" : "010C".equals(line) ? "41 0C 1A F8\r\r>" : "NO DATA\r\r>");
        String settings = "{\"profile\":\"listen\",\"networks\":{\"loopback\":{\"profile\":\"full\"}},"
                + "\"tracker_server\":{\"ports\":{\"wialon\":0}}}";
        String file = "{\"connectors\":["
                + "{\"kind\":\"tracker-server\"},"
                + "{\"kind\":\"can\",\"port\":\"" + can + "\",\"bitrate\":250},"
                + "{\"kind\":\"radio-stick\",\"port\":\"" + radio + "\",\"speed\":9600},"
                + "{\"kind\":\"serial\"},"
                + "{\"kind\":\"serial-over-network\",\"host\":\"127.0.0.1\",\"port\":" + gateway + "},"
                + "{\"kind\":\"network-session\",\"host\":\"127.0.0.1\",\"port\":" + session + ",\"send\":[\"HELLO\"]},"
                + "{\"kind\":\"elm327\",\"host\":\"" + DONGLE + "\",\"port\":" + dongle + "},"
                + "{\"kind\":\"bluetooth-scan\"},"
                + "{\"kind\":\"bluetooth-connect\",\"address\":\"aa:bb:cc:dd:ee:ff\"},"
                + "{\"kind\":\"serial-over-network\"}]}";
        try (ListenerProcess l = ListenerProcess.start("--mode", "socket", "--bind", "127.0.0.1", "--capture", "off",
                "--network-settings", ListenerNetworksTest.write(dir, "s.json", settings).toString(),
                "--connectors", ListenerNetworksTest.write(dir, "connectors.json", file).toString())) {
            // The tracker server accepts on the loopback-bound listener's loopback and acknowledges a Wialon login.
            Map<String, Object> tracker = connectors(l).get("tracker-server");
            int trackerPort = -1;
            for (Object o : (List<Object>) tracker.get("listening")) {
                Map<String, Object> at = (Map<String, Object>) o;
                if ("127.0.0.1".equals(at.get("address"))) trackerPort = ((Number) at.get("port")).intValue();
            }
            try (Socket t = new Socket("127.0.0.1", trackerPort)) {
                t.setSoTimeout(10000);
                t.getOutputStream().write("#L#123456789012345;NA\r\n".getBytes(StandardCharsets.US_ASCII));
                assertEquals("#AL#1", new BufferedReader(new InputStreamReader(t.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                assertEquals("tracker server", ((Map<String, Object>) ListenerNetworksTest.common(l, "wialon", 10).get("details")).get("heard via"));
            }
            assertEquals(1, ((Number) connectors(l).get("tracker-server").get("replies")).intValue());
            // A login without its line end, from a tracker that then closes its side, is still answered.
            try (Socket t = new Socket("127.0.0.1", trackerPort)) {
                t.setSoTimeout(10000);
                t.getOutputStream().write("#L#123456789012345;NA".getBytes(StandardCharsets.US_ASCII));
                t.shutdownOutput();
                assertEquals("#AL#1", new BufferedReader(new InputStreamReader(t.getInputStream(), StandardCharsets.US_ASCII)).readLine());
            }
            assertEquals(2, ((Number) connectors(l).get("tracker-server").get("replies")).intValue());

            heardFrom(l, dir.resolve("can-feed"), "T0CF004008FFFFFF6813FFFFFF\r", reading("j1939", "Engine speed"));
            heardFrom(l, dir.resolve("radio-feed"), "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n",
                    reading("nmea0183", "GGA altitude"));
            heardFrom(l, dir.resolve("serial-feed"), "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n",
                    c -> "nmea0183".equals(c.get("protocol")) && String.valueOf(c).contains(serial.getFileName().toString()));
            heardFrom(l, null, "", reading("mbus", "Volume"));
            heardFrom(l, null, "", reading("mtconnect", "Xpos"));
            Map<String, Object> obd = heardFrom(l, null, "", reading("obd2", "Engine speed"));
            assertEquals("loopback 127.0.0.0/8", obd.get("network"));
            assertEquals("ELM327 WiFi dongle", ((Map<String, Object>) obd.get("details")).get("heard via"));

            // Every connector reports its state; the Bluetooth kinds and a line without a host say why they do nothing.
            List<String> states = new ArrayList<>();
            for (Object o : (List<Object>) ((Map<String, Object>) l.post("/capture/check", "{}")).get("connectors")) {
                Map<String, Object> c = (Map<String, Object>) o;
                states.add(c.get("kind") + " " + c.get("state") + ("not_available".equals(c.get("state")) ? " " + c.get("message") : ""));
            }
            assertEquals(List.of("tracker-server listening", "can connected", "radio-stick connected", "serial found",
                    "serial-over-network connected", "network-session connected", "elm327 connected",
                    "bluetooth-scan not_available Bluetooth listening is only available on Windows",
                    "bluetooth-connect not_available Bluetooth listening is only available on Windows",
                    "serial-over-network not_available the \"host\" of this connector is not given"), states);
            assertEquals(l.get("/capture"), l.get("/connectors"));
        } finally {
            for (Process p : ptys) {
                p.destroy();
                p.waitFor(5, TimeUnit.SECONDS);
            }
            for (ServerSocket s : peers) s.close();
        }
    }
}
