/*
 * Describes a type in the language model: its names, methods, fields and supertypes, its package
 * and annotations, and its general-type view.
 */
package com.ellelia.xtest.language.api;

/**
 * A class, structure, union, interface or enumeration.
 */
public interface IModelType extends IModelParameterizableMember {

  IModelType[] EMPTY = new IModelType[0];

  String getTypeQualifiedName();

  String getFullyQualifiedName();

  IModelMethod[] getMethods();

  /**
   * Declared to throw IllegalArgumentException, so callers must handle that exception.
   */
  IModelMethod getMethod( String sName, String sMethodSignature ) throws IllegalArgumentException;

  IModelField[] getFields();

  IModelMethodReferenceType[] getMethodReferenceSubTypes();

  IModelType[] getSupertypes();

  IModelType[] getAllSupertypes();

  IModelPackage getPackage();

  boolean isAssignableFrom( IModelType type );

  IModelGeneralType toGeneralType();

  IModelAnnotation[] getAnnotations();
}
