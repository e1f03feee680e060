/*
 * Checks Skeleton against hand-worked transforms: a two-node child whose parent holds translations
 * only, read from bytes built the way the constructor reads them. Several tests run one
 * expectation through every equivalent entry point and build a fresh skeleton each time, so one
 * entry point's caches cannot feed the next. Others check cell removal through the shared
 * CellGrid, the tag and cause of wrapped exceptions, and which calls throw under particular guard
 * values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.junit.Test;

public class SkeletonTest {
   // Nodes in stream layout: linear part row by row, x, y, z, base position. Points are row vectors.
   static final float[] C0 = {0, 1, 0, -1, 0, 0, 0, 0, 1, 1, 0, 0, 4, 5, 6}; // 90 degrees about z
   static final float[] C1 = {1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 3, 0, 7, 8, 9}; // a shear
   static final float[] P0 = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 10, 0, 0, 0, 0};
   static final float[] P1 = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 5, 0, 0, 0};
   // Worked by hand: C0 then P0, its inverse, that inverse then the world P0, and the same for C1, P1.
   static final float[] LINKED0 = {0, 1, 0, -1, 0, 0, 0, 0, 1, 1, 10, 0};
   static final float[] INVERSE0 = {0, -1, 0, 1, 0, 0, 0, 0, 1, -10, 1, 0};
   static final float[] ACCUM0 = {0, -1, 0, 1, 0, 0, 0, 0, 1, -10, 11, 0};
   /**
    * C1 then P1 has translation (0, 3, 5); the shear's inverse has rows (1, 0, 0), (-1, 1, 0), (0,
    * 0, 1), which gives (3, -3, -5), and P0 then adds (0, 10, 0).
    */
   static final float[] ACCUM1 = {1, 0, 0, -1, 1, 0, 0, 0, 1, 3, 7, -5};

   /**
    * Writes count (stored multiplied, as the constructor reads it) and the nodes, the linear part
    * column by column when columnMajor is true, and reads them back.
    */
   static Skeleton read(int count, boolean columnMajor, float[]... nodes) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(count * -281282873);
      for(float[] node : nodes) {
         for(int i = 0; i < 15; ++i) {
            // Column-major output writes node[i % 3 * 3 + i / 3], so the second float written is
            // node[3]; the translation and base position go out unchanged.
            out.writeFloat(node[columnMajor && i < 9 ? i % 3 * 3 + i / 3 : i]);
         }
      }

      // nodes.length goes to the constructor rather than count, so a test can give a count that
      // differs from the number of nodes written.
      return new Skeleton(nodes.length, new DataReader(bytes.toByteArray()), columnMajor);
   }

   static Skeleton child() throws IOException {
      Skeleton child = read(2, false, C0, C1);
      child.parent = read(2, false, P0, P1);
      child.parent.replaceBase(transform(P0));
      return child;
   }

   static Transform transform(float[] node) throws IOException {
      return read(1, false, node).getNodeByIndex(0, (byte)0);
   }

   static void assertTransform(float[] expected, Transform actual) {
      // Compares the linear part and x, y, z only; copying expected to 12 elements cuts off the
      // base position held in elements 12 to 14.
      float[] got = Arrays.copyOf(actual.m, 12);
      got[9] = actual.x;
      got[10] = actual.y;
      got[11] = actual.z;
      assertArrayEquals(Arrays.copyOf(expected, 12), got, 1e-5f);
   }

   static void assertThrowsWrapped(String tag, Class<?> cause, Runnable call) {
      try {
         call.run();
         fail("no exception");
      } catch (RuntimeException e) {
         assertEquals(tag, e.getMessage());
         assertEquals(cause, e.getCause().getClass());
      }
   }

   @Test
   public void readsCountNodesAndBasePositions() throws IOException {
      Skeleton s = read(5, false, C0, C1);
      // The count comes from the stream (5), not from the two nodes written.
      assertEquals(5, s.count);
      assertTransform(C0, s.getNodeByIndex(0, (byte)0));
      assertTransform(C1, s.getNodeByIndex(1, (byte)0));
      assertArrayEquals(new float[]{7, 8, 9}, s.getBasePosition(1, (byte)0), 0f);
   }

   @Test
   public void readerTakesTheLinearPartColumnByColumnWhenColumnMajor() throws IOException {
      // C1's linear part is not symmetric, so a transpose missed on either the writing or the
      // reading side would fail this check.
      assertTransform(C1, read(1, true, C1).getNodeByIndex(0, (byte)0));
   }

   @Test
   public void perNodeArraysAndRebuild() throws IOException {
      Skeleton s = read(2, false, C0, C1);
      // getTransformAt gives the node's inverse as a 4x4: C1's inverse rows (1, 0, 0), (-1, 1, 0),
      // (0, 0, 1) and translation -(0, 3, 0) times them, which is (3, -3, 0).
      assertArrayEquals(new float[]{1, 0, 0, 0, -1, 1, 0, 0, 0, 0, 1, 0, 3, -3, 0, 1}, s.getTransformAt(1), 1e-5f);
      assertArrayEquals(new float[]{0, 3, 0}, s.getPosition(1), 0f);
      assertArrayEquals(new float[]{0, 1, 0, -1, 0, 0, 0, 0, 1}, s.getNormalFor(0), 1e-5f);
      // The normal for C1 is the shear's inverse transposed; for the rotation C0 it equals the
      // linear part.
      assertArrayEquals(new float[]{1, -1, 0, 0, 1, 0, 0, 0, 1}, s.getNormalFor(1), 1e-5f);
      s.nodeAt(0).x = 5;
      // Setting x to 5 moves the inverse translation to -(5, 0, 0) times the transposed turn,
      // which is (0, 5, 0); both rebuild and rebuildArrays refresh the arrays.
      s.rebuild();
      assertArrayEquals(new float[]{0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 5, 0, 1}, s.getTransformAt(0), 1e-5f);
      assertArrayEquals(new float[]{5, 0, 0}, s.getPosition(0), 0f);
      s.nodeAt(0).x = 6;
      s.rebuildArrays();
      assertArrayEquals(new float[]{0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 6, 0, 1}, s.getTransformAt(0), 1e-5f);
      assertArrayEquals(new float[]{6, 0, 0}, s.getPosition(0), 0f);
   }

   @Test
   public void linkedIsTheNodeThenTheParentsLinked() throws IOException {
      List<Function<Skeleton, Transform>> ways = List.of(s -> s.getLinked(0), s -> s.getLinkedChild(0), s -> s.getLinkedNode(0),
            s -> Skeleton.resolveLinked(s, 0, 0), s -> s.ensureNode(0, 0));
      for(Function<Skeleton, Transform> way : ways) {
         Skeleton child = child();
         assertTransform(LINKED0, way.apply(child));
         assertTransform(P0, way.apply(child.parent));
      }
   }

   @Test
   public void cachedNodeIsTheInverseOfTheLinked() throws IOException {
      List<Function<Skeleton, Transform>> ways = List.of(s -> s.getCachedNode(0), s -> s.lazyNodeAt(0), s -> s.cachedNodeAt(0),
            s -> s.getCachedChild(0, 0));
      for(Function<Skeleton, Transform> way : ways) {
         assertTransform(INVERSE0, way.apply(child()));
      }

      Skeleton top = read(1, false, P0);
      top.ensureNode(0, 0);
      // A skeleton with no parent inverts its own node, so P0's (0, 10, 0) becomes (0, -10, 0).
      assertTransform(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1, 0, -10, 0}, top.getCachedNode(0));
   }

   @Test
   public void worldIsTheRootThenTheParentsWorldAndFollowsTheBase() throws IOException {
      List<BiConsumer<Skeleton, Transform>> setters = List.of(Skeleton::replaceBase, (s, t) -> s.setBase(t, 0), Skeleton::resetBase,
            Skeleton::setRootTransform);
      for(BiConsumer<Skeleton, Transform> setter : setters) {
         Skeleton child = child();
         setter.accept(child, transform(C0));
         assertTransform(C0, child.getRoot());
         // The world is the root followed by the parent's world: C0 followed by P0, which is
         // LINKED0.
         assertTransform(LINKED0, child.getWorldCache(Integer.MIN_VALUE));
         Skeleton.accumulatedOf(child, 0);
         setter.accept(child, transform(C1));
         assertTrue(child.accumDirty);
         // With C1 as root the world keeps the shear and adds (0, 3, 0) + (0, 10, 0) = (0, 13, 0).
         assertTransform(new float[]{1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 13, 0}, child.getWorld());
      }
   }

   @Test
   public void accumulatedIsTheCachedInverseThenTheWorld() throws IOException {
      List<Function<Skeleton, Transform>> ways = List.of(s -> Skeleton.accumulatedOf(s, 0), s -> Skeleton.getAccumulatedFor(s, 0, (byte)0),
            s -> s.getAccumulatedNode(0));
      for(Function<Skeleton, Transform> way : ways) {
         Skeleton child = child();
         // With an identity root the child's world is the parent's P0, so ACCUM0 is INVERSE0 plus
         // (0, 10, 0), which is (-10, 11, 0).
         child.replaceBase(Transform.IDENTITY);
         assertTransform(ACCUM0, way.apply(child));
         assertTransform(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0}, child.getRoot());
      }
   }

   @Test
   public void hasCellFindsOnlyHeldIndices() {
      Grid grid = new Grid();
      grid.put(3, "cell");
      assertTrue(Skeleton.hasCell(grid, 3));
      assertFalse(Skeleton.hasCell(grid, 4));
   }

   @Test
   public void removeFromCellTakesTheFirstFullMatchAndInvalidatesTheCell() {
      World world = new World(1, 3, 3);
      Cell cell = new Cell();
      world.cells[0][1][2] = cell;
      CellEntry[] entries = {new CellEntry(7, 2), new CellEntry(7, 1), new CellEntry(8, 1), new CellEntry(7, 1)};
      for(CellEntry entry : entries) {
         cell.add(entry);
      }

      // invalidated is static and shared by every test, so it is cleared before checking what this
      // one call marks.
      CellGrid.invalidated.reset();
      Skeleton.removeFromCell(world, 0, 1, 2, 7, 1, 0);
      // Only entries[1] goes: (7, 2) and (8, 1) each match on one field only, and the second (7,
      // 1) stays because only the first full match is removed.
      assertEquals(List.of(entries[0], entries[2], entries[3]), cell.entries);
      assertTrue(Skeleton.hasCell(CellGrid.invalidated, CellGrid.key(0, 1, 2)));
   }

   @Test
   public void removeFromCellWithoutMatchStillInvalidatesAndANullCellDoesNothing() {
      World world = new World(1, 3, 3);
      Cell cell = new Cell();
      cell.add(new CellEntry(7, 1));
      world.cells[0][1][2] = cell;
      CellGrid.invalidated.reset();
      // Tag 2 matches no entry, yet the cell is still marked; the second call points at a null
      // cell and marks nothing.
      Skeleton.removeFromCell(world, 0, 1, 2, 7, 2, 0);
      Skeleton.removeFromCell(world, 0, 2, 2, 7, 1, 0);
      assertEquals(1, cell.entries.size());
      assertTrue(Skeleton.hasCell(CellGrid.invalidated, CellGrid.key(0, 1, 2)));
      assertFalse(Skeleton.hasCell(CellGrid.invalidated, CellGrid.key(0, 2, 2)));
   }

   @Test
   public void indexOutOfRangeIsWrappedWithTheMethodsTag() throws IOException {
      Skeleton s = read(1, false, C0);
      // With one node, index 1 is out of range, and the error comes back wrapped with the method's
      // tag as its message.
      assertThrowsWrapped("fs.at()", ArrayIndexOutOfBoundsException.class, () -> s.nodeAtIndex(1, (byte)0));
   }

   @Test
   public void guardsThrowOnlyWhenWorkIsDue() throws IOException {
      Skeleton s = child();
      // With these guard values a call throws while its cache still needs work, and the world
      // stays dirty after the throw; once another call has filled the cache, the same guard
      // returns the cached instance.
      assertThrowsWrapped("fs.ak()", IllegalStateException.class, () -> s.getWorldCache(-1793120611));
      assertTrue(s.worldDirty);
      assertSame(s.getWorldCache(Integer.MIN_VALUE), s.getWorldCache(0));
      assertThrowsWrapped("fs.an()", IllegalStateException.class, () -> s.getCachedChild(0, -580938175));
      assertSame(s.getCachedNode(0), s.getCachedChild(0, -580938175));
      assertThrowsWrapped("fs.ag()", IllegalStateException.class, () -> Skeleton.resolveLinked(s, 1, 1076101600));
      assertSame(s.getLinked(1), Skeleton.resolveLinked(s, 1, 1076101600));
      assertThrowsWrapped("fs.aw()", IllegalStateException.class, () -> Skeleton.getAccumulatedFor(s, 0, (byte)1));
      assertSame(Skeleton.accumulatedOf(s, 0), Skeleton.getAccumulatedFor(s, 0, (byte)1));
   }

   @Test
   public void cachesKeepTheirFirstResult() throws IOException {
      Skeleton child = child();
      child.getLinked(0);
      // Swapping in a new parent after the first getLinked leaves the cached result unchanged.
      child.parent = read(2, false, C1, C1);
      assertTransform(LINKED0, child.getLinked(0));

      child = child();
      Skeleton.accumulatedOf(child, 0);
      // The accumulated cache holds a single result: after node 0, node 1 still gets ACCUM0 until
      // replaceBase marks it dirty and node 1 is worked out afresh.
      assertTransform(ACCUM0, Skeleton.accumulatedOf(child, 1));
      child.replaceBase(Transform.IDENTITY);
      assertTransform(ACCUM1, Skeleton.accumulatedOf(child, 1));
   }
}
