/*
 * Keeps one connection's named values in a HashMap, so a second put under the same name replaces
 * the first value and get returns null for a name never put.
 */
package simple.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The <code>Attributes</code> of one connection, held in a map.
 */
public class PlainAttributes implements Attributes {

   private final Map<String, Object> map = new HashMap<String, Object>();

   public void put(String name, Object value) {
      map.put(name, value);
   }

   public Object get(String name) {
      return map.get(name);
   }

   public Set<String> keySet() {
      return map.keySet();
   }
}
