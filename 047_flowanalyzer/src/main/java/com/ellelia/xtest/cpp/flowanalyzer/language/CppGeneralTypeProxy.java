package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ModelGeneralTypeProxy;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * Base of the C/C++ types that stand for another type with a qualifier or another name (const,
 * volatile, _Atomic, typedef): every query goes to the proxied type, except the derived types,
 * which are built on this type so that the qualifier or the name is kept.
 */
public abstract class CppGeneralTypeProxy extends ModelGeneralTypeProxy {

  private static final long serialVersionUID = 1L;

  private final String _sKey;

  protected CppGeneralTypeProxy( String sKey, IModelGeneralType proxyObject ) {
    super( proxyObject );
    _sKey = sKey;
  }

  @Override
  public String getUniqueKey() {
    return _sKey;
  }

  @Override
  public IModelGeneralType getPointerType() {
    return CppGeneralTypeFactory.getPointerType( this );
  }

  @Override
  public IModelGeneralType getByRefType() {
    return CppGeneralTypeFactory.getByRefType( this, false );
  }

  @Override
  public IModelGeneralType getArrayType( int[] aDimensions ) {
    IModelGeneralType result = this;
    // Dimensions are applied from the last to the first, so the last one ends up innermost. For
    // {2, 3} this builds an array of 3 of this type, then an array of 2 of that, which gives
    // [2][3].
    for( int i = aDimensions.length - 1; i >= 0; i-- ) {
      result = CppGeneralTypeFactory.getArrayType( result, aDimensions[i] );
    }
    return result;
  }

  @Override
  public IModelGeneralType getConstType() {
    return CppGeneralTypeFactory.getConstType( this );
  }

  /**
   * Returns the proxy itself rather than the proxied type.
   */
  @Override
  public IModelGeneralType getNonConstType() {
    return this;
  }

  @Override
  public IModelGeneralType getTypedef( String sName ) {
    return CppGeneralTypeFactory.getTypedef( sName, this );
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processModel( "proxyObject", getProxyObject() ); //$NON-NLS-1$
  }

  /**
   * Equality and hashCode use only the key. Two proxies of different subclasses with the same key
   * are therefore equal.
   */
  @Override
  public boolean equals( Object obj ) {
    return obj instanceof CppGeneralTypeProxy && _sKey.equals( ((CppGeneralTypeProxy)obj)._sKey );
  }

  @Override
  public int hashCode() {
    return _sKey.hashCode();
  }
}
