package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A volatile qualified type; like a typedef, it is stripped to reach the proxied type.
 */
public class VolatileModelGeneralType extends CppGeneralTypeProxy {

  private static final long serialVersionUID = 1L;

  public VolatileModelGeneralType( IModelGeneralType proxyObject ) {
    // The "volatile:" prefix keeps this key apart from the key of the unqualified type.
    super( "volatile:" + proxyObject.getUniqueKey(), proxyObject ); //$NON-NLS-1$
  }

  @Override
  public String getName() {
    // Example: "volatile int".
    return "volatile " + super.getName(); //$NON-NLS-1$
  }

  @Override
  public IModelGeneralType getTypedefBaseType() {
    return getProxyObject();
  }
}
