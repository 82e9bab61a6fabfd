package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * Another name of a type (typedef, alias declaration); the base type is the named type.
 */
public class TypedefGeneralType extends CppGeneralTypeProxy {

  private static final long serialVersionUID = 1L;

  private final String _sName;

  public TypedefGeneralType( String sName, IModelGeneralType proxyObject ) {
    // The key holds both the alias name and the aliased type's key, for example
    // "typedef:T=prim:int". One name standing for different types gives different keys.
    super( "typedef:" + sName + '=' + proxyObject.getUniqueKey(), proxyObject ); //$NON-NLS-1$
    _sName = sName;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public IModelGeneralType getTypedefBaseType() {
    return getProxyObject();
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    // The alias name is processed before the proxied type's elements.
    processor.processString( "name", _sName ); //$NON-NLS-1$
    super.processElement( processor );
  }
}
