/*
 * Wraps a byte array in a ByteBuffer, whose default big-endian order matches DataOutputStream;
 * each read advances the position, and reading past the end throws BufferUnderflowException.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Reads a byte array in big-endian order, as java.io.DataOutputStream writes it.
 */
public class DataReader {
   final ByteBuffer buffer;

   public DataReader(byte[] data) {
      this.buffer = ByteBuffer.wrap(data);
   }

   int readInt(byte guard) {
      return this.buffer.getInt();
   }

   float readFloat(int guard) {
      return this.buffer.getFloat();
   }
}
