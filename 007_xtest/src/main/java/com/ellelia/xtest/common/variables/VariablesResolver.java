/*
 * Encodes and substitutes variables drawn from the one IVariablesProvider given to the
 * constructor. Both encode methods look a variable up by name and resolve its current value:
 * dynamic variables through getValue with an optional argument, static variables through getValue.
 * They then pass the expression, that value and an expression built by VariablesResolverUtil to
 * StringUtil.replaceAll. Substitution hands the whole expression to a new StringSubstitutionEngine
 * on each call. The null checks and failed lookups log an error and return null instead of
 * throwing.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.api.variables.IVariablesProvider;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Resolver for string variables and their substitutions.
 */
public class VariablesResolver implements IVariablesResolver {

   
   /**
    * Set once by the constructor and never null-checked, so a null provider throws
    * NullPointerException at the first lookup.
    */
   private IVariablesProvider _variablesProvider = null;   

   /**
    * Creates instance of VariablesResolver.
    * @param variablesProvider holder of resolvable variables.
    */
   public VariablesResolver( IVariablesProvider variablesProvider )
   {
     _variablesProvider = variablesProvider;
   }
   
   /**
    * @inheritDoc
    */
   public String encodeExpressionVariables( String sExpression, String sVariableName, String sVariableValue ) {
      if( sExpression == null ) {
         Logger.getLogger().error( "Specified expression to convert is null." );
         return null;
      }
      if( sVariableName == null ){
        Logger.getLogger().error( "Specified variable name to replace is null." );
        return null;
      }
      IVariable variable = _variablesProvider.getVariable( sVariableName );
      String sValue = null;

      // Only dynamic variables are accepted here, because the extra argument can only be passed to
      // a dynamic getValue. A static variable, or an unknown name (null fails instanceof), takes
      // the else branch and yields null.
      if( variable instanceof IDynamicVariable ) {
        sValue = ((IDynamicVariable)variable).getValue( sVariableValue, null );
      } else {
        Logger.getLogger().error( "Cannot find variable" );
        return null;
      }
      // A dynamic variable can resolve to null; DynamicVariable, for one, returns null when its
      // resolver throws.
      if( sValue == null ) {
        Logger.getLogger().error( "Value for given variable is null: " + sVariableName );
        return null;
      }
      // The resolved value and the variable expression built from both name and argument go to
      // replaceAll in that order, using this variable's own ignore-case flag.
      return StringUtil.replaceAll( sExpression, 
                                    sValue, 
                                    VariablesResolverUtil.generateVariableExpression( sVariableName, sVariableValue ), 
                                    variable.isIgnoreCase() );
   }
   
   /**
    * @inheritDoc
    */
   public String encodeExpressionVariables( String sExpression, String sVariableName ) {
      if( sExpression == null ) {
         Logger.getLogger().error( "Specified expression to convert is null." );
         return null;
      }
      if( sVariableName == null ){
        Logger.getLogger().error( "Specified variable name to replace is null." );
        return null;
      }
      String   sValue = null;
      boolean  bIgnoreCase = false;
      IVariable   variable = _variablesProvider.getVariable( sVariableName );      
      // Both kinds of variable are accepted here. A dynamic one is resolved with no argument and
      // no context, matching the null argument used to build the variable expression below.
      if( variable instanceof IDynamicVariable ) {
         IDynamicVariable dynamicVariable = (IDynamicVariable)variable;         
         sValue = dynamicVariable.getValue( null, null );
         bIgnoreCase = dynamicVariable.isIgnoreCase(); 
      } else if( variable instanceof IStaticVariable ) {
         IStaticVariable valueVariable = (IStaticVariable)variable;
         sValue = valueVariable.getValue();
         bIgnoreCase = valueVariable.isIgnoreCase();
      } else {
         Logger.getLogger().error( "Given variable name not exists: " + sVariableName );   
         return null;
      }
      if( sValue == null ) {
         Logger.getLogger().error( "Value for given variable is null: " + sVariableName );
         return null;
      }
      // The case flag is copied from whichever branch matched, so static and dynamic variables
      // each keep their own setting.
      return StringUtil.replaceAll( sExpression,
                                    sValue, 
                                    VariablesResolverUtil.generateVariableExpression( sVariableName, null ), 
                                    bIgnoreCase );
   }
   
   /**
    * @inheritDoc
    */
   public String performSubstitution( String sExpression ) {
     return performSubstitution( sExpression, null );
   }
      
   /**
    * {@inheritDoc}
    */
   public String performSubstitution(String sExpression, IParasoftServiceContext context) {
      // Null or empty input is returned as is, so no engine is created for it.
      if( sExpression == null || sExpression.length() < 1 ) {
        return sExpression;
      }
      // Each call gets a fresh engine bound to the shared provider, and the same two flags are
      // passed on every call made through this resolver.
      return (new StringSubstitutionEngine(_variablesProvider)).performStringSubstitution( sExpression, context, false, true );
   }

   
   /**
    * @inheritDoc
    */
   public IVariablesProvider getVariablesProvider() {
     return _variablesProvider;
   }
}
