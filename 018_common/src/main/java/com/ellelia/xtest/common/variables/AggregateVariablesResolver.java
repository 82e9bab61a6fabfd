/*
 * Chains the IVariablesResolver services returned by ServiceUtil into one resolver. Encoding and
 * substitution pass the expression through each service in list order, feeding each output into
 * the next. The service list is fetched lazily, and the first non-null list is reused for all
 * later calls. The inner provider answers variable lookups by asking each service's own provider
 * in that same order.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.api.variables.IVariablesProvider;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The variables resolver that aggregates resolver services.
 */
public class AggregateVariablesResolver implements IVariablesResolver {

  /* LIST[IVariablesResolver] */
  private List<IVariablesResolver> _resolvers         = null;
  /**
   * Created on the first getVariablesProvider call; the inner class has no fields and reads this
   * enclosing instance's resolver list.
   */
  private IVariablesProvider       _variablesProvider = null;

  protected AggregateVariablesResolver() {
  }

  /**
   * @see IVariablesResolver#encodeExpressionVariables(String,String)
   */
  public String encodeExpressionVariables( String sExpression,
                                           String sVariableName ) {

    return encodeExpressionVariables( sExpression, sVariableName, null );
  }

  /**
   * @see IVariablesResolver#encodeExpressionVariables(String,String,String)
   */
  public String encodeExpressionVariables( String sExpression,
                                           String sVariableName,
                                           String sVariableValue ) {

    // With no service list or a null expression, the input is returned unchanged.
    if( getVariablesResolvers() == null || sExpression == null ) {
      return sExpression;
    }

    String sResult = sExpression;
    Iterator<IVariablesResolver> iter = getVariablesResolvers().iterator();
    while( iter.hasNext() ) {
      IVariablesResolver resolver = iter.next();
      // Each resolver receives the previous resolver's output, so order matters: if the first
      // rewrites 'a' to 'b', the second sees 'b'.
      sResult = resolver.encodeExpressionVariables( sResult, sVariableName, sVariableValue );
    }

    return sResult;
  }

  /**
   * @see IVariablesResolver#performSubstitution(String)
   */
  public String performSubstitution( String sExpression ) {

    // Delegates with a null context; how that is handled is left to each resolver in the chain.
    return performSubstitution( sExpression, null );
  }

  /**
   * @see IVariablesResolver#performSubstitution(String,IParasoftServiceContext)
   */
  public String performSubstitution( String sExpression,
                                     IParasoftServiceContext context ) {

    if( getVariablesResolvers() == null || sExpression == null ) {
      return sExpression;
    }

    String sResult = sExpression;
    Iterator<IVariablesResolver> iter = getVariablesResolvers().iterator();
    while( iter.hasNext() ) {
      IVariablesResolver resolver = iter.next();
      sResult = resolver.performSubstitution( sResult, context );
    }

    // Text still holding '${' after every resolver ran points to a reference left unresolved. It
    // is only logged at debug level, and the partly resolved string is still returned.
    if( sResult.contains( "${" ) ) {
      Logger.getLogger().debug( "Resolved: " + sExpression + " --> " + sResult );
    }

    return sResult;
  }

  /**
   * @see IVariablesResolver#getVariablesProvider()
   */
  public IVariablesProvider getVariablesProvider() {

    if( _variablesProvider == null ) {
      _variablesProvider = new AggregateVariablesProvider();
    }

    return _variablesProvider;
  }

  private List<IVariablesResolver> getVariablesResolvers() {

    // A null result from ServiceUtil is not cached, so the lookup is repeated on each call until a
    // list is returned.
    if( _resolvers == null ) {
      _resolvers = ServiceUtil.getServices( IVariablesResolver.class );
    }

    return _resolvers;
  }

  private final class AggregateVariablesProvider implements IVariablesProvider {

    /**
     * @see IVariablesProvider#getVariable(String)
     */
    public IVariable getVariable( String sName ) {

      if( getVariablesResolvers() == null ) {
        return null;
      }

      Iterator<IVariablesResolver> iter = getVariablesResolvers().iterator();
      while( iter.hasNext() ) {
        IVariablesResolver resolver = iter.next();
        // First match wins: when two services define the same name, the one earlier in the service
        // list supplies the variable.
        IVariable variable = resolver.getVariablesProvider().getVariable( sName );
        if( variable != null ) {
          return variable;
        }
      }

      return null;
    }

    /**
     * @see IVariablesProvider#getVariableNames()
     */
    public String[] getVariableNames() {

      /* List[String] */
      List<String> variables = new ArrayList<String>();

      if( getVariablesResolvers() != null ) {
        Iterator<IVariablesResolver> iter = getVariablesResolvers().iterator();
        while( iter.hasNext() ) {
          IVariablesResolver resolver = iter.next();
          // Names are concatenated without removing duplicates, so a name defined by two services
          // appears twice.
          variables.addAll( Arrays.asList( resolver.getVariablesProvider().getVariableNames() ) );
        }
      }

      return variables.toArray( new String[ variables.size() ] );
    }
  }
}
