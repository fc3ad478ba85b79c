/*
 * Builds and caches the server's logging setup on top of Log4j 2. getFactory and
 * getDBManageFactory lazily create one shared factory under a lock. When the server has no name
 * yet, they first install a console-only bootstrap configuration. getLogger then hands out
 * Log4jLogger wrappers cached by name. loadSettingsFromDB rebuilds the live Log4j configuration
 * from the maxlogappender and maxlogger tables: it adds console and rolling file appenders,
 * switches correlation on or off, then binds the top-level active loggers to their appenders;
 * loadLoggingSettings prefers a classpath logging.properties unless a server property disables it.
 */
package psdi.util.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.OnStartupTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileCount;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.apache.logging.log4j.core.layout.PatternLayout;

import psdi.mbo.MaximoCache;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXProperties;

public class MXLoggerFactory implements FixedLoggerNames, MaximoCache {
   /**
    * Shared singleton, volatile so the unlocked null check in the factory getters sees an instance
    * only after it was fully built inside the syncObject lock.
    */
   private static volatile MXLoggerFactory logFactory = null;
   /**
    * Lock held while the singleton is created and for a whole database load, so two threads never
    * rebuild the Log4j configuration at the same time.
    */
   private static Object syncObject = new Object();
   /**
    * Set to true only when the factory is first created while the server has no name; nothing here
    * resets it. While it is false, a startup call to loadLoggingSettings or loadSettingsFromDB
    * returns null without loading anything.
    */
   private static boolean bootstrapped = false;
   
   /**
    * Private, so instances come only from the factory getters and propertyChanged.
    */
   private MXLoggerFactory() {}
   
   /**
    * Cache of logger wrappers keyed by name; being a Hashtable, a null name throws
    * NullPointerException on get or put.
    */
   private Hashtable<String, Log4jLogger> loggers = new Hashtable<String, Log4jLogger>();
   
   /**
    * Returns the configured factory.
    * 
    * @return configured logger factory
    */
   public static MXLoggerFactory getDBManageFactory() {
      // Double-checked creation: the cheap unlocked test avoids the lock once the factory exists,
      // and the test repeated inside the lock stops a second thread from building a second
      // instance.
      if (logFactory == null) {
         
         boolean needBootStrap = false;
   
         // Whether bootstrap logging is needed is decided before taking the lock. If the server
         // lookup throws, the trace is printed and no bootstrap happens.
         try {
            if (MXServer.getMXServer().getName() == null) {
               needBootStrap = true;
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
   
         synchronized (syncObject) {
            
            if (logFactory != null) {
               return logFactory;
            }
            
            if (needBootStrap) {
               bootstrapped = true;
               // The tools bootstrap only registers a plain "%m%n" console appender with the
               // configuration; it attaches it to no logger and sets no level.
               loadBootstrapLoggingForTools();
            } 
   
            logFactory = new MXLoggerFactory();
            
            return logFactory;
         }
      }
      return logFactory;
   }
   
   /**
    * Returns the configured factory.
    * 
    * @return configured logger factory
    */
   public static MXLoggerFactory getFactory() {
      // Same double-checked creation as getDBManageFactory, but the bootstrap wires a timestamped
      // console appender to the root and "maximo" loggers at ERROR.
      if (logFactory == null) {
         
         boolean needBootStrap = false;
   
         try {
            if (MXServer.getMXServer().getName() == null) {
               needBootStrap = true;
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
   
         synchronized (syncObject) {
            
            if (logFactory != null) {
               return logFactory;
            }
            
            if (needBootStrap) {
               bootstrapped = true;
               loadBootstrapLoggingProps("ERROR");
            } 
   
            logFactory = new MXLoggerFactory();
            
            return logFactory;
         }
      }
      return logFactory;
   }
   
   
   
   public static void propertyChanged() {
      // Swaps in a fresh instance with an empty cache, outside the lock, so later getLogger calls
      // build new Log4jLogger wrappers and earlier ones stay with the old instance.
      logFactory = new MXLoggerFactory();
   }
   
   /**
    * Returns the cached wrapper for the name, creating it on first use. The map is read without
    * the lock for speed. Inside the lock it is read again, so two threads asking for the same new
    * name share one wrapper instead of each storing their own.
    */
   private MXLogger getLoggerInstance(String name) {
      MXLogger obj = loggers.get(name);
      if (obj != null) {
         return obj;
      }
      synchronized (this) {
         obj = loggers.get(name);
         if (obj == null) {
            Log4jLogger logger = new Log4jLogger(name);
            loggers.put(name, logger);
            obj = logger;
         }
      }
      return obj;
   }
   
   /**
    * Returns the logger instance for the given logger key.
    * 
    * @see MXLogger
    * @param key Log formation key to identify the component
    * @return Logger instance for the given logger key, created on first use
    */
   public static MXLogger getLogger(String key) {
      // Resolves the shared factory, creating it and possibly bootstrapping on the first call,
      // then delegates to its cache.
      if (getFactory() == null) {
         return null;
      }
      return getFactory().getLoggerInstance(key);
   }
   
   /**
    * Picks the source of the logging settings, in this order: a disabled properties file sends the
    * call to the database with startup false; a startup call before any bootstrap returns null;
    * otherwise the classpath logging.properties is loaded; otherwise, or if reading it fails, the
    * database is used with the caller's startup flag.
    */
   public static Properties loadLoggingSettings(boolean startup) throws MXException {
      boolean disableLoggingPropFile = false;
      //look for a server property disabling usage of logging.properties file.
      try{
    	  // Any exception while reading the property leaves the flag false, so the properties file
    	  // stays in use.
    	  disableLoggingPropFile = MXServer.getMXServer().getProperty("mxe.logging.disableLoggingPropFile").equals("1");
      }
      catch(Exception ex){
    	  //do nothing
      } 
      
      if (!bootstrapped && startup) {
         return null;
      }   
      
      if (disableLoggingPropFile) {
    	  return loadSettingsFromDB(false);
      }
      Properties properties = new Properties();
      InputStream is= MXLoggerFactory.class.getResourceAsStream("/logging.properties");
      if (is != null){
         // Marks that the settings came from the file before loading; the flag is still set if the
         // load then fails and the method falls back to the database.
         LoggingService.setReadFromFile(true);
         try (is) {
            properties.load(is);
            return properties;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return loadSettingsFromDB(startup);
   }
   
   /**
    * Returns the classpath logging.properties as Properties, or null when the server property
    * disables the file or no such resource exists. It catches Throwable, so a server that cannot
    * be reached counts as the file being enabled.
    */
   public static Properties getDefaultLogSettings() {
	   //check if logging.properties file is going to be used.
	   boolean disableLoggingPropFile = false;
	   //look for a server property disabling usage of logging.properties file.
	   try{
		   disableLoggingPropFile = MXServer.getMXServer().getProperty("mxe.logging.disableLoggingPropFile").equals("1");
		   if (disableLoggingPropFile){
			   //logging.properties file usage is disabled
			   return null;
		   }
	   }
	   catch(Throwable ex){
		   //assume logging.properties is being used
	   } 
	   
      Properties properties = null;
      InputStream is= MXLoggerFactory.class.getResourceAsStream("/logging.properties");
      if (is != null){
         LoggingService.setReadFromFile(true);
         properties = new Properties();
         // On an IOException the partly filled Properties object is returned, not null.
         try (is) {
            properties.load(is);
            return properties;
         } catch (IOException e) {
            e.printStackTrace();
            return properties;
         }
      }
      return properties;
   }
   
   /**
    * Gets the root log folder. With an unnamed server it is read from maximo.properties on the
    * classpath; otherwise it comes from the running server's properties. Any failure is rethrown
    * as the logging FailedToLoadDBProps application error.
    */
   static String getLogFilePath() throws MXException {
      try {
         Properties prop = null;
         String defaultFolder = "";
         if (MXServer.getMXServer().getName() == null) {
            URL u = MXServer.getMXServer().getClass().getResource("/maximo.properties");
            prop = MXProperties.loadProperties(u.openStream(), false);
            defaultFolder = prop.getProperty("mxe.logging.rootfolder");
         } else {
            defaultFolder = MXServer.getMXServer().getProperty("mxe.logging.rootfolder");
         }
         return defaultFolder;
      } catch (Exception e) {
         throw new MXApplicationException("logging", "FailedToLoadDBProps", e);
      }
   }
   
   /**
    * Rebuilds the live Log4j configuration from the database and returns the Properties created
    * here. Appenders and loggers are added to the Log4j configuration as a side effect. The whole
    * load runs under syncObject; Java monitors are reentrant, so applySettings may already hold
    * it.
    */
   public static Properties loadSettingsFromDB(boolean startup) throws MXException {

      if (!bootstrapped && startup) {
         return null;
      }

      ResultSet rs = null;
      Statement stmt = null;
      Properties properties = new Properties();

      Connection conn = null;
      ConnectionKey sKey = null;

      synchronized (syncObject) {

         try {

            sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
            conn = MXServer.getMXServer().getDBManager().getConnection(sKey);
            stmt = conn.createStatement();

            // The plugin package is registered before reconfigure so that plugins from it can be
            // found while the configuration is rebuilt.
            PluginManager.addPackage("psdi.util.logging.plugins");
            LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
            // Forces reload of the logging configuration
            logContext.reconfigure();

            // Everything below is added to this freshly reloaded configuration, so appenders and
            // loggers from an earlier database load are not carried over.
            Configuration logConfig = logContext.getConfiguration();
            String sql = "select * from maxlogappender";

            rs = stmt.executeQuery(sql);
            int numberOfQs = 0;

            // loop through the result set and find all Appenders
            while (rs.next()) {
               String appenderName = rs.getString("appender");
               String appenderImpl = rs.getString("appenderimpl");

               String convPattern = rs.getString("convPattern");
               // A null or empty pattern gets "%m%n". Patterns using %q are counted so that
               // correlation is switched on after the appenders are built.
               if (convPattern != null && !convPattern.isEmpty()) {
                  if (convPattern.contains("%q")) {
                     ++numberOfQs; // Count the patterns that use %q
                  }
               } else {
                  // Assign the default pattern
                  convPattern = "%m%n";
               }
               
               // Only three implementation names are recognised; a row with any other appenderimpl
               // is read but creates no appender. A new appender must be started before it is
               // added, or it would not accept events.
               if (appenderImpl.equals("org.apache.log4j.ConsoleAppender")) {
                  PatternLayout layout = PatternLayout.newBuilder()
                		    .withPattern(convPattern)
                		    .withCharset(Charset.defaultCharset())
                		    .build();
                  
                  org.apache.logging.log4j.core.Appender consoleAppender = ConsoleAppender.newBuilder()
                		.setName(appenderName)
                		.setLayout(layout)
                		.setConfiguration(logConfig)
                		.build();

                  consoleAppender.start();
                  logConfig.addAppender(consoleAppender);
               } else if (appenderImpl.equals("psdi.util.logging.MXFileAppender")) {

                  // A size of zero or less becomes 5, so the size trigger below reads "5M".
                  int fileSize = rs.getInt("filesize");
                  if (fileSize <= 0) {
                     fileSize = 5;
                  }

                  String fileName = LoggerHelper.getFileName(rs.getString("filename"));
                  
                  // The time stamp goes before the last dot. For example, "maximo.log" becomes
                  // "maximo_%d{yyyy.MM.dd_HH.mm.ss}.log" and "trace" becomes
                  // "trace_%d{yyyy.MM.dd_HH.mm.ss}". A dot only at index 0 is not treated as an
                  // extension.
                  String filePattern = fileName;
                  if (filePattern.lastIndexOf(".") > 0) {
                	 filePattern = filePattern.substring(0, filePattern.lastIndexOf("."))
                	 + "_%d{yyyy.MM.dd_HH.mm.ss}." + filePattern.substring(filePattern.lastIndexOf(".") + 1);
                  }else {
                	 filePattern = filePattern + "_%d{yyyy.MM.dd_HH.mm.ss}";
                  }

                  // The backup count caps both the rollover strategy and the delete rule. A value
                  // of zero or less becomes "1", so one archive is kept.
                  String withMax = Integer.toString(rs.getInt("backupindex"));
                  if (rs.getInt("backupindex") <= 0) {
                     withMax = "1";
                  }

                  String logFilePath = getLogFilePath();
                  // An empty root folder falls back to FldDefltFolder.subfolder as the directory
                  // searched for old archives.
                  if (logFilePath.isEmpty()) {
                     logFilePath = FldDefltFolder.subfolder;
                  }

                  // Deletes this appender's archives directly under logFilePath (depth 1, links
                  // followed, not a dry run) once more than withMax have accumulated. An archive is
                  // the file name with a time stamp before its extension, e.g. "maximo_????.??.??*.log".
                  DeleteAction action = DeleteAction.createDeleteAction(logFilePath, true, 1, false, null,
                        new PathCondition[] { IfFileName.createNameCondition(
                              new File(rs.getString("filename")).getName().replaceFirst("(?<=.)(\\.[^.]*)?$", "_????.??.??*$1"), null,
                              IfAccumulatedFileCount.createFileCountCondition(Integer.parseInt(withMax))) }, 
                        null, logConfig);

                  DefaultRolloverStrategy dfltRoStrat = DefaultRolloverStrategy.newBuilder()
                		.withMax(withMax)
                		.withMin("1")
                		.withFileIndex("max")
                		.withCustomActions(new Action[] { action })
                		.withConfig(logConfig)
                		.build();

                  // Rolls over when the file passes the size limit, and also at startup if the
                  // existing file holds at least one byte.
                  TriggeringPolicy policies = CompositeTriggeringPolicy.createPolicy(
                		    SizeBasedTriggeringPolicy.createPolicy(Integer.toString(fileSize)
                		    + "M"), OnStartupTriggeringPolicy.createPolicy(1)
                		);
                  
                  PatternLayout layout = PatternLayout.newBuilder().withPattern(convPattern)
                		    .withCharset(Charset.defaultCharset())
                		    .build();
                  
                  org.apache.logging.log4j.core.Appender rollingFileAppender = RollingFileAppender.newBuilder()
                	        .setName(appenderName)
                		    .setLayout(layout)
                		    .setConfiguration(logConfig)
                		    .withFileName(fileName)
                		    .withFilePattern(filePattern)
                		    .withPolicy(policies)
                		    .withStrategy(dfltRoStrat)
                		    .withAppend(true)
                		    .withImmediateFlush(true)
                		    .build();
                  
                  rollingFileAppender.start();
                  logConfig.addAppender(rollingFileAppender);   

               } else if (appenderImpl.equals("psdi.util.logging.MXDailyFileAppender")) {

                  String withMax = Integer.toString(rs.getInt("backupindex"));
                  if (rs.getInt("backupindex") <= 0) {
                     withMax = "1";
                  }
                  String logFilePath = getLogFilePath();
                  if (logFilePath.isEmpty()) {
                     logFilePath = FldDefltFolder.subfolder;
                  }
                  
                  DeleteAction action = DeleteAction.createDeleteAction(logFilePath, true, 1, false, null,
                        new PathCondition[] { IfFileName.createNameCondition(
                              new File(rs.getString("filename")).getName().replaceFirst("(?<=.)(\\.[^.]*)?$", "_????.??.??*$1"), null,
                              IfAccumulatedFileCount.createFileCountCondition(Integer.parseInt(withMax))) }, null, logConfig);

                  DefaultRolloverStrategy dfltRoStrat = DefaultRolloverStrategy.newBuilder()
                		.withMax(withMax)
                		.withMin("1")
                		.withFileIndex("max")
                		.withCustomActions(new Action[] { action })
                		.withConfig(logConfig)
                		.build();

  
                  // The rollover unit comes from the most specific field of the %d in filePattern,
                  // here days, so an interval of 1 with modulate rolls at each midnight. %i numbers
                  // the files rolled on one day, at startup for one.
                  TimeBasedTriggeringPolicy tbtp = TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build();
                  
                  String fileName = LoggerHelper.getFileName(rs.getString("filename"));
                  
                  // "maximo.log" becomes "maximo_%d{yyyy.MM.dd}_%i.log"; the %i counter keeps
                  // several rollovers on one day from overwriting each other.
                  String filePattern = fileName;
                  if (filePattern.lastIndexOf(".") > 0) {
                	 filePattern = filePattern.substring(0, filePattern.lastIndexOf("."))
                	 + "_%d{yyyy.MM.dd}_%i." + filePattern.substring(filePattern.lastIndexOf(".") + 1);
                  }else {
                	 filePattern = filePattern + "_%d{yyyy.MM.dd}_%i";
                  }
                  
                  TriggeringPolicy policies = CompositeTriggeringPolicy.createPolicy(
                    	tbtp, OnStartupTriggeringPolicy.createPolicy(1));

                  PatternLayout layout = PatternLayout.newBuilder().withPattern(convPattern)
                		    .withCharset(Charset.defaultCharset())
                		    .build();
                  
                  org.apache.logging.log4j.core.Appender rollingFileAppender = RollingFileAppender.newBuilder()
                	        .setName(appenderName)
                		    .setLayout(layout)
                		    .setConfiguration(logConfig)
                		    .withFileName(fileName)
                		    .withFilePattern(filePattern)
                		    .withPolicy(policies)
                		    .withStrategy(dfltRoStrat)
                		    .withAppend(true)
                		    .withImmediateFlush(true)
                		    .build();

                  rollingFileAppender.start();
                  logConfig.addAppender(rollingFileAppender);   

               }       
            }

            if (rs != null) {
               rs.close();
            }

            // Pushes the new appenders to the running loggers before correlation is set and
            // loggers are bound.
            logContext.updateLoggers();

            // Correlation is on if at least one appender pattern used %q, and off otherwise, so a
            // reload without %q switches it off again.
            if (numberOfQs > 0) {
               MXCorrelator.enableCorrelation(true);
            } else {
               MXCorrelator.enableCorrelation(false);
            }

            // Only top-level active loggers are read; the query and the getBoolean test both
            // require active.
            sql = "select * from maxlogger where parentloggerid is null and active=1";
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
               if (rs.getBoolean("active")) {
                  String key = rs.getString("logkey");
                  // The stored key carries a "log4j.logger." prefix that is cut off, so
                  // "log4j.logger.maximo.sql" becomes the Log4j name "maximo.sql".
                  key = key.substring("log4j.logger.".length());
                  String loglevel = rs.getString("loglevel");
                  String appenders = rs.getString("appenders");
                  if (appenders == null) {
                     // With no appender list the logger stays additive, so its events go to
                     // whatever its parent loggers write to.
                     LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), true);
                     logConfig.addLogger(key, loggerConfig);
                     logContext.updateLoggers();
                  } else {
                     ResultSet rsAppender = null;
                     PreparedStatement prepStmt;
                     // The list is split only on commas, so any spaces stay part of each appender
                     // name used in the lookup.
                     String[] appenderArray = appenders.split(",");
                     int numOfAppenders = appenderArray.length;
                     for (int i = 0; i < numOfAppenders; i++) {
                        String thisAppender = appenderArray[i];
                        String sqlAppender = "select * from maxlogappender where appender=?";
                        // Each listed name is checked against maxlogappender. A known appender
                        // makes the logger non-additive, so its events are not also written by
                        // parent appenders. An unknown name leaves it additive.
                        prepStmt = conn.prepareStatement(sqlAppender);
                        prepStmt.setString(1, thisAppender);
                        rsAppender = prepStmt.executeQuery();
                        if (rsAppender.next()) {
                           LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), false);
                           logConfig.addLogger(key, loggerConfig);
                           // updateLoggers runs before LogManager.getLogger so the returned Logger
                           // is bound to the configuration just added, and the appender is
                           // attached to that logger.
                           logContext.updateLoggers();
                           Logger newLogger = (Logger) LogManager.getLogger(key);
                           newLogger.addAppender(logConfig.getAppender(thisAppender));
                        } else {
                           LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), true);
                           logConfig.addLogger(key, loggerConfig);
                           logContext.updateLoggers();
                           Logger newLogger = (Logger) LogManager.getLogger(key);
                           newLogger.addAppender(logConfig.getAppender(thisAppender));
                        }
                        rsAppender.close();
                        prepStmt.close();
                     }

                  }

               }
            }
            logContext.updateLoggers();

            if (rs != null) {
               rs.close();
            }
         } catch (Exception e) {
            throw new MXApplicationException("logging", "FailedToLoadDBProps", e);
         } finally {
            try {
               if (stmt != null) {
                  stmt.close();
               }
               if (conn != null) {
                  MXServer.getMXServer().getDBManager().freeConnection(sKey);
                  conn.close();
               }
            } catch (Exception e) {
            }
         }
      }

      return properties;
   }
   
   /**
    * Registers a message-only console appender with a freshly reloaded configuration and attaches
    * it to no logger.
    */
   private static void loadBootstrapLoggingForTools() {

	   LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
	    
	   // Forces reload of the logging configuration
	   logContext.reconfigure();

	   Configuration logConfig = logContext.getConfiguration();  
	   
	   PatternLayout layout = PatternLayout.newBuilder()
			    .withPattern("%m%n")
			    .withCharset(Charset.defaultCharset())
			    .build();
	   
	   Appender consoleAppender = ConsoleAppender.newBuilder()
			.setName("org.apache.log4j.ConsoleAppender")
			.setLayout(layout)
			.setConfiguration(logConfig)
			.build();

		consoleAppender.start();
		logConfig.addAppender(consoleAppender);
   }
   
   /**
    * Installs a console appender named "log4j.appender.A1" with a timestamp, level and
    * short-logger-name pattern. The appender is attached to the root logger at the given level and
    * to a non-additive "maximo" logger at INFO. Returns an empty Properties object.
    */
   private static Properties loadBootstrapLoggingProps(String level) {
      Properties properties = new Properties();
      
      LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
    
      // Forces reload of the logging configuration
      logContext.reconfigure();

      Configuration logConfig = logContext.getConfiguration();  
      
      PatternLayout layout = PatternLayout.newBuilder()
   		    .withPattern("%d{dd MMM yyyy HH:mm:ss:SSS} [%-5level] [%c{1}] %msg%n")
   		    .withCharset(Charset.defaultCharset())
   		    .build();
      
      Appender consoleAppender = ConsoleAppender.newBuilder()
   		  	.setName("log4j.appender.A1")
   			.setLayout(layout)
   			.setConfiguration(logConfig)
   			.build();
      
      consoleAppender.start();
      
      logConfig.addAppender(consoleAppender);
      
      AppenderRef ref = AppenderRef.createAppenderRef("log4j.appender.A1", null, null);
      AppenderRef[] refs = new AppenderRef[] {ref};
      // The appender is attached both to the configuration's root and "maximo" entries and, after
      // updateLoggers, to the live Logger objects. Logging therefore reaches the console through
      // each path.
      logConfig.getRootLogger().addAppender(consoleAppender, Level.toLevel(level), null);
      
      logConfig.getRootLogger().setLevel(Level.toLevel(level));

      LoggerConfig maximoLoggerConfig = LoggerConfig.createLogger(false, Level.INFO, "maximo", 
    		  	null, refs, null, logConfig, null);
      logConfig.addLogger("maximo", maximoLoggerConfig);

      logContext.updateLoggers();
      
      Logger maximoLogger = (Logger) LogManager.getLogger("maximo");
      maximoLogger.addAppender(consoleAppender);
      
      Logger rootLogger = (Logger) LogManager.getRootLogger();
      rootLogger.addAppender(consoleAppender);
      rootLogger.setLevel(Level.toLevel(level));

      return properties;
   }
   
   /**
    * Reloads the database settings, then writes the Properties that loadSettingsFromDB returns in
    * Properties.list format, starting with its "-- listing properties --" header.
    */
   public static String generateLoggingProperties() throws MXException, RemoteException {
      Properties properties = loadSettingsFromDB(false);
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);   
      properties.list(printWriter);
      return (stringWriter.getBuffer()).toString();
   }
   
   /**
    * Always reloads from the database with startup false, whatever flag is passed, so the
    * bootstrap guard never makes it return early.
    */
   public static void applySettings(boolean startup) throws MXException {
      synchronized (syncObject) {
         //try to trigger Log4J FileAppenders being updated from database
         loadSettingsFromDB(false);
      }
   }
   
   /**
    * Works through the Log4j 1.x API. It detaches "A1" from the root. Every current logger whose
    * name starts with "maximo", such as "maximo.sql", is switched off and stripped of its
    * appenders.
    */
   public static void resetMAXIMOLogConfiguration() {

      org.apache.log4j.LogManager.getRootLogger().removeAppender("A1");

      @SuppressWarnings("unchecked")
      Enumeration<org.apache.log4j.Logger> enumLoggers = org.apache.log4j.LogManager.getCurrentLoggers();
      while (enumLoggers.hasMoreElements()) {
         org.apache.log4j.Logger logger = enumLoggers.nextElement();
         if (logger.getName().startsWith("maximo")) {
            logger.setLevel(org.apache.log4j.Level.OFF);
            logger.removeAllAppenders();
         }
      }
   }
   
    /**
     * Recreates the cache only if it is null; existing entries are kept.
     */
    public void init() throws MXException {
       if (loggers == null) {
          loggers = new Hashtable<String, Log4jLogger>();
       }
    }
    
    /**
     * A full cache reload re-applies the database settings to Log4j; cached wrappers stay in
     * place.
     */
    public void reload() throws MXException {
       applySettings(false);
    }

	/**
	 * Drops one cached wrapper so that the next getLogger call for that key builds a new one.
	 */
	public void reload(String key) throws MXException {
		//remove the key  so that next 
		// call to getLogger(key) would recreate the log
		loggers.remove(key);
	}
	
	/**
	 * Stores the given wrapper under the key, replacing any wrapper already cached there.
	 */
	public void addLogger(String key, Log4jLogger logger) throws MXException {
		// register the logger under the given key
		loggers.put(key, logger);
	}

    /**
     * Fixed name under which this object reports itself as a cache.
     */
    public String getName() {
        return "MAXLOGGERCACHE";
    }
}
