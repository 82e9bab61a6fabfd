/*
 * Describes a method or function in the language model: its declaring unit and package, its
 * return, parameter and exception types, its parameter names and annotations, and its signature
 * and display text.
 */
package com.ellelia.xtest.language.api;

/**
 * A method or function.
 */
public interface IModelMethod extends IModelParameterizableMember {

  /**
   * Shared zero-length array; interface fields are implicitly public static final.
   */
  IModelMethod[] EMPTY = new IModelMethod[0];

  IModelGeneralType getReturnGeneralType();

  IModelGeneralType[] getParameterGeneralTypes();

  boolean exists();

  IModelUnit getParentUnit();

  boolean isConstructor();

  String[] getParameterNames();

  String[] getParameterGeneralTypeNames();

  boolean isSimilar( IModelMethod method );

  IModelGeneralType[] getExceptionGeneralTypes();

  String getSignature();

  String toDisplay();

  IModelPackage getPackage();

  IModelAnnotation[] getAnnotations();

  IModelAnnotation[] getParameterAnnotations( int iParameter );
}
