/*
 * Checks MXLoggerFactory as a named server uses it, against an in-memory H2 database holding the
 * maxlogappender and maxlogger tables, with the console captured and the log root folder set to a
 * temporary folder. Each test empties both tables and inserts the rows it needs. It then loads
 * settings through one of the factory's entry points and checks the Log4j configuration or the
 * written output. Tests share the Log4j context, the console buffer and system properties, so each
 * test that changes a property restores it in a finally block.
 */
package psdi.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psdi.util.MXException;

/**
 * The jobs as a named server calls them.
 */
class MXLoggerFactoryTest {
   /**
    * A static initializer runs before Log4j starts and takes System.out, so console appenders
    * write into this buffer; capturing later would miss their output.
    */
   static ByteArrayOutputStream console = TestServer.captureConsole();

   @TempDir
   static Path root;

   @BeforeAll
   static void server() throws Exception {
      // Set before any settings load, so file appenders built from rows place their files in the
      // temporary folder.
      System.setProperty("mxe.logging.rootfolder", root.toString());
      TestServer.useDatabase("named");
   }

   @BeforeEach
   void emptyTables() throws Exception {
      // Rows left by an earlier test would add appenders or loggers to this test's load; resetting
      // the buffer leaves only this test's console lines.
      TestServer.sql("delete from maxlogappender", "delete from maxlogger");
      console.reset();
   }

   @Test
   void getLoggerHandsOutOneLoggerPerKeyWritingUnderThatName() {
      MXLogger logger = MXLoggerFactory.getLogger("maximo.job");
      // The same name yields the same MXLogger instance.
      assertSame(logger, MXLoggerFactory.getLogger("maximo.job"));

      StringWriter out = new StringWriter();
      // The pattern '%c %m' with no line end makes the captured text exactly 'maximo.job reached',
      // proving the message went to the Log4j logger of that name.
      Appender capture = WriterAppender.newBuilder().setName("capture").setTarget(out)
            .setLayout(PatternLayout.newBuilder().withPattern("%c %m").build()).build();
      capture.start();
      ((org.apache.logging.log4j.core.Logger) LogManager.getLogger("maximo.job")).addAppender(capture);
      logger.error("reached");
      assertEquals("maximo.job reached", out.toString());
   }

   @Test
   void reloadBuildsConsoleAppenderAndLoggerFromRows() throws Exception {
      TestServer.sql("insert into maxlogappender values ('Con', 'org.apache.log4j.ConsoleAppender', '%p %c %m%n', null, 0, 0)",
            "insert into maxlogger values ('DB', 'log4j.logger.maximo.db', 'WARN', 'Con', 1, null)");
      // The logger row's key after 'log4j.logger.' names the Log4j logger, here maximo.db at WARN
      // writing to appender Con, so the warn line shows in the '%p %c %m%n' form and the info line
      // is filtered out.
      MXLoggerFactory.getFactory().reload();
      MXLogger logger = MXLoggerFactory.getLogger("maximo.db");
      logger.warn("shown");
      logger.info("hidden");
      assertEquals("WARN maximo.db shown", console.toString().trim());
   }

   @Test
   void fileAppendersWriteIntoTheRootFolder() throws Exception {
      TestServer.sql("insert into maxlogappender values ('Size', 'psdi.util.logging.MXFileAppender', '%m%n', 'size.log', 1, 1)",
            "insert into maxlogappender values ('Daily', 'psdi.util.logging.MXDailyFileAppender', '%m%n', 'daily.log', 0, 2)",
            "insert into maxlogger values ('F', 'log4j.logger.maximo.file', 'INFO', 'Size,Daily', 1, null)");
      // Both appenders named comma-separated in the logger row are attached to maximo.file.
      MXLoggerFactory.applySettings(false);
      MXLogger logger = MXLoggerFactory.getLogger("maximo.file");
      logger.info("to file");
      // The second line is written over a second later, and both files still hold both lines, so
      // neither appender rolled in that time.
      Thread.sleep(1500);
      logger.info("a second on");
      assertEquals("to file\na second on", Files.readString(root.resolve("size.log")).trim());
      assertEquals("to file\na second on", Files.readString(root.resolve("daily.log")).trim());

      // Past 1 MB size.log rolls; deleting its surplus archives leaves the other files alone.
      logger.info("x".repeat(1 << 20));
      // The 1 MB line leaves size.log over its limit, so this next line triggers the roll and is
      // the only line in the fresh file.
      logger.info("rolled");
      // Gives the rollover time to finish before the folder is read.
      Thread.sleep(500);
      assertEquals("rolled", Files.readString(root.resolve("size.log")).trim());
      assertTrue(Files.readString(root.resolve("daily.log")).startsWith("to file"));
      // Archives are picked by the 'size_' prefix; the first listed must start with the lines
      // written before the roll.
      try (Stream<Path> archives = Files.list(root).filter(f -> f.getFileName().toString().startsWith("size_"))) {
         assertTrue(Files.readString(archives.findFirst().orElseThrow()).startsWith("to file"));
      }
   }

   @Test
   void percentQWritesTheThreadsCorrelationIdWhileOn() throws Exception {
      TestServer.sql("insert into maxlogappender values ('Q', 'org.apache.log4j.ConsoleAppender', '%q|%m%n', null, 0, 0)",
            "insert into maxlogger values ('Q', 'log4j.logger.maximo.q', 'INFO', 'Q', 1, null)");
      // The first line must carry a non-empty id, so correlation is on once these settings are
      // loaded; this test itself only switches it off.
      MXLoggerFactory.loadSettingsFromDB(false);
      MXLogger logger = MXLoggerFactory.getLogger("maximo.q");
      logger.info("a");
      // A second thread gets its own id at its first log line, so line b's prefix differs from
      // line a's.
      Thread other = new Thread(() -> logger.info("b"));
      other.start();
      other.join();
      // The main thread keeps its id, so line c repeats line a's prefix.
      logger.info("c");
      MXCorrelator.enableCorrelation(false);
      logger.info("d");

      String[] lines = console.toString().split("\\R");
      String id = lines[0].substring(0, lines[0].indexOf('|'));
      assertFalse(id.isEmpty());
      assertEquals(id + "|c", lines[2]);
      assertNotEquals(id + "|b", lines[1]);
      // '|b' alone has length 2, so a longer line proves b also had a non-empty id.
      assertTrue(lines[1].endsWith("|b") && lines[1].length() > 2);
      assertEquals("|d", lines[3]);
   }

   @Test
   void generateLoggingPropertiesLoadsFromTheDatabase() throws Exception {
      TestServer.sql("insert into maxlogappender values ('Gen', 'org.apache.log4j.ConsoleAppender', '%m%n', null, 0, 0)");
      // The result is only the header Properties.list prints for an empty set, yet the Gen row
      // still becomes an appender, so the call loads from the database.
      assertEquals("-- listing properties --" + System.lineSeparator(), MXLoggerFactory.generateLoggingProperties());
      assertNotNull(TestServer.appender("Gen"));
   }

   @Test
   void rowRules() throws Exception {
      TestServer.sql("insert into maxlogappender values ('Plain', 'org.apache.log4j.ConsoleAppender', '', null, 0, 0)",
            "insert into maxlogappender values ('Null', 'org.apache.log4j.ConsoleAppender', null, null, 0, 0)",
            "insert into maxlogappender values ('Other', 'org.apache.log4j.FileAppender', '%m%n', 'other.log', 1, 1)",
            "insert into maxlogappender values ('Zero', 'psdi.util.logging.MXFileAppender', '%m%n', 'zero.log', 0, 0)",
            "insert into maxlogger values ('P', 'log4j.logger.maximo.parent', 'INFO', 'Plain', 1, null)",
            "insert into maxlogger values ('C', 'log4j.logger.maximo.parent.child', 'DEBUG', null, 1, null)");
      // An empty root folder for this one load sends Zero's file to the default subfolder; the
      // finally restores the temporary folder for later tests.
      System.setProperty("mxe.logging.rootfolder", "");
      try {
         MXLoggerFactory.loadSettingsFromDB(false);
      } finally {
         System.setProperty("mxe.logging.rootfolder", root.toString());
      }
      // The FileAppender row yields no appender of its name.
      assertNull(TestServer.appender("Other"));
      // A null pattern falls back to '%m%n'.
      assertEquals("%m%n", ((PatternLayout) TestServer.appender("Null").getLayout()).getConversionPattern());

      // An empty root folder puts the file into FldDefltFolder.subfolder.
      RollingFileAppender zero = (RollingFileAppender) TestServer.appender("Zero");
      assertEquals(new File(FldDefltFolder.subfolder, "zero.log").getPath(), zero.getFileName());
      CompositeTriggeringPolicy policy = zero.getTriggeringPolicy();
      // With both numbers 0 in Zero's row, the appender gets a 5 MB size trigger and a maximum
      // rollover index of 1.
      assertEquals(5L * 1024 * 1024, ((SizeBasedTriggeringPolicy) policy.getTriggeringPolicies()[0]).getMaxFileSize());
      assertEquals(1, ((DefaultRolloverStrategy) zero.getManager().getRolloverStrategy()).getMaxIndex());
      // The file lies under the working folder rather than the temporary root, so it is closed and
      // then deleted here.
      zero.stop();
      Files.delete(Path.of(zero.getFileName()));

      // A logger without appenders writes through its parent's, here with the default pattern.
      MXLoggerFactory.getLogger("maximo.parent.child").info("through parent");
      assertEquals("through parent", console.toString().trim());
   }

   @Test
   void failuresEndAsFailedToLoadDBProps() throws Exception {
      // A logger key of just 'log4j' fails during key parsing. That
      // StringIndexOutOfBoundsException is wrapped in the FailedToLoadDBProps error as its cause.
      TestServer.sql("insert into maxlogger values ('Bad', 'log4j', 'INFO', null, 1, null)");
      MXException bad = assertThrows(MXException.class, () -> MXLoggerFactory.loadSettingsFromDB(false));
      assertEquals("logging#FailedToLoadDBProps", bad.getMessage());
      assertInstanceOf(StringIndexOutOfBoundsException.class, bad.getCause());

      String url = System.getProperty("mxe.db.url");
      // A fresh in-memory database has none of the logging tables, so applySettings fails with the
      // same message key.
      System.setProperty("mxe.db.url", "jdbc:h2:mem:notables");
      try {
         MXException missing = assertThrows(MXException.class, () -> MXLoggerFactory.applySettings(false));
         assertEquals("logging#FailedToLoadDBProps", missing.getMessage());
      } finally {
         System.setProperty("mxe.db.url", url);
      }
   }

   @Test
   void startupBeforeAnyBootstrapReturnsNull() throws Exception {
      // On a named server, the startup flag true makes both loaders return null without loading.
      assertNull(MXLoggerFactory.loadSettingsFromDB(true));
      assertNull(MXLoggerFactory.loadLoggingSettings(true));
   }

   @Test
   void loadLoggingSettingsPrefersTheFileUnlessDisabled() throws Exception {
      TestServer.sql("insert into maxlogappender values ('FromDB', 'org.apache.log4j.ConsoleAppender', '%m%n', null, 0, 0)");
      // With no logging.properties present, empty properties come back and the database rows are
      // applied.
      assertTrue(MXLoggerFactory.loadLoggingSettings(false).isEmpty());
      assertNotNull(TestServer.appender("FromDB"));

      ((LoggerContext) LogManager.getContext(false)).reconfigure();
      Path file = writeLoggingProperties();
      try {
         // Once the file exists it wins: its properties are returned, readFromFile is set and the
         // rows are not applied.
         assertEquals("INFO", MXLoggerFactory.loadLoggingSettings(false).getProperty("log4j.rootCategory"));
         assertTrue(LoggingService.readFromFile);
         assertNull(TestServer.appender("FromDB"));

         // Setting disableLoggingPropFile to '1' makes the loader ignore the file and use the
         // database again.
         System.setProperty("mxe.logging.disableLoggingPropFile", "1");
         assertTrue(MXLoggerFactory.loadLoggingSettings(false).isEmpty());
         assertNotNull(TestServer.appender("FromDB"));
      } finally {
         System.clearProperty("mxe.logging.disableLoggingPropFile");
         Files.delete(file);
      }
   }

   @Test
   void getDefaultLogSettingsReadsTheFileUnlessDisabledOrAbsent() throws Exception {
      // No logging.properties is in the classpath root yet, so there are no defaults.
      assertNull(MXLoggerFactory.getDefaultLogSettings());
      Path file = writeLoggingProperties();
      try {
         assertEquals("INFO", MXLoggerFactory.getDefaultLogSettings().getProperty("log4j.rootCategory"));
         System.setProperty("mxe.logging.disableLoggingPropFile", "1");
         assertNull(MXLoggerFactory.getDefaultLogSettings());
      } finally {
         System.clearProperty("mxe.logging.disableLoggingPropFile");
         Files.delete(file);
      }
   }

   private static Path writeLoggingProperties() throws Exception {
      // The file is written to the classpath root, where the loaders look for it; callers delete
      // it in a finally so later tests see no file.
      Path file = Path.of(MXLoggerFactoryTest.class.getResource("/").toURI()).resolve("logging.properties");
      return Files.writeString(file, "log4j.rootCategory=INFO\n");
   }

   @Test
   void loggerCache() throws Exception {
      MXLoggerFactory factory = MXLoggerFactory.getFactory();
      // The factory doubles as a MaximoCache under this name.
      assertEquals("MAXLOGGERCACHE", factory.getName());
      MXLogger first = MXLoggerFactory.getLogger("maximo.cache");
      // init keeps loggers already cached.
      factory.init();
      assertSame(first, MXLoggerFactory.getLogger("maximo.cache"));
      // reload(key) drops that key's cached logger, so the next getLogger builds a new one.
      factory.reload("maximo.cache");
      MXLogger second = MXLoggerFactory.getLogger("maximo.cache");
      assertNotSame(first, second);

      Log4jLogger added = new Log4jLogger("maximo.added");
      // addLogger puts a logger under any key, even one built with another name.
      factory.addLogger("maximo.cache", added);
      assertSame(added, MXLoggerFactory.getLogger("maximo.cache"));

      // propertyChanged also clears the cache, so a fresh logger replaces the added one.
      MXLoggerFactory.propertyChanged();
      assertNotSame(added, MXLoggerFactory.getLogger("maximo.cache"));
   }
}
