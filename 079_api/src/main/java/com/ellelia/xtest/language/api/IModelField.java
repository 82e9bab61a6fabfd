package com.ellelia.xtest.language.api;

/**
 * A field of a type.
 */
public interface IModelField extends IModelMember {

  /**
   * Shared zero-length array, so handing it out needs no copy.
   */
  IModelField[] EMPTY = new IModelField[0];

  IModelGeneralType getGeneralType();

  /**
   * Returns the offset of the field in its structure.
   */
  long getOffset();

  IModelAnnotation[] getAnnotations();
}
