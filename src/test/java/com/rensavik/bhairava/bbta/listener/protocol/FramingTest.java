package com.rensavik.bhairava.bbta.listener.protocol;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The framings the parsers rest on, against known-good frames. */
class FramingTest {

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static int line(String s) {
        byte[] d = ascii(s);
        return CanFrames.line(d, 0, d.length);
    }

    @Test
    void slcanLines() {
        assertEquals(10, line("t1232AABB\r"));
        assertEquals(14, line("t1232AABB1234\r"), "with a timestamp");
        assertEquals(11, line("R0CF004008\r"), "a remote request carries no data");
        assertEquals(0, line("t12"), "begun, not finished");
        assertEquals(0, line("t1232AABB12"), "timestamp not finished");
        assertEquals(-1, line("x1232AABB\r"));
        assertEquals(-1, line("t12G2AABB\r"));
        assertEquals(-1, line("t1239AABB\r"), "DLC above 8");
        assertEquals(-1, line("t1232AABB12\r"), "a timestamp has four digits");
        byte[] two = ascii("\rt1231AA\r");
        assertEquals(8, CanFrames.line(two, 1, two.length));

        Capture frame = CanFrames.fromSerial(ascii("T0CF004008FFFFFF6813FFFFFF\r"), "/dev/ttyACM0", 5);
        assertEquals(0x0CF00400, (int) frame.canId);
        assertTrue(frame.canExtended);
        assertEquals("FFFFFF6813FFFFFF", Bytes.hex(frame.data));
        assertEquals(Link.CAN, frame.link);
        assertEquals(0, CanFrames.fromSerial(ascii("r7DF8\r"), "p", 5).data.length);
        assertNull(CanFrames.fromSerial(ascii("$GPGGA,1\r"), "p", 5));
    }

    @Test
    void canFramesCarriedOverTheNetwork() {
        // Cannelloni: version 2, DATA, sequence, two frames (one extended).
        Capture datagram = Capture.udp(Bytes.unhex("0200070002" + "000007E8" + "02" + "4100"
                + "8CF00400" + "03" + "010203"), "10.0.0.2", 20000, "10.0.0.1", 20000, 1);
        List<Capture> frames = CanFrames.fromNetwork(datagram);
        assertEquals(2, frames.size());
        assertEquals(0x7E8, (int) frames.get(0).canId);
        assertFalse(frames.get(0).canExtended);
        assertEquals(0x0CF00400, (int) frames.get(1).canId);
        assertEquals("10.0.0.2:20000", frames.get(1).sourceHost);
        // A remote request keeps its length code but carries no data bytes.
        List<Capture> request = CanFrames.fromNetwork(Capture.udp(Bytes.unhex("0200070001" + "400007E8" + "08"),
                "10.0.0.2", 20000, "10.0.0.1", 20000, 1));
        assertEquals(0, request.get(0).data.length);
        // Yacht Devices RAW text lines.
        Capture raw = Capture.udp(ascii("17:33:21.107 R 09F80103 32 9B 6C 1F 70 59 83 05\r\n"),
                "10.0.0.3", 1456, "10.0.0.1", 1456, 1);
        assertEquals(0x09F80103, (int) CanFrames.fromNetwork(raw).get(0).canId);
        // Anything else carries no CAN frames.
        assertNull(CanFrames.fromNetwork(Capture.udp(ascii("hello"), "10.0.0.3", 1, "10.0.0.1", 1, 1)));
        assertNull(CanFrames.fromNetwork(Capture.serial(ascii("t1231AA\r"), "p", 1)));
    }

    @Test
    void bacnetOverEthernetFrames() {
        // An 802.3 frame with the BACnet LLC header and a length too short to reach past it carries nothing.
        Capture c = CaptureFrames.ethernet(Bytes.unhex("000000000001000000000002" + "0000828203AA"),
                CaptureFrames.LINK_ETHERNET, 1000);
        assertEquals(0, c.data.length);
    }

    @Test
    void trackerReplies() {
        assertArrayEquals(new byte[] {1}, TrackerAcks.reply(ascii("\0\u000f356307042441013")));
        // GT06 login with serial 1 is answered 78 78 05 01 00 01 D9 DC 0D 0A.
        assertEquals("787805010001D9DC0D0A",
                Bytes.hex(TrackerAcks.reply(Bytes.unhex("78780D01012345678901234500018CDD0D0A"))));
        assertEquals("#AL#1\r\n", new String(TrackerAcks.reply(ascii("#L#123456789012345;NA\r\n")), StandardCharsets.US_ASCII));
        assertEquals("#AB#2\r\n", new String(TrackerAcks.reply(ascii("#B#a;b|c;d\r\n")), StandardCharsets.US_ASCII));
        assertEquals("(012345678901AP05)", new String(TrackerAcks.reply(ascii("(012345678901BP05000012345678901)")),
                StandardCharsets.US_ASCII));
        assertEquals(0, TrackerAcks.reply(ascii("hello\r\n")).length);
        assertEquals(0, TrackerAcks.reply(new byte[0]).length);
    }

    @Test
    void trackerStreamFramer() {
        TrackerAcks.Framer framer = new TrackerAcks.Framer(1024);
        byte[] stream = Bytes.unhex("000F333536333037303432343431303133" + "78780D01012345678901234500018CDD0D0A"
                + Bytes.hex(ascii("#P#\r\n")));
        // Fed in pieces that cut every frame.
        assertTrue(framer.feed(stream, 10).isEmpty());
        List<byte[]> frames = framer.feed(java.util.Arrays.copyOfRange(stream, 10, 30), 20);
        assertEquals(1, frames.size());
        assertEquals(17, frames.get(0).length);
        frames = framer.feed(java.util.Arrays.copyOfRange(stream, 30, stream.length), stream.length - 30);
        assertEquals(2, frames.size());
        assertEquals(18, frames.get(0).length);
        assertEquals("#P#\r\n", new String(frames.get(1), StandardCharsets.US_ASCII));
        assertNull(framer.flush());
        // Unframed bytes wait for the flush; a frame over the limit is too long.
        framer.feed(new byte[] {1, 2, 3}, 3);
        assertEquals(3, framer.flush().length);
        assertFalse(framer.tooLong());
        TrackerAcks.Framer small = new TrackerAcks.Framer(100);
        small.feed(Bytes.unhex("0000000000001000"), 8);
        assertTrue(small.tooLong());
    }

    @Test
    void tcpReassembly() {
        TcpReassembler r = new TcpReassembler();
        // A Modbus message cut, its rest in a later segment.
        byte[] req = Bytes.unhex("000100000006010300000002");
        assertEquals(0, r.feed(Capture.tcp(Bytes.unhex("0002000000060103"), "10.0.0.2", 50000, "10.0.0.1", 502, 1)).size());
        // The other direction has its own stream.
        assertEquals(1, r.feed(Capture.tcp(req, "10.0.0.1", 502, "10.0.0.2", 50000, 2)).size());
        List<Capture> rest = r.feed(Capture.tcp(Bytes.unhex("00000002"), "10.0.0.2", 50000, "10.0.0.1", 502, 3));
        assertEquals("000200000006010300000002", Bytes.hex(rest.get(0).data));
        // A tail too short to show its framing waits for its rest as well.
        assertEquals(1, r.feed(Capture.tcp(Bytes.unhex("000300000006010300000002" + "00040000"), "10.0.0.2", 50003, "10.0.0.1", 502, 7)).size());
        assertEquals("000400000006010300000002", Bytes.hex(r.feed(Capture.tcp(Bytes.unhex("0006010300000002"),
                "10.0.0.2", 50003, "10.0.0.1", 502, 8)).get(0).data));
        // MQTT on its port: the remaining length in 7-bit groups.
        assertEquals(0, r.feed(Capture.tcp(Bytes.unhex("30"), "10.0.0.2", 50002, "10.0.0.1", 1883, 5)).size());
        assertEquals(1, r.feed(Capture.tcp(Bytes.unhex("03000161"), "10.0.0.2", 50002, "10.0.0.1", 1883, 6)).size());
    }
}
