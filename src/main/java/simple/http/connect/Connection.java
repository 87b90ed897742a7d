package simple.http.connect;

import java.net.ServerSocket;

import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationConfig;

/**
 * When passed the server socket a new object will be instantiated to process
 * ServerSocket connections.
 */
public class Connection implements ConfigureProcessor {

    private final SocketHandler handler;
    /**
     * The monitor is created lazily by connect if configureMonitoring was never called. That
     * default has tar-pitting and rate-limiting disabled.
     */
    private CongestionMonitor monitor = null;
    private boolean useCertAuth = false;
    private boolean useCertRevocation = false;
    /**
     * The revocation settings are volatile so that processor threads see replacements made after
     * connect.
     */
    private volatile RevocationConfig revocationConfig;
    private volatile RevocationCheck revocationCheck;

    /**
     * Create a new connection processor.  The handler does the actual work on the
     * connection.
     * @param handler from which to get created containers.
     */
    public Connection(SocketHandler handler) {
        this.handler = handler;
    }

    /**
     * Define the thresholds used for configuring the tarring of connection requests.
     *
     * @param handshakeLifetime   the maximum handshake lifetime
     * @param tarPitDelay         the tar-pit delay; a positive value enables tar-pitting
     * @param acceptTimeout       acceptance timeout used while the tar-pit has entries
     * @param dropThreshold       tar-pit drop threshold
     * @param graceThreshold      tar-pit grace threshold
     * @param gracePeriod         tar-pit grace period
     * @param tallyThreshold      tar-pit tally threshold
     * @param tallyPeriod         tar-pit tally period
     * @param thresholdHysteresis the percentage of a threshold below which congestion is released
     * @return the configured congestion monitor
     */
    public CongestionMonitor configureMonitoring(
                    final long handshakeLifetime,
                    final long tarPitDelay,
                    final int acceptTimeout,
                    final int dropThreshold,
                    final int graceThreshold,
                    final long gracePeriod,
                    final int tallyThreshold,
                    final long tallyPeriod,
                    final int thresholdHysteresis) {

        // Each call replaces the monitor. Processors already created by connect keep the monitor
        // they were given.
        this.monitor = new CongestionMonitor(handshakeLifetime,
                                            tarPitDelay,
                                            acceptTimeout,
                                            dropThreshold,
                                            graceThreshold,
                                            gracePeriod,
                                            tallyThreshold,
                                            tallyPeriod,
                                            thresholdHysteresis);

        return this.monitor;
    }

    /**
     * Supply a server socket to create and configure the appropriate connection processor
     * under which incoming connections will be accepted and managed.
     *
     * @param sock - Accept connections managed through this processor.
     */
    public void connect(ServerSocket sock) {
        if (this.monitor == null) {
            this.monitor = new CongestionMonitor(); // All default config
        }
        // The same monitor instance is shared by every processor created from this Connection, so
        // congestion is judged across all of their sockets.
        new Processor(this.handler, sock, this.monitor, this);
    }

    public void setUseCertAuth(boolean useCertAuth) {
        this.useCertAuth = useCertAuth;
    }

    public void setUseCertRevocation(boolean useCertRevocation) {
        this.useCertRevocation = useCertRevocation;
    }

    /**
     * Is client certificate authentication required?
     *
     * @return true if client authentication is required, false otherwise
     */
    @Override
    public boolean isUseCertAuth() {
        return this.useCertAuth;
    }


    /**
     * Is connection pool member revocation checking to be performed when a peer authenticates with a client certificate?
     *
     * @return <b>true</b> if connection pool member revocation checking is required, <b>false</b> otherwise
     */
    @Override
    public boolean isUseCertRevocation() {
        return useCertRevocation;
    }

    public void setRevocationConfig(RevocationConfig revocationConfig) {
        this.revocationConfig = revocationConfig;
    }

    /**
     * Obtain the configuration for certificate revocation checking.
     *
     * @return certificate revocation checking configuration
     */
    @Override
    public RevocationConfig getRevocationConfig() {
        return revocationConfig;
    }

    public void setRevocationCheck(RevocationCheck revocationCheck) {
        this.revocationCheck = revocationCheck;
    }

    /**
     * Obtains the connection pool member certificate revocation checking mechanism.
     *
     * @return connection pool member certificate revocation checking mechanism.
     */
    @Override
    public RevocationCheck getRevocationCheck() {
        return revocationCheck;
    }
}
