package com.ellelia.xtest.language.api;

/**
 * An annotation (attribute) applied to a type, member or parameter.
 */
public interface IModelAnnotation {

  /**
   * Shared zero-length array, so handing it out needs no copy.
   */
  IModelAnnotation[] EMPTY = new IModelAnnotation[0];

  /**
   * Returns the annotation type.
   */
  IModelGeneralType getType();

  /**
   * Returns the values given to the annotation member of the given name (empty when the member
   * has no value).
   */
  String[] getMemberValues( String sMemberName );
}
