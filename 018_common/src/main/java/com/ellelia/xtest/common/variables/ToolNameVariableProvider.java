/*
 * Registers a dynamic variable named tool_name whose value is read from the service context's
 * preferences under TOOL_NAME_VARIABLE_KEY, so it resolves to null until that property has been
 * set.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Provider for resolved tool name variable.
 */
public class ToolNameVariableProvider extends AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  public final static String TOOL_NAME_VARIABLE_KEY = "resolved_tool_name_var";

  public ToolNameVariableProvider() {
    super("tool_name", Messages.TOOL_NAME_VARIABLE_DESC, null, new ToolNameVariableResolver());
  }

  private static final class ToolNameVariableResolver extends AbstractDynamicVariableResolver implements IDynamicVariableResolver {

    @Override
    public String resolveValue(String sVariableName, 
                               String sArgument, 
                               IParasoftServiceContext context) {
      // Without a context there are no preferences to read, so the variable resolves to null.
      if (context == null) {
        return null;
      }

      // The variable name and argument are ignored, and a property that is absent also yields
      // null.
      return context.getPreferences().getProperty(TOOL_NAME_VARIABLE_KEY);

    }
  }
}
