package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;

/**
 * A variable description argument that also carries a model type.
 */
public abstract class TypedArgument extends VariableDescriptionArgument {

  /**
   * Returns type of the argument.
   * 
   * @return type of the argument.
   */
  public abstract IModelGeneralType getType();

  /**
   * Narrows the return type so cloning a typed argument yields a typed argument.
   */
  @Override
  public abstract TypedArgument createCloneObject( IdentityHashMap clones )
    throws CloneNotSupportedException;
}
