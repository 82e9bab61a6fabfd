/*
 * Static helpers that map arguments and model types to type names. Typed arguments supply their
 * own description. String and integer constants get fixed names, and any other argument raises
 * PreconditionException.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

public class UArgumentType {
  
  /**
   * Returns a variable description type for the given argument.
   * @throws PreconditionException - If it can't resolve an argument.
   */
  public static String getVariableDescriptionType(IArgument argument) throws PreconditionException{
    if(argument instanceof IArgumentTyped){
      return ((IArgumentTyped)argument).getVariableDescriptionType();
    }
    
    // Reached only when the argument is not IArgumentTyped, because a typed argument has already
    // returned its own description.
    if(argument instanceof StringConstantArgument){
      return "java.lang.String"; //$NON-NLS-1$
    }
    
    if(argument instanceof IntegerConstantArgument){
      return "int"; //$NON-NLS-1$
    }
    
    throw new PreconditionException("Unknown type for argument type: " +argument.getClass()); //$NON-NLS-1$
  }

  public static boolean isPointerType(IArgument argument){  
    // An argument without a model type is never treated as a pointer.
    if(argument instanceof IArgumentTyped)
    {
      return ((IArgumentTyped)argument).getType().isPointer();
    }
    return false;
  }

  public static String getPresentationType(IModelGeneralType type){
    // A reference type is replaced by its element type before const is stripped, so a const
    // reference to T yields the name of T.
    if(type.isByRef()){
      type = type.getElementType();
    }
    return UModelGeneralType.stripConst(type).getName();
  }
}
