package simple.http.connect;

import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationConfig;

/**
 * Specific configuration that must be supported by the connection processor.
 */
public interface ConfigureProcessor {

    /**
     * Is Client Authentication required?
     * 
     * @return <b>true</b> if client authentication is required, <b>false</b> otherwise
     */
    boolean isUseCertAuth();
    

    /**
     * Is connection pool member revocation checking to be performed when a peer authenticates with a client certificate?
     * 
     * @return <b>true</b> if connection pool member revocation checking is required, <b>false</b> otherwise
     */
    boolean isUseCertRevocation();
    
    /**
     * Obtain the configuration for certificate revocation checking.
     * 
     * @return certificate revocation checking configuration
     */
    RevocationConfig getRevocationConfig();
    
    /**
     * Obtains the connection pool member certificate revocation checking mechanism.
     * 
     * @return connection pool member certificate revocation checking mechanism.
     */
    RevocationCheck getRevocationCheck();

}
