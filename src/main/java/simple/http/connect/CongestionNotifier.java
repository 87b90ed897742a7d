package simple.http.connect;

import java.net.InetAddress;

/**
 * This interface supplies the means of notifying the congestion management system about connection level
 * information and queue sizes.
 */

public interface CongestionNotifier {

    /**
     * On a handshake timeout, notify the congestion management system about the peer.
     */
    void notifyCancelled(InetAddress peerAddr);

    /**
     * On an input timeout, notify the congestion management system about the peer.
     */
    void notifyClosed(InetAddress peerAddr);

    /**
     * Notify the congestion management system that a dropped connection against the peer occurred.
     */
    void notifyDropped(InetAddress peerAddr);

    /**
     * On seeing a problem with a request, notify the congestion management system about the peer.
     */
    void notifyErrored(InetAddress peerAddr);

    /**
     * On successfully fetching a peer's HTTP request notify the congestion management system about the peer.
     */
    void notifyHandled(InetAddress peerAddr);
    
    /**
     * Update the capacity and queued count of the request queue.
     */
    void updateRequestQueueCounts(int capacity, int queued);
    
    /**
     * Update the number of queued handshake tasks.
     */
    void updateHandshakeQueueCount(int queued);
    
    /**
     * Updates the number of queued forward tasks.
     */
    void updateForwarderQueueCount(int queued);
}
