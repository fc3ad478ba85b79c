-- The example's logging settings: a console appender, a size-rolling and a time-rolling file
-- appender, and the loggers that use them.
insert into maxlogappender values
   ('Console', 'org.apache.log4j.ConsoleAppender', '%d{HH:mm:ss} [%-5p] [%c] [%q] %m%n', null, 0, 0),
   ('Rolling', 'psdi.util.logging.MXFileAppender', '%d [%-5p] [%c] %m%n', 'example.log', 5, 2),
   ('Daily', 'psdi.util.logging.MXDailyFileAppender', '', 'example_daily.log', 0, 3);

insert into maxlogger values
   ('MAXIMO', 'log4j.logger.maximo', 'INFO', 'Console,Rolling', 1, null),
   ('SQL', 'log4j.logger.maximo.sql', 'DEBUG', 'Daily', 1, null),
   ('CRON', 'log4j.logger.maximo.crontask', 'WARN', null, 1, null);
