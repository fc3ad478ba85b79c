package psdi.mbo;

import psdi.util.MXException;

/**
 * A cache the server holds by name and can initialise and reload.
 */
public interface MaximoCache {
   String getName();

   void init() throws MXException;

   void reload() throws MXException;

   void reload(String key) throws MXException;
}
