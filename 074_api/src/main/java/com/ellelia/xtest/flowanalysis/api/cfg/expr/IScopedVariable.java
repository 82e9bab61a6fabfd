package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;

/**
 * Interface for L values with scope.
 */
public interface IScopedVariable extends ISimpleLValue {

   /**
    * Empty array as constant.
    */
   public static final IScopedVariable[] EMPTY = new IScopedVariable[ 0 ];

   /**
    * Gets variable scope.
    * 
    * @return variable's scope
    */
   public VariableVisibilityScope getScope();

   /**
    * Sets variable scope.
    * 
    * @param scope variable scope
    */
   public void setScope( VariableVisibilityScope scope );

}
