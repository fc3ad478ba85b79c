// Stand-in of the host application server, which is not rebuilt here: it holds the settings
// and the database manager that the logging library calls, and nothing else.
package psdi.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MXServer {
   private static MXServer server = new MXServer();

   private Properties properties = new Properties();
   private DBManager dbManager = new DBManager();

   private MXServer() {
      try (InputStream in = MXServer.class.getResourceAsStream("/maximo.properties")) {
         if (in != null) {
            properties.load(in);
         }
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read maximo.properties", e);
      }
   }

   public static MXServer getMXServer() {
      return server;
   }

   /**
    * The server's name (mxe.name); null when none is set, as on a tool run.
    */
   public String getName() {
      String name = getProperty("mxe.name");
      return name == null || name.isEmpty() ? null : name;
   }

   /**
    * A setting from maximo.properties, or the Java system property of that name when one is set.
    */
   public String getProperty(String name) {
      return System.getProperty(name, properties.getProperty(name));
   }

   public DBManager getDBManager() {
      return dbManager;
   }
}
