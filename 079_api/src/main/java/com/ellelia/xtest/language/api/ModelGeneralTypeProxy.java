package com.ellelia.xtest.language.api;

import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

import java.io.Serializable;

/**
 * A general type delegating every query to another general type; subclasses change some answers.
 */
public class ModelGeneralTypeProxy implements IModelGeneralType, Serializable {

  /**
   * Serializing a proxy also serializes the wrapped type, so that type must be Serializable as
   * well.
   */
  private static final long serialVersionUID = 1L;

  private final IModelGeneralType _proxyObject;

  /**
   * Every query dereferences proxyObject, so it must not be null.
   */
  public ModelGeneralTypeProxy( IModelGeneralType proxyObject ) {
    _proxyObject = proxyObject;
  }

  public IModelGeneralType getProxyObject() {
    return _proxyObject;
  }

  @Override
  public String getUniqueKey() {
    // The class name is prefixed so that the proxy, its target and other proxy classes over the
    // same target each get their own key.
    return getClass().getName() + ':' + _proxyObject.getUniqueKey();
  }

  @Override
  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    // Only the wrapped type is handed over; state added by subclasses is not dumped.
    languageElementProcessor.processModel( "ProxyObject", _proxyObject );
  }

  @Override
  public String getName() {
    return _proxyObject.getName();
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return _proxyObject.getLanguageDialect();
  }

  @Override
  public IModelProject getProject() {
    return _proxyObject.getProject();
  }

  @Override
  public boolean isPrimitive() {
    return _proxyObject.isPrimitive();
  }

  @Override
  public boolean isArray() {
    return _proxyObject.isArray();
  }

  @Override
  public boolean isIntersectionType() {
    return _proxyObject.isIntersectionType();
  }

  @Override
  public boolean isSimple() {
    return _proxyObject.isSimple();
  }

  @Override
  public boolean isTypeParameter() {
    return _proxyObject.isTypeParameter();
  }

  @Override
  public boolean isWildcard() {
    return _proxyObject.isWildcard();
  }

  @Override
  public boolean isVoid() {
    return _proxyObject.isVoid();
  }

  @Override
  public boolean isByRef() {
    return _proxyObject.isByRef();
  }

  @Override
  public boolean isPointer() {
    return _proxyObject.isPointer();
  }

  @Override
  public boolean isReference() {
    return _proxyObject.isReference();
  }

  @Override
  public IModelType getSimpleType() {
    return _proxyObject.getSimpleType();
  }

  @Override
  public IModelTypeParameter getTypeParameter() {
    return _proxyObject.getTypeParameter();
  }

  @Override
  public IModelGeneralType[] getTypeArguments() {
    return _proxyObject.getTypeArguments();
  }

  @Override
  public IModelGeneralType getElementType() {
    return _proxyObject.getElementType();
  }

  @Override
  public IModelGeneralType getComponentType() {
    return _proxyObject.getComponentType();
  }

  @Override
  public IModelGeneralType getArrayType( int[] aDimensions ) {
    return _proxyObject.getArrayType( aDimensions );
  }

  @Override
  public IModelGeneralType getPointerType() {
    return _proxyObject.getPointerType();
  }

  @Override
  public IModelGeneralType getByRefType() {
    return _proxyObject.getByRefType();
  }

  @Override
  public IModelGeneralType getReferenceType() {
    // Unlike the other derived types, this wraps the proxy itself rather than the target's
    // reference type, so the reference keeps this proxy's changed answers.
    return new ReferenceModelGeneralType( this );
  }

  @Override
  public int[] getDimensions() {
    return _proxyObject.getDimensions();
  }

  @Override
  public int getSize() {
    return _proxyObject.getSize();
  }

  @Override
  public IModelGeneralType getConstType() {
    return _proxyObject.getConstType();
  }

  @Override
  public IModelGeneralType getNonConstType() {
    return _proxyObject.getNonConstType();
  }

  @Override
  public IModelGeneralType getTypedef( String sName ) {
    return _proxyObject.getTypedef( sName );
  }

  @Override
  public IModelGeneralType getTypedefBaseType() {
    return _proxyObject.getTypedefBaseType();
  }

  @Override
  public boolean equals( Object obj ) {
    // Requires the exact same class, so proxies of different subclasses over one target are never
    // equal.
    return ( obj != null ) && ( obj.getClass() == getClass() )
           && _proxyObject.equals( ((ModelGeneralTypeProxy)obj)._proxyObject );
  }

  @Override
  public int hashCode() {
    // Mixes in the class as equals does, keeping equal proxies at equal hashes.
    return _proxyObject.hashCode() ^ getClass().hashCode();
  }

  @Override
  public String toString() {
    // Shows the delegated name, the same text the target reports.
    return getName();
  }
}
