/*
 * Describes a method by its name, identifier and string keys for the declaring type, return type
 * and parameter types. Types are resolved through CommonLanguageRepository.INSTANCE when
 * requested, so the repository must hold those keys before the getters run. The identifier is
 * returned by getIdentifier, getUniqueKey and getSignature alike, exists reports true
 * unconditionally, and all other interface methods throw UnsupportedOperationException.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.IModelAnnotation;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * 
 * COMMON MODEL METHOD IMPLEMENTATION !
 * 
 * 
 */

public class CommonModelMethod implements IModelMethod {

  //
  // Attributes
  //
  private final String                 _sName;
  private final String                 _sIdentifier;
  private final String                 _sDeclaringType;
  private final String                 _sReturnType;
  /**
   * Keys of the parameter types in declaration order; may be null, which getParameterGeneralTypes
   * treats as no parameters.
   */
  private final String[]               _asParameterTypes;

  //
  // Constructor
  //
  public CommonModelMethod( String sName, String sIdentifier, String sDeclaringType, String sReturnType, String[] asParameterTypes ) {
    _sName = sName;
    _sIdentifier = sIdentifier;
    _sDeclaringType = sDeclaringType;
    _sReturnType = sReturnType;
    _asParameterTypes = asParameterTypes;
  }

  public String getName() {
    return _sName;
  }

  public String getIdentifier() {
    return _sIdentifier;
  }

  public IModelType getDeclaringType() {
    return CommonLanguageRepository.INSTANCE.getType( _sDeclaringType );
  }

  public IModelGeneralType getReturnGeneralType() {
    return CommonLanguageRepository.INSTANCE.getGeneralType( _sReturnType );
  }

  public IModelGeneralType[] getParameterGeneralTypes() {
    // A null key array yields the shared IModelGeneralType.EMPTY without a repository lookup; a
    // non-null empty array is still handed to the repository.
    if( _asParameterTypes == null ) {
      return IModelGeneralType.EMPTY;
    } else {
      return CommonLanguageRepository.INSTANCE.getGeneralTypeArray( _asParameterTypes );
    }
  }

  public boolean exists() {
    // Constant true: an instance built from keys counts as existing whether or not the repository
    // can resolve them.
    return true;
  }

  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException();
  }

  public IModelTypeParameter[] getTypeParameters() {
    throw new UnsupportedOperationException();
  }

  public IModelTypeParameter getTypeParameter( String sName ) {
    throw new UnsupportedOperationException();
  }

  public boolean isBinary() {
    throw new UnsupportedOperationException();
  }

  public IModelUnit getParentUnit() {
    throw new UnsupportedOperationException();
  }

  public long getFlags() {
    throw new UnsupportedOperationException();
  }

  public IModelProject getProject() {
    throw new UnsupportedOperationException();
  }

  public String getUniqueKey() {
    return _sIdentifier;
  }

  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    throw new UnsupportedOperationException();
  }

  public boolean isConstructor() {
    throw new UnsupportedOperationException();
  }

  public String[] getParameterNames() {
    throw new UnsupportedOperationException();
  }

  public String[] getParameterGeneralTypeNames() {
    throw new UnsupportedOperationException();
  }

  public boolean isSimilar( IModelMethod imm ) {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType[] getExceptionGeneralTypes() {
    throw new UnsupportedOperationException();
  }

  public String getSignature() {
    // The signature is the identifier string itself, not built from the parameter and return
    // types, so it is only as precise as the identifier given to the constructor.
    return _sIdentifier;
  }

  public String toDisplay() {
    throw new UnsupportedOperationException();
  }

  public IModelPackage getPackage() {
    throw new UnsupportedOperationException();
  }

  public IModelAnnotation[] getAnnotations() {
    throw new UnsupportedOperationException();
  }

  public IModelAnnotation[] getParameterAnnotations( int nParameterIndex ) {
    throw new UnsupportedOperationException();
  }
}
