package com.daltavia.vpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The jobs that run through tapd, as root: the program opens two TAPs, which the test moves into
 * two network namespaces of its own, with addresses there, and pings from one to the other.
 */
class TapTest {
    static final String TAP_A = "wsnet-ta", TAP_B = "wsnet-tb";
    static final String NS_A = "wsnet-test-a", NS_B = "wsnet-test-b";
    static final String ADDR_A = "10.213.0.1", ADDR_B = "10.213.0.2";

    /**
     * Programs to close after the test; start adds each one here.
     */
    private final List<Program> programs = new ArrayList<>();

    static int run(String... command) throws Exception {
        // Output goes to the test's own console, and the exit code is returned for the caller to
        // assert.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    Program start(Program program) {
        programs.add(program);
        return program;
    }

    Program wsnet(String... args) throws Exception {
        return start(Program.wsnet(args));
    }

    @BeforeEach
    void namespaces() throws Exception {
        removeAll();
        assertEquals(0, run("ip", "netns", "add", NS_A));
        assertEquals(0, run("ip", "netns", "add", NS_B));
    }

    @AfterEach
    void removeAll() throws Exception {
        for (Program p : programs) {
            p.close();
        }
        programs.clear();
        // Exit codes are ignored here, since the namespaces may not exist.
        new ProcessBuilder("ip", "netns", "del", NS_A).start().waitFor();
        new ProcessBuilder("ip", "netns", "del", NS_B).start().waitFor();
    }

    /** Waits for the program to open the TAP, then moves it into the namespace with the address. */
    static void join(String tap, String ns, String addr) throws Exception {
        // Polls up to 200 times every 100 ms, about 20 s, until ip link show finds the TAP; the
        // assert below fails if it never appears.
        for (int i = 0; i < 200 && new ProcessBuilder("ip", "link", "show", tap).start().waitFor() != 0; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertEquals(0, run("ip", "link", "set", tap, "netns", ns));
        // A /24 puts both addresses in one subnet, so ping needs no route.
        assertEquals(0, run("ip", "-n", ns, "addr", "add", addr + "/24", "dev", tap));
        assertEquals(0, run("ip", "-n", ns, "link", "set", tap, "up"));
    }

    static void pingFromA() throws Exception {
        // Three echo requests, each waiting up to 2 s for a reply.
        assertEquals(0, run("ip", "netns", "exec", NS_A, "ping", "-c", "3", "-W", "2", ADDR_B));
    }

    static void ping() throws Exception {
        join(TAP_A, NS_A, ADDR_A);
        join(TAP_B, NS_B, ADDR_B);
        pingFromA();
    }

    @Test
    void loCable() throws Exception {
        wsnet("-t", "lo", "-a", TAP_A, "-b", TAP_B);
        ping();
    }

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "udp", "ws"})
    void switchWithTwoClients(String type) throws Exception {
        final String server = type + "://127.0.0.1:" + SwitchTest.freePort();
        // Clients start only once the switch logs that it is running.
        assertTrue(wsnet("-t", type, "-s", server).await("Switch Running", 1));
        wsnet("-t", type, "-c", "-d", TAP_A, "-s", server);
        wsnet("-t", type, "-c", "-d", TAP_B, "-s", server);
        ping();
    }

    /** In a namespace with no network the name never resolves; each failed try closes its socket. */
    @Test
    void tcpClientRetriesWhileTheSwitchNameDoesNotResolve() throws Exception {
        final Program client = start(Program.in(List.of("ip", "netns", "exec", NS_A),
                "-t", "tcp", "-c", "-d", TAP_A, "-s", "tcp://wsnet-switch.invalid:3128"));
        assertTrue(client.await("Closed due to", 2));
        // File descriptors are counted after two failed tries and again after five; an equal count
        // means each try released its socket.
        final int fds = client.fds();
        assertTrue(client.await("Closed due to", 5));
        assertEquals(fds, client.fds());
    }

    @Test
    void tcpBridgeJoinsTwoSwitches() throws Exception {
        final String one = "tcp://127.0.0.1:" + SwitchTest.freePort(), two = "tcp://127.0.0.1:" + SwitchTest.freePort();
        wsnet("-t", "tcp", "-s", one);
        wsnet("-t", "tcp", "-s", two);
        // Connects to switch one with switch two given by -b; this process is the only link
        // between TAP_A on one and TAP_B on two.
        wsnet("-t", "tcp", "-c", "-b", two, "-s", one);
        wsnet("-t", "tcp", "-c", "-d", TAP_A, "-s", one);
        wsnet("-t", "tcp", "-c", "-d", TAP_B, "-s", two);
        ping();
    }

    @Test
    void wsClientThroughSocksProxy() throws Exception {
        final String server = "ws://127.0.0.1:" + SwitchTest.freePort();
        final String proxy = String.valueOf(SwitchTest.freePort());
        start(new Program(List.of("microsocks", "-i", "127.0.0.1", "-p", proxy)));
        wsnet("-t", "ws", "-s", server);
        final Program client = wsnet("-t", "ws", "-c", "-d", TAP_A, "-s", server, "-p", "socks://127.0.0.1:" + proxy);
        wsnet("-t", "ws", "-c", "-d", TAP_B, "-s", server);
        ping();
        assertTrue(client.count("via SOCKS") > 0);
    }

    @Test
    void clientRestartsWhenItsTapdEnds() throws Exception {
        final String server = "tcp://127.0.0.1:" + SwitchTest.freePort();
        wsnet("-t", "tcp", "-s", server);
        final Program client = wsnet("-t", "tcp", "-r", "1", "-c", "-d", TAP_A, "-s", server);
        wsnet("-t", "tcp", "-c", "-d", TAP_B, "-s", server);
        ping();
        // Only the children die, not the client itself; the client then attaches TAP_A again and
        // logs a second Device Attach.
        client.process.descendants().forEach(ProcessHandle::destroy);
        assertTrue(client.await("Device Attach " + TAP_A, 2));
        // The new TAP starts outside the namespace and without its address, so it is joined again.
        join(TAP_A, NS_A, ADDR_A);
        pingFromA();
    }
}
