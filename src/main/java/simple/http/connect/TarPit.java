/*
 * Tracks misbehaving peers by address and slows down or refuses their new connections. Error
 * reports and connection tallies are counted per peer in two sliding greylists. Crossing a
 * threshold moves the peer into a blacklist entry that is either timed or permanent. While a peer
 * is blacklisted, assess parks each new socket in a delay queue up to a per-peer cap, and next
 * releases sockets whose delay has passed while lowering that peer's count. A background watcher
 * periodically removes blacklist entries that have expired and have no sockets left in the queue.
 */
package simple.http.connect;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * TarPit maintains a delay queue of new connections for a period of
 * time in an attempt to rate limit short lived connections.  Semantics
 * are: If the number of new connections per client exceeds some number
 * within some period of time, simply keep their connections in the
 * delay queue until they are expired.
 */
public class TarPit {

    private static final String BLACKLIST_REASON_CANCELLED = "handshake timed out";
    private static final String BLACKLIST_REASON_ERRORED = "exceeded error threshold";
    private static final String BLACKLIST_REASON_TALLY = "exceeded tally threshold";

    /**
     * Upper bound on the pause between blacklist watcher passes.
     */
    private static final long MAX_WATCHER_PERIOD = 5000;  // five seconds

    /**
     * Holds parked sockets. The queue only yields an entry once its getDelay reaches zero, that is
     * `delay` ms after it was added.
     */
    private DelayQueue<TarPitEntry> tarPit = new DelayQueue<TarPitEntry>();
    /**
     * Keyed by peer string. Each entry carries its expiry and the number of that peer's sockets
     * currently parked.
     */
    private Map<String, BlackListEntry> peerBlacklist = new HashMap<String, BlackListEntry>();
    /**
     * A peer listed here is never added by blacklist(). next() also does not flag its released
     * sockets as unlisted.
     */
    private List<String> peerWhitelist = new ArrayList<String>();
    /**
     * Sliding counters of reported errors and of connections per peer. An entry is discarded once
     * it goes stale or the peer is blacklisted.
     */
    private Map<String, GreyListEntry> errorGreylist = new HashMap<String, GreyListEntry>();
    private Map<String, GreyListEntry> tallyGreylist = new HashMap<String, GreyListEntry>();
    private final long delay;
    private final long handshakePeriod;
    private final int dropThreshold;
    private final int graceThreshold;
    private final long gracePeriod;
    private final int tallyThreshold;
    private final long tallyPeriod;
    private final long blacklistWatchPeriod;

    TarPit(long delay, long handshakePeriod, int dropThreshold, int graceThreshold, long gracePeriod,
            int tallyThreshold, long tallyPeriod) {
        this.delay = delay;
        this.handshakePeriod = handshakePeriod;
        this.dropThreshold = dropThreshold;
        this.graceThreshold = graceThreshold;
        this.gracePeriod = gracePeriod;
        this.tallyThreshold = tallyThreshold;
        this.tallyPeriod = tallyPeriod;
        // The watcher runs at twice the parking delay, capped at five seconds. For example, a
        // delay of 1000 gives 2000 ms, and a delay of 4000 gives 5000 ms.
        blacklistWatchPeriod = Math.min(MAX_WATCHER_PERIOD, 2 * delay);
        // The watcher loops without end, so each TarPit starts one thread that keeps running for
        // as long as it does.
        Executors.newSingleThreadExecutor().submit(new BlacklistWatcher(this));
    }

    private class BlacklistWatcher implements Runnable {

        private final TarPit pit;

        private BlacklistWatcher(TarPit pit) {
            this.pit = pit;
        }

        @Override
        public void run() {
            for (;;) {
                // Takes a snapshot under the lock and checks expiry outside it. remove then
                // rechecks each candidate under the lock, because a new connection may have raised
                // its count in between.
                Set<Map.Entry<String, BlackListEntry>> copySet = pit.getBlacklist();
                if (copySet.size() > 0) {
                    List<String> peers = new ArrayList<String>(copySet.size());
                    for (Map.Entry<String, BlackListEntry> entry : copySet) {
                        if (entry.getValue().expired()) {
                            peers.add(entry.getKey());
                        }
                    }
                    if (peers.size() > 0) {
                        pit.remove(peers);
                    }
                }
                try {
                    Thread.sleep(pit.blacklistWatchPeriod);
                } catch (InterruptedException ie) {
                    // ignored
                }
            }
        }
    }

    private class TarPitEntry implements Delayed {

        private final Long timeOfEntry;
        private final Socket sock;

        private TarPitEntry(Socket sock) {
            timeOfEntry = System.currentTimeMillis();
            this.sock = sock;
        }

        @Override
        public int compareTo(Delayed o) {
            if (o instanceof TarPitEntry) {
                // Entries are ordered by arrival time. Since every entry has the same delay, this
                // matches the order in which they expire.
                return timeOfEntry.compareTo(((TarPitEntry)o).timeOfEntry);
            }
            else if (o == null) {
                throw new NullPointerException("TarPitEntry expected");
            }
            else {
                throw new ClassCastException("TarPitEntry expected");
            }
        }

        @Override
        public long getDelay(TimeUnit unit) {
            long elapsed = System.currentTimeMillis() - timeOfEntry; // may be very few millis
            // If the clock moved backwards, the entry is released at once instead of waiting
            // longer than the delay. With a delay of 2000 and an entry 500 ms old, 1500 ms remain.
            long remaining = (elapsed < 0 ? 0 : delay - elapsed);
            return unit.convert(remaining, TimeUnit.MILLISECONDS);
        }
    }

    private class BlackListEntry {

        private long expiry; // epoch time in millis the entry is intended to expire, mutable
        private int count = 0; // number of connections from this peer currently in the pit

        private BlackListEntry(long lingerPeriod) {
            if (lingerPeriod < 0) {
                this.expiry = -1;
            }
            else {
                this.expiry = System.currentTimeMillis() + lingerPeriod;
            }
        }

        private void makePermanent() {
            expiry = -1;
        }

        private boolean permanent() {
            return expiry < 0;
        }

        /**
         * Permanent entries never count sockets, because assess drops their connections instead of
         * parking them.
         */
        private int inc() {
            if (!permanent()) {
                count++;
            }
            return count;
        }

        /**
         * The count never goes below zero, even if more sockets are released than were counted.
         */
        private int dec() {
            if (count > 0) {
                count--;
            }
            return count;
        }

        /**
         * Has no effect on permanent entries or for a non-positive period. Otherwise it pushes the
         * existing expiry later, so repeated offences add up.
         */
        private void extend(long lingerPeriod) {
            if (!permanent() && lingerPeriod > 0) {
                this.expiry = this.expiry + lingerPeriod;
            }
        }

        private boolean expired() {
            // An entry is expired when it is not permanent, has nothing left in the pit
            // and has reached its expiry timestamp.
            return !permanent() && count <= 0 && expiry <= System.currentTimeMillis();
        }
    }

    private class GreyListEntry {

        private final long period;
        private long mostRecent;
        private int count = 0;

        private GreyListEntry(long observationWindow) {
            this.period = observationWindow;
            inc();
        }

        /**
         * Each hit resets the observation window. A peer that keeps hitting more often than once
         * per period keeps counting up.
         */
        private int inc() {
            this.mostRecent = System.currentTimeMillis();
            return ++count;
        }

        private boolean stale() {
            long elapsed = System.currentTimeMillis() - mostRecent; // may be very few millis
            long remaining = (elapsed < 0 ? 0 : period - elapsed);
            // Stale once a full period has passed since the most recent hit. A backwards clock
            // step counts as not stale.
            return remaining <= 0;
        }
    }

    /**
     * Result of assess. Drop and pitted are never both set, and neither is set for a peer that is
     * not blacklisted.
     */
    class PeerAssessment {

        final int threshold;
        int count = 0;
        boolean pitted = false;
        boolean drop = false;

        private PeerAssessment(int threshold) {
            this.threshold = threshold;
        }
    }

    class NotificationResponse {

        final int threshold;
        int count = 0;
        boolean blacklisted = false;
        String reason = null;

        private NotificationResponse(int threshold) {
            this.threshold = threshold;
        }
    }

    class PollResponse {

        Socket sock = null;
        String peer = null;
        int count = 0;
        boolean drop = false;
        boolean removed = false;
        boolean notlisted = false;
    }

    /**
     * A permanent listing that is refused for whitelisted peers. Returns true only if the peer was
     * newly listed or newly made permanent.
     */
    synchronized boolean blacklist(String peer) {
        boolean newListing = false;
        if (!peerWhitelist.contains(peer)) {
            newListing = tar(peer, -1);
        }
        return newListing;
    }

    synchronized boolean whitelist(String peer) {
        return untar(peer);
    }

    synchronized boolean whitelisted(String peer) {
        return peerWhitelist.contains(peer);
    }

    /**
     * A cancelled handshake blacklists the peer at once. In that case reason is set only when the
     * listing is new, so merely extending an existing entry reports no reason.
     */
    synchronized NotificationResponse badPeer(String peer, boolean cancelled) {
        NotificationResponse response = new NotificationResponse(graceThreshold);
        if (cancelled) {
            response.blacklisted = true;
            if (tar(peer, delay + handshakePeriod)) { // tar period goes beyond current queue occupancy
                response.reason = BLACKLIST_REASON_CANCELLED;
            }
            return response;
        }
        GreyListEntry entry = errorGreylist.get(peer);
        // The first report in a fresh window only opens the count at 1. For example, with
        // graceThreshold 3 the second report gives 2 and the third blacklists for twice the delay.
        if (entry == null || entry.stale()) {
            errorGreylist.put(peer, new GreyListEntry(gracePeriod));
            response.count = 1;
        } else if (entry.inc() >= graceThreshold) {
            response.blacklisted = true;
            if (tar(peer, 2 * delay)) {
                response.reason = BLACKLIST_REASON_ERRORED;
            }
        } else {
            response.count = entry.count;
        }
        return response;
    }

    /**
     * Works like badPeer but counts connections against tallyThreshold and tallyPeriod, with no
     * cancelled shortcut.
     */
    synchronized NotificationResponse tally(String peer) {
        NotificationResponse response = new NotificationResponse(tallyThreshold);
        GreyListEntry entry = tallyGreylist.get(peer);
        if (entry == null || entry.stale()) {
            tallyGreylist.put(peer, new GreyListEntry(tallyPeriod));
            response.count = 1;
        } else if (entry.inc() >= tallyThreshold) {
            response.blacklisted = true;
            if (tar(peer, 2 * delay)) {
                response.reason = BLACKLIST_REASON_TALLY;
            }
        } else {
            response.count = entry.count;
        }
        return response;
    }

    /**
     * A negative period asks for a permanent entry. Both greylists are cleared in every case, so
     * counting starts over once the peer has been tarred.
     */
    private boolean tar(String peer, long lingerPeriod) {
        boolean added = false;
        BlackListEntry entry = peerBlacklist.get(peer);
        if (entry == null) {
            peerBlacklist.put(peer, new BlackListEntry(lingerPeriod));
            added = true;
        }
        else if (lingerPeriod < 0 && !entry.permanent()) {
            entry.makePermanent();
            added = true;
        }
        else {
            entry.extend(lingerPeriod);
        }
        errorGreylist.remove(peer);
        tallyGreylist.remove(peer);
        return added;
    }

    /**
     * Returns true only when the whitelist grows. The peer's blacklist and greylist state is
     * cleared either way, but sockets already parked are not released early.
     */
    private boolean untar(String peer) {
        boolean added = false;
        if (!peerWhitelist.contains(peer)) {
            peerWhitelist.add(peer);
            added = true;
        }
        peerBlacklist.remove(peer);
        errorGreylist.remove(peer);
        tallyGreylist.remove(peer);
        return added;
    }

    synchronized PeerAssessment assess(Socket sock, String peer) { // tar pit
        PeerAssessment assessment = new PeerAssessment(dropThreshold);
        BlackListEntry entry = peerBlacklist.get(peer);
        if (entry != null) {
            // With dropThreshold 3, a peer with 0, 1 or 2 parked sockets gets the new one parked.
            // A fourth connection arriving while three are still parked is dropped.
            if (entry.permanent() || entry.count >= dropThreshold) {
                assessment.drop = true;
            }
            else {
                tarPit.add(new TarPitEntry(sock));
                assessment.count = entry.inc();
                assessment.pitted = true;
            }
        }
        return assessment;
    }

    synchronized PollResponse next() {
        PollResponse response = new PollResponse();
        // poll returns null until the head entry's delay has elapsed, so this never blocks.
        TarPitEntry entry = tarPit.poll();
        if (entry != null) {
            // The lookup uses the socket's host-address string, so it only matches lists that are
            // keyed in that same form.
            response.peer = entry.sock.getInetAddress().getHostAddress();
            BlackListEntry listEntry = peerBlacklist.get(response.peer);
            if (listEntry == null) {
                // Set for a socket whose peer was neither blacklisted nor whitelisted when it was
                // released, for example after the watcher removed its entry.
                if (!peerWhitelist.contains(response.peer)) {
                    response.notlisted = true;
                }
            } else {
                // The count is lowered before the expiry check, so releasing the peer's last
                // parked socket lets an entry past its expiry be removed right here.
                response.count = listEntry.dec();
                if (listEntry.expired()) {
                    peerBlacklist.remove(response.peer);
                    response.removed = true;
                }
                else if (listEntry.permanent()) {
                    response.drop = true;
                }
            }
            // The socket is returned whatever the flags say; the caller decides whether to close
            // it or handle it.
            response.sock = entry.sock;
        }
        return response;
    }

    synchronized int entries() {
        // Counts every parked socket, including those whose delay has not yet elapsed.
        return tarPit.size();
    }

    private synchronized Set<Map.Entry<String, BlackListEntry>> getBlacklist() {
        int size = peerBlacklist.size();
        if (size > 0) {
            // Copies the entries so the watcher can iterate without holding the lock. The values
            // are still the live BlackListEntry objects.
            Set<Map.Entry<String, BlackListEntry>> copy = new HashSet<Map.Entry<String, BlackListEntry>>(size);
            copy.addAll(peerBlacklist.entrySet());
            return copy;
        }
        return Collections.emptySet();
    }

    private synchronized void remove(List<String> peers) {
        for (String peer : peers) {
            BlackListEntry value = peerBlacklist.get(peer);
            if (value != null && value.expired()) {
                peerBlacklist.remove(peer);
            }
        }
    }

    /**
     * Reads only final fields, so it takes no lock.
     */
    void getConfig(StringBuilder sb) {
        sb.append("ret-cap=").append(dropThreshold);
        sb.append(", ret-period=").append(delay);
        sb.append(", error-trig=").append(graceThreshold);
        sb.append(", error-reset=").append(gracePeriod);
        sb.append(", tally-trig=").append(tallyThreshold);
        sb.append(", tally-reset=").append(tallyPeriod);
    }

    synchronized void getCounts(StringBuilder sb) {
        sb.append("whitelisted=").append(peerWhitelist.size());
        sb.append(", blacklisted=").append(peerBlacklist.size());
        // Calling entries() here re-enters the same monitor this method already holds.
        sb.append(", retarded=").append(this.entries());
    }
}
