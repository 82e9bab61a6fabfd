/*
 * Chains every IVariablesResolver registered as a service, fetched once through ServiceUtil and
 * cached. Encoding and substitution pass the expression through each resolver in list order, each
 * one receiving the previous one's output. The inner provider merges the resolvers' own providers:
 * a name lookup returns the first non-null match, and the name list concatenates all of them.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.api.variables.IVariablesProvider;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class retrieving all available variable resolvers as services.
 */
public class AggregateVariablesResolver implements IVariablesResolver {

   /**
    * Stays null until the first getVariablesResolvers call. If ServiceUtil returns null, it stays
    * null and the lookup is repeated on the next call.
    */
   private List<IVariablesResolver> _resolvers = null;
   private IVariablesProvider _variablesProvider = null;
   
   //
   // INITIALIZATION
   //
   
   protected AggregateVariablesResolver() {
   }

  /**
   * @inheritDoc
   */
  public String encodeExpressionVariables( String sExpression, String sVariableName) {
     // A null argument lets each resolver encode the plain form of the variable.
     return encodeExpressionVariables( sExpression, sVariableName, null );
  }
  
  /**
   * @inheritDoc
   */
  public String encodeExpressionVariables( String sExpression, String sVariableName, String sVariableValue) {
    List<IVariablesResolver> resolvers = getVariablesResolvers();
    // With no resolvers, or a null expression, the input comes back unchanged.
    if( resolvers == null || sExpression == null ) { 
      return sExpression;
    }
    for( IVariablesResolver resolver : resolvers ) {
      // Whatever a resolver returns, null included, becomes the next resolver's input.
      sExpression = resolver.encodeExpressionVariables( sExpression, sVariableName, sVariableValue );
    }
    return sExpression;
  }
  
  //
  // PUBLIC
  //  
  /**
   * @inheritDoc
   */
   public String performSubstitution( String sExpression ) {
      return performSubstitution( sExpression, null );
   }

   
   /**
    * @inheritDoc
    */
   public String performSubstitution( String sExpression, IParasoftServiceContext context ) {
      List<IVariablesResolver> resolvers = getVariablesResolvers();
      if( resolvers == null || sExpression == null ) { 
        return sExpression;
      }
      // Kept only so the debug line can show the input next to the result.
      String sOriginalExpression = sExpression;
      for( IVariablesResolver resolver : resolvers ) {
        sExpression = resolver.performSubstitution( sExpression, context );
      }
      // print substituted value to log file
      if( sExpression.contains( "${" ) ) {
         // Only results that still hold a "${" marker after every resolver are logged. For
         // example, "${a}/x" with no resolver knowing a stays the same and is recorded here.
         Logger.getLogger().debug( "Resolved: "+ sOriginalExpression + " --> " + sExpression );
      }
      return sExpression;
   }
   
   /**
    * @inheritDoc
    */
   public IVariablesProvider getVariablesProvider()
   {
      // Created on first request. As a non-static inner class, it reads the resolver list through
      // this instance's getVariablesResolvers.
      if( _variablesProvider == null ) {
         _variablesProvider = new AggregateVariablesProvider();
      }
      
      return _variablesProvider;
   }

   //
   // PRIVATE
   //

   private List<IVariablesResolver> getVariablesResolvers() {
     if( _resolvers == null ) {
      _resolvers = ServiceUtil.getServices( IVariablesResolver.class );
      }
      return _resolvers;
   }

   
   private final class AggregateVariablesProvider implements IVariablesProvider
   {
      /**
       * @inheritDoc
       */
      public IVariable getVariable( String sName ) {
        List<IVariablesResolver> resolvers = getVariablesResolvers();
        if( resolvers == null ) {
          return null;
        }
        // Resolvers are asked in service order, so an earlier resolver's variable hides a later
        // one with the same name.
        for( IVariablesResolver resolver : resolvers ) {           
          IVariable variable = resolver.getVariablesProvider().getVariable( sName );
          if( variable != null ) {
            return variable;
          }
        }    
        return null;
      }
      
      /**
       * @inheritDoc
       */
      public String[] getVariableNames() {
         List<IVariablesResolver> resolvers = getVariablesResolvers();
         List<String> variables = new ArrayList<String>();
         if( resolvers != null ) {
           for( IVariablesResolver resolver : resolvers ) {
             // Duplicates are not removed. Providers listing [a, b] and [b] give [a, b, b].
             variables.addAll( Arrays.asList(resolver.getVariablesProvider().getVariableNames()) );
           }
         }
         return (String[])variables.toArray( new String[variables.size()] );
      }      
   }
}
