package com.ellelia.xtest.cbt.ci.gradle.action;

import java.util.HashSet;
import java.util.Set;

import org.gradle.api.tasks.testing.Test;

/**
 * Action that "excludes" each <code>Test</code>
 */
public class TestExcludeAction extends AbstractTestAction
{

//
// private fields
//

   private final Set<String> _testsToExclude;

//
//  Constructors
//

   /**
    * Creates a configuration action that excludes the specified <code>Test</code> collection from running.
    * 
    * @param tests Tests to exclude
    */
   public TestExcludeAction( Set<String> tests )
   {
      // The caller's set is kept, not copied, so later changes to it alter which tests are
      // excluded.
      _testsToExclude = tests;
   }

   /**
    * Creates a configuration action that excludes the specified string pattern from running.
    * 
    * @param exclude Pattern to exclude
    */
   public TestExcludeAction( String exclude )
   {
      // A mutable single-element set, so one pattern such as "**" goes through the same exclude
      // call as a set of class paths.
      _testsToExclude = new HashSet<>();
      _testsToExclude.add( exclude );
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
      // Exclude patterns are added to whatever patterns the Test task already has, and they take
      // precedence over includes.
      test.exclude( _testsToExclude );
   }

}
