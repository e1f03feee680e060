/*
 * Returns a cell's entries one at a time, advancing the cell's own walk cursor.
 */
package unnamed;

public class CellIterator {
   /**
    * The entry after the one last returned for this cell, or null at the end.
    */
   static CellEntry next(Cell cell) {
      return cell.walk < cell.entries.size() ? cell.entries.get(cell.walk++) : null;
   }
}
