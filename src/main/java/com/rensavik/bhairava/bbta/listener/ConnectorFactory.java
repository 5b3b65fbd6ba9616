/*
 * Turns one configuration entry, a map of keys to values, into a Connector chosen by its kind
 * string, reading keys through text, need and number. Those helpers throw IllegalArgumentException
 * on a missing or malformed value, and create catches it and returns a NotAvailable that carries
 * the message. Network and Cable hand start and stop to a capture or watch object the service
 * supplies. Stream, Port and Bluetooth extend Loop, which runs session() over and over on one
 * daemon thread, waiting retryMs between rounds; stop() sets a volatile flag and calls close() to
 * wake a blocked read. Bytes read from serial lines go through a SerialFramer, and each frame goes
 * to the service as a CAN frame when CanFrames recognises it, otherwise as a plain serial capture.
 */
package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.BleTpms;
import com.rensavik.bhairava.bbta.listener.protocol.CanFrames;
import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.SerialFramer;
import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes a connector out of a connector's entry in the configuration.
 *
 * A connector's own mistakes in its configuration, or an unknown kind, turn into a connector
 * that says so over {@code status()}, so one connector with a wrong line does not stop the
 * others from being made.
 */
public final class ConnectorFactory {
  /**
   * Only static members are used, so no instance is made.
   */
  private ConnectorFactory() {
  }

  /** Every kind of connector in the configuration. */
  public static final List<String> KINDS = Collections.unmodifiableList(Arrays.asList(
      "network", "network-raw", "serial", "serial-over-network", "network-session",
      "can", "bluetooth-scan", "bluetooth-connect", "bluetooth-serial", "radio-stick",
      "tracker-server", "elm327"));

  /** Makes the connector of one configuration entry, by its {@code kind}. */
  public static Connector create(Map<String, Object> entry, ListenerService service) {
    // An entry without a kind gives "", which falls to the default branch and becomes a
    // NotAvailable with an empty kind.
    String kind = text(entry, "kind", "");
    try {
      switch (kind) {
        case "network":
        case "network-raw":
          return new Network(kind, service);
        case "serial":
          return new Cable(service);
        case "serial-over-network":
          // The port defaults to 0, which Stream's constructor rejects, so an entry without a port
          // becomes a NotAvailable instead of a connector.
          return new Stream(kind, service,
              need(entry, "host"), number(entry, "port", 0), Collections.emptyList());
        case "network-session":
          // Port 23 is the default here; the "send" value, either one string or a list, becomes
          // the lines written right after connecting.
          return new Stream(kind, service,
              need(entry, "host"), number(entry, "port", 23), lines(entry.get("send")));
        case "can":
          // With no port the adapter is found automatically; with no bitrate both 250 and 500
          // kbit/s are tried, otherwise only the configured one.
          if (text(entry, "port", "").isEmpty()) {
            int[] rates = entry.get("bitrate") == null ? new int[]{250, 500}
                : new int[]{number(entry, "bitrate", 250)};
            // Each rate is checked now, with the code thrown away, so an unknown bitrate becomes a
            // NotAvailable at creation instead of an error later on the connector's thread.
            for (int r : rates) {
              bitrateCode(r);
            }
            int speed = number(entry, "speed", 115200);
            return new AutoConnectors.Ports(kind, "USB CAN adapters", service, PortKinds::list,
                port -> new Port("can", service, port, speed, Collections.emptyList(), rates),
                5000);
          }
          // A fixed port gets three commands, C, S with the speed code, and L; for example bitrate
          // 500 gives code 6 and the line "S6", and the default 250 gives "S5".
          return new Port(kind, service, need(entry, "port"), number(entry, "speed", 115200),
              Arrays.asList("C", "S" + bitrateCode(number(entry, "bitrate", 250)), "L"));
        case "bluetooth-serial":
          if (text(entry, "port", "").isEmpty()) {
            int speed = number(entry, "speed", 9600);
            return new AutoConnectors.Ports(kind, "paired Bluetooth serial devices",
                service, PortKinds::list, port -> {
                  Port p = new Port("bluetooth-serial", service, port, speed,
                      Collections.emptyList());
                  // Found Bluetooth serial ports wait a minute between sessions instead of Loop's
                  // 10 seconds.
                  p.retryMs = 60_000;
                  return p;
                }, 5000);
          }
          return new Port(kind, service, need(entry, "port"), number(entry, "speed", 9600),
              Collections.emptyList());
        case "elm327":
          return new AutoConnectors.Elm327(service, text(entry, "host", "192.168.0.10"),
              number(entry, "port", 35000), service::networksNow,
              AutoConnectors.Elm327::windowsWifiNames, 8000);
        case "radio-stick":
          return new Port(kind, service, need(entry, "port"), number(entry, "speed", 115200),
              Collections.emptyList());
        case "tracker-server":
          return new TrackerServer(service);
        case "bluetooth-scan":
          // An empty address puts the Bluetooth connector in scan mode.
          return new Bluetooth(kind, service, "", 0);
        case "bluetooth-connect":
          return new Bluetooth(kind, service,
              need(entry, "address").replace(":", "").toUpperCase(),
              number(entry, "seconds", 30));
        default:
          return new NotAvailable(kind, "", "no connector of this kind in this build");
      }
    } catch (IllegalArgumentException e) {
      // A wrong line of one connector must not take down the start of the others.
      return new NotAvailable(kind, "", e.getMessage());
    }
  }

  // ---------------------------------------------------------------------- helpers

  private static String text(Map<String, Object> entry, String key, String otherwise) {
    // A missing key gives the fallback; any other value is turned to text and trimmed, so a value
    // of only spaces reads as "".
    Object v = entry.get(key);
    return v == null ? otherwise : String.valueOf(v).trim();
  }

  private static String need(Map<String, Object> entry, String key) {
    // Empty counts as missing, so a blank value fails the same way as an absent key.
    String v = text(entry, key, "");
    if (v.isEmpty()) {
      throw new IllegalArgumentException("the \"" + key + "\" of this connector is not given");
    }
    return v;
  }

  private static int number(Map<String, Object> entry, String key, int otherwise) {
    Object v = entry.get(key);
    try {
      // Numbers from the parsed configuration are truncated by intValue, so 115200.0 gives 115200;
      // text is parsed after trimming, and text such as "fast" turns into IllegalArgumentException
      // naming the key.
      return v == null ? otherwise
          : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("the \"" + key + "\" of this connector is not a number");
    }
  }

  /**
   * A list gives one line per element; one non-empty value gives a one-line list; null or an empty
   * string gives an empty list.
   */
  private static List<String> lines(Object v) {
    List<String> out = new ArrayList<>();
    if (v instanceof List) {
      for (Object o : (List<?>) v) {
        out.add(String.valueOf(o));
      }
    } else if (v != null && !String.valueOf(v).isEmpty()) {
      out.add(String.valueOf(v));
    }
    return out;
  }

  /** Speed code of a CAN adapter, to put on the S line; another speed is a configuration error. */
  static int bitrateCode(int kbit) {
    // The position in this table is the code the adapter expects: 10 gives 0, 125 gives 4, 1000
    // gives 8; any other value, such as 33, throws.
    int[] speeds = {10, 20, 50, 100, 125, 250, 500, 800, 1000};
    for (int i = 0; i < speeds.length; i++) {
      if (speeds[i] == kbit) {
        return i;
      }
    }
    throw new IllegalArgumentException(
        "the \"bitrate\" of this connector is not a CAN speed an adapter knows");
  }

  private static Map<String, Object> status(String kind, String name, String state,
      String message) {
    // LinkedHashMap keeps the keys in the order kind, name, state, message, and a null message is
    // stored as "".
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("kind", kind);
    out.put("name", name);
    out.put("state", state);
    out.put("message", message == null ? "" : message);
    return out;
  }

  /** A configured connector this build cannot honour: it does nothing and says so. */
  static final class NotAvailable implements Connector {
    private final String kind;
    private final String name;
    private final String why;

    NotAvailable(String kind, String name, String why) {
      this.kind = kind;
      this.name = name;
      this.why = why;
    }

    @Override
    public String kind() {
      return kind;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public void start() {
      // There is nothing to start.
    }

    @Override
    public void stop() {
    }

    @Override
    public Map<String, Object> status() {
      // The state is always "not_available", with the reason given at creation as the message.
      return ConnectorFactory.status(kind, name, "not_available", why);
    }
  }

  /**
   * Listens on every network interface; {@code network-raw} also switches the service to raw
   * Ethernet capture first.
   */
  static final class Network implements Connector {
    private final String kind;
    private final ListenerService service;
    /**
     * Set by start and read without the lock by stop and status, which each copy it to a local
     * first.
     */
    private RawCapture capture;

    Network(String kind, ListenerService service) {
      this.kind = kind;
      this.service = service;
    }

    @Override
    public String kind() {
      return kind;
    }

    @Override
    public String name() {
      return "every network interface";
    }

    @Override
    public synchronized void start() {
      // Raw Ethernet is switched on before asking for the capture, so the capture is made in that
      // mode.
      if ("network-raw".equals(kind)) {
        service.setRawEthernet(true);
      }
      capture = service.networkCapture();
    }

    @Override
    public void stop() {
      RawCapture c = capture;
      if (c != null) {
        c.stop();
      }
    }

    @Override
    public Map<String, Object> status() {
      RawCapture c = capture;
      // Before start the connector reports "stopped" with no message; afterwards it repeats the
      // capture's own state and message, turned to text.
      Map<String, Object> s = c == null ? new LinkedHashMap<>() : c.status();
      return ConnectorFactory.status(kind, name(), c == null ? "stopped" : String.valueOf(s.get("state")),
          c == null ? "" : String.valueOf(s.get("message")));
    }
  }

  /** Every serial port, watched by {@link SerialWatch}. */
  static final class Cable implements Connector {
    private final ListenerService service;
    /**
     * Null until start; stop and status check for that.
     */
    private SerialWatch watch;

    Cable(ListenerService service) {
      this.service = service;
    }

    @Override
    public String kind() {
      return "serial";
    }

    @Override
    public String name() {
      return "every serial port";
    }

    @Override
    public synchronized void start() {
      watch = service.cableWatch();
    }

    @Override
    public void stop() {
      SerialWatch w = watch;
      if (w != null) {
        w.stop();
      }
    }

    @Override
    public Map<String, Object> status() {
      SerialWatch w = watch;
      // The same status mapping as Network: "stopped" before start, otherwise the watch's own
      // state and message.
      Map<String, Object> s = w == null ? new LinkedHashMap<>() : w.status();
      return ConnectorFactory.status("serial", name(), w == null ? "stopped" : String.valueOf(s.get("state")),
          w == null ? "" : String.valueOf(s.get("message")));
    }
  }

  /**
   * A connector's own listening loop on a daemon thread. A session that ends on its own is
   * started again after {@code retryMs}; {@link #stop()} is final.
   */
  abstract static class Loop implements Connector {
    /**
     * Default wait between sessions, in milliseconds; subclasses and the factory raise it for
     * Bluetooth.
     */
    static final long RETRY_MS = 10_000;

    final String kind;
    final ListenerService service;
    /**
     * Volatile because stop() runs on another thread than the loop that reads it.
     */
    volatile boolean stop;
    volatile String state = "stopped";
    volatile String message = "";
    /**
     * Read afresh on each round, so a value set after construction still applies.
     */
    volatile long retryMs = RETRY_MS;
    private Thread thread;

    Loop(String kind, ListenerService service) {
      this.kind = kind;
      this.service = service;
    }

    @Override
    public String kind() {
      return kind;
    }

    /** Listens for one session; returns (or raises) when the line or the other end lets go. */
    abstract void session() throws IOException;

    /** Closes whatever {@link #session()} has open, to wake it up: {@link #stop()} calls this. */
    void close() {
    }

    @Override
    public synchronized void start() {
      // A second start does nothing, and because the ended thread stays referenced and stop stays
      // true, a stopped connector is never started again.
      if (thread != null) {
        return;
      }
      state = "starting";
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          while (!stop) {
            // The policy is asked on every round; while the connector is switched off, no session
            // runs and the check repeats every second.
            if (!service.policy().connector(kind)) {
              state = "off";
              message = "switched off in the settings (connectors)";
              pause(1000);
              continue;
            }
            try {
              session();
              // A session that returns without being stopped means the far side ended it.
              message = stop ? "" : "the other end closed the connection";
            } catch (IOException | RuntimeException | LinkageError e) {
              message = String.valueOf(e.getMessage() == null ? (Object) e : e.getMessage());
            }
            // The resources of each session are released before waiting, so a retry opens them
            // fresh.
            close();
            // A session that set "not_available" ends the loop for good; no retry can help it.
            if (stop || "not_available".equals(state)) {
              break;
            }
            // "no_device" and "needs_driver" are kept through the wait, so status still tells why
            // nothing is heard.
            if (!"no_device".equals(state) && !"needs_driver".equals(state)) {
              state = "waiting";
            }
            long until = System.currentTimeMillis() + retryMs;
            // Sleeping in 100 ms steps lets stop() be noticed within about a tenth of a second; an
            // interrupt ends the thread at once without setting "stopped".
            while (!stop && System.currentTimeMillis() < until) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                return;
              }
            }
          }
          // A final "not_available" is kept so its reason stays visible.
          if (!"not_available".equals(state)) {
            state = "stopped";
          }
        }
      }, "bbta-connector-" + kind);
      // Daemon, so a running connector does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
    }

    void pause(long ms) {
      long until = System.currentTimeMillis() + ms;
      while (!stop && System.currentTimeMillis() < until) {
        try {
          // Short pauses sleep only their own length; an interrupt restores the flag and returns
          // early.
          Thread.sleep(Math.min(100, ms));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    @Override
    public void stop() {
      // The flag is set before close(), so a session woken by its closed socket, port or process
      // sees stop and the loop breaks.
      stop = true;
      close();
    }

    @Override
    public Map<String, Object> status() {
      return ConnectorFactory.status(kind, name(), state, message);
    }

    /** Frames what a serial source read and emits each frame, as a CAN frame when it is one. */
    void serial(SerialFramer framer, byte[] buffer, int n, String line) {
      // With bytes the framer is fed; with none, from a timeout or end of input, gap() releases
      // frames that silence has ended, and only then are leftover unclaimed bytes taken as a frame
      // too; the copy makes the list safe to add to.
      List<byte[]> frames = new ArrayList<>(n > 0 ? framer.feed(buffer, n) : framer.gap());
      byte[] unclaimed = n > 0 ? null : framer.unclaimed();
      if (unclaimed != null) {
        frames.add(unclaimed);
      }
      for (byte[] frame : frames) {
        // Each frame is tried as a CAN frame first and falls back to a plain serial capture when
        // that returns null.
        Capture capture = CanFrames.fromSerial(frame, line, System.currentTimeMillis());
        emit(capture != null ? capture : Capture.serial(frame, line, System.currentTimeMillis()));
      }
    }

    void emit(Capture capture) {
      service.emitCommon(capture);
    }

  }

  /**
   * A TCP line: a serial gateway on a socket, or a {@code network-session} that sends its
   * greeting lines and then passes on what it hears as TCP captures. Optional poll commands are
   * sent in turn, each after a {@code '>'} prompt or a timeout.
   */
  static final class Stream extends Loop {
    /**
     * With no '>' prompt heard, the next poll command goes out after 2.5 seconds.
     */
    static final long POLL_TIMEOUT_MS = 2500;

    private final String host;
    private final int port;
    private final List<String> send;
    private final List<String> poll;
    /**
     * Volatile so close() on the stopping thread sees the socket the session made.
     */
    private volatile Socket socket;
    // When a label is set, emit(...) sends the captures of this line under it and via;
    // otherwise as a plain connector.
    volatile String label;
    volatile String via;

    Stream(String kind, ListenerService service, String host, int port, List<String> send) {
      this(kind, service, host, port, send, Collections.emptyList());
    }

    Stream(String kind, ListenerService service, String host, int port, List<String> send,
        List<String> poll) {
      super(kind, service);
      // Port 0, the default for serial-over-network, and values beyond 65535 are both reported as
      // not given.
      if (port <= 0 || port > 65535) {
        throw new IllegalArgumentException("the \"port\" of this connector is not given");
      }
      this.host = host;
      this.port = port;
      this.send = send;
      this.poll = poll;
    }

    @Override
    public String name() {
      return host + ":" + port;
    }

    @Override
    void emit(Capture capture) {
      // The label is read once so the null check and the call use the same value.
      String l = label;
      if (l != null) {
        service.emitCommon(capture, l, via);
      } else {
        super.emit(capture);
      }
    }

    @Override
    void session() throws IOException {
      Socket s = new Socket();
      // Stored before connecting, so a stop during the 5 second connect can close it and end the
      // wait.
      socket = s;
      s.connect(new InetSocketAddress(host, port), 5000);
      String address = s.getInetAddress().getHostAddress();
      // Paired with stopLeavingToConnector in close(), keyed by the same address and port.
      service.leaveToConnector(address + ":" + port);
      // A short read timeout makes read return often with n set to 0, so polling, framer gaps and
      // stop are handled even on a quiet line.
      s.setSoTimeout("network-session".equals(kind) ? 200 : 30);
      OutputStream out = s.getOutputStream();
      for (String line : send) {
        // Lines end with CR alone for kind elm327 and CRLF otherwise, with a 600 or 300 ms wait
        // after each.
        out.write((line + ("elm327".equals(kind) ? "\r" : "\r\n")).getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
          Thread.sleep("elm327".equals(kind) ? 600 : 300);
        } catch (InterruptedException e) {
          // An interrupt during the greeting ends the session before it is marked connected.
          return;
        }
      }
      state = "connected";
      message = "";
      InputStream in = s.getInputStream();
      SerialFramer framer = new SerialFramer();
      byte[] buffer = new byte[4096];
      // next walks the poll list round-robin; sentAt of 0 and ready of true let the first poll go
      // out on the first pass.
      int next = 0;
      long sentAt = 0;
      boolean ready = true;

      while (!stop) {
        int n;
        try {
          n = in.read(buffer);
          if (n < 0) {
            // The gateway closed: what the framer still holds goes out as at a gap.
            if (!"network-session".equals(kind)) serial(framer, buffer, 0, name());
            return;
          }
        } catch (SocketTimeoutException e) {
          n = 0;
        }
        for (int i = 0; i < n; i++) {
          // Any '>' anywhere in this read marks the prompt as seen.
          ready |= buffer[i] == '>';
        }
        long now = System.currentTimeMillis();
        // For polls ["010C", "010D"], the first goes out at once, then each next one after a
        // prompt once 300 ms have passed, or after 2.5 s with no prompt; next % size wraps back to
        // the first.
        if (!poll.isEmpty() && (ready || now - sentAt > POLL_TIMEOUT_MS)
            && now - sentAt >= 300) {
          out.write((poll.get(next % poll.size()) + "\r").getBytes(StandardCharsets.US_ASCII));
          out.flush();
          next++;
          sentAt = now;
          ready = false;
        }
        if ("network-session".equals(kind)) {
          if (n > 0) {
            // Only the n bytes read are copied, with the far and local endpoints, and no framing
            // is done.
            service.emitCommon(Capture.tcp(Arrays.copyOf(buffer, n),
                address, port, s.getLocalAddress().getHostAddress(),
                s.getLocalPort(), System.currentTimeMillis()));
          }
        } else {
          // Called on every pass, so a timeout with n of 0 acts as a gap for the framer.
          serial(framer, buffer, n, name());
        }
      }
    }

    @Override
    void close() {
      // Runs both on stop and after every session; a socket that never connected has no address,
      // so nothing is undone for it.
      Socket s = socket;
      if (s != null) {
        // Undoes session()'s leaveToConnector, so the endpoint's traffic is decoded again once this line is closed.
        if (s.getInetAddress() != null) service.stopLeavingToConnector(s.getInetAddress().getHostAddress() + ":" + port);
        try {
          s.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * A serial port. A CAN adapter is first sent its commands (close, speed, listen), or tried at
   * each of its bitrates in turn until one is heard; then the port is read like a cable.
   */
  static final class Port extends Loop {
    /**
     * How long each bitrate is listened to, in milliseconds, before the next is tried.
     */
    static final long DWELL_MS = 8000;

    private final String port;
    private final int speed;
    private final List<String> commands;
    private final int[] bitrates;
    /**
     * Volatile so close() on the stopping thread sees the port the session opened.
     */
    private volatile SerialPort open;

    Port(String kind, ListenerService service, String port, int speed, List<String> commands) {
      this(kind, service, port, speed, commands, new int[0]);
    }

    /** A serial port and the speeds its bus answers at; the connector camps on whichever one talks. */
    Port(String kind, ListenerService service, String port, int speed, List<String> commands,
        int[] bitrates) {
      super(kind, service);
      this.port = port;
      this.speed = speed;
      this.commands = commands;
      this.bitrates = bitrates;
    }

    @Override
    public String name() {
      return port + " at " + speed;
    }

    private void say(SerialPort p, String command) {
      // Each command goes out as ASCII ended by a carriage return.
      byte[] b = (command + "\r").getBytes(StandardCharsets.US_ASCII);
      p.writeBytes(b, b.length);
    }

    @Override
    void session() throws IOException {
      SerialPort p = SerialPort.getCommPort(port);
      // 8 data bits, 1 stop bit, no parity; semi-blocking reads return after 30 ms with nothing,
      // which reaches serial() as a gap.
      p.setComPortParameters(speed, 8, 1, SerialPort.NO_PARITY);
      p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 30, 0);
      // A port that cannot be opened ends this round with an IOException, and Loop retries after
      // retryMs.
      if (!p.openPort()) {
        throw new IOException("port " + port + " is in use or cannot be opened");
      }
      open = p;
      SerialFramer framer = new SerialFramer();
      byte[] buffer = new byte[512];

      if (bitrates.length > 0) {
        boolean heard = false;
        // Rates cycle by i % length: with {250, 500} the bus is heard at 250 for 8 s, then 500,
        // then 250 again, until a dwell in which any byte arrives; that dwell still runs to its
        // end.
        for (int i = 0; !stop && p.isOpen() && !heard; i++) {
          int rate = bitrates[i % bitrates.length];
          say(p, "C");
          say(p, "S" + bitrateCode(rate));
          say(p, "L");
          state = "listening";
          message = "listening to the CAN bus at " + rate + " kbit/s";
          long until = System.currentTimeMillis() + DWELL_MS;
          while (!stop && p.isOpen() && System.currentTimeMillis() < until) {
            int n = p.readBytes(buffer, buffer.length);
            // A negative result from readBytes is treated as nothing read.
            serial(framer, buffer, Math.max(0, n), port);
            if (n > 0) {
              heard = true;
            }
          }
        }
      } else {
        // Fixed commands are sent once per session, with no check of an answer.
        for (String command : commands) {
          say(p, command);
        }
        state = "connected";
        message = "";
      }

      // The state set above stays as it is: "listening" after a bitrate hunt, "connected"
      // otherwise.
      while (!stop && p.isOpen()) {
        int n = p.readBytes(buffer, buffer.length);
        serial(framer, buffer, Math.max(0, n), port);
      }
    }

    @Override
    void close() {
      SerialPort p = open;
      if (p != null) {
        // Only an adapter with bitrates to hunt is sent C before its port closes.
        if (bitrates.length > 0 && p.isOpen()) {
          say(p, "C");
        }
        p.closePort();
      }
    }
  }

  /**
   * Bluetooth through a helper program bundled for Windows, which prints advertisements,
   * GATT values and its state one line each.
   */
  static final class Bluetooth extends Loop {
    private static final String RESOURCE =
        "/com/rensavik/bhairava/bbta/listener/sensebt.exe";

    private final String address;
    private final int seconds;
    private volatile Process process;
    /**
     * Counted over the connector's whole life, across sessions, and shown only in scan mode.
     */
    private final AtomicLong advertisements = new AtomicLong();
    private final AtomicLong tpmsDecoded = new AtomicLong();
    // Helpers still running when the JVM exits are killed.
    private static final Set<Process> HELPERS = ConcurrentHashMap.newKeySet();

    static {
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        for (Process p : HELPERS) {
          p.destroyForcibly();
        }
      }, "bbta-bluetooth-helpers"));
    }

    Bluetooth(String kind, ListenerService service, String address, int seconds) {
      super(kind, service);
      this.address = address;
      this.seconds = seconds;
      // Bluetooth waits 30 seconds between sessions.
      this.retryMs = 30_000;
    }

    @Override
    public Map<String, Object> status() {
      Map<String, Object> out = super.status();
      if (address.isEmpty()) {
        out.put("advertisements_heard", advertisements.get());
        out.put("tpms_decoded", tpmsDecoded.get());
      }
      return out;
    }

    @Override
    public String name() {
      return address.isEmpty() ? "this PC's Bluetooth radio"
          : "Bluetooth device " + address;
    }

    private File helper() throws IOException {
      // Any os.name containing "win", in any case, counts as Windows.
      if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
        throw new IOException("Bluetooth listening is only available on Windows");
      }
      try (InputStream in = ConnectorFactory.class.getResourceAsStream(RESOURCE)) {
        if (in == null) {
          throw new IOException("the Bluetooth helper is not part of this build");
        }
        // Without a state directory the helper goes under bin in the current directory.
        File dir = new File(service.stateDir() == null ? new File(".") : service.stateDir(), "bin");
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new IOException("the Bluetooth helper could not be put in " + dir);
        }
        File exe = new File(dir, "sensebt.exe");
        // The helper is written again when it is missing or its size differs from the one in
        // the jar.
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The whole resource is read into memory so its size can be compared with the file on
        // disk.
        for (int n; (n = in.read(b)) > 0; ) {
          all.write(b, 0, n);
        }
        if (!exe.isFile() || exe.length() != all.size()) {
          java.nio.file.Files.write(exe.toPath(), all.toByteArray());
        }
        return exe;
      }
    }

    @Override
    void session() throws IOException {
      File exe;
      try {
        exe = helper();
      } catch (IOException e) {
        // This OS or jar cannot ever provide the helper: the message travels, and nothing retries.
        state = "not_available";
        throw e;
      }
      List<String> command = new ArrayList<>(Arrays.asList(exe.getAbsolutePath()));
      // Arguments are "watch" in scan mode, or "connect", the address and the seconds.
      command.addAll(address.isEmpty()
          ? Arrays.asList("watch")
          : Arrays.asList("connect", address, String.valueOf(seconds)));
      // The error stream is merged, so the helper's messages are parsed by heard() too; its input
      // is closed at once, as nothing is sent to it.
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      process = p;
      HELPERS.add(p);
      p.getOutputStream().close();
      try (java.io.BufferedReader reader = new java.io.BufferedReader(
          new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        // Reading ends on stop or when the helper exits; the finally block unregisters and ends
        // the process either way.
        while (!stop && (line = reader.readLine()) != null) {
          heard(line.trim());
        }
      } finally {
        HELPERS.remove(p);
        p.destroy();
      }
    }

    void heard(String line) {
      // Fields are split on single spaces, so ADV lines need exactly four fields and GATT lines
      // exactly five; any other line is ignored unless it starts with "STATE ".
      String[] f = line.split(" ");
      long now = System.currentTimeMillis();
      if (f.length == 4 && "ADV".equals(f[0])) {
        state = "listening";
        byte[] advertisement = Codec.unhex(f[3]);
        advertisements.incrementAndGet();
        // The advertisement is emitted whether or not it is read as TPMS; only the counter depends
        // on it.
        if (BleTpms.reads(advertisement, mac(f[1]))) {
          tpmsDecoded.incrementAndGet();
        }
        service.emitCommon(Capture.ble(advertisement, mac(f[1]), now));
      } else if (f.length == 5 && "GATT".equals(f[0])) {
        state = "connected";
        service.emitCommon(Capture.gatt(Codec.unhex(f[4]), mac(f[1]), f[2], f[3], now));
      } else if (line.startsWith("STATE ")) {
        // "waiting" keeps its reason: an operator needs to know why nothing is heard.
        String text = line.substring(6);
        // "watching" and "connected" are tested before the error words, so a line starting with
        // either counts as healthy whatever follows.
        if (text.startsWith("watching")) {
          state = "listening";
          message = "";
        } else if (text.startsWith("connected")) {
          state = "connected";
          message = "";
        } else if (text.contains("RadioNotAvailable") || text.contains("TransportNotSupported")) {
          state = "no_device";
          message = "this PC has no Bluetooth radio that can listen (" + text + ")";
        } else if (text.contains("DisabledByUser") || text.contains("DisabledByPolicy")) {
          state = "waiting";
          message = "Bluetooth is switched off on this PC (" + text + ")";
        } else if (text.startsWith("failed")) {
          state = "needs_driver";
          message = "the Windows Bluetooth component could not be started (" + text + ")";
        } else {
          state = "waiting";
          message = text;
        }
      }
    }

    static String mac(String twelve) {
      StringBuilder s = new StringBuilder();
      // Pairs are joined by colons and uppercased: "aabbccddeeff" gives "AA:BB:CC:DD:EE:FF"; an
      // odd last character is dropped, so "abc" gives "AB".
      for (int i = 0; i + 1 < twelve.length(); i += 2) {
        s.append(i == 0 ? "" : ":").append(twelve, i, i + 2);
      }
      return s.toString().toUpperCase();
    }

    @Override
    void close() {
      Process p = process;
      if (p != null) {
        // Ending the helper ends its output, so readLine returns null and the session returns.
        p.destroy();
      }
    }
  }

}
