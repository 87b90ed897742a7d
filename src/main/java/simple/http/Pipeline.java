package simple.http;

import java.net.Socket;

/**
 * Wraps an accepted socket together with the attributes put on it, so that a
 * <code>PipelineHandler</code> reaches both.
 */
public class Pipeline extends PlainAttributes {

   private final Socket sock;

   /**
    * Pipeline never closes the socket itself; the handlers shown close it when done.
    */
   public Pipeline(Socket sock) {
      this.sock = sock;
   }

   public Socket getSocket() {
      return sock;
   }
}
