package psdi.util;

/**
 * An application error named by its message group and key, e.g. "logging#FailedToLoadDBProps".
 */
public class MXApplicationException extends MXException {
   public MXApplicationException(String group, String key, Throwable cause) {
      super(group + "#" + key, cause);
   }
}
