/*
 * Turns one signature pattern into a list of inner matchers and accepts a method when any of them
 * does; hashing and equality go through that list.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches constructors by signature; a pattern without the constructor marker also matches static methods.
 */
public class ConstructorOrStaticMethodSignatureWildcardMatcher implements IModelMethodMatcher {

  private List<IModelMethodMatcher> _matchers = new ArrayList<>();

  private final static String CONSTRUCTOR_UTA_MARKER = "<init>";

  public
     ConstructorOrStaticMethodSignatureWildcardMatcher(String pattern) {
    // "a.B.<init>" becomes "a.B.*" and only a constructor matcher is added, while "a.B.create"
    // adds both a constructor and a static-method matcher, so a static a.B.create also matches.
    if (pattern.contains(CONSTRUCTOR_UTA_MARKER)) {
      pattern = pattern.replaceAll(CONSTRUCTOR_UTA_MARKER, "*");
      _matchers.add(new ConstructorMethodSignatureWildcardMatcher(pattern));
    } else {
      _matchers.add(new ConstructorMethodSignatureWildcardMatcher(pattern));
      _matchers.add(new StaticMethodSignatureWildcardMatcher(pattern));
    }
  }

  @Override
  public boolean match(IModelMethod m) {
    for (IModelMethodMatcher matcher : _matchers) {
      if (matcher.match(m)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    return _matchers.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ConstructorOrStaticMethodSignatureWildcardMatcher)) {
      return false;
    }
    ConstructorOrStaticMethodSignatureWildcardMatcher other = (ConstructorOrStaticMethodSignatureWildcardMatcher)obj;
    // Two instances are equal only when their lists hold equal matchers in the same order.
    return other._matchers.equals(_matchers);
  }
}
