package com.ellelia.xtest.cbt.ci.gradle;

import com.ellelia.xtest.cbt.ci.gradle.task.AffectedTestsTask;
import com.ellelia.xtest.cbt.ci.gradle.task.IgnoreFailuresTask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Plugin that extends the Gradle build process to include change based testing.
 * <p />
 * Registers the <code>affectedTests</code> and <code>ignoreFailures</code> tasks in the project.
 */
public class CBTPlugin implements Plugin<Project>
{
//
//  Methods
//

   /**
    * @see org.gradle.api.Plugin
    */
   @Override
   public void apply(Project project) {
      // Both tasks are created eagerly when the plugin is applied, so a project that already
      // defines a task with either name fails at this point.
      project.getTasks().create(AffectedTestsTask.NAME, AffectedTestsTask.class);
      project.getTasks().create(IgnoreFailuresTask.NAME, IgnoreFailuresTask.class);
   }

}
