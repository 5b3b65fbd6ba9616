package com.rensavik.bhairava.bbta.app;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The adaptor's traffic, reported as it happens, as server sent events.
 *
 * <p>Each event carries the packet count, the alarm count and the time of the
 * last packet. The stream runs while the session is signed in and the app is
 * not stopping.
 */
public final class PulseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The shortest gap between two pushes of the traffic numbers. */
    private static final long MIN_GAP_MS = 250L;

    /**
     * How long the connection may sit with nothing to tell before a comment
     * is sent to keep it open.
     */
    private static final long KEEP_ALIVE_MS = 20_000L;

    private final transient AppContext app;

    public PulseServlet(AppContext app) {
        this.app = app;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // A refused request gets only the status, before any stream headers are set.
            ApiServlet.guard(app, req, "GET", "/pulse");
        } catch (ApiServlet.Refused r) {
            resp.sendError(r.status);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/event-stream; charset=utf-8");
        resp.setHeader("Cache-Control", "no-store");
        OutputStream out = resp.getOutputStream();
        // Starts at -1 so the first pass sends the current numbers at once, unless the count
        // itself is -1.
        long known = -1;
        try {
            // Checked once per pass, so a sign-out or stop is seen only after the current sleep or
            // wait ends.
            while (app.session.signedIn() && !app.stopping) {
                long packets = app.processor.packets();
                // Only a change in the packet count sends an event; a new alarm with no new packet
                // waits for the next packet.
                if (packets != known) {
                    known = packets;
                    // The three numbers are read one after another, so alarms and at can be from a
                    // moment later than packets.
                    String data = "data: {\"packets\":" + packets
                        + ",\"alarms\":" + app.processor.alarms()
                        + ",\"at\":" + app.processor.lastPacketAt() + "}\n\n";
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // At most four events a second (1000 / 250 ms); packets in the gap fold into
                    // the next event.
                    Thread.sleep(MIN_GAP_MS);
                } else {
                    // nothing new: wait for the traffic, and send a comment when
                    // the wait ran out on its own so the connection stays open
                    long before = System.currentTimeMillis();
                    app.processor.awaitPackets(known, KEEP_ALIVE_MS);
                    // 50 ms of slack counts a wait that returned at, say, 19,960 ms as having run
                    // out.
                    if (!app.stopping && app.processor.packets() == known
                            && System.currentTimeMillis() - before >= KEEP_ALIVE_MS - 50) {
                        // A line starting with ":" is an event-stream comment that the browser
                        // ignores.
                        out.write(":\n\n".getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (IOException closed) {
            // the page went away: the connection is finished
        }
    }
}
