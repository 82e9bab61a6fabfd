package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelField;

/**
 * Info about path in the scope connecting invocation to field assignment.
 */
public interface IPathToField extends IInvocationsPath {

  /**
   * Kind of connection between an invocation and the field assignment, as reported by getType.
   */
  public enum PathType {
    ByMethodParam,
    EnclosedInstantiation,
    UndeterminableInteraction,
    DirectAssign,
    PrivateAssign
  }

  /**
   * The path is to the field.
   *
   * @return the field used in the invocation.
   */
  public IModelField getField();

  /**
   * @return the path type.
   */
  public PathType getType();

}
