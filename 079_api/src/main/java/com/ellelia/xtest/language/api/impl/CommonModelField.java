/*
 * Represents one field of a model type as plain values: name, general type key, declaring type
 * key, identifier, flags and offset, filled either directly or from a creation processor. Related
 * elements are held only as string keys and resolved through CommonLanguageRepository.INSTANCE on
 * each call, so the repository must already know those keys when getDeclaringType, getGeneralType,
 * isBinary or getProject runs.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.IModelAnnotation;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.ILanguageElementCreationProcessor;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 *  COMMON MODEL FIELD IMPLEMENTATION !
 */

public class CommonModelField implements IModelField {
  //
  // Attributes
  //
  private final String                 _sName;
  /**
   * Key of the field's general type, resolved by getGeneralType when asked for rather than held as
   * an object.
   */
  private final String                 _sType;
  /**
   * Key of the owning type; isBinary and getProject both go through it.
   */
  private final String                 _sDeclaringType;
  private final String                 _sIdentifier;
  private final long                   _flags;
  private final long                   _offset;

  //
  // Constructor
  //
  public CommonModelField( String sName, String sType, String sDeclaringType, String sIdentifier, long flags, long offset ) {
    _sName = sName;
    _sType = sType;
    _sDeclaringType = sDeclaringType;
    _sIdentifier = sIdentifier;
    _flags = flags;
    _offset = offset;
  }

  /**
   * Reads the field attributes from the creation processor.
   * 
   * @param elementCreationProcessor
   * @param sKey
   * @throws Exception
   */
  public CommonModelField( ILanguageElementCreationProcessor elementCreationProcessor, String sKey ) throws Exception {
    // Each attribute is read under a fixed property name, the type key from the "GeneralType"
    // entry, and any exception from the processor propagates out of the constructor.
    _sName = elementCreationProcessor.getString( "Name" );
    _sType = elementCreationProcessor.getString( "GeneralType" );
    _sDeclaringType = elementCreationProcessor.getString( "DeclaringType" );
    _sIdentifier = elementCreationProcessor.getString( "Identifier" );
    _flags = elementCreationProcessor.getLong( "Flags" );
    _offset = elementCreationProcessor.getLong( "Offset" );
  }

  public IModelType getDeclaringType() {
    return CommonLanguageRepository.INSTANCE.getType( _sDeclaringType );
  }

  public IModelGeneralType getGeneralType() {
    return CommonLanguageRepository.INSTANCE.getGeneralType( _sType );
  }

  public boolean isBinary() {
    // Binary status is taken from the declaring type, not stored on the field.
    return getDeclaringType().isBinary();
  }

  public long getFlags() {
    return _flags;
  }

  public String getName() {
    return _sName;
  }

  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException();
  }

  public String getIdentifier() {
    return _sIdentifier;
  }

  public IModelProject getProject() {
    return getDeclaringType().getProject();
  }

  /**
   * The unique key is the identifier, so two fields with the same identifier share a key.
   */
  public String getUniqueKey() {
    return _sIdentifier;
  }

  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    throw new UnsupportedOperationException();
  }

  public long getOffset() {
    return _offset;
  }

  public IModelAnnotation[] getAnnotations() {
    throw new UnsupportedOperationException();
  }
}
