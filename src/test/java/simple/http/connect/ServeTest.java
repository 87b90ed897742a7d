/*
 * Tests that Connection hands plain and TLS connections to its handler with the expected pipeline
 * attributes. The plain test counts the pipelines a custom PipelineFactory makes and checks the
 * congestion-notifier and nodelay attributes. The TLS test checks the SSL session and the
 * cert-error attribute, with and without certificate authentication and for a client with no
 * certificate.
 */
package simple.http.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simple.http.Pipeline;

class ServeTest {

    private final Loopback loopback = new Loopback();

    @AfterEach
    void close() throws Exception {
        loopback.close();
    }

    @Test
    void servesPlainConnectionsOneAfterAnother() throws Exception {
        AtomicInteger made = new AtomicInteger();
        // The factory lambda counts its calls, so the test can check that one pipeline is made per
        // connection.
        Connection connection = new Connection(new SocketHandler(loopback, sock -> {
            made.incrementAndGet();
            return new Pipeline(sock);
        }));
        CongestionMonitor monitor = connection.configureMonitoring(30, 0, 0, 0, 0, 0, 0, 0, 0);
        ServerSocket server = loopback.plain();
        connection.connect(server);

        for (int i = 0; i < 2; i++) {
            try (Socket client = new Socket(Loopback.HOST, server.getLocalPort())) {
                // Each client is closed before the next one opens, so the connections are served
                // one after another.
                assertEquals("echo GET /" + i, Loopback.request(client, "GET /" + i));
            }
            Pipeline pipe = loopback.next();
            // The monitor returned by configureMonitoring is the same object put on each pipeline
            // under congestion-notifier.
            assertSame(monitor, pipe.get("congestion-notifier"));
            // Accepted sockets reach the handler with TCP_NODELAY on.
            assertEquals(true, pipe.get("nodelay"));
        }
        assertEquals(2, made.get());
    }

    @Test
    void servesTlsConnectionsWithTheirSessionAndCertificateError() throws Exception {
        TestPki pki = new TestPki();
        KeyStore clientKeys = pki.keyStore("client");
        Connection connection = new Connection(new SocketHandler(loopback));
        ServerSocket server = loopback.secure(pki.context(pki.keyStore("localhost")));
        connection.connect(server);

        try (Socket sock = pki.context(clientKeys).getSocketFactory().createSocket(Loopback.HOST, server.getLocalPort())) {
            assertEquals("echo GET /", Loopback.request(sock, "GET /"));
        }
        Pipeline pipe = loopback.next();
        assertInstanceOf(SSLSession.class, pipe.get("sock-ssl-session"));
        // Before setUseCertAuth is turned on, the test expects cert-error 1, even though the
        // client has a key store.
        assertEquals(1, pipe.get("cert-error"));
        assertEquals(true, pipe.get("nodelay"));

        // A new client context, so that the session of the first connection is not resumed.
        connection.setUseCertAuth(true);
        try (Socket sock = pki.context(clientKeys).getSocketFactory().createSocket(Loopback.HOST, server.getLocalPort())) {
            assertEquals("echo GET /", Loopback.request(sock, "GET /"));
        }
        pipe = loopback.next();
        assertInstanceOf(SSLSession.class, pipe.get("sock-ssl-session"));
        // With cert auth on, the same client leaves cert-error unset.
        assertNull(pipe.get("cert-error"));

        // A client with no certificate completes its handshake and is marked.
        try (Socket sock = pki.context(null).getSocketFactory().createSocket(Loopback.HOST, server.getLocalPort())) {
            assertEquals("echo GET /", Loopback.request(sock, "GET /"));
        }
        // A client with no key store gets cert-error 1, the same value as the first connection.
        assertEquals(1, loopback.next().get("cert-error"));
    }
}
