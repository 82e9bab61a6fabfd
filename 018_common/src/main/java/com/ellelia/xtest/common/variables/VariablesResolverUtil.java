package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Utility class to obtain globally available IVariablesResolver instance.
 */
public final class VariablesResolverUtil {

  /**
   * Shared mutable global; reset replaces the instance, so callers holding the old one keep using
   * it.
   */
  private static IVariablesResolver _RESOLVER = new AggregateVariablesResolver();

  private VariablesResolverUtil() {}

  /**
   * Gets the current global {@link IVariablesResolver}.
   */
  public static IVariablesResolver getGlobalVariablesResolver() {
    return _RESOLVER;
  }

  /**
   * Resets globally available {@link IVariablesResolver} instance to default state.
   */
  public static void resetGlobalVariableResolver() {
    // Only the field is replaced; wrappers built earlier keep the resolver they captured.
    _RESOLVER = new AggregateVariablesResolver();
  }

  /**
   * The context is captured at creation, and each call goes through the global resolver current at
   * that time.
   */
  public static Function<String, String> variablesResolvingFunction(IParasoftServiceContext context) {
    return expression->performSubstitution(expression, context);
  }
  
  /**
   * Stores resolved value in the service context. New values are collected in the set identified by
   * key provided in sContextDataKey argument. Collected value set will be available as a service
   * context local data.
   * 
   * @param context service context object
   * @param sContextDataKey key under which the data should be collected
   * @param sValue currently resolved property value
   */
  public synchronized static void collectValue( IParasoftServiceContext context, String sContextDataKey, String sValue ) {
    // Null context is logged with a stack trace and ignored rather than thrown.
    if ( context == null ) {
      Logger.getLogger().warnTrace( "IParasoftServiceContext detected as null." );
      return;
    }
    if ( sContextDataKey != null && sValue != null ) {
      @SuppressWarnings( "unchecked" )
      Set<String> values = (Set<String>)ServiceContextLocalData.getContextData( context, sContextDataKey );
      if ( values == null ) {
        // A sorted, synchronized set per key; the method lock guards the create-and-register step
        // so two threads cannot install separate sets.
        values = Collections.synchronizedSet( new TreeSet<String>() );
        ServiceContextLocalData.addContextData( context, sContextDataKey, values );
      }
      // Duplicates are skipped so each distinct value is logged and stored once.
      if ( !values.contains( sValue ) ) {
        Logger.getLogger().debug( "VariablesResolver collect data for key: " + sContextDataKey + " value: " + sValue );
        values.add( sValue );
      }
    } else {
      Logger.getLogger().warnTrace( "VariablesResolver detect null data in key: " + sContextDataKey + " value: " + sValue );
    }
  }

  public static String valuesToString( IParasoftServiceContext context, String sContextDataKey ) {
    @SuppressWarnings( "unchecked" )
    Set<String> values = (Set<String>)ServiceContextLocalData.getContextData( context, sContextDataKey );
    if ( values != null && !values.isEmpty() ) {
      // The set is sorted, so the first element is the lexicographically smallest value.
      String[] aValues = values.toArray( new String[values.size()] );
      
      if ( aValues.length == 1) {
        return aValues[0]; 
      } else {
        // "unified" value describing all the values
        StringBuffer sBuffer = new StringBuffer( aValues[0] );
        sBuffer.append( ", " );
        sBuffer.append( "..." );
        return sBuffer.toString();
      }
    }
    // Null when nothing was collected for the key or the set is empty.
    return null;
  }  

  /**
   * Perform variable substitution using currently active {@link IVariablesResolver}.<br>
   * Note - if {@link IVariablesResolver} is not available, sExpression will be returned as is.
   * 
   * @param sExpression the expression to be resolved
   * @param context service context object
   * @return resolved expression
   * @see IVariablesResolver
   */
  public static String performSubstitution( String sExpression, final IParasoftServiceContext context ) {
    IVariablesResolver resolver = getGlobalVariablesResolver();
    // Resolving with no resolver returns the input unchanged after a warning.
    if ( resolver == null ) {
      Logger.getLogger().warn("Can not perform substitution because missing variables resolver!");
      return sExpression;
    }
    return resolver.performSubstitution( sExpression, context );
  }

  /**
   * Performs variable substitution in the context's {@link Properties} for the value
   * identified by the provided property name. If {@link IVariablesResolver} is not available, the
   * value is returned as stored in {@link Properties}.
   * 
   * @param sLocalSettingsKey property key
   * @param context service context object
   * @return resolved property value
   */
  public static String getResolvedProperty( String sLocalSettingsKey, IParasoftServiceContext context ) {
    if ( sLocalSettingsKey == null || context == null ) {
      return null;
    }
    
    Properties preferences = context.getPreferences();
    if (preferences == null) {
      return null;
    }
    // A missing key gives null, which is still handed to the resolver.
    String sValue = preferences.getProperty( sLocalSettingsKey );
    IVariablesResolver resolver = getGlobalVariablesResolver();
    if ( resolver == null ) {
      Logger.getLogger().warn( "Can not resolve localsetting because missing variables resolver!" );
      return sValue;
    }
    return resolver.performSubstitution( sValue, context );
  }

  /**
   * Performs variable substitution for the value identified by the provided
   * property name. To perform substitution, an {@link IParasoftServiceContext} object is created
   * which provides the given properties to the {@link IVariablesResolver}.
   * 
   * @param sLocalSettingsKey property key
   * @param preferences {@link Properties} object
   * @return resolved property value
   */
  public static String getResolvedProperty( String sLocalSettingsKey, Properties preferences ) {
    if ( sLocalSettingsKey == null || preferences == null ) {
      return null;
    }
    String sValue = preferences.getProperty( sLocalSettingsKey );
    IVariablesResolver resolver = getGlobalVariablesResolver();
    if ( resolver == null ) {
      Logger.getLogger().warn( "Can not resolve localsetting because missing variables resolver!" );
      return sValue;
    }
    // Wraps the bare properties in a context so resolvers that read preferences can see them.
    return resolver.performSubstitution( sValue, new IParasoftServiceContext() {

      @Override
      public Properties getPreferences() {
        return preferences;
      }
    } );
  }

  /**
   * Resolve value for variable expression : <code>${variableName:variableArgument}</code>.
   * 
   * @param sVariable variable name
   * @param sArgument variable argument, null will skip argument
   * @param context service context object
   * @return resolved variable value
   */
  public static String getResolvedVariable( String sVariable, String sArgument, IParasoftServiceContext context ) {
    String sExpression = generateVariableExpression( sVariable, sArgument );
    return performSubstitution( sExpression, context );
  }

  /**
   * Resolve value for variable expression : <code>${variableName:variableArgument}</code>.
   * 
   * @param sVariable variable name
   * @param sArgument variable argument, null will skip argument
   * @param sDefault default returned if unknown variable expression is received
   * @param context service context object
   * @return resolved variable value
   */
  public static String getResolvedVariable( String sVariable, String sArgument, String sDefault, IParasoftServiceContext context ) {
    String sExpression = generateVariableExpression( sVariable, sArgument );
    String sResolved = performSubstitution( sExpression, context );
    // If substitution leaves "${name:arg}" unchanged the variable is treated as unknown and the
    // default is returned.
    return sExpression.equals( sResolved ) ? sDefault : sResolved;
  }
  
  /**
   * Generate expression : <code>${variableName:variableArgument}</code>.
   * 
   * @param sVariableName variable name
   * @param sArgument null will skip argument
   * @return <code>${variableName:variableArgument}</code>
   */
  public static String generateVariableExpression(String sVariableName, String sArgument) {
    StringBuffer sbResult = new StringBuffer();
    sbResult.append("${");
    sbResult.append(sVariableName);
    // A null argument omits the colon; an empty one keeps it, giving "${name:}".
    if (sArgument != null) {
      sbResult.append(":");
      sbResult.append(sArgument);
    }
    sbResult.append("}");
    return sbResult.toString();
  }
}
