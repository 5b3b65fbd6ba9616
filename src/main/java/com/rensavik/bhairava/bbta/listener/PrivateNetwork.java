package com.rensavik.bhairava.bbta.listener;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One private network the listener has joined: a single loopback TCP connection to the endpoint
 * program that offers it. Through it the listener hears the network's datagrams for its ports,
 * sends datagrams into it, opens streams to its hosts and, where offered, hears the mirror of the
 * network's traffic.
 *
 * <p>The connection carries UTF-8 text lines, fields split by one space, bytes as hex. The
 * listener sends {@code JOIN <id>}, {@code PORTS <p,p,...|->}, {@code SEND <from> <ip> <port> <hex>},
 * {@code MIRROR <1|0>}, {@code OPEN <n> <host> <port>}, {@code DATA <n> <hex>} and
 * {@code CLOSE <n>}. The endpoint answers {@code LEASE <ip> <subnet> <broadcast> <1|0> <name>} to
 * the join, {@code OK <command> [n]} or {@code ERROR <command> [n] <reason>} to PORTS, MIRROR and
 * OPEN, and sends {@code UDP <src> <sport> <dst> <dport> <hex>} for a datagram to the listener,
 * {@code HEARD <udp|tcp> <src> <sport> <dst> <dport> <hex>} for mirrored traffic, and
 * {@code DATA}/{@code CLOSE} for streams.
 */
public final class PrivateNetwork implements Closeable {

    /** How long the endpoint may take to answer PORTS or MIRROR. */
    private static final int ANSWER_MS = 3000;
    private static final HexFormat HEX = HexFormat.of();

    /** What the endpoint lent the listener on joining. */
    public static final class Lease {
        /** The network's id at the endpoint. */
        public final String net;
        /** Its display name; empty when the endpoint gave none. */
        public final String name;
        /** The listener's own address on the network. */
        public final String ip;
        /** The network as CIDR. */
        public final String subnet;
        public final String broadcast;
        /** Whether the endpoint can mirror the network's traffic. */
        public final boolean mirror;

        Lease(String net, String name, String ip, String subnet, String broadcast, boolean mirror) {
            this.net = net;
            this.name = name;
            this.ip = ip;
            this.subnet = subnet;
            this.broadcast = broadcast;
            this.mirror = mirror;
        }
    }

    /** Receives the traffic the endpoint mirrors. */
    public interface Heard {
        /** {@code proto} is "udp" or "tcp". */
        void heard(String proto, String src, int sport, String dst, int dport, byte[] payload);
    }

    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;
    private final Lease lease;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    /** Answers awaited, keyed by the command they answer ("PORTS", "MIRROR", "OPEN 3"). */
    private final Map<String, CompletableFuture<String>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextStream = new AtomicInteger();
    private final Object downLock = new Object();
    private volatile boolean down;
    private volatile boolean closing;
    private volatile Heard heard;
    private volatile PacketSource.Sink datagrams;

    private PrivateNetwork(Socket socket, BufferedReader in, Lease lease) throws IOException {
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
        this.lease = lease;
    }

    /** Joins network {@code id} at the endpoint on host:port and takes its lease. */
    public static PrivateNetwork join(String host, int port, String id, int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            // Bounds the wait for the lease only; afterwards the reader waits as long as the link
            // lives.
            s.setSoTimeout(timeoutMs);
            s.setTcpNoDelay(true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            s.getOutputStream().write(("JOIN " + id + "\n").getBytes(StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) throw new IOException("the endpoint closed the connection");
            if (line.startsWith("ERROR ")) throw new IOException(rest(line, 2));
            String[] f = line.split(" ", 6);
            if (f.length < 5 || !"LEASE".equals(f[0])) throw new IOException("the endpoint's answer was not understood: " + line);
            Lease lease = new Lease(id, f.length > 5 ? f[5] : "", f[1], f[2], f[3], "1".equals(f[4]));
            s.setSoTimeout(0);
            PrivateNetwork n = new PrivateNetwork(s, in, lease);
            Thread t = new Thread(n::read, "bbta-private-link-" + id);
            t.setDaemon(true);
            t.start();
            return n;
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
    }

    public Lease lease() {
        return lease;
    }

    /** True once the connection to the endpoint has ended. */
    public boolean down() {
        return down;
    }

    /** The endpoint's port on this PC; the tunnel's own loopback traffic uses it. */
    public int localEndpointPort() {
        return socket.getPort();
    }

    public void onHeard(Heard h) {
        this.heard = h;
    }

    /** Switches the endpoint's mirror of the network's traffic on or off. */
    public void span(boolean on) throws IOException {
        ask("MIRROR", "MIRROR " + (on ? "1" : "0"), ANSWER_MS);
    }

    /** Opens a TCP stream to a host of the network. */
    public Stream connect(String host, int port, int timeoutMs) throws IOException {
        int n = nextStream.incrementAndGet();
        Stream s = new Stream(n);
        // Registered before the OPEN goes out, so data that follows the answer at once is kept.
        streams.put(n, s);
        try {
            ask("OPEN " + n, "OPEN " + n + " " + host + " " + port, timeoutMs);
        } catch (IOException e) {
            streams.remove(n);
            // A late open at the endpoint is closed again rather than left hanging.
            if (e instanceof SocketTimeoutException) s.close();
            throw e;
        }
        return s;
    }

    /** Where datagrams to the listener's ports go; null drops them. */
    void onDatagram(PacketSource.Sink sink) {
        this.datagrams = sink;
    }

    /** Tells the endpoint which UDP ports to hear at the lease address. */
    void ports(Set<Integer> ports) throws IOException {
        ask("PORTS", "PORTS " + (ports.isEmpty() ? "-" : PortList.format(PortList.sorted(ports))), ANSWER_MS);
    }

    /** Sends one datagram into the network from the lease address and port {@code from}. */
    void send(int from, String host, int port, byte[] payload) throws IOException {
        line("SEND " + from + " " + host + " " + port + " " + HEX.formatHex(payload));
    }

    /** Waits until the link drops or {@code stop} is set, checking stop every quarter second. */
    void await(AtomicBoolean stop) {
        synchronized (downLock) {
            while (!down && !stop.get()) {
                try {
                    downLock.wait(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void close() {
        closing = true;
        try {
            socket.close();
        } catch (IOException e) {
            Log.info("close failed: " + e);
        }
    }

    private synchronized void line(String text) throws IOException {
        if (down) throw new IOException("private network " + lease.net + " is down");
        out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends a command and waits for its OK; an ERROR or silence is an IOException. */
    private void ask(String key, String text, int timeoutMs) throws IOException {
        CompletableFuture<String> answer = new CompletableFuture<>();
        pending.put(key, answer);
        try {
            line(text);
            String a = answer.get(timeoutMs, TimeUnit.MILLISECONDS);
            if (a.startsWith("ERROR ")) throw new IOException(a.substring(6));
        } catch (TimeoutException e) {
            throw new SocketTimeoutException("no answer from the endpoint to " + key);
        } catch (ExecutionException e) {
            throw new IOException(e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        } finally {
            pending.remove(key, answer);
        }
    }

    /** The words of a line from word {@code from} on. */
    private static String rest(String line, int from) {
        String[] f = line.split(" ", from + 1);
        return f.length > from ? f[from] : line;
    }

    /** The reader: hands each line from the endpoint to its place until the link ends. */
    private void read() {
        String why = "the endpoint closed the connection";
        try {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    dispatch(line);
                } catch (RuntimeException e) {
                    Log.info("private network " + lease.net + ": line not understood: " + line);
                }
            }
        } catch (IOException e) {
            why = e.getMessage();
        }
        synchronized (downLock) {
            down = true;
            downLock.notifyAll();
        }
        if (!closing) Log.info("private network " + lease.net + " dropped: " + why);
        try {
            socket.close();
        } catch (IOException e) {
            // Already broken; nothing more to free.
        }
        for (CompletableFuture<String> f : pending.values()) {
            f.completeExceptionally(new IOException("private network " + lease.net + " is down"));
        }
        for (Stream s : new ArrayList<>(streams.values())) s.incoming.end();
        streams.clear();
    }

    private void dispatch(String line) {
        String[] f = line.split(" ");
        switch (f[0]) {
            case "UDP": {
                PacketSource.Sink sink = datagrams;
                if (sink != null) {
                    sink.packet(System.currentTimeMillis(), f[1], Integer.parseInt(f[2]), f[3],
                            Integer.parseInt(f[4]), bytes(f, 5));
                }
                break;
            }
            case "HEARD": {
                Heard h = heard;
                if (h != null) {
                    h.heard(f[1], f[2], Integer.parseInt(f[3]), f[4], Integer.parseInt(f[5]), bytes(f, 6));
                }
                break;
            }
            case "DATA": {
                Stream s = streams.get(Integer.parseInt(f[1]));
                if (s != null) s.incoming.add(bytes(f, 2));
                break;
            }
            case "CLOSE": {
                Stream s = streams.remove(Integer.parseInt(f[1]));
                if (s != null) s.incoming.end();
                break;
            }
            case "OK":
            case "ERROR": {
                // OPEN answers carry the stream number as part of their key.
                String key = "OPEN".equals(f[1]) ? f[1] + " " + f[2] : f[1];
                CompletableFuture<String> answer = pending.get(key);
                if (answer != null) {
                    answer.complete("OK".equals(f[0]) ? "OK" : "ERROR " + rest(line, key.split(" ").length + 1));
                }
                break;
            }
            default:
                // Lines this listener does not know are skipped, so a newer endpoint still works.
                break;
        }
    }

    /** The hex field at {@code i}; an empty payload may leave it out. */
    private static byte[] bytes(String[] f, int i) {
        return f.length > i ? HEX.parseHex(f[i]) : new byte[0];
    }

    /** A TCP stream to a host of the network, carried over the endpoint's link. */
    public final class Stream implements Closeable {
        private final int id;
        private final Incoming incoming = new Incoming();
        private final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (len == 0) return;
                if (incoming.closed) throw new IOException("stream closed");
                line("DATA " + id + " " + HEX.formatHex(b, off, off + len));
            }
        };

        private Stream(int id) {
            this.id = id;
        }

        /** The bytes from the host; {@code available()} tells how many are already here. */
        public InputStream input() {
            return incoming;
        }

        public OutputStream output() {
            return output;
        }

        @Override
        public void close() {
            if (incoming.closed) return;
            incoming.closed = true;
            incoming.end();
            streams.remove(id);
            try {
                line("CLOSE " + id);
            } catch (IOException e) {
                // The link is down, so the endpoint has closed the stream itself.
            }
        }
    }

    /** The bytes a stream has received and not yet read; reads wait for more or the end. */
    private static final class Incoming extends InputStream {
        private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        /** Read position in the first chunk. */
        private int at;
        private int count;
        private boolean ended;
        volatile boolean closed;

        synchronized void add(byte[] b) {
            if (b.length == 0 || ended) return;
            chunks.add(b);
            count += b.length;
            notifyAll();
        }

        synchronized void end() {
            ended = true;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return count;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (count == 0 && !ended) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
            if (count == 0) return -1;
            int done = 0;
            while (done < len && !chunks.isEmpty()) {
                byte[] head = chunks.peek();
                int n = Math.min(len - done, head.length - at);
                System.arraycopy(head, at, b, off + done, n);
                done += n;
                at += n;
                if (at == head.length) {
                    chunks.poll();
                    at = 0;
                }
            }
            count -= done;
            return done;
        }
    }
}
