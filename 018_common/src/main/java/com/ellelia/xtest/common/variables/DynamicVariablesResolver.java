/*
 * Wraps each IDynamicVariableProvider service in a DynamicVariable and hands the variables to the
 * VariablesResolver base through a private provider. That provider runs createVariables only on
 * the first name or variable lookup, so the services are discovered then rather than at
 * construction.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * IVariablesResolver implementation which resolves dynamicable variables.
 */
public class DynamicVariablesResolver extends VariablesResolver {

  /**
   * Create new dynamic variables resolver.
   */
  public DynamicVariablesResolver() {
    super( new DynamicableVariablesProvider() );
  }

  private static final class DynamicableVariablesProvider extends AbstractVariablesProvider {

    public DynamicableVariablesProvider() {
      // empty
    }

    /**
     * @see com.ellelia.xtest.common.variables.AbstractVariablesProvider#createVariables()
     */
    protected synchronized List<IVariable> createVariables() {
      List<IVariable> variables = new ArrayList<IVariable>();
      List<IDynamicVariableProvider> variableProvidersList = ServiceUtil.getServices( IDynamicVariableProvider.class );
      for( IDynamicVariableProvider varProvider : variableProvidersList ) {
        // Each wrapper uses the service's resolver and the case-sensitive constructor; a service
        // whose variable name repeats an earlier one is dropped by addVariable.
        variables.add( new DynamicVariable( varProvider.getVariableName(),
                                            varProvider.getDescription(),
                                            varProvider.getExampleUsage(),
                                            varProvider.getResolver() ) );
      }
      return variables;
    }
  }
}
