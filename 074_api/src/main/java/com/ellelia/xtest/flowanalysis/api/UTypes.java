package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

/**
 * Utilities for typed objects.
 */
public final class UTypes {

  // static class
  private UTypes() {}
  
  /**
   * Tells whether the type is immutable or not. 
   * 
   * @param type The type to be checked.
   * @return <code>true</code> if the type is immutable, <code>false</code> otherwise.
   */
  public static boolean isImmutable(IModelGeneralType type) {
    // Throws NullPointerException if no type info provider has been set in UConfiguration.
    return UConfiguration.getTypeInfoProvider().isImmutable(type);
  }

  /**
   * Tells whether object's state can be changed during method execution. 
   * @param targetObject object which is a target of method execution.
   * @param method executed method.
   * @return <code>true</code> if the object state can be changed, <code>false</code> otherwise.
   */
  public static boolean canChangeTargetObjectState(ITyped targetObject, IModelMethod method) {
    // Constructors may always change target state, even on immutable types.
    return !isImmutable(targetObject.getType()) || UFlags.isConstructor(method.getFlags());
  }

  /**
   * Returns integer type model for given language dialect.
   * @param languageDialect Language dialect.
   * @return Integer type model for given language dialect
   */
  public static IModelGeneralType getIntegerType(ILanguageDialect languageDialect) {
    // Returns whatever the dialect finds for "int", which may be null if the dialect has no such
    // primitive.
    return languageDialect.findPrimitive("int"); //$NON-NLS-1$
  }
}
