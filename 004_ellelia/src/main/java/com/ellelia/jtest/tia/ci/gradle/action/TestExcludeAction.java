package com.ellelia.jtest.tia.ci.gradle.action;

import java.util.HashSet;
import java.util.Set;

import org.gradle.api.tasks.testing.Test;

/**
 * Action for excluding {@link Test}.
 * 
 */
public class TestExcludeAction extends AbstractTestAction {

  private final Set<String> _testsToExclude;

  /**
   * Constructs action for excluding {@link Test}.
   * 
   * @param testsToExclude
   *            the class names to exclude
   */
  public TestExcludeAction(Set<String> testsToExclude) {
    // The caller's set is kept by reference, so changes to it before configure runs are seen.
    _testsToExclude = testsToExclude;
  }

  /**
   * Constructs action for excluding {@link Test}.
   * 
   * @param exclude
   *            the pattern to exclude via {@link FilteringApi}
   */
  public TestExcludeAction(String exclude) {
    // Single pattern form, used for example with "**" to exclude every test.
    _testsToExclude = new HashSet<>();
    _testsToExclude.add(exclude);
  }

  @Override
  public synchronized void configure(final Test test) {
    // A new FilteringApi per task means the API probe is repeated for each Test task.
    new FilteringApi(test).excludePatterns(_testsToExclude.toArray(new String[_testsToExclude.size()]));
  }
}
