/*
 * Maps boxed int indices to objects; lookup returns null for an absent index, and reset empties
 * the whole table.
 */
package unnamed;

import java.util.HashMap;

/**
 * A sparse table of objects by int index.
 */
public class Grid {
   final HashMap<Integer, Object> values = new HashMap<>();

   public void put(int index, Object value) {
      this.values.put(index, value);
   }

   Object lookup(int index, int guard) {
      return this.values.get(index);
   }

   public void reset() {
      this.values.clear();
   }
}
