package com.ellelia.jtest.tia.ci.gradle.action;

import java.util.Set;

import org.gradle.api.tasks.testing.Test;

/**
 * Action for including {@link Test}.
 * 
 */
public class TestIncludeAction extends AbstractTestAction {

  private final Set<String> _testsToInclude;

  /**
   * Constructs action for including {@link Test}.
   * 
   * @param testsToInclude
   *           the class names to include
   */
  public TestIncludeAction(Set<String> testsToInclude) {
    // The caller's set is kept by reference; an empty set yields no include patterns.
    _testsToInclude = testsToInclude;
  }

  @Override
  public synchronized void configure(final Test test) {
    // Include patterns replace any earlier include patterns on the task filter.
    new FilteringApi(test).includePatterns(_testsToInclude.toArray(new String[_testsToInclude.size()]));
  }
}
