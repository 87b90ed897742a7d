package simple.http;

import java.io.IOException;

/**
 * Processes each connection handed on as a <code>Pipeline</code>.
 */
public interface PipelineHandler {

   /**
    * The handlers shown here close the pipeline's socket when they finish.
    */
   void process(Pipeline pipe) throws IOException, InterruptedException;
}
