/*
 * Picks Modbus/TCP readings whose device is "<host> unit <n>" and whose address is "<host>:<port>"
 * for the same host. It records each address-and-unit pair so the pair is queued only once while
 * remembered, and runs each query on one daemon worker thread. ask connects through a
 * PrivateNetwork stream when the networks function returns one for the host, and through a plain
 * socket otherwise. exchange then sends identification requests with codes 1 and 2 and merges the
 * objects that come back. A record reaches the sink only when at least one object was gathered.
 */
package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.CommonRecord;
import com.rensavik.bhairava.bbta.listener.protocol.ModbusIdentification;
import com.rensavik.bhairava.bbta.listener.protocol.Protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Asks Modbus/TCP devices seen in readings for their identification objects, once per address and
/// unit, and hands each answer on as one record.
final class ModbusIdentify {
    static final int REMEMBERED = 4096;
    private static final Pattern DEVICE = Pattern.compile("^(.+) unit (\\d{1,3})$");
    private static final Pattern ADDRESS = Pattern.compile("^(.+):(\\d{1,5})$");
    /// Address-and-unit keys already asked; the least recently used drop out past REMEMBERED.
    private final Map<String, Boolean> asked = new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) { return size() > REMEMBERED; }
    };
    private final Consumer<CommonRecord> sink;
    private final int timeoutMs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bbta-modbus-identify");
        t.setDaemon(true);
        return t;
    });
    private int transaction;
    /**
     * Returns null for every host until useNetworks replaces it, so ask falls back to plain
     * sockets; volatile so the worker thread sees the replacement.
     */
    private volatile Function<String, PrivateNetwork> networks = host -> null;

    ModbusIdentify(Consumer<CommonRecord> sink, int timeoutMs) {
        this.sink = sink;
        this.timeoutMs = timeoutMs;
    }

    void consider(List<CommonRecord> records) {
        for (CommonRecord r : records) {
            if (!Protocol.MODBUS_TCP.code.equals(r.protocol) || r.kind != CommonRecord.Kind.READING) continue;
            Matcher m = DEVICE.matcher(r.device);
            Matcher a = ADDRESS.matcher(r.address);
            if (!m.matches() || !a.matches() || !a.group(1).equals(m.group(1))) continue;
            synchronized (asked) {
                if (asked.put(r.address + " unit " + m.group(2), Boolean.TRUE) != null) continue;
            }
            String host = m.group(1);
            int port = Integer.parseInt(a.group(2));
            int unit = Integer.parseInt(m.group(2));
            try {
                worker.submit(() -> ask(host, port, unit));
            } catch (RejectedExecutionException e) {
                // Submission is rejected once stop has shut the worker down, and the rest of the
                // batch is dropped. The key put just before stays in asked.
                return;
            }
        }
    }

    void useNetworks(Function<String, PrivateNetwork> networks) { this.networks = networks; }

    void ask(String host, int port, int unit) {
        Map<Integer, String> all = new TreeMap<>();
        PrivateNetwork v = networks.apply(host);
        if (v != null) {
            try (PrivateNetwork.Stream s = v.connect(host, port, timeoutMs)) {
                // The private stream has no socket timeout, so TimedInput supplies one.
                exchange(new DataInputStream(new TimedInput(s.input(), timeoutMs)), s.output(), unit, all);
            } catch (IOException | RuntimeException e) {
                // Logged only when nothing was gathered, so objects from code 1 are still reported
                // if code 2 fails.
                if (all.isEmpty()) Log.info("Modbus device " + host + ":" + port + " unit " + unit + " gave no identification: " + e.getMessage());
            }
            if (!all.isEmpty())
                sink.accept(ModbusIdentification.record(host, port, unit, all, System.currentTimeMillis()));
            return;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            exchange(new DataInputStream(socket.getInputStream()), socket.getOutputStream(), unit, all);
        } catch (IOException | RuntimeException e) {
            if (all.isEmpty()) Log.info("Modbus device " + host + ":" + port + " unit " + unit + " gave no identification: " + e.getMessage());
        }
        if (!all.isEmpty())
            sink.accept(ModbusIdentification.record(host, port, unit, all, System.currentTimeMillis()));
    }

    /// Waits up to the timeout for bytes to be available before each read, for streams that have no
    /// socket timeout of their own.
    static final class TimedInput extends InputStream {
        private final InputStream in;
        private final int timeoutMs;

        TimedInput(InputStream in, int timeoutMs) { this.in = in; this.timeoutMs = timeoutMs; }

        /**
         * Polls available() every 5 ms and throws SocketTimeoutException once the deadline passes,
         * for example after 2000 ms.
         */
        private void await() throws IOException {
            long until = System.currentTimeMillis() + timeoutMs;
            while (in.available() == 0) {
                if (System.currentTimeMillis() > until) throw new SocketTimeoutException("no answer in time");
                try { Thread.sleep(5); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); throw new IOException("interrupted");
                }
            }
        }

        @Override
        public int read() throws IOException { await(); return in.read(); }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Asks for no more than is available so the read does not block; readFully keeps
            // calling until the frame is filled.
            await(); return in.read(b, off, Math.min(len, in.available()));
        }
    }

    private void exchange(DataInputStream in, OutputStream out, int unit, Map<Integer, String> all) throws IOException {
        for (int code = 1; code <= 2; code++) {
            // Cycles 1 to 32767: from 0 it gives 1, and from 32767 it gives 32767 % 32767 + 1 = 1.
            transaction = transaction % 32767 + 1;
            out.write(ModbusIdentification.request(transaction, unit, code)); out.flush();
            byte[] head = new byte[6]; in.readFully(head);
            // Header bytes 4 and 5 are the big-endian count of bytes that follow, so 0x00 0x1A
            // gives 26.
            int length = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
            // Bounds are checked before allocating; a bad length stops the loop, so code 2 is not
            // asked.
            if (length < 2 || length > 260) break;
            byte[] frame = new byte[6 + length];
            System.arraycopy(head, 0, frame, 0, 6); in.readFully(frame, 6, length);
            Map<Integer, String> objects = ModbusIdentification.objects(frame);
            if (objects != null) all.putAll(objects);
        }
    }

    /**
     * Interrupts a running ask; TimedInput turns the interrupt into an IOException.
     */
    void stop() { worker.shutdownNow(); }
}
