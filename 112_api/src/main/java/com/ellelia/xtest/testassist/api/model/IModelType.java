package com.ellelia.xtest.testassist.api.model;

/**
 * A type reference, which may be primitive, void, an array or a declared type. getModelUnit()
 * yields its declaring unit where one exists.
 */
public interface IModelType extends IModelElement {

  /**
   * Modifier bits, in the same form as IModelMember.getFlags.
   */
  int getFlags();

  boolean isVoid();

  boolean isPrimitive();

  /**
   * Arrays also report their dimension through getArrayDimension and their component through
   * getElementType.
   */
  boolean isArray();

  /**
   * Returns the array "degree" of a type. If the type isn't an array,
   * its array dimension will be 0. If the type is a single-dimensional
   * array, its array dimension will be 1. If the type is a two dimensional
   * array, its array dimension will be 2, and so forth.
   * 
   * @return the number of brackets that follow the array type,
   *         i.e. 2 for String[][], or 0 if it's not an array
   */
  int getArrayDimension();

  boolean isAnonymous();
  
  boolean isInterface() throws ModelException;
  
  boolean isEnum();

  /**
   * Checks if a value of this type can be safely "casted" to another type.
   *
   * @return <code>true</code> if this type can be cast to the given type.
   */
  boolean isCastCompatible( IModelType type ) throws ModelException;

  /**
   * Checks if a value of this type can be assigned to the given type.
   *
   * @return <code>true</code> if this type can be assigned to the given type.
   */
  boolean isAssignmentCompatible( IModelType type ) throws ModelException;

  /**
   * Checks if a value of this type is a sub type of the given type.
   *
   * @return <code>true</code> if this type is a subtype of the given type.
   */
  boolean isSubTypeCompatible( IModelType type) throws ModelException;

  /**
   * Return true if 2 types are the same
   *
   * @return true if both types equal to each other.
   */
   boolean isEqualTo( IModelType type ) throws ModelException;

  /**
   * Gets the typename of this type as it is represented in a String.
   *
   * @return the full type name with array decorations in a String form.
   */
  String getBinaryName() throws ModelException;

  /**
   * May throw when the declaration cannot be resolved.
   */
  IModelUnit getModelUnit() throws ModelException;

  IModelType getElementType();

  IModelType[] getInterfaces() throws ModelException;

  /**
   * Counterpart of IModelUnit.getSuperclass at the type level.
   */
  IModelType getSuperType() throws ModelException;

  /**
   * Only the methods declared on this type; getAllMethods also includes inherited ones.
   */
  IModelMethod[] getDeclaredMethods() throws ModelException;

  IModelMethod[] getAllMethods() throws ModelException;

  IModelPackage getPackage() throws ModelException;

  IModelContext getContext();
  
  /**
   * Gets a key that uniquely identifies this type.
   */
  String getKey();
}
