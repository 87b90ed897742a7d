/*
 * Tests the congestion monitoring of Connection over real loopback connections. Each test builds a
 * Connection over a SocketHandler with the shared Loopback handler and takes the CongestionMonitor
 * returned by configureMonitoring. It then tunes that monitor, connects a plain or TLS server
 * socket, and checks whether each peer is answered or closed. Separate 127.0.0.n source addresses
 * let the monitor tell peers apart. served turns a close or a reset into false.
 */
package simple.http.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simple.util.PriorityQueue;

class MonitoringTest {

    private final Loopback loopback = new Loopback();

    @AfterEach
    void close() throws Exception {
        loopback.close();
    }

    /** A loopback address of its own for each peer. */
    private static InetAddress peer(int n) throws IOException {
        // Relies on the platform accepting any 127.0.0.n address as a local source address.
        return InetAddress.getByName("127.0.0." + n);
    }

    private static Socket connect(ServerSocket server, InetAddress peer) throws IOException {
        // Source port 0 lets the system choose; only the source address is fixed, because that is
        // what identifies the peer.
        Socket client = new Socket(Loopback.HOST, server.getLocalPort(), peer, 0);
        client.setSoTimeout(10000);
        return client;
    }

    /** Whether a connection from the peer is answered, rather than closed unanswered. */
    private static boolean served(ServerSocket server, InetAddress peer) throws IOException {
        try (Socket client = connect(server, peer)) {
            // null means the server closed the stream without writing a line.
            return Loopback.request(client, "GET /") != null;
        } catch (SocketException reset) {
            // A reset counts as not served, the same as a plain close.
            return false;
        }
    }

    private static long millisSince(long start) {
        return (System.nanoTime() - start) / 1000000L;
    }

    @Test
    void tarPitDropsBlacklistedPeersAndHoldsCancelledOnes() throws Exception {
        Connection connection = new Connection(new SocketHandler(loopback));
        CongestionMonitor monitor = connection.configureMonitoring(30, 500, 50, 1, 5, 60000, 5, 60000, 75);
        monitor.setLiveParams(0, 0, 0, 1, 1, false, 100);
        ServerSocket server = loopback.plain();
        connection.connect(server);
        InetAddress listed = peer(2);
        InetAddress cancelled = peer(3);

        // Once blacklisted, the peer's connections are closed without an answer.
        assertTrue(monitor.addToBlacklist(listed));
        assertFalse(served(server, listed));

        // The cancelled peer is held rather than dropped outright: its first connection is still
        // answered, but late, and the test measures the delay.
        monitor.notifyCancelled(cancelled);
        long start = System.nanoTime();
        try (Socket held = connect(server, cancelled)) {
            held.getOutputStream().write("GET /held\n".getBytes(StandardCharsets.UTF_8));
            // One connection is held already, so the next one is past the drop threshold.
            assertFalse(served(server, cancelled));
            assertTrue(monitor.isCongested(false), monitor.getCongestionStats(false));
            assertEquals("echo GET /held", new String(held.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        // At least 450 ms passed before the held connection was answered and closed.
        assertTrue(millisSince(start) >= 450);
        // With the held connection finished, the monitor is no longer congested.
        assertFalse(monitor.isCongested(false), monitor.getCongestionStats(false));

        // Whitelisting lifts the earlier blacklisting of the same peer.
        assertTrue(monitor.addToWhitelist(listed));
        assertTrue(served(server, listed));
    }

    @Test
    void notificationsBlacklistWithinTheirWindowsAndSpareWhitelistedPeers() throws Exception {
        Connection connection = new Connection(new SocketHandler(loopback));
        // A drop threshold of 0 closes every connection of a listed peer at once.
        CongestionMonitor monitor = connection.configureMonitoring(30, 1000, 50, 0, 2, 300, 3, 300, 75);
        ServerSocket server = loopback.plain();
        connection.connect(server);

        // A single close notification is enough to blacklist peer 4.
        monitor.notifyClosed(peer(4));
        assertFalse(served(server, peer(4)));

        monitor.notifyErrored(peer(5));
        // One error alone leaves the peer served, but the test expects the drop that follows to
        // blacklist it.
        assertTrue(served(server, peer(5)));
        monitor.notifyDropped(peer(5));
        assertFalse(served(server, peer(5)));

        // Errors further apart than the grace period start the count again.
        monitor.notifyErrored(peer(6));
        // The sleep is longer than the 300 ms windows set above, so the second error does not
        // count together with the first.
        Thread.sleep(400);
        monitor.notifyErrored(peer(6));
        assertTrue(served(server, peer(6)));

        monitor.notifyHandled(peer(7));
        monitor.notifyHandled(peer(7));
        // Two handled notifications leave peer 7 served, and the third one blacklists it.
        assertTrue(served(server, peer(7)));
        monitor.notifyHandled(peer(7));
        assertFalse(served(server, peer(7)));

        assertTrue(monitor.addToWhitelist(peer(8)));
        monitor.notifyCancelled(peer(8));
        // A whitelisted peer is not blacklisted by a cancel, and addToBlacklist returns false for
        // it.
        assertFalse(monitor.addToBlacklist(peer(8)));
        assertTrue(served(server, peer(8)));
    }

    @Test
    void rateLimitingDelaysAcceptsWhileTheRequestQueueIsCongested() throws Exception {
        // Constructing the queue publishes it in PriorityQueue.monitor, which is how this test
        // expects the monitor to see the queued requests.
        PriorityQueue<String> requests = new PriorityQueue<String>(10);
        Connection connection = new Connection(new SocketHandler(loopback));
        CongestionMonitor monitor = connection.configureMonitoring(30, 0, 0, 0, 0, 0, 0, 0, 0);
        monitor.setLiveParams(0, 4, 0, 0, 500, false, 75);
        ServerSocket server = loopback.plain();
        connection.connect(server);
        InetAddress client = Loopback.HOST;
        // Four queued items reach the request threshold of four given to setLiveParams, as the
        // threshold=4 in the stats string confirms.
        for (int i = 0; i < 4; i++) {
            requests.offer("request " + i, i);
        }

        // The first connection is not timed; the second must wait at least 400 ms, close to the
        // accept-delay of 500 shown by toString.
        assertTrue(served(server, client));
        long start = System.nanoTime();
        assertTrue(served(server, client));
        assertTrue(millisSince(start) >= 400);

        // Three is not below the release level of 75% of four.
        requests.poll();
        assertTrue(served(server, client));
        start = System.nanoTime();
        assertTrue(served(server, client));
        assertTrue(millisSince(start) >= 400);

        // With two left, below 3 (75% of four), the congestion is released and accepts are no
        // longer delayed.
        requests.poll();
        assertTrue(served(server, client));
        assertTrue(served(server, client));
        assertFalse(monitor.isCongested(false));
        assertTrue(monitor.getCongestionStats(false).contains("requests=2, threshold=4, req-cap=10, req-congestion=false"),
                monitor.getCongestionStats(false));
        assertTrue(monitor.toString().contains("req-threshold=4"), monitor.toString());
        assertTrue(monitor.toString().endsWith("hysteresis=0.75, accept-delay=500"), monitor.toString());
    }

    @Test
    void eachCountCongestsAtItsThresholdAndZeroTurnsItsCheckOff() {
        // A null handler is enough here, since no socket is connected and the test sets the counts
        // directly.
        CongestionMonitor monitor = new Connection(null).configureMonitoring(30, 0, 0, 0, 0, 0, 0, 0, 0);
        monitor.setLiveParams(2, 0, 2, 0, 100, false, 50);

        // The request threshold is 0 here, so a full queue of 10 out of 10 congests nothing, even
        // when handshakes are included.
        monitor.updateRequestQueueCounts(10, 10);
        assertFalse(monitor.isCongested(true));

        // The handshake count matters only when isCongested is asked with true.
        monitor.updateHandshakeQueueCount(2);
        assertFalse(monitor.isCongested(false));
        assertTrue(monitor.isCongested(true));
        monitor.updateHandshakeQueueCount(0);
        assertFalse(monitor.isCongested(true));

        monitor.updateForwarderQueueCount(2);
        assertTrue(monitor.isCongested(false));
        // One is not below the release level of 1 (50% of the threshold of 2), so the forwarder
        // queue stays congested.
        monitor.updateForwarderQueueCount(1);
        assertTrue(monitor.isCongested(false));
        monitor.updateForwarderQueueCount(0);
        assertFalse(monitor.isCongested(false));
    }

    @Test
    void anOverrunningHandshakeIsCancelledAndItsPeerBlacklisted() throws Exception {
        TestPki pki = new TestPki();
        Connection connection = new Connection(new SocketHandler(loopback));
        connection.configureMonitoring(1, 1000, 50, 0, 5, 60000, 5, 60000, 75);
        ServerSocket server = loopback.secure(pki.context(pki.keyStore("localhost")));
        connection.connect(server);
        InetAddress stalling = peer(9);

        // This peer sends nothing, so its handshake runs past the lifetime of one second.
        try (Socket stalled = connect(server, stalling)) {
            // The sleep runs past the one-second handshake lifetime, so the stalled handshake has
            // been cancelled by now.
            Thread.sleep(1500);
            // A second, well-behaved TLS client is still served while the other peer stalls.
            try (Socket sock = pki.context(null).getSocketFactory().createSocket(Loopback.HOST, server.getLocalPort())) {
                assertEquals("echo GET /", Loopback.request(sock, "GET /"));
            }
            // The cancel closed the socket: at most a TLS alert comes before the end of the stream.
            assertTrue(stalled.getInputStream().readAllBytes().length < 100);
        }
        try (Socket again = connect(server, stalling)) {
            InputStream in = again.getInputStream();
            // The stalling peer is now blacklisted: its next connection ends before any byte
            // arrives.
            assertEquals(-1, in.read());
        }
    }
}
