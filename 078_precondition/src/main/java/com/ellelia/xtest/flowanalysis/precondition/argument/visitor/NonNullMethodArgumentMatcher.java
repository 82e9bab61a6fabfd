/*
 * Reports whether a visited method call argument matches the given AbstractMethodMatcher, read
 * with isNonNullMethodArgument. Other argument kinds fall through to the no-ops in ArgumentVisitor
 * and leave the result unchanged, false for a fresh matcher.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

public class NonNullMethodArgumentMatcher extends ArgumentVisitor {

  final private AbstractMethodMatcher _matcher;
  private boolean _matched;

  public NonNullMethodArgumentMatcher( AbstractMethodMatcher matcher ) {
    _matcher = matcher;
  }

  @Override
  public void visitMethodCallArgument( MethodCallArgument argument ) {
    // Each method call overwrites the result, so only the last one visited counts.
    _matched = argument.match( _matcher );
  }

  public boolean isNonNullMethodArgument() {
    return _matched;
  }

}
