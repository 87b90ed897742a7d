/*
 * Test helper that acts as the handler for a Connection and owns the server sockets a test opens.
 * process answers one line per connection with "echo " and that line, then records the pipeline,
 * and next lets the test thread wait for it. plain and secure bind ephemeral loopback ports and
 * keep them, so that close shuts all of them. request is the client side of the same one-line
 * exchange.
 */
package simple.http.connect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import simple.http.Pipeline;
import simple.http.PipelineHandler;

/**
 * Server sockets on loopback, closed after each test, and a handler that records each pipeline,
 * answers its request line and closes.
 */
final class Loopback implements PipelineHandler {

    static final InetAddress HOST = InetAddress.getLoopbackAddress();

    private final BlockingQueue<Pipeline> handled = new LinkedBlockingQueue<Pipeline>();
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

    @Override
    public void process(Pipeline pipe) throws IOException {
        try (Socket sock = pipe.getSocket()) {
            // Stores the socket's TCP_NODELAY setting as an attribute so tests can check the
            // option as the handler saw it.
            pipe.put("nodelay", sock.getTcpNoDelay());
            String line = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8)).readLine();
            OutputStream out = sock.getOutputStream();
            // A null line, from a peer that closed without sending, is echoed as "echo null".
            out.write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // Added only after the socket is closed, so a pipeline returned by next means its answer
        // has already been written.
        handled.add(pipe);
    }

    /** The next pipeline handled, waiting for it at most ten seconds. */
    Pipeline next() throws InterruptedException {
        // The wait is bounded, so a connection that never reaches the handler fails the test
        // instead of hanging it.
        Pipeline pipe = handled.poll(10, TimeUnit.SECONDS);
        if (pipe == null) {
            throw new AssertionError("no connection was handled");
        }
        return pipe;
    }

    ServerSocket plain() throws IOException {
        // Port 0 asks the system for a free port; tests read it back with getLocalPort.
        return keep(new ServerSocket(0, 50, HOST));
    }

    ServerSocket secure(SSLContext context) throws IOException {
        return keep(context.getServerSocketFactory().createServerSocket(0, 50, HOST));
    }

    private ServerSocket keep(ServerSocket server) {
        servers.add(server);
        return server;
    }

    void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    /** Sends a request line on the client socket and returns the answer, or null when it was closed. */
    static String request(Socket client, String line) throws IOException {
        // The ten-second read timeout keeps a server that never answers from hanging the test.
        client.setSoTimeout(10000);
        OutputStream out = client.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Returns null at the end of the stream, which callers treat as a connection closed
        // unanswered.
        return new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
}
