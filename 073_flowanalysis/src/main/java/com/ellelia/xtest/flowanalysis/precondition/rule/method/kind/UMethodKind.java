/*
 * Classifies a model method into the kind names of IMethodKind.MODEL_METHOD_KINDS by asking one
 * matcher per kind, and renders a set of kinds as one sorted, comma-separated string.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind;

import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.UMethodKindMatcherCreator;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.IModelMethodMatcher;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UMethodKind {

  public static Set<String> getMethodKinds(IModelMethod method) {
    Set<String> kinds = new HashSet<>();
    for (String sKind : IMethodKind.MODEL_METHOD_KINDS) {
      final IModelMethodMatcher modelMethodKindMatcher =
          UMethodKindMatcherCreator.createModelMethodKindMatcher(sKind, method.getDeclaringType());
      // A kind is kept only when a matcher exists for it and accepts the method; each matcher is
      // built with the method's declaring type as its root type.
      if ((modelMethodKindMatcher != null) && modelMethodKindMatcher.match(method)) {
        kinds.add(sKind);
      }
    }
    return kinds;
  }

  public static String getMethodKindsString(Set<String> methodKinds) {
    String[] asMethodKinds = methodKinds.toArray(new String[methodKinds.size()]);
    // Sorting makes the result independent of HashSet order, e.g. {static, public} always gives
    // public,static.
    Arrays.sort(asMethodKinds);
    return UString.concatenate(asMethodKinds, ","); //$NON-NLS-1$
  }

}
