/*
 * Runs three ordered checks on a server with no name. They share one Log4j context and console
 * buffer, so later tests build on the bootstrap the first getFactory call installs.
 */
package psdi.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs as a tool run (a server with no name) calls them; the first getFactory() bootstraps.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolRunTest {
   static ByteArrayOutputStream console = TestServer.captureConsole();

   static {
      // An empty mxe.name makes MXServer.getName return null before any test, which selects the
      // tool path.
      System.setProperty("mxe.name", "");
   }

   @Test
   @Order(1)
   void firstGetFactoryInstallsTheConsoleBootstrap() {
      MXLoggerFactory.getFactory();
      MXLoggerFactory.getLogger("maximo.x").info("maximo line");
      MXLoggerFactory.getLogger("other").info("other line");
      String out = console.toString();
      // Only the maximo line is written, with date, bracketed level and the name shown as 'x', so
      // other's INFO line is not printed.
      assertTrue(out.matches("\\d\\d \\w+ \\d{4} [\\d:]+ \\[INFO \\] \\[x\\] maximo line\\R"), out);
   }

   @Test
   @Order(2)
   void resetSilencesTheMaximoLoggersOnly() {
      MXLogger maximo = MXLoggerFactory.getLogger("maximo.x");
      MXLogger other = MXLoggerFactory.getLogger("other");
      // Loggers fetched before the reset are affected: maximo.x drops even FATAL while other still
      // writes ERROR.
      MXLoggerFactory.resetMAXIMOLogConfiguration();
      console.reset();
      maximo.fatal("maximo line");
      other.error("other line");
      String out = console.toString();
      assertFalse(out.contains("maximo line"), out);
      assertTrue(out.contains("other line"), out);
   }

   @Test
   @Order(3)
   void rootFolderComesFromMaximoPropertiesOnTheClasspath() throws Exception {
      System.setProperty("mxe.logging.rootfolder", "ignored");
      TestServer.useDatabase("tool");
      TestServer.sql("insert into maxlogappender values ('File', 'psdi.util.logging.MXFileAppender', '%m%n', 'tool.log', 1, 1)");
      // With the startup flag, a tool run loads the database rows, and the file lands under
      // target/logs from maximo.properties even though a rootfolder system property is set.
      MXLoggerFactory.loadLoggingSettings(true);
      RollingFileAppender file = (RollingFileAppender) TestServer.appender("File");
      assertEquals(new File("target/logs", "tool.log").getPath(), file.getFileName());
   }
}
