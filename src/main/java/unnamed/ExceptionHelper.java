/*
 * Builds, but does not throw, a RuntimeException that carries a tag as its message and the
 * original cause.
 */
package unnamed;

public class ExceptionHelper {
   /**
    * A RuntimeException with the tag as its message and cause as its cause, for the caller to throw.
    */
   static RuntimeException wrap(Throwable cause, String tag) {
      return new RuntimeException(tag, cause);
   }
}
