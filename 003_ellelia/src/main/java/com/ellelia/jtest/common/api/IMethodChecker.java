package com.ellelia.jtest.common.api;

import java.util.Set;

/**
 * Answers questions about methods of a test case class identified by its source file path.
 */
public interface IMethodChecker {

  /**
   * Checks if method exists in test case (JUnit) class
   * @param sPath to java file - test case class
   * @param sMethodName method name
   * @return true if method exists in test case class regardless of method's modifiers
   */
  public boolean isMethodExistsInTestCaseClass(String sPath, String sMethodName);
  
  /**
   * Checks if annotation is present for method in test case (JUnit) class
   * @param sPath to java file - test case class
   * @param sMethodName method name
   * @param sAnnotations String vararg array of annotations to check
   * @return true if any of annotations is present for the method
   */
  public boolean isAnnotationPresentForMethod(String sPath, String sMethodName, String... sAnnotations);
  
  /**
   * Gives annotations present for a method in test case (JUnit) class
   * @param sPath to java file - test case class
   * @param sMethodName method name
   * @return Set of annotations
   */
  Set<String> getAnnotationsForMethod(String sPath, String sMethodName);
  
  /**
   * Gives name of connected project
   * @return name of project connected or empty String if given project is not connected to any Eclipse project
   */
  String getProjectName();
} //end interface IMethodChecker
