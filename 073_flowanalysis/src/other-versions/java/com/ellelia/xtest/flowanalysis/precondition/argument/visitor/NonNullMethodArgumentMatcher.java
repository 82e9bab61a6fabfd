/*
 * Tests whether a method call argument satisfies a method matcher, taking no traversal from its
 * empty base visitor. Only an argument visited directly as a method call sets the result; any
 * other kind leaves it false.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

public class NonNullMethodArgumentMatcher extends ArgumentVisitor {

  private final AbstractMethodMatcher _matcher;
  private boolean _matched;

  public NonNullMethodArgumentMatcher(AbstractMethodMatcher matcher) {
    _matcher = matcher;
  }

  @Override
  public void visitMethodCallArgument(MethodCallArgument arg) {
    // Each visit overwrites the result, so only the last method call visited counts.
    _matched = arg.match(_matcher);
  }

  public boolean isNonNullMethodArgument() {
    return _matched;
  }
}
