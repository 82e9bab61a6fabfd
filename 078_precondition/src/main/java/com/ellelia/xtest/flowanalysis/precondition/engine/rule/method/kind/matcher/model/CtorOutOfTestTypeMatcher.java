/*
 * Accepts constructors whose declaring type is neither the root type nor one of its supertypes,
 * which includes constructors with no declaring type.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public class CtorOutOfTestTypeMatcher extends MethodDeclaringTypeMatcher {

  public CtorOutOfTestTypeMatcher(IModelType rootType) {
    super(rootType);
  }

  @Override
  public boolean match(IModelMethod method) {
    return UFlags.isConstructor(method.getFlags()) && !isMethodUnderRootType(method);
  }
}
