/*
 * Carries Ethernet frames over UDP in one of two roles chosen by start. As a switch it binds one
 * datagram channel, learns which sender address each source MAC came from, and forwards each frame
 * to matching ports. As a client it joins a TAP device to one switch address. In the switch, a
 * receive thread fills pooled buffers from the shared cache and onMessage learns and tags the
 * port; a single send thread then runs the queued forwarding tasks, which hand each buffer back to
 * the cache. In the client, two threads move length-prefixed frames between the TAP connection
 * queues and the channel, and when either thread stops both stop and the channel closes.
 */
package com.daltavia.vpn.impl;

import com.daltavia.vpn.Device;
import com.daltavia.vpn.Ethernet.MAC;
import com.daltavia.vpn.Ethernet.Port;
import com.daltavia.vpn.Ethernet.PortMode;
import com.daltavia.vpn.Ethernet.Stat;
import com.daltavia.vpn.Ethernet.SwitchPort;
import com.daltavia.vpn.impl.dev.TAPTerminal;
import com.daltavia.vpn.impl.dev.Terminal.Connection;
import com.daltavia.vpn.impl.dev.Terminal.DevQueue;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

public class UDPDevice implements Device {

	/**
	 * Evaluates to 65489, and is passed as the buffer size of the switch's buffer pool.
	 */
	private static final int MAX_FRAME_LENGTH = 0xffff - 46;

	@Override
	public String name() {
		return "udp";
	}

	/**
	 * Swallows IOException from close, so cleanup in finally blocks and port shutdown cannot
	 * throw.
	 */
	private void closeQuietly(final Closeable obj) {
		try {
			obj.close();
		} catch (final IOException e) {
		}
	}

	private DatagramChannel setup(final DatagramChannel channel) throws IOException {
		// Blocking mode makes receive wait for a datagram rather than return at once. The 1 MiB
		// socket buffers absorb bursts while the single worker threads catch up.
		channel.configureBlocking(true);
		channel.setOption(StandardSocketOptions.SO_RCVBUF, 1024 * 1024);
		channel.setOption(StandardSocketOptions.SO_SNDBUF, 1024 * 1024);
		return channel;
	}

	public Port start(final List<String> args, final Options options, final Supplier<Port> usage) throws Exception {
		options.addOption("s", "server", true, "Server");
		options.addOption("c", "client", false, "Client");
		options.addOption("d", "device", true, "TAP device");
		options.addOption("q", "queue", true, "Queue size (default 1000)");

		final CommandLine cmd = new DefaultParser().parse(options, args.toArray(String[]::new));
		// Client mode needs either a device or a bridge option. Without one, or when help is asked
		// for, the caller's usage port is returned instead.
		if (cmd.hasOption("help") || (cmd.hasOption("client") && !cmd.hasOption("device") && !cmd.hasOption("bridge"))) {
			return usage.get();
		}

		final URI uri = URI.create(cmd.getOptionValue("server", "udp://127.0.0.1:3128"));
		// The queue size is floored at 512, so --queue 100 gives 512 and the default gives 1000.
		// An unparsable value throws NumberFormatException.
		final int qs = Integer.max(Integer.parseInt(cmd.getOptionValue("queue", "1000")), 512);
		if (!cmd.hasOption("client")) {
			return new Port() {
				Switch t = new Switch(uri, qs);

				@Override
				public Stat getStat() {
					return t.stat;
				}

				@Override
				public boolean isAlive() {
					// The switch counts as alive while its datagram channel is open. The receive
					// thread closes that channel when it fails.
					return t.ssc.isOpen();
				}

			};
		} else {
			return new TAPTerminal(qs, new Stat(), cmd.getOptionValue("device")) {
				{
					// The terminal connects and starts its own threads in its constructor; only
					// its connection is handed to the TAP side.
					start(new Terminal(uri, getStat(), Connection.create(qs), cache()).conn);
				}
			};
		}
	}

	private class Switch {
		private final DevQueue<ByteBuffer> cache;

		class UDPPort extends SwitchPort<UDPSocket> {

			UDPPort(final UDPSocket port, final MAC mac) {
				super(port, port.addr, mac, UDPDevice.this);
			}

			/**
			 * Marks the peer socket closed first, so the receive loop creates a fresh UDPSocket
			 * for later datagrams from that address.
			 */
			public void close() {
				if (isAlive()) {
					closeQuietly(port);
				}
				super.close();
			}

			@Override
			protected void doCloseImpl() {
				if (ports.entrySet().removeIf(e -> e.getValue() == this)) {
					logger.debug("Remove port " + this);
				}
			}

			@Override
			protected void doSendImpl(final ByteBuffer frame) throws IOException {
				// Every port sends through the switch's one bound channel to its peer address.
				ssc.send(frame, addr);
			}

			/**
			 * A frame the send queue refused goes back to the buffer pool here, after the base
			 * class records the drop.
			 */
			public UDPPort drop(final ByteBuffer frame) {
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

		/**
		 * Stands for one remote address. Two instances are equal when their addresses match, so a
		 * re-created socket for the same peer still counts as the same port in onMessage.
		 */
		class UDPSocket implements Closeable {
			private final SocketAddress addr;
			private volatile boolean closed;

			@Override
			public void close() {
				closed = true;
			}

			UDPSocket(final SocketAddress addr) {
				this.addr = addr;
			}

			@Override
			public boolean equals(final Object obj) {
				if (this == obj) { return true; }
				if (obj == null) { return false; }
				if (getClass() != obj.getClass()) { return false; }
				final UDPSocket other = (UDPSocket) obj;
				return Objects.equals(addr, other.addr);
			}

			@Override
			public int hashCode() {
				return addr.hashCode();
			}

			boolean isOpen() {
				return !closed;
			}
		}

		private final ConcurrentHashMap<MAC, UDPPort> ports = new ConcurrentHashMap<>();
		private final DevQueue<Runnable> send;
		private final DatagramChannel ssc;
		private final Stat stat = new Stat();

		Switch(final URI server, final int queue) throws IOException {
			this.send = DevQueue.createTaskQueue(queue);
			this.cache = DevQueue.createBufferQueue(queue, MAX_FRAME_LENGTH);
			final InetSocketAddress addr = new InetSocketAddress(server.getHost(), server.getPort());
			this.ssc = setup(DatagramChannel.open()).bind(addr);
			this.stat.extra = () -> {
				final ArrayList<String> r = new ArrayList<>();
				ports.forEach((k, v) -> r.add("Port " + v));
				return r;
			};
			logger.info("Switch Running at udp:/" + addr);
			Thread.startVirtualThread(() -> {
				try {
					// Values are weak references, so a socket is kept only while something else,
					// such as a port in the table, still holds it. A cleared or closed entry gets
					// a fresh UDPSocket.
					final WeakHashMap<SocketAddress, WeakReference<UDPSocket>> connections = new WeakHashMap<>();
					for (;;) {
						// Each datagram lands in a pooled buffer. The buffer stays out of the pool
						// until the forwarding task, the drop path or the short-frame check offers
						// it back.
						final ByteBuffer frame = cache.get().clear();
						final SocketAddress conn = ssc.receive(frame);
						if (conn == null) {
							// No sender address means nothing was read, so the buffer goes
							// straight back.
							cache.offer(frame);
						} else {
							final WeakReference<UDPSocket> ref = connections.get(conn);
							UDPSocket port = ref == null ? null : ref.get();
							if (port == null || !port.isOpen()) {
								connections.put(conn, new WeakReference<>(port = new UDPSocket(conn)));
							}
							onMessage(port, frame.flip());
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					// Any failure ends the loop and closes the channel, after which isAlive
					// reports false.
					closeQuietly(ssc);
				}
			});
			// A single thread runs the forwarding tasks, so frames leave in the order they were
			// queued.
			Thread.startVirtualThread(() -> {
				for (;;) {
					send.take().run();
				}
			});
		}

		void onMessage(final UDPSocket port, final ByteBuffer frame) throws InterruptedException {
			// Frames shorter than the minimum go straight back to the pool and teach the table
			// nothing.
			if (frame.remaining() < TAPTerminal.MIN_FRAME_LENGTH) {
				cache.offer(frame);
				return;
			}
			final MAC dest = new MAC(frame);
			final MAC src = new MAC(frame);
			UDPPort current = new UDPPort(port, src);
			// putIfAbsent makes the first sender of a MAC its owner. previous is non-null when the
			// MAC was already learned.
			final UDPPort previous = ports.putIfAbsent(src, current);

			// 802.1Q VLAN tag
			final boolean vlan = frame.getShort() == (short) 0x8100;
			if (vlan) {
				// The low 12 bits of the tag control field are the VLAN id, so a field of 0x2064
				// yields VLAN 100.
				current.vlan = frame.getShort() & 0xfff;
				current.mode = PortMode.VLAN;
			}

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
				// The MAC has moved to another peer. An untagged newcomer inherits the old VLAN
				// and mode, then takes over the table entry.
				if (previous.vlan != 0 && current.vlan == 0) {
					current.vlan = previous.vlan;
					current.mode = previous.mode;
				}
				logger.debug("Replace port " + previous + " with " + current);
				ports.replace(src, current);
				previous.doCloseImpl();
			}
			// Rewinds past the header reads so forwarding sends the whole frame, tag included.
			frame.rewind();

			final int vlanId = current.vlan;

			final Runnable task = () -> {
				// Untagged frames reach only HYBRID ports, tagged frames only ports on the same
				// VLAN, and never a port on the sending peer.
				final Function<UDPPort, Boolean> different = (p) -> (!vlan && p.mode == PortMode.HYBRID || vlan && p.vlan == vlanId) && !p.port.equals(port);
				final UDPPort next = ports.get(dest);
				// An unknown destination floods the frame. Each matching peer address gets one
				// copy, and each slice has its own position, so the sends don't disturb one
				// another.
				if (next == null) {
					final HashSet<SocketAddress> set = new HashSet<>();
					ports.values().forEach(p -> {
						if (different.apply(p)) {
							if (set.add(p.addr)) {
								p.send(frame.slice());
							}
						}
					});
				} else if (different.apply(next)) {
					next.send(frame);
				}
				// The task owns the buffer from here and returns it to the pool after all sends.
				cache.offer(frame);
			};
			// The duplicate fixes the position and limit before the task can run on the send
			// thread and recycle the frame.
			final ByteBuffer view = frame.duplicate();
			if (send.offer(task)) {
				current.received(view);
			} else {
				// With the task queue full, the frame is counted as dropped and returned to the
				// pool through UDPPort.drop.
				current.drop(frame);
			}
		}
	}

	private class Terminal {
		private final DevQueue<ByteBuffer> cache;
		private final Connection conn;
		private final Stat stat;

		public Terminal(final URI server, final Stat stat, final Connection conn, final DevQueue<ByteBuffer> cache) throws Exception {
			this.conn = conn;
			this.stat = stat;
			this.cache = cache;
			start(new InetSocketAddress(server.getHost(), server.getPort()));
		}

		void start(final SocketAddress server) throws Exception {
			logger.info("Connecting udp:/" + server);
			// The channel is connected, so only datagrams from the server are received, and a
			// refused send can surface as PortUnreachableException.
			final DatagramChannel channel = setup(DatagramChannel.open()).connect(server);
			logger.info("Local-Endpoint udp:/" + channel.getLocalAddress());
			// A shared stop flag: whichever thread exits first clears it, which ends the other
			// loop.
			final AtomicBoolean alive = new AtomicBoolean(true);

			Thread.startVirtualThread(() -> {
				try {
					while (channel.isOpen() && alive.get()) {
						final ByteBuffer frame = conn.tx.poll(1);
						if (frame == null) {
							continue;
						}
						try {
							// Outgoing frames carry a 4-byte length prefix. Reading it leaves the
							// position at the payload, so only the payload is sent.
							final int len = frame.getInt();
							if (len <= MAX_FRAME_LENGTH) {
								channel.send(frame, server);
							}
							// Over-long frames are skipped, but they are still counted in the
							// stats.
							stat.tx.addAndGet(len);
							stat.tp.addAndGet(1);
						} catch (final ClosedChannelException | PortUnreachableException e) {
							// On a closed or unreachable peer the thread waits a second. The
							// buffer is still recycled, and a closed channel then ends the loop.
							TimeUnit.SECONDS.sleep(1);
						}
						cache.offer(frame);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					alive.set(false);
					closeQuietly(channel);
				}
			});

			Thread.startVirtualThread(() -> {
				try {
					while (channel.isOpen() && alive.get()) {
						final ByteBuffer frame = cache.get().clear();
						try {
							// Receives after a 4-byte gap kept for the prefix. A 1500-byte
							// datagram leaves the position at 1504, so len is 1500, which is
							// written at index 0 before the flip.
							if (channel.receive(frame.position(Integer.BYTES)) != null) {
								final int len = frame.position() - Integer.BYTES;
								frame.putInt(0, len);
								stat.rx.addAndGet(len);
								stat.rp.addAndGet(1);
								conn.rx.put(frame.flip());
							}
						} catch (final ClosedChannelException | PortUnreachableException e) {
							TimeUnit.SECONDS.sleep(1);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					alive.set(false);
					closeQuietly(channel);
				}
			});
		}
	}
}
