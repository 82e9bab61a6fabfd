/*
 * Matches a method by building a "declaringType.name" string and testing it against a wildcard
 * pattern; subclasses narrow the match or rewrite the signature.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.flowanalysis.common.matcher.WildcardMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

public class MethodSignatureWildcardMatcher implements IModelMethodMatcher {

  private WildcardMatcher _wildcardMatcher;

  public MethodSignatureWildcardMatcher(String value) {
    _wildcardMatcher = new WildcardMatcher(value);
  }

  protected String getSignature(IModelMethod m) {
    String sTypeName = "";
    IModelType type = m.getDeclaringType();
    if (type != null) {
      sTypeName = type.getFullyQualifiedName();
    }
    // Method bar of com.x.Foo gives "com.x.Foo.bar"; with no declaring type the string is ".bar".
    return sTypeName + "." + m.getName();
  }

  @Override
  public boolean match(IModelMethod m) {
    String sig = getSignature(m);
    return _wildcardMatcher.matches(sig);
  }
}
