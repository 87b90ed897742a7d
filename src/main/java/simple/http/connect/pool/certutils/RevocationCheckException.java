package simple.http.connect.pool.certutils;

/**
 * Raised for any failed validation or CRL retrieval; the message carries the detail and the cause,
 * when given, is kept.
 */
public class RevocationCheckException extends Exception {
    /**
     * @param message Text description of exception
     */
    public RevocationCheckException(String message) {
        super(message);
    }

    /**
     * @param message Text description of exception
     * @param e       Upstream cause of the exception
     */
    public RevocationCheckException(String message, Exception e) {
        super(message, e);
    }
}
