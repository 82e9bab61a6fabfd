package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A const qualified type.
 */
public class ConstModelGeneralType extends CppGeneralTypeProxy {

  private static final long serialVersionUID = 1L;

  public ConstModelGeneralType( IModelGeneralType proxyObject ) {
    super( "const:" + proxyObject.getUniqueKey(), proxyObject ); //$NON-NLS-1$
  }

  @Override
  public String getName() {
    return "const " + super.getName(); //$NON-NLS-1$
  }

  @Override
  public IModelGeneralType getConstType() {
    // Making a const type const again gives the type itself, never "const const".
    return this;
  }

  @Override
  public IModelGeneralType getNonConstType() {
    // Only one level of const is removed: it returns the proxied type as it is.
    return getProxyObject();
  }
}
