/*
 * Gives Log4j's %q pattern key: Log4j finds the class through its plugin annotations, builds it
 * with newInstance, ignoring any options, and calls format for each event, which appends the id
 * MXCorrelator returns.
 */
package psdi.util.logging.plugins;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

import psdi.util.logging.MXCorrelator;

/**
 * The %q pattern: the logging thread's correlation id while correlation is on, else nothing.
 */
@Plugin(name = "CorrelationIdConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({ "q" })
public final class CorrelationIdConverter extends LogEventPatternConverter {
   private CorrelationIdConverter() {
      super("CorrelationId", "correlationId");
   }

   public static CorrelationIdConverter newInstance(String[] options) {
      return new CorrelationIdConverter();
   }

   public void format(LogEvent event, StringBuilder toAppendTo) {
      String id = MXCorrelator.getCorrelationId();
      // A null id means correlation is off, so nothing is appended; the pattern '%q|%m' then
      // writes '|d'.
      if (id != null) {
         toAppendTo.append(id);
      }
   }
}
