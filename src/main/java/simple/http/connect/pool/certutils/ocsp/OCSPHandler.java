package simple.http.connect.pool.certutils.ocsp;

import java.security.cert.Certificate;

/**
 * A normal return means no failure was found. The BouncyCastle handler also returns normally for a
 * null or empty array.
 */
public interface OCSPHandler {
	/**
	 * Validates a certificate array against an OCSP responder.
	 * This remains protocol-independent, where OCSPHandlerException
	 * can be thrown for any and all errors and exceptions that
	 * occur during the request and response.
	 * @param certs The certificate chain to validate, with
	 * the server (or signing) certificate being the first element,
	 * the immediate signing CA last, and every element in between
	 * an intermediate CA.
	 * @throws OCSPHandlerException 
	 */
	public void validate(Certificate[] certs) throws OCSPHandlerException;
}
