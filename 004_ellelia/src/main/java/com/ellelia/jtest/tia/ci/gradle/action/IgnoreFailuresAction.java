/*
 * Marks each Test task in a project so that failing tests do not fail the build.
 */
package com.ellelia.jtest.tia.ci.gradle.action;

import org.gradle.api.tasks.testing.Test;

/**
 * Action for configuring {@link Test}
 */
public class IgnoreFailuresAction extends AbstractTestAction {

  @Override
  public void configure(final Test test) {
    test.setIgnoreFailures(true);
  }

}
