/*
 * Hands out released Transforms before allocating new ones; a reused one keeps the values it had
 * when released, so callers set every field before use.
 */
package unnamed;

import java.util.ArrayDeque;

/**
 * Spare Transforms for temporary work; Transform.release hands one back.
 */
public class TransformPool {
   static final ArrayDeque<Transform> free = new ArrayDeque<>();

   static Transform acquire(int guard) {
      Transform t = free.poll();
      return t == null ? new Transform() : t;
   }
}
