package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;

/**
 * If the value matches method signature and the method is ctor, then the matcher answers true.
 */
public class ConstructorMethodSignatureWildcardMatcher extends MethodSignatureWildcardMatcher {

  private final static String CONSTRUCTOR_FA_MARKER = "<ctor>";

  public
     ConstructorMethodSignatureWildcardMatcher(String value) {
    super(value);
  }

  @Override
  public boolean match(IModelMethod m) {
    // The constructor check runs first, so a non-constructor never gets its signature built or
    // matched.
    return m.isConstructor() && super.match(m);
  }

  @Override
  protected String getSignature(IModelMethod m) {
    String parentClassStr = super.getSignature(m);
    // replaceAll takes a regular expression; the marker holds no special characters, so every
    // literal occurrence is dropped before the pattern is applied.
    parentClassStr = parentClassStr.replaceAll(CONSTRUCTOR_FA_MARKER, "");
    return parentClassStr;
  }
}
