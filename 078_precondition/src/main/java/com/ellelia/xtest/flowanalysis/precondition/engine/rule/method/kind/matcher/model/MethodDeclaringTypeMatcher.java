/*
 * Base for matchers that ask whether a method's declaring type is the root type or one of that
 * type's supertypes.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

public abstract class MethodDeclaringTypeMatcher implements IModelMethodMatcher {

  protected IModelType _rootType;

  public
     MethodDeclaringTypeMatcher(IModelType rootType) {
    _rootType = rootType;
  }

  protected boolean isMethodUnderRootType(IModelMethod meth) {
    IModelType methDecl = meth.getDeclaringType();
    if (methDecl == null) {
      return false;
    }
    if (methDecl.equals(_rootType)) {
      return true;
    }
    // Reached only with a non-null declaring type other than the root, which needs _rootType to be
    // non-null at this point.
    for (IModelType type : _rootType.getAllSupertypes()) {
      if (type.equals(methDecl)) {
        return true;
      }
    }
    return false;
  }
}
