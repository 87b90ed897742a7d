package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

/**
 * Sets the options of an accepted socket before it is handled.
 */
public interface Configurator {

    /**
     * Runs before the socket is handled, so options set here hold for the handler.
     */
    void configure(Socket sock) throws IOException;
}
