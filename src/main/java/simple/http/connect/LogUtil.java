/*
 * Formats exceptions and socket addresses for log output, and supplies the prefix used to build
 * logger names. The public reportException overloads both funnel into one private method that
 * picks the log level from the exception type and the logger's enabled levels. The address helpers
 * fall back from socket to socket address to InetSocketAddress, returning null when there is
 * nothing to show, and can optionally resolve host names.
 */
package simple.http.connect;

import com.omnissa.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLHandshakeException;

/**
 * Centralised logging utilities supporting:
 * - consistent translation of some exceptions
 * - generic logger names
 */
public class LogUtil {

    /**
     * Prepended to class names to form logger names, as the other classes here do for their own
     * loggers.
     */
    public static final String OMNISSA_LOG_PREFIX = "com.omnissa." + "vdi." ;

    public static void reportException(Throwable e, String problem, Logger log) {
        reportException(e, problem, null, log);
    }

    public static void reportException(Throwable e, Socket sock, Logger log) {
        reportException(e, null, sock, log);
    }

    /**
     * Either problem or sock may be null; the public overloads each supply exactly one of them.
     */
    private static void reportException(Throwable e, String problem, Socket sock, Logger log) {

        String msg = e.getMessage();
        
        // Handshake failures are never logged at error level, only at debug; with trace also
        // enabled, the peer address includes a DNS lookup.
        if (e instanceof SSLHandshakeException) {
            if (log.isDebugEnabled()) {
                final StringBuilder str = new StringBuilder("SSL handshake exception");
                if (sock != null) {
                    str.append(" for ").append(displayableRemoteSocketAddress(sock, log.isTraceEnabled()));
                }
                str.append(", error was: ").append(msg);
                log.debug(str.toString());
            }
        } else {
            if (problem == null) {
                problem = "Problem processing HTTP connection";
            }
            log.error(problem + ": " + msg);

            if (log.isDebugEnabled()) {
                final StringBuilder str = new StringBuilder(problem);
                if (sock != null) {
                    // Always resolves the host name here, since this only runs when debug logging
                    // is on.
                    str.append(" from ").append(displayableRemoteSocketAddress(sock, true));
                }
                str.append(": ").append(e);
                log.debug(str.toString());
            }
            if (log.isTraceEnabled()) {
                // log stack trace
                log.trace(e, e);
            }
        }
    }
    
    /**
     * Get a user friendly remote socket address, or null if not applicable (e.g., disconnected)
     */
    public static String displayableRemoteSocketAddress(Socket sock) {
        return displayableRemoteSocketAddress(sock, false);
    }
    
    public static String displayableRemoteSocketAddress(Socket sock, boolean lookup) {
        if (sock != null && sock.isConnected()) {
            return displayableSocketAddress(sock.getRemoteSocketAddress(), lookup);
        }
        return null;
    }
    
    public static String displayableSocketAddress(SocketAddress sa, boolean lookup) {
        if (sa instanceof InetSocketAddress)
            return displayableInetSocketAddress((InetSocketAddress)sa, lookup);
        
        // assume SocketAddress is also user friendly
        return (sa != null) ? sa.toString() : null;
    }
    
    private static String displayableInetSocketAddress(InetSocketAddress isa, boolean lookup) {
        String addressString;

        InetAddress ia = (isa != null) ? isa.getAddress() : null;
        if (isa == null || ia == null) {
            return null;
        }
        
        if (lookup) {
            String addr = ia.getHostAddress();
            String name = ia.getCanonicalHostName();
            if (name != null && !name.equals(addr)) {
                // DNS lookup succeeded
                addressString = name + "/" + addr;
            }
            else {
                // DNS lookup unsuccessful - canonical name will be just the address
                addressString = "/" + addr;
            }
        }
        else {
            // InetAddress.toString gives "hostname/literal", with the host name part empty when it
            // was never resolved.
            addressString = ia.toString();
        }
        
        return addressString + ", port:" + isa.getPort();
    }
}
