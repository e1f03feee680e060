/*
 * Packs level, x and y into one int key and records that key as a changed cell in the shared
 * static Grid.
 */
package unnamed;

/**
 * Marks the cells whose content changed, in one static Grid under key(level, x, y).
 */
public class CellGrid {
   public static final Grid invalidated = new Grid();

   public static int key(int level, int x, int y) {
      // Example: key(0, 2, 3) = 2 << 12 | 3 = 8195; keys stay distinct only while x and y are
      // below 4096.
      return level << 24 | x << 12 | y;
   }

   static void invalidate(int level, int x, int y, int guard) {
      invalidated.put(key(level, x, y), Boolean.TRUE);
   }
}
