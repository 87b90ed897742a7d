/*
 * Singles out a responder report that the certificate is revoked, so callers can tell it apart
 * from other OCSP failures.
 */
package simple.http.connect.pool.certutils.ocsp;

public class OCSPCertificateRevokedException extends OCSPHandlerException {
	public OCSPCertificateRevokedException(String message) {
		super(message);
	}
	
	public OCSPCertificateRevokedException(String message, Exception e){
		super(message, e);
	}

}
