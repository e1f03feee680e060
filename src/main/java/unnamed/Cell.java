/*
 * Holds the entries on one cell and a single walk cursor; add links each entry back to this cell,
 * and first with CellIterator.next steps through the list in order.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The entries standing on one cell, in the order they were added, with the cell's walk position.
 */
public class Cell {
   final ArrayList<CellEntry> entries = new ArrayList<>();
   int walk;

   public Cell() {
   }

   void add(CellEntry entry) {
      entry.cell = this;
      this.entries.add(entry);
   }

   /**
    * Starts the cell's walk: returns the first entry, or null.
    */
   static CellEntry first(Cell cell) {
      // The cursor is one per cell, so starting a walk here restarts any other walk of the same
      // cell that is still under way.
      cell.walk = 0;
      return CellIterator.next(cell);
   }
}
