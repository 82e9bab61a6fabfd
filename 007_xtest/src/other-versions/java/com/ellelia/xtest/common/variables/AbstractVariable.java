package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;

/**
 * Base class for variables - provides name, description and example code.
 */
public abstract class AbstractVariable implements IVariable {
   
   /** variable name */
   private String _sName = null;
   
   /** variable description */
   private String _sDescription = null;
   
   /** example usage inside expression */
   private String _sExampleUsage = null;
   
   /** determines if variable if ignore case */
   private boolean _bIgnoreCase = false;

   /**
    * Creates instance of AbstractVariable with given parameters.
    * @param sName name of the variable.
    * @param sDescription description of the variable.
    * @param sExampleUsage example of using the variable.
    * @param bIgnoreCase Ignore case flag for substitution method.
    */
   protected AbstractVariable( 
      String sName, 
      String sDescription, 
      String sExampleUsage, 
      boolean bIgnoreCase ) {
      // All four values are kept as given; null name, description or example are not rejected.
      _sName = sName;
      _bIgnoreCase = bIgnoreCase;
      _sDescription = sDescription;
      _sExampleUsage = sExampleUsage;
   }

   /**
    * @inheritDoc
    */
   public String getDescription() {
      return _sDescription;
   }

   /**
    * @inheritDoc
    */
   public String getExample() {
      return _sExampleUsage;
   }
   
   /**
    * @inheritDoc
    */
   public boolean isIgnoreCase() {
      // Read by the resolver to decide whether a replace matches text case-insensitively.
      return _bIgnoreCase;
   }   
   
   /** {@inheritDoc} */
   public String getName(){
      return _sName;
   }
}
