package psdi.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Sets up the stand-in server's console and database for a test class, in a JVM of its own.
 */
class TestServer {
   /**
    * Captures the console; called before Log4j starts, which takes System.out once.
    */
   static ByteArrayOutputStream captureConsole() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      return out;
   }

   /**
    * Points the server at an in-memory database holding the shipped schema.
    */
   static void useDatabase(String name) throws Exception {
      System.setProperty("mxe.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
      sql("runscript from 'classpath:maxlogger.sql'");
   }

   static void sql(String... statements) throws Exception {
      try (Connection conn = DriverManager.getConnection(System.getProperty("mxe.db.url"), "maximo", "maximo");
            Statement stmt = conn.createStatement()) {
         for (String sql : statements) {
            stmt.execute(sql);
         }
      }
   }

   static Appender appender(String name) {
      return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppender(name);
   }
}
