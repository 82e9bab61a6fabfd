package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class for variable resolvers which perform the actual value resolving
 * of dynamic variables. This class should not be used directly but rather as
 * a base class for other resolvers.
 */
public abstract class AbstractDynamicVariableResolver implements IDynamicVariableResolver {

  /**
   * Key of the per-context set that holds the variables being resolved right now.
   */
  private static final String RESOLVING_VARIABLES_CONTEXT_DATA = "resolving.variables";

  protected AbstractDynamicVariableResolver() {
  }

  /**
   * Returns test configuration based on services context instance.
   * @param serviceContext the service context instance to get test configuration from.
   * @return test configuration or null if not found in context.
   */
  protected static ITestConfiguration getTestConfiguration( IParasoftServiceContext serviceContext ) {
    if( !( serviceContext instanceof ITestConfigurationServiceContext ) ) {
      return null;
    }
    ITestConfiguration testConfig = ( (ITestConfigurationServiceContext)serviceContext ).getTestConfiguration();
    return testConfig;
  }

  /**
   * Static and synchronized, so one class-wide lock serializes every resolver that reads local
   * settings. The lock is reentrant, so nested lookups on the same thread proceed. Returns null
   * when the name, context or key is null, or when no global resolver exists.
   */
  protected static synchronized String getResolvedLocalSettingsValue( IParasoftServiceContext context,
                                                                      String sVariableName,
                                                                      String sArgument,
                                                                      String sLocalSettingsKey ) {
    if( sVariableName == null ||
        context == null ||
        sLocalSettingsKey == null ) {
      return null;
    }
    /*
     * Provide a list of variables being currently resolved. We need this, because some of them are
     * referring to others.
     */
    @SuppressWarnings( "unchecked" )
    Set<String> values = (Set<String>)ServiceContextLocalData.getContextData( context,
                                                                              RESOLVING_VARIABLES_CONTEXT_DATA );
    if( values == null ) {
      // Insertion order is kept so the logged path lists the chain in resolution order.
      values = Collections.synchronizedSet( new LinkedHashSet<String>() );
      ServiceContextLocalData.addContextData( context, RESOLVING_VARIABLES_CONTEXT_DATA, values );
    }

    // Recreate the variable pattern with the arguments (without braces) in order to detect this
    // particular
    // cycle variable. Otherwise we can not use other variables.
    String sVariablePattern = sVariableName + ( sArgument != null ? ":" + sArgument : "" );

    // The key is "name:argument", or just "name" without an argument, so the same variable used
    // with different arguments is not taken for a cycle.
    if( values.contains( sVariablePattern ) ) {
      Logger.getLogger()
        .error( "Cycle detected for: " + sVariablePattern + ", path: " + values );
      // A cycle yields a placeholder string instead of null, which ends the loop and shows which
      // variable was cyclic.
      return "<unresolved cyclic variable: '" + sVariablePattern + "'>";
    }

    IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
    if( resolver == null ) {
      Logger.getLogger().warn( "Can not resolve localsetting because missing variables resolver!" );
      return null;
    }

    // The pattern stays marked only while its own property resolves, so later separate uses of it
    // are not taken for cycles.
    values.add( sVariablePattern );
    String sResolvedExpr = VariablesResolverUtil.getResolvedProperty( sLocalSettingsKey, context );
    values.remove( sVariablePattern );

    return sResolvedExpr;
  }
}
