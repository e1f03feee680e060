/*
 * Holds per-node transforms read from a DataReader, each followed by a base position, and derives
 * per-node arrays of inverted transforms, positions and normals from them. A linked transform for
 * an index is built lazily by multiplying this skeleton's node by the parent skeleton's linked
 * transform at the same index, recursing up the parent chain to IDENTITY; inverses of those are
 * cached separately. A base (root) transform combined with the parent's world transform gives the
 * world transform, and an inverse linked transform times the world gives the accumulated
 * transform; both are cached behind dirty flags that the base setters raise. Linked and inverse
 * slots are never cleared by this class, so parent must be set before the first lookup. A static
 * helper also unlinks a matching entry from a World cell.
 */
package unnamed;

public class Skeleton {
   /**
    * One row per node, refilled by each rebuild from the node's toNormalArray, which replaces the
    * preallocated row.
    */
   float[][] normals;
   /**
    * Read as the first int of the stream and multiplied by a constant; this class reads it nowhere
    * else.
    */
   public final int count;
   /**
    * When non-null, linked and world transforms are composed with the parent's; the parent must
    * have a node at every index asked for here.
    */
   public Skeleton parent;

   /**
    * Lazily filled inverses of the linked transforms, one slot per node.
    */
   Transform[] inverseNodes;
   /**
    * Set by the base setters and cleared once worldCache is recomputed; a parent's base change
    * does not set it here, so a clean child keeps a world built from the parent's earlier base.
    */
   boolean worldDirty;
   /**
    * Guards accumulatedCache the same way worldDirty guards worldCache.
    */
   boolean accumDirty;
   /**
    * Lazily filled, per index, with the node composed with the parent chain; a filled slot is
    * reused forever.
    */
   Transform[] linkedNodes;

   static Grid sharedGrid;
   /**
    * Created once; setters copy into it, so getBase and the root getters always hand back this
    * same object.
    */
   Transform rootNode;
   Transform worldCache;
   Transform accumulatedCache;
   static final int LIMIT = 91;

   float[][] basePositions;
   /**
    * Rows are replaced by the inverted transform's toArray output, so their length comes from that
    * call, not from the 3 allocated.
    */
   float[][] transforms;

   static final int CHUNK_SIZE = 32;
   /**
    * Copies of each node's x, y, z taken at rebuild time; later edits to a node show up only after
    * another rebuild.
    */
   float[][] positions;

   final Transform[] nodes;

   static int instanceCount;

   /**
    * Same computation as resolveLinked without its guard checks; the parent is resolved through
    * resolveLinked, which recurses up the chain.
    */
   Transform getLinked(int index) {
      if(this.linkedNodes[index] == null) {
         this.linkedNodes[index] = new Transform(this.nodeAtIndex(index, (byte)31));
         if(null != this.parent) {
            this.linkedNodes[index].multiply(resolveLinked(this.parent, index, -878805019), (byte)-48);
         } else {
            this.linkedNodes[index].multiply(Transform.IDENTITY, (byte)-4);
         }
      }

      return this.linkedNodes[index];
   }

   /**
    * Recomputes only when dirty: copies the base, then multiplies by the parent's world, which
    * itself recomputes if the parent is dirty.
    */
   Transform getWorld() {
      if(this.worldDirty) {
         this.worldCache.set(this.getBase(1161523175), -1716911418);
         if(null != this.parent) {
            this.worldCache.multiply(this.parent.getWorldCache(-2002225124), (byte)-115);
         }

         this.worldDirty = false;
      }

      return this.worldCache;
   }

   /**
    * accumulatedCache holds one result, not one per index. The first index asked for after the base
    * changes decides it. Later calls with other indices get that same transform until setBase or
    * resetBase sets accumDirty again.
    */
   public static Transform accumulatedOf(Skeleton skeleton, int index) {
      if(skeleton.accumDirty) {
         // The inverse linked transform for index comes first, then the world transform is
         // multiplied in.
         skeleton.accumulatedCache.set(skeleton.getCachedChild(index, 320520989), -1834706392);
         skeleton.accumulatedCache.multiply(skeleton.getWorldCache(-1950689686), (byte)-30);
         skeleton.accumDirty = false;
      }

      return skeleton.accumulatedCache;
   }

   public static boolean hasCell(Grid grid, int index) {
      // dereferences the null grid on purpose
      if(grid == null) {
         grid.reset();
      }

      // True only when the grid's lookup returns a non-null value for index.
      return grid.lookup(index, -1775968255) != null;
   }

   float[] getTransform(int index) {
      return this.transforms[index];
   }

   public Transform getBase(int guard) {
      try {
         // Returns the live rootNode, not a copy; writing to it changes the base without raising
         // the dirty flags.
         return this.rootNode;
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ae()");
      }
   }

   void setBase(Transform base, int guard) {
      try {
         // Copies the values in, keeping rootNode's identity, then invalidates both caches since
         // each depends on the base.
         this.rootNode.set(base, -1081326446);
         this.worldDirty = true;
         this.accumDirty = true;
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.aj()");
      }
   }

   Transform getWorldCache(int guard) {
      try {
         if(this.worldDirty) {
            // Throws unless guard is below -1793120611; every caller shown passes a smaller value,
            // so only the recompute path checks it.
            if(guard >= -1793120611) {
               throw new IllegalStateException();
            }

            this.worldCache.set(this.getBase(1108940004), -1462325013);
            if(null != this.parent) {
               if(guard >= -1793120611) {
                  throw new IllegalStateException();
               }

               this.worldCache.multiply(this.parent.getWorldCache(-2142531196), (byte)-67);
            }

            this.worldDirty = false;
         }

         return this.worldCache;
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ak()");
      }
   }

   float[] getMatrix(int index, byte guard) {
      try {
         return this.transforms[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ap()");
      }
   }

   float[] getPositionAt(int index, int guard) {
      try {
         return this.positions[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ay()");
      }
   }

   public void replaceBase(Transform base) {
      // setBase does not read its guard argument.
      this.setBase(base, -1793120611);
   }

   /**
    * Same work as rebuildAll without the guard check. Each node is copied into one pooled temp,
    * inverted there, and flattened, so the nodes themselves stay uninverted.
    */
   void rebuild() {
      this.transforms = new float[this.nodes.length][3];
      this.positions = new float[this.nodes.length][3];
      this.normals = new float[this.nodes.length][3];
      Transform temp = TransformPool.acquire(-1106488655);

      for(int i = 0; i < this.nodes.length; ++i) {
         Transform node = this.nodeAtIndex(i, (byte)-54);
         temp.set(node, -1231199357);
         Transform.invert(temp, 9600327);
         this.transforms[i] = temp.toArray(-743886859);
         this.positions[i][0] = node.x;
         this.positions[i][1] = node.y;
         this.positions[i][2] = node.z;
         this.normals[i] = node.toNormalArray(-1589437319);
      }

      // The pooled temp is handed back once, after the loop.
      temp.release((byte)1);
   }

   void resetBase(Transform base) {
      // Same effect as setBase: copy into rootNode and mark both caches dirty.
      this.rootNode.set(base, -885796915);
      this.worldDirty = true;
      this.accumDirty = true;
   }

   public float[] getPosition(int index) {
      return this.getPositionAt(index, -1314912615);
   }

   Transform getNode(int index) {
      return this.nodes[index];
   }

   Transform nodeAt(int index) {
      return this.nodes[index];
   }

   /**
    * Twin of getLinked; the first call for an index fixes the result using whatever parent is set
    * at that moment.
    */
   Transform getLinkedChild(int index) {
      if(this.linkedNodes[index] == null) {
         this.linkedNodes[index] = new Transform(this.nodeAtIndex(index, (byte)-10));
         if(null != this.parent) {
            this.linkedNodes[index].multiply(resolveLinked(this.parent, index, 1900336257), (byte)-35);
         } else {
            this.linkedNodes[index].multiply(Transform.IDENTITY, (byte)-101);
         }
      }

      return this.linkedNodes[index];
   }

   Transform nodeFor(int index) {
      return this.nodes[index];
   }

   void rebuildAll(int guard) {
      try {
         this.transforms = new float[this.nodes.length][3];
         this.positions = new float[this.nodes.length][3];
         this.normals = new float[this.nodes.length][3];
         Transform temp = TransformPool.acquire(500591551);

         for(int i = 0; i < this.nodes.length; ++i) {
            // With -17021882 the method returns before writing any row, leaving the new arrays as
            // allocated; the constructor passes another value, so the full loop runs.
            if(guard == -17021882) {
               return;
            }

            Transform node = this.nodeAtIndex(i, (byte)-14);
            temp.set(node, -451304357);
            Transform.invert(temp, -266015735);
            this.transforms[i] = temp.toArray(-627470855);
            this.positions[i][0] = node.x;
            this.positions[i][1] = node.y;
            this.positions[i][2] = node.z;
            this.normals[i] = node.toNormalArray(-1589304907);
         }

         temp.release((byte)1);
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.av()");
      }
   }

   float[] getNormal(int index) {
      return this.normals[index];
   }

   /**
    * Example with chain C to B to A: linked C[i] is node C[i] times linked B[i], linked B[i] is
    * node B[i] times linked A[i], and linked A[i] is node A[i] times IDENTITY, each cached at its
    * own level.
    */
   public static Transform resolveLinked(Skeleton skeleton, int index, int guard) {
      // dereferences the null skeleton on purpose
      if(skeleton == null) {
         skeleton.ensureNode(index, index);
      }

      try {
         if(skeleton.linkedNodes[index] == null) {
            // 1076101600 makes a cache miss throw; the recursive call below passes another value,
            // so parents never hit it.
            if(guard == 1076101600) {
               throw new IllegalStateException();
            }

            skeleton.linkedNodes[index] = new Transform(skeleton.nodeAtIndex(index, (byte)84));
            if(null != skeleton.parent) {
               if(guard == 1076101600) {
                  throw new IllegalStateException();
               }

               skeleton.linkedNodes[index].multiply(resolveLinked(skeleton.parent, index, -2088071588), (byte)-19);
            } else {
               skeleton.linkedNodes[index].multiply(Transform.IDENTITY, (byte)-10);
            }
         }

         return skeleton.linkedNodes[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ag()");
      }
   }

   /**
    * Caches the inverse of the linked transform in inverseNodes. Like linkedNodes, a filled slot is
    * never rebuilt here.
    */
   Transform getCachedNode(int index) {
      if(this.inverseNodes[index] == null) {
         // The copy is inverted, not the linked slot, so linkedNodes keeps the forward transform.
         this.inverseNodes[index] = new Transform(resolveLinked(this, index, 1771691248));
         Transform.invert(this.inverseNodes[index], -138572297);
      }

      return this.inverseNodes[index];
   }

   public static float[] getNormalOf(Skeleton skeleton, int index, byte guard) {
      // dereferences the null skeleton on purpose
      if(skeleton == null) {
         skeleton.getBasePosition(index, guard);
      }

      try {
         return skeleton.normals[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.au()");
      }
   }

   Transform lazyNodeAt(int index) {
      if(this.inverseNodes[index] == null) {
         // Same lazy inverse as getCachedNode: copy the linked transform, invert the copy, store
         // it.
         this.inverseNodes[index] = new Transform(resolveLinked(this, index, 303162475));
         Transform.invert(this.inverseNodes[index], -693936495);
      }

      return this.inverseNodes[index];
   }

   Transform cachedNodeAt(int index) {
      if(this.inverseNodes[index] == null) {
         // Same lazy inverse as getCachedNode.
         this.inverseNodes[index] = new Transform(resolveLinked(this, index, -1426724401));
         Transform.invert(this.inverseNodes[index], 1602147043);
      }

      return this.inverseNodes[index];
   }

   public Transform getRoot() {
      return this.rootNode;
   }

   public Transform getRootNode() {
      return this.rootNode;
   }

   /**
    * Stream layout: one int, then per node a Transform read with the given column order followed
    * by three floats. The node count comes from the caller, not from the stream.
    */
   public Skeleton(int nodeCount, DataReader reader, boolean columnMajor) {
      this.rootNode = new Transform();
      this.worldCache = new Transform();
      this.accumulatedCache = new Transform();
      // Both flags start true so the first world or accumulated lookup computes from the base.
      this.worldDirty = true;
      this.accumDirty = true;
      this.count = reader.readInt((byte)-34) * -1495930121;
      this.nodes = new Transform[nodeCount];
      this.linkedNodes = new Transform[this.nodes.length];
      this.inverseNodes = new Transform[this.nodes.length];
      this.basePositions = new float[this.nodes.length][3];

      for(int i = 0; i < this.nodes.length; ++i) {
         this.nodes[i] = new Transform(reader, columnMajor);
         this.basePositions[i][0] = reader.readFloat(-1707117739);
         this.basePositions[i][1] = reader.readFloat(265651557);
         this.basePositions[i][2] = reader.readFloat(-454842268);
      }

      // Runs last because it reads every node filled in the loop above.
      this.rebuildAll(1263041541);
   }

   /**
    * Walks a World cell's entries, unlinks the first entry whose id and tag both match, then
    * invalidates that grid cell, also when nothing matched; an empty slot does nothing. Guard
    * values at or below -341728243 throw or return early.
    */
   static void removeFromCell(World world, int level, int x, int y, int id, int tag, int guard) {
      try {
         Cell cell = world.cells[level][x][y];
         if(cell != null) {
            if(guard <= -341728243) {
               throw new IllegalStateException();
            }

            // Cell.first starts the walk and CellIterator.next takes only the cell, so the
            // position is kept outside this loop.
            for(CellEntry entry = Cell.first(cell); entry != null; entry = CellIterator.next(cell)) {
               if(guard <= -341728243) {
                  throw new IllegalStateException();
               }

               // Stored id and tag are multiplied by constants before they are compared with the
               // arguments.
               if(entry.id * 782226465 == id) {
                  if(guard <= -341728243) {
                     return;
                  }

                  if(tag == entry.tag * -1247866467) {
                     if(guard <= -341728243) {
                        throw new IllegalStateException();
                     }

                     CellEntry.unlink(entry, -1990983405);
                     // Stops after the first match, so a duplicate id and tag pair leaves the
                     // later entries in place.
                     break;
                  }
               }
            }

            CellGrid.invalidate(level, x, y, 1933250272);
         }
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ki()");
      }
   }

   Transform getCachedChild(int index, int guard) {
      try {
         if(this.inverseNodes[index] == null) {
            // A miss throws when guard is at or below -580938175; a hit returns the cached slot
            // whatever the guard.
            if(guard <= -580938175) {
               throw new IllegalStateException();
            } else {
               this.inverseNodes[index] = new Transform(resolveLinked(this, index, -666108368));
               Transform.invert(this.inverseNodes[index], 496241584);
               return this.inverseNodes[index];
            }
         } else {
            return this.inverseNodes[index];
         }
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.an()");
      }
   }

   void setRootTransform(Transform base) {
      // Third base setter with the same copy and invalidate steps.
      this.rootNode.set(base, -556519846);
      this.worldDirty = true;
      this.accumDirty = true;
   }

   /**
    * Same loop as rebuild, refilling transforms, positions and normals from the current nodes.
    */
   void rebuildArrays() {
      this.transforms = new float[this.nodes.length][3];
      this.positions = new float[this.nodes.length][3];
      this.normals = new float[this.nodes.length][3];
      Transform temp = TransformPool.acquire(246762126);

      for(int i = 0; i < this.nodes.length; ++i) {
         Transform node = this.nodeAtIndex(i, (byte)-58);
         temp.set(node, -1300270238);
         Transform.invert(temp, 1100442139);
         this.transforms[i] = temp.toArray(1520418806);
         this.positions[i][0] = node.x;
         this.positions[i][1] = node.y;
         this.positions[i][2] = node.z;
         this.normals[i] = node.toNormalArray(-804188210);
      }

      temp.release((byte)1);
   }

   public float[] getNormalFor(int index) {
      // Positive byte guard; getNormalOf only reads its guard when skeleton is null.
      return getNormalOf(this, index, (byte)29);
   }

   public static Transform getAccumulatedFor(Skeleton skeleton, int index, byte guard) {
      // dereferences the null skeleton on purpose
      if(skeleton == null) {
         return skeleton.getNodeByIndex(index, guard);
      } else {
         try {
            if(skeleton.accumDirty) {
               // A guard of 1 or more throws, but only when a recompute is due; a clean cache
               // returns regardless.
               if(guard >= 1) {
                  throw new IllegalStateException();
               }

               skeleton.accumulatedCache.set(skeleton.getCachedChild(index, 619504460), -811746768);
               skeleton.accumulatedCache.multiply(skeleton.getWorldCache(-2026679362), (byte)-34);
               skeleton.accumDirty = false;
            }

            return skeleton.accumulatedCache;
         } catch (RuntimeException e) {
            throw ExceptionHelper.wrap(e, "fs.aw()");
         }
      }
   }

   public Transform getBaseRoot() {
      return this.rootNode;
   }

   Transform nodeAtIndex(int index, byte guard) {
      try {
         // Plain indexed read; an out-of-range index surfaces as a wrapped RuntimeException.
         return this.nodes[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.at()");
      }
   }

   Transform getLinkedNode(int index) {
      if(this.linkedNodes[index] == null) {
         this.linkedNodes[index] = new Transform(this.nodeAtIndex(index, (byte)-3));
         if(null != this.parent) {
            this.linkedNodes[index].multiply(resolveLinked(this.parent, index, -518258654), (byte)-116);
         } else {
            this.linkedNodes[index].multiply(Transform.IDENTITY, (byte)-17);
         }
      }

      return this.linkedNodes[index];
   }

   /**
    * Instance form of resolveLinked with the same guard rule and error tag.
    */
   Transform ensureNode(int index, int guard) {
      try {
         if(this.linkedNodes[index] == null) {
            if(guard == 1076101600) {
               throw new IllegalStateException();
            }

            this.linkedNodes[index] = new Transform(this.nodeAtIndex(index, (byte)84));
            if(null != this.parent) {
               if(guard == 1076101600) {
                  throw new IllegalStateException();
               }

               this.linkedNodes[index].multiply(resolveLinked(this.parent, index, -2088071588), (byte)-19);
            } else {
               this.linkedNodes[index].multiply(Transform.IDENTITY, (byte)-10);
            }
         }

         return this.linkedNodes[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ag()");
      }
   }

   public float[] getTransformAt(int index) {
      return this.getMatrix(index, (byte)-1);
   }

   public Transform getNodeByIndex(int index, byte guard) {
      try {
         return this.nodes[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.at()");
      }
   }

   float[] getBasePosition(int index, byte guard) {
      try {
         // Read straight from the stream in the constructor; no rebuild changes it.
         return this.basePositions[index];
      } catch (RuntimeException e) {
         throw ExceptionHelper.wrap(e, "fs.ap()");
      }
   }

   public Transform getAccumulatedNode(int index) {
      // Like accumulatedOf, the first index asked for after a base change decides the cached
      // result.
      if(this.accumDirty) {
         this.accumulatedCache.set(this.getCachedChild(index, 831218699), -1964541997);
         this.accumulatedCache.multiply(this.getWorldCache(-1892258740), (byte)-43);
         this.accumDirty = false;
      }

      return this.accumulatedCache;
   }
}
