/*
 * Reads transforms from a DataReader, composes them with multiply, inverts them with invert, and
 * flattens them with toArray and toNormalArray, which works on a copy so the transform itself
 * stays unchanged. Temporary instances come from TransformPool and go back to it through release.
 */
package unnamed;

/**
 * Affine 3D transform: a 3x3 linear part m, row by row, plus the translation x, y, z. Points are
 * row vectors, p' = p * m + (x, y, z), so a.multiply(b) applies a first, then b.
 */
public class Transform {
   /**
    * Shared instance whose linear part invert copies, so changing it would change every later
    * inversion.
    */
   static final Transform IDENTITY = new Transform();
   final float[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
   public float x;
   public float y;
   public float z;

   public Transform() {
   }

   public Transform(Transform other) {
      this.set(other, 0);
   }

   /**
    * Reads 12 floats: the linear part row by row (column by column when columnMajor is true),
    * then x, y, z.
    */
   public Transform(DataReader reader, boolean columnMajor) {
      for(int i = 0; i < 9; ++i) {
         // With columnMajor, read i goes to m[i % 3 * 3 + i / 3]; read 1 lands in m[3], which is
         // row 1, column 0.
         this.m[columnMajor ? i % 3 * 3 + i / 3 : i] = reader.readFloat(0);
      }

      this.x = reader.readFloat(0);
      this.y = reader.readFloat(0);
      this.z = reader.readFloat(0);
   }

   void set(Transform other, int guard) {
      System.arraycopy(other.m, 0, this.m, 0, 9);
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   /**
    * This becomes this first, then other.
    */
   void multiply(Transform other, byte guard) {
      // The clone is needed because m is overwritten while later entries still read the old
      // values; tx and ty are saved below for the same reason.
      float[] a = this.m.clone();
      float[] b = other.m;
      for(int r = 0; r < 3; ++r) {
         for(int c = 0; c < 3; ++c) {
            this.m[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
         }
      }

      float tx = this.x;
      float ty = this.y;
      this.x = tx * b[0] + ty * b[3] + this.z * b[6] + other.x;
      this.y = tx * b[1] + ty * b[4] + this.z * b[7] + other.y;
      this.z = tx * b[2] + ty * b[5] + this.z * b[8] + other.z;
   }

   /**
    * Inverts t in place: the inverse of the linear part, and the translation undone first.
    */
   static void invert(Transform t, int guard) {
      Transform linear = new Transform();
      float[] a = t.m;
      // Expanded along row 0; a singular linear part gives det 0, and float division then fills
      // the result with infinities or NaN rather than throwing.
      float det = a[0] * (a[4] * a[8] - a[5] * a[7]) - a[1] * (a[3] * a[8] - a[5] * a[6]) + a[2] * (a[3] * a[7] - a[4] * a[6]);
      for(int r = 0; r < 3; ++r) {
         for(int c = 0; c < 3; ++c) {
            // the cofactor of a[c][r], signs included by the cyclic order
            int r1 = (c + 1) % 3, r2 = (c + 2) % 3, c1 = (r + 1) % 3, c2 = (r + 2) % 3;
            linear.m[r * 3 + c] = (a[r1 * 3 + c1] * a[r2 * 3 + c2] - a[r1 * 3 + c2] * a[r2 * 3 + c1]) / det;
         }
      }

      // Starting from identity with the translation negated and then multiplying by the inverse
      // gives translation -t times the inverse; an identity with (0, 10, 0) becomes (0, -10, 0).
      System.arraycopy(IDENTITY.m, 0, t.m, 0, 9);
      t.x = -t.x;
      t.y = -t.y;
      t.z = -t.z;
      t.multiply(linear, (byte)0);
   }

   /**
    * A new 4x4 matrix, row by row, the translation in the last row.
    */
   float[] toArray(int guard) {
      return new float[]{this.m[0], this.m[1], this.m[2], 0, this.m[3], this.m[4], this.m[5], 0, this.m[6], this.m[7], this.m[8], 0, this.x, this.y, this.z, 1};
   }

   /**
    * A new 3x3 matrix for normals, row by row: the inverse transpose of the linear part.
    */
   float[] toNormalArray(int guard) {
      Transform inverse = new Transform(this);
      invert(inverse, guard);
      float[] normal = new float[9];
      for(int i = 0; i < 9; ++i) {
         // Transposes while copying, so normal[1] takes inverse.m[3]; for a pure rotation the
         // result equals the linear part itself.
         normal[i] = inverse.m[i % 3 * 3 + i / 3];
      }

      return normal;
   }

   void release(byte guard) {
      // After release, acquire may hand this instance out again, so the caller must stop using it.
      TransformPool.free.push(this);
   }
}
