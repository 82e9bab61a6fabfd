/*
 * Argument that also carries a model type and a text type for its variable description; copy is
 * narrowed so that copies stay typed.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.language.api.IModelGeneralType;

public interface IArgumentTyped extends IArgument {

   String getVariableDescriptionType() throws PreconditionException;

   IModelGeneralType getType();
   
   @Override
   IArgumentTyped copy();

}
