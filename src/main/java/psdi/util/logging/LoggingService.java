package psdi.util.logging;

public class LoggingService {
   // Whether the logging settings came from logging.properties rather than the database.
   static boolean readFromFile = false;

   /**
    * Records whether the settings were read from logging.properties.
    */
   public static void setReadFromFile(boolean fromFile) {
      readFromFile = fromFile;
   }
}
