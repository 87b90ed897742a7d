package simple.http;

import java.util.Set;

/**
 * Named values that travel with a connection to the <code>PipelineHandler</code>.
 */
public interface Attributes {

   void put(String name, Object value);

   Object get(String name);

   /**
    * The names of all values put; ExampleServer walks it to list the attributes.
    */
   Set<String> keySet();
}
