package com.ellelia.xtest.language.api;

/**
 * A member that can declare type parameters: a type or a method.
 */
public interface IModelParameterizableMember extends IModelMember {

  IModelTypeParameter[] getTypeParameters();

  /**
   * Looks up a type parameter this member declares, by name.
   */
  IModelTypeParameter getTypeParameter( String sName );
}
