/*
 * Carries Ethernet frames over TCP, each message being a 4-byte length followed by that many frame
 * bytes. Without -c it runs a learning switch: it accepts connections, maps each source MAC to the
 * connection it came from, and forwards or floods frames from one send thread. With -c it connects
 * as a client and feeds either a TAP device (-d) or, with -b, a pair of connections to two
 * servers. Frame buffers are taken from a pool and offered back once handled. Clients reconnect by
 * themselves when their reader ends.
 */
package com.daltavia.vpn.impl;

import com.daltavia.vpn.Device;
import com.daltavia.vpn.Ethernet.MAC;
import com.daltavia.vpn.Ethernet.Port;
import com.daltavia.vpn.Ethernet.PortMode;
import com.daltavia.vpn.Ethernet.Stat;
import com.daltavia.vpn.Ethernet.SwitchPort;
import com.daltavia.vpn.impl.dev.LOTerminal;
import com.daltavia.vpn.impl.dev.TAPTerminal;
import com.daltavia.vpn.impl.dev.Terminal.Connection;
import com.daltavia.vpn.impl.dev.Terminal.DevQueue;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

public class TCPDevice implements Device {

    private class Switch {
        private final DevQueue<ByteBuffer> cache;

        /**
         * One learned MAC on one connection; trunk ports carry a null MAC. Several TCPPorts can
         * share one channel, so closing any of them closes the connection for all.
         */
        class TCPPort extends SwitchPort<SocketChannel> {
            TCPPort(SocketChannel port, SocketAddress addr, MAC mac) {
                super(port, addr, mac, TCPDevice.this);
            }

            @Override
            public void close() {
                if (isAlive()) {
                    closeQuietly(port);
                }
                super.close();
            }

            @Override
            protected void doCloseImpl() {
                // Removes only entries pointing at this exact object, so a MAC already taken over
                // by a newer port is left alone.
                if (ports.entrySet().removeIf(e -> e.getValue() == this) && mac != null) {
                    logger.debug("Remove port " + this);
                }
            }

            @Override
            protected void doSendImpl(ByteBuffer frame) throws IOException {
                // A write may be partial, so it loops until the whole message, length prefix
                // included, is out.
                while (frame.hasRemaining()) {
                    port.write(frame);
                }
            }

            @Override
            public TCPPort drop(ByteBuffer frame) {
                super.drop(frame);
                cache.offer(frame);
                return this;
            }

            @Override
            public Stat getStat() {
                return stat;
            }

            @Override
            public boolean isAlive() {
                return port.isOpen();
            }
        }

        private final ConcurrentHashMap<MAC, TCPPort> ports = new ConcurrentHashMap<>();
        private final DevQueue<Runnable> send;
        private final ServerSocketChannel ssc;
        private final Stat stat = new Stat();
        private final ConcurrentHashMap<SocketAddress, TCPPort> trunks = new ConcurrentHashMap<>();

        /**
         * The server socket is bound before any thread starts, so a bind failure throws out of the
         * constructor.
         */
        Switch(URI server, int queue) throws IOException {
            send = DevQueue.createTaskQueue(queue);
            // Room for the 4-byte length prefix in front of the largest accepted payload.
            cache = DevQueue.createBufferQueue(queue, TAPTerminal.MAX_FRAME_LENGTH + Integer.BYTES);

            final SocketAddress addr = new InetSocketAddress(server.getHost(), server.getPort());
            ssc = ServerSocketChannel.open().bind(addr);
            stat.extra = () -> {
                ArrayList<String> r = new ArrayList<>();
                ports.forEach((k, v) -> r.add("Port " + v));
                return r;
            };

            // Accept loop: each connection becomes a trunk keyed by remote address, which receives
            // every flood, plus a reader thread. An exception ends the loop and closes the server
            // socket, which turns the device's isAlive false so that Main builds a new switch.
            Thread.startVirtualThread(() -> {
                logger.info("Switch Running at tcp:/" + addr);
                try {
                    while (true) {
                        final SocketChannel channel = ssc.accept();
                        final SocketAddress rsd = channel.getRemoteAddress();
                        trunks.putIfAbsent(rsd, new TCPPort(channel, rsd, null) {
                            @Override
                            public void close() {
                                trunks.remove(rsd);
                                super.close();
                            }
                        });
                        start(channel, new AtomicBoolean(true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(ssc);
                }
            });

            // A single consumer runs every forwarding task in order. All port writes therefore
            // happen on this thread, and frames from one sender keep their order.
            Thread.startVirtualThread(() -> {
                while (true) {
                    send.take().run();
                }
            });
        }

        void onMessage(final SocketChannel port, final SocketAddress addr, final ByteBuffer frame) throws Exception {
            // Too short to hold the header, so the buffer goes straight back to the pool. A
            // zero-length message lands here too.
            if (frame.remaining() < TAPTerminal.MIN_FRAME_LENGTH) {
                cache.offer(frame);
                return;
            }

            // frame is positioned just past the length prefix, so these reads take the destination
            // MAC, then the source MAC, then the EtherType.
            final MAC dest = new MAC(frame);
            final MAC src = new MAC(frame);
            TCPPort current = new TCPPort(port, addr, src);
            final TCPPort previous = this.ports.putIfAbsent(src, current);
            // 0x8100 marks an 802.1Q tag, and the low 12 bits of the next short are the VLAN ID:
            // tag 0x200A gives VLAN 10.
            final boolean vlan = frame.getShort() == (short) 0x8100;
            if (vlan) {
                current.vlan = frame.getShort() & 0xFFF;
                current.mode = PortMode.VLAN;
            }

            // Learning: a new MAC adds a port. The same MAC on the same channel updates its VLAN,
            // or goes back to HYBRID when an untagged frame arrives. The same MAC on another
            // channel replaces the old port and keeps its VLAN and mode if the new frame is
            // untagged.
            if (previous == null) {
                logger.debug("Add port " + current);
            } else if (previous.port.equals(current.port)) {
                if (vlan) {
                    if (previous.vlan != current.vlan) {
                        previous.vlan = current.vlan;
                        logger.debug("Update port " + previous);
                    }
                } else if (previous.mode != PortMode.HYBRID) {
                    previous.mode = PortMode.HYBRID;
                    logger.debug("Update port " + previous);
                }
                current = previous;
            } else {
                if (previous.vlan != 0 && current.vlan == 0) {
                    current.vlan = previous.vlan;
                    current.mode = previous.mode;
                }
                logger.debug("Replace port " + previous + " with " + current);
                ports.replace(src, current);
                previous.doCloseImpl();
            }

            // Rewinding to 0 puts the length prefix back in front, so forwarded bytes are already
            // framed for the receiving reader.
            frame.rewind();
            final int vlanId = current.vlan;
            // The task may drain or recycle frame before received() runs, so that counts a view.
            final ByteBuffer view = frame.duplicate();
            if (send.offer(() -> {
                // check the destination port
                Function<TCPPort, Boolean> different = p -> {
                    // A target qualifies when it is on another channel and, for a tagged frame,
                    // has the same VLAN ID, or for an untagged frame is in HYBRID mode. For
                    // example, a VLAN 10 frame skips a port whose vlan is 0.
                    return !(vlan && p.vlan != vlanId ||
                            !vlan && p.mode != PortMode.HYBRID) &&
                            !p.port.equals(port);
                };
                final TCPPort next = this.ports.get(dest);
                // Unknown destination floods. slice() gives each port its own position over the
                // same bytes, and the address set sends at most one copy per remote address, so a
                // channel with several learned MACs and its trunk get one copy.
                if (next == null) {
                    final HashSet<SocketAddress> set = new HashSet<>();
                    this.ports.values().forEach(p -> {
                        if (different.apply(p) && set.add(p.addr)) {
                            p.send(frame.slice());
                        }
                    });
                    this.trunks.values().forEach(p -> {
                        if (!p.port.equals(port) && set.add(p.addr)) {
                            p.send(frame.slice());
                        }
                    });
                } else if (different.apply(next)) {
                    next.send(frame);
                }

                // Offered back only after every send in this task has written it, so the buffer is
                // not reused while in flight.
                cache.offer(frame);
            })) {
                current.received(view);
            } else {
                // A full task queue drops the frame; the count includes the 4-byte prefix, since
                // frame was rewound.
                current.drop(frame);
            }
        }

        /**
         * Per-connection reader: each message is read into one pooled buffer and handed to
         * onMessage positioned after the prefix. End of stream returns the buffer and stops. Any
         * exit clears alive and closes the channel.
         */
        void start(final SocketChannel channel, final AtomicBoolean alive) throws IOException {
            final SocketAddress addr = setup(channel).getRemoteAddress();
            Thread.startVirtualThread(() -> {
                try {
                    while (alive.get()) {
                        ByteBuffer frame = cache.get().clear();

                        frame.limit(Integer.BYTES);
                        while (frame.hasRemaining()) {
                            if (!channel.isOpen() || channel.read(frame) == -1) {
                                cache.offer(frame);
                                return;
                            }
                        }

                        // For example, a 60-byte frame arrives with prefix 60, so the limit
                        // becomes 64 and the message fills positions 0 to 63.
                        int len = frame.flip().getInt();
                        // A longer frame could not fit the pool's buffers. A bad length ends
                        // the connection.
                        if (len > TAPTerminal.MAX_FRAME_LENGTH || len < 0) {
                            cache.offer(frame);
                            throw new Exception("Bad length " + len);
                        }

                        frame.limit(len + Integer.BYTES);
                        while (frame.hasRemaining()) {
                            if (channel.read(frame) == -1) {
                                cache.offer(frame);
                                return;
                            }
                        }

                        onMessage(channel, addr, frame.flip().position(Integer.BYTES));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    alive.set(false);
                    closeQuietly(channel);
                }
            });
        }
    }

    /**
     * Client side of one server connection: a writer drains conn.tx to the socket, and a reader
     * fills pooled buffers into conn.rx. The constructor blocks until the first connection
     * succeeds.
     */
    private class Terminal {
        private final DevQueue<ByteBuffer> cache;
        private final Connection conn;
        private final Stat stat;

        Terminal(URI server, Stat stat, Connection conn, DevQueue<ByteBuffer> cache) throws IOException {
            this.conn = conn;
            this.stat = stat;
            this.cache = cache;
            start(server);
        }

        /**
         * Retries every second until a connection succeeds, so it never returns null and can block
         * indefinitely. A failed channel is closed before the next try.
         */
        SocketChannel reconnect(URI server) {
            logger.info("Connecting {}", server);
            while (true) {
                SocketChannel channel = null;
                try {
                    channel = setup(SocketChannel.open());
                    channel.connect(new InetSocketAddress(server.getHost(), server.getPort()));
                    logger.info("Local-Endpoint tcp:/" + channel.getLocalAddress());
                    return channel;
                } catch (IOException | UnresolvedAddressException e) {
                    logger.error("Closed due to {}", e.getMessage());
                    if (channel != null) {
                        closeQuietly(channel);
                    }
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
            }
        }

        void start(final URI server) {
            SocketChannel channel = reconnect(server);
            final AtomicBoolean alive = new AtomicBoolean(true);
            Thread.startVirtualThread(() -> {
                try {
                    while (alive.get()) {
                        // A null result only loops again, which lets the thread notice alive
                        // turning false.
                        ByteBuffer frame = conn.tx.poll(1);
                        if (frame == null) {
                            continue;
                        }

                        if (!channel.isOpen()) {
                            return;
                        }

                        // The buffer is written as is, with no prefix added here; len is taken
                        // first because the write drains it.
                        final int len = frame.remaining();
                        while (frame.hasRemaining()) {
                            channel.write(frame);
                        }
                        stat.tx.addAndGet(len);
                        stat.tp.addAndGet(1);
                        cache.offer(frame);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    alive.set(false);
                    closeQuietly(channel);
                }
            });

            // Reader in the same length-prefixed format as the switch. rx counts only payload
            // bytes, while the buffer handed on starts at position 0 with its prefix.
            Thread.startVirtualThread(() -> {
                try {
                    while (alive.get()) {
                        ByteBuffer buffer = cache.get().clear();

                        buffer.limit(Integer.BYTES);
                        while (buffer.hasRemaining()) {
                            if (!channel.isOpen() || channel.read(buffer) == -1) {
                                return;
                            }
                        }

                        int len = buffer.flip().getInt();
                        if (len > TAPTerminal.MAX_FRAME_LENGTH || len < 0) {
                            throw new Exception("Bad length " + len);
                        }

                        buffer.limit(len + Integer.BYTES);
                        while (buffer.hasRemaining()) {
                            if (channel.read(buffer) == -1) {
                                return;
                            }
                        }

                        stat.rx.addAndGet(len);
                        stat.rp.addAndGet(1);
                        conn.rx.put(buffer.flip());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    alive.set(false);
                    closeQuietly(channel);
                    // The reader owns reconnection: it clears alive so the writer stops, closes
                    // the socket and calls start again, which blocks in reconnect on this thread.
                    // A writer failure closes the channel, which ends this reader and also leads
                    // here.
                    start(server);
                }
            });
        }
    }

    private void closeQuietly(Closeable obj) {
        try {
            obj.close();
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    public String name() {
        return "tcp";
    }

    /**
     * Blocking mode suits the plain read and write loops. Nagle is off so small frames leave at
     * once, keepalive is on, and both socket buffers are 1 MiB (1 << 20 bytes).
     */
    private SocketChannel setup(SocketChannel channel) throws IOException {
        channel.configureBlocking(true);
        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        channel.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, 1 << 20);
        return channel;
    }

    @Override
    public Port start(List<String> args, Options options, Supplier<Port> usage) throws Exception {
        options.addOption("b", "bridge", true, "Bridge server");
        options.addOption("s", "server", true, "Server");
        options.addOption("c", "client", false, "Client");
        options.addOption("d", "device", true, "TAP device");
        options.addOption("q", "queue", true, "Queue size (default 1000)");

        final CommandLine cmd = new DefaultParser().parse(options, args.toArray(String[]::new));
        // Usage is shown when help is asked for, or when a client has neither a TAP device nor a
        // bridge. The strict parse makes an unknown option throw.
        if (cmd.hasOption("help") || cmd.hasOption("client") && !cmd.hasOption("device") && !cmd.hasOption("bridge")) {
            return usage.get();
        }

        final URI server = URI.create(cmd.getOptionValue("server", "tcp://127.0.0.1:3128"));
        // Never below 512; for example, -q 100 gives 512.
        final int queue = Integer.max(Integer.parseInt(cmd.getOptionValue("queue", "1000")), 512);
        // Server mode: the switch binds on creation and counts as alive while its server socket is
        // open.
        if (!cmd.hasOption("client")) {
            return new Port() {
                Switch t = new Switch(server, queue);

                @Override
                public Stat getStat() {
                    return t.stat;
                }

                @Override
                public boolean isAlive() {
                    return t.ssc.isOpen();
                }
            };
        }

        // Bridge mode joins two servers through one LOTerminal, with a Terminal on each side
        // sharing its stat and cache. -z is prepended so that Main hides statistics.
        if (cmd.hasOption("bridge")) {
            if (!args.contains("-z") && !args.contains("-quiet")) {
                args.addFirst("-z");
            }
            final URI bridge = URI.create(cmd.getOptionValue("bridge"));
            return new LOTerminal(queue, new Stat(), Connection.create(queue)) {
                Terminal[] pair = {
                        new Terminal(server, getStat(), normal(), cache()),
                        new Terminal(bridge, getStat(), twisted(), cache())
                };
            };
        }

        return new TAPTerminal(queue, new Stat(), cmd.getOptionValue("device")) {
            {
                // This initializer runs after the TAPTerminal constructor, so getStat() and
                // cache() are ready. The Terminal constructor blocks until connected, and only
                // then is its conn passed to start.
                start(new Terminal(server, getStat(), Connection.create(queue), cache()).conn);
            }
        };
    }
}
