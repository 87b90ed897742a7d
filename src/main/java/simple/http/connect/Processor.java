/*
 * Runs a dedicated thread that accepts connections from one server socket and passes each into the
 * HTTP stack. When the congestion monitor enables tarring, accepts get a timeout, so the loop
 * alternates between taking new sockets and releasing sockets the monitor held back once it hands
 * them back. New sockets may be accepted, dropped or held. Secure sockets go to the despatcher
 * pool with the monitor's handshake settings. Plain sockets are configured and processed inline on
 * this thread. After each handled socket the loop may sleep while the monitor reports congestion,
 * which slows the rate of accepts.
 */
package simple.http.connect;

import com.omnissa.vdi.logger.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

import simple.http.PlainAttributes;
import simple.http.connect.pool.Despatcher;
import simple.util.PriorityQueue;
import simple.util.QueueMonitor;

/**
 * The <code>Processor</code> object is used to process incoming
 * connections. When a connection is accepted this processor will
 * call upon the {@link simple.http.connect.SocketHandler} object
 * to handle the incoming connection.
 *
 */

@SuppressWarnings("PackageAccessibility")
final class Processor extends Thread {

    private static final Logger log = Logger.getLogger("com.omnissa.vdi." + Processor.class.getName());
    static {
        log.info("Logging HTTP processor installed");
    }

    /**
     * These action labels only feed the debug log lines and do not change how a socket is treated.
     */
    private static final String ACTION_ACCEPTED = "Accepted";
    private static final String ACTION_DROPPED = "Dropped";
    private static final String ACTION_RETARDING = "Retarding";
    private static final String ACTION_HANDLING = "Handling retarded";

    /**
     * Configures each accepted socket
     */
    private final Configurator configurator = ConfiguratorFactory.getInstance();
    
    /**
     * Handles each accepted socket
     */
    private final SocketHandler handler;
    
    /**
     * The server socket connections are accepted from
     */    
    private final ServerSocket server;
    
    /**
     * Whether connections arrive through a secured socket-layer socket
     */
    private final boolean secure;

    /**
     * Provides congestion evaluation mechanisms
     */
    private final CongestionMonitor monitor;

    /**
     * Accept timeout of the server socket, or a fallback if it could not be read
     */
    private final int defaultTimeout;

    /**
     * Only used when despatching secure sockets; plain sockets never touch it.
     */
    private final ConfigureProcessor cp;

    /**
     * 
     * @param handler
     *            the object used to process the incoming connection
     * @param server
     *            provides connection to the endpoint
     * @param monitor
     *            provides some direction on how to manage the flood of new
     *            connections
     * @param cp
     *            passed on when despatching secure connections
     */
    public Processor(SocketHandler handler, ServerSocket server, CongestionMonitor monitor, ConfigureProcessor cp) {
        this.handler = handler;
        this.server = server;
        this.monitor = monitor;
        this.cp = cp;
        // The socket type alone decides the secure path, both here and in execute.
        this.secure = server instanceof SSLServerSocket;
        setName(secure ? "HTTPS Connection Processor" : "HTTP Connection Processor");
        // If the current accept timeout cannot be read, a secure socket is treated as having no
        // timeout (0) and a plain one as having 5000 ms. The result becomes the base value handed
        // to the monitor when it computes accept timeouts.
        int timeout;
        try {
            timeout = server.getSoTimeout();
        } catch (IOException e) {
            String msg = "Cannot get current timeout for server socket, ";
            if (secure) {
            	msg += "assuming none";
            	timeout = 0;
            } else {
                msg += "defaulting to 5 seconds";            	
            	timeout = 5000;
            }
        	log.warn(msg);        		
        }

        this.defaultTimeout = timeout;
        // The thread starts only after every final field is assigned, so run sees a fully built
        // object as soon as construction returns.
        start();
    }

    /**
     * Simply waits for incoming connectivity upon
     * the socket server during its life-cycle
     */
    public void run() {
        log.info("Waiting for connections on port {} with timeout {} ms",
                new Object[]{server.getLocalPort(), defaultTimeout});
        // The outer loop restarts the accept loop after any error, so one failing accept does not
        // stop the listener. It exits only when the server socket is already closed, or after an
        // SSLException, in which case it first closes the socket itself.
        do {
        	try {
            while (true) {
                execute();
            }
        	} catch(Throwable e) {
                LogUtil.reportException(e, "Problem with HTTP listener", log);
                if (server.isClosed()) {
                    break;
                }
                if (e instanceof SSLException) {
                    log.fatal("Connection Processor is exiting");
                    try {
                        server.close();
                    } catch (IOException alreadyBroken) {
                        // ignored
                    }
                    break;
                }
        	}
		} while (true);

    }

    private void execute() throws IOException, InterruptedException {
        // Passed to the monitor calls and read straight after them to learn whether the returned
        // socket must be closed rather than handled.
        AtomicBoolean dropConnection = new AtomicBoolean();
        Socket sock;
        String action;
        // Repeats until a socket is chosen for handling; sockets that are dropped or held back
        // fall through to the next accept.
        for (;;) {
            if (monitor.considerTarring) {
                // The timeout is set before every accept. When accept times out, the catch block
                // below gets a chance to release held sockets.
                server.setSoTimeout(monitor.getAcceptanceTimout(defaultTimeout));
            }
            try {
                sock = server.accept();
                if (!monitor.considerTarring) {
                    action = ACTION_ACCEPTED;
                    break;
                }
                // A false result means this address is not being held back, so the socket is
                // handled like any other.
                if (!monitor.assessConnection(sock, dropConnection)) {
                    action = ACTION_ACCEPTED;
                    break;
                }
                // Here the monitor either wants the socket closed or has kept it. In both cases
                // there is no break, so the loop goes back to accepting.
                if (dropConnection.get()) {
                    try {
                        sock.close();
                    } catch (IOException see) {
                    }
                    action = ACTION_DROPPED;
                }
                else {
                    action = ACTION_RETARDING;
                }
                if (log.isDebugEnabled()) {
                    log.debug(action +
                              " connection attempt from blacklisted address " + LogUtil.displayableRemoteSocketAddress(sock));
                }
            } catch (SocketTimeoutException ste) {
                // Without tarring, a timeout is simply swallowed and accept is retried.
                if (monitor.considerTarring) {
                    
                    // A null result means no held socket is due yet, so the loop returns to
                    // accepting.
                    sock = monitor.nextRetarded(dropConnection);
                    if (sock == null) {
                        continue;
                    } 
                    else if (dropConnection.get()) {
                        try {
                            sock.close();
                        } catch (IOException see) {
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(ACTION_DROPPED + " retarded connection from " + LogUtil.displayableRemoteSocketAddress(sock));
                        }
                        continue;
                    }
                    else {
                        action = ACTION_HANDLING;
                        break;
                    }
                }
            }
        }
        // Stats are logged once per socket that reaches handling, whether it was freshly accepted
        // or released from holding.
        if (monitor.considerTarring) {
            monitor.logTarringStats();
        }
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(action);
            sb.append(" connection on port ").append(sock.getLocalPort());
            sb.append(" from ");
            sb.append(LogUtil.displayableRemoteSocketAddress(sock));
            log.debug(sb.toString());
        }
        // Secure connections are handed off to the despatcher, so their handshake does not block
        // this accept thread. Plain connections run to completion here before the next accept.
        if (secure) {
            Despatcher
                    .getInstance()
                    .despatch(
                            monitor, 
                            configurator, 
                            handler, 
                            sock, 
                            monitor.getHandshakeLifetime(), 
                            monitor.getTransparency(),
                            cp);
        } else {
            try {
                // The steps must run in this order: handshake, then socket configuration, then
                // pipeline processing. A failure in any of them skips the rest and closes the
                // socket.
                handshake(sock);
                configure(sock);
                process(sock);
            } catch (Exception e) {
                LogUtil.reportException(e, sock, log);
                try {
                    sock.close();
                } catch (IOException ioe) {}
                // Only IOException failures are reported, with the peer address, and only while
                // tarring is on.
                if (monitor.considerTarring && e instanceof IOException) {
                    monitor.notifyDropped(sock.getInetAddress());
                }
            }
        }
        if (monitor.considerRateLimiting) {
            if (monitor.isCongested(secure)) {
                // Sleeping here blocks further accepts, which throttles intake. An interrupt
                // propagates out to run, which logs it and resumes the loop.
                Thread.sleep(monitor.getRateLimitingDelay());
            }
        }
    }

    /**
     * Plain sockets have no handshake; this only leaves a trace entry so the steps line up with
     * the secure path.
     */
    private void handshake(Socket sock) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Skipping handshake for non-SSL connection.");
        }
    }

    private void configure(Socket sock) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Calling Configurator.configure...");
        }
        configurator.configure(sock);
        if (log.isTraceEnabled()) {
            log.trace("Configurator.configure done.");
        }
    }

    private void process(Socket sock) throws Exception {
        log.trace("Calling SocketHandler.process...");
        // SocketHandler copies each attribute into the new Pipeline under the same key, which lets
        // downstream handlers reach the congestion monitor.
        PlainAttributes attrs = new PlainAttributes();
        attrs.put("congestion-notifier", monitor);
        handler.process(sock, attrs);
        if (monitor.considerRateLimiting) {
            notifyQueueStatus();
        }
        log.trace("SocketHandler.process done.");
    }

    private void notifyQueueStatus() {
        // Reports the shared request queue's capacity and current size, so the monitor's
        // congestion checks reflect the latest load.
        QueueMonitor queueMonitor = PriorityQueue.monitor.get();
    	monitor.updateRequestQueueCounts(queueMonitor.getCapacity(), queueMonitor.getCount());
    }
}
