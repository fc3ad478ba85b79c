import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Does the server's part: configures logging from the database that the stand-in server's
 * settings name (example/rows.sql by default), then logs through a few loggers.
 */
public class LoggingExample {
   public static void main(String[] args) throws Exception {
      MXLoggerFactory.applySettings(false);

      MXLogger maximo = MXLoggerFactory.getLogger("maximo");
      maximo.info("Server started");
      maximo.debug("Written only when maximo logs at DEBUG");

      MXLogger sql = MXLoggerFactory.getLogger("maximo.sql");
      sql.debug("select * from maxlogger");

      MXLogger cron = MXLoggerFactory.getLogger("maximo.crontask");
      cron.info("Written only when maximo.crontask logs at INFO");
      cron.warn("Cron task late");
   }
}
