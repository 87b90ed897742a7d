/*
 * Starts a small server on loopback and answers every connection with a plain-text HTTP/1.0
 * response. main builds one Connection around a SocketHandler whose handler is answer. It sets the
 * connection's monitoring and connects it to a plain server socket. When a key store property is
 * set, it also connects a TLS server socket on the next port. answer reads the request line, skips
 * the headers, writes each pipeline attribute as a line of the body and closes the socket.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import simple.http.Pipeline;
import simple.http.connect.Connection;
import simple.http.connect.SocketHandler;

/**
 * Serves plain connections on loopback at the given port and, when javax.net.ssl.keyStore is set,
 * TLS connections on the next port. Each answer shows the request line and the pipeline's
 * attributes.
 */
public class ExampleServer {

    public static void main(String[] args) throws IOException {
        // With no argument the plain port is 8080 and the TLS port 8081; a non-numeric argument
        // throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Connection connection = new Connection(new SocketHandler(ExampleServer::answer));
        connection.configureMonitoring(30, 1000, 100, 5, 5, 10000, 100, 10000, 75);
        connection.connect(new ServerSocket(port, 50, loopback));
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            connection.setUseCertAuth(true);
            connection.connect((SSLServerSocket) SSLServerSocketFactory.getDefault()
                    .createServerSocket(port + 1, 50, loopback));
        }
    }

    private static void answer(Pipeline pipe) throws IOException {
        try (Socket sock = pipe.getSocket()) {
            // ISO-8859-1 reads each byte as one char, so any byte sequence decodes without error.
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            // String.valueOf turns a null request line, from a client that closed without sending,
            // into the text "null" instead of throwing.
            StringBuilder body = new StringBuilder(String.valueOf(in.readLine())).append('\n');
            // Reading stops at the blank line that ends the headers, or at the end of the stream.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // the headers are read and left unanswered
            }
            // Writes every attribute the pipeline carries when answer runs, one name and value per
            // line.
            for (String name : pipe.keySet()) {
                body.append(name).append(": ").append(pipe.get(name)).append('\n');
            }
            byte[] content = body.toString().getBytes(StandardCharsets.ISO_8859_1);
            OutputStream out = sock.getOutputStream();
            // Content-Length comes from the encoded bytes, so it matches the body written next.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + content.length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        }
    }
}
