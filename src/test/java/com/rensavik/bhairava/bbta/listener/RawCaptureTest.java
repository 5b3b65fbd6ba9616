package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.CaptureFrames;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class RawCaptureTest {

    @Test
    void capturesADatagramOnLoopbackOnce() throws Exception {
        String marker = "bbta-raw-" + System.nanoTime() + "-";
        LinkedBlockingQueue<Capture> heard = new LinkedBlockingQueue<>();
        RawCapture capture = RawCapture.standard((frame, linkType, at) -> {
            Capture c = CaptureFrames.fromFrame(frame, linkType, at);
            if (c != null && new String(c.data, StandardCharsets.US_ASCII).startsWith(marker)) heard.add(c);
        });
        capture.loopback(true);
        capture.start();
        try {
            assumeTrue("capturing".equals(capture.status().get("state")),
                    "libpcap cannot capture on lo here: " + capture.status().get("message"));
            try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                 DatagramSocket sender = new DatagramSocket()) {
                // The readers may still be settling in: send numbered datagrams until one is seen.
                Capture c = null;
                for (int i = 0; i < 10 && c == null; i++) {
                    byte[] data = (marker + i).getBytes(StandardCharsets.US_ASCII);
                    sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                            receiver.getLocalPort()));
                    c = heard.poll(500, TimeUnit.MILLISECONDS);
                }
                assertNotNull(c, "the datagram was not captured");
                assertEquals(receiver.getLocalPort(), c.destinationPort);
                assertEquals("127.0.0.1", c.destinationHost);
                // Each datagram arrives once, never as a copy.
                for (Capture more; (more = heard.poll(500, TimeUnit.MILLISECONDS)) != null; )
                    assertNotEquals(new String(c.data, StandardCharsets.US_ASCII),
                            new String(more.data, StandardCharsets.US_ASCII));
            }
        } finally {
            capture.stop();
        }
        assertEquals("stopped", capture.status().get("state"));
    }
}
