/*
 * Allocates the three-level array of cells; indices outside its sizes throw
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * A world's grid of cells, indexed [level][x][y]; an empty cell stays null.
 */
public class World {
   Cell[][][] cells;

   public World(int levels, int width, int height) {
      this.cells = new Cell[levels][width][height];
   }
}
