-- The logging settings tables that MXLoggerFactory.loadSettingsFromDB reads.
create table maxlogappender (
   appender varchar(50) primary key,
   appenderimpl varchar(100),
   convpattern varchar(250),
   filename varchar(250),
   filesize integer,
   backupindex integer
);

create table maxlogger (
   logger varchar(50),
   logkey varchar(250),
   loglevel varchar(10),
   appenders varchar(250),
   active integer,
   parentloggerid integer
);
