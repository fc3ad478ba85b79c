package psdi.util.logging;

/**
 * Marks the holder of the server's fixed logger names; the logger factory implements it.
 */
public interface FixedLoggerNames {
}
