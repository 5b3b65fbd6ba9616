package com.rensavik.bhairava.bbta.listener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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

    @Test
    void responderAnswersWhoIsAndReadProperty() throws Exception {
        BuildingSimulator.Responder responder = new BuildingSimulator.Responder(BuildingSimulator.loadConfig(null), 1, 0, 4321);
        responder.start(60);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(3000);
            InetAddress lo = InetAddress.getLoopbackAddress();
            byte[] whoIs = Codec.encodePacket(Codec.encodeWhoIs(), false, null);
            socket.send(new DatagramPacket(whoIs, whoIs.length, lo, responder.port()));
            PacketEvent iAm = receive(socket).get(0);
            assertEquals("i-am", iAm.kind());
            assertEquals(4321, ((Number) iAm.get("device")).intValue());

            byte[] read = Codec.encodePacket(Codec.encodeReadProperty(7, 0, 1, 85, null), false, null);
            socket.send(new DatagramPacket(read, read.length, lo, responder.port()));
            PacketEvent ack = receive(socket).get(0);
            assertEquals("read-ack", ack.kind());
        } finally {
            responder.close();
        }
    }

    private static List<PacketEvent> receive(DatagramSocket socket) throws Exception {
        byte[] buffer = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return PacketDecoder.decode(java.util.Arrays.copyOf(buffer, packet.getLength()), "127.0.0.1", packet.getPort(),
                "127.0.0.1", socket.getLocalPort(), 0L, 1L);
    }
}
