package simple.http.connect.pool.certutils.ocsp;

import java.net.MalformedURLException;
import java.security.KeyStore;

public class OCSPHandlerCreator {
	/**
	 * Creates a BouncyCastleOCSPHandler, or returns null when
	 * OCSP checking is not enabled.
	 */
	public static OCSPHandler createBouncyCastleHandler(boolean enabled, 
					KeyStore trustStore, String serviceAddress, 
					String signingCertFile, boolean useNonceVerification) throws MalformedURLException {
		// A null handler means OCSP is off, so callers must check for null before calling
		// validate.
		if (!enabled) return null;
		
		return new BouncyCastleOCSPHandler(trustStore, serviceAddress, 
						signingCertFile, useNonceVerification);
	}
}
