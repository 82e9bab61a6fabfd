package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.model.IModelElement;

/**
 * Interface exposing rules of new test creation process that are used to create new test 
 * classes or append test cases to existing test classes.
 */
public interface ITestCreationRules {

  /**
   * Constants reflect what methods may be appended to an existing test class:
   * <ul>
   *  <li>AppendToAny - any test method can be appended to any test class modulo the generators rules;
   *  <li>AppendOnlyToSelf - only methods supported by the test generator can be appended to an existing test that 
   *      is created by the test generator with all yet non-existing (for that method) test methods generated;
   *  <li>NeverAppend - no method can be appended to existing test class, only a new separate tests are possible.  
   */
  static public enum AppendingMode {
    /**
     * Appending allowed into any existing test class, still subject to the generator's own rules.
     */
    AppendToAny,
    /**
     * Appending only into test classes this generator created, and only for the methods it
     * supports.
     */
    AppendOnlyToSelf,
    /**
     * Every generation produces a new, separate test class.
     */
    NeverAppend
  }
  
  /**
   * Return the mode sepcifying what type of appending of test methods are supported.
   */
  public AppendingMode getSupportedAppendingMode();
  
  /**
   * @param elem_i - model element to check  
   * @return <code>true</code> if elem_i is recognized as own, else returns <code>false</code>
   */
  public boolean owns( IModelElement elem_i );
  
  /**
   * Name fragment identifying the test kind, used when building test class names so different
   * kinds of tests do not collide.
   */
  public String getTestKindClassNameToken();
  
  /**
   * Returns <code>true</code> if there's need to provide type parameters 
   * when creating test classes/methods.
   */
  public boolean requiresTypeParameters();
  
  /**
   * Returns testing framework identifier described in ITestingFramework.getId()
   * @see ITestingFramework#getId()
   */
  public String getTestingFrameworkId();
}
