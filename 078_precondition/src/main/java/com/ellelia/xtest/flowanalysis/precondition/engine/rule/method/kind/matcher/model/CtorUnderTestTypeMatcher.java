/*
 * Accepts only constructors declared by the root type itself or by one of its supertypes; a
 * constructor with no declaring type is rejected.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public class CtorUnderTestTypeMatcher extends MethodDeclaringTypeMatcher {

  public CtorUnderTestTypeMatcher(IModelType rootType) {
    super(rootType);
  }

  @Override
  public boolean match(IModelMethod method) {
    return UFlags.isConstructor(method.getFlags()) && isMethodUnderRootType(method);
  }
}
