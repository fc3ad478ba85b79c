package psdi.util.logging;

import java.io.File;

import psdi.util.MXException;

public class LoggerHelper {
   /**
    * Returns the path of a log file name inside the log root folder, the folder that the file
    * appenders' delete action counts.
    */
   public static String getFileName(String fileName) throws MXException {
      String folder = MXLoggerFactory.getLogFilePath();
      if (folder.isEmpty()) {
         folder = FldDefltFolder.subfolder;
      }
      return new File(folder, fileName).getPath();
   }
}
