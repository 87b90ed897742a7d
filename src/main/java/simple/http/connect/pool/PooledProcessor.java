/*
 * Serves one accepted socket on a pool thread. It first configures the socket; a plain socket then
 * goes straight to the socket handler, while an SSL socket is handshaken and handled from the
 * completion callback, which attaches the session and any certificate error code. The same object
 * is the pool's notifier: it logs rejections, and on cancellation of an overrun or on an uncaught
 * failure it informs the congestion notifier and closes the socket.
 */
package simple.http.connect.pool;

import com.omnissa.vdi.logger.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import simple.http.PlainAttributes;
import simple.http.connect.Configurator;
import simple.http.connect.ConfigureProcessor;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.LogUtil;
import simple.http.connect.SocketHandler;
import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationCheckException;
import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;
import simple.util.PriorityQueue;
import simple.util.QueueMonitor;

public final class PooledProcessor implements Runnable,
		MonitoredPoolNotifier, HandshakeCompletedListener {
	
	private static final Logger log = Logger.getLogger("com.omnissa.vdi." + 
		PooledProcessor.class.getName());
	
	private final ConfigureProcessor cp;
	private final CongestionNotifier notifier;
	private final Configurator configurator;
	private final SocketHandler handler;
	private final Socket sock;

	/**
	 * Set from the despatching thread during `MonitoredPool`'s retry loop, so the uncounted
	 * rejection path warns only once per processor.
	 */
	private boolean rejectionNotified = false;

	public PooledProcessor(CongestionNotifier notifier, Configurator configurator, SocketHandler handler,
		Socket sock, ConfigureProcessor cp) {
		
		this.notifier = notifier;
		this.configurator = configurator;
		this.handler = handler;
		this.sock = sock;
		this.cp = cp;
	}

	@Override
	public void rejectedExecution() {
		if (!rejectionNotified) {
			rejectedExecution(0);
			rejectionNotified = true;
		}
	}

	@Override
	public void rejectedExecution(int count) {

		StringBuilder str = new StringBuilder();
		str.append("Connection processor pool full - ");
		str.append("new connections may not be handled quickly");
		// With a count of 0 the suffix is left off; a count of 5 adds " (5 incidents since last
		// warning)".
		if (count > 0) {
			str.append(" (").append(count);
			str.append(" incidents since last warning)");
		}
		log.warn(str.toString());
	}

	@Override
	public void cancelledExecution(long runTime, boolean cancelled) {
		// `cancelled` is false when `Future.cancel` could not cancel, for example because the task
		// had already finished.
		if (cancelled) {
			log.warn("Overrunning connection processor for " + LogUtil.displayableRemoteSocketAddress(sock) + " cancelled after " + runTime + " seconds");
		} else {
			log.warn("Could not terminate overrunning connection processor - new connections may not be handled quickly");
		}
		// The notifier is told and the socket is closed whatever the cancel outcome, so an overrun
		// never leaves its connection open.
		notifier.notifyCancelled(sock.getInetAddress());
		ensureSockClosed();
	}

	@Override
	public void interruptedExecution(Throwable t) {
		// Only `IOException`s count as dropped connections; `Error`s and other throwables are
		// logged by message, with the stack trace shown only at debug level.
		if (t instanceof Exception) {
			LogUtil.reportException(t, sock, log);
			if (t instanceof IOException) {
				notifier.notifyDropped(sock.getInetAddress());
			}
		} else {
			log.error("Connection processor interrupted: " + t.getMessage());
			if (log.isDebugEnabled()) {
				log.debug(t, t);
			}
		}
		ensureSockClosed();
	}

	@Override
	public void run() {
		// Only `Exception`s are caught here; an `Error` is stored in the task's `Future` and
		// reaches `interruptedExecution` through `afterExecute`.
		try {
			configure(sock);
			handshake(sock);
		} catch (Exception e) {
			LogUtil.reportException(e, sock, log);
			ensureSockClosed();
			if (e instanceof IOException) {
				notifier.notifyDropped(sock.getInetAddress());
			}
		}
	}

	private void ensureSockClosed() {
		// Several failure paths can reach this method, so an already closed socket is left alone,
		// and a failure to close is ignored.
		if (!sock.isClosed()) {
			try {
				sock.close();
			} catch (IOException ignore) {}
		}
	}

	private void configure(Socket sock) throws IOException {
		log.trace("Calling Configurator.configure...");
		configurator.configure(sock);
		log.trace("Configurator.configure done.");
	}

	private void handshake(Socket sock) throws IOException, InterruptedException
	{
		SSLSocket secure = null;
		if (sock instanceof SSLSocket) {
			secure = (SSLSocket)sock;
		}
		if (secure != null) {
			// "Want" rather than "need" lets a client without a certificate still complete the
			// handshake; `handshakeCompleted` then records the missing certificate as an error
			// code.
			if (cp.isUseCertAuth()) {
				secure.setWantClientAuth(true);
			}
			// The listener must be registered before the handshake starts so that completion calls
			// `process`; removing it afterwards stops a later handshake on this socket from
			// processing it again.
			secure.addHandshakeCompletedListener(this);
			log.trace("Calling SSLSocket.startHandshake...");
			secure.startHandshake();
			log.trace("SSLSocket.startHandshake done.");
			secure.removeHandshakeCompletedListener(this);
		} else {
			log.trace("Skipping handshake for non-SSL connection.");
			process(sock, null);
		}
	}

	private void process(Socket sock, Integer errorCode) throws IOException, InterruptedException {
		log.trace("Calling SocketHandler.process...");
		PlainAttributes attrs = new PlainAttributes();
		attrs.put("congestion-notifier", notifier);
		if (sock instanceof SSLSocket) {
			attrs.put("sock-ssl-session", ((SSLSocket)sock).getSession());
		}
		if (null != errorCode)
			attrs.put("cert-error", errorCode);
		handler.process(sock, attrs);
		notifyQueueStatus();
		log.trace("SocketHandler.process done.");
	}
	
	private void notifyQueueStatus()
	{
		QueueMonitor queueMonitor = PriorityQueue.monitor.get();
		notifier.updateRequestQueueCounts(queueMonitor.getCapacity(), queueMonitor.getCount());
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent handshake) {
		SSLSession session = handshake.getSession();
		// `BigInteger` drops leading zero nibbles, so the string is padded back to an even length:
		// bytes 0A FF give "aff", which becomes "0aff".
		String sessionId = new BigInteger(1, session.getId()).toString(16);
		if ((sessionId.length() % 2) == 1) {
			sessionId  = '0' + sessionId;
		}
		log.trace("Secure session id: {}", sessionId);
		log.debug("Using secure protocol {} and cipher suite {}",
			session.getProtocol(), session.getCipherSuite());
		X509Certificate[] userCerts = null;
		String peerSubject = null;
		Integer errorCode = null;
		if (cp.isUseCertAuth()) {
			try {
				userCerts =
					(X509Certificate[])handshake.getPeerCertificates();
				// A null array is turned into the same exception, so the missing-certificate
				// handling runs once for both cases.
				if (userCerts == null)
					throw new SSLPeerUnverifiedException("No certificate");
				peerSubject = handshake.getPeerPrincipal().getName();
			} catch (SSLPeerUnverifiedException e) {
				log.trace("Peer unverified: {}", e.getMessage());
				errorCode = 1; // certificate missing
				peerSubject = null;
				userCerts = null;
			}
			if (userCerts != null && cp.isUseCertRevocation())
			{
				try
				{
					RevocationCheck revChecker = cp.getRevocationCheck();
					// A missing checker is raised as an exception and caught by the general
					// handler below, so it yields code 4.
					if (revChecker == null)
						throw new RevocationCheckException(
								"Revocation checker was not initialised");
					revChecker.validate(userCerts, cp.getRevocationConfig());
				}
				catch(OCSPCertificateRevokedException e)
				{
					errorCode = 3; // certificate revoked
					peerSubject = null;
					userCerts = null;
					log.warn("Certificate revoked: {}", e.getMessage());
				}
				catch (Exception e)
				{
					errorCode = 4; // revocation check failed
					peerSubject = null;
					userCerts = null;
					LogUtil.reportException(e, sock, log);
				}
			}
		} else {
			errorCode = 1; // certificate authentication not in use
		}
		if (peerSubject != null) {
			log.debug("Peer verified as: {}", peerSubject);
		} else {
			log.debug("Peer unverified");
		}
		// The listener method cannot throw checked exceptions, so failures from `process` are
		// handled here the same way `run` handles them.
		try {
			process(sock, errorCode);
		} catch (Exception e) {
			LogUtil.reportException(e, sock, log);
			ensureSockClosed();
			if (e instanceof IOException) {
				notifier.notifyDropped(sock.getInetAddress());
			}
		}
	}
}
