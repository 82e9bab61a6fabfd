/*
 * Static holder for one ScopedMethodInfoProvider and two graph checks built on it. The provider
 * must be set before either check runs on a method with a body, since both use it; bodyless
 * methods are decided without it.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgFlags;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;

public class Configuration {

  private Configuration() {
  }

  public static void setScopedMethodInfoProvider(ScopedMethodInfoProvider methodInfoProvider) {
    _methodInfoProvider = methodInfoProvider;
  }

  public static ScopedMethodInfoProvider getScopedMethodInfoProvider() {
    return _methodInfoProvider;
  }

  /**
   * True only when the method has a body and the provider lists at least one graph identifier for
   * it.
   */
  public static boolean isCfgAvailable(IModelMethod method) {
    return !UModelMethod.isBodyless(method) &&
        _methodInfoProvider.getMethodInfo(method).getCfgIdentifiers().length > 0;
  }

  /**
   * Verifies if the given method has no body or all of its graphs come from code models.
   */
  public static boolean isThirdPartyOrCodeModeledMethod(IModelMethod method) {
    // A bodyless method returns at once; a method with a body but no graph identifiers also
    // returns true, since the loop finds nothing to reject.
    if (UModelMethod.isBodyless(method)) {
      return true;
    }
    for (ICfgIdentifier identifier : _methodInfoProvider.getMethodInfo(method).getCfgIdentifiers()) {
      if (!UCfgFlags.isCodeModel(_methodInfoProvider.getGraph(identifier))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null until setScopedMethodInfoProvider is called; one value shared by all callers.
   */
  private static ScopedMethodInfoProvider _methodInfoProvider = null;
}
