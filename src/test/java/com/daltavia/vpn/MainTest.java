/*
 * Runs Main in this JVM with help and bad-type arguments and checks the usage it prints. Then it
 * starts wsnet as a tcp switch process, connects two raw tcp peers, and waits for the log to
 * report their traffic and learned MACs.
 */
package com.daltavia.vpn;

import static com.daltavia.vpn.SwitchTest.frame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void usageListsTheTypesAndEnds() throws Throwable {
        for (String[] args : new String[][] {{"-h"}, {"-t", "nosuch"}, {"-t", "tcp", "-h"}}) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final PrintStream stdout = System.out;
            // Autoflush puts every line into the buffer, and the finally restores System.out even
            // if main throws.
            System.setOut(new PrintStream(out, true));
            try {
                Main.main(args);
            } finally {
                System.setOut(stdout);
            }
            assertTrue(out.toString().contains("Type of device (default lo): [tcp, udp, lo, ws]"), out.toString());
        }
    }

    @Test
    void switchReportsTrafficAndLearnedPorts() throws Exception {
        final int port = SwitchTest.freePort();
        try (Program wsnet = Program.wsnet("-t", "tcp", "-r", "1", "-s", "tcp://127.0.0.1:" + port)) {
            assertTrue(wsnet.await("INFO DEVICE - N/A", 1));
            final SwitchTest.Peer a = SwitchTest.tcp(port), b = SwitchTest.tcp(port);
            // Each peer sends from its own MAC to the other's, so the switch learns one MAC per
            // connection.
            a.send(frame(2, 1, 0));
            b.send(frame(1, 2, 0));
            // Two 32-byte frames, each sent behind a 4-byte length, make 72 bytes.
            assertTrue(wsnet.await("RX packets 2 bytes 72 rates", 1));
            assertTrue(wsnet.await("Port [tcp://127.0.0.1:", 2));
            assertTrue(wsnet.count("{mac: 02:00:00:00:00:01 vlan: 0 mode: HYBRID}") > 0);
            assertTrue(wsnet.count("{mac: 02:00:00:00:00:02 vlan: 0 mode: HYBRID}") > 0);
            // Idle again.
            assertTrue(wsnet.await("INFO DEVICE - N/A", 2));
        }
    }
}
