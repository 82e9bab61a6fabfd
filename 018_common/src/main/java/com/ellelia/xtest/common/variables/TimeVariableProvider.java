package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Provider for dynamic time value.
 */
public class TimeVariableProvider extends AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  public TimeVariableProvider() {
    super("time", Messages.TIME_VARIABLE_DESC, null, new TimeVariableResolver());
  }

  private static final class TimeVariableResolver extends AbstractDynamicVariableResolver implements IDynamicVariableResolver {
    private final static String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    @Override
    public String resolveValue(String sVariableName, 
                               String sArgument, 
                               IParasoftServiceContext context) {
      // The clock is read once, before the pattern is chosen, so the value is local time without a
      // zone.
      LocalDateTime time = LocalDateTime.now();
      
      // The argument, when not blank, replaces this pattern; blank or null keeps "yyyy-MM-dd", so
      // 14 March 2024 gives "2024-03-14".
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN);
      try {
        if (!UString.isEmptyTrimmed(sArgument)) {
          return time.format(DateTimeFormatter.ofPattern(sArgument));
        }
      } catch (IllegalArgumentException | DateTimeException e) {
        // An invalid pattern, or one asking for a field that local time lacks (a zone or offset),
        // only logs a warning and the default format is used, so resolution never fails on a bad
        // argument.
        Logger.getLogger().warn("Wrong date format: " + sArgument + ". Default date format will be used.");
      }
      
      return time.format(formatter);
    }
  }
}
