/*
 * Adapts MXLogger to Log4j: the constructor looks up the Log4j logger of the given name once, and
 * each level method passes its message unchanged to it, so Log4j's configuration decides what is
 * written.
 */
package psdi.util.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes through the Log4j logger of the same name.
 */
public class Log4jLogger implements MXLogger {
   private Logger logger;

   public Log4jLogger(String name) {
      logger = LogManager.getLogger(name);
   }

   public void debug(Object message) {
      logger.debug(message);
   }

   public void info(Object message) {
      logger.info(message);
   }

   public void warn(Object message) {
      logger.warn(message);
   }

   public void error(Object message) {
      logger.error(message);
   }

   public void fatal(Object message) {
      logger.fatal(message);
   }
}
