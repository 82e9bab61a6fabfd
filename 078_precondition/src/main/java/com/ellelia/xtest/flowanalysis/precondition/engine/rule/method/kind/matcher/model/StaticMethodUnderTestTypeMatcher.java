/*
 * Accepts only static methods declared by the root type or by one of its supertypes; a method
 * without a declaring type is rejected.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public class StaticMethodUnderTestTypeMatcher extends MethodDeclaringTypeMatcher {

  public StaticMethodUnderTestTypeMatcher(IModelType rootType) {
    super(rootType);
  }

  @Override
  public boolean match(IModelMethod method) {
    return UFlags.isStatic(method.getFlags()) && isMethodUnderRootType(method);
  }
}
