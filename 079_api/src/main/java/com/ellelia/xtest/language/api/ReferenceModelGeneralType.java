/*
 * Marks a wrapped model type as a reference to it, neither primitive nor further referenceable.
 */
package com.ellelia.xtest.language.api;

public class ReferenceModelGeneralType extends ModelGeneralTypeProxy {

  private static final long serialVersionUID = 1L;

  public ReferenceModelGeneralType( IModelGeneralType proxyObject ) {
    super( proxyObject );
  }

  @Override
  public IModelGeneralType getReferenceType() {
    Logger.getLogger().debug( "Getting double references is not allowed" );
    return null;
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isReference() {
    return true;
  }

  @Override
  public IModelGeneralType getElementType() {
    return getProxyObject();
  }

  @Override
  public String getName() {
    // A superclass name of int becomes int&.
    return super.getName() + '&';
  }
}
