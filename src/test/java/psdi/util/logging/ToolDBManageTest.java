/*
 * Checks, with no server name set, that a first getDBManageFactory call registers a console
 * appender named after the Log4j 1 class, with pattern '%m%n', and no A1 appender.
 */
package psdi.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.junit.jupiter.api.Test;

/**
 * A tool run whose first call is getDBManageFactory().
 */
class ToolDBManageTest {
   @Test
   void firstGetDBManageFactoryRegistersTheBareConsoleAppender() {
      System.setProperty("mxe.name", "");
      MXLoggerFactory.getDBManageFactory();
      ConsoleAppender console = (ConsoleAppender) TestServer.appender("org.apache.log4j.ConsoleAppender");
      assertEquals("%m%n", console.getLayout().toString());
      assertNull(TestServer.appender("log4j.appender.A1"));
   }
}
