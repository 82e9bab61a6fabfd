/*
 * Describes a type usage by a kind tag plus string keys for its type arguments, element type and
 * component type, along with a name and a size. The kind enum drives every is-predicate, each
 * comparing against one constant, while the keyed parts are resolved through
 * CommonLanguageRepository.INSTANCE on each call, so results follow whatever the repository holds
 * at that moment. Derived forms such as array, pointer, const and typedef types throw
 * UnsupportedOperationException.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 *  
 * 
 *  COMMON MODEL GENERAL TYPE IMPLEMENTATION !
 *
 */

public class CommonModelGeneralType implements IModelGeneralType {

  /**
   * Set of shapes a general type can take; the three Primitive constants together make up
   * isPrimitive.
   */
  enum GeneralTypeKind {
    PrimitiveVoid, PrimitiveIntegral, PrimitiveFloating, Array, Pointer, ByRef, Reference, Typedef, Simple, Intersection, Wildcard, TypeParameter
  };

  //
  // Attributes
  //
  private String                       _sIdentifier;
  private final String                 _sName;
  private final GeneralTypeKind        _kind;
  /**
   * Keys of the type arguments, passed to the repository as one array by getTypeArguments.
   */
  private final String[]               _asTypeArguments;
  private final String                 _sElementType;
  private final String                 _sComponentType;
  private final int                    _size;

  //
  // Constructor
  //
  public CommonModelGeneralType( String sIdentifier, GeneralTypeKind kind, String sName, String[] asTypeArguments, String sComponentType, String sElementType, int size ) {
    // The parameter order puts the component type before the element type, the reverse of the
    // field declarations, so callers must pass them in that order.
    _sIdentifier = sIdentifier;
    _kind = kind;
    _sName = sName;
    _asTypeArguments = asTypeArguments;
    _sComponentType = sComponentType;
    _sElementType = sElementType;
    _size = size;
  }

  public String getUniqueKey() {
    return _sIdentifier;
  }

  public boolean isPrimitive() {
    // Void counts as primitive, so isPrimitive and isVoid are both true for PrimitiveVoid; with a
    // null kind every predicate here returns false, because equals on an enum constant is false
    // for null.
    return GeneralTypeKind.PrimitiveVoid.equals( _kind ) || GeneralTypeKind.PrimitiveIntegral.equals( _kind ) || GeneralTypeKind.PrimitiveFloating.equals( _kind );
  }

  public boolean isArray() {
    return GeneralTypeKind.Array.equals( _kind );
  }

  public boolean isIntersectionType() {
    return GeneralTypeKind.Intersection.equals( _kind );
  }

  public boolean isSimple() {
    return GeneralTypeKind.Simple.equals( _kind );
  }

  public boolean isTypeParameter() {
    return GeneralTypeKind.TypeParameter.equals( _kind );
  }

  public boolean isWildcard() {
    return GeneralTypeKind.Wildcard.equals( _kind );
  }

  public boolean isVoid() {
    return GeneralTypeKind.PrimitiveVoid.equals( _kind );
  }

  public boolean isByRef() {
    return GeneralTypeKind.ByRef.equals( _kind );
  }

  public boolean isPointer() {
    return GeneralTypeKind.Pointer.equals( _kind );
  }

  public boolean isReference() {
    return GeneralTypeKind.Reference.equals( _kind );
  }

  public IModelType getSimpleType() {
    // The simple type is looked up under this general type's own identifier, not its name, so a
    // simple general type and its model type must be registered under the same key.
    return CommonLanguageRepository.INSTANCE.getType( _sIdentifier );
  }

  public IModelTypeParameter getTypeParameter() {
    // Always null; this class keeps no type parameter, even when the kind is TypeParameter.
    return null;
  }

  public IModelGeneralType[] getTypeArguments() {
    return CommonLanguageRepository.INSTANCE.getGeneralTypeArray( _asTypeArguments );
  }

  public IModelGeneralType getElementType() {
    // Element and component types are separate keys and may resolve to different types; each is
    // fetched from the repository on every call.
    return CommonLanguageRepository.INSTANCE.getGeneralType( _sElementType );
  }

  public IModelGeneralType getComponentType() {
    return CommonLanguageRepository.INSTANCE.getGeneralType( _sComponentType );
  }

  public IModelGeneralType getArrayType( int[] aDimensions ) {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType getPointerType() {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType getByRefType() {
    throw new UnsupportedOperationException();
  }

  public int[] getDimensions() {
    throw new UnsupportedOperationException();
  }

  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException();
  }

  public IModelProject getProject() {
    throw new UnsupportedOperationException();
  }

  public String getName() {
    return _sName;
  }

  public int getSize() {
    return _size;
  }

  public IModelGeneralType getConstType() {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType getNonConstType() {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType getTypedef( String sName ) {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType getTypedefBaseType() {
    throw new UnsupportedOperationException();
  }

  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType getReferenceType() {
    throw new UnsupportedOperationException();
  }
}
