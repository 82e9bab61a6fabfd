package com.ellelia.xtest.cbt.ci.gradle.action;

import java.util.Set;

import org.gradle.api.tasks.testing.Test;

/**
 * Action that "includes" each <code>Test</code>
 */
public class TestIncludeAction extends AbstractTestAction
{

//
// private fields
//

   private final Set<String> _testsToInclude;

//
//  Constructors
//

   /**
    * Creates a configuration action that includes the specified <code>Test</code> collection to running.
    * 
    * @param testsToInclude Tests to include
    */
   public TestIncludeAction( Set<String> testsToInclude )
   {
      // The caller's set is kept, not copied. Gradle treats an empty include set as "run all", so
      // callers must not pass an empty set.
      _testsToInclude = testsToInclude;
   }

//
//  Methods
//

   /**
    * @see com.ellelia.xtest.cbt.ci.gradle.action.AbstractTestAction
    */
   @Override
   public void configure( Test test )
   {
      // Includes are added to the task's existing patterns, so any includes already set on the
      // task still apply.
      test.include( _testsToInclude );
   }

}
