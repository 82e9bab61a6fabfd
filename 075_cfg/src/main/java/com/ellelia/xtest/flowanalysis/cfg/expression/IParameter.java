package com.ellelia.xtest.flowanalysis.cfg.expression;

/**
 * Interface for simple variables with index (in function parameter list for instance).
 */
public interface IParameter extends IScopedVariable {

   /**
    * Empty array as constant.
    */
   public static final IParameter[] EMPTY = new IParameter[ 0 ];

   /**
    * Gets index of the parameter.
    * 
    * @return parameter index
    */
   public int getIndex();

}
