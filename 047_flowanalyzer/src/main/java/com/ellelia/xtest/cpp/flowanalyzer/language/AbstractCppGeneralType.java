package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.ReferenceModelGeneralType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

import java.io.Serializable;

/**
 * Base of the C/C++ general types: a type is known by its unique key (equal keys, equal types) and
 * derived types (pointer, reference, array, qualified, typedef) are shared through
 * {@link CppGeneralTypeFactory}. Every query answers "no" unless a subclass says otherwise.
 */
public abstract class AbstractCppGeneralType implements IModelGeneralType, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The key alone decides equality and the hash. Two instances with the same key are equal even
   * when their names or sizes differ.
   */
  private final String _sKey;
  private final String _sName;
  /**
   * This is not final because setSize fills it in once a defining record is read.
   */
  private int _size;

  protected AbstractCppGeneralType( String sKey, String sName, int size ) {
    _sKey = sKey;
    _sName = sName;
    _size = size;
  }

  @Override
  public String getUniqueKey() {
    return _sKey;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return CppLanguage.get();
  }

  @Override
  public IModelProject getProject() {
    return CppModelProject.get();
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isArray() {
    return false;
  }

  @Override
  public boolean isIntersectionType() {
    return false;
  }

  @Override
  public boolean isSimple() {
    return false;
  }

  @Override
  public boolean isTypeParameter() {
    return false;
  }

  @Override
  public boolean isWildcard() {
    return false;
  }

  @Override
  public boolean isVoid() {
    return false;
  }

  @Override
  public boolean isByRef() {
    return false;
  }

  @Override
  public boolean isPointer() {
    return false;
  }

  @Override
  public boolean isReference() {
    return false;
  }

  @Override
  public IModelType getSimpleType() {
    return null;
  }

  @Override
  public IModelTypeParameter getTypeParameter() {
    return null;
  }

  @Override
  public IModelGeneralType[] getTypeArguments() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public IModelGeneralType getElementType() {
    return null;
  }

  @Override
  public IModelGeneralType getComponentType() {
    // Here the component type is the element type, so pointers and references answer with the type
    // they designate, not only arrays do.
    return getElementType();
  }

  @Override
  public IModelGeneralType getArrayType( int[] aDimensions ) {
    // An empty array of dimensions returns this type itself.
    IModelGeneralType result = this;
    // int[2][3] is an array of 2 arrays of 3 ints: the last dimension is the innermost one
    for( int i = aDimensions.length - 1; i >= 0; i-- ) {
      result = CppGeneralTypeFactory.getArrayType( result, aDimensions[i] );
    }
    return result;
  }

  @Override
  public IModelGeneralType getPointerType() {
    return CppGeneralTypeFactory.getPointerType( this );
  }

  @Override
  public IModelGeneralType getByRefType() {
    // This always gives an lvalue reference; an rvalue reference is only made through the factory
    // with the flag set.
    return CppGeneralTypeFactory.getByRefType( this, false );
  }

  @Override
  public IModelGeneralType getReferenceType() {
    // This one is not shared: every call builds a new instance.
    return new ReferenceModelGeneralType( this );
  }

  @Override
  public int[] getDimensions() {
    // Only arrays have dimensions; every other type answers null.
    return null;
  }

  /**
   * Returns the size of the type in bytes, 0 when it is not known.
   */
  @Override
  public int getSize() {
    return _size;
  }

  /**
   * The size of a type is known only once a record that defines it is read.
   */
  void setSize( int size ) {
    // A size of 0 or less is ignored, so a record without a size never clears a size that is
    // already known. A later positive size does replace it.
    if( size > 0 ) {
      _size = size;
    }
  }

  @Override
  public IModelGeneralType getConstType() {
    return CppGeneralTypeFactory.getConstType( this );
  }

  @Override
  public IModelGeneralType getNonConstType() {
    // Only ConstModelGeneralType has a const to strip; every other type is its own non-const type.
    return this;
  }

  @Override
  public IModelGeneralType getTypedef( String sName ) {
    return CppGeneralTypeFactory.getTypedef( sName, this );
  }

  @Override
  public IModelGeneralType getTypedefBaseType() {
    return null;
  }

  /**
   * Writes the name and the size; subclasses add the references they hold.
   */
  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "name", _sName ); //$NON-NLS-1$
    // The size written is the current one, and it is 0 when no defining record has been read yet.
    processor.processInt( "size", _size ); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality holds across subclasses. The key prefixes ("const:", "arr:", "ref:"...) keep types
    // of different kinds apart, so every new kind needs a prefix of its own.
    return obj instanceof AbstractCppGeneralType && _sKey.equals( ((AbstractCppGeneralType)obj)._sKey );
  }

  @Override
  public int hashCode() {
    return _sKey.hashCode();
  }

  @Override
  public String toString() {
    return _sName;
  }
}
