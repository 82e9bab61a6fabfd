/*
 * Represents a model type known only by its name: the constructor stores that name and getName
 * returns it. Every other IModelType method, from qualified names and flags to members,
 * supertypes, package and assignability, throws UnsupportedOperationException, so code holding a
 * CommonModelType may read its name but cannot navigate from it.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.IModelAnnotation;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelMethodReferenceType;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * 
 *  COMMON MODEL TYPE IMPLEMENTATION !
 *
 *
 */

public class CommonModelType implements IModelType {
  //
  // Attributes
  //
  private final String                 _sName;

  //
  // Constructor
  //
  public CommonModelType( String sName ) {
    // The name is stored as passed with no qualification or check, so getName returns exactly what
    // the caller supplied, including null.
    _sName = sName;
  }

  public String getName() {
    return _sName;
  }

  public String getTypeQualifiedName() {
    throw new UnsupportedOperationException();
  }

  public String getFullyQualifiedName() {
    throw new UnsupportedOperationException();
  }

  public IModelTypeParameter[] getTypeParameters() {
    throw new UnsupportedOperationException();
  }

  public IModelTypeParameter getTypeParameter( String sName ) {
    throw new UnsupportedOperationException();
  }

  public IModelType getDeclaringType() {
    throw new UnsupportedOperationException();
  }

  public boolean isBinary() {
    // CommonModelField.isBinary delegates to its declaring type, so a field whose declaring type
    // resolves to an instance of this class gets this exception from isBinary.
    throw new UnsupportedOperationException();
  }

  public long getFlags() {
    throw new UnsupportedOperationException();
  }

  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException();
  }

  public String getIdentifier() {
    throw new UnsupportedOperationException();
  }

  public IModelProject getProject() {
    throw new UnsupportedOperationException();
  }

  public String getUniqueKey() {
    // Unlike the fields, methods and projects in this package, which use their identifier, this
    // type offers no unique key.
    throw new UnsupportedOperationException();
  }

  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    throw new UnsupportedOperationException();
  }

  public IModelMethod[] getMethods() {
    throw new UnsupportedOperationException();
  }

  public IModelMethod getMethod( String name, String methodSignature ) throws IllegalArgumentException {
    // Throws UnsupportedOperationException, not the declared IllegalArgumentException, whatever
    // name and signature are given.
    throw new UnsupportedOperationException();
  }

  public IModelField[] getFields() {
    throw new UnsupportedOperationException();
  }

  public IModelMethodReferenceType[] getMethodReferenceSubTypes() {
    throw new UnsupportedOperationException();
  }

  public IModelType[] getSupertypes() {
    throw new UnsupportedOperationException();
  }

  public IModelType[] getAllSupertypes() {
    throw new UnsupportedOperationException();
  }

  public IModelPackage getPackage() {
    throw new UnsupportedOperationException();
  }

  public boolean isAssignableFrom( IModelType type ) {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType toGeneralType() {
    throw new UnsupportedOperationException();
  }

  public IModelAnnotation[] getAnnotations() {
    throw new UnsupportedOperationException();
  }
}
