package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Set;

/**
 * This matcher acts as OR of the attached IModelMethodMatcher instances
 * IModelMethod is recognized as matching the CompositeModelMethodKindMatcher if it matched at least one attached matcher.
 * 
 * It allows to match multiple kinds of multiple types of IModelMethods.
 */
public class CompositeModelMethodKindMatcher implements IModelMethodMatcher {

  /**
   * The set passed in is kept, not copied, so attach() adds to the caller's set, and the caller
   * sees later attachments too.
   */
  private Set<IModelMethodMatcher> _matchers;

  public CompositeModelMethodKindMatcher(Set<IModelMethodMatcher> init) {
    _matchers = init;
  }

  public void attach(IModelMethodMatcher matcher) {
    _matchers.add(matcher);
  }

  @Override
  public boolean match(IModelMethod method) {
    // Returns on the first hit, so later matchers may never run; with an empty set nothing matches
    // and the result is false.
    for (IModelMethodMatcher matcher : _matchers) {
      if (matcher.match(method)) {
        return true;
      }
    }
    return false;
  }
}
