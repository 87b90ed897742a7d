package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

import simple.http.Attributes;
import simple.http.Pipeline;
import simple.http.PipelineFactory;
import simple.http.PipelineHandler;

/**
 * This is used to handle a socket request, it will wrap
 * the socket in a <code>Pipeline</code> and pass it on
 * to a <code>PipelineHandler</code>.
 *
 */
public class SocketHandler {

   /**
    * This is used to construct the pipeline instance 
    */
   private PipelineFactory factory;
   
   /**
    * This is used to process the incoming connection
    */
   private PipelineHandler handler;
   
   /**
    * Constructor for the <code>SocketHandler</code> 
    * used to construct this handler with some other 
    * <code>PipelineHandler</code> implementations.
    * 
    * @param handler this is the object which to use
    */
   public SocketHandler(PipelineHandler handler){
      this.handler = handler;           
   }
   
   /**
    * Constructor for the <code>SocketHandler</code>, this is
    * used to construct this handler with some other object
    * which can construct the <code>Pipeline</code> instances.
    * 
    * @param handler this is the object which to use 
    * @param factory this is the object used to construct pipes
    */
   public SocketHandler(PipelineHandler handler, PipelineFactory factory){
      this.handler = handler;
      this.factory = factory;
   }   
   
   /**
    * This is used to process the provided socket by wrapping it
    * in a pipeline and handing that to the pipeline handler.
    * 
    * @param sock
    *            this is the socket to process using the handler
    */
   public void process(Socket sock) throws IOException, InterruptedException {
       // Passing no attributes means the pipeline gets no extra entries.
       process(sock, null);
   }

   public void process(Socket sock, Attributes attributes) throws IOException, InterruptedException {
      Pipeline pipe = null; 
      // Without a factory, a plain Pipeline wraps the socket.
      if(factory == null) {
         pipe = new Pipeline(sock);
      } else {
         pipe = factory.getInstance(sock);
      }
      if (attributes != null) {
          // Every key is cast to String, so attribute keys that are not strings throw
          // ClassCastException here.
          for (Object s : attributes.keySet()) {
              String key = (String)s;
              pipe.put(key, attributes.get(key));
          }
      }
      // The pipeline is handed over only after all attributes are copied, so the handler sees them
      // from the start.
      handler.process(pipe);
   }  
}
