package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.ITypeInfoProvider;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Type knowledge of C/C++: "this" is a pointer to the class, a const object does not change, and
 * member functions are overridden only when they are virtual (which the calls tell).
 */
public final class CppTypeInfoProvider implements ITypeInfoProvider {

  /**
   * Stateless, so one shared instance serves all callers.
   */
  public static final CppTypeInfoProvider INSTANCE = new CppTypeInfoProvider();

  private CppTypeInfoProvider() {}

  @Override
  public boolean isImmutable( IModelGeneralType type ) {
    // Only const types are immutable; a non-const type is assumed to change.
    return UModelGeneralType.isConst( type );
  }

  @Override
  public boolean shouldSuppressOverridingMethodsSearch( IModelType modelType ) {
    // The search for overriding methods is never suppressed here.
    return false;
  }

  @Override
  public IModelGeneralType getThisReferenceType( IModelType modelType ) {
    // "this" of class T has the type T*.
    return CppGeneralTypeFactory.getPointerType( modelType.toGeneralType() );
  }
}
