/*
 * STAND-IN for the private-network endpoint program, which is not part of this code base.
 * It offers one network whose hosts live on loopback addresses (default 127.77.0.0/24, the
 * listener leased .200) and really relays over the listener's loopback TCP link: datagrams to and
 * from the lease address, TCP streams to the network's hosts, and the mirror switch (with the
 * mirror on it reports the bytes of the streams it relays as HEARD tcp lines). It never sends to
 * an address outside its loopback subnet. Loopback has no broadcast, so a datagram to the
 * network's broadcast address is sent to each of its other host addresses in turn.
 *
 * Run: java -cp target/bbta-listener.jar stubs/private-endpoint/PrivateEndpoint.java <offers-folder>
 *          [--id ID] [--name NAME] [--subnet 127.X.Y.0/24]
 * It writes <offers-folder>/<id>.offer, prints "PRIVATE-ENDPOINT READY port=N offer=FILE" and
 * removes the offer when it ends. The line format is described in PrivateNetwork's javadoc.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PrivateEndpoint {
    private static final HexFormat HEX = HexFormat.of();
    private static String id = "loopnet";
    private static String name = "Loopback test network";
    private static String subnet = "127.77.0.0/24";
    private static String leaseIp;
    private static String broadcast;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PrivateEndpoint <offers-folder> [--id ID] [--name NAME] [--subnet CIDR]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--id": id = args[++i]; break;
                case "--name": name = args[++i]; break;
                case "--subnet": subnet = args[++i]; break;
                default: System.err.println("unknown option " + args[i]); System.exit(2);
            }
        }
        String base = subnet.substring(0, subnet.lastIndexOf('.') + 1);
        if (!base.startsWith("127.") || !subnet.endsWith(".0/24")) {
            System.err.println("the subnet must be a loopback /24 such as 127.77.0.0/24");
            System.exit(2);
        }
        leaseIp = base + "200";
        broadcast = base + "255";
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        folder.mkdirs();
        File offer = new File(folder, id + ".offer");
        File part = new File(folder, id + ".offer.part");
        Files.writeString(part.toPath(), "id=" + id + "\nname=" + name + "\nsubnet=" + subnet
                + "\nbroadcast=" + broadcast + "\nmirror=true"
                + "\nendpoint=127.0.0.1:" + server.getLocalPort() + "\n", StandardCharsets.UTF_8);
        // Renamed into place so a listener never reads half an offer.
        Files.move(part.toPath(), offer.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Runtime.getRuntime().addShutdownHook(new Thread(offer::delete));
        System.out.println("PRIVATE-ENDPOINT READY port=" + server.getLocalPort() + " offer=" + offer);
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            Thread t = new Thread(() -> new Link(s).run(), "link");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Whether an address is a host of the offered network. */
    static boolean inside(String ip) {
        return ip.startsWith(subnet.substring(0, subnet.lastIndexOf('.') + 1));
    }

    /** One listener's connection. */
    static final class Link {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, DatagramSocket> udp = new ConcurrentHashMap<>();
        final Map<Integer, Socket> streams = new ConcurrentHashMap<>();
        /** Sends from a port the listener does not hear; kept open so the answers come back. */
        DatagramSocket spare;
        volatile boolean mirror;

        Link(Socket socket) {
            this.socket = socket;
            OutputStream o = null;
            try {
                o = socket.getOutputStream();
            } catch (IOException e) {
                // Left null: the first write fails and ends the link.
            }
            this.out = o;
        }

        synchronized void line(String text) {
            try {
                out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | NullPointerException e) {
                close();
            }
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    String[] f = l.split(" ");
                    try {
                        command(f, l);
                    } catch (RuntimeException e) {
                        System.err.println("endpoint: line not understood: " + l + " (" + e + ")");
                    }
                }
            } catch (IOException e) {
                // The listener went away.
            }
            close();
        }

        void command(String[] f, String l) {
            switch (f[0]) {
                case "JOIN":
                    if (id.equals(f[1])) line("LEASE " + leaseIp + " " + subnet + " " + broadcast + " 1 " + name);
                    else line("ERROR JOIN no network " + f[1] + " here");
                    break;
                case "PORTS":
                    ports(f[1]);
                    break;
                case "SEND":
                    send(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f.length > 4 ? HEX.parseHex(f[4]) : new byte[0]);
                    break;
                case "MIRROR":
                    mirror = "1".equals(f[1]);
                    line("OK MIRROR");
                    break;
                case "OPEN":
                    open(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]));
                    break;
                case "DATA": {
                    Socket s = streams.get(Integer.parseInt(f[1]));
                    if (s == null) break;
                    byte[] b = HEX.parseHex(f[2]);
                    try {
                        s.getOutputStream().write(b);
                        if (mirror) heard(s, b, true);
                    } catch (IOException e) {
                        closeStream(Integer.parseInt(f[1]), true);
                    }
                    break;
                }
                case "CLOSE":
                    closeStream(Integer.parseInt(f[1]), false);
                    break;
                default:
                    System.err.println("endpoint: unknown command " + l);
            }
        }

        /** Binds a socket at the lease address for each wanted port and drops the others. */
        synchronized void ports(String list) {
            java.util.Set<Integer> wanted = new java.util.TreeSet<>();
            if (!"-".equals(list)) for (String p : list.split(",")) wanted.add(Integer.parseInt(p));
            for (Integer p : new java.util.ArrayList<>(udp.keySet())) {
                if (!wanted.contains(p)) udp.remove(p).close();
            }
            for (int p : wanted) {
                if (udp.containsKey(p)) continue;
                try {
                    udp.put(p, bound(p));
                } catch (IOException e) {
                    line("ERROR PORTS cannot hear UDP port " + p + ": " + e.getMessage());
                    return;
                }
            }
            line("OK PORTS");
        }

        /**
         * A socket at the lease address that relays what it hears. SO_REUSEADDR lets it share the
         * port with a listener on this PC that binds every address; the kernel hands a datagram
         * for the lease address to this more specific socket.
         */
        DatagramSocket bound(int port) throws IOException {
            DatagramSocket d = new DatagramSocket(null);
            d.setReuseAddress(true);
            d.bind(new InetSocketAddress(leaseIp, port));
            Thread t = new Thread(() -> hear(d, d.getLocalPort()), "udp-" + d.getLocalPort());
            t.setDaemon(true);
            t.start();
            return d;
        }

        void hear(DatagramSocket d, int port) {
            byte[] buf = new byte[65535];
            while (!d.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    d.receive(p);
                } catch (IOException e) {
                    return;
                }
                line("UDP " + p.getAddress().getHostAddress() + " " + p.getPort() + " " + leaseIp + " " + port + " "
                        + HEX.formatHex(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
            }
        }

        void send(int from, String host, int port, byte[] payload) {
            // Only the network's own (loopback) hosts are reachable through it.
            if (!inside(host)) return;
            try {
                DatagramSocket d = udp.get(from);
                if (d == null) {
                    synchronized (this) {
                        if (spare == null) spare = bound(0);
                        d = spare;
                    }
                }
                if (!broadcast.equals(host)) {
                    d.send(new DatagramPacket(payload, payload.length, new InetSocketAddress(host, port)));
                    return;
                }
                String base = subnet.substring(0, subnet.lastIndexOf('.') + 1);
                for (int h = 1; h < 255; h++) {
                    if (!leaseIp.equals(base + h)) {
                        d.send(new DatagramPacket(payload, payload.length, new InetSocketAddress(base + h, port)));
                    }
                }
            } catch (IOException e) {
                System.err.println("endpoint: send to " + host + ":" + port + " failed: " + e.getMessage());
            }
        }

        void open(int n, String host, int port) {
            if (!inside(host)) {
                line("ERROR OPEN " + n + " " + host + " is not on this network");
                return;
            }
            Socket s = new Socket();
            try {
                // The host sees the stream come from the listener's lease address.
                s.bind(new InetSocketAddress(leaseIp, 0));
                s.connect(new InetSocketAddress(host, port), 3000);
            } catch (IOException e) {
                try { s.close(); } catch (IOException x) { /* nothing held */ }
                line("ERROR OPEN " + n + " " + e.getMessage());
                return;
            }
            streams.put(n, s);
            line("OK OPEN " + n);
            Thread t = new Thread(() -> {
                byte[] buf = new byte[16384];
                try (InputStream in = s.getInputStream()) {
                    for (int r; (r = in.read(buf)) > 0; ) {
                        byte[] b = java.util.Arrays.copyOf(buf, r);
                        line("DATA " + n + " " + HEX.formatHex(b));
                        if (mirror) heard(s, b, false);
                    }
                } catch (IOException e) {
                    // Closed from either side.
                }
                closeStream(n, true);
            }, "stream-" + n);
            t.setDaemon(true);
            t.start();
        }

        /** Mirrors stream bytes; {@code out} is listener to host. */
        void heard(Socket s, byte[] b, boolean out) {
            String me = leaseIp + " " + s.getLocalPort();
            String host = s.getInetAddress().getHostAddress() + " " + s.getPort();
            line("HEARD tcp " + (out ? me + " " + host : host + " " + me) + " " + HEX.formatHex(b));
        }

        void closeStream(int n, boolean tell) {
            Socket s = streams.remove(n);
            if (s == null) return;
            try { s.close(); } catch (IOException e) { /* already gone */ }
            if (tell) line("CLOSE " + n);
        }

        void close() {
            try { socket.close(); } catch (IOException e) { /* already gone */ }
            for (DatagramSocket d : udp.values()) d.close();
            udp.clear();
            synchronized (this) {
                if (spare != null) spare.close();
            }
            for (Integer n : new java.util.ArrayList<>(streams.keySet())) closeStream(n, false);
        }
    }
}
