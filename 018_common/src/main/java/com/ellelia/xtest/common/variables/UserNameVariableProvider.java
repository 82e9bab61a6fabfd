/*
 * Registers a dynamic variable named user_name that resolves to the user name held in the
 * context's general preferences, or to the system user name when no context is given.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Provider for user name.
 */
public class UserNameVariableProvider extends AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  public UserNameVariableProvider() {
    super("user_name", Messages.USER_NAME_VARIABLE_DESC, null, new UserNameVariableResolver());
  }

  private static final class UserNameVariableResolver extends AbstractDynamicVariableResolver implements IDynamicVariableResolver {

    @Override
    public String resolveValue(String sVariableName, String sArgument, IParasoftServiceContext context) {
      // With no context it falls back to USystem.getUserName instead of returning null.
      if (context == null) {
        return USystem.getUserName();
      }
      // The argument and variable name play no part in the result.
      return GeneralPreferences.get(context).getUserName();
    }
  }
}
