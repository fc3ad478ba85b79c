// Stand-in of the host server's connection key: it names who a database connection is for.
package psdi.security;

public class ConnectionKey {
}
