package psdi.util.logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Correlation of log lines: while it is on, the %q pattern writes the logging thread's
 * correlation id.
 */
public class MXCorrelator {
   private static volatile boolean enabled = false;
   private static AtomicLong lastId = new AtomicLong();
   // A thread keeps the id it gets at its first log line, so that its lines can be told apart.
   private static ThreadLocal<String> threadId = ThreadLocal.withInitial(
         () -> Long.toString(lastId.incrementAndGet()));

   /**
    * Switches correlation on or off.
    */
   public static void enableCorrelation(boolean enable) {
      enabled = enable;
   }

   /**
    * Returns the current thread's correlation id, or null while correlation is off.
    */
   public static String getCorrelationId() {
      return enabled ? threadId.get() : null;
   }
}
