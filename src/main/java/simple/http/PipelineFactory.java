package simple.http;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the <code>Pipeline</code> that wraps an accepted socket.
 */
public interface PipelineFactory {

   /**
    * ServeTest expects exactly one call per accepted connection.
    */
   Pipeline getInstance(Socket sock) throws IOException;
}
