/*
 * Narrows the signature wildcard match to static methods; the flag is tested first, so non-static
 * methods never build a signature.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

public class StaticMethodSignatureWildcardMatcher extends MethodSignatureWildcardMatcher {

  public
     StaticMethodSignatureWildcardMatcher(String value) {
    super(value);
  }

  @Override
  public boolean match(IModelMethod m) {
    return UFlags.isStatic(m.getFlags()) && super.match(m);
  }
}
