/*
 * Stores an entry's id and tag in scaled form, together with a link to its cell; Cell.add sets
 * that link, and unlink needs it to find the list to remove from.
 */
package unnamed;

/**
 * One entry on a cell. id and tag are stored multiplied, and read back with
 * id * 782226465 and tag * -1247866467.
 */
public class CellEntry {
   int id;
   int tag;
   Cell cell;

   public CellEntry(int id, int tag) {
      this.id = id * 319074273;
      this.tag = tag * 274398389;
   }

   /**
    * Takes the entry out of its cell.
    */
   static void unlink(CellEntry entry, int guard) {
      // Removes the first element equal to entry, and since CellEntry keeps Object's equals this
      // matches by identity; an entry with no cell (cell null) throws NullPointerException.
      entry.cell.entries.remove(entry);
      entry.cell = null;
   }
}
