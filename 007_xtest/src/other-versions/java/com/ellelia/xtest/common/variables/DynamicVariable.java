package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Class for dynamic variables.
 */
public class DynamicVariable extends AbstractVariable implements IDynamicVariable {
 
   private IDynamicVariableResolver _resolver = null;
   
   /**
    * Creates instance of DynamicVariable with given parameters.
    * @param sName name of the variable.
    * @param sDescription description of the variable.
    * @param sExampleUsage example of using the variable.
    * @param resolver helper class implementing mechanims to resolve variable.
    * @param bIgnoreCase Ignore case flag for substitution method.
    */
   public DynamicVariable(
      String sName, 
      String sDescription,
      String sExampleUsage, 
      IDynamicVariableResolver resolver,
      boolean bIgnoreCase ) {
     super( sName, sDescription, sExampleUsage, bIgnoreCase );
     _resolver = resolver;
   }
   
   /**
    * Creates instance of DynamicVariable with given parameters and assume that given
    * variable is case sensitive for substitutions. 
    * @param sName name of the variable.
    * @param sDescription description of the variable.
    * @param sExampleUsage example of using the variable.
    * @param resolver helper class implementing mechanims to resolve variable.   
    */
   public DynamicVariable(
      String sName, 
      String sDescription,
      String sExampleUsage, 
      IDynamicVariableResolver resolver ) {
     this( sName, sDescription, sExampleUsage, resolver, false );
   }

   /**
    * @inheritDoc
    */
   public String getValue( String sArgument, IParasoftServiceContext context ) {
     // Any failure in the resolver, including a null resolver, is logged and turned into a null
     // value.
     try {
       return _resolver.resolveValue( getName(), sArgument, context );
     } catch( Throwable th ) {
       Logger.getLogger().error( th );
     }
     return null;   
   }
}
