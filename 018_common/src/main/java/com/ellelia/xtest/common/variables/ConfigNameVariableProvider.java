/*
 * Registers the dynamic variable config_name, which resolves to the name of the test configuration
 * held by the service context. The resolver ignores the variable name and argument, and returns
 * null when the context supplies no test configuration.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Provides variable which gives information about name of current configuration.
 */
public class ConfigNameVariableProvider extends AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  private final static class ConfigNameVariableResolver extends AbstractDynamicVariableResolver
                                                       implements IDynamicVariableResolver {

    /**
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableResolver#
     *      resolveValue(java.lang.String, java.lang.String, com.ellelia.xtest.services.api.IParasoftServiceContext)
     */
    public String resolveValue( String sVariableName,
                                String sArgument,
                                IParasoftServiceContext context ) {

      // getTestConfiguration returns null for a null context or for one that is not an
      // ITestConfigurationServiceContext.
      ITestConfiguration testConfig = getTestConfiguration( context );
      if( testConfig == null ) {
        return null;
      }

      return testConfig.getName();
    }
  }

  /**
   * Creates a config name variables provider.
   */
  public ConfigNameVariableProvider() {

    // DynamicVariablesResolver registers the variable under this name; the example usage is left
    // null.
    super( "config_name",//$NON-NLS-1$
           Messages.CONFIG_NAME_VARIABLE_DESC,
           null,
           new ConfigNameVariableResolver() );
  }
}
