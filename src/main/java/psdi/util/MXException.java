package psdi.util;

/**
 * Checked exception of the server's logging and cache calls.
 */
public class MXException extends Exception {
   public MXException(String message, Throwable cause) {
      super(message, cause);
   }
}
