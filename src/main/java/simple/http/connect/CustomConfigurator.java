package simple.http.connect;

import com.omnissa.vdi.logger.Logger;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Configures a connected socket with the appropriate parameters.
 */

public class CustomConfigurator implements Configurator {

    private static final int IPTOS_THROUGHPUT = 0x08;
    private static final int IPTOS_LOWDELAY = 0x10;
    
    private static final Logger log = Logger.getLogger(LogUtil.OMNISSA_LOG_PREFIX + CustomConfigurator.class.getName());

    public CustomConfigurator() {
    }
    
    @Override
    public void configure(Socket sock) throws IOException {
        // A send size of -1 copies the receive buffer size into the send buffer. A read timeout of
        // 0 means reads never time out, and keep-alives are disabled.
        this.initialiseSocketConnection(sock, -1, false, 0);
    }

    /**
     * This method initialises the Socket connection and allows configuration
     * of the socket to be undertaken automatically.
     * 
     * internal use only
     * 
     * @param socket
     *      the connected Socket to configure
     * @param sendSize
     *      the size of the SendBufferSize in bytes
     *      (NOTE: if this value is negative, the receive buffer size will be used;
     *      if it is 0, the send buffer size is left unchanged)
     * @param keepAlives
     *      whether to enable socket keep-alives
     * @param readTimeout
     *      the socket read timeout in ms
     * 
     * @throws IOException
     *      if the socket options cannot be set
     */
    private void initialiseSocketConnection(
            final Socket socket,
            final int sendSize,
            final boolean keepAlives,
            final int readTimeout)
            throws IOException {

        if ( log.isTraceEnabled() ) {
            // The exception is created only to capture the stack and name the two nearest callers
            // in the trace message.
            Exception e = new Exception();
            StackTraceElement [] ste = e.getStackTrace();
            SocketAddress remoteSocketAddress = null;
            if ( socket != null )
                remoteSocketAddress = socket.getRemoteSocketAddress();
            log.trace( "initialiseSocketConnection(remote="+remoteSocketAddress+" sendSize="+sendSize+" keepAlives="+keepAlives+" readTimeout="+readTimeout+") caller="+
                       (ste.length>1?ste[1].toString():"unknown")+", "+(ste.length>2?ste[2].toString():"unknown") );
        }

        
        if (socket == null) {
            throw new IllegalArgumentException("socket must be supplied");
        }

        if (sendSize > 0) {
            socket.setSendBufferSize(sendSize);
        }

        // A negative size makes the send buffer match the receive buffer, while zero leaves the
        // send buffer untouched.
        if (sendSize < 0) {
            socket.setSendBufferSize(socket.getReceiveBufferSize());
        }

        this.setCommonSocketOptions(socket, keepAlives, readTimeout);
    }

    /**
     * Sets the common socket options for this connection to improve
     * the behaviour of the Socket
     *
     * @param s the Java Socket that will be configured
     */
    private void setCommonSocketOptions(final Socket s, final boolean keepAlives, final int readTimeout) throws SocketException {

        // Set the socket read timeout (for a dead socket)
        // this ensures a read of the socket can time out
        s.setSoTimeout(readTimeout);

        // Uses the socket keepAlive mechanism
        s.setKeepAlive(keepAlives);

        // Indicate not interested in Nagle's algorithm / TCP coalescing
        s.setTcpNoDelay(true);

        // Some platforms reject setting the traffic class. The failure is logged and the remaining
        // options stay applied.
        try {
            // Set IPTOS bits for low delay and throughput
            s.setTrafficClass(IPTOS_THROUGHPUT | IPTOS_LOWDELAY);

        } catch (SocketException soe) {
            log.warn("Cannot set traffic class on this socket: " + soe +
                ".\nOn OS X, you may need to set: '-Djava.net.preferIPv4Stack=true'.");
        }
    }

}
