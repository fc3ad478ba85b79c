// Stand-in of the host server's database manager: plain JDBC connections to the database that
// the server's settings name (H2 here).
package psdi.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import psdi.security.ConnectionKey;

public class DBManager {
   private ConnectionKey systemKey = new ConnectionKey();

   public ConnectionKey getSystemConnectionKey() {
      return systemKey;
   }

   /**
    * A new connection on each call, from mxe.db.url, mxe.db.user and mxe.db.password; the caller
    * closes it.
    */
   public Connection getConnection(ConnectionKey key) throws SQLException {
      MXServer server = MXServer.getMXServer();
      return DriverManager.getConnection(server.getProperty("mxe.db.url"),
            server.getProperty("mxe.db.user"), server.getProperty("mxe.db.password"));
   }

   /**
    * Nothing is pooled here, so there is nothing to give back.
    */
   public void freeConnection(ConnectionKey key) {
   }
}
