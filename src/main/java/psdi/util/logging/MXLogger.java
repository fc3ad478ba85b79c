package psdi.util.logging;

/**
 * A named logger handed out by MXLoggerFactory.getLogger.
 */
public interface MXLogger {
   void debug(Object message);

   void info(Object message);

   void warn(Object message);

   void error(Object message);

   void fatal(Object message);
}
