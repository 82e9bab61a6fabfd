/*
 * Arguments that have a known model type and a derived variable description type string.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.language.api.IModelGeneralType;

public interface IArgumentTyped extends IArgument{

  String getVariableDescriptionType() throws PreconditionException;
  
  IModelGeneralType getType();
  
}
