/*
 * Carries Ethernet frames as WebSocket binary messages in one of two roles chosen by start. As a
 * switch server it learns which connection each source MAC came from and forwards frames to
 * matching ports. As a client it joins a TAP device to one switch URI, optionally through a proxy.
 * The server's library threads call onMessage, which learns and tags the port and queues a
 * forwarding task; one send thread then runs the tasks in order. In the client, frames from the
 * TAP side lose their 4-byte length prefix before being sent, and received messages gain one
 * before entering the connection's receive queue.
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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

public class WSDevice implements Device {
	@Override
	public String name() {
		return "ws";
	}

	/**
	 * Tunes an accepted connection's socket. A failure is only printed, and the connection goes on
	 * with default options.
	 */
	private void setup(final SocketChannel channel) {
		try {
			channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			channel.setOption(StandardSocketOptions.SO_RCVBUF, 1024 * 1024);
			channel.setOption(StandardSocketOptions.SO_SNDBUF, 1024 * 1024);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public Port start(final List<String> args, final Options options, final Supplier<Port> usage) throws Exception {
		options.addOption("s", "server", true, "Server");
		options.addOption("c", "client", false, "Client");
		options.addOption("p", "proxy", true, "Proxy server");
		options.addOption("d", "device", true, "TAP device");
		options.addOption("q", "queue", true, "Queue size (default 1000)");

		final CommandLine cmd = new DefaultParser().parse(options, args.toArray(String[]::new));
		// Client mode needs a device. With help, or without a device, the caller's usage port is
		// returned.
		if (cmd.hasOption("help") || (cmd.hasOption("client") && !cmd.hasOption("device"))) {
			return usage.get();
		}

		final URI uri = URI.create(cmd.getOptionValue("server", "ws://127.0.0.1:3128"));
		// The queue size is floored at 512, so --queue 100 gives 512. An unparsable value throws
		// NumberFormatException.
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
					// Always reports alive, whatever the server's state.
					return true;
				}
			};
		} else {
			final Proxy proxy;
			if (!cmd.hasOption("proxy")) {
				proxy = Proxy.NO_PROXY;
			} else {
				final URI p = URI.create(cmd.getOptionValue("proxy"));
				proxy = new Proxy(Proxy.Type.valueOf(p.getScheme().toUpperCase()), new InetSocketAddress(p.getHost(), p.getPort()));
			}
			return new TAPTerminal(qs, new Stat(), cmd.getOptionValue("device")) {
				{
					// The terminal constructor blocks until the WebSocket is open.
					final Terminal terminal = new Terminal(uri, proxy, getStat(), Connection.create(qs), cache());
					start(new Connection(terminal.conn) {
						@Override
						public void put(final ByteBuffer frame) {
							// Frames from the TAP side start with a 4-byte length; reading it
							// leaves the payload. The payload is copied into an exact-size buffer,
							// so the pooled buffer can go back to the cache at once.
							terminal.send(ByteBuffer.allocate(frame.getInt()).put(frame).flip());
							cache().offer(frame);
						}
					});
				}
			};
		}
	}

	private class Switch extends WebSocketServer {

		class WSPort extends SwitchPort<WebSocket> {

			WSPort(final WebSocket port, final SocketAddress addr, final MAC mac) {
				super(port, addr, mac, WSDevice.this);
			}

			@Override
			public void close() {
				if (isAlive()) {
					port.close();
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
				// Each port writes to its own WebSocket rather than to a shared channel.
				port.send(frame);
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

		private final ConcurrentHashMap<MAC, WSPort> ports = new ConcurrentHashMap<>();
		private final DevQueue<Runnable> send;
		private final Stat stat = new Stat();

		Switch(final URI server, final int queue) {
			super(new InetSocketAddress(server.getHost(), server.getPort()));
			this.send = DevQueue.createTaskQueue(queue);
			setReuseAddr(true);
			setTcpNoDelay(true);
			// start launches the server's own threads; onStart logs once the server is listening.
			start();
			stat.extra = () -> {
				final ArrayList<String> r = new ArrayList<>();
				ports.forEach((k, v) -> r.add("Port " + v));
				return r;
			};
			// A single thread runs the forwarding tasks, keeping frames in queue order.
			Thread.startVirtualThread(() -> {
				for (;;) {
					send.take().run();
				}
			});
		}

		@Override
		public void onClose(final WebSocket port, final int code, final String reason, final boolean remote) {
			logger.debug("Disconnect port ws:/" + port.getRemoteSocketAddress());
		}

		@Override
		public void onError(final WebSocket port, final Exception ex) {
			logger.error("Port " + (port == null ? null : port.getRemoteSocketAddress()) + " with error: " + ex.getMessage());
		}

		@Override
		public void onMessage(final WebSocket port, final String frame) {
		}

		@Override
		public void onMessage(final WebSocket port, final ByteBuffer frame) {
			// Null or empty binary messages are ignored. An InterruptedException from forwarding
			// is swallowed.
			if (frame == null || !frame.hasRemaining()) {
				return;
			}
			try {
				onMessage(port, port.getRemoteSocketAddress(), frame);
			} catch (final InterruptedException e) {
			}
		}

		@Override
		public void onOpen(final WebSocket port, final ClientHandshake handshake) {
			logger.debug("Connect port ws:/" + port.getRemoteSocketAddress());
			// The cast reaches the underlying SocketChannel so that setup can apply the socket
			// options.
			setup((SocketChannel) ((WebSocketImpl) port).getChannel());
		}

		@Override
		public void onStart() {
			logger.info("Switch Running at ws:/" + getAddress());
		}

		public void onMessage(final WebSocket port, final SocketAddress addr, final ByteBuffer frame) throws InterruptedException {
			// Short frames are ignored. The buffer comes from the library, so nothing is pooled
			// here.
			if (frame.remaining() < TAPTerminal.MIN_FRAME_LENGTH) {
				return;
			}
			final MAC dest = new MAC(frame);
			final MAC src = new MAC(frame);
			WSPort current = new WSPort(port, addr, src);
			// The first connection to send a MAC owns it; previous is non-null for an already
			// learned MAC.
			final WSPort previous = ports.putIfAbsent(src, current);

			// 802.1Q VLAN tag
			final boolean vlan = frame.getShort() == (short) 0x8100;
			if (vlan) {
				current.vlan = frame.getShort() & 0xfff;
				current.mode = PortMode.VLAN;
			}

			if (previous == null) {
				logger.debug("Add port " + current);
			} else if (previous.port == current.port) {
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
				// The MAC has moved to another connection. An untagged newcomer inherits the old
				// VLAN and mode before it replaces the entry.
				if (previous.vlan != 0 && current.vlan == 0) {
					current.vlan = previous.vlan;
					current.mode = previous.mode;
				}
				logger.debug("Replace port " + previous + " with " + current);
				ports.replace(src, current);
				previous.doCloseImpl();
			}
			// Rewinds past the header reads so the whole frame is forwarded.
			frame.rewind();

			final int vlanId = current.vlan;
			final Runnable task = () -> {
				// Untagged frames go only to HYBRID ports, tagged frames only to ports on the same
				// VLAN, and never back to the sending connection.
				final Function<WSPort, Boolean> different = (p) -> (!vlan && p.mode == PortMode.HYBRID || vlan && p.vlan == vlanId) && p.port != port;
				final WSPort next = ports.get(dest);
				// An unknown destination floods to each matching remote address once, using
				// independent slices.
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
			};
			final ByteBuffer view = frame.duplicate();
			if (send.offer(task)) {
				current.received(view);
			} else {
				// The frame is only counted as dropped, since this switch keeps no buffer pool.
				current.drop(frame);
			}
		}
	}

	private class Terminal extends WebSocketClient {
		private final DevQueue<ByteBuffer> cache;
		private final Connection conn;
		private final Stat stat;

		Terminal(final URI server, final Proxy proxy, final Stat stat, final Connection conn, final DevQueue<ByteBuffer> cache) {
			super(server);
			this.conn = conn;
			this.stat = stat;
			this.cache = cache;
			start(server, proxy);
		}

		@Override
		public void onClose(final int code, final String reason, final boolean remote) {
			logger.error("Closed due to {}", reason);
		}

		@Override
		public void onError(final Exception ex) {
			// Any error closes the client, and onClose then logs the reason.
			close();
		}

		@Override
		public void onMessage(final String frame) {
		}

		@Override
		public void onMessage(final ByteBuffer frame) {
			if (frame != null) {
				final int len = frame.remaining();
				// Oversized messages are dropped uncounted. Others are copied into a pooled buffer
				// behind a 4-byte length, so a 60-byte message becomes 64 bytes with 60 at index
				// 0.
				if (len > TAPTerminal.MAX_FRAME_LENGTH) {
					return;
				}
				stat.rx.addAndGet(len);
				stat.rp.addAndGet(1);
				conn.rx.put(cache.get().clear().putInt(len).put(frame).flip());
			}
		}

		@Override
		public void onOpen(final ServerHandshake rsp) {
			logger.debug("{}/{}", rsp.getHttpStatus(), rsp.getHttpStatusMessage());
			rsp.iterateHttpFields().forEachRemaining(key -> {
				logger.debug("{} -> {}", key, rsp.getFieldValue(key));
			});
		}

		@Override
		public void send(final ByteBuffer frame) {
			// The length is taken before super.send, so the stats don't depend on how sending
			// moves the buffer.
			final int len = frame.remaining();
			super.send(frame);
			stat.tx.addAndGet(len);
			stat.tp.addAndGet(1);
		}

		void start(final URI server, final Proxy proxy) {
			setProxy(proxy);
			setReuseAddr(true);
			setTcpNoDelay(true);
			logger.info("Connecting {} via {}", server, proxy);
			try {
				// After the first attempt, the client retries once a second until the socket
				// opens. An interrupt leaves the loop early, and the client then returns
				// unconnected.
				connectBlocking();
				while (!isOpen()) {
					reconnectBlocking();
					TimeUnit.SECONDS.sleep(1);
				}
				logger.info("Local-Endpoint " + server.getScheme() + ":/" + getLocalSocketAddress());
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
