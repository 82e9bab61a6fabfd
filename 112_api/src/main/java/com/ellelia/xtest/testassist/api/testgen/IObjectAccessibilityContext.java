package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.model.IModelMember;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;

/**
 * The interface of resolving class, method and field accessibility in given context.
 */
public interface IObjectAccessibilityContext {
  
  /**
   * Whether the unit can be referenced from the code being generated in this context.
   */
  public boolean isAccessible( IModelUnit unit_i ) throws ModelException;
  
  /**
   * Whether the member can be referenced from the generated code, so generators can decide between
   * direct access and some other route.
   */
  public boolean isAccessible( IModelMember member_i ) throws ModelException;

}
