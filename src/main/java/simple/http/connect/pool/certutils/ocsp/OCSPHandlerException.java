/*
 * Signals OCSP checking failures from the handler; being a RevocationCheckException, it is caught
 * by handlers of that type.
 */
package simple.http.connect.pool.certutils.ocsp;

import simple.http.connect.pool.certutils.RevocationCheckException;

public class OCSPHandlerException extends RevocationCheckException {
	
	public OCSPHandlerException(String message) {
		super(message);
	}
	
	public OCSPHandlerException(String message, Exception e){
		super(message, e);
	}
}
