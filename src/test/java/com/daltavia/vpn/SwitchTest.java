package com.daltavia.vpn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.Options;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The tcp, udp and ws switches, each found by its name as Main finds it, with plain sockets and a
 * WebSocket client as peers.
 */
class SwitchTest {

    /** A peer of the switch: sends bare frames and queues the frames that reach it. */
    abstract static class Peer {
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        abstract void send(byte[] frame) throws Exception;

        byte[] receive() throws InterruptedException {
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the device named type as a switch on a free port; returns that port. */
    static int startSwitch(String type) throws Exception {
        final int port = freePort();
        final Device dev = ServiceLoader.load(Device.class).stream().map(ServiceLoader.Provider::get).
                filter(d -> d.name().equals(type)).findFirst().orElseThrow();
        final Options options = new Options();
        options.addOption("h", "help", false, "Show this information");
        dev.start(new ArrayList<>(List.of("-s", type + "://127.0.0.1:" + port)), options, () -> null);
        return port;
    }

    static Peer tcp(int port) throws Exception {
        final Socket socket = new Socket("127.0.0.1", port);
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        final Peer peer = new Peer() {
            @Override
            void send(byte[] frame) throws Exception {
                out.writeInt(frame.length);
                out.write(frame);
            }
        };
        Thread.startVirtualThread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    final byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    peer.received.add(frame);
                }
            } catch (Exception e) {
                // connection closed
            }
        });
        return peer;
    }

    static Peer udp(int port) throws Exception {
        final DatagramSocket socket = new DatagramSocket();
        final InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
        final Peer peer = new Peer() {
            @Override
            void send(byte[] frame) throws Exception {
                socket.send(new DatagramPacket(frame, frame.length, server));
            }
        };
        Thread.startVirtualThread(() -> {
            final DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                while (true) {
                    socket.receive(packet);
                    peer.received.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            } catch (Exception e) {
                // socket closed
            }
        });
        return peer;
    }

    static Peer ws(int port) throws Exception {
        final Peer peer = new Peer() {
            final WebSocketClient client = new WebSocketClient(URI.create("ws://127.0.0.1:" + port)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onMessage(ByteBuffer frame) {
                    final byte[] bytes = new byte[frame.remaining()];
                    frame.get(bytes);
                    received.add(bytes);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception e) {
                }
            };

            @Override
            void send(byte[] frame) {
                client.send(frame);
            }

            {
                // The server starts on its own thread, so the first tries may find it not yet
                // listening.
                for (int i = 0; i < 50 && !(i == 0 ? client.connectBlocking() : client.reconnectBlocking()); i++) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
            }
        };
        return peer;
    }

    /** Starts a switch of the type and connects n peers to it. */
    static Peer[] peers(String type, int n) throws Exception {
        final int port = startSwitch(type);
        final Peer[] peers = new Peer[n];
        for (int i = 0; i < n; i++) {
            peers[i] = switch (type) {
                case "tcp" -> tcp(port);
                case "udp" -> udp(port);
                default -> ws(port);
            };
        }
        return peers;
    }

    private static byte serial;

    /**
     * An Ethernet frame of 32 bytes from MAC 02:00:00:00:00:src to ...:dst, tagged if vlan > 0,
     * and numbered so that no two are alike.
     */
    static byte[] frame(int dst, int src, int vlan) {
        final ByteBuffer frame = ByteBuffer.allocate(32).
                put(new byte[] {2, 0, 0, 0, 0, (byte) dst}).put(new byte[] {2, 0, 0, 0, 0, (byte) src});
        if (vlan > 0) {
            frame.putShort((short) 0x8100).putShort((short) vlan);
        }
        return frame.putShort((short) 0x0800).put(++serial).array();
    }

    /** Sends the frame, lets it pass and forgets what reached the peers: the source is learned. */
    static void learn(Peer from, byte[] frame, Peer[] all) throws Exception {
        from.send(frame);
        TimeUnit.MILLISECONDS.sleep(300);
        for (Peer p : all) {
            p.received.clear();
        }
    }

    /** Sends the frame and checks that it reaches the given peers once, and no other. */
    static void check(Peer from, byte[] frame, Peer[] all, Peer... to) throws Exception {
        from.send(frame);
        for (Peer p : to) {
            assertArrayEquals(frame, p.receive());
        }
        TimeUnit.MILLISECONDS.sleep(300);
        for (Peer p : all) {
            assertNull(p.received.poll());
        }
    }

    /**
     * Starts a switch of the type and has a peer for each VLAN given (0 for untagged), with MACs 1
     * to n, learned on it.
     */
    static Peer[] learned(String type, int... vlans) throws Exception {
        final Peer[] p = peers(type, vlans.length);
        for (int i = 0; i < vlans.length; i++) {
            learn(p[i], frame(9, i + 1, vlans[i]), p);
        }
        return p;
    }

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "udp", "ws"})
    void floodsUnknownThenSendsToLearnedPortOnly(String type) throws Exception {
        final Peer[] p = learned(type, 0, 0, 0);
        // A second MAC on the second connection: still one copy of each flood there.
        learn(p[1], frame(9, 4, 0), p);
        // Unknown destination: every connection but the sender's.
        check(p[0], frame(8, 1, 0), p, p[1], p[2]);
        // A learned destination: that port only.
        check(p[1], frame(1, 2, 0), p, p[0]);
        // A learned destination on the sender's own connection: nowhere.
        check(p[1], frame(4, 2, 0), p);
    }

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "udp", "ws"})
    void ignoresFramesUnder20Bytes(String type) throws Exception {
        final Peer[] p = learned(type, 0, 0);
        check(p[0], Arrays.copyOf(frame(9, 1, 0), 19), p);
        check(p[0], Arrays.copyOf(frame(9, 1, 0), 20), p, p[1]);
    }

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "udp", "ws"})
    void keepsVlansApart(String type) throws Exception {
        // The two learned from tagged frames are in VLAN mode.
        final Peer[] p = learned(type, 0, 100, 100);
        // Untagged frames go only to HYBRID ports, tagged ones only to ports on their VLAN.
        check(p[0], frame(2, 1, 0), p);
        check(p[2], frame(2, 3, 100), p, p[1]);
        check(p[2], frame(1, 3, 100), p);
        check(p[2], frame(2, 3, 200), p);
        // An untagged frame sets its port back to HYBRID.
        check(p[1], frame(1, 2, 0), p, p[0]);
        check(p[0], frame(2, 1, 0), p, p[1]);
        // An unknown destination on a VLAN that no port is on: tcp still floods to every
        // connection's trunk entry.
        if (type.equals("tcp")) {
            check(p[2], frame(9, 3, 300), p, p[0], p[1]);
        } else {
            check(p[2], frame(9, 3, 300), p);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "udp", "ws"})
    void macOnNewConnectionTakesOverItsPortAndVlan(String type) throws Exception {
        final Peer[] p = peers(type, 3);
        learn(p[0], frame(9, 1, 100), p);
        learn(p[1], frame(9, 2, 100), p);
        // MAC 1 moves to the third connection, untagged: it keeps VLAN 100.
        learn(p[2], frame(9, 1, 0), p);
        check(p[1], frame(1, 2, 100), p, p[2]);
    }

    @Test
    void tcpBadLengthEndsTheConnection() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", startSwitch("tcp"))) {
            socket.setSoTimeout(5000);
            new DataOutputStream(socket.getOutputStream()).writeInt(65554);
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
