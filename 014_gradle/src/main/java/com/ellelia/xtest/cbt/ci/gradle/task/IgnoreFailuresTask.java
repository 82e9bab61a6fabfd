package com.ellelia.xtest.cbt.ci.gradle.task;

import com.ellelia.xtest.cbt.ci.gradle.action.IgnoreFailuresAction;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Task that configures all tests in all projects to ignore failures
 */
public class IgnoreFailuresTask extends DefaultTask
{

//
// constants
//

   public static final String NAME = "ignoreFailures";

//
//  Methods
//

   /**
    * Configures the test tasks of all projects to ignore failures.
    */
   @TaskAction
   public void ignoreFailures()
   {
      // The message repeats the affectedTests wording even though this task only sets
      // ignoreFailures. It logs at info level, so it appears only when info logging is on.
      getLogger().info( "Configuring all projects to exclude unaffected tests from test run" );
      getProject().allprojects( new IgnoreFailuresAction() );
   }

}
