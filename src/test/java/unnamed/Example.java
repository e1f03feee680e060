/*
 * Builds two skeletons from DataOutputStream bytes, links the child to the parent, sets a base and
 * prints each derived transform. It then removes one entry from a world cell and prints the
 * entries left and whether the cell was marked changed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs each job of the library once, as a caller does, and prints what comes out. Not a test.
 */
public class Example {
   /**
    * count (stored multiplied, as the constructor reads it), then two nodes: each the linear part
    * turn, row by row, a translation along x, and a base position.
    */
   static byte[] stream(float[] turn, float step) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(2 * -281282873);
      for(int i = 0; i < 2; ++i) {
         for(float f : turn) {
            out.writeFloat(f);
         }

         // Node i gets translation (step * (i + 1), 0, 0) and base position (i, i, i); with step
         // 10, child node 1 moves by (20, 0, 0).
         for(float f : new float[]{step * (i + 1), 0, 0, i, i, i}) {
            out.writeFloat(f);
         }
      }

      return bytes.toByteArray();
   }

   public static void main(String[] args) throws IOException {
      // the parent's nodes turn 90 degrees about x, the child's 90 degrees about z
      Skeleton parent = new Skeleton(2, new DataReader(stream(new float[]{1, 0, 0, 0, 0, 1, 0, -1, 0}, 1)), false);
      Skeleton child = new Skeleton(2, new DataReader(stream(new float[]{0, 1, 0, -1, 0, 0, 0, 0, 1}, 10)), false);
      child.parent = parent;
      Transform base = new Transform();
      base.z = 5;
      child.replaceBase(base);
      System.out.println("count       " + child.count);
      // As the tests check, linked is the node followed by the parent's linked. Child node 1 (z
      // turn, (20, 0, 0)) followed by parent node 1 (x turn, (2, 0, 0)) gives rows (0, 0, 1), (-1,
      // 0, 0), (0, -1, 0) and translation (22, 0, 0).
      System.out.println("linked      " + Arrays.toString(child.getLinked(1).toArray(0)));
      System.out.println("inverse     " + Arrays.toString(child.getCachedNode(1).toArray(0)));
      System.out.println("world       " + Arrays.toString(child.getWorld().toArray(0)));
      System.out.println("accumulated " + Arrays.toString(Skeleton.accumulatedOf(child, 1).toArray(0)));
      System.out.println("position    " + Arrays.toString(child.getPosition(1)));
      System.out.println("normal      " + Arrays.toString(child.getNormalFor(1)));

      World world = new World(1, 4, 4);
      Cell cell = new Cell();
      cell.add(new CellEntry(7, 1));
      cell.add(new CellEntry(8, 2));
      world.cells[0][2][3] = cell;
      // Only the entry with id 7 and tag 1 goes, so the walk below prints id 8 tag 2, and key(0,
      // 2, 3) becomes marked.
      Skeleton.removeFromCell(world, 0, 2, 3, 7, 1, 0);
      for(CellEntry entry = Cell.first(cell); entry != null; entry = CellIterator.next(cell)) {
         System.out.println("left        id " + entry.id * 782226465 + " tag " + entry.tag * -1247866467);
      }

      System.out.println("invalidated " + Skeleton.hasCell(CellGrid.invalidated, CellGrid.key(0, 2, 3)));
   }
}
