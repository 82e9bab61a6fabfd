package com.ellelia.xtest.flowanalysis.cfg.expression;

/**
 * Interface for named or identified variables.
 * 
 * @see IIdentifiable
 */
public interface INamedVariable extends ISimpleLValue {

   /**
    * Gets the name of the variable.
    * 
    * @return variable name
    */
   public String getName();

   /**
    * Gets flags of the variable.
    * 
    * @return variable flags word
    */
   public long getFlags();

}
