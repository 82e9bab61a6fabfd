package com.ellelia.xtest.cbt.ci.gradle.action;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;

/**
 * Base action that configures for every <code>Test</code> task set in the project. 
 * Subclass may implement {code configure} to set on each <code>Test</code> some desired behavior.
 */
public abstract class AbstractTestAction implements Action<Project>
{
   /**
    * @see org.gradle.api.Action
    */
   @Override
   public void execute(Project project) {
      // Only Test tasks that exist when the action runs are configured, and tests added to the
      // container afterwards are not touched.
      for (Test test : project.getTasks().withType(Test.class)) {
         configure(test);
      }
   }

   /**
    * Configures each <code>Test</code> task
    * 
    * @param test
    */
   public abstract void configure(Test test);
}
