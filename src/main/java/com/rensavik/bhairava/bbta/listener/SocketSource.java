package com.rensavik.bhairava.bbta.listener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for UDP datagrams on one or more ports and hands them over.
 *
 * <p>One broadcast-enabled channel per port, bound to the configured address,
 * keeps the receiving port on each packet. The ports can be changed while
 * running through {@link DatagramPort#setPorts}.
 */
public final class SocketSource implements PacketSource, DatagramPort {
    private final InetAddress bindAddress;
    /** The bind address as a client addresses it; null when it binds everything. */
    private final String destinationIp;
    private final Selector selector;
    private final Map<Integer, DatagramChannel> channels = new TreeMap<Integer, DatagramChannel>();

    public SocketSource(final String bind, final Set<Integer> ports) throws IOException {
        bindAddress = InetAddress.getByName(bind);
        // With a wildcard bind the address each packet was sent to is not known, so none is
        // reported.
        destinationIp = bindAddress.isAnyLocalAddress() ? null : bindAddress.getHostAddress();
        selector = Selector.open();
        try {
            setPorts(ports);
        } catch (final IOException e) {
            close();
            throw e;
        }
    }

    /** One bound, non-blocking, broadcast-enabled channel; the caller registers it. */
    private DatagramChannel open(final int port) throws IOException {
        final DatagramChannel channel = DatagramChannel.open();
        try {
            // Broadcast is enabled so datagrams can be sent to broadcast addresses from this
            // channel.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            // A channel must be non-blocking before it can register with a selector; it also makes
            // receive return null when nothing waits.
            channel.configureBlocking(false);
            channel.bind(new InetSocketAddress(bindAddress, port));
            return channel;
        } catch (final IOException e) {
            channel.close();
            // The channel is closed here, so a failed bind does not leave a socket open.
            throw new IOException("cannot listen on UDP port " + port + ": " + e.getMessage());
        }
    }

    public synchronized List<Integer> ports() {
        return new ArrayList<Integer>(channels.keySet());
    }

    public synchronized void setPorts(final Set<Integer> ports) throws IOException {
        // Open the newcomers before closing the leavers, so a bind failure
        // (port taken) can't leave both sides broken.
        final Map<Integer, DatagramChannel> opened = new TreeMap<Integer, DatagramChannel>();
        try {
            for (final int port : ports) {
                if (!channels.containsKey(port)) {
                    final DatagramChannel channel = open(port);
                    // Keyed by the port actually bound, so a request for 0 is stored under its
                    // OS-assigned number.
                    opened.put(((InetSocketAddress) channel.getLocalAddress()).getPort(), channel);
                }
            }
        } catch (final IOException e) {
            for (final DatagramChannel channel : opened.values()) {
                channel.close();
            }
            throw e;
        }
        for (final Iterator<Map.Entry<Integer, DatagramChannel>> it = channels.entrySet().iterator();
             it.hasNext(); ) {
            final Map.Entry<Integer, DatagramChannel> entry = it.next();
            // Channels not in the new set are closed only after every newcomer has bound.
            if (!ports.contains(entry.getKey())) {
                entry.getValue().close(); // cancels its selection key
                it.remove();
            }
        }
        selector.wakeup(); // so a select in progress doesn't hold up registering
        for (final Map.Entry<Integer, DatagramChannel> entry : opened.entrySet()) {
            entry.getValue().register(selector, SelectionKey.OP_READ, entry.getKey());
            channels.put(entry.getKey(), entry.getValue());
        }
    }

    public void run(final PacketSource.Sink sink, final AtomicBoolean stop) throws IOException {
        // Room for the largest possible UDP payload.
        final ByteBuffer buffer = ByteBuffer.allocate(65535);
        while (!stop.get()) {
            try {
                // The 250 ms timeout makes the loop check stop at least that often.
                selector.select(250);
                for (final Iterator<SelectionKey> keys = selector.selectedKeys().iterator(); keys.hasNext(); ) {
                    final SelectionKey key = keys.next();
                    // The key is removed from the selected set so it is reported again only when
                    // ready anew.
                    keys.remove();
                    if (!key.isValid()) {
                        continue; // deselected by a setPorts mid-batch
                    }
                    final DatagramChannel channel = (DatagramChannel) key.channel();
                    // The attachment is the bound port number from setPorts.
                    final Integer port = (Integer) key.attachment();
                    try {
                        for (; ; ) { // drain until the channel has nothing more
                            buffer.clear();
                            final InetSocketAddress from = (InetSocketAddress) channel.receive(buffer);
                            if (from == null) {
                                break;
                            }
                            buffer.flip();
                            final byte[] payload = new byte[buffer.remaining()];
                            buffer.get(payload);
                            sink.packet(System.currentTimeMillis(), from.getAddress().getHostAddress(),
                                    from.getPort(), destinationIp, port, payload);
                        }
                    } catch (final IOException e) {
                        // A mid-read failure on one channel must not end
                        // listening on the others; report it and carry on.
                        if (channel.isOpen()) {
                            Log.info("read on UDP port " + port + " failed: " + e);
                        }
                    }
                }
            } catch (final ClosedSelectorException e) {
                return; // closed by close() to end listening
            }
        }
    }

    public List<String> broadcastAddresses() {
        return null;
    }

    public boolean loopbackOnly() {
        return bindAddress.isLoopbackAddress();
    }

    public synchronized int send(final Integer fromPort, final InetSocketAddress to, final byte[] payload)
            throws IOException {
        if (channels.isEmpty()) {
            setPorts(Collections.singleton(0)); // nothing is listening: bind an ephemeral port
        }
        // An unknown or null fromPort falls back to the lowest bound port, the first key of the
        // sorted map.
        final Integer port = fromPort != null && channels.containsKey(fromPort)
                ? fromPort : channels.keySet().iterator().next();
        channels.get(port).send(ByteBuffer.wrap(payload), to);
        // Returns the port actually used, so the caller learns the ephemeral one.
        return port;
    }

    @Override
    public synchronized void close() {
        for (final DatagramChannel channel : channels.values()) {
            try {
                channel.close();
            } catch (final IOException e) {
                Log.info("close failed: " + e);
            }
        }
        channels.clear();
        try {
            selector.close();
        } catch (final IOException e) {
            Log.info("close failed: " + e);
        }
    }
}
