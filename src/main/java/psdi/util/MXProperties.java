package psdi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MXProperties {
   /**
    * Reads the properties from the stream, closing it afterwards when close is true.
    */
   public static Properties loadProperties(InputStream in, boolean close) throws IOException {
      Properties properties = new Properties();
      properties.load(in);
      if (close) {
         in.close();
      }
      return properties;
   }
}
