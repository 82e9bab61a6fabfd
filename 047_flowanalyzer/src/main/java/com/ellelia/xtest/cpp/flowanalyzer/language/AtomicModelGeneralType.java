package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * An _Atomic qualified type; like a typedef, it is stripped to reach the proxied type.
 */
public class AtomicModelGeneralType extends CppGeneralTypeProxy {

  private static final long serialVersionUID = 1L;

  public AtomicModelGeneralType( IModelGeneralType proxyObject ) {
    // The prefix keeps the atomic type apart from the proxied type and from its const or volatile
    // forms.
    super( "atomic:" + proxyObject.getUniqueKey(), proxyObject ); //$NON-NLS-1$
  }

  @Override
  public String getName() {
    return "_Atomic " + super.getName(); //$NON-NLS-1$
  }

  @Override
  public IModelGeneralType getTypedefBaseType() {
    // This is answered as the typedef base, so code that strips typedefs also strips _Atomic.
    return getProxyObject();
  }
}
