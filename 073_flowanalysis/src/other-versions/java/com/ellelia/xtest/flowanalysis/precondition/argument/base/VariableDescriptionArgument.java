package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import java.util.IdentityHashMap;

/**
 *  Abstraction for description of variable.
 *  <br>(i.e field/variable name, type, class that it is assigned to, etc.).
 * 
 * 
 */
public abstract class VariableDescriptionArgument extends Argument {

  /**
   * The return type is narrowed so callers cloning a parent can keep its type without a cast.
   */
  public abstract VariableDescriptionArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException;
  
  public abstract String getKind();
  
  /**
   * Returns a short name for the underlying description (i.e name, type, class that it is assigned to, etc..).
   * 
   * @return a short name for the underlying description
   */
  public abstract String getName();
  
  public abstract String getVariableDescriptionType();
  
  /**
   * By default the signature is the short name; subclasses override it when they need more detail.
   */
  public String getSignature() {
    return getName();
  }
  
}
