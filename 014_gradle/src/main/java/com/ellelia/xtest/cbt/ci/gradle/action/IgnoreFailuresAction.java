package com.ellelia.xtest.cbt.ci.gradle.action;

import org.gradle.api.tasks.testing.Test;

/**
 * Action that configures each <code>Test</code> task to ignore failures
 */
public class IgnoreFailuresAction extends AbstractTestAction {

   @Override
   public void configure(Test test) {
      // Failing tests still run and are reported, but they no longer fail the Test task or the
      // build.
      test.setIgnoreFailures(true);
   }
}
