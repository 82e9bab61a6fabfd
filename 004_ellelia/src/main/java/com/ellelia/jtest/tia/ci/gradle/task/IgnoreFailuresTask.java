/*
 * Task whose action applies IgnoreFailuresAction to this project and all its subprojects, so every
 * Test task found there ignores test failures.
 */
package com.ellelia.jtest.tia.ci.gradle.task;

import com.ellelia.jtest.tia.ci.gradle.action.IgnoreFailuresAction;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Task Design to helps with ignoring failures for all tasks.
 */
public class IgnoreFailuresTask extends DefaultTask {
  public static final String NAME = "ignoreFailures";

  @TaskAction
  public void ignoreFailures() {
    this.getLogger().info("TIA-GRADLE: Configuring all projects to exclude unaffected tests from test run");
    this.getProject().allprojects(new IgnoreFailuresAction());
  }

}
