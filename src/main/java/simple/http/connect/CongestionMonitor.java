package simple.http.connect;

import com.omnissa.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitors incoming connections and detects when extra active connections might be a Bad Thing.
 * <p>
 * Congestion is determined if any of the following occur:
 * <ul>
 * <li>The number of queued handshakes exceeds a threshold (SSL/TLS only)
 * <li>The backlog of active requests exceeds some threshold
 * <li>The backlog of forwards being processed exceeds another threshold
 * <li>The number of delayed connections reaches the tar-pit threshold
 * </ul>
 * <p>
 * Peers reported as misbehaving may be tar-pitted, so that further connections from them are
 * delayed or dropped.
 */

public class CongestionMonitor implements CongestionNotifier {

    private static final Logger log = Logger.getLogger(LogUtil.OMNISSA_LOG_PREFIX + CongestionMonitor.class.getName());

    private static final String NOTIFICATION_CANCELLED = "Handshake timeout";
    private static final String NOTIFICATION_CLOSED = "Input timeout";
    private static final String NOTIFICATION_DROPPED = "Connection drop";
    private static final String NOTIFICATION_ERRORED = "Request error";
    private static final String NOTIFICATION_HANDLED = "Request tally";

    private final long handshakeLifetime;               // How long should a handshake take ?
    private final int tarPitAcceptanceTimeout;        // Acceptance timeout used while the tar-pit has entries
    private final AtomicInteger requestQueueCapacity = new AtomicInteger();
    private final AtomicInteger requestsQueued = new AtomicInteger();
    private final AtomicInteger handshakeProcessorsQueued = new AtomicInteger();
    private final AtomicInteger forwarderTasksQueued = new AtomicInteger();
    private final AtomicInteger tarPitSize = new AtomicInteger();
    private final AtomicInteger tarPitReleaseThreshold = new AtomicInteger();
    private final AtomicInteger handshakeQueueReleaseThreshold = new AtomicInteger();
    private final AtomicInteger requestQueueReleaseThreshold = new AtomicInteger();
    private final AtomicInteger forwarderQueueReleaseThreshold = new AtomicInteger();
    private float thresholdHysteresis;          // The fraction of the congestion threshold below which congestion is released
    private final TarPit tarPit;                     // Need to consider tar-pitting.
    protected volatile boolean considerRateLimiting;            // Need to consider any ratelimiting.
    protected final boolean considerTarring;                   // Need to consider any tar-pit processing.
    private boolean requestQueueCongested = false;
    private boolean handshakeQueueCongested = false;
    private boolean forwarderQueueCongested = false;
    private boolean tarPitCongested = false;
    private boolean congestionWarning = false;      // Has a congestion warning been issued ?
    private LiveParams liveParams = new LiveParams(0, 0, 0, 0, 0L, false);

    @SuppressWarnings("synthetic-access")
    private class LiveParams {
        private final int requestQueueCongestionThreshold;          // The threshold for request congestion
        private final int handshakeQueueCongestionThreshold;        // The threshold for handshake congestion
        private final int forwarderQueueCongestionThreshold;        // The threshold for forwarder congestion
        private final int tarPitCongestionThreshold;        // What pit size is congested?
        private final long acceptanceRateDelay;             // What connection delay duration on congestion ?
        private final boolean glassbox;                     // Transparent monitoring ?

        private LiveParams(int handshakeThreshold, int requestThreshold, int forwarderThreshold, int tarPitThreshold, long acceptDelay, boolean transparency) {
            this.handshakeQueueCongestionThreshold = handshakeThreshold;
            this.requestQueueCongestionThreshold = requestThreshold;
            this.forwarderQueueCongestionThreshold = forwarderThreshold;
            this.tarPitCongestionThreshold = tarPitThreshold;
            this.acceptanceRateDelay = acceptDelay;
            this.glassbox = transparency;
        }
    }
   
    /**
     * Default constructor - no tar-pitting and no rate-limiting.
     */
    CongestionMonitor() {
        // All zeros means no tar-pit is created and every congestion threshold is disabled.
        this(0, 0L, 0, 0, 0, 0L, 0, 0L, 0);
    }

    CongestionMonitor(long handshakeLifeTimeSecs, long tarPitDelay, int acceptTimeout, int tarPitDropThreshold, int tarPitGraceThreshold, long tarPitGracePeriod,
                      int tarPitTallyThreshold, long tarPitTallyPeriod, int thresholdHysteresis) {
        // Hysteresis arrives as a whole percentage. For example, 80 becomes 0.8.
        this.thresholdHysteresis = thresholdHysteresis/100.0f;
        this.tarPitAcceptanceTimeout = acceptTimeout;
        this.handshakeLifetime = handshakeLifeTimeSecs;
        // Tar-pitting is fixed at construction and enabled only by a positive tar-pit delay. When
        // it is off, tarPit is null, so every use of it must be guarded by considerTarring.
        this.considerTarring = tarPitDelay > 0;
        this.considerRateLimiting = false;                              // Enabled by setLiveParams.

        this.tarPit = (considerTarring)
                        ? new TarPit(tarPitDelay, (handshakeLifeTimeSecs * 1000L),
                                        tarPitDropThreshold, tarPitGraceThreshold, tarPitGracePeriod,
                                        tarPitTallyThreshold, tarPitTallyPeriod)
                        : null;
    }

    public boolean addToBlacklist(InetAddress peer) {
        if (considerTarring) {
            String addr = peer.getHostAddress();
            if (tarPit.blacklist(addr)) {
                log.info("Permanently blacklisting peer " + addr);
                return true;
            }
        }
        return false;
    }

    public boolean addToWhitelist(InetAddress peer) {
        if (considerTarring) {
            String addr = peer.getHostAddress();
            if (tarPit.whitelist(addr)) {
                log.info("Whitelisting peer " + addr);
                return true;
            }
        }
        return false;
    }

    /**
     * Allow this connection assessment to influence it further processing
     * by the finer-grained congestion monitor.
     */
    public boolean assessConnection(Socket sock, AtomicBoolean drop) {

        if (!this.considerTarring) {
            return false;
        }

        final String peer = sock.getInetAddress().getHostAddress();
        final TarPit.PeerAssessment assessment = this.tarPit.assess(sock, peer);

        logPeerAssessment(assessment, peer);

        // A pitted connection is held for later and is not dropped. drop is written only when true
        // is returned, so on false the caller's value is left unchanged.
        if (assessment.pitted) {
            drop.set(false);
            return true;
        }

        if (assessment.drop) {
            drop.set(true);
            return true;
        }

        return false;
    }

    /**
     * Poll the tar-pit for the next connection to manage.
     */
    public Socket nextRetarded(AtomicBoolean drop) {

        if (this.considerTarring) {
            final TarPit.PollResponse response = this.tarPit.next();
            logPollResponse(response);
            // The drop flag is set from every poll response, even when it carries no socket.
            drop.set(response.drop);
            return response.sock;
        }
        return null;
    }

    /**
     * Determine if any monitored items exceed their congestion thresholds.
     *
     * @return true if known threshold levels have been exceeded
     */
    public boolean isCongested(boolean includeHandshakes) {

        boolean congested;

        boolean forceDebug = false;

        // The per-queue flags are refreshed before they are combined, so the result reflects the
        // latest lazily set counts.
        determineCongestion(includeHandshakes);

        congested = this.forwarderQueueCongested
                    || this.requestQueueCongested
                    || this.handshakeQueueCongested
                    || this.tarPitCongested;

        // The warning flag makes the warn and info messages fire only on a change of state.
        // forceDebug makes sure that change is also logged at debug level even without glassbox.
        if (congested && !this.congestionWarning) {
            log.warn("Connection processor queues are congested - new connections may not be processed quickly");
            this.congestionWarning = true; // Prevents continual repetition of the warning
            forceDebug = true;
        } else if (!congested && this.congestionWarning) {
            log.info("Connection processor queues are no longer congested");
            this.congestionWarning = false;
            forceDebug = true;
        }

        if (shouldLog(forceDebug)) {
            doLog(getCongestionStats(includeHandshakes), forceDebug);
        }

        return congested;
    }


    public long getHandshakeLifetime() {
        return this.handshakeLifetime;
    }

    /**
     * The acceptance delay to apply when rate-limiting.
     */
    public long getRateLimitingDelay() {
        return this.liveParams.acceptanceRateDelay;
    }

    /**
     * Supply either the tar-pit timeout if entries exist or the defaultTimeout
     */
    public int getAcceptanceTimout(int defaultTimeout) {

        // The shorter tar-pit timeout applies only while the pit holds entries, which lets pitted
        // connections be polled promptly.
        if (considerTarring && this.tarPit.entries() > 0) {
            return this.tarPitAcceptanceTimeout;
        }

        return defaultTimeout;
    }

    /**
     * If detailed congestion and behavioural information is needed then supply it via this method.
     */
    public String getCongestionStats(boolean includeHandshakes) {

        final StringBuilder sb = new StringBuilder("CongestionMonitor:[");

        // The tar pit info
        if (considerTarring) {
            sb.append("\ntar-pit=").append(this.tarPit.entries());
            if (considerRateLimiting) {
                sb.append(", threshold=").append(this.liveParams.tarPitCongestionThreshold);
                sb.append(", ret-congestion=").append(this.tarPitCongested);
            }
        }

        // The handshake info
        if (includeHandshakes) {
            sb.append("\nhandshakes=").append(this.handshakeProcessorsQueued);
            if (considerRateLimiting) {
                sb.append(", threshold=").append(this.liveParams.handshakeQueueCongestionThreshold);
                sb.append(", hsh-congestion=").append(this.handshakeQueueCongested);
            }
        }

        sb.append("\nrequests=").append(this.requestsQueued);
        if (considerRateLimiting) {
            sb.append(", threshold=").append(this.liveParams.requestQueueCongestionThreshold);
            sb.append(", req-cap=").append(this.requestQueueCapacity);
            sb.append(", req-congestion=").append(this.requestQueueCongested);
        }

        sb.append("\nforwarders=").append(this.forwarderTasksQueued);
        if (considerRateLimiting) {
            sb.append(", threshold=").append(this.liveParams.forwarderQueueCongestionThreshold);
            sb.append(", fwd-congestion=").append(this.forwarderQueueCongested);
        } else {
            sb.append(", no rate-limiting");
        }
        sb.append(']');

        return sb.toString();
    }

    protected boolean getTransparency() {
        return this.liveParams.glassbox;
    }

    /**
     * Define a set of settings along with their thresholds that can cause congestion.
     * <p>
     * A threshold of zero or less disables the corresponding congestion check.
     *
     * @param handshakeThreshold  queued handshakes at which the handshake queue is congested
     * @param requestThreshold    queued requests at which the request queue is congested
     * @param forwarderThreshold  queued forwarder tasks at which the forwarder queue is congested
     * @param tarPitThreshold     tar-pit entries at which the tar-pit is congested
     * @param acceptDelay         acceptance delay when rate-limiting; a positive value enables rate-limiting
     * @param transparency        Is monitoring tracing enabled
     * @param thresholdHysteresis the percentage of a threshold below which congestion is released
     */
    public void setLiveParams(int handshakeThreshold,
                    int requestThreshold, int forwarderThreshold,
                    int tarPitThreshold, long acceptDelay,
                    boolean transparency, int thresholdHysteresis) {

        // All thresholds are swapped as a single immutable object, so a reader never sees a mix of
        // old and new values. The hysteresis and rate-limiting fields are written separately, so
        // they may briefly disagree with it.
        this.liveParams = new LiveParams(handshakeThreshold,
                requestThreshold, forwarderThreshold,
                tarPitThreshold, acceptDelay, transparency);

        this.thresholdHysteresis = thresholdHysteresis/100.0f;
        // Rate-limiting is enabled only by a positive accept delay. Thresholds set with a delay of
        // zero still drive congestion detection but are left out of the stats and toString.
        this.considerRateLimiting = acceptDelay > 0;
    }

    protected void logTarringStats() {
        if (shouldLog()) {
            final StringBuilder sb = new StringBuilder("CongestionMonitor tar-pit:[");
            if (considerTarring) {
                this.tarPit.getCounts(sb);
            }
            sb.append(']');
            doLog(sb.toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Congestion Monitor config");

        sb.append(": hsh-lifetime=").append(this.handshakeLifetime);

        if (considerRateLimiting) {
            sb.append(", hsh-threshold=").append(this.liveParams.handshakeQueueCongestionThreshold);
            sb.append(", req-threshold=").append(this.liveParams.requestQueueCongestionThreshold);
            sb.append(", fwd-threshold=").append(this.liveParams.forwarderQueueCongestionThreshold);
        } else {
            sb.append(", no rate-limiting");
        }

        if (considerTarring) {
            if (considerRateLimiting) {
                sb.append(", ret-threshold=").append(this.liveParams.tarPitCongestionThreshold);
            }
            sb.append(", ");
            this.tarPit.getConfig(sb);
            sb.append(", accept-timeout=").append(this.tarPitAcceptanceTimeout);
        } else {
            sb.append(", no tar-pit");
        }

        if (considerRateLimiting) {
            sb.append(", hysteresis=").append(this.thresholdHysteresis);
            sb.append(", accept-delay=").append(this.liveParams.acceptanceRateDelay);
        }

        return sb.toString();
    }

    /**
     * Update the congestion state of the monitor.
     */
    private void determineCongestion(boolean includeHandshakes) {


        this.forwarderQueueCongested = determineCongestion(
                this.forwarderTasksQueued,
                this.liveParams.forwarderQueueCongestionThreshold,
                this.forwarderQueueReleaseThreshold,
                this.forwarderQueueCongested);

        this.requestQueueCongested = determineCongestion(
                this.requestsQueued,
                this.liveParams.requestQueueCongestionThreshold,
                this.requestQueueReleaseThreshold,
                this.requestQueueCongested);

        // The handshake flag is only re-evaluated when handshakes are included. Otherwise it keeps
        // its last value and still counts towards isCongested.
        if (includeHandshakes) {
            this.handshakeQueueCongested = determineCongestion(this.handshakeProcessorsQueued,
                    this.liveParams.handshakeQueueCongestionThreshold,
                    this.handshakeQueueReleaseThreshold,
                    this.handshakeQueueCongested);
        }

        if (considerTarring) {
            // The tar-pit size is copied into an AtomicInteger so it can go through the same
            // hysteresis check as the queue counters.
            this.tarPitSize.set(this.tarPit.entries());
            this.tarPitCongested = determineCongestion(this.tarPitSize,
                    this.liveParams.tarPitCongestionThreshold,
                    this.tarPitReleaseThreshold,
                    this.tarPitCongested);
        }
    }

    /**
     * For a given tracked value and its corresponding threshold and release threshold determines if a resource
     * is under congestion or no longer is under congestion.
     *
     * No threshold disables the check.
     *
     * @param size The tracked resource value
     * @param threshold The congestion threshold value
     * @param releaseThreshold The release threshold value
     * @param congestion The current congestion state
     */
    private boolean determineCongestion(
            final AtomicInteger size,
            final int threshold,
            AtomicInteger releaseThreshold,
            boolean congestion) {

        if (threshold <= 0) {
            // A threshold of zero or less turns the check off, so the default LiveParams of all
            // zeros never reports congestion until setLiveParams supplies thresholds.
            return false;
        }

        int count = size.get();

        // Congestion starts once the count reaches the threshold, and the release level is fixed
        // at that moment from the hysteresis then in force. With a threshold of 200 and 75%
        // hysteresis the release level is 150, so the state stays congested until the count falls
        // below 150.
        if (!congestion && count >= threshold) {
            // The cast truncates toward zero, so a threshold of 3 at 50% gives a release level of
            // 1, not 2.
            releaseThreshold.set((int) (this.thresholdHysteresis * threshold));
            return true;
        } else if (!congestion || count < releaseThreshold.get()) {
            return false;
        }

        return congestion;
    }


    @Override
    public void notifyCancelled(InetAddress peer) {

        if (considerTarring) {
            final String addr = peer.getHostAddress();
            // Whitelisted peers are exempt from all notifications, including the tally for handled
            // requests.
            if (!shouldIgnoreNotification(addr, NOTIFICATION_CANCELLED)) {
                // Handshake and input timeouts pass true to badPeer, while drops and request
                // errors pass false. Successful requests are tallied instead.
                TarPit.NotificationResponse response = this.tarPit.badPeer(addr, true);
                logNotificationResponse(response, addr, NOTIFICATION_CANCELLED, true);
            }
        }
    }

    @Override
    public void notifyClosed(InetAddress peer) {

        if (considerTarring) {
            final String addr = peer.getHostAddress();
            if (!shouldIgnoreNotification(addr, NOTIFICATION_CLOSED)) {
                TarPit.NotificationResponse response = this.tarPit.badPeer(addr, true);
                logNotificationResponse(response, addr, NOTIFICATION_CLOSED, true);
            }
        }
    }

    @Override
    public void notifyDropped(InetAddress peer) {

        if (considerTarring) {
            final String addr = peer.getHostAddress();
            if (!shouldIgnoreNotification(addr, NOTIFICATION_DROPPED)) {
                TarPit.NotificationResponse response = this.tarPit.badPeer(addr, false);
                logNotificationResponse(response, addr, NOTIFICATION_DROPPED, true);
            }
        }
    }

    @Override
    public void notifyErrored(InetAddress peer) {

        if (considerTarring) {
            final String addr = peer.getHostAddress();
            if (!shouldIgnoreNotification(addr, NOTIFICATION_ERRORED)) {
                TarPit.NotificationResponse response = this.tarPit.badPeer(addr, false);
                logNotificationResponse(response, addr, NOTIFICATION_ERRORED, true);
            }
        }
    }

    @Override
    public void notifyHandled(InetAddress peer) {

        if (considerTarring) {
            final String addr = peer.getHostAddress();
            if (!shouldIgnoreNotification(addr, NOTIFICATION_HANDLED)) {
                TarPit.NotificationResponse response = this.tarPit.tally(addr);
                logNotificationResponse(response, addr, NOTIFICATION_HANDLED, false);
            }
        }
    }

    @Override
    public void updateRequestQueueCounts(int capacity, int queued) {
        // lazySet avoids a full memory barrier on these hot-path updates. A reader may briefly see
        // a slightly stale count, which the hysteresis tolerates.
        this.requestQueueCapacity.lazySet(capacity); // Non-blocking setting
        this.requestsQueued.lazySet(queued); // Non-blocking setting
    }

    @Override
    public void updateHandshakeQueueCount(int queued) {
        this.handshakeProcessorsQueued.lazySet(queued); // Non-blocking setting
    }

    @Override
    public void updateForwarderQueueCount(int queued) {
        this.forwarderTasksQueued.lazySet(queued); // Non-blocking setting
    }

    private void logNotificationResponse(TarPit.NotificationResponse response,
                                         String peer,
                                         String notification,
                                         boolean logCount) {

        if (response.blacklisted) {
            // A blacklisting is logged only when the TarPit supplies a reason.
            if (response.reason != null) {
                StringBuilder sb = new StringBuilder("Blacklisting peer ");
                sb.append(peer).append(": ").append(response.reason);
                log.warn(sb.toString());
            }
        } else if (logCount && response.count > 0 && shouldLog()) {
            StringBuilder sb = new StringBuilder(notification);
            sb.append(" notified for ").append(peer).append(": ");
            sb.append(response.count).append(" of ").append(response.threshold);
            doLog(sb.toString());
        }
    }

    private void logPeerAssessment(TarPit.PeerAssessment assessment, String peer) {
        if (assessment.pitted) {
            if (shouldLog()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Added new connection to tar pit from ");
                sb.append(peer).append(": ").append(assessment.count);
                sb.append(" of ").append(assessment.threshold);
                doLog(sb.toString());
            }
        }
    }

    private void logPollResponse(TarPit.PollResponse response) {
        if (response.notlisted) {
            StringBuilder sb = new StringBuilder();
            sb.append("Found a connection from ").append(response.peer);
            sb.append(" in tar-pit without a matching list entry.");
            log.warn(sb.toString());
        } else if (response.peer != null && shouldLog()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Connections for ").append(response.peer);
            sb.append(" left in tar-pit: ").append(response.count);
            doLog(sb.toString());
        }
    }

    private boolean shouldIgnoreNotification(String peer, String notification) {
        boolean whitelisted = this.tarPit.whitelisted(peer);
        if (whitelisted && shouldLog()) {
            StringBuilder sb = new StringBuilder(notification);
            sb.append(" notification ignored for whitelisted peer ");
            sb.append(peer);
            doLog(sb.toString());
        }
        return whitelisted;
    }

    protected boolean shouldLog() {
        return shouldLog(false);
    }

    protected boolean shouldLog(boolean forceDebug) {
        // Debug output needs glassbox or a forced message. Trace level logs everything regardless.
        return ((forceDebug || liveParams.glassbox) && log.isDebugEnabled()) || log.isTraceEnabled();
    }

    protected void doLog(String msg) {
        doLog(msg, false);
    }

    protected void doLog(String msg, boolean forceDebug) {
        if ((forceDebug || liveParams.glassbox) && log.isDebugEnabled()) {
            log.debug(msg);
        } else if (log.isTraceEnabled()) {
            log.trace(msg);
        }
    }
}
